/*
 * A named, ordered part built directly on the base part, with no configuration or extension
 * elements. It keeps a duplicate-checked local name, qualified by the descriptor's target
 * namespace, plus arrays of preceding and following part names held exactly as given.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.OrderedPart;

public class DeploymentPartNOImpl extends DeploymentPartImpl implements NamedPart, OrderedPart {

    private String name;

    /**
     * Both arrays stay null until set and are neither copied nor matched against existing part
     * names.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartNOImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public DeploymentPartNOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    /**
     * Qualified name is rebuilt on each call from the descriptor's current target namespace; a
     * missing name becomes an empty local part.
     */
    public QName getName() {
        QName name = new QName(getDeploymentDescriptor().getTargetNamespace(),
                               this.name != null ? this.name : "");

        return name;
    }

    /**
     * The cast requires a DeploymentDescriptorImpl; if checkQName returns true the name is
     * rejected with DuplicatedNameException and the field keeps its old value.
     */
    public void setName(String name) throws DuplicatedNameException {
        if (((DeploymentDescriptorImpl) getDeploymentDescriptor()).checkQName(
                new QName(getDeploymentDescriptor().getTargetNamespace(), name))) {
            throw new DuplicatedNameException("item named \"" + name + "\" already exists");
        }

        this.name = name;
    }

    public QName[] getPrecedingParts() {
        return precedingParts;
    }

    public void setPrecedingParts(QName[] parts) {
        this.precedingParts = parts;
    }

    public QName[] getFollowingParts() {
        return followingParts;
    }

    public void setFollowingParts(QName[] parts) {
        this.followingParts = parts;
    }

}
