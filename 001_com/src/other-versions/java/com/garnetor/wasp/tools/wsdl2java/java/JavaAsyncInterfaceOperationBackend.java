/*
 * Generates, in the "java-iface" phase, a pair of begin and end method declarations for each
 * request-response or one-way operation and appends them to the shared interface body. The
 * declarations come from the backend that handles the "async-operation-decl" phase. This class
 * reads them back from variables it defines in a scope that is opened on entry and closed in a
 * finally block. No duplicate check or operation mapping is done here.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncInterfaceOperationBackend extends AbstractWSDL2JavaBackend {

    /**
     * Set by init and used to dispatch the nested declaration phase.
     */
    WSDL2Java compiler;

    SerializationRepository serializationRepository =
        (SerializationRepository) Context.getInstance(
            "org.garnetor.wasp.serialization.SerializationRepository");

    /**
     * Cached from "wsdl2java-options" on the first "java-iface" call.
     */
    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler,
                     WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
    }

    public ProcessingState processOperation(String phase,
                                            SOAPMethodInfo method,
                                            WSDL2JavaData data) throws WSDL2JavaException {
        // Scoped so the variables defined below vanish on every exit path through the finally
        // block.
        data.variables.enter();
        try {
            // Other phases go to the next backend unchanged.
            if (!(phase.equals("java-iface")))
                return ProcessingState.CALL_NEXT;

            // cache
            if (this.data == null)
                this.data =
                    (JavaBackendData) data.variables.getVariable("wsdl2java-options");

            // only request-response (0) and one-way (1) operations
            if ((method.operationType != 0 &&
                  method.operationType != 1))
                return ProcessingState.CALL_NEXT;

            // One Javadoc block is built for the begin method and another for the end method, each
            // naming the synchronous operation.
            StringBuffer commentBeginSB =
                new StringBuffer();
            commentBeginSB.append("    /**\n");
            commentBeginSB.append("     * Asynchronous 'begin' version of operation " +
                                  JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
            commentBeginSB.append("\n     */\n");
            commentBeginSB.append("    ");

            StringBuffer commentEndSB =
                new StringBuffer();
            commentEndSB.append("    /**\n");
            commentEndSB.append("     * Asynchronous 'end' version of operation " +
                                  JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
            commentEndSB.append("\n     */\n");
            commentEndSB.append("    ");

            // compile the asynchronous method declarations
            data.variables.defineVariable("begin-method-decl", null);
            data.variables.defineVariable("end-method-decl", null);
            data.variables.defineVariable("return-type", null);
            data.variables.defineVariable("args-types", null);
            data.variables.defineVariable("args-types-out", null);
            // A false result means nothing produced the declarations, so generation stops with an
            // error.
            if (!compiler.processOperation("async-operation-decl", method, data))
                throw new WSDL2JavaException("No backend for processing operation "+
                                             "signature");

            StringBuffer writeTo = new StringBuffer();
            String[] argTypes = (String[]) data.variables.getVariable("args-types");
            String retType = (String) data.variables.getVariable("return-type");
            String beginMethodDecl = (String) data.variables.getVariable("begin-method-decl");
            String endMethodDecl = (String) data.variables.getVariable("end-method-decl");
            // retrieve args-types-out
            String[] argsOut  = (String[]) data.variables.getVariable("args-types-out");

            writeTo.append("\n");
            // The cast selects the Object overload, which appends the buffer's text.
            writeTo.append((Object) commentBeginSB);
            writeTo.append(beginMethodDecl);
            writeTo.append(";\n\n");
            writeTo.append((Object) commentEndSB);
            writeTo.append(endMethodDecl);
            // Each declaration ends with a semicolon, since interface methods have no body.
            writeTo.append(";\n\n\n");

            StringBuffer body =
                (StringBuffer) data.variables.getVariable("interface-body");

            // The interface-body buffer must be defined by an enclosing scope; a leading space is
            // written before each begin/end pair.
            body.append(" ");
            body.append(writeTo.toString());

            // Later backends for this phase still run.
            return ProcessingState.OK_CALL_NEXT;
        }
        finally {
            data.variables.leave();
        }
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-iface"};
    }

    /**
     * Joins "begin" and the capitalized Java name, so "getQuote" becomes "beginGetQuote".
     */
    static String getBeginMethodName(JavaBackendData data, SOAPMethodInfo method) {
        return ("begin" +
                      Helper.capitalize(data.getJavaName(method.operationName)));
    }

    /**
     * Joins "end" and the capitalized Java name, so "getQuote" becomes "endGetQuote".
     */
    static String getEndMethodName(JavaBackendData data, SOAPMethodInfo method) {
        return ("end" +
                      Helper.capitalize(data.getJavaName(method.operationName)));
    }
}
