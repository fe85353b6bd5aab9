/*
 * Stores two arrays of qualified names, preceding parts and following parts, on top of the
 * configuration and extension elements it inherits; each array is null until its setter runs and
 * is kept and returned as the very array passed in.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

public class DeploymentPartDNCIOImpl
    extends DeploymentPartDNCIImpl
    implements OrderedPart {

    /**
     * Not copied or checked against names in the descriptor, so later edits to the caller's array
     * show through getPrecedingParts.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartDNCIOImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public DeploymentPartDNCIOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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
