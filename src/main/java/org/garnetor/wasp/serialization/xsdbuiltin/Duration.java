/*
 * Holds an xsd duration as separate year, month, day, hour and minute ints, a BigDecimal second
 * and a sign flag. toString writes these back in the P...T... lexical form. The numeric
 * constructor stores the values through setParams without validating them. The String constructor
 * instead passes this instance to DateTimeParser.parseDuration to be filled.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;
import java.math.BigDecimal;

public class Duration implements Serializable {

    static final long serialVersionUID = -5634002100116608555L;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private BigDecimal sec;
    private boolean isNegative = false;

    public Duration(final int year, final int month, final int day, final int hour, final int min, final BigDecimal sec, final boolean isNegative)
            {
        setParams(year, month, day, hour, min, sec, isNegative);
    }

    public Duration(final String duration) throws DateTimeException {
        DateTimeParser.parseDuration(duration, this);
    }

    /**
     * Values are stored as given; the sign is kept only in isNegative, and toString prints each
     * component as stored.
     */
    public void setParams(final int year, final int month, final int day, final int hour, final int min, final BigDecimal sec, final boolean isNegative) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.isNegative = isNegative;
    }

    public String toString() {
        // Zero components are omitted: year 1 and hour 2, with all other fields zero, give
        // "P1YT2H", and all zeros give "P".
        String ret = "P";

        if (year != 0) {
            String yearStr = String.valueOf(year);
            ret += yearStr + "Y";
        }

        if (month != 0) {
            String monthStr = String.valueOf(month);
            ret += monthStr + "M";
        }

        if (day != 0) {
            String dayStr = String.valueOf(day);
            ret += dayStr + "D";
        }

        // T is added only when some time part is non-zero, so a date-only duration has no T. sec
        // must be non-null here, since doubleValue is called on it.
        if (hour != 0 || min != 0 || sec.doubleValue() != 0)
            ret += "T";

        if (hour != 0) {
            String hourStr = String.valueOf(hour);
            ret += hourStr + "H";
        }

        if (min != 0) {
            String minStr = String.valueOf(min);
            ret += minStr + "M";
        }

        // BigDecimal.toString keeps the scale, so a second of 1.50 prints as "1.50S".
        if (sec.doubleValue() != 0) {
            String secStr = sec.toString();
            ret += secStr + "S";
        }

        // The sign goes in front of P, as in "-P1D".
        if (isNegative)
            ret = "-" + ret;

        return ret;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    /**
     * getMin and getSec are aliases that return the same values as getMinute and getSecond.
     */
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

    public boolean isNegative() {
        return isNegative;
    }

}
