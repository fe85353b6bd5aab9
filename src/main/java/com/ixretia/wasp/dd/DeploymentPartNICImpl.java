/*
 * Combines four features on one part without the ordering arrays: a local name checked for
 * duplicates against the descriptor, an implementation class name, a configuration created per
 * instance from the same descriptor, and a list of DOM extension elements. Naming behaves as in
 * the other named parts, with the qualified name rebuilt from the descriptor's target namespace on
 * each read.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.ixretia.wasp.dd.ImplementablePart;
import org.ixretia.wasp.dd.NamedPart;
import org.w3c.dom.Element;

/**
 * Deployment items implementation.
 *
 */
public class DeploymentPartNICImpl
    extends DeploymentPartDImpl
    implements NamedPart, ImplementablePart, ConfigurablePart, ExtensiblePart {

    private String name;
    private String implementationClass;
    private Configuration configuration;

    /**
     * Created with the object, so addElement works after either constructor; getElements returns
     * this live list.
     */
    private List elements = new ArrayList();

    public DeploymentPartNICImpl(DeploymentDescriptor dd) {
        super(dd);
        // Each part gets a separate configuration tied to the same descriptor; setConfiguration
        // may swap it later.
        configuration = new ConfigurationImpl(dd);
    }

    public DeploymentPartNICImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
        configuration = new ConfigurationImpl(dd);
    }

    /**
     * A new QName on each call, using the descriptor's current target namespace and an empty local
     * part while no name is set.
     */
    public QName getName() {
        QName name = new QName(getDeploymentDescriptor().getTargetNamespace(),
                               this.name != null ? this.name : "");

        return name;
    }

    /**
     * The descriptor must be a DeploymentDescriptorImpl; a name already reported by checkQName
     * raises DuplicatedNameException and leaves the old name in place.
     */
    public void setName(String name) throws DuplicatedNameException {
        if (((DeploymentDescriptorImpl) getDeploymentDescriptor()).checkQName(
                new QName(getDeploymentDescriptor().getTargetNamespace(), name))) {
            throw new DuplicatedNameException("item named \"" + name + "\" already exists");
        }

        this.name = name;
    }

    public String getImplementationClass() {
        return implementationClass;
    }

    /**
     * Kept as a plain string; nothing here loads the class or checks that it exists.
     */
    public void setImplementationClass(String implementationClass) {
        this.implementationClass = implementationClass;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List getElements() {
        return elements;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
