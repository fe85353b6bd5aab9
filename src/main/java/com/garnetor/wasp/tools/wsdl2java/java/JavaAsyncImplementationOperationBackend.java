/*
 * Generates a stub for the asynchronous form of an operation during the "java-impl" phase, but
 * only for operation types 0 and 1. The method declaration and receipt class come from backends of
 * the "async-operation-decl" phase, which fill variables defined in a fresh scope. The signature
 * is checked against a shared set and fails on a duplicate. An OperationMapping is added to the
 * shared list, and the text is appended to the "implementation-body" buffer. Returning
 * OK_CALL_NEXT lets later backends run as well.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncImplementationOperationBackend extends AbstractWSDL2JavaBackend {

    /**
     * Length of the "garnetor-java-mapping." prefix, kept for stripping that prefix from identifiers.
     */
    private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    /**
     * Set by init, which must run before processOperation.
     */
    WSDL2Java compiler;
    SerializationRepository serializationRepository =
            (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    /**
     * Read lazily from the "wsdl2java-options" variable on the first handled call.
     */
    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
    }

    public WSDL2JavaBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data) throws WSDL2JavaException {
        // Every variable defined below lives in this scope. The finally block leaves it on every
        // path, including the early CALL_NEXT returns.
        data.variables.enter();
        try {
            if (!phase.equals("java-impl")) return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
            if (this.data == null) this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
            // only operation types 0 and 1 are handled here
            if(!(method.operationType == 0 ||
                     method.operationType == 1))  return WSDL2JavaBackend.ProcessingState.CALL_NEXT;

            StringBuffer commentSB = new StringBuffer();
            commentSB.append("    /**\n");
            // The javadoc names the operation through
            // JavaSyncInterfaceOperationBackend.getMethodName, while the generated method gets the
            // name built by this class.
            commentSB.append("     * Asynchronous version of operation ").append(JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
            commentSB.append("\n @deprecated "); 
            commentSB.append("\n     */\n");
            commentSB.append("    ");

            // These four variables are defined in the new scope to hold what the
            // async-operation-decl phase produces, and they are dropped when the scope is left.
            data.variables.defineVariable("return-type", null);
            data.variables.defineVariable("args-types", null);
            data.variables.defineVariable("method-decl", null);
            data.variables.defineVariable("receipt-class-decl", null);


            // A false result means no backend handled the phase, so the variables read below would
            // be missing.
            if ( !compiler.processOperation("async-operation-decl", method,data)) {
                throw new  WSDL2JavaException("No backend for processing operation signature");
            }

            StringBuffer writeTo = new StringBuffer();
            writeTo.append((String)data.variables.getVariable("method-decl"));

            String retType = (String)data.variables.getVariable("return-type");
            String[] argsa = (String[])data.variables.getVariable("args-types");
            String receiptClass = (String)data.variables.getVariable("receipt-class-decl");

            final String fullClassName = (String)data.variables.getVariable("current-full-class-name");
            // Example: if current-full-class-name is "a.FooImpl" and return-type is
            // "GetQuoteReceipt", the result is "a.FooImpl$GetQuoteReceipt". That is the binary
            // name of a nested class, used for the signature.
            String fullRetType = new StringBuffer().append(fullClassName).append("$").append(retType).toString();

            writeTo.append("{\n");

            writeTo.append("        // TODO: write the implementation of the method here\n");
            writeTo.append("\n");
            writeTo.append("        // instead of calling return ...\n");
            writeTo.append("        // call result.setResult(...);\n");
            writeTo.append("        //       result.finish()\n");

            writeTo.append("    }\n\n");
            // The receipt class declaration follows the method in the same generated text.
            writeTo.append(receiptClass);

            // add method signature
            String sig = SignatureHelper.methodTypeToSignature(fullRetType,argsa);

            SignatureHelper.methodTypeToSignature(argsa);
            // The key combines the async method name and the signature, for example
            // "getQuoteAsync#" followed by sig. So two methods conflict only when both parts
            // match.
            final String fullSig = new StringBuffer().append(getMethodName(this.data,method)).append("#").append(sig).toString();
            // This set is shared through the variables, so it collects signatures from every
            // backend that adds to it.
            final Set alreadyDefinedMethodSignatures =
                    (Set) data.variables.getVariable("already-defined-method-signatures");
            final Set alreadyDefinedMethodSignaturesWoReturn =
                    (Set) data.variables.getVariable("already-defined-method-signatures-wo-return");
            if (alreadyDefinedMethodSignatures.contains(fullSig)){
                throw new WSDL2JavaException("Duplicate method signature.\n"+
                        "Method with signature "+sig+" has already been generated.\n"+
                        "Either the wsdl is invalid or there is ambiguous\n" +
                        "mapping from XMLSchema to java");
            }
            alreadyDefinedMethodSignatures.add(fullSig); // store new signature

            // The mapping stores the signature Base64-encoded from US-ASCII bytes. It has no
            // faults and is marked unwrapped only when the operation has an input wrapper and the
            // compiler unwraps.
            try {
                ((List) data.variables.getVariable("operation-mapping")).add(
                        new OperationMapping(method.operationName, method.inputName, method.outputName,
                                getMethodName(this.data,method),
                                new String(Base64.encode(sig.getBytes("US-ASCII"), false), "US-ASCII"), null,
                                (method.inWrapperQName != null) && compiler.isUnwrap()));
            } catch (UnsupportedEncodingException e) {
                // US-ASCII must be supported by every Java platform, so this path is not expected
                // to run.
                throw new WSDL2JavaException(e);
            }


            // The emitted text is "public " + return type + " " + method-decl + body + receipt
            // class. So method-decl supplies everything after the return type.
            StringBuffer to = (StringBuffer)data.variables.getVariable("implementation-body");
            to.append(commentSB.toString());
            to.append("public ");
            to.append(retType);
            to.append(" ");
            to.append(writeTo.toString());
            // Other backends still get to process this operation in this phase.
            return WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT;
        } finally {
            data.variables.leave();
        }
    }

    /**
     * A new array is built on each call.
     */
    public String[] getRecognizedPhases() {
        return new String[] {"java-impl"};
    }

    /**
     * Returns asynchronous method name for given operation.
     *
     * @param data JavaBackendData class, that is build now
     * @param method SOAPMethodInfo info about requested operation
     * @return java-mapped method name
     */
    static String getMethodName(JavaBackendData data, SOAPMethodInfo method) {
        // Falls back to operationName when no Java method name is set. Example: if getJavaName
        // maps "getQuote" to "getQuote", the result is "getQuoteAsync".
        return new StringBuffer().append(data.getJavaName(method.javaMethodName == null ? method.operationName : method.javaMethodName)).append("Async").toString();
    }
}
