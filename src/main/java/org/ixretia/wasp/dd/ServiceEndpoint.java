package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Service endpoint deployment descriptor part.
 *
 */
public interface ServiceEndpoint
  extends NamedPart, ConfigurablePart, ExtensiblePart, DocumentablePart,
          AttributablePart {

  /**
   * TYPE_UNSPECIFIED is 3, after the three concrete types, so the concrete types keep the values
   * 0, 1 and 2 and a check for "no type chosen" must compare with this constant rather than with
   * zero.
   */
  int TYPE_UNSPECIFIED = 3;
  /**
   * Zero is TYPE_JAVA, not "unspecified", so an int field that is never set reads as a Java
   * service.
   */
  int TYPE_JAVA = 0;
  int TYPE_XML = 1;
  int TYPE_RAW = 2;

  /**
   * These are plain int codes, not bit flags; OTHER_METHODS_NONE is zero, so an unset int reads as
   * "no other methods".
   */
  int OTHER_METHODS_NONE = 0;
  int OTHER_METHODS_GET = 1;
  /**
   * Sets the endpoint processing descriptor.
   *
   * @param processing  The processing descriptor
   */
  public void setProcessing(Processing processing);

  /**
   * Sets the endpoint processing descriptor by given name.
   *
   * @param name A name of row descriptor
   */
  public Processing setProcessing(String name) throws DuplicatedNameException;

  /**
   * Returns the endpoint processing descriptor.
   *
   * @return The processing descriptor
   */
  public Processing getProcessing();
  /**
   * Sets the endpoint implementation descriptor.
   *
   * @param endpoint  The endpoint implementation descriptor
   */
  public void setServiceInstance(ServiceInstance endpoint);

  /**
   * Sets the endpoint implementation descriptor by given name.
   *
   * @param name A name of row descriptor
   */
  public ServiceInstance setServiceInstance(String name, String clazz) throws DuplicatedNameException;

  /**
   * Returns the endpoint implementation descriptor.
   *
   * @return The endpoint implementation descriptor
   */
  public ServiceInstance getServiceInstance();

  /**
   * Returns the endpoint processing path URL.
   *
   * @return URL of processing path
   */
  public String getPath();

  /**
   * Sets the endpoint processing path URL.
   *
   * @param path  URL of processing path
   */
  public void setPath(String path);

  /**
   * Returns the service type.
   *
   * @return The service type
   */
  public int getServiceType();

  /**
   * Sets the service type.
   *
   * @param type  The service type
   */
  public void setServiceType(int type);

  /**
   * Returns the <code>other-methods</code> property. This values is used only for
   * certain services. Current values are:
   * <ul>
   *   <li><code>OTHER_METHODS_NONE</code> - No other methods</li>
   *   <li><code>OTHER_METHODS_GET</code> - Allow invocation of all methods
   *       (not only starting with <code>wsdl</code>) when HTTP GET request is made.
   *       Only applicable to services that use the HTTP protocol (typically SOAP services).</li>
   * </ul>
   * @return method invocation settings
   */
  public int getOtherMethods();

  /**
   * Sets the <code>other-methods</code> property. This property is only applicable
   * when service type is <code>TYPE_XML</code>. It affects how invocation of
   * non-XSD methods is processed
   */
  public void setOtherMethods(int otherMethods);
  /**
   * Returns the XML protocol.
   *
   * @return XML protocol
   */
  public String getXMLProtocol();

  /**
   * Sets the XML protocol.
   *
   * @param protocol  XML protocol
   */
  public void setXMLProtocol(String protocol);

  /**
   * Returns the URI of service WSDL.
   *
   * @return URI of service WSDL
   */
  public String getWsdlURI();

  /**
   * Sets the URI of service WSDL.
   *
   * @param uri URI of service WSDL
   */
  public void setWsdlURI(String uri);

  /**
   * Returns the WSDL service QName.
   *
   * @return WSDL service QName
   */
  public QName getWsdlServiceQName();

  /**
   * Sets the WSDL service QName.
   *
   * @param qname  WSDL service QName
   */
  public void setWsdlServiceQName(QName qname);


  /**
   * Returns the initiating security provider URI.
   *
   * @return initiating security provider URI
   */
  public String getInitiatingSecurityProvider();

  /**
   * Sets the initiating security provider URI.
   *
   * @param uri initiating security provider URI
   */
  public void setInitiatingSecurityProvider(String uri);

  /**
   * Returns the list of accepting security provider URIs.
   *
   * @return list of accepting security provider URIs
   */
  public List getAcceptingSecurityProviders();

  /**
   * Adds the accepting security provider URI.
   *
   * @param uri accepting security provider URI
   */
  public void addAcceptingSecurityProvider(String uri);

  /**
   * Returns the endpoint interface URI.
   *
   * @return The endpoint interface URI
   */
  public String getInterface();

  /**
   * Sets the endpoint interface URI.
   *
   * @param uri  The endpoint interface URI
   */
  public void setInterface(String uri);

  /**
   * Sets the endpoint target URI following the specification.
   *
   * @param URI target URL
   */
  public void setURL(String URI);

  /**
   * Returns endpoint target URI following the specification.
   *
   * @return endpoint target URI.
   */
  public String getURL();

   /**
   * Returns a listeners for this endpoint. Returns <code>null</code> if the endpoint 
   * has no listeners registered.
   *
   * @return listeners list.
   */
  public List getListeners();

  /**
   * Adds a listener to this endpoint.
   *
   * @param listener listener
   */
  public void addListener(QName listener);

  /**
   * Returns the endpoint version. The <code>version</code> attribute
   * of <code>implementation</code> element should be checked first. If it is <code>unspecified</code>
   * of null, then this value has a meaning.
   */
  public String getVersion();

  /**
   * Sets the endpoint version, follows the <code>Version##Scheme</code>.
   */
  public void setVersion(String version);
}
