package com.ixretia.wasp.util;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.garnetor.wasp.Context;
import org.ixretia.logging.Category;
import org.ixretia.wasp.IWasp;

/**
 * This class has several helper methods related to SOAP Attachments (SwA).
 *
 * Valid Content-ID field must have the following format: (and result of this<br>
 * method must have this format)<br>
 * "<local_part@domain>"<br>
 * local_part - can be any string<br>
 * domain - domain from which the domain name of the device making up the Message-Id<br>
 * is derived. This domain is used in several places, for example as suffix<br>
 * for URIs referencing other parts of whole MIME package ("<scheme>://<local_part@domain>");<br>
 * therefore this value should to be unique so there is no interfering<br>
 * with other MIME packages.
 */
public final class AttachmentIdHelper {
    /**
     * Builds unique identifiers for MIME parts and the Content-ID values that name them.
     */
    private static final Category log = Category.getCategory(AttachmentIdHelper.class.getName());

    private static final String GUID_PREFIX;

    private static long GUID_COUNT;

    static {
        // The seed mixes the current time with the local host hash, so that different processes
        // start from different prefixes and counters.
        long seed = System.currentTimeMillis();

        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            seed ^= ((long) localHost.hashCode()) << 32;
        } catch (UnknownHostException e) {
            log.debug(e);
        }

        final StringBuffer sb = new StringBuffer();
        Random random = new Random(seed);
        // The prefix is three hex groups, each followed by '-'. A GUID is this prefix followed by
        // the counter in hex.
        for (int i = 0; i < 3; ++i) {
            sb.append(Long.toHexString(Math.abs(random.nextLong())));
            sb.append('-');
        }
        GUID_PREFIX = sb.toString();
        // The counter starts at a random value and is only advanced under the class lock in
        // getNextGuidSuffix.
        GUID_COUNT = random.nextLong();
    }

    private static volatile boolean configured = false;
    private static volatile boolean wsi = true;
    private static String contentIdDomain = null;
    private static final String IXRETIA_DOMAIN = "vendor.example";

    public static final String CID_PREFIX = "cid:";

    public static final int CID_PREFIX_LEGTH = CID_PREFIX.length();

    private AttachmentIdHelper() {
    }

    private static synchronized long getNextGuidSuffix() {
        return GUID_COUNT++;
    }
    public static String getNextGuid() {
        final StringBuffer guid = new StringBuffer();
        guid.append(GUID_PREFIX);
        guid.append(Long.toHexString(getNextGuidSuffix()));
        return guid.toString();
    }

    /**
     * Generatores next value of <i>Content-ID</i> field
     *
     * @return next value of <i>Content-ID</i> field
     */
    public static String getNextContentId() {
        // When WS-I compliance is on, the result is "guid@domain"; otherwise it is the bare GUID.
        if (! configured) {
            configure();
        }
        if (wsi) {
            StringBuffer contentIdSb = new StringBuffer(100);
            contentIdSb.append(getNextGuid());
            contentIdSb.append('@');
            contentIdSb.append(getContentIdDomain());
            return contentIdSb.toString();
        } else {
            return getNextGuid();
        }
    }

    /**
     * Escapes all non-ASCII characters from given part name.
     * See SwA spec for details.
     *
     * @param partName Part name to escape.
     * @return Escaped name.
     */
    public static String escapePartName(final String partName) {
        StringBuffer result = null;
        final int limit = partName.length();
        for (int pos = 0; pos < limit; ++pos) {
            final char ch = partName.charAt(pos);
            // Characters above 127, and '%' itself, become %XX escapes of their UTF-8 bytes. For
            // example, 'é' becomes "%c3%a9" and '%' becomes "%25".
            if (ch > Byte.MAX_VALUE || ch == '%') {
                if (result == null) {
                    // The buffer is created only at the first character that needs escaping. If
                    // nothing needs escaping, the original string instance is returned.
                    result = new StringBuffer(partName.length() * 7 / 5);
                    result.append(partName.substring(0, pos));
                }
                escapePartNameChar(result, ch);
            } else {
                if (result != null) {
                    result.append(ch);
                }
            }
        }

        return (result != null) ? result.toString() : partName;
    }

    private static void escapePartNameChar(final StringBuffer appendTo, final char theChar) {
        try {
            final String charStr = new String(new char[]{theChar});
            final byte[] bytes = charStr.getBytes("UTF-8");
            for (int pos = 0; pos < bytes.length; ++pos) {
                appendTo.append('%');
                final String hexByteVal = Long.toHexString(bytes[pos] & 0xff);
                // Pads single-digit bytes to two hex digits, so 0x0a is written as "%0a".
                if (hexByteVal.length() == 1) {
                    appendTo.append('0');
                }

                appendTo.append(hexByteVal);
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
    }

    /**
     * Reverses escapePartName. A '%' that does not start a valid %XX sequence is kept as a literal
     * '%'.
     */
    public static String unescapePartName(final String escapedName) {
        try {
            StringBuffer result = null;
            final int limit = escapedName.length();
            for (int pos = 0; pos < limit; ++pos) {
                final char ch = escapedName.charAt(pos);
                if (ch == '%') {
                    if (result == null) {
                        result = new StringBuffer(limit);
                        result.append(escapedName.substring(0, pos));
                    }
                    // The helper returns the index of the last character it consumed, and the
                    // loop's ++pos moves past it.
                    pos = unescapePartNameChar(result, escapedName, pos);
                } else {
                    if (result != null) {
                        result.append(ch);
                    }
                }
            }

            return (result != null) ? result.toString() : escapedName;
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            return escapedName;
        }
    }

    private static int unescapePartNameChar(final StringBuffer appendTo,
            final String input, int pos) throws UnsupportedEncodingException {

        // A run of consecutive %XX sequences is gathered into one byte buffer before decoding.
        // This keeps multi-byte UTF-8 sequences together, so "%c3%a9" decodes to 'é'.
        byte[] bytes = new byte[10];
        int read = 0;
        final int inputLength = input.length();
        while ((pos < inputLength) && (input.charAt(pos) == '%')) {
            // A '%' with fewer than two characters after it ends the run. Bytes gathered so far
            // are decoded, the '%' is written literally, and scanning resumes after it.
            if (pos + 3 > inputLength) {
                // not %XX at the end
                decodeBytes(appendTo, bytes, read);
                appendTo.append('%');
                return pos;
            }

            final byte decoded;
            try {
                decoded = (byte) Short.parseShort(input.substring(pos + 1, pos + 3), 16);
            } catch (NumberFormatException e) {
                // not %XX
                decodeBytes(appendTo, bytes, read);
                appendTo.append('%');
                return pos;
            }

            if (read >= bytes.length) {
                // The buffer grows by about half its size each time, from 10 to 16 to 25 bytes.
                final byte[] newbytes = new byte[bytes.length * 3 / 2 + 1];
                System.arraycopy(bytes, 0, newbytes, 0, read);
                bytes = newbytes;
            }

            bytes[read] = decoded;

            pos += 3;
            ++read;
        }

        decodeBytes(appendTo, bytes, read);
        // pos now points past the run, so one is subtracted to match the caller's increment.
        return pos - 1;
    }

    private static void decodeBytes(final StringBuffer appendTo, final byte[] bytes,
            final int read) throws UnsupportedEncodingException {
        appendTo.append(new String(bytes, 0, read, "UTF-8"));
    }

    /**
     * Creates Content-ID field from given file name, unique guid...
     * @param partName Name of MIME part
     * @param guid Unique id
     * @param domain Domain name (delimiter @)
     * @return Content-ID field value
     */
    public static String createContentId(final String partName, final String guid, final String domain) {
        // The result has the form "escapedName=guid@domain". The initial capacity ignores growth
        // caused by escaping.
        final StringBuffer sb = new StringBuffer(partName.length() + guid.length() + domain.length() + 2);
        sb.append(escapePartName(partName));
        sb.append('=');
        sb.append(guid);
        sb.append('@');
        sb.append(domain);
        return sb.toString();
    }

    /**
     * Creates Content-ID field from given file name, guid will be filled automatically.
     * @param partName Name of MIME part
     * @param domain Domain name (delimiter @)
     * @return Content-ID field value
     */
    public static String createContentId(final String partName, final String domain) {
        return createContentId(partName, getNextGuid(), domain);
    }

    /**
     * Creates Content-ID field from given file name, guid will be filled automatically.
     * @param partName Name of MIME part
     * @return Content-ID field value
     */
    public static String createContentId(final String partName) {
        return createContentId(partName, getContentIdDomain());
    }

    /**
     * The part name is everything before the first '='. A value with no '=' gives null.
     */
    public static String extractPartName(final String contentIdValue) {
        final int firstEqualChar = contentIdValue.indexOf('=');
        if (firstEqualChar == -1) {
            return null;
        }

        return unescapePartName(contentIdValue.substring(0, firstEqualChar));
    }

    /**
     * Returns domain from which the domain name of the device making up the Message-ID
     * is derived.
     * @return Domain part of Content-ID field (without leading @)
     */
    public static String getContentIdDomain() {
        if (!configured) {
            configure();
        }
        // The domain is read under the same lock that configure uses to write it.
        synchronized (AttachmentIdHelper.class) {
            return contentIdDomain;
        }
    }

    private static synchronized void configure() {
        if (configured) {
            return;
        }

        // The flag is set first, so a second caller entering after the lock is released returns at
        // once.
        configured = true;

        if (Context.isRegistered("org.ixretia.wasp.Wasp")) {
            final IWasp iWasp =
                (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
            wsi = iWasp.isWsiCompliant();
            contentIdDomain = iWasp.getDefaultAttachmentContentIdDomain();
            if (contentIdDomain == null) {
                try {
                    final String hostName = InetAddress.getLocalHost().getHostName();
                    // The domain is the host name with its first label removed, so
                    // "host.example.org" gives "example.org". A host name with no dot, or an
                    // unknown host, falls back to IXRETIA_DOMAIN.
                    final int firstDot = hostName.indexOf('.');
                    if (firstDot == -1) {
                        contentIdDomain = IXRETIA_DOMAIN;
                    } else {
                        contentIdDomain = hostName.substring(firstDot + 1);
                    }
                } catch (UnknownHostException e) {
                    log.debug(e);
                    contentIdDomain = IXRETIA_DOMAIN;
                }
            }
        } else {
            wsi = true;
            contentIdDomain = IXRETIA_DOMAIN;
        }
    }

    /**
     * Only clears the flag. The next Content-ID or domain request reruns configure and reads the
     * settings again.
     */
    public static void cleanConfiguration() {
        configured = false;
    }

    /**
     * Removes "cid:" prefix from given parameter if present.
     */
    public static String removeCidPrefix(String pid) {
        if (pid != null && pid.startsWith(CID_PREFIX)) {
            pid = pid.substring(CID_PREFIX_LEGTH);
        }
        return pid;
    }
}
