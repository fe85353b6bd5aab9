/*
 * Input message that forwards every header, status and part call to a wrapped message, while body
 * bytes are read through the inherited stream, which the constructor sets to that same message.
 * The two targets are held separately, so replacing one leaves the other unchanged.
 */
package org.garnetor.transport;

import java.io.IOException;
import java.util.Set;

/**
 * Input message delegating the headers and parts to a wrapped message and the body
 * to the wrapped stream (initially the wrapped message itself).
 */
public class InputMessageWrapper extends RawInputMessage {

   /**
    * Source of headers, status and parts; not the stream the body is read from.
    */
   private InputMessage wrappedMessage;

   public InputMessageWrapper(InputMessage wrappedMessage) {
      super(wrappedMessage);
      this.wrappedMessage = wrappedMessage;
   }

   public InputMessage getWrappedMessage() {
      return wrappedMessage;
   }

   /**
    * Changes only where headers and parts come from; body reads keep going to the stream the
    * superclass holds until setWrappedStream replaces it too.
    */
   public void setWrappedMessage(InputMessage wrappedMessage) {
      this.wrappedMessage = wrappedMessage;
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
}
