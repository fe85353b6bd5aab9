/*
 * Holds a date and a time of day, with seconds kept as a BigDecimal, plus the optional zone and
 * negative flag. It is built the same three ways as Date: from explicit fields, from
 * DateTimeParser.parseDateTime, or from a java.util.Date read in a zone built from the local
 * offset. The month is stored one-based and exposed zero-based through getMonth. toJavaUtilDate
 * splits the seconds into whole seconds and milliseconds, and toString builds the text form from
 * the stored fields.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTime extends DateTimeBase implements Serializable
{

   static final long serialVersionUID = 5257946622307480648L;

   private int year;
   private int month;
   private int day;
   private int hour;
   private int min;
   /**
    * Seconds with their fraction, for example 7.250; when converting to java.util.Date, any digits
    * beyond milliseconds are dropped.
    */
   private BigDecimal sec;

   public DateTime(int year, int month, int day, int hour, int min, BigDecimal sec, TimeZone timeZone, boolean isNegative) throws DateTimeException
   {
      setParams(year, month, day, hour, min, sec, timeZone, isNegative);
   }

   public DateTime(String dateTime) throws DateTimeException
   {
      DateTimeParser.parseDateTime(dateTime, this);
   }

   public DateTime(java.util.Date time)
   {
      setParams(time);
   }

   public void setParams(int year, int month, int day, int hour, int min, BigDecimal sec, TimeZone timeZone, boolean isNegative) throws DateTimeException
   {
      super.setParams(timeZone);
      this.year = year;
      this.month = inputMonth(month);
      this.day = day;
      this.hour = hour;
      this.min = min;
      this.sec = sec;
      this.isNegative = isNegative;
      // The date is checked first and then the time, with seconds truncated by intValue, so 59.9
      // is checked as 59; both checks run only after every field has been stored.
      if (!DateTimeUtil.isDateValid(year, this.month, day))
         throw new DateTimeException();
      if (!DateTimeUtil.isTimeValid(hour, min, sec.intValue()))
         throw new DateTimeException();
   }

   public void setParams(java.util.Date time)
   {
      super.setDefaultTimeZone();
      Calendar calendar = Calendar.getInstance(super.getTimeZone().toJavaUtilTimeZone());
      calendar.setTime(time);
      year = calendar.get(Calendar.YEAR);
      month = inputMonth(calendar.get(Calendar.MONTH));
      day = calendar.get(Calendar.DAY_OF_MONTH);
      hour = calendar.get(Calendar.HOUR_OF_DAY);
      min = calendar.get(Calendar.MINUTE);
      // Whole seconds and milliseconds are combined into one count: 7 s and 250 ms give 7250,
      // which movePointLeft(3) turns into 7.250.
      int millis = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
      sec = new BigDecimal((double)millis).movePointLeft(3);
   }

   public java.util.Date toJavaUtilDate(){
      java.util.TimeZone juTimeZone;
      if (timeZone != null)
         juTimeZone = timeZone.toJavaUtilTimeZone();
      else
         juTimeZone = java.util.TimeZone.getTimeZone("GMT+00:00");

      GregorianCalendar calendar = new GregorianCalendar(juTimeZone);

      calendar.set(year, outputMonth(month), day, hour, min, sec.intValue());
      // The millisecond part comes from the fraction: 12.345 becomes 12345, and % 1000 leaves 345,
      // so any digits past the third are truncated.
      int mSec = sec.movePointRight(3).intValue() % 1000;
      calendar.set(Calendar.MILLISECOND, mSec);
      if (isNegative)
         calendar.set(Calendar.ERA, GregorianCalendar.BC);
      else
         calendar.set(Calendar.ERA, GregorianCalendar.AD);
      return calendar.getTime();
   }

   public String toString()
   {
      String yearStr = DateTimeUtil.toFourDigitStr(year);
      String monthStr = DateTimeUtil.toTwoDigitStr(month);
      String dayStr = DateTimeUtil.toTwoDigitStr(day);
      String hourStr = DateTimeUtil.toTwoDigitStr(hour);
      String minStr = DateTimeUtil.toTwoDigitStr(min);
      String secStr = DateTimeUtil.toTwoDigitStr(sec);

      String ret = yearStr + "-" + monthStr + "-" + dayStr + "T" + hourStr + ":" + minStr + ":" + secStr;

      if (timeZone != null)
         ret += timeZone.toString();

      if (isNegative)
         ret = "-" + ret;

      return ret;
   }

   public int getYear()
   {
      return year;
   }

   public void setYear(int year)
   {
      this.year = year;
   }

   /**
    * Only the upper bound is checked, and the value is stored without inputMonth, so it must be
    * the one-based stored form; setDay likewise checks only values above 31.
    */
   public void setMonth(int month)
   {
      if (month > 12)
         throw new RuntimeException("Cannot set month to value > 12. Supplied value: " + month);
      else
         this.month = month;
   }

   public void setDay(int day)
   {
      if (day > 31)
         throw new RuntimeException("Cannot set day to value > 31. Supplied value: " + day);
      else
         this.day = day;
   }

   public void setHour(int hour)
   {
      this.hour = hour;
   }

   public void setMinute(int min)
   {
      this.min = min;
   }

   public void setSecond(BigDecimal sec)
   {
      this.sec = sec;
   }

   public int getMonth()
   {
      return outputMonth(month);
   }

   public int getDay()
   {
      return day;
   }

   public int getHour()
   {
      return hour;
   }

   /**
    * Returns the same value as getMinute, just as getSec returns getSecond.
    */
   public int getMin()
   {
      return getMinute();
   }

   public int getMinute()
   {
      return min;
   }

   public BigDecimal getSec()
   {
      return getSecond();
   }

   public BigDecimal getSecond()
   {
      return sec;
   }

}
