package org.ixretia.wasp.policy;

import org.garnetor.util.WrappedException;

/**
 * Thrown when a policy, a policy element or an attachment cannot be read or built.
 */
public class PolicyException extends WrappedException {

   /**
    * A failure that has a message but no underlying cause.
    */
   public PolicyException(String message) {
      super(message);
   }

   public PolicyException(Throwable reason) {
      super(reason);
   }

   public PolicyException(String message, Throwable reason) {
      super(message, reason);
   }
}
