/*
 * Parses the parameters that follow the first ';' of a Content-Type header value. The Iterator
 * methods yield attribute/value pairs, and single values can also be looked up or replaced by
 * name. init fixes the text and puts the cursor after the first ';'. next() skips blanks, reads an
 * attribute token, requires '=', then reads either a plain token or a quoted string; backslashes
 * in a quoted string are deleted from a StringBuffer copy made on first need. getValueFor tries a
 * direct substring match before falling back to repeated next() calls, and it leaves pos and end
 * around the found value so that setValueFor can splice a new value into the buffer.
 */
package com.ixretia.transport.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Tokenizer to retrieve paramaters from Content-Type header
 */
public class ContentTypeParametersTokenizer implements Iterator {
    /**
     * Working copy of the header, created on first need; quoted values have their backslashes
     * deleted from it, so its indexes can drift from those of contentType.
     */
    private StringBuffer buffer;
    private String contentType;
    /**
     * Read cursor; hasNext is true while it is below length.
     */
    private int pos;
    /**
     * Index just past the last attribute or value read; after getValue reads a quoted value it is
     * one past the closing quote.
     */
    private int end;
    /**
     * Current buffer length, lowered by one for each deleted backslash.
     */
    private int length;
    /**
     * Count of deleted backslashes, added to buffer positions in error messages.
     */
    private int deleted;

    private static final char SP = (char) 32,
            HT = (char) 9,
            CR = (char) 13,
            LF = (char) 10;

    /**
     * Separators that end an attribute or an unquoted value; StringTokenizer also skips any of
     * them that come before a token.
     */
    private static final String TOKEN_DELIM = "()<>@,;:\\\"/[]?={} \t";

    /**
     * One shared instance is returned by every next() call on this tokenizer, so a returned
     * Parameter is overwritten by the following call and must be copied if kept.
     */
    private final Parameter TMP_PARAM = new Parameter();

    public ContentTypeParametersTokenizer() {
    }

    public ContentTypeParametersTokenizer(String contentServiceTypeString) {
        init(contentServiceTypeString);
    }

    /**
     * Can be called again to reuse the instance, since it resets the deletion count and drops the
     * old buffer. Text before the first ';' is never parsed.
     */
    public void init(String contentServiceTypeString) {
        if (contentServiceTypeString == null) {
            throw new IllegalArgumentException("Content Type string MUST NOT be null!");
        }
        deleted = 0;
        buffer = null;
        contentType = contentServiceTypeString;
        length = contentServiceTypeString.length();

        // For text/xml; a=b the ';' is at 8, so parsing starts at 9; with no ';' pos equals length
        // and hasNext is false at once.
        pos = contentServiceTypeString.indexOf(";");
        if (pos < 0) {
            pos = length;
        } else {
            ++pos;
        }
    }

    public boolean hasNext() {
        return pos < length;
    }

    public Object next() {
        String attr;
        String value;

        // init sets buffer to null, so each header gets a fresh copy here.
        if (buffer == null) {
            buffer = new StringBuffer(contentType);
        }

        // Attribute reading starts at the first character that is not blank.
        skipWhiteSpace();
        attr = getParameter();
        pos = end;

        if (pos >= length) {
            throw new IllegalStateException(
                    "'=' expected in Content-type header (" +
                            contentType + ") at position " +
                            (pos + deleted) +
                            " but found end of the header!"
            );
        }

        if (buffer.charAt(pos) != '=') {
            throw new IllegalStateException(
                    "'=' expected in Content-type header (" +
                            contentType + ") at position " +
                            (pos + deleted) +
                            " but found end of the header!"
            );
        }

        // Steps past '='; getValue then reads a plain token, or a quoted string if pos is on a
        // quote.
        ++pos;

        value = getValue();
        // Skips the value, its closing quote if quoted, and the ';' that follows. For a=b;c=d
        // with pos at 'b', pos moves 2 to 'c'.
        pos = end + 1;

        TMP_PARAM.attribute = attr;
        TMP_PARAM.value = value;

        return TMP_PARAM;
    }

    /**
     * Returns the value of the first matching attribute at or after pos, or null when none is
     * left, in which case pos ends at length. On success pos and end bound the value, which
     * setValueFor relies on. Lookups move the cursor forward, so a later call only finds
     * attributes after the last one found.
     */
    public String getValueFor(String attribute) {
        Parameter param;
        int semicolon = contentType.indexOf(';', pos);
        // Plain substring search; a match is used below only where it starts an attribute outside
        // quotes, otherwise the full parse runs.
        int attrIndex = contentType.indexOf(attribute, pos);
        // Fast path when the match lies before the next ';'. For text/xml; a=b; c=d with pos 9,
        // ';' is at 13 and "a" at 10, so pos moves to 12 and b is read directly.
        if (semicolon > attrIndex && attrIndex >= 0 && isAttributeAt(attrIndex, attribute)) {
            pos = attrIndex + attribute.length();
            if (contentType.charAt(pos) != '=') {
                throw new IllegalStateException(
                        "'=' expected in Content-type header (" +
                                contentType + ") at position " +
                                (pos + deleted)
                );
            }
            ++pos;

            return getValueFast();
        } else {
            // With no ';' left, a match can still be used if it lies before the next quote after
            // pos, because no quoted value can hide it there.
            if (semicolon < 0) {
                semicolon = pos;
            }

            end = contentType.indexOf('"', semicolon);
            if (end > 0 && attrIndex > 0 && attrIndex < end && isAttributeAt(attrIndex, attribute)) {
                pos = attrIndex + attribute.length();
                if (contentType.charAt(pos) != '=') {
                    throw new IllegalStateException(
                            "'=' expected in Content-type header (" +
                                    contentType + ") at position " +
                                    (pos + deleted)
                    );
                }
                ++pos;
                return getValueFast();
            }
        }

        // Slow path: read parameters in order until the attribute matches. For text/xml; a=b the
        // last parameter has no ';', so a lookup of a lands here; next leaves end at 13, and pos
        // becomes 13 - 1 = 12, the start of b.
        while (pos < length) {
            param = (Parameter) next();

            if (param.attribute.equals(attribute)) {
                // remember the value position
                if (buffer.charAt(end - 1) == '"') {
                    // A quoted value leaves end one past its closing quote; stepping back puts end
                    // on the quote, so pos..end covers only the value text.
                    --end;
                }
                pos = end - param.value.length();
                return param.value;
            }
        }

        return null;
    }

    /**
     * True only when index is past 0, the name is followed by '=', it is preceded by ';', a space
     * or a tab, and no quote lies between pos and index; a match inside a longer name such as xa=1
     * is rejected.
     */
    private boolean isAttributeAt(int index, String attribute) {
        int after = index + attribute.length();
        if (index < 1 || after >= contentType.length() || contentType.charAt(after) != '=') {
            return false;
        }
        char before = contentType.charAt(index - 1);
        return (before == ';' || before == SP || before == HT)
                && contentType.lastIndexOf('"', index) < pos;
    }

    /**
     * Cuts a quoted value with no backslash straight out of contentType, leaving end on the
     * closing quote. Otherwise pos is put back on the opening quote and getValue parses the value
     * from the buffer.
     */
    protected String getValueFast() {
        if (contentType.charAt(pos) == '"') {
            ++pos;    // for quotation marks

            end = contentType.indexOf('"', pos);
            if (end < 0) {
                throw new IllegalStateException(
                        "Quote '\"' at position " +
                                (pos - 1) +
                                " of the Content-type header (" +
                                contentType + ") is not terminated."
                );
            }

            // Searches from the start of the string, so any backslash up to the closing quote
            // sends the value down the buffer path.
            int backslash = contentType.indexOf('\\');
            if (backslash < 0 || backslash > end) {
                return contentType.substring(pos, end);
            }
            --pos;
        }

        // now fallback to buffer usage
        if (buffer == null) {
            buffer = new StringBuffer(contentType);
        }

        return getValue();
    }

    /**
     * Reads one token from pos and sets end to pos plus its length; pos itself is left for the
     * caller to move.
     */
    protected String getParameter() {
        StringTokenizer tokenizer = new StringTokenizer(buffer.substring(pos),
                TOKEN_DELIM, false);

        if (!tokenizer.hasMoreTokens()) {
            throw new IllegalStateException(
                    "Attribute  expected in Content-type header (" +
                            contentType + ") at position " +
                            (pos + deleted)
            );
        }

        String result = tokenizer.nextToken();
        int resLen = result.length();
        if (resLen == 0) {
            throw new IllegalStateException(
                    "Attribute  of the Content-type header (" +
                            contentType + ") at position " +
                            (pos + deleted) +
                            " cannot be empty string"
            );
        }
        end = pos + resLen;
        return result;
    }

    /**
     * @return value of the next parameter
     */
    protected String getValue() {
        char c = (char) 0;

        if (buffer.charAt(pos) != '"') {
            return getParameter();
        }

        // Skips the opening quote. Each backslash is deleted and the loop then steps over the
        // character it escaped, so for "x\"y" the value read is x"y.
        ++pos;
        end = pos;

        while (end < length && (c = buffer.charAt(end)) != '"') {
            if (c == '\\') {
                buffer.deleteCharAt(end);
                ++deleted;
                --length;
            }
            ++end;
        }

        // c keeps the last character read, so it differs from a quote only when the text ran out
        // first.
        if (c != '"') {
            throw new IllegalStateException(
                    "Expecting \" at Content-type header(" +
                            contentType + ") at position " +
                            (end + deleted)
            );
        }

        // The post-increment leaves end one past the closing quote.
        return buffer.substring(pos, end++);
    }

    /**
     * Advances pos over spaces, tabs and CR characters and stops at any other character.
     */
    protected void skipWhiteSpace() {
        boolean ok = true;
        char c = (char) 0,
                crOrLf = CR;

        while (ok && pos < length) {
            ok = false;
            c = buffer.charAt(pos);

            if (c == SP || c == HT) {
                ok = true;
            } else if (c == crOrLf) {
                c = switchCRLF(c);
                ok = true;
            }
            if (ok) { //  move to other char.
                ++pos;
            }
        }
    }

    private char switchCRLF(char c) {
        switch (c) {
            case LF:
                return CR;
            case CR:
                return LF;
        }
        throw new RuntimeException("Internal Error while parsing value of the Content-type header (" +
                contentType + ") at position " +
                (pos + deleted));
    }

    /**
     * Parameters cannot be removed through the iterator; setValueFor is the only way to change the
     * text.
     */
    public void remove() {
        throw new UnsupportedOperationException("Content Type Parameters Tokenizer" +
                "does not allow modifications.");
    }

    /*
     * Replaces value of the specified parameter
     */
    public String setValueFor(String parameter, String value) {
        // Places pos and end around the existing value. For text/xml; a=b, setting a to c replaces
        // buffer 12..13 and returns text/xml; a=c, which also becomes the new contentType.
        getValueFor(parameter);

        if (buffer == null) {
            buffer = new StringBuffer(contentType);
        }
        buffer.replace(pos, end, value);
        contentType = buffer.toString();
        return contentType;
    }

    /**
     * Attribute/value pair returned by next(); the no-argument constructor leaves both fields null
     * until next() fills them.
     */
    private static class Parameter implements Serializable {

        protected String attribute;
        protected String value;

        protected Parameter() {
        }

        /**
         * Creates an instance of Parameter object. Neither attribute neither
         * value can be null.
         *
         * @param attribute attribute of parameter.
         * @param value attribute of parameter
         */
        public Parameter(String attribute, String value) {
            if ((attribute == null) || (value == null)) {
                throw new IllegalArgumentException("Nor attribute neither " +
                        "value of the Parameter can be null");
            }
            this.attribute = attribute;
            this.value = value;
        }

        /**
         * Returns attribute of this parameter.
         *
         * @return attribute of the parameter
         */
        public String getAttribute() {
            return attribute;
        }

        /**
         * Returns value of this parameter.
         *
         * @return value of the parameter
         */
        public String getValue() {
            return value;
        }

        /**
         * Returns representation of this Parameter object, with the value
         * enclosed in double quotes ("value").
         *
         * @return string representation of this parameter
         */
        public String toString() {
            return attribute + "=\"" + value + "\"";
        }

        /**
         * Hashes on the attribute alone, which stays consistent with equals because equal pairs
         * share an attribute.
         */
        public int hashCode() {
            return attribute.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj instanceof Parameter) {
                Parameter other = (Parameter) obj;
                return other.attribute.equals(attribute) && other.value.equals(value);
            }
            return false;
        }
    }

}
