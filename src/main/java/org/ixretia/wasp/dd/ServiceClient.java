package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * Client description.
 * <br><br>Service type can be geathered from manager.
 * <br><br><b>Note for designer</b>: name is a mystery - can have up to <i>3</i> (three) names:<br>
 *     <li>ref name</li>
 *     <li>service interface name</li>
 *     <li>service port name</li>
 *     <li>service port</li>
 * Besides address and service port type, very little is fixed. Contract and transport
 * is negotiated automatically at runtime prices. For that reason definition of service implementing
 * the interface (ref name) must be given at least. Transport URL and specific port is optional,
 *  required only if the client must communicate with fixed remote engine. Else defaults are
 *  used. Contract matching is based on the combination of interface QName
 *  in manager. They must be compatible to implement behaviour caused by service. Contracts identified by
 *  port types matching port name are equivalent only if they do have the same address, and
 *  the same endpoint defined.
 *
 */
public interface ServiceClient extends DeploymentPart, ConfigurablePart, ExtensiblePart,
                DocumentablePart, AttributablePart {

    /**
     * Sets the processing sequence.
     *
     * @param processing Reference to processing sequence
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void setProcessing(Processing processing);

    /**
     * Sets the processing sequence name.
     *
     * @param name Processing sequence
     * @throws DuplicatedNameException Thrown when processing field is absent.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
     Processing setProcessing(String name) throws DuplicatedNameException;

    /**
     * Returns reference to processing sequence. Never returns <code>null</code>.
     *
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Processing getProcessing();

    /**
     * Gets ServiceURI used in XML contract as a target attribute. Can return
     * <code>null</code>, if no target attribute is present in contract.
     *
     * @return String serviceURI or <code>null</code>.
     * @link aggregationByValue
     * @clientCardinality 0..1
     * @directed
     */
    Endpoint getServiceURI();


    /**
     * Sets ServiceURI of metadata of the client.
     *
     * @param uri Service URI.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void setServiceURI(Endpoint uri);


    /**
     * Returns server URL used in getServiceURL() fo the service, if such exists.
     *
     * @link aggregationByValue
     * @clientCardinality 0..1
     * @directed
     */
    Endpoint getServiceURL();

    /**
     * Sets ServiceURL of the client.
     *
     * @param url Service URL
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void setServiceURL(Endpoint url);

    /**
     * Gets type of the porttype required by a  
     *
     * @return QName of port type or <code>null</code>.
     * @link aggregationByValue
     * @clientCardinality 0..1
     * @directed
     */
    QName getServicePortType();

    /**
     * @param type TypeName
     * @directed
     * @clientCardinality 1
     */
    void setServicePortType(QName type);

    /**
     * Gets type of the port itself.
     *
     * @return port name.
     * @link aggregationByValue
     * @clientCardinality 0..1
     * @directed
     */
    QName getServicePortName();

    /**
     * Sets port name of service.
     *
     * @param name Port name.
     * @directed
     * @clientCardinality 1
     */
    void setServicePortName(QName name);


    /**
     * Returns the XML content type ID {@link com.ixretia.wasp.soap.XMLProtocol XMLProtocol}.
     *
     * @return String XML protocol name.
     */
    public String getXMLProtocol();

    /**
     * Sets the XML content type ID {@link com.ixretia.wasp.soap.XMLProtocol XMLProtocol}.
     *
     * @param id XML protocol name. . Can take one of values: <code>SOAP 1.1, SOAP 1.2, RAW</code>.
     */
    public void setXMLProtocol(String id);


    /**
     * Returns name of registered Securtity Provider for authentication
     *
     * @return Security Provider
     */
    public String getInitiatingSecurityProvider();

    /**
     * Sets name of registered Security Provider.
     *
     * @param name Security provider name (registered in the admin)
     */
    public void setInitiatingSecurityProvider(String name);

    /**
     * Selects and activates the specific Async transport during
     * RPC invocation.
     *
     * @param asyncTransport name of transport
     */
    public void setAsyncTransport(String asyncTransport);

    /**
     * Returns name of the effective asyncTransport.
     *
     * @return name of the transport
     */
    public String getAsyncTransport();

    /**
     * Sets the Async timeout globally for the Service Client.
     *
     * @param asyncTimeout Time in msec.
     */
    public void setAsyncTimeout(Integer asyncTimeout);

    /**
     * Returns the global Async Timeout for the client.
     *
     * @return Time in msec.
     */
    public Integer getAsyncTimeout();

    /**
     * Returns list of QNames referencing listeners that
     * will be called on the client.
     *
     * @return <code>List</code> of QNames of listeners or empty.
     */
    List getListeners();

    /**
     * Adds listener that will be called on the client.
     *
     * @clientCardinality 1
     * @directed
     */
    void addListener(QName name);

}
