/*
 * Output message that forwards status, header and multipart calls to a wrapped message and writes
 * the body through the inherited stream, which starts out as that same message. Headers and body
 * can be pointed at different targets independently.
 */
package org.garnetor.transport;

import java.io.IOException;

/**
 * Output message delegating the headers and parts to a wrapped message and the body
 * to the wrapped stream (initially the wrapped message itself).
 */
public class OutputMessageWrapper extends RawOutputMessage {

   private OutputMessage wrappedMessage;

   public OutputMessageWrapper(OutputMessage wrappedMessage) {
      super(wrappedMessage);
      this.wrappedMessage = wrappedMessage;
   }

   public OutputMessage getWrappedMessage() {
      return wrappedMessage;
   }

   /**
    * Redirects only the header and part calls; body writes still go to the superclass stream until
    * setWrappedStream changes it.
    */
   public void setWrappedMessage(OutputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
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

   /**
    * Sets this wrapper's own flag and the wrapped message's, so either one reports the message as
    * incomplete.
    */
   public void setCorrupted() {
      super.setCorrupted();
      wrappedMessage.setCorrupted();
   }
}
