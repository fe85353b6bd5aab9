package org.garnetor.webservice.client;

/**
 * This interface contains attribute keys for stub properties.
 */
public interface LookupProperties {

    /**
     * Timeout/realy how much Client waits to wsdl resolve.
     */
    public static final String CONNECTION_TIMEOUT =
            "connection.timeout";

    /**
     * Chunking for HTTP Requests.
     * Allowed values: "true", "false".
     */
    public static final String HTTP_REQUEST_CHUNKING =
            "http.request.chunking";

    /**
     * Proxy username
     */
    public static final String HTTP_PROXY_USER_NAME =
            "http.proxyUserName";


    /**
     * Proxy password
     */
    public static final String HTTP_PROXY_PASSWORD =
            "http.proxyPassword";

    /**
     * Basic http authentication username
     */
    public static final String HTTP_BASIC_USER_NAME =
            "http.basicUserName";


    /**
     * Basic http authentication password
     */
    public static final String HTTP_BASIC_PASSWORD =
            "http.basicPassword";

    /**
     * QName name of binding extensibility element
     */
    public static final String WSDL_BINDING_EXTELEMENT_NAME =
            "wsdl.ext.binding.name";

    /**
     * QName namespace of binding extensibility element
     */
    public static final String WSDL_BINDING_EXTELEMENT_NAMESPACE =
            "wsdl.ext.binding.namespace";

}
