/*
 * Builds the Java interface method for one WSDL operation during the "java-iface" phase. For
 * operation types 0 and 1 it runs the compiler's "operation-decl" phase, which fills scoped
 * variables with the declaration, return type and argument types. It then rejects repeated
 * signatures using two sets, records an OperationMapping with the signature encoded in Base64 and
 * the fault mapping, and appends the method to the "interface-body" buffer. init must run before
 * processOperation, because the compiler it stores is used for the nested phase.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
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

public class JavaSyncInterfaceOperationBackend extends AbstractWSDL2JavaBackend {
    WSDL2Java compiler;

    SerializationRepository serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    /**
     * Options read from the "wsdl2java-options" variable on the first call and then reused; method
     * names are mapped through it.
     */
    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
    }

    public WSDL2JavaBackend.ProcessingState processOperation(String action, SOAPMethodInfo op, WSDL2JavaData data) throws WSDL2JavaException {
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }

        // Opens a variable scope so the variables defined below stay local to this operation; the
        // finally block calls leave, so the scope is closed even when an exception is thrown.
        data.variables.enter();

        try {
            if (action.equals("java-iface")) {
                if (this.data == null) {
                    this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
                }

                // only operation types 0 and 1 get an interface method
                if ((op.operationType == 0) || (op.operationType == 1)) {
                    StringBuffer commentSB = new StringBuffer();
                    commentSB.append("    /**\n");
                    commentSB.append("\n     */\n");
                    commentSB.append("    ");

                    // Placeholders defined in the new scope for the "operation-decl" backend to
                    // fill; if it leaves one null, the casts below yield null.
                    data.variables.defineVariable("return-type", null);
                    data.variables.defineVariable("args-types", null);
                    data.variables.defineVariable("method-decl", null);
                    data.variables.defineVariable("faults-mapping", UtilFactory.getMap(6));
                    // A false result means no backend handled the signature phase, and the
                    // operation is aborted.
                    if (!compiler.processOperation("operation-decl", op, data)) {
                        throw new WSDL2JavaException("No backend for processing operation signature");
                    }

                    StringBuffer writeTo = new StringBuffer();
                    writeTo.append((String) data.variables.getVariable("method-decl"));

                    String retType = (String) data.variables.getVariable("return-type");
                    String[] argTypes = (String[]) data.variables.getVariable("args-types");
                    writeTo.append(";\n\n");

                    // Two keys are built, "name#sig" and "name#sigWoReturn": the first catches an
                    // exact repeat, and the second catches the same name and arguments with
                    // another return type.
                    String sig = SignatureHelper.methodTypeToSignature(retType, argTypes);
                    String sigWoReturn = SignatureHelper.methodTypeToSignature(argTypes);

                    String fullSig = getMethodName(this.data, op) + "#" + sig;
                    String fullSigWoReturn = getMethodName(this.data, op) + "#" + sigWoReturn;

                    // Both sets are read here, not defined, so they must already exist before this
                    // phase runs.
                    Set alreadyDefinedMethodSignatures = (Set) data.variables.getVariable("already-defined-method-signatures");
                    Set alreadyDefinedMethodSignaturesWoReturn = (Set) data.variables.getVariable("already-defined-method-signatures-wo-return");

                    if (alreadyDefinedMethodSignatures.contains(fullSig)) {
                        throw new WSDL2JavaException("Duplicate method signature.\n" + "Method " + getMethodName(this.data, op) + " with signature " + sig + " has already been generated.\n" + "Either the wsdl is invalid or there is ambiguous\n" + "mapping from XMLSchema to java");
                    } else {
                        alreadyDefinedMethodSignatures.add(fullSig);
                    }

                    if (alreadyDefinedMethodSignaturesWoReturn.contains(fullSigWoReturn)) {
                        throw new WSDL2JavaException("Duplicate method name and arguments but different return type!\n" + "There is another method with name " + getMethodName(this.data, op) + " and signature " + sigWoReturn + " but with another return type!\n" + "Either the wsdl is invalid or there is ambiguous\n" + "mapping from XMLSchema to java");
                    } else {
                        alreadyDefinedMethodSignaturesWoReturn.add(fullSigWoReturn);
                    }

                    // Filled during "operation-decl"; an empty map gives an empty array.
                    Map faultsMapping = (Map) data.variables.getVariable("faults-mapping");
                    OperationMapping.FaultMapping[] opFaultMapping;
                    opFaultMapping = JavaSyncInterfaceOperationBackend.toFaultMappingArray(faultsMapping);

                    // The unwrap flag is true only when the operation has an input wrapper QName
                    // and the compiler is in unwrap mode. The encoding exception is wrapped in a
                    // WSDL2JavaException.
                    try {
                        ((List) data.variables.getVariable("operation-mapping")).add(new OperationMapping(op.operationName, op.inputName, op.outputName, getMethodName(this.data, op), new String(Base64.encode(sig.getBytes("US-ASCII"), false), "US-ASCII"), opFaultMapping, op.inWrapperQName != null && this.compiler.isUnwrap()));
                    } catch (UnsupportedEncodingException ex) {
                        throw new WSDL2JavaException(ex);
                    }

                    StringBuffer to = (StringBuffer) data.variables.getVariable("interface-body");
                    to.append(commentSB.toString());
                    to.append(retType);
                    to.append(" ");
                    to.append(writeTo.toString());
                    // OK_CALL_NEXT reports that a method was emitted; other operation types fall
                    // through to CALL_NEXT with nothing written.
                    return ProcessingState.OK_CALL_NEXT;
                }

                return ProcessingState.CALL_NEXT;
            }
        } finally {
            data.variables.leave();
        }

        return ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-iface"};
    }

    /**
     * Depends on the cached options being non-null, which processOperation ensures before it calls
     * this.
     */
    static String getMethodName(JavaBackendData data, SOAPMethodInfo op) {
        String name = op.operationName;
        return data.getJavaName(name);
    }

    /**
     * Converts each key and value into a FaultMapping, in the map's iteration order, so array
     * positions follow that order.
     */
    static OperationMapping.FaultMapping[] toFaultMappingArray(Map faultsMapping) {
        OperationMapping.FaultMapping[] ret = new OperationMapping.FaultMapping[faultsMapping.size()];

        Map.Entry me;
        Iterator it = faultsMapping.entrySet().iterator();
        int index = 0;
        while (it.hasNext()) {
            me = (Map.Entry) it.next();

            OperationMapping.FaultMapping fm = new OperationMapping.FaultMapping((String) me.getKey(), (String) me.getValue());

            ret[index] = fm;
            ++index;
        }

        return ret;
    }
}
