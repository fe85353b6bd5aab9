/*
 * Maps XML Schema wildcards to org.w3c.dom.Element during the "java-type" phase. It handles two
 * cases: a bare wildcard type, and a complex type whose whole content is a single wildcard. Any
 * other phase or type returns CALL_NEXT, so the next backend in the chain handles it. The backend
 * options object is read lazily from the "wsdl2java-options" variable on the first processType
 * call, and init clears it.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Backend that maps xsd:any wildcards to org.w3c.dom.Element
 */
public class JavaAnyGeneratorBackend extends AbstractWSDL2JavaBackend {

    /**
     * ResourceBundle for error messages
     */
    static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle");

    private static final String JAVA_TYPE_PHASE = "java-type";
    private static final String[] RECOGNIZED_PHASES = new String[]{JAVA_TYPE_PHASE};

    /**
     * Compared against the type's own name, so a type named xsd:any is caught even when its kind
     * is not KIND_ANY.
     */
    private static final QName QNAME_XSD_ANY = new QName("http://www.w3.org/2001/XMLSchema", "any");

    /**
     * Null until the first processType call. It is then taken from the shared variables and reused
     * by later calls.
     */
    private JavaBackendData data;
    private WSDL2Java compiler;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) throws WSDL2JavaException {
        data = null;
        this.compiler = compiler;
    }

    public String[] getRecognizedPhases() {
        return RECOGNIZED_PHASES;
    }

    public WSDL2JavaBackend.ProcessingState processType(String phase, Type type, WSDL2JavaData cdata) throws WSDL2JavaException {
        if (data == null) {
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        // Both collapsing rules apply only in this phase. In every other phase the method falls
        // through to CALL_NEXT.
        if (JAVA_TYPE_PHASE.equals(phase)) {
            // complexType whose only content is a wildcard and which has no attributes
            if ((!creatingBaseClass(cdata, type)) &&
                ((type.getKind() & Type.KIND_COMPLEX_MASK) != 0)) {

                SchemaConstruct[] constructs = type.getSubconstructs();
                // Collapsing to Element happens only with output beautifying on, no base type, no
                // attributes or attribute groups, and exactly one subconstruct, which must be a
                // KIND_ANY type.
                if ((compiler.isBeautifyingOutputStructures()) &&
                        (type.getBaseType() == null) &&
                        (constructs != null) && (constructs.length == 1) &&
                        (hasNoAttributes(type))) {
                    // Example: a complexType with no base type, no attributes and one subconstruct
                    // that is a KIND_ANY Type becomes Element. If it had two subconstructs, or one
                    // attribute, it would fall through.
                    SchemaConstruct construct = constructs[0];
                    if (construct.getConstructType() == SchemaConstruct.ConstructType.TYPE) {
                        Type modelGroup = (Type) construct;
                        if (modelGroup.getKind() == Type.KIND_ANY) {
                            setReturnStackVariables(cdata, type);
                            return WSDL2JavaBackend.ProcessingState.OK;
                        }
                    }
                }
            }

            // xsd:any
            if (type.getKind() == Type.KIND_ANY ||
                QNAME_XSD_ANY.equals(type.getName())) {
                // A plain wildcard is mapped even with beautifying off or while a base class is
                // being generated, because the checks above guard only the collapsing case.
                setReturnStackVariables(cdata, type);
                return WSDL2JavaBackend.ProcessingState.OK;
            }
        }

        // Lets the next backend map the type.
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    /**
     * Records the mapping in two places: the "java-type-name" variable in the current scope, and
     * the Type object itself.
     */
    private void setReturnStackVariables(WSDL2JavaData cdata, Type type) {
            cdata.variables.setVariable("java-type-name", "org.w3c.dom.Element");
            type.setJavaTypeName("org.w3c.dom.Element");
    }

    /**
     * Compares by identity. It is true only when the variable exists and holds this very Type, so
     * a type being generated as a base class is never collapsed to Element.
     */
    private boolean creatingBaseClass(WSDL2JavaData cdata, Type type) {
        return cdata.variables.contains("java-type-is-base-class")
                ? type == cdata.variables.getVariable("java-type-is-base-class")
                : false;
    }

    /**
     * A null array and an empty array both count as having none.
     */
    private boolean hasNoAttributes(Type type) {
        Attribute[] attributes = type.getAttributes();
        AttributeGroup[] attributeGroups = type.getAttributeGroups();
        return (attributes == null || attributes.length == 0)
                && (attributeGroups == null || attributeGroups.length == 0);
    }
}
