package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * <code>xsd:normalizedString</code> is a built-in datatype defined in
 * W3C XML Schema 1.0 specification.
 */
public class NormalizedString implements Serializable {

    static final long serialVersionUID = -4428450826558984580L;

    /**
     * Subclasses read this field directly from their own check().
     */
    protected String value;

    // These are the prohibited chars to appear in value.
    protected char prohibitedChars[] = {0x0D, 0x0A, 0x09};


    /**
     * Constructor. New class with initial value.
     *
     * @see NormalizedString
     */
    public NormalizedString(final String value) throws InvalidFormatException {
        set(value);
    }


    /**
     * Constructor. Used only for extending object.
     *
     * @see NormalizedString
     */
    protected NormalizedString() {
    }


    /**
     * Sets the value of the object
     *
     * @throws InvalidFormatException if referenced value to set is an invalid value for the object.
     */
    public void set(final String value) throws InvalidFormatException {
        // The value is stored before the check runs, so a rejected value is still held afterwards.
        this.value = value;
        check();
    }


    /**
     * Converts object to string and returns it (if possible).
     */
    public String toString() {
        return value;
    }


    /**
     * Checks correctness of string value according to conditions defined by xsd:normalizedString data type.
     *
     * @throws InvalidFormatException if string contains prohibited characters.
     */
    protected void check() throws InvalidFormatException {
        // A null value fails here with a NullPointerException rather than an
        // InvalidFormatException.
        for (int i = 0; i < prohibitedChars.length; i++)
            if (value.indexOf(prohibitedChars[i]) != -1)
                throw new InvalidFormatException("Invalid normalizedString.");
    }
}
