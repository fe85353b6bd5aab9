package org.garnetor.xmlrpc;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;

/**
 * This in an abstraction of a fault returned by the XML-RPC endpoint as a result
 * of procedure invocation.
 */
public interface Fault
{
  /**
   * Returns the qualified name of the fault code.
   *
   * @return The qualified name of the fault code.
   */
  public QName getFaultCode();

  /**
   * Sets the qualified name of the fault code.
   *
   * @param faultCode The qualified name of the fault code.
   */
  public void setFaultCode(QName faultCode);

  /**
   * Returns a list of the fault subcodes associated with
   * this <code>Fault</code>.
   *
   * @return A list of the fault subcodes (SOAP 1.2 only)
   */
  public List getFaultSubcodes();

  /**
   * Adds a <code>QName</code> to the set of subcodes for the <code>Fault</code>.
   *
   * @param subcode A <code>QName</code> identifying the subcode (SOAP 1.2 only)
   */
  public void addFaultSubcode(QName subcode);

  /**
   * Resets the set of subccodes for the <code>Fault</code>.
   */
  public void clearFaultSubcodes();

  /**
   * Returns the human readable fault string associated with the <code>Fault</code>.
   *
   * @return The human readable fault string associated with the <code>Fault</code>.
   */
  public String getFaultString();

  /**
   * Sets the human readable fault string associated with the <code>Fault</code>.
   *
   * @param faultString The human readable fault string associated with the <code>Fault</code>.
   */
  public void setFaultString(String faultString);

  /**
   * Returns a human readble explanation of the fault (SOAP 1.2 only).
   *
   * @return The human readable fault string associated with the <code>Fault</code>.
   */
  public String getFaultReason();

  /**
   * Sets the human readable explanation of the fault (SOAP 1.2 only).
   *
   * @param reason The human readable explanation of the fault.
   */
  public void setFaultReason(String reason);

  /**
   * Returns an URI that identifies the source of the fault.
   *
   * @return The URI that identifies the source of the fault.
   */
  public String getFaultActor();

  /**
   * Sets an URI that identifies the source of the fault.
   *
   * @param actor The URI that identifies the source of the fault.
   */
  public void setFaultActor(String actor);

  /**
   * Returns an URI that identifies the source node of the fault (SOAP 1.2 only).
   *
   * @return The URI that identifies the source of the fault.
   */
  public String getFaultRole();

  /**
   * Sets an URI that identifies the source node (SOAP 1.2 only).
   *
   * @param role The URI that identifies the source of the fault.
   */
  public void setFaultRole(String role);

  /**
   * Returns an URI that identifies the node where the fault occurred (SOAP 1.2 only).
   *
   * @return The URI that identifies the source node of the fault.
   */
  public String getFaultNode();

  /**
   * Sets an URI that identifies the source node (SOAP 1.2 only).
   *
   * @param uri The URI that identifies the source node of the fault (SOAP 1.2 only).
   */
  public void setFaultNode(String uri);

  /**
   * Returns an <code>Tokenizer</code> that holds detail for this fault.
   * This can be used to deserialize the detail.
   *
   * @return An <code>Tokenizer</code> that holds detail for this fault.
   * @exception IOException if an error occurs.
   */
  public Tokenizer getDetailTokenizer()
      throws IOException;

  /**
   * Returns an <code>TokenWriter</code> for the detail part of this fault.
   * This can be used to serialize the detail.
   *
   * @return An <code>TokenWriter</code> for the detail part of this fault.
   * @exception IOException if an error occurs.
   */
  public TokenWriter getDetailTokenWriter()
      throws IOException;

  /**
   * Sends the fault (NOTE: this method should be
   * used only by the endpoint at the server!)
   *
   * @exception IOException if an I/O error occurs
   */
  public void send() throws IOException;
}
