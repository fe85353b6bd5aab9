package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent a xsd:gYear according to w3c schema (1.0) data type.
 * <p/>
 * The gYear encloses the 4 digits year, with a timeZone offset
 * (optional) and sign for negative value (optional).
 *
 * @see GMonthDay
 * @see Date
 * @see TimeZone
 * @see DateTimeBase
 */
public class GYear extends DateTimeBase implements Serializable {

    static final long serialVersionUID = -7989918032075084105L;

    private int year;

    public GYear(final int year, final TimeZone timeZone, final boolean isNegative) throws DateTimeException {
        setParams(year, timeZone, isNegative);
    }

    public GYear(final String gYear) throws DateTimeException {
        DateTimeParser.parseGYear(gYear, this);
    }

    /**
     * Year 0 is rejected; a negative year is held as a positive year plus the isNegative flag.
     */
    public void setParams(final int year, final TimeZone timeZone, final boolean isNegative) throws DateTimeException {
        super.setParams(timeZone);
        this.year = year;
        this.isNegative = isNegative;

        if (year == 0)
            throw new DateTimeException();
    }

    public String toString() {
        String yearStr = DateTimeUtil.toFourDigitStr(year);

        String ret = yearStr;
        if (timeZone != null)
            ret += timeZone.toString();

        // The sign goes before the whole string, time zone included, e.g. "-0044Z".
        if (isNegative)
            ret = "-" + ret;

        return ret;
    }

    public int getYear() {
        return year;
    }
}
