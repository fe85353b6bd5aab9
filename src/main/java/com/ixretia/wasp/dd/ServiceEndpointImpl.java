/*
 * Stores the deployment settings of a service endpoint: path, WSDL location and service QName, XML
 * protocol, security flag and providers, interface, address URL, attributes, listeners and
 * version. The processing and service instance references can each be set directly or created by
 * name. A bitmask, together with two saved QNames, records which of these references are still
 * unresolved. All other members are plain accessors that keep values as given.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.Attributes;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

public class ServiceEndpointImpl extends DeploymentPartDNCImpl implements ServiceEndpoint {

    private String path;
    private String wsdlURI;
    private QName wsdlService;

    private String protocol;

    private boolean secure;

    private Processing processing;
    private ServiceInstance serviceInstance;

    /**
     * Bitmask of unresolved references, built up by setUnresolved and read by
     * isUnresolvedProcessing and isUnresolvedInstance.
     */
    private int unresolved = 0;

    public static final int UNRESOLVED_PROCESSING = 0x1;
    public static final int UNRESOLVED_SERVICE_INSTANCE = 0x4;
    /**
     * UNRESOLVED_ALL is 0x7, which includes both 0x1 and 0x4, so passing it makes both query
     * methods return true.
     */
    public static final int UNRESOLVED_ALL = 0x7;

    private QName unresolvedProcessingQName;
    private QName unresolvedInstanceQName;

    /**
     * Starts at 3 and stays there until setServiceType replaces it; no range check is made.
     */
    private int serviceType = 3;
    private int otherMethods = 0;

    private String initiatingSecurityProvider;
    /**
     * Providers are kept in insertion order and may repeat, since addAcceptingSecurityProvider
     * appends without checking.
     */
    private List acceptingSecurityProviders = new Vector();

    private String iface;

    private String soapAddress;

    private Attributes attributes;

    private List listeners = new ArrayList();

    private String version;

    public ServiceEndpointImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceEndpointImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }


    public void setProcessing(Processing processing) {
        this.processing = processing;
    }

    /**
     * Creates a processing for this part's descriptor and names it first. If setName throws
     * DuplicatedNameException, the stored processing stays as it was.
     */
    public Processing setProcessing(String name) throws DuplicatedNameException {
        ProcessingImpl processing = new ProcessingImpl(getDeploymentDescriptor());
        processing.setName(name);

        this.processing = processing;
        return processing;
    }

    public Processing getProcessing() {
        return processing;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    /**
     * Builds the instance with its name and implementation class before storing it, so a
     * DuplicatedNameException from setName leaves the current instance in place.
     */
    public ServiceInstance setServiceInstance(String name, String implClass) throws DuplicatedNameException {
        ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(getDeploymentDescriptor());
        serviceInstance.setName(name);
        serviceInstance.setImplementationClass(implClass);

        this.serviceInstance = serviceInstance;
        return serviceInstance;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getOtherMethods() {
        return otherMethods;
    }

    public void setOtherMethods(int otherMethods) {
        this.otherMethods = otherMethods;
    }

    public String getXMLProtocol() {
        return protocol;
    }

    public void setXMLProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getWsdlURI() {
        return wsdlURI;
    }

    public void setWsdlURI(String wsdlURI) {
        this.wsdlURI = wsdlURI;
    }

    public QName getWsdlServiceQName() {
        return wsdlService;
    }

    public void setWsdlServiceQName(QName wsdlServiceQName) {
        this.wsdlService = wsdlServiceQName;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * ORs flags into the mask, so earlier flags are kept. For example,
     * setUnresolved(UNRESOLVED_PROCESSING) followed by setUnresolved(UNRESOLVED_SERVICE_INSTANCE)
     * gives 0x5, and both queries then return true.
     */
    public void setUnresolved(int unresolved) {
        this.unresolved |= unresolved;
    }

    public boolean isUnresolvedProcessing() {
        return (unresolved & UNRESOLVED_PROCESSING) != 0;
    }

    public boolean isUnresolvedInstance() {
        return (unresolved & UNRESOLVED_SERVICE_INSTANCE) != 0;
    }

    public QName getUnresolvedProcessingQName() {
        return unresolvedProcessingQName;
    }

    public QName getUnresolvedInstanceQName() {
        return unresolvedInstanceQName;
    }

    public void setUnresolvedProcessingQName(QName qname) {
        unresolvedProcessingQName = qname;
    }

    public void setUnresolvedInstanceQName(QName qname) {
        unresolvedInstanceQName = qname;
    }

    public String getInitiatingSecurityProvider() {
        return initiatingSecurityProvider;
    }

    public void setInitiatingSecurityProvider(String providerName) {
        initiatingSecurityProvider = providerName;
    }

    /**
     * Returns the live Vector, so changes made by callers show up in this endpoint.
     */
    public List getAcceptingSecurityProviders() {
        return acceptingSecurityProviders;
    }

    public void addAcceptingSecurityProvider(String providerName) {
        acceptingSecurityProviders.add(providerName);
    }

    public String getInterface() {
        return iface;
    }

    public void setInterface(String iface) {
        this.iface = iface;
    }

    /**
     * The URL is held in the soapAddress field and read back by getURL.
     */
    public void setURL(String url) {
        soapAddress = url;
    }

    public String getURL() {
        return soapAddress;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns a new attributes object for the same descriptor; it is not stored until
     * setAttributes is called.
     */
    public Attributes newAttributes() {
        return new AttributesImpl(dd);
    }

    public List getListeners() {
        return listeners;
    }

    /**
     * Appends the listener name, with no duplicate check, to the list that getListeners returns.
     */
    public void addListener(QName name) {
        listeners.add(name);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


}
