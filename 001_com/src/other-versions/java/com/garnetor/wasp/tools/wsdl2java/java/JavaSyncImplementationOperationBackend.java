package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.garnetor.util.Base64;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

/**
 * WSDL2JavaBackend implementation for processing operations from a 
 * binding section and generate the implementation for synchronous style portType
 */
public class JavaSyncImplementationOperationBackend
    extends AbstractWSDL2JavaBackend {

	WSDL2Java compiler;
	SerializationRepository serializationRepository;
        JavaBackendData data;
	
	public JavaSyncImplementationOperationBackend() {
            serializationRepository = (SerializationRepository)Context.getInstance(SerializationRepository.class.getName());
        }

	/**
	 * Called by {@link WSDL2Java} to initialize the backend.
	 *
	 * @param options the compilation options for WSDL2Java
	 */
	public void init(Map options, WSDL2Java compiler, WSDL2JavaData data)
    	throws WSDL2JavaException {
			// The data field is left unset here and resolved on the first processOperation call.
			this.compiler = compiler;
	}
	
	/**
	 * Processes the specified operation. If this handler can process the
	 * given operation, it will process it and return ProcessingState.OK.
	 * Otherwise it should return ProcessingState.CALL_NEXT.
	 */
	public ProcessingState processOperation(String phase,
	                                         SOAPMethodInfo method,
	                                         WSDL2JavaData data) throws WSDL2JavaException {
		// Every return, including CALL_NEXT and exceptions, passes through finally so this enter
		// is always matched by a leave.
		data.variables.enter();
		
		try {
			if (!phase.equals("java-impl"))
				return ProcessingState.CALL_NEXT;
				
                        if (this.data==null) this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
                        
			// operations we don't want to process
			if (method.operationType != 0 &&
				method.operationType != 1) {
				return ProcessingState.CALL_NEXT;
			}
			
			StringBuffer commentSB = new StringBuffer();
			
			commentSB.append("    /**\n");
			commentSB.append("\n     */\n");
			commentSB.append("    ");
			
			
			// process the operation to find out the parameter and
			// return type and store them into the compilation data
                        data.variables.defineVariable("return-type", null);
                        data.variables.defineVariable("args-types", null);
                        data.variables.defineVariable("method-decl", null);
                        data.variables.defineVariable("faults-mapping", UtilFactory.getMap(6));
			
			if (!compiler.processOperation("operation-decl", method, data))
				throw new WSDL2JavaException("No backend for processing operation signature");
				
			// get the return type and the arg types from the
			// operation declaration
			String retType  = (String)data.variables.getVariable("return-type");
			String argTypes[] = (String[])data.variables.getVariable("args-types");
		
			StringBuffer writeTo = new StringBuffer();
		
			writeTo.append("public ");
			writeTo.append(retType);
			writeTo.append(" ");
			
			// get the method declaration from the operation declaration
                        writeTo.append((String)data.variables.getVariable("method-decl"));
			writeTo.append(_messages.getString("wsdlcompiler.java.implementation.methodbody"));
			
			String sig = SignatureHelper.methodTypeToSignature(
			    retType, argTypes);
			// The result of this call is not used.
			SignatureHelper.methodTypeToSignature(argTypes);  
			// Overloads are told apart by including argument and return types, so a clash means
			// two operations map to the same Java method.
			String fullSig = getMethodName(method)+"#"+sig;
			Set alreadyDefinedMethodSignatures = (Set)data.variables.getVariable("already-defined-method-signatures");
			Set alreadyDefinedMethodSignaturesWoReturn = (Set)data.variables.getVariable("already-defined-method-signatures-wo-return");
			// These sets come from an enclosing scope and are expected to be defined there; a
			// missing variable fails with NullPointerException.
			if(alreadyDefinedMethodSignatures.contains(fullSig)) {
			  throw new WSDL2JavaException(
			    "Duplicate method signature.\nMethod with signature "+sig+
                            " has already been generated.\n"+
                            "Either the wsdl is invalid or there is ambiguous\n"+
                            "mapping from XMLSchema to java");
			}
                        
                        
			alreadyDefinedMethodSignatures.add(fullSig);
			
                        Map faultsMapping = (Map)data.variables.getVariable("faults-mapping");
                        OperationMapping.FaultMapping[] opFaultMapping = JavaSyncInterfaceOperationBackend.toFaultMappingArray(faultsMapping);
                        try {
                           ((List)data.variables.getVariable("operation-mapping")).add(
                                    new OperationMapping(method.operationName,
                                                         method.inputName,
                                                         method.outputName,
                                                         JavaSyncInterfaceOperationBackend.getMethodName(this.data, method),
                                                         new String(Base64.encode(sig.getBytes("US-ASCII"),false),"US-ASCII"),
                                                         opFaultMapping,
                                                         method.inWrapperQName != null && compiler.isUnwrap()));
                        }
                        catch (UnsupportedEncodingException e) {
                            throw new WSDL2JavaException(e);
                        }
				
			StringBuffer to = (StringBuffer)data.variables.getVariable("implementation-body");
			to.append(commentSB.toString());
			to.append(writeTo.toString());
			// OK_CALL_NEXT lets later "java-impl" backends also handle this operation.
			return ProcessingState.OK_CALL_NEXT;
		} finally {
			data.variables.leave();
		}
	}
	
	/**
	 * Returns the list of phases this backends will generate.
	 * Only requests come with one of these phases will be processed by this backend.
	 */
	public String[] getRecognizedPhases() {
                return new String[] {
                        "java-impl"
                };
	}
        
        static String getMethodName(SOAPMethodInfo method) {
            return method.operationName;
        }
	
	static ResourceBundle _messages = ResourceBundle.getBundle("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

}
