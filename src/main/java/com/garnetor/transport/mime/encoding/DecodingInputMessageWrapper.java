package com.garnetor.transport.mime.encoding;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

/**
 * Abstract <code>DecodingInputMessageWrapper</code> - a superclass for the machanisms that know how to decode encoded
 * <code>InputMessage</code> and
 * read only the decoded content (accessed via <code>read()</code> methods) or use
 * <code>getWrappedMessage()</code> method to access data that still WILL be encoded when read from
 * this input stream/message.
 */
abstract public class DecodingInputMessageWrapper extends InputMessageWrapper {

    /**
   * Creates new <code>DecodingInputMessageWrapper</code> with one argument - <code>InputMessage</code>
   * that should be wrapped with an decoder.
   *
   * @param msg <code>InputMessage</code> to be wrapped
   */
  public DecodingInputMessageWrapper(InputMessage msg) {
    // Decoded reads come from the subclass; the wrapped message still yields encoded bytes.
    super(msg);
  }

  /**
   * Reads decoded data from decoder
   *
   * @param b Buffer to fill
   * @return the total number of bytes read into the buffer, or
   * <code>-1</code> is there is no more data because the end of
   * the stream has been reached.
   * @throws java.io.IOException If the first byte cannot be read for any reason
   *                             other than the end of the file, if the input stream has been closed, or
   *                             if some other I/O error occurs.
   * @throws NullPointerException If <code>b</code> is <code>null</code>.
   */
  public abstract int read(byte b[]) throws IOException;

  /**
   * Reads some number of bytes, decodes them and
   * stores them into the buffer array <code>b</code>. The number
   * of bytes actually read is returned as an integer and may be smaller
   * then <code>len</code>
   *
   * @param b the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes read.
   * @return the total number of bytes read into the buffer, or
   * <code>-1</code> is there is no more data because the end of
   * the stream has been reached.
   * @throws java.io.IOException If the first byte cannot be read for any reason
   *                             other than the end of the file, if the input stream has been closed, or
   *                             if some other I/O error occurs.
   * @throws NullPointerException If <code>b</code> is <code>null</code>.
   * @throws IndexOutOfBoundsException If <code>off</code> is negative,
   * <code>len</code> is negative, or <code>len</code> is greater than
   * <code>b.length - off</code>
   */
  public abstract int read(byte b[], int off, int len) throws IOException;

  /**
   * Reads the next byte of data from the contained input stream.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the
   * stream is reached.
   * @throws java.io.IOException if an I/O error occurs.
   * @see java.io.InputStream#read()
   */
  public abstract int read() throws IOException;

  /**
   * Closes this input message. Override this method and perform some clean-up.
   */
  public void close() throws IOException {
  }
}
