package com.garnetor.wasp.tools.wsdl2java.java;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * A default backend for exception field code generation.
 *
 */
public class JavaExceptionFieldBackend extends AbstractWSDL2JavaBackend {
    private WSDL2Java compiler;
    private JavaBackendData data;

    /**
     * Initialize the Java backend with some generic compilation
     * objects and with the options to be used by this backend.
     */
    public void init(Map options,
	             WSDL2Java compiler,
	             WSDL2JavaData cdata) throws WSDL2JavaException {
	this.compiler = compiler;
    	this.data = null;
    }

    /**
     * Process the current type using the variables, information and
     * output stream contained in the current processing data
     * structure.
     *
     * @param phase the compilation phase in the schema
     * walking.
     * @param type the scheduled type to process.
     * @param cdata the backend data to use during processing.
     * @return the more detailed information about how was the type
     * processed.
     * @exception WSDL2JavaException if an error occurs when processing
     * the type.
     */
    public WSDL2JavaBackend.ProcessingState processType(String phase,
	                                                Type type,
	                                                WSDL2JavaData cdata)
                                                      throws WSDL2JavaException {
	return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * Process the current attribute using the variables, information and
     * output stream contained in the current processing data
     * structure.
     *
     * @param phase the compilation phase in the schema
     * walking.
     * @param attribute the scheduled attribute to process.
     * @param cdata the backend data to use during processing.
     * @return the more detailed information about how was the type
     * processed.
     * @exception WSDL2JavaException if an error occurs when processing
     * the attribute.
     */
    public WSDL2JavaBackend.ProcessingState processAttribute(String phase,
		    				             Attribute attribute,
		    				             WSDL2JavaData cdata)
				    			       throws WSDL2JavaException {
	return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * Process the current element using the variables, information and
     * output stream contained in the current processing data
     * structure.
     *
     * @param phase the compilation phase in the schema
     * walking.
     * @param element the scheduled element to process.
     * @param cdata the backend data to use during processing.
     * @return the more detailed information about how was the type
     * processed.
     * @exception WSDL2JavaException if an error occurs when processing
     * the type.
     */
    public WSDL2JavaBackend.ProcessingState processElement(String phase,
	                                                   Member element,
	                                                   WSDL2JavaData cdata)
                                                         throws WSDL2JavaException {
	if (data == null)
	    data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");

	// Acts only when the flag is explicitly TRUE; it is reset at once so nested elements are not
	// also handled as exception fields.
	if (phase.equals("create-subconstruct-field") &&
	    cdata.variables.contains("create-subconstruct-field-as-exception") &&
	    Boolean.TRUE.equals(cdata.variables.getVariable("create-subconstruct-field-as-exception"))) {
	    cdata.variables.setVariable("create-subconstruct-field-as-exception", Boolean.FALSE);

	    // Get the element type name and the element name.
	    cdata.variables.enter();
	    // The value is defined inside a new scope so the type lookup does not overwrite the
	    // caller's java-type-name.
	    cdata.variables.defineVariable("java-type-name", null);
	    // Fails if no backend resolves the element type, instead of emitting a null type.
	    if (!compiler.processElement("java-type", element, cdata))
		throw new WSDL2JavaException("No handler found for " + element);

	    String memberTypeName		= (String)cdata.variables.getVariable("java-type-name");
	    cdata.variables.leave();
	    String memberName     = data.getJavaName(element);
	    // An empty member name would throw here, since charAt(0) is called unchecked.
	    String uppercasedMemberName = "" + Character.toUpperCase(memberName.charAt(0)) + memberName.substring(1);

	    // Create the new subconstruct element.
	    StringBuffer body = (StringBuffer)cdata.variables.getVariable("construct-body-buffer");

	    // Reports the type and name only when a choice collector has defined those variables.
	    if (cdata.variables.contains("construct-java-type")) {
		cdata.variables.setVariable("construct-java-type", memberTypeName);
		cdata.variables.setVariable("construct-java-type-name", memberName);
	    }

	    return createSubconstructFieldException(memberTypeName, memberName, uppercasedMemberName, body);
	}
	
	return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * The recognized backend phases.
     */
    public String[] getRecognizedPhases() {
	return new String[] {"create-subconstruct-field"};
    }

    /**
     * Create the typed field dereferenced from the given member.
     */
    private WSDL2JavaBackend.ProcessingState createSubconstructFieldException(String memberTypeName,
		                               			              String memberName,
		                               			      	      String uppercasedMemberName,
		                               			              StringBuffer body)
							throws WSDL2JavaException {
	// Ensure it is not the message name.
	if ("java.lang.String".equals(memberTypeName) && "message".equals(memberName))
	    return WSDL2JavaBackend.ProcessingState.OK;
	

	// Write the member.
	body.append("    protected ").append(memberTypeName).append(" ").append(memberName).append(";\n");

	// Write the getter/setter methods.
	body.append(MessageFormat.format(_messages.getString("wsdlcompiler.java.exception.getter"),
		    	                 new Object[] {
			  			     	memberTypeName,
			  			     	memberName,
			 		 	    	uppercasedMemberName,
				  		    	memberTypeName.equals("boolean") ? new Integer(1) : new Integer(0)
					 	 	}));

	// OK stops the chain, so no other backend also writes this field.
	return WSDL2JavaBackend.ProcessingState.OK;
    }

    private static ResourceBundle _messages = ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());
}
