package com.garnetor.wasp.jndi.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.jndi.JNDIService;
import com.garnetor.wasp.jndi.JNDIUtils;

import javax.naming.NamingException;

import org.ixretia.wasp.webservice.ServiceClient;

/**
 * <p>
 * Represents a client-side context. Can resolve JNDI names using remote repository.
 * </p>
 */
public class JNDIConnectorContext extends AbstractContextImpl {

    private JNDIService jndiService; // JNDI connector
    private String connectorUrl; // JNDI connector URL

    private static Category log = Category.getCategory("com.garnetor.wasp.jndi.client.JNDIConnectorContext");

    /**
     * Context-data key under which the connector proxy is stored on each looked-up proxy's client;
     * PortableRemoteObjectDelegate reads it to narrow remotely.
     */
    public static final String CD_JNDI_CONNECTOR_PROXY = "jndi.connector.service.url";

    /**
     * <p>
     * This is default ctor.
     * </p>
     *
     * @param jndiService the JNDI service proxy
     * @param connectorURI the URL of the JNDI connector
     */
    public JNDIConnectorContext(JNDIService jndiService, String connectorURI) {
        this.jndiService = jndiService;
        connectorUrl = connectorURI;
    }

    /**
     * <p>
     * Retrieves the named object.
     * </p>
     */
    public Object lookup(String name) throws NamingException {
        // Configured instantiators take priority over the remote connector lookup.
        Object o = ObjectFinder.find(name, connectorUrl);
        if (o != null) {
            return o;
        }
        try {
            Object retVal = jndiService.lookup(name);

            ServiceClient jndiServiceClient = JNDIUtils.getMultipleInterfaceProxyClient(retVal);
            if (jndiServiceClient != null) {
                // Storing the connector proxy is what later allows PortableRemoteObject.narrow to
                // call back through the connector.
                jndiServiceClient.getContext().getContextData().put(CD_JNDI_CONNECTOR_PROXY, jndiService);
            }
            return retVal;
        } catch (Exception e) {
            log.error("Lookup failed : ", e);
            throw new NamingException(e.getMessage());
        }
    }
}
