package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface <code>EncodingTokenizer</code> defines additional functionality
 * of a <code>Tokenizer</code> concerning to SOAP encoding.
 * Main work of this interface implementing objects is being done behind
 * the scene - reading <code>soapenc:</code> and <code>xsi:</code>
 * namespaces-related information from the underlying
 * input stream. This information is then translated for the purpose
 * of the <code>Tokenizer</code> interface to return token names
 * and values as they appear in the non-SOAP-specific string representation.
 *
 * Another task of this object is to resolve references and provide
 * them as java objects upon request. It is also notified of
 * the current encoding style URI at the specific moment. This
 * URI determines how to interpret the underlying SOAP Body
 * stream sequence (if <code>UNKNOWN_START</code> is returned
 * then one can read the <code>xsi:type</code> of the complexType
 * at a current position to check whether there is java-to-xml
 * mapping for this type).
 *
 * EncodingTokenizer is used by the "xml to java" mapping when invoked
 * for deserialization.
 *
 * @see Tokenizer
 */
public interface EncodingTokenizer {
  // ---------------------------------------------------------------------
  // EncodingTokenizer methods
  // ---------------------------------------------------------------------

  /**
   * Initializes SOAP encoding parsing.
   *
   * @param msg - Message to read from.
   *
   * @exception MessageProcessingException.
   */
  public void setInputMessage(Message msg, String encodingStyleURI)
      throws MessageProcessingException;

  /**
   * Initializes SOAP encoding parsing.
   *
   * @param in - Tokenizer to read from.
   *
   * @exception MessageProcessingException.
   */
  public void setInput(Tokenizer in, String encodingStyleURI)
      throws MessageProcessingException;

  /**
   * Returns type of the next bit of SOAP encoded data.
   *
   * @exception MessageProcessingException.
   */
  public int nextToken()
      throws MessageProcessingException;

  /**
   * Returns next element as token.
   *
   * @exception MessageProcessingException.
   */
  public int next()
      throws MessageProcessingException;

  /**
   * Creates a token element from the current value.
   *
   * @exception MessageProcessingException.
   */
  public Element nextAsElement(Document doc)
      throws MessageProcessingException;

  /**
   * Get <code>Element</code> token value. The Element is not untyped
   * but of the type declared in the document or by the default
   * xsd:anyType.
   *
   * @return  a newly created <code>Element</code>.
   *
   * @exception MessageProcessingException.
   */
  public Element getElementTokenValue(Document doc)
      throws MessageProcessingException;

  /**
   * Returns information about the current token we have
   * in current position of the stream.
   *
   * @exception MessageProcessingException.
   */
  public int getCurrentToken()
      throws MessageProcessingException;

  /**
   * Returns local name of the token at current location representing
   * a structure or array based complex type.
   *
   * @exception MessageProcessingException.
   */
  public String getTokenName()
      throws MessageProcessingException;

  /**
   * Returns namespace name of the token at current location representing
   * a structure or array based complex type.
   *
   * @exception MessageProcessingException.
   */
  public String getTokenNamespaceURI()
      throws MessageProcessingException;

  /**
   * Returns local name of a simple type of a primitive or Array token at
   * current location representing. For Arrays, dimensions must be
   * subsequently reported.
   *
   * @exception MessageProcessingException.
   */
  public String getTokenTypeName()
      throws MessageProcessingException;

  /**
   * Returns namespace URI of a simple type of a primitive or Array
   * at current location representing. For Arrays, dimensions must be
   * subsequently reported.
   *
   * @exception MessageProcessingException.
   */
  public String getTokenTypeNamespaceURI()
      throws MessageProcessingException;

  /**
   * Returns array dimensions (as integer sizes) at current location
   * that has been placed directly before an arrayType declaration.
   *
   * @exception MessageProcessingException.
   */
  public int[] getArrayDimensions()
      throws MessageProcessingException;

  /**
   * Returns offset information (as integer indices) at current location
   * that has been placed directly before an arrayType declaration.
   *
   * @exception MessageProcessingException.
   */
  public int[] getArrayOffset()
      throws MessageProcessingException;

  /**
   * Returns offset information (as integer indices) at current location
   * that has been placed as SOAP array position attribute.
   *
   * @param isSparseIndicator - determines how many indices are served
   *
   * @exception MessageProcessingException.
   */
  public int[] getArrayPosition(int isSparseIndicator)
      throws MessageProcessingException;

  /**
   * Returns <code>String</code> representation of a primitive token value.
   *
   * @exception MessageProcessingException.
   */
  public String getPrimitiveTokenValue()
      throws MessageProcessingException;

  /**
   * Returns id associated with the current location
   * if there is one.
   *
   * @return the id associated with the current location
   *         or <code>null</code>
   */
  public String getID()
      throws MessageProcessingException;

  /**
   * Returns id that is the target of the reference at current location.
   *
   * @return the id that is the target of the reference at current location.
   *
   * @exception MessageProcessingException
   */
  public String getReference()
      throws MessageProcessingException;

  /**
   * Returns <code>QName</code> object representing qualified name.
   * First prefix is being mapped to the namespace URI in the current scope and then
   * method <code>public QName(String namespace, String name, String prefix)</code>
   * is used to get the object.
   *
   * @param qualifiedName  Prefixed string representation of a name.
   *
   * @return the <code>QName</code> object representing <code>qualifiedName</code>
   */
  public QName convertToQName(String qualifiedName);

  /**
   * Passes initialization parameters to this <code>EncodingTokenizer</code>.
   *
   * @param param initialization parameters
   */
  public void init(Configurable param);
}
