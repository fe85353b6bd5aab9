/*
 * Root of the part hierarchy: holds the descriptor the part belongs to, an optional parent part
 * and a namespace map; the parent and the map can be replaced, while the descriptor is fixed by
 * the constructor.
 */
package com.ixretia.wasp.dd;

import java.util.HashMap;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;

/**
 * Base implementation of deployment descriptor item.
 *
 */
public class DeploymentPartImpl implements DeploymentPart {

    DeploymentDescriptor dd = null;

    /**
     * Null when the one-argument constructor is used and setParent is never called.
     */
    DeploymentPart parent;

    /**
     * Starts as an empty map; setNamespaces replaces the reference instead of merging, and
     * getNamespaces returns that same map.
     */
    private HashMap namespaces = new HashMap();

    public DeploymentPartImpl(DeploymentDescriptor dd) {
        this.dd = dd;
    }

    public DeploymentPartImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        this.dd = dd;
        this.parent = parent;
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
        return dd;
    }

    public DeploymentPart getParent() {
        return parent;
    }

    public void setParent(DeploymentPart parent) {
        this.parent = parent;
    }

    public void setNamespaces(HashMap namespaces) {
        this.namespaces = namespaces;

    }

    public HashMap getNamespaces() {
        return namespaces;
    }
}
