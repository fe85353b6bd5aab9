package org.garnetor.wasp;

import com.ixretia.wasp.bc.SysServices;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.garnetor.security.Credentials;
import org.garnetor.webservice.client.WebService;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Security of clients and services: credentials from the security providers,
 * the initiating provider of a client, and permission checks of the invoker.
 * A null client or endpoint context stands for the defaults.
 */
public final class WaspSecurity {

    private static Credentials[] defaultClientCredentials;
    private static String defaultInitiatingProvider;
    private static Credentials[] defaultServerCredentials;

    private WaspSecurity() {
    }

    /**
     * Authenticates a client by the provider.
     *
     * @exception NoSuchProviderException if the provider is not installed
     */
    public static Credentials acquireClientCredentials(String name, String authString, String provider)
            throws NoSuchProviderException {
        throw noSuchProvider(provider);
    }

    /**
     * Authenticates a server by the provider.
     *
     * @exception NoSuchProviderException if the provider is not installed
     */
    public static Credentials acquireServerCredentials(String name, String authString, String provider)
            throws NoSuchProviderException {
        throw noSuchProvider(provider);
    }

    /** This runtime has no security providers installed. */
    private static NoSuchProviderException noSuchProvider(String provider) {
        return new NoSuchProviderException("Security provider " + provider + " is not installed");
    }

    public static void setCredentials(ServiceClient client, Credentials[] credentials) {
        if (client == null) {
            defaultClientCredentials = credentials;
        } else {
            client.getContext().getContextData().put(WebService.STUB_CONTEXT_CREDENTIALS, credentials);
        }
    }

    public static Credentials[] getCredentials(ServiceClient client) {
        if (client == null) {
            return defaultClientCredentials;
        }
        return (Credentials[]) client.getContext().getContextData().get(WebService.STUB_CONTEXT_CREDENTIALS);
    }

    public static void setCredentials(ServiceEndpointContext context, Credentials[] credentials) {
        if (context == null) {
            defaultServerCredentials = credentials;
        } else {
            context.getContextData().put(WebService.STUB_CONTEXT_CREDENTIALS, credentials);
        }
    }

    /**
     * Sets the provider the client initiates security with; null sets none.
     *
     * @exception NoSuchProviderException if the provider is not installed
     */
    public static void setInitiatingProvider(ServiceClient client, String provider) throws NoSuchProviderException {
        if (provider != null) {
            throw noSuchProvider(provider);
        }
        if (client == null) {
            defaultInitiatingProvider = provider;
        } else {
            client.getContext().getContextData().put(WebService.STUB_CONTEXT_SECURITY_PROVIDER, provider);
        }
    }

    public static String getInitiatingProvider(ServiceClient client) {
        if (client == null) {
            return defaultInitiatingProvider;
        }
        return (String) client.getContext().getContextData().get(WebService.STUB_CONTEXT_SECURITY_PROVIDER);
    }

    /**
     * Forgets the default client credentials and initiating provider.
     */
    public static void resetCredentials() {
        defaultClientCredentials = null;
        defaultInitiatingProvider = null;
    }

    /**
     * Asks the server's Security Info service for the security providers
     * that the endpoint at the path accepts.
     */
    public static String[] getAnRequirementsForEndpoint(String serverURI, String serviceEndpointPath)
            throws WebServiceLookupException {
        try {
            Object info = SysServices.lookup(serverURI, "Security Info", SysServices.CURRENT_VERSION);
            Method method = info.getClass().getMethod("getAcceptingSPForEndpoint", new Class[]{String.class});
            return (String[]) method.invoke(info, new Object[]{serviceEndpointPath});
        } catch (LookupException e) {
            throw new WebServiceLookupException(e);
        } catch (InvocationTargetException e) {
            throw new WebServiceLookupException(e.getTargetException());
        } catch (Exception e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * Principals of the party invoking the current call.
     */
    public static Iterator getInvokerPrincipals() {
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null) {
            return Collections.EMPTY_SET.iterator();
        }
        return subject.getPrincipals().iterator();
    }

    /**
     * Checks that the security policy grants the permission to the invoker.
     *
     * @exception AccessControlException if it does not
     */
    public static void checkPermission(Permission permission) throws AccessControlException {
        Subject subject = Subject.getSubject(AccessController.getContext());
        Principal[] principals = subject == null ? new Principal[0]
                : (Principal[]) subject.getPrincipals().toArray(new Principal[0]);
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null, null, principals);
        if (!Policy.getPolicy().implies(domain, permission)) {
            throw new AccessControlException("access denied " + permission, permission);
        }
    }
}
