/*
 * Resolves a DeployTool by fetching a factory object from Context under a fixed key and asking
 * that factory for a tool through its protected hook.
 */
package org.garnetor.wasp.tools.deployment.deploytool;

import org.garnetor.wasp.Context;

public abstract class DeployToolFactory {
    
    public static final String CONTEXT_DEPLOYTOOL_FACTORY = "org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory";

    protected abstract DeployTool getDeployToolInstance();

    public static final DeployTool newDeployTool() {
        // An object under this key that is not a DeployToolFactory fails the cast with
        // ClassCastException.
        DeployToolFactory deployToolFactoryInstance = (DeployToolFactory) Context.getInstance(CONTEXT_DEPLOYTOOL_FACTORY);
        return deployToolFactoryInstance.getDeployToolInstance();
    }
}
