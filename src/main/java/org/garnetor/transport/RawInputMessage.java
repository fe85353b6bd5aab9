package org.garnetor.transport;

import com.garnetor.transport.util.Headers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input message reading its body from a wrapped stream.
 * Subclasses supply the status code and string headers; unless overridden the
 * typed headers are derived from them and the message has a single part.
 */
public abstract class RawInputMessage extends InputMessage {

   private InputStream wrappedStream;

   public RawInputMessage(InputStream wrappedStream) {
      this.wrappedStream = wrappedStream;
   }

   public InputStream getWrappedStream() {
      return wrappedStream;
   }

   public void setWrappedStream(InputStream wrappedStream) {
      // Later reads go to the new stream. The old one is neither closed nor drained here.
      this.wrappedStream = wrappedStream;
   }

   /** @return the header as int, or -1 when it is absent */
   public int getIntHeader(String name) throws IOException {
      String value = getStringHeader(name);
      // Surrounding whitespace is trimmed, so " 42 " gives 42. A non-numeric value throws
      // NumberFormatException rather than returning -1.
      return value == null ? -1 : Integer.parseInt(value.trim());
   }

   /** @return the date header in milliseconds, or -1 when it is absent */
   public long getDateHeader(String name) throws IOException {
      return Headers.parseDate(getStringHeader(name));
   }

   public String getContentType() throws IOException {
      return getStringHeader("Content-Type");
   }

   public String getMultipartType() throws IOException {
      // null means the message is not multipart.
      return null;
   }

   public boolean nextPart() throws IOException {
      return false;
   }

   public int read() throws IOException {
      // Every stream call, mark and reset included, goes straight to the wrapped stream, so mark
      // support and end of data are the wrapped stream's.
      return wrappedStream.read();
   }

   public int read(byte[] b) throws IOException {
      return wrappedStream.read(b);
   }

   public int read(byte[] b, int off, int len) throws IOException {
      return wrappedStream.read(b, off, len);
   }

   public long skip(long n) throws IOException {
      return wrappedStream.skip(n);
   }

   public int available() throws IOException {
      return wrappedStream.available();
   }

   public void close() throws IOException {
      wrappedStream.close();
   }

   public void mark(int readlimit) {
      wrappedStream.mark(readlimit);
   }

   public void reset() throws IOException {
      wrappedStream.reset();
   }

   public boolean markSupported() {
      return wrappedStream.markSupported();
   }
}
