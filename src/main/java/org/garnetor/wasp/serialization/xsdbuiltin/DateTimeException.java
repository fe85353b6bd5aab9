/*
 * Checked exception for date and time values that fail validation or text that does not parse.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

public class DateTimeException extends Exception
{

   public DateTimeException()
   {
   }

   public DateTimeException(String reason)
   {
      super(reason);
   }

}
