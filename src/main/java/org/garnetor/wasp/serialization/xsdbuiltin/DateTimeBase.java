/*
 * Shared state and helpers for the date and time types: an optional time zone, a negative flag,
 * conversion between zero-based and one-based months, and a default zone taken from the local
 * clock.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.util.Calendar;

public class DateTimeBase implements Serializable
{

   static final long serialVersionUID = 5250349884096025055L;
   protected TimeZone timeZone;
   protected boolean isNegative = false;

   protected DateTimeBase()
   {
   }

   protected DateTimeBase(TimeZone timeZone)
   {
      setParams(timeZone);
   }

   public TimeZone getTimeZone()
   {
      return timeZone;
   }

   public boolean hasNegativeValue()
   {
      return isNegative;
   }

   protected void setParams(TimeZone timeZone)
   {
      this.timeZone = timeZone;
   }


   /**
    * Converts a zero-based month to one-based, so 0 becomes 1; outputMonth reverses it.
    */
   protected int inputMonth(int month)
   {
      return month + 1;
   }

   protected int outputMonth(int month)
   {
      return month - 1;
   }


   protected void setDefaultTimeZone()
   {
      // The calendar is read at the current instant, so the default zone carries whatever
      // daylight-saving offset applies now; for example, 3600000 plus 3600000 ms gives 120
      // minutes.
      Calendar calendar = Calendar.getInstance();
      // local offset from UTC in minutes, including daylight saving
      int offset = ( calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET) ) / 60000;
      setParams( new TimeZone( offset ) );
   }


}
