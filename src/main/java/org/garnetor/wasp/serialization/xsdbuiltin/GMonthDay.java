package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent xsd:GMonthDay according to w3c schema (1.0) data type.
 * <p/>
 * The GMonthDay is reflected through all its parameters (month, day), with a timeZone offset
 * (optional).
 *
 * @see GYear
 * @see Date
 * @see TimeZone
 * @see DateTimeBase
 */
public class GMonthDay extends DateTimeBase implements Serializable {

    static final long serialVersionUID = 2421853665661296866L;

    private int month;
    private int day;

    public GMonthDay(final int month, final int day, final TimeZone timeZone) throws DateTimeException {
        setParams(month, day, timeZone);
    }

    public GMonthDay(final String gMonthDay) throws DateTimeException {
        DateTimeParser.parseGMonthDay(gMonthDay, this);
    }

    public void setParams(final int month, final int day, final TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        this.month = inputMonth(month);
        this.day = day;

        // A fixed year of 1 stands for a non-leap year, so February 29 is rejected for a
        // month-day.
        if (!DateTimeUtil.isDateValid(1, this.month, day))
            throw new DateTimeException();
    }

    public int getMonth() {
        return outputMonth(month);
    }

    public int getDay() {
        return day;
    }

    public String toString() {
        String monthStr = DateTimeUtil.toTwoDigitStr(month);
        String dayStr = DateTimeUtil.toTwoDigitStr(day);

        // Written as "--MM-DD", e.g. "--12-25".
        String ret = "--" + monthStr + "-" + dayStr;
        if (timeZone != null)
            ret += timeZone.toString();

        return ret;
    }
}
