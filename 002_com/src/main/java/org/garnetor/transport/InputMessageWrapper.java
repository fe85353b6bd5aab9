package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Input message delegating the headers to a wrapped message and the body
 * to a wrapped stream (initially the wrapped message itself).
 */
public class InputMessageWrapper extends InputMessage {

   private InputMessage wrappedMessage;
   private InputStream wrappedStream;

   public InputMessageWrapper(InputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
      this.wrappedStream = wrappedMessage;
   }

   public InputMessage getWrappedMessage() {
      return wrappedMessage;
   }

   public void setWrappedMessage(InputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
   }

   public InputStream getWrappedStream() {
      return wrappedStream;
   }

   public void setWrappedStream(InputStream wrappedStream) {
      this.wrappedStream = wrappedStream;
   }

   public Set getHeaderNames() throws IOException {
      return wrappedMessage.getHeaderNames();
   }

   public String getStringHeader(String name) throws IOException {
      return wrappedMessage.getStringHeader(name);
   }

   public int getIntHeader(String name) throws IOException {
      return wrappedMessage.getIntHeader(name);
   }

   public long getDateHeader(String name) throws IOException {
      return wrappedMessage.getDateHeader(name);
   }

   public String getContentType() throws IOException {
      return wrappedMessage.getContentType();
   }

   public int getStatusCode() throws IOException {
      return wrappedMessage.getStatusCode();
   }

   public String getMultipartType() throws IOException {
      return wrappedMessage.getMultipartType();
   }

   public boolean nextPart() throws IOException {
      return wrappedMessage.nextPart();
   }

   public int read() throws IOException {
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
