/*
 * Makes wsdl4j build SOAP 1.2 binding extension elements from nested classes that extend its SOAP
 * 1.1 implementations and also implement the matching SOAP 1.2 interfaces. register maps each
 * soap12 element name, under each parent it may appear in, to one of these classes. Each
 * constructor replaces the inherited element type with the soap12 QName. The classes with an
 * encoding style keep it as the SOAP 1.1 token list and convert to and from a single string
 * through styles and StringUtils.
 */
package com.garnetor.wsdl.factory;

import com.garnetor.wsdl.util.XmlUtil;
import com.ibm.wsdl.util.StringUtils;

import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12HeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Operation;

/**
 * SOAP 1.2 binding elements (the soap12 namespace) as objects of the SOAP 1.1
 * interfaces, which the WSDL code uses for both versions and tells apart by the
 * element type. Each one is also of the SOAP 1.2 interface, so wsdl4j's soap12
 * serializers and deserializers write and read it under the soap12 namespace.
 */
public final class SOAP12Extensions {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private SOAP12Extensions() {
    }

    /** Creates the soap12 elements of the registry as the classes below. */
    public static void register(ExtensionRegistry registry) {
        // Each call tells the registry which class to instantiate when an extension with this
        // QName is created or read under the given parent type.
        registry.mapExtensionTypes(Binding.class, XmlUtil.SOAP12_BINDING_QNAME, BindingImpl.class);
        registry.mapExtensionTypes(BindingOperation.class, XmlUtil.SOAP12_OPERATION_QNAME, OperationImpl.class);
        registry.mapExtensionTypes(BindingFault.class, XmlUtil.SOAP12_FAULT_QNAME, FaultImpl.class);
        registry.mapExtensionTypes(Port.class, XmlUtil.SOAP12_ADDRESS_QNAME, AddressImpl.class);
        // Header faults sit inside soap12 headers, so their parent is the SOAP12Header type rather
        // than a WSDL element.
        registry.mapExtensionTypes(SOAP12Header.class, XmlUtil.SOAP12_HEADERFAULT_QNAME, HeaderFaultImpl.class);
        // A soap12 body or header can appear in an operation's input, its output or a MIME part of
        // a multipart message, so both are mapped under all three parents.
        Class[] parents = {BindingInput.class, BindingOutput.class, MIMEPart.class};
        for (int i = 0; i < parents.length; i++) {
            registry.mapExtensionTypes(parents[i], XmlUtil.SOAP12_BODY_QNAME, BodyImpl.class);
            registry.mapExtensionTypes(parents[i], XmlUtil.SOAP12_HEADER_QNAME, HeaderImpl.class);
        }
    }

    /**
     * Turns the whitespace-separated encodingStyle attribute into the token list the SOAP 1.1 base
     * stores; null stays null, so an absent attribute leaves the styles unset. Example: "a b"
     * gives [a, b], and getEncodingStyle joins them back into "a b".
     */
    private static List styles(String encodingStyle) {
        return encodingStyle == null ? null : StringUtils.parseNMTokens(encodingStyle);
    }

    public static class BindingImpl extends com.ibm.wsdl.extensions.soap.SOAPBindingImpl implements SOAP12Binding {
        public BindingImpl() {
            // Overwrites the SOAP 1.1 element type the superclass set, so getElementType reports
            // the soap12 QName.
            elementType = XmlUtil.SOAP12_BINDING_QNAME;
        }
    }

    public static class OperationImpl extends com.ibm.wsdl.extensions.soap.SOAPOperationImpl implements SOAP12Operation {
        /**
         * soapActionRequired exists only on SOAP 1.2 operations, so it is kept here rather than in
         * the SOAP 1.1 base; null means unset.
         */
        protected Boolean soapActionRequired;

        public OperationImpl() {
            elementType = XmlUtil.SOAP12_OPERATION_QNAME;
        }

        public void setSoapActionRequired(Boolean soapActionRequired) {
            this.soapActionRequired = soapActionRequired;
        }

        public Boolean getSoapActionRequired() {
            return soapActionRequired;
        }
    }

    public static class BodyImpl extends com.ibm.wsdl.extensions.soap.SOAPBodyImpl implements SOAP12Body {
        public BodyImpl() {
            elementType = XmlUtil.SOAP12_BODY_QNAME;
        }

        public void setEncodingStyle(String encodingStyle) {
            setEncodingStyles(styles(encodingStyle));
        }

        public String getEncodingStyle() {
            return StringUtils.getNMTokens(getEncodingStyles());
        }
    }

    public static class FaultImpl extends com.ibm.wsdl.extensions.soap.SOAPFaultImpl implements SOAP12Fault {
        public FaultImpl() {
            elementType = XmlUtil.SOAP12_FAULT_QNAME;
        }

        public void setEncodingStyle(String encodingStyle) {
            setEncodingStyles(styles(encodingStyle));
        }

        public String getEncodingStyle() {
            return StringUtils.getNMTokens(getEncodingStyles());
        }
    }

    public static class HeaderImpl extends com.ibm.wsdl.extensions.soap.SOAPHeaderImpl implements SOAP12Header {
        public HeaderImpl() {
            elementType = XmlUtil.SOAP12_HEADER_QNAME;
        }

        public void setEncodingStyle(String encodingStyle) {
            setEncodingStyles(styles(encodingStyle));
        }

        public String getEncodingStyle() {
            return StringUtils.getNMTokens(getEncodingStyles());
        }

        /**
         * The SOAP 1.2 header-fault methods share the SOAP 1.1 list; the argument must also be a
         * SOAPHeaderFault, which HeaderFaultImpl is, or the cast throws ClassCastException.
         */
        public void addSOAP12HeaderFault(SOAP12HeaderFault headerFault) {
            addSOAPHeaderFault((SOAPHeaderFault) headerFault);
        }

        /**
         * Returns the same list as getSOAPHeaderFaults, so both views always agree.
         */
        public List getSOAP12HeaderFaults() {
            return getSOAPHeaderFaults();
        }

        public SOAP12HeaderFault removeSOAP12HeaderFault(SOAP12HeaderFault headerFault) {
            return (SOAP12HeaderFault) removeSOAPHeaderFault((SOAPHeaderFault) headerFault);
        }
    }

    public static class HeaderFaultImpl extends com.ibm.wsdl.extensions.soap.SOAPHeaderFaultImpl implements SOAP12HeaderFault {
        public HeaderFaultImpl() {
            elementType = XmlUtil.SOAP12_HEADERFAULT_QNAME;
        }

        public void setEncodingStyle(String encodingStyle) {
            setEncodingStyles(styles(encodingStyle));
        }

        public String getEncodingStyle() {
            return StringUtils.getNMTokens(getEncodingStyles());
        }
    }

    public static class AddressImpl extends com.ibm.wsdl.extensions.soap.SOAPAddressImpl implements SOAP12Address {
        public AddressImpl() {
            elementType = XmlUtil.SOAP12_ADDRESS_QNAME;
        }
    }
}
