package org.garnetor.wasp;

import com.garnetor.security.pstore.PropertySerializers;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.bc.SysServices;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.PStore;
import org.garnetor.transport.InputMessage;
import org.garnetor.util.Base64;
import org.garnetor.webservice.client.LookupProperties;
import org.garnetor.webservice.client.WebService;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Security of clients and services: credentials from the security providers,
 * the initiating provider of a client, and permission checks of the invoker.
 * A null client or endpoint context stands for the defaults. The one installed
 * provider is HttpBasic: a user name and password that the HTTP client sends
 * as "Authorization: Basic" and the server checks against its user store.
 */
public final class WaspSecurity {

    /**
     * Process-wide defaults, used whenever a client or endpoint context is null. All threads share
     * them.
     */
    private static Credentials[] defaultClientCredentials;
    private static String defaultInitiatingProvider;
    private static Credentials[] defaultServerCredentials;

    private WaspSecurity() {
    }

    /** Credentials of the HttpBasic provider: the user name and password sent with each call. */
    private static final class HttpBasicCredentials implements Credentials, Serializable {
        /**
         * Read directly by setTransportCredentials, which copies them into the transport
         * properties as they are.
         */
        private final String name;
        private final String password;

        HttpBasicCredentials(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public String getProviderName() {
            return SecurityHelper.HttpBasic;
        }
    }

    /**
     * Authenticates a client by the provider. HttpBasic credentials are checked by the server at
     * each call.
     *
     * @exception NoSuchProviderException if the provider is not installed
     */
    public static Credentials acquireClientCredentials(String name, String authString, String provider)
            throws NoSuchProviderException {
        // The provider name is matched case-sensitively, and a null provider ends in
        // NoSuchProviderException. The auth string is kept as the password without being checked
        // here.
        if (SecurityHelper.HttpBasic.equals(provider)) {
            return new HttpBasicCredentials(name, authString);
        }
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

    /** HttpBasic is the only security provider of this runtime. */
    private static NoSuchProviderException noSuchProvider(String provider) {
        return new NoSuchProviderException("Security provider " + provider + " is not installed");
    }

    public static void setCredentials(ServiceClient client, Credentials[] credentials) {
        if (client == null) {
            defaultClientCredentials = credentials;
        } else {
            // The credentials live in this client's context data, so they apply to that client
            // only. Storing null leaves it to fall back on the defaults in
            // setTransportCredentials.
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
        // The provider is checked before anything is stored, so a rejected provider leaves the
        // previous setting in place.
        if (provider != null && !SecurityHelper.HttpBasic.equals(provider)) {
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
     * Puts the user name and password of the HttpBasic credentials of the client (or the default
     * ones) into the transport properties of its call when HttpBasic is its initiating provider
     * (or the default one), for the HTTP client to send.
     */
    public static void setTransportCredentials(ServiceClient client, Map properties) {
        String provider = getInitiatingProvider(client);
        Credentials[] credentials = getCredentials(client);
        // A client with no provider of its own, or with null set, inherits the default. A null
        // client already got the default above.
        if (provider == null) {
            provider = defaultInitiatingProvider;
        }
        if (credentials == null) {
            credentials = defaultClientCredentials;
        }
        // Nothing is added unless HttpBasic is the provider in effect and some credentials exist;
        // otherwise the properties are left untouched.
        if (!SecurityHelper.HttpBasic.equals(provider) || credentials == null) {
            return;
        }
        // Only the first HttpBasic credentials in the array are used, and credentials of other
        // types are skipped.
        for (int i = 0; i < credentials.length; i++) {
            if (credentials[i] instanceof HttpBasicCredentials) {
                HttpBasicCredentials basic = (HttpBasicCredentials) credentials[i];
                properties.put(LookupProperties.HTTP_BASIC_USER_NAME, basic.name);
                properties.put(LookupProperties.HTTP_BASIC_PASSWORD, basic.password);
                return;
            }
        }
    }

    /**
     * The security providers a service binding accepts: its own, or those of the security
     * preferences when it names neither accepting nor initiating providers.
     */
    public static String[] getAcceptingProviders(ServiceBindingConfig config) {
        String[] providers = config == null ? null : config.getAcceptingSecurityProviders();
        // The preferences fill in only when the binding names neither kind of provider. A binding
        // that has only an initiating provider and no accepting ones accepts none.
        if (config != null && config.getInitiatingSecurityProvider() == null && (providers == null || providers.length == 0)) {
            Configurable preferences = Configurator.getConfigurable("securityPreferences", "main");
            if (preferences != null) {
                providers = ((SecurityModuleConfig) preferences.narrow(SecurityModuleConfig.class)).getAcceptingSecurityProviders();
            }
        }
        // Never null, so callers can pass the result straight to Arrays.asList.
        return providers == null ? new String[0] : providers;
    }

    /**
     * Authenticates the invoker of a call by the "Authorization: Basic" header of its request
     * when the binding accepts HttpBasic: the user and password must be in the server's user
     * store.
     *
     * @return the subject of the user, or null for an anonymous call
     * @exception SecurityException if the user is unknown or the password is wrong
     */
    public static Subject authenticateInvoker(InputMessage request, ServiceBindingConfig config)
            throws IOException, SecurityException {
        // A missing header, another scheme, or a binding that does not accept HttpBasic makes the
        // call anonymous rather than rejected.
        String authorization = request.getStringHeader("Authorization");
        // The scheme is matched ignoring case, so "basic " passes too. 6 is the length of "Basic
        // ".
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)
                || !Arrays.asList(getAcceptingProviders(config)).contains(SecurityHelper.HttpBasic)) {
            return null;
        }
        String userPass = new String(Base64.decode(authorization.substring(6).trim()), "UTF-8");
        int colon = userPass.indexOf(':');
        // The split is at the first colon, so "ann:pa:ss" gives name "ann" and password "pa:ss".
        // Without a colon the whole string is the name and the password is empty.
        String name = colon < 0 ? userPass : userPass.substring(0, colon);
        String password = colon < 0 ? "" : userPass.substring(colon + 1);
        try {
            if (PStore.getInstance(null).getUserStore().hasUser(name, Collections.singletonMap(PropertySerializers.PASSWORD, password))) {
                // The subject is read-only, so its principal set cannot be changed once it is
                // returned.
                return new Subject(true, Collections.singleton(new WASPPrincipal(name)), Collections.EMPTY_SET,
                        Collections.EMPTY_SET);
            }
        } catch (Exception e) {
            // Any failure while reading the store becomes a SecurityException, the same type a
            // failed login throws.
            throw new SecurityException("Cannot read the user store: " + e);
        }
        throw new SecurityException("Bad user name or password of " + name);
    }

    /**
     * Forgets the default client credentials and initiating provider.
     */
    public static void resetCredentials() {
        // The default server credentials are left as they are.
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
            // The method is found by name on the runtime class of the looked-up object. If that
            // class has no such method, the NoSuchMethodException ends in the last catch.
            Method method = info.getClass().getMethod("getAcceptingSPForEndpoint", new Class[]{String.class});
            return (String[]) method.invoke(info, new Object[]{serviceEndpointPath});
        } catch (LookupException e) {
            throw new WebServiceLookupException(e);
        } catch (InvocationTargetException e) {
            // Unwrapping passes on the service's own exception rather than the reflection wrapper.
            // This catch must stay before the one for Exception.
            throw new WebServiceLookupException(e.getTargetException());
        } catch (Exception e) {
            throw new WebServiceLookupException(e);
        }
    }

    /**
     * Principals of the party invoking the current call.
     */
    public static Iterator getInvokerPrincipals() {
        // The subject is null when the current call does not run under Subject.doAs, and then the
        // iterator is empty.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null) {
            return Collections.EMPTY_SET.iterator();
        }
        return subject.getPrincipals().iterator();
    }

    /**
     * Checks that the security policy grants the permission to the invoker: the installed
     * updateable policy, by default the XML file policy of "wasp.policy.xml.file".
     *
     * @exception AccessControlException if it does not
     */
    public static void checkPermission(Permission permission) throws AccessControlException {
        Subject subject = Subject.getSubject(AccessController.getContext());
        Principal[] principals = subject == null ? new Principal[0]
                : subject.getPrincipals().toArray(new Principal[0]);
        // The domain has no code location, certificates, static permissions or class loader, so
        // the policy decides on the invoker's principals alone. An anonymous call has none.
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null, null, principals);
        if (!UpdateablePolicy.getUpdateablePolicy().implies(domain, permission)) {
            throw new AccessControlException("access denied " + permission, permission);
        }
    }
}
