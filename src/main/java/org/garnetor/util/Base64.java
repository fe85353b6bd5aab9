/*
 * Converts bytes to and from Base64 text. encode maps every 3 input bytes to 4 alphabet
 * characters, pads a short last group with '=', and can add CRLF after each 57 input bytes; decode
 * uses the reverse table built in the static block, skips bytes outside the alphabet and stops at
 * the first pad.
 */
package org.garnetor.util;

/**
 * Base64 encoder and decoder (RFC 2045 alphabet). With line breaks on, the output is cut into
 * lines of 76 characters, each ended by CRLF.
 */
public class Base64 {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private static final byte PAD = (byte) '=';

    /** Raw bytes that make one line of 76 characters. */
    private static final int LINE_BYTES = 57;

    /**
     * Reverse lookup from a byte value to its 6-bit index, with -1 for every byte outside the
     * alphabet.
     */
    private static final byte[] DECODE = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            DECODE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE[ALPHABET[i]] = (byte) i;
        }
    }

    protected Base64() {
    }

    /** Encodes with line breaks. */
    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length, true);
    }

    public static byte[] encode(byte[] data, boolean lineBreaks) {
        return encode(data, 0, data.length, lineBreaks);
    }

    public static byte[] encode(byte[] data, int off, int len, boolean lineBreaks) {
        int chars = ((len + 2) / 3) * 4;
        int lines = lineBreaks ? (len + LINE_BYTES - 1) / LINE_BYTES : 0;
        byte[] out = new byte[chars + 2 * lines];
        int o = 0;
        int end = off + len;
        int inLine = 0;
        for (int i = off; i < end; i += 3) {
            int b0 = data[i] & 0xff;
            // Missing bytes count as zero, and the third and fourth characters become padding when
            // the second or third input byte does not exist.
            int b1 = i + 1 < end ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < end ? data[i + 2] & 0xff : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 3) << 4) | (b1 >> 4)];
            out[o++] = i + 1 < end ? ALPHABET[((b1 & 15) << 2) | (b2 >> 6)] : PAD;
            out[o++] = i + 2 < end ? ALPHABET[b2 & 63] : PAD;
            inLine += 3;
            if (lineBreaks && (inLine >= LINE_BYTES || i + 3 >= end)) {
                out[o++] = '\r';
                out[o++] = '\n';
                inLine = 0;
            }
        }
        return out;
    }

    public static byte[] decode(byte[] data) {
        return decode(data, data.length);
    }

    /**
     * Decodes the first len bytes; bytes outside the alphabet (line breaks, white space) are
     * skipped.
     */
    public static byte[] decode(byte[] data, int len) {
        // Room for every full group of four characters plus up to three bytes from a trailing
        // partial group; the result is trimmed to o bytes at the end.
        byte[] out = new byte[(len / 4) * 3 + 3];
        int o = 0;
        int quantum = 0;
        int bits = 0;
        for (int i = 0; i < len; i++) {
            byte b = data[i];
            if (b == PAD) {
                break;
            }
            int v = DECODE[b & 0xff];
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            quantum++;
            if (quantum == 4) {
                out[o++] = (byte) (bits >> 16);
                out[o++] = (byte) (bits >> 8);
                out[o++] = (byte) bits;
                quantum = 0;
                bits = 0;
            }
        }
        // A trailing group of 2 characters holds 12 bits and gives one byte from its top 8; 3
        // characters hold 18 bits and give two bytes; a lone character yields nothing.
        if (quantum == 2) {
            out[o++] = (byte) (bits >> 4);
        } else if (quantum == 3) {
            out[o++] = (byte) (bits >> 10);
            out[o++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    public static byte[] decode(String data) {
        try {
            return decode(data.getBytes("US-ASCII"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public static boolean isValidBase64Byte(byte b) {
        return b == PAD || DECODE[b & 0xff] >= 0;
    }
}
