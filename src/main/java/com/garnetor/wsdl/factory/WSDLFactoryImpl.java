package com.garnetor.wsdl.factory;

import com.garnetor.wsdl.extensions.java.JavaExtensionHelper;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

/**
 * The WSDL factory of wsdl4j whose populated extension registry also knows
 * the java-operation mapping extension and creates SOAP 1.2 binding elements
 * as SOAP 1.1 interface objects (see SOAP12Extensions), whose new definitions create defined
 * elements, whose readers use that registry and whose writers declare the
 * namespace prefixes a definition lacks.
 */
public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl {

    /**
     * Each new definition gets its own populated registry, so mappings added to it do not reach
     * other definitions.
     */
    public Definition newDefinition() {
        Definition def = new DefinitionImpl();
        def.setExtensionRegistry(newPopulatedExtensionRegistry());
        return def;
    }

    public ExtensionRegistry newPopulatedExtensionRegistry() {
        ExtensionRegistry registry = super.newPopulatedExtensionRegistry();
        JavaExtensionHelper.register(registry);
        // Registered after the wsdl4j defaults, so these mappings replace the defaults for the
        // same parent and QName.
        SOAP12Extensions.register(registry);
        // schemas in <types> are read as UnknownExtensibilityElement, as the WSDL utilities expect
        for (java.util.Iterator i = com.ibm.wsdl.extensions.schema.SchemaConstants.XSD_QNAME_LIST.iterator(); i.hasNext();) {
            // Replaces the schema deserializer for every XML Schema QName in types.
            registry.registerDeserializer(javax.wsdl.Types.class, (javax.xml.namespace.QName) i.next(), new javax.wsdl.extensions.UnknownExtensionDeserializer());
        }
        return registry;
    }

    public WSDLReader newWSDLReader() {
        WSDLReader reader = super.newWSDLReader();
        // Readers get the same extended registry, so read documents hold the java-operation and
        // soap12 classes.
        reader.setExtensionRegistry(newPopulatedExtensionRegistry());
        return reader;
    }

    public WSDLWriter newWSDLWriter() {
        // A new writer is created on every call.
        return new WSDLWriterImpl();
    }
}
