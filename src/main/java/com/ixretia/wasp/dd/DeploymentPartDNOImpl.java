/*
 * Adds preceding and following part-name arrays to a named part, stored exactly as given with null
 * meaning unset and no check that the names exist.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

public class DeploymentPartDNOImpl extends DeploymentPartDNImpl implements OrderedPart {

    /**
     * The getters hand back these arrays themselves, so callers share them with the part.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartDNOImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public DeploymentPartDNOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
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
