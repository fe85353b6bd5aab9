package org.garnetor.wasp.types;

/**
 * This is a class used for asynchronous calls. An object of this class will be
 * injected in a servicehandler and used by the server application to return the
 * result and attachments.
 */
public interface AsyncReturn {

   /**
    * Finish the async service invocation.
    */
   public void finish();

   /**
    * Finish the async service invocation exceptionally.
    */
   public void throwException(Throwable codedException);

   /**
    * True once the invocation has been finished, whether by finish or by throwException.
    */
   public boolean isFinished();

}
