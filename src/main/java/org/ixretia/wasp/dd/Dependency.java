package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * Section that allows borrowing the functionality from other funcions.
 * The dependent service is either identified by QName (service name as
 * specified in metada) or by deployment descriptor URL (package).
 */

public interface Dependency extends DocumentablePart {

    /**
    * Returns the linked deployment descriptor implementing the requested service.
    * If QName is used to resolve the service, parsed variant of QName+Version
    * is returned.
    *
    * @return The deployment descriptor.
    * @link aggregationByValue
    * @clientCardinality 0..1
    */
    DeploymentDescriptor getReferredDeploymentDescriptor();

    /**
     * Returns the QName of the service that our service depends on.
     *
     * @return Service name
     */
    QName getReferredName();

    /**
     * The version of the depending service. If not-null, the version
     * part of the deployment descriptor.
     *
     * @return Required version of service or descriptor.
     */
    Version getRequiredVersion();

    /**
     * Sets the required version of the depending service.
     *
     * @param versionString Version string
     */
    Version setRequiredVersion(String versionString);


    /**
     * Returns the URL of the service described by descriptor.
     *
     * @return URL
     */
    Endpoint getLocation();

    /**
     * Sets the URL fo the service description.
     *
     * @param endpoint deployment descriptor location
     */
    void setLocation(Endpoint endpoint);
}
