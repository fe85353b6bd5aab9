package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent a xsd:gYearMonth according to w3c schema (1.0) data type.
 * <p/>
 * The gYearMonth encloses the 4 digits year, the 2 digits month, with a timeZone offset
 * (optional) and sign for negative value (optional).
 *
 * @see GYear
 * @see Date
 * @see TimeZone
 * @see DateTimeBase
 */
public class GYearMonth extends DateTimeBase implements Serializable {

    static final long serialVersionUID = -704426397804719133L;

    private int month;
    private int year;


    public GYearMonth(final int year, final int month, final TimeZone timeZone, final boolean isNegative) throws DateTimeException {
        setParams(year, month, timeZone, isNegative);
    }


    /**
     * Declared to throw Exception rather than DateTimeException, so callers must catch the wider
     * type.
     */
    public GYearMonth(final String gYearMonth) throws Exception {
        DateTimeParser.parseGYearMonth(gYearMonth, this);
    }


    public void setParams(final int year, final int month, final TimeZone timeZone, final boolean isNegative) throws DateTimeException {
        super.setParams(timeZone);
        this.year = year;
        this.month = inputMonth(month);
        this.isNegative = isNegative;

        // Day 1 is used so that only the year and month are checked; year 0 is rejected.
        if (!DateTimeUtil.isDateValid(year, this.month, 1))
            throw new DateTimeException();
    }


    public String toString() {
        String yearStr = DateTimeUtil.toFourDigitStr(year);
        String monthStr = DateTimeUtil.toTwoDigitStr(month);

        String ret = yearStr + "-" + monthStr;

        if (timeZone != null)
            ret += timeZone.toString();

        if (isNegative)
            ret = "-" + ret;

        return ret;
    }


    public int getYear() {
        return year;
    }


    public int getMonth() {
        return outputMonth(month);
    }
}
