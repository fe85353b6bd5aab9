package com.garnetor.soap;

import com.garnetor.Namespaces;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 *
 * <p>This interface holds the symbolic names of all Strings in the protocol
 * </p>
 *
 */
public interface Constants {
  /**
   * Call context key of the transport status code.
   */
  public static final String CALL_CONTEXT_STATUS_CODE = "transport.StatusCode";

  /**
   * Call context key of the version mismatch headers.
   */
  public static final String CALL_CONTEXT_VERSION_MISMATCH_HEADERS = "soap.VersionMismatchHeaders";

  /**
   * Call context key of the misunderstood headers.
   */
  public static final String CALL_CONTEXT_MISUNDERSTOOD_HEADERS = "soap.MisunderstoodHeaders";

  /**
   * Call context key of the invoked method.
   * */
  public static final String CALL_CONTEXT_INVOKED_METHOD = "java.signature";

  /**
   * The name of invoked Method.
   * */
  public static final String CALL_CONTEXT_INVOKED_METHOD_NAME = "java.methodName";

  /**
   * The name of 'encodingStyle'.
   * */
  public static final String ENCODING_STYLE = "encodingStyle";
  
  
  /**
   * The name of 'mustUnderstand'.
   * */
  public static final String MUST_UNDERSTAND = "mustUnderstand";
  
  /**
   * The name of 'role'.
   * */
  public static final String ROLE = "role";
  
  /**
   * The name of 'actor'.
   * */
  public static final String ACTOR = "actor";


  /**
   * The name of 'Envelope'.
   * */
  public static final String ENVELOPE = "Envelope";
  
  /**
   * The name of 'Body'.
   * */
  public static final String BODY = "Body";
  
  /**
   * The name of 'Fault'.
   * */
  public static final String FAULT = "Fault";
  
  /**
   * The name of 'faultcode'.
   * */
  public static final String FAULT_CODE = "faultcode";
      
  /**
   * The name of 'faultstring'.
   * */
  public static final String FAULT_STRING = "faultstring";
      
  /**
   * The name of 'detail'.
   * */
  public static final String DETAIL = "detail";

  /**
   * The name of 'Upgrade'.
   * */
  public static final String UPGRADE = "Upgrade";

  /**
   * The name of 'NotUnderstood'.
   * */
  public static final String MISUNDESTOOD= "NotUnderstood";

  
  /**
   * The SOAP 1.2 'none' role; the version part comes from the 'wasp.soap12.version' property.
   * */
  public static final String ROLE_NONE = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope/role/none";

  
  /**
   * The QName of {@link #MISUNDESTOOD}.
   * */
  public static final QName MISUNDERSTOOD_HEADER_QNAME = new QName(Namespaces.SOAP12_FAULTS_NS, MISUNDESTOOD);
  
  /**
   * The QName of SOAP 1.2 envelope.
   */
  public static final QName SOAP12_ENVELOPE_QNAME =
    new QName(
      org.garnetor.xmlrpc.Constants.SOAP12_ENVELOPE_NS,
      ENVELOPE);

  /**
   * The QName of SOAP 1.1 envelope.
   */
  public static final QName SOAP11_ENVELOPE_QNAME =
    new QName(
      "http://schemas.xmlsoap.org/soap/envelope/",
      ENVELOPE);

  /**
   * This Map makes a mapping from the 'protocol:String' values to the {@link QName}
   * instances representing the Envelope element.
   */
  public static final Map PROTOCOL_TO_QNAME = new HashMap(){{
    // The anonymous HashMap subclass fills itself once, when the interface is initialized.
    // Interface fields initialize in textual order, so both envelope QNames above already exist
    // here; moving this map above them would store null values. The map stays an ordinary mutable
    // HashMap shared by every user of the interface.
    put("soap11",Constants.SOAP11_ENVELOPE_QNAME);
    // Keys are the exact 'protocol' strings; any other key, including a different case such as
    // "SOAP12", returns null.
    put("soap12",Constants.SOAP12_ENVELOPE_QNAME);
  }};

  /**
   * A String property: the SOAPAction which arrived with this message.
   */
  public static final String CALL_CONTEXT_SOAPACTION = "transport.SOAPAction";
}
