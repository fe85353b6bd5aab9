package com.garnetor.soap;

/**
 * Thrown when the root element of a SOAP document is not an Envelope.
 */
public final class RootNotEnvelopeException extends RuntimeException {

   /**
    * Unchecked, so callers need not declare it. The offending root name is appended to the message
    * text.
    */
   public RootNotEnvelopeException(String rootName) {
      super("Root element of the SOAP message is not Envelope: " + rootName);
   }
}
