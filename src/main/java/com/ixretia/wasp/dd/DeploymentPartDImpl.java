package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DocumentablePart;
import org.ixretia.wasp.dd.Documentation;

/**
 * Deployment descriptor part definition.
 * Contains all data in two general parts of dd (documentation, displayName),
 * and implements access methods to them.
 *
 */
public class DeploymentPartDImpl extends DeploymentPartImpl
  implements DocumentablePart {

  /** Documentation of this part of dd. */
  private Documentation documentation;

  /**
   * @param dd dd to which this part belong
   */
  public DeploymentPartDImpl(DeploymentDescriptor dd) {
    super(dd);
  }

  /**
   * Used for construction of inner part of deploymentParts.
   *
   * @param dd     dd to which this part belong
   * @param parent parent part of this part
   */
  public DeploymentPartDImpl(DeploymentDescriptor dd, DeploymentPart parent) {
    super(dd, parent);
  }

  /**
   * @see org.ixretia.wasp.dd.DocumentablePart#getDocumentation()
   */
  public Documentation getDocumentation() {
    // Stays null until one of the setDocumentation methods sets it.
    return documentation;
  }

  /**
   * @see org.ixretia.wasp.dd.DocumentablePart#setDocumentation(String)
   */
  public Documentation setDocumentation(String displayName) {
    // A null display name clears the documentation. Otherwise a new Documentation replaces any
    // earlier one, dropping its other content.
    if (displayName == null) {
      documentation = null;
    } else {
      documentation = new DocumentationImpl();
      documentation.setDisplayName(displayName);
    }
    return documentation;
  }

  /**
   * @see org.ixretia.wasp.dd.DocumentablePart#setDocumentation(org.ixretia.wasp.dd.Documentation)
   */
  public void setDocumentation(Documentation doc) {
    documentation = doc;
  }

}
