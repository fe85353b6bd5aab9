/*
 * Maps the XML Schema construct xsd:schema to org.w3c.dom.Element during the "java-type" phase,
 * for elements through processElement and for types through processType. A match sets the
 * "java-type-name" variable and returns OK. Anything else returns CALL_NEXT so a later backend
 * picks the Java type.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaSchemaGeneratorBackend extends AbstractWSDL2JavaBackend {

    static ResourceBundle _messages =
        ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

    private JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) throws WSDL2JavaException {
        // Cleared on each init so the options are fetched again from the current run's variables
        // on first use.
        data = null;
    }

    public ProcessingState processElement(String phase, Member member, WSDL2JavaData cdata) throws WSDL2JavaException {
        if (data == null) {
            data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {
            // References are resolved first, so an element declared by ref to xsd:schema is
            // matched by its target's name; a null result falls through to CALL_NEXT.
            Member refMember = XMLSchemaUtil.dereferenceMember(member);
            if (refMember != null) {
                QName QNAME_XSD_SCHEMA = new QName("http://www.w3.org/2001/XMLSchema", "schema");
                if (QNAME_XSD_SCHEMA.equals(((SchemaConstruct)refMember).getName())) {
                    cdata.variables.setVariable("java-type-name", "org.w3c.dom.Element");
                    return ProcessingState.OK;
                }
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData cdata) throws WSDL2JavaException {
        if (data == null) {
            data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {
            if (type == null) {
                // The actual type is not known.
                // Let the next generator processing this message set an appropriate type.
            } else {
                QName QNAME_XSD_SCHEMA = new QName("http://www.w3.org/2001/XMLSchema", "schema");
                // Matched on the type's own name; unlike processElement, no dereferencing happens
                // here.
                if (QNAME_XSD_SCHEMA.equals(((SchemaConstruct)type).getName())) {
                    cdata.variables.setVariable("java-type-name", "org.w3c.dom.Element");
                    return ProcessingState.OK;
                }
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    /**
     * Only "java-type" is listed, the single phase both process methods act on.
     */
    public String[] getRecognizedPhases() {
        return new String[] {"java-type"};
    }

}
