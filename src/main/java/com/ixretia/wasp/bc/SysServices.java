package com.ixretia.wasp.bc;

import java.security.NoSuchProviderException;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Looks up the system (administration) services of a server by name and
 * version. A service the server does not offer in the requested version is
 * looked up through the convertors of older versions.
 */
public final class SysServices {

    /** Version of the system services of this runtime. */
    public static final String CURRENT_VERSION = "4.6";

    /** Name, endpoint path and interface of each system service of the current version. */
    private static final String[][] SERVICES = {
        {"Deploy", "/admin/Deploy", "org.ixretia.wasp.admin.DeployService"},
        {"Security Info", "/admin/SecurityInfo", "org.ixretia.wasp.admin.SecurityInfoService"},
        {"Policy Management", "/admin/PolicyManagement", "org.ixretia.wasp.admin.PolicyManagement"},
        {"PStore", "/admin/PStore", "org.ixretia.wasp.admin.security.PStoreService"},
        {"Administration", "/admin/Administration", "org.ixretia.wasp.mgmt.AdminService"}};

    /** Convertors of system services of older servers. */
    private static final String[] CONVERTORS = {
        "com.ixretia.wasp.admin.security.SecurityServiceConvertor"};

    private SysServices() {
    }

    /**
     * Exact, case-sensitive match on the first column; an unknown or null name gives null.
     */
    private static String[] getService(String name) {
        for (int i = 0; i < SERVICES.length; i++) {
            if (SERVICES[i][0].equals(name)) {
                return SERVICES[i];
            }
        }
        return null;
    }

    /**
     * Returns a proxy of the system service of the given name and version at the server.
     *
     * @exception LookupException if the server offers no such service
     */
    public static Object lookup(String serverURL, String serviceName, String version) throws LookupException {
        LookupException failure = null;
        if (serverURL.endsWith("/")) {
            serverURL = serverURL.substring(0, serverURL.length() - 1);
        }
        String[] service = getService(serviceName);
        // Direct lookup is tried only for a known name in exactly CURRENT_VERSION. Any other
        // version, including null, goes straight to the convertors.
        if (service != null && CURRENT_VERSION.equals(version)) {
            try {
                Class iface = Class.forName(service[2]);
                ServiceClient client = ServiceClient.create(serverURL + service[1], iface);
                // The stub keeps the default credentials in force at its lookup, as a later reset
                // of the defaults (by another login of the security tools) must not drop them.
                Credentials[] credentials = WaspSecurity.getCredentials(null);
                // With no default credentials, the client keeps its own settings.
                if (credentials != null) {
                    WaspSecurity.setCredentials(client, credentials);
                }
                return Registry.lookup(client);
            } catch (ClassNotFoundException e) {
                // The failure is held rather than thrown, so the convertors still get a chance. It
                // surfaces only if none of them returns a proxy.
                failure = new LookupException("Interface of system service " + serviceName + " not found", e);
            } catch (LookupException e) {
                failure = e;
            }
        }
        for (int i = 0; i < CONVERTORS.length; i++) {
            Convertor convertor;
            try {
                // A convertor class that is absent, cannot be instantiated or is not a Convertor
                // is skipped.
                convertor = (Convertor) Class.forName(CONVERTORS[i]).newInstance();
            } catch (Exception e) {
                continue;
            }
            Convertor.SysServiceItem[] items = convertor.getMaintainedServiceItems();
            for (int j = 0; j < items.length; j++) {
                if (items[j].getServiceName().equals(serviceName) && items[j].getTargetVersion().equals(version)) {
                    // A LookupException from a convertor is not caught and ends the search. A null
                    // result moves on to the next item.
                    Object converted = convertor.lookup(serviceName, serverURL, items[j].getSourceVersion(), version);
                    if (converted != null) {
                        return converted;
                    }
                }
            }
        }
        // A direct lookup failure takes precedence over the generic unknown-service message.
        if (failure != null) {
            throw failure;
        }
        throw new LookupException("Unknown system service " + serviceName + " version " + version);
    }

    /**
     * Returns the security providers the server accepts at the named system service.
     */
    public static String[] getAnRequirementsForEndpoint(String serverURL, String serviceName)
            throws WebServiceLookupException {
        // Only current-version names are known here, so a service offered only through a convertor
        // fails.
        String[] service = getService(serviceName);
        if (service == null) {
            throw new WebServiceLookupException("Unknown system service " + serviceName);
        }
        // Unlike lookup, a trailing slash on serverURL is not removed here.
        return WaspSecurity.getAnRequirementsForEndpoint(serverURL, service[1]);
    }

    public static void setCredentials(Object stub, Credentials[] credentials) {
        // Stubs from convertors are not registry proxies, so their security goes through
        // Converted.
        if (stub instanceof Converted) {
            ((Converted) stub).setCredentials(credentials);
        } else {
            WaspSecurity.setCredentials(getServiceClient(stub), credentials);
        }
    }

    public static void setInitiatingProvider(Object stub, String providerName) throws NoSuchProviderException {
        if (stub instanceof Converted) {
            ((Converted) stub).setInitiatingProvider(providerName);
        } else {
            WaspSecurity.setInitiatingProvider(getServiceClient(stub), providerName);
        }
    }

    private static ServiceClient getServiceClient(Object stub) {
        // The registry is fetched from the runtime context on every call.
        IRegistry registry = (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        return registry.getServiceClient(stub);
    }
}
