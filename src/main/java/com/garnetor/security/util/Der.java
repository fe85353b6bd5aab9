/*
 * Builds DER encodings by hand from byte arrays. value writes a tag, a definite length and the
 * content, and the typed encoders pass their content through it, so callers assemble certificates
 * and requests bottom-up by nesting calls. signatureAlgorithmFor only picks an algorithm name. No
 * method keeps state.
 */
package com.garnetor.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * DER encoding of the ASN.1 values that certificates and certificate requests are built of.
 */
public final class Der {

    private Der() {
    }

    /** A value of the tag with the content. */
    public static byte[] value(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        // Short form for lengths below 128 is a single length byte, e.g. 5 gives 0x05.
        if (len < 0x80) {
            out.write(len);
        } else {
            // Long form is 0x80 plus the count of length bytes, then the length big-endian; 300
            // (0x012c) needs 2 bytes and gives 0x82 0x01 0x2c.
            int bytes = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, so each shift emits one length byte.
                out.write(len >> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    public static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    public static byte[] sequence(byte[][] items) {
        return value(0x30, concat(items));
    }

    public static byte[] integer(BigInteger value) {
        // toByteArray gives minimal two's complement and adds a leading zero byte when a positive
        // value's top bit is set, as a DER INTEGER requires.
        return value(0x02, value.toByteArray());
    }

    public static byte[] bitString(byte[] bits) {
        byte[] content = new byte[bits.length + 1];
        // The content starts with an unused-bits count of 0, since the bits are whole bytes.
        System.arraycopy(bits, 0, content, 1, bits.length);
        return value(0x03, content);
    }

    public static byte[] utf8String(String s) {
        try {
            return value(0x0c, s.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static byte[] nul() {
        return new byte[] {0x05, 0x00};
    }

    /** UTCTime for dates before 2050, GeneralizedTime after. */
    public static byte[] time(Date date) {
        boolean utc = date.getTime() < 2524608000000L;
        // A new formatter per call avoids sharing SimpleDateFormat state. The GMT zone makes the
        // literal Z correct.
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return value(utc ? 0x17 : 0x18, format.format(date).getBytes("US-ASCII"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Explicitly tagged value [tagNumber] of a constructed context-specific tag. */
    public static byte[] explicit(int tagNumber, byte[] encoded) {
        // tagNumber must fit the low five bits of the tag (0 to 30), or it spills into the class
        // and form bits.
        return value(0xa0 | tagNumber, encoded);
    }

    public static byte[] oid(String dotted) {
        StringTokenizer tokens = new StringTokenizer(dotted, ".");
        int first = Integer.parseInt(tokens.nextToken());
        int second = Integer.parseInt(tokens.nextToken());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, 40 times the first plus the second: "1.2"
        // gives 42, which is 0x2a.
        writeArc(out, 40L * first + second);
        while (tokens.hasMoreTokens()) {
            writeArc(out, Long.parseLong(tokens.nextToken()));
        }
        return value(0x06, out.toByteArray());
    }

    private static void writeArc(ByteArrayOutputStream out, long arc) {
        // Counts the 7-bit groups the arc needs; an arc of 0 still needs one group.
        int groups = 1;
        for (long v = arc >> 7; v != 0; v >>= 7) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) ((arc >> (7 * i)) & 0x7f);
            // Big-endian base 128 with the high bit set on every byte but the last: 840 gives 0x86
            // 0x48.
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    /**
     * AlgorithmIdentifier of a signature algorithm such as SHA256withRSA (RSA, ECDSA and DSA with
     * MD5, SHA-1 or SHA-2).
     *
     * @exception IllegalArgumentException for another algorithm
     */
    public static byte[] signatureAlgorithm(String algorithm) {
        // Matching ignores case, so SHA256withRSA and sha256withrsa both hit the table.
        String name = algorithm.toUpperCase();
        String[][] oids = {
            {"MD5WITHRSA", "1.2.840.113549.1.1.4"},
            {"SHA1WITHRSA", "1.2.840.113549.1.1.5"},
            {"SHA256WITHRSA", "1.2.840.113549.1.1.11"},
            {"SHA384WITHRSA", "1.2.840.113549.1.1.12"},
            {"SHA512WITHRSA", "1.2.840.113549.1.1.13"},
            {"SHA1WITHECDSA", "1.2.840.10045.4.1"},
            {"SHA256WITHECDSA", "1.2.840.10045.4.3.2"},
            {"SHA1WITHDSA", "1.2.840.10040.4.3"},
            {"SHA256WITHDSA", "2.16.840.1.101.3.4.3.2"}};
        for (int i = 0; i < oids.length; i++) {
            if (oids[i][0].equals(name)) {
                // RSA identifiers carry an explicit NULL parameter; ECDSA and DSA ones carry none.
                if (name.endsWith("RSA")) {
                    return sequence(new byte[][] {oid(oids[i][1]), nul()});
                }
                return sequence(new byte[][] {oid(oids[i][1])});
            }
        }
        throw new IllegalArgumentException("Unsupported signature algorithm " + algorithm);
    }

    /** The SHA-256 signature algorithm for keys of the algorithm (RSA, EC or DSA). */
    public static String signatureAlgorithmFor(String keyAlgorithm) {
        if ("EC".equals(keyAlgorithm)) {
            return "SHA256withECDSA";
        }
        // Any other key algorithm, null included, falls back to SHA256withRSA.
        return "DSA".equals(keyAlgorithm) ? "SHA256withDSA" : "SHA256withRSA";
    }
}
