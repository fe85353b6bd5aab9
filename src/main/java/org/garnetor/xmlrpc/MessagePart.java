package org.garnetor.xmlrpc;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;

/**
 * An object implementing this interface represents one of the
 * parts of XML-RPC message. Part could originate from unmarshalling
 * routines or could represent objects being marshalled and sent
 * (XML-RPC zero-copy).
 *
 * For the purpose of Message pipeline, part could originate from
 * from the networking layer in case of incoming messages or
 * could be created and sent by holder of this part in case
 * of outgoing messages that are associated with this part.
 *
 * @see Message
 */
public interface MessagePart {
  /**
   * Returns a property of this <code>MessagePart</code>.
   * If there is no such property <code>null</code> is returned.
   *
   * @param    propertyName    name of the property
   *
   * @return   a property of this <code>MessagePart</code>.
   */
  public String getPartProperty(QName propertyName);

  /**
   * Returns an <code>Map</code> of this <code>MessagePart</code>
   * object properties.
   *
   * @return   a <code>Map</code> of the properties.
   */
  public Map getPartProperties();

  /**
   * If this is a Tokenizer based <code>MessagePart</code>,
   * method should return associated <code>Tokenizer</code> holding
   * part representation. Method should return <code>null</code>,
   * if there is no associated <code>Tokenizer</code>.
   *
   * @return a <code>Tokenizer</code> associated with this part.
   */
  public Tokenizer getTokenizer();

  /**
   * Writing to the returned <code>TokenWriter</code>
   * results in content of the part.
   *
   * @return A TokenizeWriter to write part with
   *
   * @exception IOException if text or lenght properties have already
   *                        been set
   */
  public TokenWriter getContentTokenWriter()
      throws IOException;
}
