package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Module;

/**
 * A module the package adds to the server: name, implementation class and configuration.
 */
public class ModuleImpl extends DeploymentPartNICImpl implements Module {

    /**
     * No fields of its own; both constructors only forward to the superclass.
     */
    public ModuleImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ModuleImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }
}
