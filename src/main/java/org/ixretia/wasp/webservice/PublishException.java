package org.ixretia.wasp.webservice;

import org.garnetor.util.WrappedException;

/**
 * Thrown when publishing or unpublishing of a service endpoint fails.
 */
public class PublishException extends WrappedException {

   public PublishException(String message) {
      super(message);
   }

   public PublishException(Throwable reason) {
      super(reason);
   }

   /**
    * Use this form to keep both a message and the underlying cause of the failure.
    */
   public PublishException(String message, Throwable reason) {
      super(message, reason);
   }
}
