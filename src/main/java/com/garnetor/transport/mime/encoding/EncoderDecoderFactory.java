package com.garnetor.transport.mime.encoding;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;

/**
 * Factory class for creating message wrappers and thus various encoding/decoding machanisms.
 * In sofar only <code>Base64Encoding</code>, <code>QuotedPrintableEncoding</code> and an identity encoding
 * are implemented.
 */
public final class EncoderDecoderFactory {

  /**
   * Only static factory methods; no instances.
   */
  private EncoderDecoderFactory() {}

  /**
   * Creates and returns a new instance of encoding <code>OutputMessageWrapper</code>.
   *
   * @param encoding The type of the encoding to be used
   * @param msg      <code>OutputMessage</code> that will be wrapped with an encoder
   * @throws NullPointerException if arguments are null
   */
  public static EncodingOutputMessageWrapper newEncodingStream(ContentTransferEncoding encoding,
                                                               OutputMessage msg) {
    // Encodings are compared by identity, which holds because ContentTransferEncoding has only its
    // fixed constants.
    if (encoding == null || msg == null) throw new NullPointerException();

    if (encoding == ContentTransferEncoding.ENC_BASE64) {
      return new Base64Encoding.OutputMessageWrapper(msg);
    }
    if (encoding == ContentTransferEncoding.ENC_QUOTED_PRINTABLE) {
      return new QuotedPrintableEncoding.OutputMessageWrapper(msg);
    }
    // Binary, 7bit and 8bit all pass bytes through unchanged.
    return new IdentityEncodingOutputMessage(msg);
  }


  // Decorates a MessageWrapper implementing an identity function
  private static class IdentityEncodingOutputMessage extends EncodingOutputMessageWrapper {
    public IdentityEncodingOutputMessage(OutputMessage msg) {
      super(msg);
    }

    public void write(int b) throws IOException {
      getWrappedMessage().write(b);
    }

    public void write(byte b[]) throws IOException {
      getWrappedMessage().write(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
      getWrappedMessage().write(b, off, len);
    }

  }

  /**
   * Creates and returns a new instance of decoding <code>InputMessageWrapper</code>.
   *
   * @param encoding The type of the encoding to be used
   * @param msg      <code>InputMessage</code> that will be wrapped with an decoder
   * @throws NullPointerException if arguments are null
   */
  public static DecodingInputMessageWrapper newDecodingStream(ContentTransferEncoding encoding, InputMessage msg) {
    if (encoding == null || msg == null) {
      throw new NullPointerException();
    }

    if (encoding == ContentTransferEncoding.ENC_BASE64) {
      return new Base64Encoding.InputMessageWrapper(msg);
    }
    if (encoding == ContentTransferEncoding.ENC_QUOTED_PRINTABLE) {
      return new QuotedPrintableEncoding.InputMessageWrapper(msg);
    }
    // Non-transforming encodings read bytes as they are from the wrapped stream.
    return new IdentityEncodingInputMessage(msg);
  }

  // Decorates a MessageWrapper implementing an identity function
  private static class IdentityEncodingInputMessage extends DecodingInputMessageWrapper {
    public IdentityEncodingInputMessage(InputMessage msg) {
      super(msg);
    }

    public int read(byte b[]) throws IOException {
      // Reads the wrapped stream directly, with no decoding.
      return getWrappedStream().read(b);
    }

    public int read(byte b[], int off, int len) throws IOException {
      return getWrappedStream().read(b, off, len);
    }

    public int read() throws IOException {
      return getWrappedStream().read();
    }
  }
}
