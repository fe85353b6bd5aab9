package org.garnetor.xmlrpc.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.w3c.dom.Element;

/**
 * Interface <code>EncodingTokenWriter</code> defines additional functionality
 * of a <code>TokenWriter</code> on a higher abstraction level.
 * This interface provides methods for writing elements
 * of complex types - structures, arrays, references and null objects.
 *
 * EncodingTokenWriter is used by the "java to xml" mapping when invoked
 * for serialization.
 *
 * @see TokenWriter
 */
public interface EncodingTokenWriter {
  /**
   * Set the current encoding used by this <code>EncodingTokenWriter</code>.
   *
   * @param encodingStyle SOAP encoding URI.
   *
   * @exception NoSuchEncodingException if unrecognized or
   *                               unsupported string is passed as
   *                               encoding style name.
   */
  public void setEncoding(String encodingStyle)
      throws NoSuchEncodingException;

  /**
   * Set the <code>Message</code> whose body will be serialized by user.
   *
   * @param msg the Message object
   *
   * @throws MessageCreatingException if the message has already been set.
   */
  public void setMessage(Message msg)
      throws MessageCreatingException;

  /**
   * Flushes and closes the output stream
   *
   * @exception IOException if there has been a previous IOException
   *                        when accessing the output stream.
   */
  public void flush()
      throws IOException;

  /**
   * Sets the <code>Message</code> <code>TokenWriter</code> to change
   * state into appropriate state (i.e. creating element etc.) before
   * using it.
   *
   * @param out - TokenWriter to be used.
   *
   * @throws MessageCreatingException if something goes wrong while
   *                                  changing to the new state.
   */
  public void setTokenWriter(TokenWriter out)
      throws MessageCreatingException;

  /**
   * Writes a primitive type token.
   *
   * @param name             name of the element.
   * @param type             type of primitive.
   * @param value            string representation of the value.
   * @param allowedPrefixes  prefixes allowed at the element.
   * @param encodingStyleURI URI of the encoding scheme used.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writePrimitive(QName name, QName type, String value, int[] allowedPrefixes, String encodingStyleURI)
      throws MessageCreatingException;

  /**
   * Writes an element with declared type.
   *
   * @param elem             element to be written.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeElement(Element elem)
      throws MessageCreatingException;

  /**
   * Writes a QName.
   *
   * @param name             name of the element.
   * @param type             type of primitive.
   * @param value            value to be written.
   * @param allowedPrefixes  prefixes to be used.
   * @param encodingStyleURI URI of the encoding scheme used.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeQName(QName name, QName type, QName value, int[] allowedPrefixes, String encodingStyleURI)
      throws MessageCreatingException;

  /**
   * Writes a structure start token. Structures are by default interpreted
   * to be single instances.
   *
   * @param name             name of the element.
   * @param type             type of primitive.
   * @param allowedPrefixes  prefixes allowed at the scope of the element.
   * @param encodingStyleURI URI of the encoding scheme used.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeStructureStart(QName name, QName type, int[] allowedPrefixes, String encodingStyleURI)
      throws MessageCreatingException;

  /**
   * Writes a structure end token.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeStructureEnd()
      throws MessageCreatingException;

  /**
   * Writes an array start token.
   *
   * @param name             name of the element.
   * @param arrayType        qName of the arrayType attribute.
   * @param sizes            array sizes.
   * @param allowedPrefixes  prefixes allowed at the element.
   * @param encodingStyleURI URI of the encoding scheme used.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeArrayStart(QName name, QName arrayType, int[] sizes, int[] allowedPrefixes, String encodingStyleURI)
      throws MessageCreatingException;

  /**
   * Writes an array end token.
   *
   * @exception MessageCreatingException if a serious error occurs.
   */
  public void writeArrayEnd()
      throws MessageCreatingException;

   /**
   * Writes an empty Tokenn with attribute href="#id.."
   * to indicate that current element is a reference.
   *
   * @param name             name of the element.
   * @param allowedPrefixes  prefixes allowed at the element.
   * @param id               id reference for this element.
   */
  public void writeReference(QName name, int[] allowedPrefixes, String id)
      throws MessageCreatingException;

  /**
   * Writes an soap reference element.
   *
   * @param namespaceURI     URI of the namespace this ref belongs to
   * @param localName        local name of the referenced element
   * @param name             name of the element.
   * @param allowedPrefixes  prefixes allowed at the element.
   * @param encodingStyleURI URI of the encoding scheme used.
   */
  public void writeSoapReference(String namespaceURI, String localName, QName name, int[] allowedPrefixes, String encodingStyleURI)
      throws MessageCreatingException;


  /**
   * Define prefix to be used to represent a given namespace URI.
   *
   * @param prefix           prefix to be used for a specific namespace
   * @param namespaceURI     namespace to be associated with a prefix
   */
  public void setPrefixForNamespace(String prefix, String namespaceURI)
      throws MessageCreatingException;

  /**
   * Used when a java value being serialized is null.
   *
   * @param name             name of the element.
   * @param allowedPrefixes  prefixes allowed at the element scope.
   */
  public void writeNil(QName name, int[] allowedPrefixes)
      throws MessageCreatingException;

  /**
   * Method used to pass initialization parameters
   * to the serializer fabric.
   *
   * @param parameters SerializerFactory initialization parameters
   */
  public void init(Configurable parameters);
}
