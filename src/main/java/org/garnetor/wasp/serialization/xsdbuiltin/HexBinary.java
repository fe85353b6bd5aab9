package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.Serializable;

/**
 * Represent an xsd:hexBinary value: an array of bytes represented by a hexadecimal string.
 * <code>xsd:hexBinary</code> is a built-in datatype defined in W3C XML Schema 1.0 specification.
 */
public class HexBinary implements Serializable {

    static final long serialVersionUID = -8153104230051663294L;

    private byte bin[] = null;


    public HexBinary(final String value) throws InvalidFormatException {
        set(value);
    }


    public HexBinary(final byte[] value) throws InvalidFormatException {
        set(value);
    }


    /**
     * Sets hex binary representation given as string. A string of odd length
     * is padded with a leading zero.
     *
     * @throws InvalidFormatException if the string contains a character that is not a hex digit
     */
    public void set(String value) throws InvalidFormatException {
        // Each pair of hex digits becomes one byte, high digit first, e.g. "A5" becomes 0xA5.
        byte b;
        char j;

        // Odd length is padded on the left, so "ABC" is read as "0ABC".
        if (value.length() % 2 == 1)
            value = "0" + value;

        // Lets convert string to bin string.
        bin = new byte[value.length() / 2];

        for (int i = 0; i < bin.length; i++) {
            // First char
            j = value.charAt(2 * i);
            // Upper and lower case digits are both accepted; subtracting 'A' - 10 maps 'A' to 10.
            if (j >= '0' && j <= '9')
                j -= '0';
            else if (j >= 'A' && j <= 'F')
                j -= 'A' - 10;
            else if (j >= 'a' && j <= 'f')
                j -= 'a' - 10;
            else
                throw new InvalidFormatException("hexbinary value not valid. Character " + j + " not allowed.");
            // Casting to byte keeps the bits, so a high digit of 8 or more gives a negative byte.
            b = (byte) (j << 4);

            // Second char
            j = value.charAt(2 * i + 1);
            if (j >= '0' && j <= '9')
                j -= '0';
            else if (j >= 'A' && j <= 'F')
                j -= 'A' - 10;
            else if (j >= 'a' && j <= 'f')
                j -= 'a' - 10;
            else
                throw new InvalidFormatException("hexbinary value not valid. Character " + j + " not allowed.");
            b |= (byte) j;

            // Now lets set current byte.
            bin[i] = b;
        }
    }


    /**
     * Sets hex binary representation given as bytes
     */
    public void set(final byte[] value) throws InvalidFormatException {
        // The array is kept as given, not copied, so later changes by the caller show through.
        bin = value;
    }


    /**
     * Returns hex string representation of this object
     */
    public String toString() {
        // Returns null when no value was ever set, and "" for an empty array.
        if (bin == null)
            return null;
        if (bin.length == 0)
            return "";
        char[] hex = new char[2 * bin.length];

        for (int i = 0; i < bin.length; i++) {
            // The mask drops the sign bits that the shift carries in from negative bytes.
            char j = (char) ((bin[i] >> 4) & 0x0f);
            if (j <= 9)
                hex[i * 2] = (char) (j + '0');
            else
                hex[i * 2] = (char) (j + 'A' - 10);

            j = (char) (bin[i] & 0x0f);
            if (j <= 9)
                hex[i * 2 + 1] = (char) (j + '0');
            else
                hex[i * 2 + 1] = (char) (j + 'A' - 10);
        }

        return new String(hex);
    }


    /**
     * Returns byte array representation of this object
     */
    public byte[] toByteArray() {
        return bin;
    }
}
