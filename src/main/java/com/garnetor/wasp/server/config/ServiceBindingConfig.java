/*
 * Describes one service binding as a flat set of settings read and written through getter-setter
 * pairs. These cover protocol, encoding, naming, the adaptor, WSDL location, lifetime and instance
 * limits, serialization, security providers and listeners. Nested interfaces shape the structured
 * parts, and the new* methods create instances of them. Several settings use Boolean or Integer
 * wrappers and can therefore return null, unlike the primitive ones.
 */
package com.garnetor.wasp.server.config;

public interface ServiceBindingConfig {

    public String getProtocol();

    public void setProtocol(String value);

    public String getEncoding();

    public void setEncoding(String value);

    public String getEncodingId();

    public void setEncodingId(String value);

    public String getName();

    public void setName(String value);

    public String getAdaptor();

    public void setAdaptor(String value);

    public WSDLConfig getWsdl();

    public void setWsdl(WSDLConfig value);

    /**
     * Factory for a WSDLConfig; the interface does not say whether the result is attached, so
     * setWsdl is the stated way to store it.
     */
    public WSDLConfig newWsdl();

    public long getDefaultTTL();

    public void setDefaultTTL(long value);

    public boolean getPreload();

    public void setPreload(boolean value);

    public String getServiceClassRef();

    public void setServiceClassRef(String value);

    public String getFaultSerialization();

    public void setFaultSerialization(String value);

    public String getSerialization();

    public void setSerialization(String value);

    public String getHeaders();

    public String getHandlers();

    public void setHeaders(String value);

    public String getTransportInterceptors();

    public void setTransportInterceptors(String value);

    public String getPortTypeMapping();

    public void setPortTypeMapping(String value);

    /**
     * Returns a Boolean, so null is possible; unboxing it straight into a boolean test throws
     * NullPointerException, so check for null first.
     */
    public Boolean isAutomaticallyInstantiated();

    public void setAutomaticallyInstantiated(Boolean value);

    public Boolean isMultirefs();

    public void setMultirefs(Boolean value);

    public Boolean isNoInstanceIDs();

    public void setNoInstanceIDs(Boolean value);

    public Boolean isNoPTMappingPassing();

    public void setNoPTMappingPassing(Boolean value);

    public boolean isDebug();

    public void setDebug(boolean value);

    /**
     * An Integer wrapper, so it may return null as well as a number; unboxing null throws.
     */
    public Integer getMaxInstances();

    public void setMaxInstances(Integer value);

    public String[] getMediators();

    public void setMediators(String[] value);

    /**
     * Allows and uses share the SmartStubConfig type, each holding SmartStubBindingConfig entries
     * with a level and a ref string.
     */
    public SmartStubConfig getAllows();

    public SmartStubConfig newAllows();

    public void setAllows(SmartStubConfig value);

    public SmartStubConfig getUses();

    public SmartStubConfig newUses();

    public void setUses(SmartStubConfig value);

    public String getInitiatingSecurityProvider();

    public void setInitiatingSecurityProvider(String value);

    public String[] getAcceptingSecurityProviders();

    public void setAcceptingSecurityProviders(String[] value);

    /**
     * Identity associations are set and read as whole arrays; newIdentityAssociation creates a
     * single entry to place into one.
     */
    public void setIdentityAssociations(IdentityAssociation[] value);

    public IdentityAssociation[] getIdentityAssociations();

    public IdentityAssociation newIdentityAssociation();

    public String getInterfaceName();

    public void setInterfaceName(String value);

    public void setServiceURL(String value);

    public String getServiceURL();

    public String getStyle();

    public void setStyle(String value);

    public String getVersion();

    public void setVersion(String value);

    public boolean isAuthorizationRequired();

    public void setAuthorizationRequired(boolean value);

    /**
     * The getter returns a nullable Boolean while the setter takes a primitive, so this setter can
     * only store true or false, never null.
     */
    public Boolean isPolymorphismEnabled();

    public void setPolymorphismEnabled(boolean value);

    public Listener[] getListeners();

    public void setListeners(Listener[] value);

    public EnvelopePrefix getEnvelopePrefix();

    public void setEnvelopePrefix(EnvelopePrefix value);

    /**
     * Also a nullable Boolean, though named with get rather than is.
     */
    public Boolean getNamespaceOptimization();

    public void setNamespaceOptimization(Boolean value);

    public interface Listener {

        public String getRef();

        public void setRef(String value);

    }

    public interface EnvelopePrefix {

        public String getValue();

        public void setValue(String value);

    }

    public interface SmartStubBindingConfig {

        public String getLevel();

        public void setLevel(String value);

        public String getRef();

        public void setRef(String value);

    }

    public interface SmartStubConfig {

        public SmartStubBindingConfig[] getServiceBindings();

        public void setServiceBindings(SmartStubBindingConfig[] value);

        public SmartStubBindingConfig newServiceBinding();

    }

    /**
     * Pairs a security provider name with an identity name and a password held as a byte array.
     */
    public interface IdentityAssociation {

        public String getProviderName();

        public void setProviderName(String value);

        public String getIdentityName();

        public void setIdentityName(String value);

        public byte[] getPassword();

        public void setPassword(byte[] value);

    }

}
