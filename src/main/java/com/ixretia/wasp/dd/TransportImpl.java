/*
 * Describes a transport by its scheme plus two flags, with plain accessors and no checks on the
 * scheme.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Transport;

public class TransportImpl extends DeploymentPartNICImpl implements Transport {

    private String scheme;
    /**
     * The defaults differ: preload starts true while defaultServer starts false, so a transport
     * preloads unless setPreload(false) is called.
     */
    private boolean preload = true;
    private boolean defaultServer = false;

    public TransportImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public TransportImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The scheme is stored as given; null or empty strings are accepted.
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public boolean isDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(boolean defaultServer) {
        this.defaultServer = defaultServer;
    }

}
