package com.garnetor.soap;

/**
 * Exception to report SOAP VersionMismatch fault.
 *
 */
public final class VersionMismatchException extends RuntimeException {

   /**
    * Used when there is no extra reason to report.
    */
   public VersionMismatchException() {
      super("SOAP VersionMismatch");
   }

   public VersionMismatchException(String reason) {
      super(reason);
   }

}
