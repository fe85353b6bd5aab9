/*
 * Builds the server-side declaration for an asynchronous operation in the "async-operation-decl"
 * phase, and returns CALL_NEXT for other phases. The method's first parameter is a result
 * callback, followed by one parameter for each part. Alongside it, the source of a nested callback
 * interface extending AsyncReturn is generated. Callback interface names are made unique through
 * an "ARNAMES" counter map that init places in data.variables, so init must run first. Results are
 * published into data.variables from inside a scope that is entered and left around each call.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncServerOperationDeclBackend extends AbstractWSDL2JavaBackend {
    private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    WSDL2Java compiler;

    SerializationRepository serializationRepository =
            (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
            throws WSDL2JavaException {
        this.compiler = compiler;
        // Maps each result-interface name to a count of how many operations have already used it.
        data.variables.defineVariable("ARNAMES", new HashMap());
    }

    public WSDL2JavaBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data)
            throws WSDL2JavaException {

        if (this.data == null)
            this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
        data.variables.enter();
        try {
                if (phase.equals("async-operation-decl")) {

                    StringBuffer writeTo = new StringBuffer();
                    String syncMethodName=JavaSyncInterfaceOperationBackend.getMethodName(this.data, method);
                    String resultClassName=Helper.capitalize(syncMethodName+"AsyncReturn");
                    Map arnames=(Map)data.variables.getVariable("ARNAMES");
                    // The first use of a name keeps it plain and stores 0; each later use appends
                    // the stored count and then increments it. So three operations that share a
                    // name get N, N0 and N1, where N is the capitalized method name plus
                    // "AsyncReturn".
                    if (arnames.containsKey(resultClassName)) {
                        int cnt=((Integer) arnames.get(resultClassName)).intValue();
                        arnames.put(resultClassName, new Integer(cnt+1));
                        resultClassName+=cnt;
                    }
                    else {
                        arnames.put(resultClassName, new Integer(0));
                    }
                    // return type
                    String retType = "void";
                    // method name
                    String methodName = JavaSyncInterfaceOperationBackend.getMethodName(this.data, method);
                    writeTo.append(methodName);
                    // method args
                    writeTo.append("(");
                    String argStrings[] = new String[method.parts.length];
                    int argCount = 0;
                    // first we add the reference to the result interface as a reference
                    writeTo.append(resultClassName+ " result");
                    data.variables.defineVariable("java-generate-holder", new Boolean(true));
                    data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
                    // Unlike the client-side backend, header parts are not filtered out here, and
                    // every output part is declared with a holder type.
                    for (int i = 0; i < method.parts.length; i++) {
                        SOAPMethodInfo.PartInfo part = method.parts[i];
                        List args;

                        data.variables.setVariable(
                            "java-should-flatten-arguments", new Boolean(false));
                        if ((part.outSchemaType == null) && (part.outSchemaElement == null)) {
                            args = JavaSyncOperationDeclBackend.getTypeArgument(part, compiler, data);

                            int s = args.size();
                            StringBuffer r = new StringBuffer();

                            // Joins elements 0 and 2 of each triple from getTypeArgument; for
                            // example, [A, B, c] yields ", A c".
                            for (int j = 0; j < s; j += 3) {
                                r.append(", ");
                                r.append((String)args.get(j));
                                r.append(" ");
                                r.append((String)args.get(j + 2));
                            }

                            argStrings[argCount] = r.toString();
                            // Only non-empty strings advance argCount; an empty one stays in its
                            // slot and is overwritten by the next part.
                            if (argStrings[argCount].length() > 0)
                                writeTo.append(argStrings[argCount++]);
                        } else {
                            data.variables.setVariable(
                                  "java-generate-holder", new Boolean(true));
                            args = JavaSyncOperationDeclBackend.getHolderTypeArgument(part, compiler, data);

                            int s = args.size();
                            StringBuffer r = new StringBuffer();

                            // For holder arguments, non-attachment parts use element 1 of each
                            // triple and attachments use element 0.
                            for (int j = 0; j < s; j += 3) {
                                r.append(", ");
                                if (part.isAttachment) {
                                    r.append((String)args.get(j));
                                    r.append(" ");
                                    r.append((String)args.get(j + 2));
                                } else {
                                    r.append((String)args.get(j + 1));
                                    r.append(" ");
                                    r.append((String)args.get(j + 2));
                                }
                            }

                            argStrings[argCount] = r.toString();
                            if (argStrings[argCount].length() > 0)
                                writeTo.append(argStrings[argCount++]);
                        }
                    }

                    // Trims argStrings to the entries actually written, each of which still starts
                    // with ", ".
                    if (argCount != method.parts.length) {
                        String s[] = new String[argCount];

                        System.arraycopy(argStrings, 0, s, 0, argCount);
                        argStrings = s;
                    }
                    writeTo.append(")");

                    StringBuffer asyncSB=new StringBuffer();
                    asyncSB.append("    /**\n");
                    asyncSB.append("     * Use this interface to return from the method "+syncMethodName+" asynchronously\n");
                    asyncSB.append("     */\n");
                    asyncSB.append("    public interface ");
                    asyncSB.append(resultClassName);
                    asyncSB.append("\n           extends ");
                    asyncSB.append("org.garnetor.wasp.types.AsyncReturn {\n\n");
                    // return type
                    if (method.returnValuePart != null) {
                        asyncSB.append("        /**\n");
                        asyncSB.append("         * sets the return value. Must be called before calling finish.");
                        asyncSB.append("         */\n");
                        asyncSB.append("        void ");
                        asyncSB.append(" setResult(");
                        String rt=JavaSyncOperationDeclBackend.getTypeName(method.returnValuePart, compiler, data);
                        asyncSB.append(rt);
                        asyncSB.append(" result);\n\n");
                    }
                    asyncSB.append("    }\n");


                    // method-decl holds the method name and parameter list without a return type
                    // or modifiers, while receipt-class-decl holds the indented source of the
                    // nested callback interface.
                    data.variables.setVariable("return-type", retType);
                    data.variables.setVariable("args-types", argStrings);
                    data.variables.setVariable("method-decl", writeTo.toString());
                    data.variables.setVariable("receipt-class-decl", asyncSB.toString());

                    return WSDL2JavaBackend.ProcessingState.OK;
                } else {
                    return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
                }
        } finally {
                data.variables.leave();
        }
    }

    public String[] getRecognizedPhases() {
        return new String[] {"async-operation-decl"};
    }
}
