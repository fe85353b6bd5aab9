package com.garnetor.wasp.jndi;

import com.garnetor.debug.Category;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.client.MultipleInterfaceProxy;

import java.lang.reflect.Proxy;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.SecurityInfoService;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * A collection of static methods created for internal usage only.
 *
 */
public class JNDIUtils {

    private static final Category log =
        Category.getCategory("com.garnetor.wasp.jndi.JNDIUtils");

    /**
     * <p>
     * Tries to get server URL by using connector URL (JNDI service). That url
     * can be used by SecurityInfoService to obtain a security provider
     * responsible for securing communication with endpoint specified in
     * connector URL.
     * </p>
     */
    public static String getJndiConnectorServerUrl(String connectorUrl) {
        if (connectorUrl == null) {
            return null;
        }
        // Both values are the connector paths minus the trailing "wsdl", e.g.
        // "/internal/jndi/wsdl" becomes "/internal/jndi/".
        String modifiedJNDIServiceURI =
            "/internal/jndi/wsdl".substring(0, "/internal/jndi/wsdl".length() - 4);
        String modifiedJNDIServiceURI_DL =
            "/internal/jndi-dl/wsdl".substring(0, "/internal/jndi-dl/wsdl".length() - 4);
        if (connectorUrl.endsWith("/internal/jndi/wsdl")) {
            return connectorUrl.substring(
                0,
                connectorUrl.length() - "/internal/jndi/wsdl".length() + 1);
        } else if (connectorUrl.endsWith("/internal/jndi-dl/wsdl")) {
            return connectorUrl.substring(
                0,
                connectorUrl.length() - "/internal/jndi-dl/wsdl".length() + 1);
        } else if (connectorUrl.endsWith(modifiedJNDIServiceURI)) {
            return connectorUrl.substring(
                0,
                connectorUrl.length() - modifiedJNDIServiceURI.length());
        } else if (connectorUrl.endsWith(modifiedJNDIServiceURI_DL)) {
            return connectorUrl.substring(
                0,
                connectorUrl.length() - modifiedJNDIServiceURI_DL.length());
        } else {
            // A URL that matches no known connector path is returned unchanged and treated as the
            // server URL itself.
            return connectorUrl;
        }
    }

    /**
     * Returns the connector location relative to the server URL, without a trailing "wsdl".
     */
    public static String getJndiConnectorLocation(String connectorUrl) {
        if (connectorUrl == null || connectorUrl.length() == 0) {
            return connectorUrl;
        }
        // When the server URL ends with a slash, the cut starts one character before it ends, so
        // the location keeps its leading slash. Otherwise the cut starts where the server URL ends.
        String serverUrl = getJndiConnectorServerUrl(connectorUrl);
        int start = serverUrl.endsWith("/") ? serverUrl.length() - 1 : serverUrl.length();
        String location = connectorUrl.substring(start, connectorUrl.length());
        if (location.endsWith("wsdl")) {
            return location.substring(0, location.length() - 4);
        }
        else return location;
    }

    /**
     * <p>
     * Creates a JNDI service proxy, securing it when a username or credentials are given.
     * </p>
     */
    public static JNDIService createJndiServiceProxy(String connectorUrl,
                                                     String username,
                                                     String password,
                                                     Credentials[] credentials)
    throws LookupException {
        ServiceClient jndiServiceClient = ServiceClient.create();
        // Security is set up only when a username or explicit credentials are given; otherwise the
        // proxy is created anonymously.
        if (username != null || credentials != null) {
            try {
                String serverUrl = getJndiConnectorServerUrl(connectorUrl);
                SecurityInfoService infoService = null;
                infoService = (SecurityInfoService)
                    SysServices.lookup(
                        serverUrl,
                        "Security Info", "4.6");
                String location = getJndiConnectorLocation(connectorUrl);
                String[] tmpStrings =
                    infoService.getAcceptingSPForEndpoint(location);
                String acceptingProvider = null;
                // Only the first accepting provider is used. If the endpoint reports none, the
                // provider stays null for both credential acquisition and the initiating provider.
                if (tmpStrings != null && tmpStrings.length > 0) {
                    acceptingProvider = tmpStrings[0];
                }

                // Credentials passed in by the caller take priority; username and password are
                // used only when no credentials array was supplied.
                if (credentials == null) {
                    credentials = new Credentials[1];
                    credentials[0] = WaspSecurity.acquireClientCredentials(username,
                                                                        password,
                                                                        acceptingProvider);
                }
                WaspSecurity.setCredentials(jndiServiceClient, credentials);
                WaspSecurity.setInitiatingProvider(jndiServiceClient, acceptingProvider);

            } catch (Exception e) {
                log.error("Unable to secure SOAP communication with JNDI connector : ", e);
                // Any failure while securing the client aborts proxy creation, so no unsecured
                // proxy is returned.
                throw new LookupException(e.getMessage());
            }
        }
        // The WSDL location is set after security so the proxy is created with credentials already
        // attached to the client.
        jndiServiceClient.setWSDLLocation(connectorUrl);
        return (JNDIService) jndiServiceClient.createProxy(JNDIService.class);
    }

    public static ServiceClient getMultipleInterfaceProxyClient(Object proxy) {
        MultipleInterfaceProxy handler = null;
        try {
            // Anything that is not a dynamic proxy with a MultipleInterfaceProxy handler ends up
            // here, including a ClassCastException from the cast.
            handler = (MultipleInterfaceProxy)Proxy.getInvocationHandler(proxy);
        } catch(Throwable e) {
            log.info("The passed object is not a Ixretia Server proxy");
            return null;
        }
        // Only the first client of a multi-interface proxy is returned.
        return handler.getClients()[0];
    }

}
