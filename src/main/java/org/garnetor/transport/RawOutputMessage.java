package org.garnetor.transport;

import com.garnetor.transport.util.Headers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output message writing its body to a wrapped stream.
 * Subclasses supply the status code and string header setters; unless
 * overridden the typed headers go through setStringHeader and the message has
 * a single part.
 */
public abstract class RawOutputMessage extends OutputMessage {

   private OutputStream wrappedStream;

   public RawOutputMessage(OutputStream wrappedStream) {
      this.wrappedStream = wrappedStream;
   }

   public OutputStream getWrappedStream() {
      return wrappedStream;
   }

   public void setWrappedStream(OutputStream wrappedStream) {
      // Later writes go to the new stream. The old one is neither flushed nor closed here.
      this.wrappedStream = wrappedStream;
   }

   public void setIntHeader(String name, int value) {
      // Typed headers reach the subclass only as strings, so a subclass that overrides
      // setStringHeader handles them too.
      setStringHeader(name, Integer.toString(value));
   }

   public void setDateHeader(String name, long value) {
      setStringHeader(name, Headers.createDate(value));
   }

   public void setContentType(String contentType) {
      setStringHeader("Content-Type", contentType);
   }

   /** A raw message has one part; the multipart wrappers (mime, dime) build parts over it. */
   public void setMultipartType(String multipartType) throws IOException {
   }

   /**
    * Does nothing, so calling it on a single-part message has no effect.
    */
   public void nextPart() throws IOException {
   }

   public void write(int b) throws IOException {
      // No buffering happens here. flush and close also go straight to the wrapped stream.
      wrappedStream.write(b);
   }

   public void write(byte[] b) throws IOException {
      wrappedStream.write(b);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      wrappedStream.write(b, off, len);
   }

   public void flush() throws IOException {
      wrappedStream.flush();
   }

   public void close() throws IOException {
      wrappedStream.close();
   }
}
