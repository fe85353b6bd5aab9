/*
 * Maps the swaRef schema type to message attachment classes for types, elements and attributes. In
 * the two argument declaration phases it appends the attachment type for a request or a response
 * argument to the "java-argument-decl" list; in the other recognized phase it sets
 * "java-type-name". Any type other than swaRef is passed to the next backend.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * Backend for identifying the <code>swaREf</code> schema type, and providing the corresponding Java type.
 * 
 */
public class JavaSwaRefBackend extends AbstractWSDL2JavaBackend {

    public static final String JAVA_ARGUMENT_DECL_IN = "java-argument-decl-in";

    public static final String JAVA_ARGUMENT_DECL_OUT = "java-argument-decl-out";

    /**
     * The three phases in which this backend is called; setResult tells them apart.
     */
    private static final String[] RECOGNIZED_PHASES
            = new String[]{"java-type", JAVA_ARGUMENT_DECL_IN, JAVA_ARGUMENT_DECL_OUT};

    // =================================================
    // Implementation of WSDL2JavaBackend interface.
    // =================================================

    /**
     * @see WSDL2JavaBackend#init(Map, WSDL2Java, WSDL2JavaData)
     */
    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata)
            throws WSDL2JavaException {
    }

    /**
     * @see WSDL2JavaBackend#getRecognizedPhases()
     */
    public String[] getRecognizedPhases() {
        return RECOGNIZED_PHASES;
    }

    /**
     * @see WSDL2JavaBackend#processType(String, Type, WSDL2JavaData)
     */
    public ProcessingState processType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException {
        return checkSwaRef(phase, type, data);
    }

    /**
     * @see WSDL2JavaBackend#processElement(String, Member, WSDL2JavaData)
     */
    public ProcessingState processElement(String phase, Member member, WSDL2JavaData data)
            throws WSDL2JavaException {
        return checkSwaRef(phase, member.getType(), data);
    }

    /**
     * @see WSDL2JavaBackend#processAttribute(String, Attribute, WSDL2JavaData)
     */
    public ProcessingState processAttribute(String phase,
                                            Attribute attribute,
                                            WSDL2JavaData data) throws WSDL2JavaException {
        return checkSwaRef(phase, attribute.getType(), data);
    }

    private ProcessingState checkSwaRef(String phase, Type type, WSDL2JavaData data) {
        // Elements and attributes without a type are passed to the next backend, as are all types
        // other than swaRef.
        if (type != null && isSwaRefType(type)) {
            setResult(phase, data);
            return ProcessingState.OK;
        } else
            return ProcessingState.CALL_NEXT;
    }

    private void setResult(String phase, WSDL2JavaData data) {
        String javaType = null;
        // Only the two argument declaration phases set javaType; the "java-type" phase leaves it
        // null and takes the else branch.
        if (JAVA_ARGUMENT_DECL_IN.equals(phase))
            javaType = "org.garnetor.wasp.types.RequestMessageAttachment";
        else if (JAVA_ARGUMENT_DECL_OUT.equals(phase))
            javaType = "org.garnetor.wasp.types.ResponseMessageAttachment";

        if (javaType != null) {
            // Each argument adds three entries to the list: the Java type, a null mode and the
            // argument name from "java-argument-name".
            List argumentDecl = (List) data.variables.getVariable("java-argument-decl");
            // Add type, mode and argument name to the declaration list
            argumentDecl.add(javaType);
            argumentDecl.add(null);
            argumentDecl.add(data.variables.getVariable("java-argument-name"));
        }
        else
            data.variables.setVariable("java-type-name", "org.garnetor.wasp.types.MessageAttachment");
    }

    private boolean isSwaRefType(Type type) {
        // Compares the full qualified name, namespace included, so a local name of swaRef in
        // another namespace does not match.
        return SWAREF.equals(type.getName());
    }

    final static QName SWAREF = new QName("http://ws-i.org/profiles/basic/1.1/xsd", "swaRef");
}
