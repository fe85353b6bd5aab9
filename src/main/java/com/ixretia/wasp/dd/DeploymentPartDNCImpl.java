/*
 * Gives a named part a configuration object and a list of DOM elements. Both constructors set up
 * the same state, so either one leaves the part ready for addElement and getConfiguration.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.w3c.dom.Element;

public class DeploymentPartDNCImpl
    extends DeploymentPartDNImpl
    implements ConfigurablePart, ExtensiblePart {

    private Configuration configuration;

    /**
     * Holds the elements in the order added; getElements returns this same list, so changes made
     * through it alter the part.
     */
    private List elements;

    public DeploymentPartDNCImpl(DeploymentDescriptor dd) {
        super(dd);
        elements = new ArrayList();
        // Each part gets its own configuration bound to the same descriptor; setConfiguration can
        // later replace it, even with null.
        configuration = new ConfigurationImpl(dd);
    }

    public DeploymentPartDNCImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
        elements = new ArrayList();
        configuration = new ConfigurationImpl(dd);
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
