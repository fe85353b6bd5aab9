package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ImplementablePart;

/**
 * Deployment Descriptor part definition.
 * Contains all data of all common parts of dd (name, implementationClass, configuration,
 * documentation, displayName), and implements access methods to them.
 *
 */
public class DeploymentPartDNCIImpl extends DeploymentPartDNCImpl
  implements ImplementablePart {

  /** Implementation class of owning part of dd. */
  private String implementationClass;

  /**
   * @param dd dd to which this part belong
   */
  public DeploymentPartDNCIImpl(DeploymentDescriptor dd) {
    super(dd);
  }

  /**
   * Used for construction of inner part of deploymentParts.
   *
   * @param dd     dd to which this part belong
   * @param parent parent part of this part
   */
  public DeploymentPartDNCIImpl(DeploymentDescriptor dd, DeploymentPart parent) {
    super(dd, parent);
  }

  /**
   * @see org.ixretia.wasp.dd.ImplementablePart#getImplementationClass()
   */
  public String getImplementationClass() {
    // Null until set. The descriptor's add methods pass the given class name through unchecked.
    return implementationClass;
  }

  /**
   * @see org.ixretia.wasp.dd.ImplementablePart#setImplementationClass(String)
   */
  public void setImplementationClass(String implementationClass) {
    // The value is stored without any check that the class exists or loads.
    this.implementationClass = implementationClass;
  }

}
