/*
 * Holds one lexical token as its type and raw text, with conversions of that text to an int or a
 * BigDecimal.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;

class DateTimeToken implements Serializable
{

   static final long serialVersionUID = -8497793255342514212L;

   /**
    * Empty unless a value is supplied, so calling toInt or toBigDecimal on such a token throws
    * NumberFormatException.
    */
   public String value = "";
   public DateTimeTokenType type;

   public DateTimeToken(DateTimeTokenType aType)
   {
      type = aType;
   }

   public DateTimeToken(DateTimeTokenType aType, String aValue)
   {
      type = aType;
      value = aValue;
   }

   public void setValue(String aValue)
   {
      value = aValue;
   }

   public int toInt() throws NumberFormatException
   {
      // Integer.valueOf parses the text, so "05" gives 5, and the result is unboxed.
      return Integer.valueOf(value);
   }

   public BigDecimal toBigDecimal() throws NumberFormatException
   {
      return new BigDecimal(value);
   }

   public String toString()
   {
      return value;
   }

}
