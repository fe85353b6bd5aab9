package org.garnetor.webservice.client;

import java.util.Map;

import org.garnetor.webservice.CallContext;

/**
 * The interface encapsulates all methods required to access to WASP information
 * from within the service proxy. Corresponds to the delegate object assigned
 * to each service proxy by WASP.
 */
public interface WebService {
    /**
     * These key strings are matched by value in the call context and stub context maps. Changing
     * one breaks lookups of entries stored under the old string.
     */
    public static final String CALL_CONTEXT_WEB_SERVICE = "Stub.web-service-implementation";
    public static final String STUB_CONTEXT_SERVICE_NAME = "web-service-service-name";
    public static final String STUB_CONTEXT_SERVICE_NS = "web-service-service-ns";
    public static final String STUB_CONTEXT_SERVICE_OBJECT = "web-service-service-object";
    public static final String STUB_CONTEXT_WSDL_URL = "web-service-wsdl-url";
    public static final String STUB_CONTEXT_CREDENTIALS = "Stub.credentials";
    public static final String STUB_CONTEXT_SECURITY_PROVIDER = "Stub.securityProvider";

    /**
     * Key under which the lookup properties are kept in the call context.
     */
    public static final String CALL_CONTEXT_LOOKUP_PROPERTIES = "CallContext.lookupProperties";

    /**
     * Returns the CallContext associated to the stub.
     */
    public CallContext getCallContext();

    /**
     * Returns the new CallContext associated to the stub.
     */
    public org.ixretia.wasp.webservice.CallContext getNewCallContext();

    /**
     * Returns the Map containing the associations between
     * stub-specific keys and stub-specific values.
     */
    public Map getStubContext();

    /**
     * Returns the raw stub object.
     */
    public Object getStub();
}
