/*
 * Parses the text forms of dates, times, date-times, durations and partial dates. Each method
 * reads tokens from a TokenManager in a fixed expected order, then passes the numbers to the
 * target object's setParams. An optional leading minus and the optional duration parts are tested
 * with checkNextToken before they are consumed, and any trailing time zone is read by getTimeZone.
 * Every method wraps its work so that any exception, whether from token reading, number conversion
 * or the target's own validation, surfaces as a DateTimeException with the message "incorrect
 * format" and no cause.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.StringReader;
import java.math.BigDecimal;

class DateTimeParser
{

   public static void parseDate(String date, Date dateObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(date));

         boolean minusSign = false;

         // A leading minus marks a negative year; when it is absent, nothing is consumed.
         if (tokenManager.checkNextToken(DateTimeTokenType.MINUS_SIGN))
         {
            tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
            minusSign = true;
         }

         int year = tokenManager.getNextToken(DateTimeTokenType.YEAR).toInt();
         // Separator tokens are consumed and discarded only to keep the token position in step.
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int month = tokenManager.getNextToken(DateTimeTokenType.MONTH).toInt();
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int day = tokenManager.getNextToken(DateTimeTokenType.DAY).toInt();
         TimeZone timeZone = getTimeZone(tokenManager);
         
         // The month is lowered by one because setParams adds it back through inputMonth, so a
         // month token of 05 reaches setParams as 4 and is stored as 5.
         dateObj.setParams( year, month - 1, day, timeZone, minusSign);
      }
      catch (Exception e)
      {
         // The original exception is discarded, so callers cannot tell a malformed token from a
         // value that failed a range check.
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseTime(String time, Time timeObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(time));

         // A time has no sign or date part, so the text starts directly with the hour.
         int hour = tokenManager.getNextToken(DateTimeTokenType.HOUR).toInt();
         tokenManager.getNextToken(DateTimeTokenType.COLON);
         int min = tokenManager.getNextToken(DateTimeTokenType.MIN).toInt();
         tokenManager.getNextToken(DateTimeTokenType.COLON);
         // toBigDecimal keeps the fraction digits exactly as written.
         BigDecimal sec = tokenManager.getNextToken(DateTimeTokenType.SEC).toBigDecimal();
         TimeZone timeZone = getTimeZone(tokenManager);

         timeObj.setParams( hour, min, sec, timeZone);
      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseDateTime(String dateTime, DateTime dateTimeObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(dateTime));

         boolean minusSign = false;

         if (tokenManager.checkNextToken(DateTimeTokenType.MINUS_SIGN))
         {
            tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
            minusSign = true;
         }

         int year = tokenManager.getNextToken(DateTimeTokenType.YEAR).toInt();
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int month = tokenManager.getNextToken(DateTimeTokenType.MONTH).toInt();
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int day = tokenManager.getNextToken(DateTimeTokenType.DAY).toInt();

         // The date and time halves must be joined by the time separator token; only the sign and
         // the zone are optional.
         tokenManager.getNextToken(DateTimeTokenType.TIME_SEPARATOR);

         int hour = tokenManager.getNextToken(DateTimeTokenType.HOUR).toInt();
         tokenManager.getNextToken(DateTimeTokenType.COLON);
         int min = tokenManager.getNextToken(DateTimeTokenType.MIN).toInt();
         tokenManager.getNextToken(DateTimeTokenType.COLON);
         BigDecimal sec = tokenManager.getNextToken(DateTimeTokenType.SEC).toBigDecimal();
         TimeZone timeZone = getTimeZone(tokenManager);

         dateTimeObj.setParams( year, month - 1, day, hour, min, sec, timeZone, minusSign);
      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseGMonth(String gMonth, GMonth gMonthObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(gMonth));

         // The form begins with two minus signs where a year would be, and two more must follow
         // the month before any zone.
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int month = tokenManager.getNextToken(DateTimeTokenType.MONTH).toInt();
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         TimeZone timeZone = getTimeZone(tokenManager);

         gMonthObj.setParams(  month - 1, timeZone);
      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseGYear(String gYear, GYear gYearObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(gYear));

         boolean minusSign = false;

         if (tokenManager.checkNextToken(DateTimeTokenType.MINUS_SIGN))
         {
            tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
            minusSign = true;
         }

         int year = tokenManager.getNextToken(DateTimeTokenType.YEAR).toInt();
         TimeZone timeZone = getTimeZone(tokenManager);

         gYearObj.setParams(year, timeZone, minusSign);
      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseGYearMonth(String gYearMonth, GYearMonth gYearMonthObj) throws DateTimeException
   {
      try
      {
         TokenManager tokenManager = new TokenManager(new StringReader(gYearMonth));

         boolean minusSign = false;

         if (tokenManager.checkNextToken(DateTimeTokenType.MINUS_SIGN))
         {
            tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
            minusSign = true;
         }

         int year = tokenManager.getNextToken(DateTimeTokenType.YEAR).toInt();

         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int month = tokenManager.getNextToken(DateTimeTokenType.MONTH).toInt();

         TimeZone timeZone = getTimeZone(tokenManager);

         gYearMonthObj.setParams(year, month - 1, timeZone, minusSign);

      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseGDay(String gDay, GDay gDayObj) throws DateTimeException
   {
      try
      {

         TokenManager tokenManager = new TokenManager(new StringReader(gDay));

         // Three minus signs come before the day, and no month is read.
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int day = tokenManager.getNextToken(DateTimeTokenType.DAY).toInt();
         TimeZone timeZone = getTimeZone(tokenManager);

         // The day is passed unchanged; only month values get the minus-one adjustment.
         gDayObj.setParams(day, timeZone);

      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseGMonthDay(String gMonthDay, GMonthDay gMonthDayObj) throws DateTimeException
   {
      try
      {

         TokenManager tokenManager = new TokenManager(new StringReader(gMonthDay));

         // Two minus signs come before the month, and one more separates it from the day.
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int month = tokenManager.getNextToken(DateTimeTokenType.MONTH).toInt();

         tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
         int day = tokenManager.getNextToken(DateTimeTokenType.DAY).toInt();

         TimeZone timeZone = getTimeZone(tokenManager);

         gMonthDayObj.setParams(month - 1, day, timeZone);

      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   public static void parseDuration(String duration, Duration durationObj) throws DateTimeException
   {
      try
      {

         TokenManager tokenManager = new TokenManager(new StringReader(duration));


         boolean minusSign = false;
         if (tokenManager.checkNextToken(DateTimeTokenType.MINUS_SIGN))
         {
            tokenManager.getNextToken(DateTimeTokenType.MINUS_SIGN);
            minusSign = true;
         }

         // The duration designator is required even when every part is absent; each later part is
         // read only if its token comes next, in year, month, day order.
         tokenManager.getNextToken(DateTimeTokenType.DURATION_DESIGN);

         int year = 0;
         if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_YEAR))
         {
            year = tokenManager.getNextToken(DateTimeTokenType.DURATION_YEAR).toInt();
         }

         int month = 0;
         if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_MONTH))
         {
            month = tokenManager.getNextToken(DateTimeTokenType.DURATION_MONTH).toInt();
         }

         int day = 0;
         if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_DAY))
         {
            day = tokenManager.getNextToken(DateTimeTokenType.DURATION_DAY).toInt();
         }


         int hour = 0;
         int min = 0;
         // Missing parts stay zero: a sign, designator, 1 year, 2 days, separator and 3 hours give
         // year 1, month 0, day 2, hour 3, min 0 and sec 0, with minusSign true.
         BigDecimal sec = new BigDecimal("0");

         // Hours, minutes and seconds are looked for only after a time separator; without one they
         // all stay zero.
         if (tokenManager.checkNextToken(DateTimeTokenType.TIME_SEPARATOR))
         {
            tokenManager.getNextToken(DateTimeTokenType.TIME_SEPARATOR);

            if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_HOUR))
            {
               hour = tokenManager.getNextToken(DateTimeTokenType.DURATION_HOUR).toInt();
            }

            if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_MIN))
            {
               min = tokenManager.getNextToken(DateTimeTokenType.DURATION_MIN).toInt();
            }

            if (tokenManager.checkNextToken(DateTimeTokenType.DURATION_SEC))
            {
               sec = tokenManager.getNextToken(DateTimeTokenType.DURATION_SEC).toBigDecimal();
            }
         }

         // Unlike in the date forms, the month here is a count, so it reaches setParams without
         // the minus-one adjustment.
         durationObj.setParams( year, month, day, hour, min, sec, minusSign);
      }
      catch (Exception e)
      {
         throw new DateTimeException("incorrect format");
      }
   }

   /**
    * Reads an optional zone after the main value. It returns null when no tokens remain and a zero
    * offset for the UTC token; otherwise it expects a sign, hour, colon and minute. Any missing
    * piece along that path returns null instead of failing, so a partial zone yields no zone, and
    * tokens after the zone are not examined.
    */
   private static TimeZone getTimeZone(TokenManager tokenManager) throws Exception
   {

      if (!tokenManager.hasNextToken())
      {
         return null;
      }

      // The UTC token is only checked here, not consumed, before the method returns.
      if (tokenManager.checkNextToken(DateTimeTokenType.UTC_TIMEZONE))
      {
         return new TimeZone(0, 0);
      }

      if (!tokenManager.checkNextToken(DateTimeTokenType.PLUSMINUS_SIGN))
      {
         return null;
      }

      DateTimeToken sign = tokenManager.getNextToken(DateTimeTokenType.PLUSMINUS_SIGN);

      if (!tokenManager.checkNextToken(DateTimeTokenType.HOUR))
      {
         return null;
      }

      DateTimeToken hour = tokenManager.getNextToken(DateTimeTokenType.HOUR);

      if (!tokenManager.checkNextToken(DateTimeTokenType.COLON))
      {
         return null;
      }

      tokenManager.getNextToken(DateTimeTokenType.COLON);

      if (!tokenManager.checkNextToken(DateTimeTokenType.MIN))
      {
         return null;
      }

      DateTimeToken min = tokenManager.getNextToken(DateTimeTokenType.MIN);

      int h = hour.toInt();
      int m = min.toInt();

      // The sign applies to both parts, so -05:30 becomes TimeZone(-5, -30) and +05:30 becomes
      // TimeZone(5, 30).
      if (sign.toString().equals("-"))
      {
         h = -h;
         m = -m;
      }

      return new TimeZone(h, m);
   }

}
