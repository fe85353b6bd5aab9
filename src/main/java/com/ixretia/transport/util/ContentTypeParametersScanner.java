/*
 * Reads or rewrites one parameter of a MIME content-type header string such as "text/plain;
 * charset=utf-8". Both public entry points share processAttValue, which turns the header into a
 * char array, jumps past the first semicolon, then walks parameter by parameter with the skip
 * helpers. Each helper takes and returns an index into that array, with -1 meaning the searched
 * character is absent. When a name matches case-insensitively, the value is either decoded (token
 * or quoted string) or replaced in the original text by a quoted copy of the new value. When no
 * name matches, lookup yields null and setting appends the parameter.
 */
package com.ixretia.transport.util;

public final class ContentTypeParametersScanner {

    private static final char SP = ' ';
    private static final char HT = '\t';
    private static final char CR = '\r';
    private static final char LF = '\n';
    private static final char SEMICOLON = ';';
    private static final char EQ = '=';
    private static final char QUOT = '"';

    private ContentTypeParametersScanner() {
    }

    /**
     * Returns the decoded value, or null when the header has no parameters or none with this name.
     */
    public static String attributeValue(final String contentType, final String attribute) {
        return processAttValue(contentType, attribute, null);
    }

    /**
     * Returns a new header string with the value always wrapped in double quotes and not escaped,
     * e.g. charset=x on "text/plain; charset=utf-8" gives "text/plain; charset=\"x\"", and on
     * "text/plain" gives "text/plain;charset=\"x\"".
     */
    public static String setAttributeValue(final String contentType, final String attribute, final String newValue) {
        return processAttValue(contentType, attribute, newValue);
    }

    /**
     * A null replaceValue selects lookup mode; any other value selects set mode.
     */
    private static String processAttValue(final String contentType, final String attribute, final String replaceValue) {
        final char[] chars = contentType.toCharArray();
        final char[] attr = attribute.toCharArray();

        int pos = skipToFirstAttribute(chars);
        if (pos == -1) {
            return notFoundReturnValue(contentType, attribute, replaceValue);
        }

        while (true) {
            final boolean match = matchName(chars, pos, attr);
            if (match) {
                // Skip the matched name; on a mismatch skipToValue below still finds the next '='
                // from the name start.
                pos = pos + attr.length;
            }

            pos = skipToValue(chars, pos);
            if (match) {
                return returnFoundReturnValue(contentType, replaceValue, chars, pos);
            }

            // Step over the whole value first so that a semicolon inside a quoted value is not
            // taken as a parameter separator.
            pos = skipValue(chars, pos);

            pos = skipAfterSemicolon(chars, pos);
            // No further semicolon means every parameter has been checked without a match.
            if (pos == -1) {
                return notFoundReturnValue(contentType, attribute, replaceValue);
            }

            pos = skipWhiteSpace(chars, pos);
        }
    }

    private static String returnFoundReturnValue(final String contentType, final String replaceValue, final char[] chars, int pos) {
        // return known value
        if (replaceValue == null) {
            return readValue(chars, pos);
        }
        // set value
        final int startPos = pos;
        // endPos is just past the closing quote for a quoted value, or the next semicolon (or
        // array length) for a token, so the old quotes and any trailing blanks are replaced too.
        final int endPos = skipValue(chars, pos);

        // Indexes into chars equal indexes into contentType because the array was made from that
        // same string.
        final StringBuffer sb = new StringBuffer(contentType);
        sb.replace(startPos, endPos, new StringBuffer().append(QUOT).append(replaceValue).append(QUOT).toString());

        return sb.toString();
    }

    private static String notFoundReturnValue(final String contentType, final String attribute, final String replaceValue) {
        // null return value - we cannot create header when it is not set
        if (replaceValue == null) {
            return null;
        }
        // attribute not present - append it with the new value
        return new StringBuffer().append(contentType).append(SEMICOLON).append(attribute).append("=\"")
            .append(replaceValue).append(QUOT).toString();
    }

    /**
     * pos must index the first character of the value; a leading double quote selects
     * quoted-string decoding.
     */
    private static String readValue(final char[] chars, int pos) {
        final String value;
        if (chars[pos] == QUOT) {
            value = readQuotedString(pos, chars);
        } else {
            value = readToken(pos, chars);
        }
        return value;
    }

    private static String readQuotedString(int pos, final char[] chars) {
        // Step past the opening quote.
        pos++;

        final StringBuffer sb = new StringBuffer(chars.length - pos);

        char ch;
        boolean escape = false;
        for (; pos < chars.length; pos++) {
            ch = chars[pos];
            // An escaped quote falls through to default and is kept as a literal quote; a
            // backslash only toggles escape, so a pair yields one backslash and a lone backslash
            // before another character is dropped, e.g. a\"b\\c decodes to a"b\c.
            switch (ch) {
                case QUOT:
                    if (!escape) {
                        return sb.toString();
                    }
                default:
                    sb.append(ch);
                    escape = false;
                    break;
                case '\\':
                    escape = !escape;
                    if (!escape) {
                        sb.append('\\');
                    }
                    break;
            }
        }

        // no terminating quote found - error
        throw new IllegalArgumentException("No closing quote found in the content type value for " + sb.toString());
    }

    /**
     * Stops at whitespace or a semicolon and moves end back to the last token character, so the
     * length is end - pos + 1; e.g. a value starting at index 20 with ';' at 25 gives end 24 and
     * length 5, and a value starting on a semicolon gives an empty string.
     */
    private static String readToken(final int pos, final char[] chars) {
        int end = pos;

        while (end < chars.length) {
            switch (chars[end]) {
                case SP:
                case HT:
                case CR:
                case LF:
                case SEMICOLON:
                    end--;
                    break;
                default:
                    end++;
                    continue;
            }
            break;
        }
        // token runs to the end of the header
        if (end == chars.length) {
            // After running off the end, end equals chars.length and is moved back to the last
            // index so the same length formula holds.
            end--;
        }

        return new String(chars, pos, end - pos + 1);
    }

    /**
     * Returns the index just past the value: after the closing quote for a quoted value, honouring
     * backslash escapes, otherwise the next semicolon or the array length.
     */
    private static int skipValue(final char[] chars, int pos) {
        if (chars[pos] == QUOT) {
            pos++;
            boolean escape = false;
            while (pos < chars.length) {
                switch (chars[pos]) {
                    case QUOT:
                        if (!escape) {
                            pos++;
                            return pos;
                        }
                    default:
                        escape = false;
                        break;
                    case '\\':
                        escape = !escape;
                        break;
                }
                pos++;
            }
            pos++;
            return pos;
        } else {
            final int semicolonPos = skipToSemicolon(chars, pos);
            return semicolonPos == -1 ? chars.length : semicolonPos;
        }
    }

    /**
     * Throws IllegalArgumentException when no '=' follows pos; otherwise returns the index of the
     * first non-blank character after it.
     */
    private static int skipToValue(final char[] chars, int pos) {
        pos = skipToEq(chars, pos);
        if (pos == -1) {
            throw new IllegalArgumentException("Wrong content-type, excected = not found");
        }
        pos++;
        pos = skipWhiteSpace(chars, pos);

        return pos;
    }

    /**
     * Compares from the end of the name backwards, case-insensitively, and accepts only when the
     * next character is a space, tab, CR or '=', so "charset" does not match the start of
     * "charsets=".
     */
    private static boolean matchName(final char[] chars, final int pos, final char[] attr) {
        // the name must be followed by at least one character
        int oneAfterPos = pos + attr.length;
        // A name ending exactly at the end of the header never matches.
        if (oneAfterPos >= chars.length) {
            return false;
        }

        // test name
        int attsPos = attr.length - 1;
        int charsPos = attsPos + pos;
        for (; attsPos >= 0; attsPos--) {
            if (Character.toLowerCase(chars[charsPos])
                != Character.toLowerCase(attr[attsPos])) {
                return false;
            }
            charsPos--;
        }
        // should be next to = or should be end of string
        if (oneAfterPos < chars.length) {
            char oneAfterChar;
            oneAfterChar = chars[oneAfterPos];
            switch (oneAfterChar) {
                case SP:
                case HT:
                case CR:
                case EQ:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when no semicolon is found, otherwise the index of the first non-blank character
     * of the first parameter.
     */
    private static int skipToFirstAttribute(final char[] chars) {
        int pos;
        // skip type and rediscover semicolon
        pos = skipAfterSemicolon(chars, 3);
        if (pos == -1) {
            return -1;
        }
        // skip after semicolon white space
        pos = skipWhiteSpace(chars, pos);
        return pos;
    }

    /**
     * Returns the index just after the next semicolon, or -1 when there is none.
     */
    private static int skipAfterSemicolon(final char[] chars, final int pos) {
        final int newPos = skipToSemicolon(chars, pos);
        return newPos == -1 ? -1 : newPos + 1;
    }

    private static int skipToEq(final char[] chars, final int pos) {
        return skipToCharacter(chars, pos, EQ);
    }

    private static int skipToSemicolon(final char[] chars, final int pos) {
        return skipToCharacter(chars, pos, SEMICOLON);
    }

    /**
     * Linear scan from pos; -1 when ch does not occur at or after pos.
     */
    private static int skipToCharacter(final char[] chars, int pos, final char ch) {
        while (pos < chars.length) {
            if (chars[pos] == ch) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Advances past spaces, tabs and carriage returns and returns the first other index, or
     * chars.length.
     */
    private static int skipWhiteSpace(final char[] chars, int pos) {
        boolean ok = true;
        char c;
        char crOrLf = CR;
        while (ok && pos < chars.length) {
            ok = false;
            c = chars[pos];
            if (c == SP || c == HT) {
                ok = true;
            } else if (c == crOrLf) {
                c = switchCRLF(c);
                ok = true;
            }
            if (ok) {
                pos++;
            }
        }
        return pos;
    }

    /**
     * Maps CR to LF and LF to CR; any other character raises IllegalStateException.
     */
    private static char switchCRLF(char crOrLf) {
        switch (crOrLf) {
            case LF:
                return CR;
            case CR:
                return LF;
            default:
                throw new IllegalStateException("Internal Error while parsing value of the Content-type header");
        }
    }

}
