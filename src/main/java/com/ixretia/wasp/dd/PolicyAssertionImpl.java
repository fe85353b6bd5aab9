/*
 * Pairs a policy assertion's QName with the name of its implementing class; the three-argument
 * constructor sets both at once, while the one-argument constructor leaves both null for the
 * setters.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.PolicyAssertion;

/**
 * A policy assertion of the package: the assertion's QName and the class implementing it.
 */
public class PolicyAssertionImpl extends DeploymentPartImpl implements PolicyAssertion {

    private QName name;
    private String clazz;

    public PolicyAssertionImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public PolicyAssertionImpl(DeploymentDescriptor dd, QName name, String clazz) {
        // Unlike the other parts here, neither constructor takes a parent part.
        super(dd);
        this.name = name;
        this.clazz = clazz;
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
}
