package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.w3c.dom.Element;

/**
 * Deployment descriptor part definition.
 * Contains all data in general parts of dd (configuration, documentation, displayName),
 * and implements access methods to them.
 *
 */
public class DeploymentPartDCImpl extends DeploymentPartDImpl
  implements ConfigurablePart, ExtensiblePart {

  /** Configuration of the parent part of dd.  */
  private Configuration configuration;
    
    /**
     * Extensibility elements.
     */
    private List elements = new ArrayList();

  /**
   * @param dd dd to which this part belong
   */
  public DeploymentPartDCImpl(DeploymentDescriptor dd) {
    // Every part starts with an empty configuration bound to the owning descriptor, so
    // getConfiguration is non-null until setConfiguration(null) is called.
    super(dd);
    configuration = new ConfigurationImpl(dd);
  }

  /**
   * Used for construction of inner part of deploymentParts.
   *
   * @param dd     dd to which this part belong
   * @param parent parent part of this part
   */
  public DeploymentPartDCImpl(DeploymentDescriptor dd, DeploymentPart parent) {
    super(dd, parent);
    configuration = new ConfigurationImpl(dd);
  }


  /**
   * @see org.ixretia.wasp.dd.ExtensiblePart#addElement(org.w3c.dom.Element)
   */
  public void addElement(Element element) {
    // Elements are kept in insertion order. Duplicates and null are not rejected.
    elements.add(element);
  }

  /**
   * @see org.ixretia.wasp.dd.ExtensiblePart#getElements()
   */
  public List getElements() {
    // Returns the live list, so changes made by the caller go straight into this part.
    return elements;
  }

  /**
   * @see org.ixretia.wasp.dd.ConfigurablePart#getConfiguration()
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * @see org.ixretia.wasp.dd.ConfigurablePart#setConfiguration(org.ixretia.wasp.dd.Configuration)
   */
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }
}
