package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * <code>xsd:token</code> is a built-in datatype defined in W3C XML Schema 1.0 specification.
 * This class is based on NormalizedString with extra spaces prohibition.
 *
 * @see NormalizedString
 */
public class Token extends NormalizedString implements Serializable {

    static final long serialVersionUID = 9119873283942683681L;

    /**
     * A space is also forbidden in this value.
     */
    protected char tokenProhibitedChar = ' ';


    /**
     * Constructor. New class with initial value.
     *
     * @see String
     */
    public Token(final String value) throws InvalidFormatException {
        set(value);
    }


    /**
     * Checks correctness of string value according to conditions defined by xsd:token data type.
     *
     * @throws InvalidFormatException if string defined for token contains spaces.
     */
    protected void check() throws InvalidFormatException {
        // The checks from NormalizedString run first, so tabs and newlines are rejected too.
        super.check();

        if (value.indexOf(tokenProhibitedChar) != -1)
            throw new InvalidFormatException("Invalid token.");
    }
}
