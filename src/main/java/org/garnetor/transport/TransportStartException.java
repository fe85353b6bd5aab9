package org.garnetor.transport;

import org.garnetor.util.WrappedException;

/**
 * Thrown when a transport can't be started or registered.
 */
public class TransportStartException extends WrappedException {

   public TransportStartException(String message) {
      super(message);
   }

   /**
    * Keeps the underlying failure as the cause, so callers catch one type.
    */
   public TransportStartException(Throwable cause) {
      super(cause);
   }

   public TransportStartException(String message, Throwable cause) {
      super(message, cause);
   }
}
