/*
 * Handles the java-type phase for wildcard schema content by mapping it to DOM types. When the
 * compiler beautifies output structures, a type that is not the current base class and has no base
 * type, no attributes or attribute groups, and exactly one subconstruct that is a type of kind 39
 * becomes org.w3c.dom.Node if mixed and org.w3c.dom.Element otherwise. Any type that itself has
 * kind 39, or that is named xsd:any, becomes Element. The result is written to the java-type-name
 * variable and stored on the type; every other case returns CALL_NEXT so the next backend handles
 * it.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaAnyGeneratorBackend extends AbstractWSDL2JavaBackend {
    static ResourceBundle _messages = ResourceBundle.getBundle("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

    /**
     * The data field is reset to null by init and fetched lazily from "wsdl2java-options" on the
     * first processType call.
     */
    private JavaBackendData data;
    private WSDL2Java compiler;

    private static final QName QNAME_XSD_ANY = new QName("http://www.w3.org/2001/XMLSchema", "any");

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) throws WSDL2JavaException {
        data = null;
        this.compiler = compiler;
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData cdata) throws WSDL2JavaException {

        if (data == null) {
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {

            // A type with one xsd:any as its only child and without attributes is mapped directly to a DOM node

            boolean typeIsBaseClass = false;
            // The variable holds a Type and is compared by identity, so a type being generated as
            // a base class never collapses into a DOM type.
            if (cdata.variables.contains("java-type-is-base-class")) {
                typeIsBaseClass = (type == cdata.variables.getVariable("java-type-is-base-class"));
            }

            if (!typeIsBaseClass && (type.getKind() | 0x20) != 0) {

                SchemaConstruct[] constructs = type.getSubconstructs();
                SchemaConstruct[] attributes = type.getAttributes();
                AttributeGroup[] attributeGroups = type.getAttributeGroups();
                Type baseType = type.getBaseType();

                if (compiler.isBeautifyingOutputStructures() && baseType == null && constructs != null && constructs.length == 1 &&
                    (attributes == null || attributes.length == 0) &&
                    (attributeGroups == null || attributeGroups.length == 0)) {

                    SchemaConstruct construct = constructs[0];
                    if (
                        construct.getConstructType() == SchemaConstruct.ConstructType.TYPE &&
                        ((Type) construct).getKind() == 39
                    ) {
                        // Mixed content may interleave text with elements, so the broader Node
                        // type is chosen for it.
                        String typeName = type.isMixed() ? "org.w3c.dom.Node" : "org.w3c.dom.Element";

                        // The mapping is published both to the caller through the variable and on
                        // the type itself.
                        cdata.variables.setVariable("java-type-name", typeName);
                        type.setJavaTypeName(typeName);
                        return ProcessingState.OK;
                    }
                }
            }

            // This fallback applies whether or not output is beautified and even to base-class
            // types.
            if (type.getKind() == 39 || QNAME_XSD_ANY.equals(((SchemaConstruct) type).getName())) {
                cdata.variables.setVariable("java-type-name", "org.w3c.dom.Element");
                type.setJavaTypeName("org.w3c.dom.Element");
                return ProcessingState.OK;
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }
}
