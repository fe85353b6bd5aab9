package com.garnetor.transport.mime.encoding;

import java.io.IOException;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;

/**
 * Abstract <code>EncodingOutputMessageWrapper</code> - a superclass for the machanisms that know how to encode any stream
 * given as a parameter to either <code>write(byte[])</code> or <code>write(byte[] buff, int off, int len)</code>
 * methods.
 */
public abstract class EncodingOutputMessageWrapper extends OutputMessageWrapper {

    /**
   * Creates new <code>EncodingOutputMessageWrapper</code> with one argument - <code>OutputMessage</code>
   * that should be wrapped with an encoder.
   *
   * @param msg <code>OutputMessage</code> to be wrapped with encoders/decoders
   */
  public EncodingOutputMessageWrapper(OutputMessage msg) {
    // Subclasses may buffer bytes until close, so close must be called to emit them.
    super(msg);
  }

  /**
   * Writes one byte (0..255) to the encoding output stream.
   * Depending on implementation it might or might not write encoded values to the underliging stream.
   *
   * @param b a <code>int</code> that should be encoded then written to the encoding stream
   * @throws java.io.IOException if an I/O error occurs.
   */
  public abstract void write(int b)
      throws IOException;

  /**
   * Writes some specific number of bytes
   * to the encoding output stream.
   * Depending on implementation it might or might not write encoded values to the underliging stream.
   *
   * @param b bytes that should be encoded then written to the encoding stream
   * @throws java.io.IOException if an I/O error occurs.
   */
  public abstract void write(byte[] b)
      throws IOException;

  /**
   * Writes some specific number of bytes
   * to the encoding output stream.
   * Depending on implementation it might or might not write encoded values to the underliging stream.
   *
   * @param b    bytes that should be read then encoded and then written to the encoding stream via this wrapper
   * @param off  offset where to find the first byte to encode
   * @param len  number of bytes that will be read from <code>b</code> array in order to encode them
   * @throws java.io.IOException if an I/O error occurs.
   */
  public abstract void write(byte[] b, int off, int len)
      throws IOException;

  /**
   * This function closes this <code>EncodingStream</code>
   * Depending on implementation it might or might not execute write() method for the remaining bytes.
   *
   * @throws java.io.IOException if an I/O error occurs.
   */
  public void close()
      throws IOException {
  }

}
