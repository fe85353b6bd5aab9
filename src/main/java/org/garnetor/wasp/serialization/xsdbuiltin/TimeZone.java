package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * The xsd data types (date, dateTime and time) hold Date and Time values.
 * Most of the data type allows the usage of TimeZone param (i.e. GMT-18:00)
 * in order to create a local Date reference. This code may be used to create
 * the internal offset.
 */
public class TimeZone implements Serializable {

    static final long serialVersionUID = 6331020751252725745L;

    /**
     * Offset in minutes from GMT/UTC time, positive or negative.
     */
    private int offset;


    /**
     * Constructor. Set the offset according to GMT/UTC.
     */
    public TimeZone(final int hourOffset, final int minOffset) {
        // Both parts should have the same sign; -5 and 30 give -270, i.e. -04:30.
        offset = (hourOffset * 60) + minOffset;
    }


    /**
     * Constructor. Set the offset according to GMT/UTC.
     */
    public TimeZone(final int minOffset) {
        offset = minOffset;
    }


    /**
     * Converts TimeZone instance to juTimeZone.
     *
     * @return instance of TimeZone mapped as juFormat (based on TimeZone offset from GMT/UTC).
     */
    public java.util.TimeZone toJavaUtilTimeZone() {
        // Uses the "+hh:mm" form, which java.util.TimeZone reads as a custom GMT id; a zero offset
        // gives "GMTZ".
        return java.util.TimeZone.getTimeZone("GMT" + toString());
    }


    public String toString() {
        // A zero offset is written "Z", as xsd expects for UTC.
        if (offset == 0)
            return "Z";

        String hourStr;
        String minStr;

        int absOffset = offset > 0 ? offset : -offset;

        int hour = absOffset / 60;
        if (hour > 9)
            hourStr = String.valueOf(hour);
        else
            hourStr = "0" + String.valueOf(hour);

        // For example an offset of -330 gives 5 hours and 30 minutes, written "-05:30".
        int min = absOffset - (hour * 60);
        if (min > 9)
            minStr = String.valueOf(min);
        else
            minStr = "0" + String.valueOf(min);

        String sign = offset > 0 ? "+" : "-";
        return sign + hourStr + ":" + minStr;
    }
}
