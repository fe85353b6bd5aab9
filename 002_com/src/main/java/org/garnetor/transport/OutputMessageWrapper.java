package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output message delegating the headers to a wrapped message and the body
 * to a wrapped stream (initially the wrapped message itself).
 */
public class OutputMessageWrapper extends OutputMessage {

   private OutputMessage wrappedMessage;
   private OutputStream wrappedStream;

   public OutputMessageWrapper(OutputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
      this.wrappedStream = wrappedMessage;
   }

   public OutputMessage getWrappedMessage() {
      return wrappedMessage;
   }

   public void setWrappedMessage(OutputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
   }

   public OutputStream getWrappedStream() {
      return wrappedStream;
   }

   public void setWrappedStream(OutputStream wrappedStream) {
      this.wrappedStream = wrappedStream;
   }

   public void setStatusCode(int code) {
      wrappedMessage.setStatusCode(code);
   }

   public void setStringHeader(String name, String value) {
      wrappedMessage.setStringHeader(name, value);
   }

   public void setIntHeader(String name, int value) {
      wrappedMessage.setIntHeader(name, value);
   }

   public void setDateHeader(String name, long value) {
      wrappedMessage.setDateHeader(name, value);
   }

   public void setContentType(String contentType) {
      wrappedMessage.setContentType(contentType);
   }

   public void setMultipartType(String multipartType) throws IOException {
      wrappedMessage.setMultipartType(multipartType);
   }

   public void nextPart() throws IOException {
      wrappedMessage.nextPart();
   }

   public void setCorrupted() {
      super.setCorrupted();
      wrappedMessage.setCorrupted();
   }

   public void write(int b) throws IOException {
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
