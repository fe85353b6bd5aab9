package com.ixretia.wasp.bc;

import org.ixretia.wasp.webservice.LookupException;

/**
 * Gives clients of a newer version access to system services of an older
 * server, wrapping the older service behind the newer interface.
 */
public interface Convertor {

    /**
     * A system service this convertor serves: the service of the source
     * version, published at the endpoint, seen as the target version.
     */
    public interface SysServiceItem {
        /**
         * Compared by SysServices with equals against the requested service name.
         */
        public String getServiceName();
        public String getSourceVersion();
        public String getTargetVersion();
        public String getServiceEndpoint();
    }

    /**
     * Looks up the service of the source version at the server and wraps it
     * for the requested version; null if this convertor does not handle the name.
     */
    public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion)
            throws IllegalArgumentException, LookupException;

    /**
     * SysServices walks these items, matching service name and target version, then passes the
     * item's source version to lookup.
     */
    public SysServiceItem[] getMaintainedServiceItems();
}
