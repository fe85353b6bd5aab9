/*
 * Gives a deployment part a local name that is joined to its descriptor's target namespace to form
 * a qualified name. setName asks the descriptor whether that qualified name is already taken and
 * refuses duplicates.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.NamedPart;

/**
 * Deployment items implementation.
 *
 */
public class DeploymentPartDNImpl
    extends DeploymentPartDImpl
    implements NamedPart {

    private String name;

    public DeploymentPartDNImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public DeploymentPartDNImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    /**
     * Builds a new QName on every call from the descriptor's current target namespace, so a later
     * namespace change shows up here, and an unset name gives an empty local part.
     */
    public QName getName() {
        QName name = new QName(getDeploymentDescriptor().getTargetNamespace(),
                               this.name != null ? this.name : "");

        return name;
    }

    /**
     * Needs the descriptor to be a DeploymentDescriptorImpl for the cast; when checkQName returns
     * true the exception is thrown and the old name is kept, and a null name fails in the QName
     * constructor first.
     */
    public void setName(String name) throws DuplicatedNameException {
        if (((DeploymentDescriptorImpl) getDeploymentDescriptor()).checkQName(
                new QName(getDeploymentDescriptor().getTargetNamespace(), name))) {
            throw new DuplicatedNameException("item named \"" + name + "\" already exists");
        }

        this.name = name;
    }
}
