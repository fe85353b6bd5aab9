package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Wrapper that holds a xsd:time data type (subset of xsd:dateTime)
 * encloses TimeZone and millisecond (or up to picosecond) fraction
 * of second.
 */
public class Time extends DateTimeBase implements Serializable {

    static final long serialVersionUID = 737388638875494052L;

    private int hour;
    private int min;
    private BigDecimal sec;


    /**
     * Constructor. The values are not validated.
     *
     * @throws DateTimeException if the time zone cannot be set.
     */
    public Time(final int hour, final int min, final BigDecimal sec, final TimeZone timeZone) throws DateTimeException {
        // Unlike setParams, this constructor stores the values without checking them.
        super(timeZone);
        this.hour = hour;
        this.min = min;
        this.sec = sec;
    }


    /**
     * Constructor. Parses the time representation.
     *
     * @throws DateTimeException if error found during parsing or time representation.
     */
    public Time(final String time) throws DateTimeException {
        DateTimeParser.parseTime(time, this);
    }


    public Time(final java.util.Date date) {
        setParams(date);
    }


    /**
     * Time setParams action. Sets the params (Hour, Minute, Second) and the time zone.
     *
     * @throws DateTimeException if the inserted param caused invalid time format.
     */
    public void setParams(final int hour, final int min, final BigDecimal sec, final TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        this.hour = hour;
        this.min = min;
        this.sec = sec;

        // Only the integer part of the seconds is checked, so 59.9 passes.
        if (!DateTimeUtil.isTimeValid(hour, min, sec.shortValue()))
            throw new DateTimeException();
    }


    /**
     * Time setParams according to Date param.
     * Date is read by a Calendar in the default timeZone
     * and then converted to the hour, minute and second fields.
     */
    public void setParams(final java.util.Date date) {
        // Any earlier time zone is replaced by the default one before the date is read.
        super.setDefaultTimeZone();
        Calendar calendar = Calendar.getInstance(super.getTimeZone().toJavaUtilTimeZone());
        calendar.setTime(date);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        // Lets get the second and millisecond.
        int millis = (calendar.get(Calendar.SECOND) * 1000) + calendar.get(Calendar.MILLISECOND);
        sec = (new BigDecimal((double) millis)).movePointLeft(3);
    }


    public java.util.Date toJavaUtilDate() {
        // Lets check if timezone object available and use its juTimeZone else (not available), use GMT.
        java.util.TimeZone juTimeZone;
        if (timeZone != null)
            juTimeZone = timeZone.toJavaUtilTimeZone();
        else
            juTimeZone = java.util.TimeZone.getTimeZone("GMT+00:00");

        // Create Calendar (date and time computations).
        GregorianCalendar calendar = new GregorianCalendar(juTimeZone);

        // Set the date and time fields.
        calendar.set(Calendar.YEAR, 0);
        calendar.set(Calendar.MONTH, 0);
        // Day 0 of January is rolled back to the last day of the previous month by the lenient
        // calendar; only the time fields matter to callers.
        calendar.set(Calendar.DAY_OF_MONTH, 0);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec.intValue());

        // Gives the milliseconds of the fraction, e.g. 7.2505 gives 7250, which becomes 250.
        int mSec = sec.movePointRight(3).intValue() % 1000;
        calendar.set(Calendar.MILLISECOND, mSec);

        if (isNegative)
            calendar.set(Calendar.ERA, GregorianCalendar.BC);
        else
            calendar.set(Calendar.ERA, GregorianCalendar.AD);

        // The calendar starts at the current time, so any field not set above keeps its current
        // value.
        return calendar.getTime();
    }


    public int getHour() {
        return hour;
    }


    public int getMin() {
        return getMinute();
    }


    public int getMinute() {
        return min;
    }


    public BigDecimal getSec() {
        return getSecond();
    }


    public BigDecimal getSecond() {
        return sec;
    }


    /**
     * Sets the hour of the Time object.
     */
    public void setHour(final int hour) {
        this.hour = hour;
    }


    /**
     * Sets the minutes of the Time object.
     */
    public void setMinute(final int min) {
        this.min = min;
    }


    /**
     * Sets the second of the Time object.
     */
    public void setSecond(final BigDecimal sec) {
        this.sec = sec;
    }


    public String toString() {
        String hourStr = DateTimeUtil.toTwoDigitStr(hour);
        String minStr = DateTimeUtil.toTwoDigitStr(min);
        // The seconds keep whatever scale they have, e.g. 5.0 is written "05.0".
        String secStr = DateTimeUtil.toTwoDigitStr(sec);

        String ret = hourStr + ":" + minStr + ":" + secStr;
        if (timeZone != null)
            ret += timeZone.toString();

        return ret;
    }
}
