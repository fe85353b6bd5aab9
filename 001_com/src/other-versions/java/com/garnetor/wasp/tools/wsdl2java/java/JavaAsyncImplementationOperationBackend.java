/*
 * Generates, in the "java-impl" phase, a stub asynchronous method for each request-response or
 * one-way operation and appends it to the shared implementation body. The method declaration,
 * return type, argument types and receipt class come from whichever backend handles the
 * "async-operation-decl" phase, which the compiler dispatches to and which reports back through
 * variables defined in a fresh scope. The method's signature is then checked against a shared set
 * to reject duplicates, and an OperationMapping carrying the Base64 form of the signature is added
 * to the shared operation-mapping list.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.SignatureHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.util.Base64;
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
     * Set by init and used to dispatch the nested "async-operation-decl" phase.
     */
    WSDL2Java compiler;

    SerializationRepository serializationRepository =
        (SerializationRepository) Context.getInstance(
            "org.garnetor.wasp.serialization.SerializationRepository");

    /**
     * Filled lazily from the "wsdl2java-options" variable on the first "java-impl" call and reused
     * for every later operation.
     */
    JavaBackendData data;

    private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    /**
     * Only the compiler is kept here, because the backend options are fetched lazily in
     * processOperation.
     */
    public void init(Map options, WSDL2Java compiler,
                     WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
    }

    public ProcessingState processOperation(String phase,
                                            SOAPMethodInfo method,
                                            WSDL2JavaData data) throws WSDL2JavaException {

        // Opens a variable scope, so the variables defined below are dropped by leave in the
        // finally block on every exit path, including early returns and exceptions.
        data.variables.enter();
        try {
            // Other phases are passed to the next backend untouched.
            if (!(phase.equals("java-impl")))
                return ProcessingState.CALL_NEXT;

            // cache
            if (this.data == null)
                this.data =
                    (JavaBackendData) data.variables.getVariable("wsdl2java-options");

            // only request-response (0) and one-way (1) operations
            if ((method.operationType != 0 &&
                  method.operationType != 1))
                return ProcessingState.CALL_NEXT;

            // Javadoc for the generated method: it names the synchronous operation and tags the
            // async variant as deprecated.
            StringBuffer commentSB =
                new StringBuffer();
            commentSB.append("    /**\n");
            commentSB.append("     * Asynchronous version of operation " +
                             JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
            commentSB.append("\n @deprecated ");
            commentSB.append("\n     */\n");
            commentSB.append("    ");

            // compile the asynchronous method declaration
            data.variables.defineVariable("return-type", null);
            data.variables.defineVariable("args-types", null);
            data.variables.defineVariable("method-decl", null);
            data.variables.defineVariable("receipt-class-decl", null);
            // A false result means no backend handled the declaration phase, so generation cannot
            // continue.
            if (!compiler.processOperation("async-operation-decl", method, data))
                throw new WSDL2JavaException("No backend for processing operation "+
                                             "signature");

            StringBuffer writeTo = new StringBuffer();
            writeTo.append((String) data.variables.getVariable("method-decl"));
            String retType = (String) data.variables.getVariable("return-type");
            String[] argTypes = (String[]) data.variables.getVariable("args-types");
            String receiptClass = (String) data.variables.getVariable("receipt-class-decl");
            String fullClassName =
                (String) data.variables.getVariable("current-full-class-name");

            // The return type is nested in the generated class, so its binary name joins the two
            // with '$'; for example, "p.FooImpl" and "R" give "p.FooImpl$R".
            String fullRetType =
                fullClassName + "$" + retType;
            // Emits a placeholder body that tells the implementer to deliver the result through
            // result.setResult and result.finish rather than a return statement.
            writeTo.append("{\n");
            writeTo.append("        // TODO: write the implementation of the method here\n");
            writeTo.append("\n");
            writeTo.append("        // instead of calling return ...\n");
            writeTo.append("        // call result.setResult(...);\n");
            writeTo.append("        //       result.finish()\n");
            writeTo.append("    }\n\n");
            // The receipt class declaration is written right after the method so it sits beside
            // the method in the generated source.
            writeTo.append(receiptClass);

            // compute the signature
            String sig =
                SignatureHelper.methodTypeToSignature(fullRetType, argTypes);
            SignatureHelper.methodTypeToSignature(argTypes);
            // The key prefixes the signature with the Async method name, so equal signatures under
            // different method names do not clash.
            String fullSig = getMethodName(this.data,
                                           method) + "#" + sig;

            // are we generating the same operation again?
            Set alreadyDefinedMethodSignatures =
                (Set) data.variables.getVariable("already-defined-method-signatures");

            Set alreadyDefinedMethodSignaturesWoReturn =
                (Set) data.variables.getVariable("already-defined-method-signatures-wo-return");

            // check for duplicates
            if (alreadyDefinedMethodSignatures.contains(fullSig))
                throw new WSDL2JavaException(
                    "Duplicate method signature.\n"+
                    "Method with signature " + sig + " has already been generated.\n"+
                    "Either the wsdl is invalid or there is ambiguous\n"+
                    "mapping from XMLSchema to java");
            else
                alreadyDefinedMethodSignatures.add(fullSig);

            // record the operation mapping
            try {
                ((List) data.variables.getVariable("operation-mapping")).add(new OperationMapping(
                    method.operationName, method.inputName, method.outputName,
                    getMethodName(this.data, method),
                    new String(Base64.encode(sig.getBytes("US-ASCII"), false), "US-ASCII"),
                    null,
                    (method.inWrapperQName != null && compiler.isUnwrap())));
            }
            catch (UnsupportedEncodingException exc) {
                // US-ASCII is a charset every Java platform must support, so this only wraps the
                // checked exception.
                throw new WSDL2JavaException(exc);
            }

            StringBuffer body =
                (StringBuffer) data.variables.getVariable("implementation-body");

            // The output is the comment, then "public", the return type and the declaration with
            // its body, so method-decl must start at the method name; for example, "public R
            // fooAsync(...) {...}".
            body.append(commentSB.toString());
            body.append("public ");
            body.append(retType);
            body.append(" ");
            body.append(writeTo.toString());
            // Lets later backends registered for the same phase run as well.
            return ProcessingState.OK_CALL_NEXT;
        }
        finally {
            data.variables.leave();
        }
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-impl"};
    }

    /**
     * Appends "Async" to the operation's Java name; for example, "getQuote" becomes
     * "getQuoteAsync".
     */
    static String getMethodName(JavaBackendData data, SOAPMethodInfo method) {
        return (data.getJavaName(method.operationName) + "Async");
    }
}
