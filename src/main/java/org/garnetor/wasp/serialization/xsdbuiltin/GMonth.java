package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent xsd:gMonth according to w3c schema (1.0) data type.
 * <p/>
 * The gMonth is reflected through all its parameters (month), with a timeZone offset
 * (optional).
 *
 * @see GYear
 * @see Date
 * @see TimeZone
 * @see DateTimeBase
 */
public class GMonth extends DateTimeBase implements Serializable {

    static final long serialVersionUID = -3187608441652645314L;

    private int month;

    public GMonth(final int month, final TimeZone timeZone) throws DateTimeException {
        setParams(month, timeZone);
    }

    public GMonth(final String gMonth) throws DateTimeException {
        DateTimeParser.parseGMonth(gMonth, this);
    }

    public void setParams(final int month, final TimeZone timeZone) throws DateTimeException {
        super.setParams(timeZone);
        // The month is stored through inputMonth and read back through outputMonth, so the stored
        // value may differ from the one the caller passed.
        this.month = inputMonth(month);

        if (!DateTimeUtil.isMonthValid(this.month))
            throw new DateTimeException();
    }

    public String toString() {
        String monthStr = DateTimeUtil.toTwoDigitStr(month);

        // Written as "--MM--", e.g. month 3 gives "--03--".
        String ret = "--" + monthStr + "--";
        if (timeZone != null)
            ret += timeZone.toString();

        return ret;
    }

    public int getMonth() {
        return outputMonth(month);
    }
}
