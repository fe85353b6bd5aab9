package com.garnetor.wasp.client.config;

/**
 * Per-service client settings. Boolean and Integer return types allow null, so an unset option can
 * be told apart from false or zero.
 */
public interface ServiceConfig {

    /**
     * Name of the service.
     */
    public String getName();

    public void setName(String name);

    /**
     * Protocol to be used.
     */
    public String getProtocol();

    public void setProtocol(String protocol);

    /**
     * Encoding to be used.
     */
    public String getEncoding();

    public void setEncoding(String encoding);

    /**
     * Encoding id to be used.
     */
    public String getEncodingId();

    public void setEncodingId(String encodingId);

    /**
     * Fault serialization optionally declared for this service.
     */
    public String getFaultSerialization();

    public void setFaultSerialization(String faultSerialization);

    /**
     * Serialization to be used (optional).
     */
    public String getSerialization();

    public void setSerialization(String serialization);

    /**
     * Headers configuration
     */
    public String getHeaders();

    public String getHandlers();
    public void setHeaders(String headerName);
    public void setHandlers(String handlerName);

    /**
     * Interceptor chain policy used on transport level
     */
    public String getTransportInterceptors();
    public void setTransportInterceptors(String policyName);

    /**
     * Multirefs usage policy
     */
    public Boolean isMultirefs();

    public void setMultirefs(Boolean multirefs);

    /**
     * Disallow passing of instance ID header as part of SOAP requests.
     */
    public Boolean isNoInstanceIDs();

    public void setNoInstanceIDs(Boolean noInstanceIDs);

    /**
     * Disallow passing of PortTypeMapping header as part of SOAP requests.
     */
    public Boolean isNoPTMappingPassing();

    public void setNoPTMappingPassing(Boolean noPTMappingPassing);

    /**
     * When using the DOM based tokenizer this attribute allows to set
     * security provider that should be used.
     */
    public String getSecurityProvider();

    public void setSecurityProvider(String securityProvider);

    /**
     * The async protocol is a separate setting from getProtocol, so the two may name different
     * protocols.
     */
    public String getAsyncProtocol();

    public void setAsyncProtocol(String protocol);

    /**
     * The return type is Integer, not int, so the async timeout can stay unset. This interface
     * does not fix its unit.
     */
    public Integer getAsyncTimeout();

    public void setAsyncTimeout(Integer timeout);

    /**
     * Decides whether polymorphism is enabled for a given service, or is
     * it not.
     */
    public Boolean isPolymorphismEnabled();

    /**
     * Takes a primitive boolean, so this setter cannot store the null that isPolymorphismEnabled
     * may return.
     */
    public void setPolymorphismEnabled(boolean polymorphismEnabled);

    /**
     * Listeners applied to the client container
     */
    public Listener[] getListeners();

    /**
     * Takes the whole array. No method for adding a single listener is declared.
     */
    public void setListeners(Listener[] listenes);

    /**
     * This is a fully configurable namespace prefix setting
     *
     * @return Namespace prefix bean
     */
    public ServiceConfig.EnvelopePrefix getEnvelopePrefix();

    public void setEnvelopePrefix(ServiceConfig.EnvelopePrefix prefix);

    /**
     * A Boolean, so namespace optimization can also be left unset.
     */
    public Boolean getNamespaceOptimization();

    public void setNamespaceOptimization(Boolean value);

    /**
     * Refers to a listener by a ref string, not by holding the listener object.
     */
    public interface Listener {

        public String getRef();

        public void setRef(String ref);
    }

    /**
     * Wraps the envelope namespace prefix in its own type, holding one string value.
     */
    public interface EnvelopePrefix {

        public String getValue();

        public void setValue(String value);
    }
}
