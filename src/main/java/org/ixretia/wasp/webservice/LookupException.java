package org.ixretia.wasp.webservice;

import org.garnetor.util.WrappedException;

/**
 * Thrown when a service client cannot be looked up.
 */
public class LookupException extends WrappedException {

   public LookupException(String message) {
      super(message);
   }

   public LookupException(Throwable reason) {
      super(reason);
   }

   /**
    * Use this form to keep both a message and the underlying cause.
    */
   public LookupException(String message, Throwable reason) {
      super(message, reason);
   }
}
