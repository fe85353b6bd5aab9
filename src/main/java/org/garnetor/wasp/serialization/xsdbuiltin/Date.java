/*
 * Holds a calendar date as year, month and day, plus the optional time zone and negative flag from
 * DateTimeBase. Values come in three ways: from explicit fields, from text through
 * DateTimeParser.parseDate (which calls back into setParams), or from a java.util.Date read in a
 * zone built from the local offset. They leave through toJavaUtilDate, toString and the getters.
 * The month is stored one-based, while the constructor argument and getMonth are zero-based like
 * Calendar.MONTH.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Date extends DateTimeBase implements Serializable {

   static final long serialVersionUID = 8617049208158174855L;

   private int day;
   /**
    * Stored one-based because inputMonth adds one on the way in, so a zero-based 4 is stored as 5
    * and toString prints it as the fifth month.
    */
   private int month;
   private int year;

   public Date(int year, int month, int day, TimeZone timeZone, boolean minusSign) throws DateTimeException {
      setParams(year, month, day, timeZone, minusSign);
   }

   public Date(String date) throws Exception {
      DateTimeParser.parseDate(date, this);
   }

   /**
    * isNegative keeps its default false here, because setParams(java.util.Date) never sets it.
    */
   public Date(java.util.Date date) {
      setParams(date);
   }

   public void setParams(int year, int month, int day, TimeZone timeZone, boolean isNegative) throws DateTimeException {
      super.setParams(timeZone);
      this.year = year;
      this.month = inputMonth(month);
      this.day = day;
      this.isNegative = isNegative;
      // All fields are assigned before this check, so when the exception is thrown the object is
      // left holding the rejected values.
      if (!DateTimeUtil.isDateValid(this.year, this.month, this.day))
         throw new DateTimeException();
   }

   public void setParams(java.util.Date date) {
      super.setDefaultTimeZone();
      Calendar calendar = Calendar.getInstance(super.getTimeZone().toJavaUtilTimeZone());
      calendar.setTime(date);
      year = calendar.get(Calendar.YEAR);
      month = inputMonth(calendar.get(Calendar.MONTH));
      day = calendar.get(Calendar.DAY_OF_MONTH);
   }
   
   public java.util.Date toJavaUtilDate(){
      java.util.TimeZone juTimeZone;
      if (timeZone != null)
         juTimeZone = timeZone.toJavaUtilTimeZone();
      else
         juTimeZone = java.util.TimeZone.getTimeZone("GMT+00:00");

      GregorianCalendar calendar = new GregorianCalendar(juTimeZone);

      // Calendar.set leaves the millisecond field at the current time, which is why the next line
      // zeroes it; outputMonth turns the stored one-based month back into Calendar's zero-based
      // form.
      calendar.set(year, outputMonth(month), day, 0, 0, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      if (isNegative)
         calendar.set(Calendar.ERA, GregorianCalendar.BC);
      else
         calendar.set(Calendar.ERA, GregorianCalendar.AD);
      return calendar.getTime();
   }

   public int getYear() {
      return year;
   }

   public int getMonth() {
      return outputMonth(month);
   }

   public int getDay() {
      return day;
   }

   public String toString() {
      String yearStr = DateTimeUtil.toFourDigitStr(year);
      String monthStr = DateTimeUtil.toTwoDigitStr(month);
      String dayStr = DateTimeUtil.toTwoDigitStr(day);

      String ret = yearStr + "-" + monthStr + "-" + dayStr;
      if (timeZone != null)
         ret += timeZone.toString();

      if (isNegative)
         ret = "-" + ret;

      return ret;
   }
   
   public void setYear(int year) {
      this.year = year;
   }

   public void setMonth(int month) {
      // The value is stored as given, without inputMonth, so it must already be the one-based
      // stored form, unlike the month passed to the constructors.
      this.month = month;
   }

   public void setDay(int day) {
      this.day = day;
   }
   

}
