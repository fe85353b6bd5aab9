package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;

/**
 * <code>Constants</code> defines constants used in
 * the XML-RPC implementation.
 */
public interface Constants {
  /**
   * Defines the namespace used for XML-RPC protocol
   * properties used and the <code>XMLRPCCallInfo</code> object.
   */
  public final static String PROTOCOL_PROPERTIES_NS = "urn:xmlrpc-protocol-properties";

  /**
   * Defines the name property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName NAME_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "name");

  /**
   * Defines the namespace property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName NAMESPACE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "namespace");

  /**
   * Defines the encoding style property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName ENCODING_STYLE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "encodingStyle");

  /**
   * Defines the SOAP Actor URI property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName ACTOR_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "role");

  /**
   * Defines the SOAP 1.2 Role URI property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName ROLE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "role");

  /**
   * Defines the must understand property of the <code>XMLRPCCallInfo</code> object.
   */
  public final static QName MUST_UNDERSTAND_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "mustUnderstand");

  /**
   * Defines the identifier prefix for the properties used to identify java-to-xml data mapping
   * information in the <code>XMLRPCCallInfo</code> object.
   */
  public final static String GARNETOR_JAVA_MAPPING_ID = "garnetor-java-mapping.";

  /**
   * Defines the fault code for the SOAP 1.1 MustUnderstand fault.
   */
  public final static QName MUST_UNDERSTAND_FAULT_CODE =
      new QName("http://schemas.xmlsoap.org/soap/envelope/", "MustUnderstand");

  /**
   * Defines the fault code for the SOAP 1.1 VersionMismatch fault.
   */
  public final static QName VERSION_MISMATCH_FAULT_CODE =
      new QName("http://schemas.xmlsoap.org/soap/envelope/", "VersionMismatch");

  /**
   * Defines the fault code for the SOAP 1.1 Client fault.
   */
  public final static QName CLIENT_FAULT_CODE =
      new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");

  /**
   * Defines the fault code for the SOAP 1.1 Server fault.
   */
  public final static QName SERVER_FAULT_CODE =
      new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");

  /**
   * Defines the fault code for the SOAP 1.2 MustUnderstand fault.
   */
  public final static QName MUST_UNDERSTAND_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope",
          "MustUnderstand");

  /**
   * Defines the fault code for the SOAP 1.2 VersionMismatch fault.
   */
  public final static QName VERSION_MISMATCH_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope",
          "VersionMismatch");

  /**
   * Defines the fault code for the SOAP 1.2 Sender fault.
   */
  public final static QName SENDER_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope",
          "Sender");

  /**
   * Defines the fault code for the SOAP 1.2 Receiver fault.
   */
  public final static QName RECEIVER_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope",
          "Receiver");

  /**
   * Defines the fault code for the SOAP 1.2 DataEncodingUnknown fault.
   */
  public final static QName DATA_ENCODING_UNKNOWN_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope",
          "DataEncodingUnknown");

  /**
   * Defines the fault code for the SOAP 1.2 MissingID fault.
   */
  public final static QName MISSING_ID_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-encoding",
          "MissingID");

  /**
   * Defines the fault code for the SOAP 1.2 BadArguments fault.
   */
  public final static QName BAD_ARGUMENTS_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-rpc",
          "BadArguments");

  /**
   * Defines the fault code for the SOAP 1.2 ProcedureNotPresent fault.
   */
  public final static QName PROCEDURE_NOT_PRESENT_FAULT_CODE_12 =
      new QName("http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-rpc",
          "ProcedureNotPresent");

  /**
   * Defines the namespace URI for the SOAP 1.1 envelope.
   */
  public final static String SOAP11_ENVELOPE_NS =
      "http://schemas.xmlsoap.org/soap/envelope/";

  /**
   * Defines the namespace URI for the SOAP 1.2 envelope.
   */
  public final static String SOAP12_ENVELOPE_NS =
      "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope";

  /**
   * Defines the namespace URI for the WSDL SOAP 1.1 Binding.
   */
  public final static String WSDL_SOAP11_BINDING_NS =
      "http://schemas.xmlsoap.org/wsdl/soap/";

  /**
   * Defines the namespace URI for the WSDL SOAP 1.2 Binding.
   */
  public final static String WSDL_SOAP12_BINDING_NS =
      "http://schemas.xmlsoap.org/wsdl/soap12/";

  /**
   * Defines the namespace URI for the SOAP 1.1 encoding.
   */
  public final static String SOAP_ENC_NS =
      "http://schemas.xmlsoap.org/soap/encoding/";

  /**
   * Defines the namespace URI for the SOAP 1.2 encoding.
   */
  public final static String SOAP12_ENC_NS =
      "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-encoding";

  /**
   * Defines the WSDL binding style name for the RPC style binding.
   */
  public final static String WSDL_BINDING_STYLE_RPC = "rpc";

  /**
   * Defines the WSDL binding style name for the document style binding.
   */
  public final static String WSDL_BINDING_STYLE_DOCUMENT = "document";

  /**
   * Defines the WSDL binding style name for the wrapped style binding.
   */
  public final static String WSDL_BINDING_STYLE_WRAPPED = "wrapped";

  /**
   * Defines the well known URI for a SOAP 1.2 role "next"
   */
  public final static String URI_SOAP12_ACTOR_NEXT =
      "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") +
      "/soap-envelope/role/next";
}
