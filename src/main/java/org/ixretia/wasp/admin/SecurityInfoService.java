package org.ixretia.wasp.admin;

/**
 * The "Security Info" admin service: tells clients how to secure their calls to a server.
 */
public interface SecurityInfoService {

    /**
     * Returns the names of the security providers the endpoint at the path accepts; empty if it
     * accepts none.
     */
    public String[] getAcceptingSPForEndpoint(String endpointPath);
}
