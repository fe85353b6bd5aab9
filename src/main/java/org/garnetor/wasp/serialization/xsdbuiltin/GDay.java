package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent xsd:gDay according to w3c schema (1.0) data type.
 * <p/>
 * The gDay is reflected through all its parameters (day), with a timeZone offset
 * (optional).
 *
 * @see GYear
 * @see Date
 * @see TimeZone
 * @see DateTimeBase
 */
public class GDay extends DateTimeBase implements Serializable {

    static final long serialVersionUID = 3689133316997652887L;

    private int day;

    public GDay(final int day, final TimeZone timeZone) throws DateTimeException {
        setParams(day, timeZone);
    }

    public GDay(final String gDay) throws DateTimeException {
        DateTimeParser.parseGDay(gDay, this);
    }

    /**
     * The time zone is stored before the day is checked, so a failed check still leaves the new
     * zone and day in place.
     */
    public void setParams(final int day, final TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        this.day = day;

        if (!DateTimeUtil.isDayValid(day))
            throw new DateTimeException();
    }

    public String toString() {
        String dayStr = DateTimeUtil.toTwoDigitStr(day);

        // The gDay form has three leading dashes, e.g. day 5 gives "---05".
        String ret = "---" + dayStr;
        if (timeZone != null)
            ret += timeZone.toString();

        return ret;
    }

    public int getDay() {
        return day;
    }
}
