/*
 * Describes one dependency of a deployment descriptor: the referred qualified name, an optional
 * location and the required version. The builder reads these to find the other descriptor,
 * compares versions and names, and then stores the match through setReferredDeploymentDescriptor.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Version;

/**
 * Structure of a deployment dependency.
 */
public class DependencyImpl
    extends DeploymentPartDImpl
    implements Dependency
{
    private QName refname;
    private Version requiredVersion;
    private Endpoint location;

    /**
     * Referred deployment descriptor.
     */
    private DeploymentDescriptor referredDD;
    

    public DependencyImpl(DeploymentDescriptor dd) {
      super(dd);
    }

  public DependencyImpl(DeploymentDescriptor dd, DeploymentPart parent) {
    super(dd, parent);
  }
	
  /**
   * @return Referred deployment descriptor.
   */
  public DeploymentDescriptor getReferredDeploymentDescriptor() {
      return referredDD;
  }
	
	public QName getReferredName() {
		return refname;
	}
	
	public Version getRequiredVersion() {
		return requiredVersion;
	}
	
	/**
	 * Parses the string into a VersionImpl and returns the stored object.
	 */
	public Version setRequiredVersion(String version) {
		this.requiredVersion = new VersionImpl(version);
		return this.requiredVersion;
	}
	
	public Endpoint getLocation() {
		return location;
	}
	
	public void setLocation(Endpoint location) {
		this.location = location;
	}
	
	public void setReferredName(QName refname) {
		this.refname = refname;
	}
	
	public void setReferredDeploymentDescriptor(DeploymentDescriptor dd) {
		this.referredDD = dd;
	}
	
}
