/*
 * Stores the deployment settings of a service client: processing, endpoint, port, XML and async
 * protocols, security provider, attributes and listener names. Most members are plain accessors.
 * The processing reference can be set directly or created by name, and a bitmask records which
 * references are still unresolved, so that their QName can be kept until they are looked up.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Attributes;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceClient;

/**
 * Class for representation of client deployment description.
 */
public class ServiceClientImpl extends DeploymentPartDNCImpl implements ServiceClient {

    private String protocol;
    private Processing processing;
    private Endpoint serviceURL;
    private QName servicePortName;

    /**
     * Bitmask of unresolved references. Bits are only ever added by setUnresolved and are never
     * cleared here.
     */
    private int unresolved = 0;

    public static final int UNRESOLVED_PROCESSING = 0x1;

    private QName unresolvedProcessingQName;

    private String initiatingSecurityProvider;

    private String asyncProtocol;
    private Integer asyncTimeout;

    private Attributes attributes;

    private List listeners = new ArrayList();

    private QName bCClientProcessingName;

    public ServiceClientImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceClientImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public void setProcessing(Processing processing) {
        this.processing = processing;
    }

    /**
     * Creates a new processing bound to this part's deployment descriptor and names it before
     * storing it. If setName throws DuplicatedNameException, the current processing is left
     * unchanged.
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

    public Endpoint getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(Endpoint uri) {
        serviceURL = uri;
    }

    /**
     * The URI accessors are aliases of the URL ones: both read and write the same serviceURL
     * field.
     */
    public Endpoint getServiceURI() {
        return serviceURL;
    }

    public void setServiceURI(Endpoint uri) {
        serviceURL = uri;
    }

    public QName getServicePortType() {
        return servicePortName;
    }


    public void setServicePortType(QName portType) {
        servicePortName = portType;
    }

    public QName getServicePortName() {
        return servicePortName;
    }

    public void setServicePortName(QName portName) {
        servicePortName = portName;
    }

    public String getXMLProtocol() {
        return protocol;
    }

    public void setXMLProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * ORs the given flags into the mask instead of replacing it. For example,
     * setUnresolved(UNRESOLVED_PROCESSING) leaves the mask at 0x1, and a second call with the same
     * flag keeps it there.
     */
    public void setUnresolved(int unresolved) {
        this.unresolved |= unresolved;
    }

    public boolean isUnresolvedProcessing() {
        return (unresolved & UNRESOLVED_PROCESSING) != 0;
    }

    public QName getUnresolvedProcessingQName() {
        return unresolvedProcessingQName;
    }

    public void setUnresolvedProcessingQName(QName qname) {
        unresolvedProcessingQName = qname;
    }

    public String getInitiatingSecurityProvider() {
        return initiatingSecurityProvider;
    }

    public void setInitiatingSecurityProvider(String providerName) {
        initiatingSecurityProvider = providerName;
    }

    public String getAsyncTransport() {
        return asyncProtocol;
    }

    public void setAsyncTransport(String protocol) {
        this.asyncProtocol = protocol;
    }

    public Integer getAsyncTimeout() {
        return asyncTimeout;
    }

    public void setAsyncTimeout(Integer timeout) {
        this.asyncTimeout = timeout;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns a new attributes object bound to the same descriptor without attaching it; call
     * setAttributes to store it.
     */
    public Attributes newAttributes() {
        return new AttributesImpl(dd);
    }

    /**
     * Returns the backing list itself, so entries added by callers or by addListener appear in
     * both.
     */
    public List getListeners() {
        return listeners;
    }

    /**
     * Appends without a duplicate check, so the same name may appear twice.
     */
    public void addListener(QName name) {
        listeners.add(name);
    }

    public QName getbCClientProcessingName() {
        return bCClientProcessingName;
    }

    public void setbCClientProcessingName(QName bCClientProcessingName) {
        this.bCClientProcessingName = bCClientProcessingName;
    }


}
