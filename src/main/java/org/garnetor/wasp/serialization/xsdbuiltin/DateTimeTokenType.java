/*
 * Describes the kinds of token that date, time and duration strings are split into. Each constant
 * fixes a length range and the set of characters the token may contain. Duration constants also
 * carry an end character and a mandatory character. isValidChar and isTerminatingChar test one
 * character against these settings. getMinLength and getMaxLength bound how many characters a
 * token may take.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

class DateTimeTokenType implements Serializable {

    static final long serialVersionUID = -4063597722312841230L;

    static public final DateTimeTokenType MINUS_SIGN = new DateTimeTokenType(1, 1, "-");

    /**
     * Years take at least four digits and have no upper bound, so both "0001" and "10000" fit.
     */
    static public final DateTimeTokenType YEAR = new DateTimeTokenType(4, Integer.MAX_VALUE, "0123456789");

    /**
     * MONTH, DAY, HOUR and MIN are built with identical arguments, so equals treats them as the
     * same token type.
     */
    static public final DateTimeTokenType MONTH = new DateTimeTokenType(2, 2, "0123456789");

    /**
     * Day always a token of 2.
     */
    static public final DateTimeTokenType DAY = new DateTimeTokenType(2, 2, "0123456789");

    static public final DateTimeTokenType PLUSMINUS_SIGN = new DateTimeTokenType(1, 1, "+-");

    /**
     * Hour always a token of 2.
     */
    static public final DateTimeTokenType HOUR = new DateTimeTokenType(2, 2, "0123456789");

    /**
     * Min always a token of 2.
     */
    static public final DateTimeTokenType MIN = new DateTimeTokenType(2, 2, "0123456789");

    static public final DateTimeTokenType COLON = new DateTimeTokenType(1, 1, ":");

    /**
     * Seconds may carry a fraction with either '.' or ',' as the separator, as in "05.250"; the
     * unbounded maximum allows any number of fraction digits.
     */
    static public final DateTimeTokenType SEC = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789.,");

    static public final DateTimeTokenType TIME_SEPARATOR = new DateTimeTokenType(1, 1, "T");

    static public final DateTimeTokenType DURATION_DESIGN = new DateTimeTokenType(1, 1, "P");

    /**
     * Each duration part includes its designator letter in chars and also names that letter as its
     * end and mandatory char. The minimum of 2 covers one digit plus the letter, as in "3Y".
     * DURATION_MONTH and DURATION_MIN have the same settings, so they compare equal.
     */
    static public final DateTimeTokenType DURATION_YEAR = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789Y", (int) 'Y', (int) 'Y');
    static public final DateTimeTokenType DURATION_MONTH = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789M", (int) 'M', (int) 'M');
    static public final DateTimeTokenType DURATION_DAY = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789D", (int) 'D', (int) 'D');

    static public final DateTimeTokenType DURATION_HOUR = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789H", (int) 'H', (int) 'H');
    static public final DateTimeTokenType DURATION_MIN = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789M", (int) 'M', (int) 'M');
    static public final DateTimeTokenType DURATION_SEC = new DateTimeTokenType(2, Integer.MAX_VALUE, "0123456789.,S", (int) 'S', (int) 'S');

    static public final DateTimeTokenType UTC_TIMEZONE = new DateTimeTokenType(1, 1, "Z");

    int minLength;
    int maxLength;
    /**
     * Every constructor overwrites this default.
     */
    String chars = "";

    //This char should occur in the stream after the token (but wont be part of the token)
    int endChar = -1;

    //This char should occur when the stream is processed.
    int mandatoryChar = -1;

    public DateTimeTokenType(final int minLength, final int maxLength, final String chars) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.chars = chars;
        endChar = -1;
        mandatoryChar = -1;
    }

    public DateTimeTokenType(final int minLength, final int maxLength, final String chars, final int endChar) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.chars = chars;
        this.endChar = endChar;
        mandatoryChar = -1;
    }

    public DateTimeTokenType(final int minLength, final int maxLength, final String chars, final int endChar, final int mandatoryChar) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.chars = chars;
        this.endChar = endChar;
        this.mandatoryChar = mandatoryChar;
    }

    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DateTimeTokenType))
            return false;
        DateTimeTokenType other = (DateTimeTokenType) o;
        // All five settings must match, so any two instances built with the same arguments compare
        // equal.
        if (other.minLength == minLength &&
                other.maxLength == maxLength &&
                other.chars.equals(chars) &&
                other.endChar == endChar &&
                other.mandatoryChar == mandatoryChar)
            return true;
        return false;
    }

    public int hashCode() {
        // Hashing only chars is consistent with equals, because equal instances always share
        // chars.
        return chars.hashCode();
    }

    public boolean isValidChar(final int c) {
        // String.indexOf takes a code point, so any int is accepted; a value not in chars,
        // including -1, gives false.
        if (chars.indexOf(c)!=-1)
            return true;
        return false;
    }

    // is this char one that terminates the token
    public boolean isTerminatingChar(final int c) {
        // For types built without an end char, endChar stays -1, so only an argument of -1 matches
        // them.
        if (endChar == c)
            return true;
        return false;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }
}
