/*
 * Checked exception that header processors throw, with or without a message.
 */
package org.garnetor.xmlrpc.header;

public class HeaderProcessingException extends java.lang.Exception
{
   public HeaderProcessingException() {
      super();
   }
   public HeaderProcessingException(String msg) {
      super(msg);
   }
}
