/*
 * Splits date-time text held in a StringReader into typed tokens, one call per expected token
 * type. getNextToken first peeks with checkNextToken, which rewinds the reader, and only then
 * consumes characters. hasNextToken peeks at a single character. All three methods share the
 * reader's position, so calls must follow the order of tokens in the text.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.StringReader;

class TokenManager {

    private StringReader reader;

    public TokenManager(StringReader reader) {
        this.reader = reader;
    }

    /**
     * Checks whether the next token in the reader matches the given type
     * without consuming it; the reader is always reset to its position.
     */
    public boolean checkNextToken(DateTimeTokenType tokenType) {
        int len = 0;
        try {
            reader.mark(1024);
            // A mandatory char of -1 means none is required, so only the minimum length has to be
            // reached.
            boolean containsMandatoryChar = tokenType.mandatoryChar == -1;
            // Keeps reading until both conditions hold: with min length 2 and mandatory ':', it
            // reads at least 2 chars and goes on until a ':' has been seen.
            while ((len < tokenType.getMinLength()) || !containsMandatoryChar) {
                int read = reader.read();
                len++;
                if (tokenType.isValidChar(read)) {
                    if (read == tokenType.mandatoryChar) {
                        containsMandatoryChar = true;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                reader.reset();
            } catch (Exception e) {}
        }
    }

    public DateTimeToken getNextToken(DateTimeTokenType tokenType) throws DateTimeException {        
        if (!checkNextToken(tokenType)) {
            throw new DateTimeException("not valid date-time format");
        }
        StringBuffer s = new StringBuffer();
        try {
            int len = 0;
            while (len < tokenType.getMaxLength()) {
                // The mark is set before each char so that an invalid char can be pushed back by
                // the reset below, leaving it for the next token.
                reader.mark(1024);
                char c = (char) reader.read();
                len++;
                if (tokenType.isValidChar(c)) {                    
                    // A terminating char is consumed but not added to the token text.
                    if (tokenType.isTerminatingChar(c)) {
                        break;
                    }
                    s.append(c);
                } else {
                    reader.reset();
                    break;
                }
            }
        } catch (Exception e) {
            throw new DateTimeException("not valid date-time format");
        }        
        return new DateTimeToken(tokenType, new String(s));
    }

    public boolean hasNextToken() throws Exception {
        boolean ret = false;
        try {
            reader.mark(1);
            ret = reader.read() != -1;
            reader.reset();
        } catch (Exception e) {}
        return ret;
    }

}
