package org.garnetor.xmlrpc;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * An object of this interface represents a complete XML-RPC message.
 * Its location in pipeline could be in case of a client - when it is
 * returned to it by the networking layer (for effectively-incoming messages),
 * respectively - created by a client or a wrapper and then
 * sent to the networking layer (for effectively-outcoming messages).
 * In case of a server - when this is an incoming message it is deserialized
 * from the input stream of a connection accepted by a wrapper, working
 * under the supervision of the network daemon; outgoing messages are
 * serialized and sent to the raw output stream, after which they
 * flow to the network daemon.
 *
 * @see MessagePart
 */
public interface Message
{
  /** Locates loose headers */
  public final static int LOC_ENVELOPE = 0;

  /** Locates a header */
  public final static int LOC_HEADER = 1;

  /** Locates a body part */
  public final static int LOC_BODY = 2;

  /**
   * Returns the number of headers within the SOAP:Header element.
   *
   * @return an integer indicating the number of headers in this Message
   */
  public int getHeaderCount();

  /**
   * Retrieves a header entry at a specified index in this message.
   *
   * @param index - the index of the desired header
   * @return the header object at the specified index in the Header
   *         in the SOAPEnvelope.
   */
  public Tokenizer getHeader(int index);

  /**
   * Retrieves a named header entry from this message.
   *
   * @param name - the name of the desired header
   * @return the header object with the specified name, or
   *         null if there is no such header in the message
   */
  public Tokenizer getHeader(QName name)
      throws MultipleHeadersException;

  /**
   * Returns the <code>MessagePart</code> representing the header with
   * specified index.
   *
   * @param index - the zero-based index of the desred header
   *
   * @return a <code>MessagePart</code> representing the header with
   *         specified index or <code>Null</code> if the there is no header with
   *         such index.
   */
  public MessagePart getHeaderAsPart(int index);

  /**
   * Returns the <code>MessagePart</code> representing the header with
   * specified name.
   *
   * @param name - the name of the desired header
   *
   * @return a <code>MessagePart</code> representing a header
   *         with the specified name.
   *
   * @throws MultipleHeadersException when there are multiple headers
   *         with the same qualified name.
   */
  public MessagePart getHeaderAsPart(QName name)
      throws MultipleHeadersException;

  /**
   * Returns <code>String</code> representation of the header with
   * specified index.
   * Please note that method <code>initInput()</code> should be called
   * for this message before this method could be succesfully called.
   *
   * @param index - the zero-based index of the desred header
   *
   * @return a <code>String</code> representation of the header with
   *         specified index.
   *
   * @throws MessageProcessingException if reading of the Tokenizer fails.
   */
  public String getHeaderAsString(int index)
      throws MessageProcessingException;

  /**
   * Returns <code>String</code> representation of the header with
   * specified name.
   * Please note that method <code>initInput()</code> should be called
   * for this message before this method could be succesfully called.
   *
   * @param name - the name of the desired header
   *
   * @return a <code>String</code> representation of the header with
   * specified name.
   *
   * @exception MessageProcessingException
   * @exception MultipleHeadersException
   */
  public String getHeaderAsString(QName name)
      throws MessageProcessingException,
             MultipleHeadersException;

  /**
   * Adds a header object with the specified Tokenizer to this message. The
   * header is added after all the existing headers.
   * Please note that method <code>initOutput()</code> or
   * <code>Fault creatFault()</code> should be called
   * for this message before this method could be succesfully called.
   *
   * @param header - a Tokenizer object of the header
   *
   * @exception TokenizerException - if there was a problem reading
   *            data from Tokenizer or creating new token on TokenWriter.
   *
   * @exception IOException - if underlying connection throws IOException.
   *
   * @exception MessageProcessingException - if this method is called when
   *            <code>initOutput()</code> or <code>Fault createFault()</code>
   *            was  not called previously for this Message.
   */
  public void addHeader(Tokenizer header)
      throws TokenizerException,
      		  IOException,
               MessageProcessingException;

  /**
   * Adds a header object with the specified Tokenizer to this message. The
   * header is added at specified position. Position is the index of the
   * header in this message counting from '0'.
   *
   * Please note that method <code>initOutput()</code> or
   * <code>Fault createFault()</code> should be called
   * for this message before this method could be succesfully called.
   *
   * @param header      a Tokenizer object of the header
   *
   * @param position    the position in the list of headers at
   *                    which the new header is to be added
   *
   * @exception TokenizerException - if there was a problem reading
   *            data from Tokenizer or creating new token on TokenWriter.
   *
   * @exception IOException - if underlying connection throws IOException.
   *
   * @exception MessageProcessingException - if this method is called when
   *            <code>initOutput()</code> or <code>Fault createFault()</code>
   *            was  not called previously for this Message.
   */
  public void addHeader(Tokenizer header, int position)
      throws TokenizerException,
             IOException,
             MessageProcessingException;

  /**
   * Adds a header object with the specified Tokenizer to this message. The
   * header is added after all the existing headers.
   *
   * @param name - the name of the header
   *
   * @param attributes - the header's attributes
   *
   * @param header - a Tokenizer representing the header
   *
   * @exception IOException if underlying connection throws IOException
   */
  public void addHeader(QName name, Map attributes, Tokenizer header)
      throws IOException;

  /**
   * Adds a header object with the specified Tokenizer to this message. The
   * header is added at the specified position.
   * Position is the index of the
   * header in this message counting from '0'.
   *
   * @param name - the name of the header
   *
   * @param attributes - the header's attributes
   *
   * @param header - a Tokenizer representing the header
   *
   * @param position the position in the list of headers at
   *        which the new header is to be added
   *
   * @exception IOException if underlying connection throws IOException
   */
  public void addHeader(QName name, Map attributes, Tokenizer header, int position)
      throws IOException;

  /**
   * Adds a header object with the specified string value to this message.
   * The header is added after all the existing headers.
   *
   * @param name - the name of the header
   *
   * @param attributes - the header's attributes
   *
   * @param value - a string representing the header content
   *
   * @exception IOException if underlying connection throws IOException
   */
  public void addHeader(QName name, Map attributes, String value)
      throws IOException;

  /**
   * Adds a header object with the specified string value to this message.
   * The header is added at the specified position.
   * Position is the index of the
   * header in this message counting from '0'.
   *
   * @param name - the name of the header
   *
   * @param attributes - the header's attributes
   *
   * @param value - a string representing the header content
   *
   * @param position the position in the list of headers at
   *        which the new header is to be added
   *
   * @exception IOException if underlying connection throws IOException
   */
  public void addHeader(QName name, Map attributes, String value, int position)
      throws IOException;

  /**
   * Removes a header entry at a specified index in this message.
   *
   * @param index - the index of the header to be removed
   *
   * @throws IndexOutOfBoundsException if the index is out of range
   *         (index < 0 || index >= getHeaderCount())
   */
  public void removeHeader(int index);

  /**
   * Removes a named header entry from this message.
   *
   * @param name - the name of the header
   *
   * @throws NoSuchElementException when there is no header with the
   *         specified name.
   *
   * @throws MultipleHeadersException when there are multiple headers
   *         with the same qualified name.
   */
  public void removeHeader(QName name)
      throws MultipleHeadersException;

  /**
   * Returns the Body of the incoming <code>Message</code>.
   * This method should be called by an endpoint. Please note
   * that this method is different from createBody() in the context
   * that it returns part encoding only when it is used by the endpoint
   * at server side.
   *
   * @return body as <code>MessagePart</code> object.
   *
   * @exception MessageProcessingException
   */
  public MessagePart getBody()
      throws MessageProcessingException;

  /**
   * Initializes the message input. This method should be called only
   * after all required headers were successfully added/parsed for this
   * Message.
   *
   * @exception IOException
   * @exception MessageProcessingException
   */
  public void initInput()
      throws IOException, MessageProcessingException;

  /**
   * Initializes output for this <code>Message</code>. This methods
   * should be called only after successful invocation of
   * Fault getFault() on the incoming Message and all
   * required headers were successfully added to this Message.
   * This method calls <code>initOuput(boolean deflate)</code>
   * with <code>false</code> as parameter (no compression by default).
   *
   * @exception IOException if connection throws one when accessed.
   */
  public void initOutput()
      throws IOException;

  /**
   * Initializes output for this <code>Message</code>. This methods
   * should be called only after successful invocation of
   * Fault getFault() on the incoming Message and all
   * required headers were successfully added to this Message.
   *
   * @param deflate if <code>true</code> deflate compression is used
   *
   * @exception IOException if connection throws one when accessed.
   */
  public void initOutput(boolean deflate)
      throws IOException;

  /**
   * Initializes output for this <code>Message</code> which indicates
   * that this message holds a fault. This methods
   * should be called only after successful invocation of
   * Fault getFault() on the incoming Message.
   * This method calls <code>initOuput(boolean deflate)</code>
   * with <code>false</code> as parameter (no compression by default).
   *
   * @exception IOException if endpoint validation of input
   *            message fails.
   */
  public void initFault()
      throws IOException;

  /**
   * Same as initFault() except that deflate compression of
   * SOAP envelope is performed if <code>deflate</code> is
   * true.
   *
   * @param deflate if <code>true</code> deflate compression is used.
   *
   * @exception IOException if endpoint validation of input
   *                              message fails.
   */
  public void initFault(boolean deflate)
      throws IOException;

  /**
   * Creates a new concrete <code>MessagePart</code> object
   * and associates it with this <code>Message</code>.
   * This method should be called to create new object
   * representing the body of a <code>Message</code> to be sent.
   *
   * @return the newly created <code>MessagePart</code> object
   *
   * @throws IOException if endpoint validation of input
   *         message fails.
   */
  public MessagePart createBody()
      throws IOException;

  /**
   * Creates a new concrete MessagePart object with an
   * input Tokenizer. Tokenizer specified as a parameter
   * will be used as representation of the body. Returned
   * MessagePart object is not associated with this Message
   * as body facing the input.
   *
   * @param in  Tokenizer serving as representation for the body.
   *
   * @returns newly created MessagePart object.
   *
   * @exception TokenizerException - if there was a problem reading
   *            data from Tokenizer.
   *
   * @exception IOException - if there was a problem by writing
   *            to underlying connection.
   *
   * @exception MessageProcessingException if a protocol error occured.
   */
  public MessagePart createBody(Tokenizer in)
      throws TokenizerException,
             IOException,
             MessageProcessingException;

  /**
   * Sends the message out. The message acts as a container for
   * body and headers that can located on different location in
   * then pipeline depending on the sequence of operations userd
   * (createBody(), addHeader(), addHeader(Tokenizer token),
   * initOutput(), send() if the message is built locally in the
   * user code), or it contains a body and headers that need to be kept
   * in place as these can come as serialized form right from the
   * network layer. This method makes an instance of this object
   * being managed as required and flushes it to the next step
   * in the pipeline. A copy of the Message object is not being
   * made - in this sense this is a true zero-copopying object.
   *
   * @exception IOException
   */
  public void send()
      throws IOException;

  /**
   * Returns the <code>Fault</code> associated with this <code>Message</code>.
   * If this <code>Message</code> does not have a <code>Fault</code>, this method
   * returns <code>null</code>. SOAP message can contain
   * at most one <code>Fault</code>.
   *
   * @return the <code>Fault</code> associated with this <code>Message</code>
   *         or <code>null</code> if this <code>Messag</code> doesn't have any
   *         <code>Faults</code>.
   *
   * @throws MessageProcessingException if a protocol error occured.
   */
  public Fault getFault()
      throws MessageProcessingException;

  /**
   * Checks if this message holds a fault.
   *
   * @return <code>true</code> if this message holds a fault,
   *         <code>false</code> otherwise.
   * @exception MessageProcessingException
   */
  public boolean isFault()
      throws MessageProcessingException;

  /**
   * Creates a new <code>Fault</code> for a <code>Message</code>.
   * After the <code>send()</code> method is
   * called, the <code>Fault</code> object is written to the output
   * stream as SOAP fault.
   *
   * @return a <code>Fault</code> object
   *
   * @throws IOException if connection throws one when accessed.
   */
  public Fault createFault()
      throws IOException;

  /**
   * Extracts element attribute's value (if exists)
   * of attribute with specified <code>QName</code> from specified
   * Tokenizer object and returns the value.
   *
   * @param attrName QName identifying the attribute whose
   *                 value is to be extracted
   * @param position position on which to cache this information
   *
   * @return value of the attribute at given position.
   */
  public String getElementAttribute(QName attrName, int position);

  /**
   * Set attribute of element at that should appear in the beginning
   * of the envelope
   *
   * @param attrName QName identifying the attribute to be set
   * @param value    value of the attrubute to be set,
   *                 if <code>null</code> is passed as value this
   *                 method shall cause no effects.
   * @param position position on which to get this information if
   *                 cached
   */
  public void setElementAttribute(QName attrName, String value, int position);

  /**
   * Retrieves the URI of a given prefix in scope for this
   * <code>Message</code> or <cod>null</code> if no namespace for
   * specified prefix is in scope.
   * Please note that a Tokenizer associated with this MessagePart
   * is required to support namespace awereness of the parser.
   *
   * @param prefix   prefix to lookup
   *
   * @param position position on which to get this information if
   *                 cached
   *
   * @return Namespace URI associated with the specified prefix or
   *         <code>null</code> if the prefix is not associated with any
   *         namespace.
   */
  public String getNamespace(String prefix, int position);

  /**
   * Associates a prefix with a namespace URI in a specified
   * scope.
   *
   * @param prefix          prefix to use
   *
   * @param namespaceURI    namespace URI to associate with the prefix
   *
   * @param position        posityion on which this information is to be
   *                        set. if <code>LOC_BODY</code> it is set at the
   *                        body Tokenizer
   */
  public void setNamespace(String prefix, String namespaceURI, int position);

  /**
   * Notifies this <code>Message</code> that the specified
   * <code>MessagePart</code> is unnecessary and should be released.
   *
   * @param msgPart - part to be released
   */
  public void releaseMessagePart(MessagePart msgPart);

  /**
   * Retruns the correct SOAP encoding style <code>QName</code> attribute.
   * This shall be namespace qualified encodingStyle attribute for SOAP
   * 1.2 or unqualified encodingStyle attribute for SOAP 1.1. Subclasses
   * should override this version if they don't migrat to SOAP 1.2.
   *
   * @return the SOAP encoding style <code>QName</code> attribute.
   */
  public QName getAttrQNameEncodingStyle();

  /**
   * Retruns the correct SOAP must understand <code>QName</code> attribute.
   * This shall return namespace qualified mustUndersatnd attribute for SOAP
   * 1.2 or unqualified mustUnderstand attribute for SOAP 1.1. Subclasses
   * should override this version if they don't migrat to SOAP 1.2.
   *
   * @return the SOAP must understand <code>QName</code> attribute.
   */
  public QName getAttrQNameMustUnderstand();

  /**
   * Returns the correct SOAP <code>QName</code> attribute for the SOAP
   * Role (for SOAP 1.2 envelopes) or the actor attrubute for SOAP
   * 1.1 messages.
   *
   * @return the SOAP Role <code>QName</code> attribute.
   */
  public QName getAttrQNameRole();
}
