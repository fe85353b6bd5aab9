/*
 * Static helpers that acquire client or server credentials and attach them to the current security
 * setup or to a client stub, passing the real work to WaspSecurity. Every public method except
 * authenticateServer first boots Wasp through bootWasp, guarded by the shared notBooted flag.
 * Client credentials set by authenticateClient(name, ...) are stored against a null ServiceClient.
 * setAuthenticationSecurity reads them back with getCredentials(null) and copies them onto the
 * ServiceClient that the IRegistry maps to the given stub, so it only copies what an earlier call
 * stored.
 */
package org.garnetor.wasp;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Wasp Security Helper. 
 */
public final class SecurityHelper {
  
    public final static String HttpBasic =  "HttpBasic";
    public final static String HttpDigest =  "HttpDigest";
    public final static String SSL =        "SSL";
    public final static String SPKM =       "SPKM";
    public final static String SoapDSig =    "SoapDSig";
    public final static String Kerberos =   "Kerberos";

    /**
     * Returns false instead of throwing when acquisition yields null or throws any
     * RuntimeException; NoSuchProviderException is checked, so it still propagates. The provider
     * becomes the initiating provider only when it is non-null.
     */
    public static boolean authenticateClient(String name, String authString, String provider) throws NoSuchProviderException {  
        if(notBooted) bootWasp();

        Credentials clientCred = null;
        try{
            clientCred = WaspSecurity.acquireClientCredentials(name, authString, provider);
            if(clientCred == null){
                return false;
            }
        } catch (RuntimeException rExc) {
            return false;
        }

        WaspSecurity.setCredentials((ServiceClient) null, new Credentials[]{clientCred});
        if(provider != null) WaspSecurity.setInitiatingProvider((ServiceClient) null, provider);
        return true;
    }

    /**
     * Creates the Credentials for a user
     *
     * @param name uid for used by client
     * @param authString value passed in from client to authenticate user
     * @param provider name of auth provider
     * @exception java.security.NoSuchProviderException     no provider
     */

    public static Credentials createCredentials(String name, String authString, String provider) throws NoSuchProviderException {  
        if(notBooted) bootWasp();
        return WaspSecurity.acquireClientCredentials(name, authString, provider);
    }

    public static void authenticateClient(Object stub, Credentials[] creds) throws NoSuchProviderException {

        if(notBooted) bootWasp();

        // Context.getInstance may first trigger Wasp initialization, and it throws
        // InstanceNotFoundException if nothing is registered under this name.
        IRegistry registry = 
                 (IRegistry)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");

                ServiceClient scon = registry.getServiceClient(stub);
                WaspSecurity.setCredentials(scon, creds);
                // Only the first credential's provider name becomes the initiating provider, so
                // for creds {a, b} the provider of b is ignored. A null or empty array, or a null
                // first element, sets it to null.
                if((creds == null) || (creds.length == 0) || (creds[0] == null))
                    WaspSecurity.setInitiatingProvider(scon, null);
                else    
                    WaspSecurity.setInitiatingProvider(scon, creds[0].getProviderName());

    }
    
    /**
     * Mirrors the string-based client variant, but stores the server credentials against a null
     * ServiceEndpointContext and does not call bootWasp.
     */
    public static boolean authenticateServer(String name, String authString, String provider) throws NoSuchProviderException {  
        Credentials serverCred = null;
        try{
            serverCred = WaspSecurity.acquireServerCredentials(name, authString, provider);
            if(serverCred == null){
                return false;
            }
        } catch (RuntimeException rExc) {
            return false;
        }

        WaspSecurity.setCredentials((ServiceEndpointContext) null, new Credentials[]{serverCred});
        return true;
    }

    public static void setAuthenticationSecurity(Object stub) {

        if(notBooted) bootWasp();

        IRegistry registry = 
                 (IRegistry)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");

                ServiceClient scon = registry.getServiceClient(stub);
                Credentials[] creds = WaspSecurity.getCredentials(null);
                WaspSecurity.setCredentials(scon, creds);

                String prov = null;

                // A failure to read the provider counts as no provider, and a failure to set it
                // below is only printed. Either way the stub keeps the credentials copied above.
                try {
                    prov = WaspSecurity.getInitiatingProvider((ServiceClient) null);
                }catch(RuntimeException e) {
                    prov = null;
                }

                try {
                    WaspSecurity.setInitiatingProvider(scon, prov);
                }catch(Exception e) {
                    e.printStackTrace();
                }      
         
    }

    public static void setAuthenticationSecurity(Object stub, String provider) throws NoSuchProviderException {

        if(notBooted) bootWasp();
    
        IRegistry registry = 
                 (IRegistry)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");

                ServiceClient scon = registry.getServiceClient(stub);
                Credentials[] creds = WaspSecurity.getCredentials(null);
                WaspSecurity.setCredentials(scon, creds);
                WaspSecurity.setInitiatingProvider(scon, provider);
    }
    
    public static void resetAuthentication() {
    
        if(notBooted) bootWasp();
    
        WaspSecurity.resetCredentials();
    
    }
    
    /**
     * Gets the authentication requirements of a service endpoint.
     *
     * @param serverURI URL of the server; a trailing security info endpoint path is stripped
     * @param serviceEndpointPath path of the service endpoint
     * @return names of the required authentication mechanisms
     * @exception org.garnetor.webservice.client.WebServiceLookupException   thrown if problems with service lookup
     */
    public static String[] getAnRequirementsForEndpoint(String serverURI, String serviceEndpointPath)
                                         throws WebServiceLookupException {
    
        if(notBooted) bootWasp();
    
        // Strip the security info endpoint suffix to get the server URL.
        if(serverURI.endsWith("/admin/DefaultSecurityInfo")) {
            serverURI = serverURI.substring(0,serverURI.length()-1*"/admin/DefaultSecurityInfo".length());
        }
        if(serverURI.endsWith("/admin/SecurityInfo")) {
            serverURI = serverURI.substring(0,serverURI.length()-1*"/admin/SecurityInfo".length());
        }
        
        return WaspSecurity.getAnRequirementsForEndpoint(serverURI, serviceEndpointPath);
    }

    private static boolean notBooted = true;
    private final static Map EMPTY_MAP = new HashMap(1);

    /**
     * notBooted is cleared only after init succeeds, so a failed boot is rethrown as
     * RuntimeWrappedException and retried on the next call. The empty map supplies no initial
     * arguments.
     */
    private static void bootWasp() {
        try {
            org.ixretia.wasp.Wasp.init(EMPTY_MAP);
            notBooted = false;
        } catch (WaspInternalException e) {
             throw new RuntimeWrappedException(e);
        }
    }
}
