package com.garnetor.wasp.tools.deployment.deploytool;

import org.garnetor.wasp.tools.deployment.deploytool.DeployTool;
import org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory;

/**
 * Factory of the deploy tool, registered in the Context by CoreToolsRegistrar.
 */
public class DeployToolFactoryImpl extends DeployToolFactory {

    /**
     * Every call gives the same shared DeployToolImpl, because create reuses one instance.
     */
    protected DeployTool getDeployToolInstance() {
        return DeployToolImpl.create();
    }
}
