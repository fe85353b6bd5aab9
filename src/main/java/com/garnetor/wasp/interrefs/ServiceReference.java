package com.garnetor.wasp.interrefs;

import javax.xml.namespace.QName;

/**
 * Data object representing the service reference.
 *
 */
public class ServiceReference {

    /**
     * All three fields stay null after the no-argument constructor until their setters run;
     * nothing here checks for null.
     */
    private String instanceID;
    private QName serviceName;
    /**
     * Kept as a plain string, so a malformed URL is accepted as is.
     */
    private String wsdlUrl;

    public ServiceReference() {

    }

    /**
     * Stores the arguments as given, without validation; any of them may be null.
     */
    public ServiceReference(String instanceID, QName serviceName, String wsdlUrl) {
        this.instanceID = instanceID;
        this.serviceName = serviceName;
        this.wsdlUrl = wsdlUrl;
    }

    /**
     * Returns the instanceID of the service.
     *
     * @return The service instance ID.
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Sets the instanceID of the service.
     *
     * @param instanceID The service instance ID.
     */
    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    /**
     * Returns the qualified name of the service deployed.
     *
     * @return the qualified name of the service deployed.
     */
    public QName getServiceName() {
        return serviceName;
    }

    /**
     * Sets the qualified name of the service deployed.
     *
     * @param serviceName the qualified name of the service deployed.
     */
    public void setServiceName(QName serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns the url of the service's wsdl.
     *
     * @return the url of the service's wsdl.
     */
    public String getWSDLUrl() {
        return wsdlUrl;
    }

    /**
     * Sets the url of the service's wsdl.
     *
     * @param wsdlUrl the url of the service's wsdl.
     */
    public void setWSDLUrl(String wsdlUrl) {
        this.wsdlUrl = wsdlUrl;
    }

}
