/*
 * Converts bytes to and from the Quoted-Printable transfer encoding by wrapping an output or input
 * message. The encoder looks at each written byte and holds back a trailing space, tab or CR until
 * the next byte shows whether it ends a line. It writes each byte either literally or as an =XX
 * escape, and inserts soft line breaks so no output line exceeds 76 characters. The decoder reads
 * the wrapped stream one CRLF-terminated line at a time, strips trailing whitespace, and returns
 * one decoded byte per call from that line buffer, following soft breaks into the next line. Both
 * wrappers reset their state when given a new wrapped message and reject use after close.
 */
package com.garnetor.transport.mime.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;

/**
 * Contains Quoted-Printable encoding implementation.
 */
abstract  class QuotedPrintableEncoding {
    /**
     * The private constructor and the abstract modifier together prevent instances; the outer
     * class only hosts the nested wrappers and the static helpers.
     */
    private QuotedPrintableEncoding() {
    }


    /* Hexadecimal table */
    private static final char[] hexadecimalTable = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private final static int TAB = (int) '\t';
    private final static int SPACE = (int) ' ';
    private final static int CR = (int) '\r';
    private final static int LF = (int) '\n';
    private final static int EQUAL = (int) '=';
    /**
     * SOFT_LINE is a second negative marker that decode returns for '=' followed by CRLF, so
     * neither marker can be confused with a decoded byte value from 0 to 255.
     */
    private final static int EOF = -1;
    private final static int SOFT_LINE = -2;
    private final static byte[] CRLF = new byte[]{(byte) CR, (byte) LF};

    /**
     * Encoder side: write calls pass bytes through a two-character history (ultimateChar,
     * penultimateChar), so whitespace just before a line break can still be escaped; lineLength
     * tracks the current output line for soft breaks.
     */
    final static class OutputMessageWrapper extends EncodingOutputMessageWrapper {

        /**
         * Set whenever bytes go out and cleared by flush, so flush reaches the wrapped message
         * only when something new was written.
         */
        private boolean canFlush = false;
        /**
         * True while a CR is held back unwritten, waiting to see whether an LF follows.
         */
        private boolean writeCR = false;
        private int ultimateChar = -1;
        private int penultimateChar = -1;
        /**
         * Characters on the current output line; write(int, boolean) keeps it at 75 or less, so a
         * byte is wide enough.
         */
        private byte lineLength = 0;
        private boolean messageClosed = false;

        OutputMessageWrapper(OutputMessage out) {
            super(out);
        }

        /**
         * Resets all encoding state so the wrapper can be reused; characters still held back from
         * the previous message are dropped, not written.
         */
        public final synchronized void setWrappedMessage(OutputMessage message) {
            super.setWrappedMessage(message);
            messageClosed = false;
            canFlush = false;
            writeCR = false;
            ultimateChar = -1;
            penultimateChar = -1;
            lineLength = 0;
            messageClosed = false;
        }

        /*
        * QuotedPrintable encode
        */
        private final static byte[] encode(int b) {
            // Builds '=' plus two uppercase hex digits, filling index 2 from the low nibble first
            // and then shifting for the high nibble. For b = 61 ('='): 61 % 16 = 13 gives 'D', 61
            // >> 4 = 3 gives '3', so the result is =3D.
            byte retVal[] = new byte[3];
            retVal[0] = (byte) EQUAL;
            retVal[2] = (byte) hexadecimalTable[(b % 16)];
            b = b >> 4;
            retVal[1] = (byte) hexadecimalTable[(b % 16)];
            return retVal;
        }


        /**
         * Slides the history window: the previous character becomes penultimateChar and b becomes
         * ultimateChar.
         */
        private void shift(int b) {
            penultimateChar = ultimateChar;
            ultimateChar = b;
        }

        /**
         * Whitespace is escaped only when it ends a line: a held space or tab is written literally
         * if a non-break byte follows, and as =20 or =09 if CRLF follows.
         */
        public final synchronized void write(int b) throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            OutputStream out = super.getWrappedStream();
            // CR then LF is a hard line break: any whitespace held before the CR is escaped first,
            // then a real CRLF is written. Example: bytes 'a', ' ', CR, LF produce a=20 followed
            // by CRLF.
            if (b == (int) '\n' && (ultimateChar == (int) '\r')) {
                if ((penultimateChar == SPACE) || (penultimateChar == TAB)) {
                    write(penultimateChar, true);
                }
                out.write(CRLF, 0, CRLF.length);
                shift(b);
                writeCR = false;
                lineLength = 0;
                canFlush = true;
            } else {
                if (b == CR) {
                    // a CR is held back until it is known whether an LF follows
                    if ((ultimateChar == CR)) {
                        if ((penultimateChar == SPACE) || (penultimateChar == TAB)) {
                            write(penultimateChar, false);
                        }
                        write(ultimateChar, true);
                    }
                    shift(b);
                    writeCR = true;
                    return;
                } else {
                    // A held CR followed by anything but LF is a lone CR and is escaped as =0D;
                    // whitespace held before it stays literal.
                    if ((ultimateChar == CR) && (writeCR)) {
                        if ((penultimateChar == SPACE) || (penultimateChar == TAB)) {
                            write(penultimateChar, false);
                        }
                        write(CR, true);
                        writeCR = false;
                    } else if ((ultimateChar == SPACE) || (ultimateChar == TAB)) {
                        // pending whitespace is not at a line end, so it is written unescaped
                        write(ultimateChar, false);
                    }
                }

                // Whitespace is held, not written, until the next byte or close decides how to
                // emit it.
                if ((b == SPACE) || (b == TAB)) {
                    shift(b);
                    return;
                }

                // Printable ASCII other than '=' is written literally unless it is in the isEBCDIC
                // set; '=', control bytes and bytes above 126 become =XX. Example: '~' (126)
                // passes isSafeChar but is in the set, so it is written as =7E.
                if (isSafeChar(b)) {
                    char c = (char) b;
                    if (isEBCDIC(c)) {
                        write(b, true);
                    } else {
                        write(b, false);
                    }
                } else {
                    write(b, true);
                }
                shift(b);
            }

        }

        /**
         * Emits one character while keeping every line at most 76 characters, counting the '=' of
         * a soft break. An escape needs 3 columns, so it fits while lineLength is 72 or less and
         * ends at 75. At lineLength 73, 75 - 73 = 2 < 3, so '=' CRLF is written first and the
         * escape opens the new line with lineLength 3. A literal byte fits until lineLength
         * reaches 75.
         */
        private final void write(int b, boolean escape) throws IOException {
            OutputStream out = super.getWrappedStream();
            if (escape) {
                byte[] escapedCharacter = encode(b);
                if (((76 - 1) - lineLength) >= 3) {
                    out.write(escapedCharacter, 0, escapedCharacter.length);
                    lineLength += 3;
                } else {
                    out.write((int) '=');
                    out.write(CRLF, 0, CRLF.length);
                    out.write(escapedCharacter, 0, escapedCharacter.length);
                    lineLength = 3;
                }
            } else {
                if (lineLength != (76 - 1)) {
                    out.write(b);
                    lineLength += 1;
                } else {
                    out.write((int) '=');
                    out.write(CRLF, 0, CRLF.length);
                    out.write(b);
                    lineLength = 1;
                }
            }
            // Any emitted byte, soft break included, lets the next flush reach the wrapped
            // message.
            canFlush = true;
        }

        public final synchronized void write(byte[] b) throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            if (b == null) {
                throw new NullPointerException("Method parameter can't be null!");
            }
            write(b, 0, b.length);
        }

        public final synchronized void write(byte[] b, int off, int len) throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            if (b == null) {
                throw new NullPointerException("Method parameter can't be null!");
            }
            // The sum test (off + len) < 0 catches int overflow of off + len; a zero length
            // returns without touching any encoder state.
            if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                write(b[off + i] & 0xFF);//mask so the byte is passed as an unsigned value
            }
        }

        /**
         * Held-back whitespace or CR is not written here, only by later writes or by close; the
         * wrapped flush is skipped when nothing was written since the last flush.
         */
        public final synchronized void flush() throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            if (canFlush) {
                super.flush();
                canFlush = false;
            }
        }

        /**
         * Repeated calls do nothing. A character still held is written escaped because nothing
         * follows it: a trailing space becomes =20 and a trailing CR =0D, with whitespace held
         * before that CR written literally. flush runs before messageClosed is set because flush
         * rejects a closed wrapper; the wrapped message is only flushed here, not closed.
         */
        public final synchronized void close() throws IOException {
            if (this.messageClosed) return;
            if ((ultimateChar == CR) || (ultimateChar == TAB) || (ultimateChar == SPACE)) {
                if (((penultimateChar == SPACE) || (penultimateChar == TAB)) && (ultimateChar == CR)) {
                    write(penultimateChar, false);
                }
                write(ultimateChar, true);
            }
            flush();
            this.messageClosed = true;
        }
    }

    /**
     * Decoder side: buffer holds one input line after optimize, and bufferCursor points at its
     * next unread character. eofReached marks the end of input, and processedLine counts lines for
     * error messages.
     */
    final static class InputMessageWrapper extends DecodingInputMessageWrapper {

        private static final String EMPTY_STRING = "";
        private String buffer = EMPTY_STRING;
        private int bufferCursor = 0;
        /**
         * Also set by finish(true) on any decoding error, so after an error every later read
         * returns EOF until setWrappedMessage resets it.
         */
        private boolean eofReached = false;
        private boolean messageClosed = false;
        private int processedLine = 0;

        InputMessageWrapper(InputMessage in) {
            super(in);
        }

        public final synchronized void setWrappedMessage(InputMessage message) {
            super.setWrappedMessage(message);
            buffer = EMPTY_STRING;
            bufferCursor = 0;
            eofReached = false;
            messageClosed = false;
            processedLine = 0;
        }

        public final synchronized int read(byte[] b) throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            if (b == null) {
                throw new NullPointerException("Method parameter can't be null!");
            }
            return read(b, 0, b.length);
        }

        /**
         * Returns -1 only when not even one byte could be read; otherwise it returns the count
         * stored, which is less than len when the stream ends early.
         */
        public final synchronized int read(byte[] b, int off, int len) throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            if (b == null) {
                throw new NullPointerException("Method parameter can't be null!");
            }
            if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            int c = read();
            if (c == EOF) {
                return EOF;
            }
            b[off] = (byte) c;

            int i = 1;
            for (; i < len; i++) {
                c = read();
                if (c == EOF) {
                    break;
                }
                if (b != null) {
                    b[off + i] = (byte) c;
                }
            }
            return i;

        }

        /**
         * Refills the line buffer when it is empty, then decodes one character from it.
         */
        public final synchronized int read() throws IOException {
            if (messageClosed) throw new IllegalStateException("Message is closed!");
            int retVal = 0;
            InputStream in = getWrappedStream();
            // A line read without hitting EOF always ends in CRLF and so is never empty after
            // optimize; an empty buffer remains only once the stream ended, which the next check
            // turns into EOF.
            while ((eofReached == false) && (buffer.length() == 0)) {
                eofReached = readLine(in);
            }
            if ((eofReached == true) && (buffer.length() == 0)) {
                return EOF;
            } else if (eofReached == true) {
                // On the final line, any failure clears the buffer and marks EOF before
                // rethrowing, so later reads return EOF rather than resuming mid-line.
                try {
                    retVal = decode();
                    if (retVal == SOFT_LINE) {
                        throw new IOException("Wrong QUOTED-PRINTABLE stream: Illegal input - soft line detected at the end of stream!");
                    }
                } catch (IOException ioe) {
                    finish(true);
                    throw ioe;
                } catch (RuntimeException rte) {
                    finish(true);
                    throw rte;
                }
                return retVal;
            }
            try {
                retVal = decode();
                // A soft break yields no byte and has already cleared the line, so a recursive
                // call reads and decodes the next line; each consecutive soft-broken line adds one
                // call level.
                if (retVal == SOFT_LINE) {
                    return read();
                }
            } catch (IOException e) {
                finish(true);
                throw e;
            } catch (RuntimeException rte) {
                finish(true);
                throw rte;
            }
            return retVal;

        }

        /**
         * Drops the current line, and finished=true also marks the end of input. It never clears
         * eofReached, so finish(false) at the end of the final line keeps the EOF state.
         */
        private final void finish(boolean finished) {
            buffer = EMPTY_STRING;
            bufferCursor = 0;
            if ((eofReached == false) && (finished)) {
                eofReached = finished;
            }
        }

        /**
         * Only marks this wrapper closed; the wrapped message is not closed here.
         */
        public final synchronized void close() throws IOException {
            if (messageClosed) return;
            messageClosed = true;

        }

        /**
         * Decodes the character at bufferCursor and moves past everything it consumed. It calls
         * finish(false) when the line is used up so read fetches the next one, and finish(true)
         * before throwing on malformed input.
         */
        private final int decode() throws IOException {
            if (buffer.equals(EMPTY_STRING)) {
                throw new IllegalStateException("No data to be decoded!");
            } else if (bufferCursor >= buffer.length()) {
                throw new IllegalStateException("Buffer cursor overrun!");
            } else if (bufferCursor < 0) {
                throw new IllegalStateException("Buffer cursor error!");
            }

            char firstChar = buffer.charAt(bufferCursor++);

            // An '=' needs at least two following characters. Exactly two means the line ends
            // after them (a soft break CRLF, or a hex pair on a final line without CRLF), and more
            // means a hex pair inside the line. Example: in "A=3D\r\n", after reading '=' the
            // cursor is 2 and the length 6, so 2 < 4 and "3D" decodes to 3*16+13 = 61.
            if (firstChar == '=') {
                if (bufferCursor > buffer.length() - 2) {//at least two more characters must follow
                    finish(true);
                    throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - = can't appear at the end of the stream!");
                } else if (bufferCursor == buffer.length() - 2) {
                    char secondChar = buffer.charAt(bufferCursor++);
                    char thirdChar = buffer.charAt(bufferCursor++);
                    finish(false);

                    if ((secondChar == '\r') && (thirdChar == '\n')) {
                        return SOFT_LINE;

                    } else if (isHexaDecimalChar(secondChar) && isHexaDecimalChar(thirdChar)) {
                        return convert(secondChar, thirdChar);

                    } else {
                        finish(true);
                        throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - soft line or =HexHex expected!");
                    }


                } else if (bufferCursor < buffer.length() - 2) {
                    char secondChar = buffer.charAt(bufferCursor++);
                    char thirdChar = buffer.charAt(bufferCursor++);

                    if (isHexaDecimalChar(secondChar) && isHexaDecimalChar(thirdChar)) {
                        return convert(secondChar, thirdChar);
                    } else {
                        finish(true);
                        throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - =HexHex expected!");
                    }
                }
            } else if (isControlChar(firstChar) || firstChar == ' ') {
                if ((firstChar != '\t') && (firstChar != ' ')) {
                    if (firstChar == '\r') {
                        if (bufferCursor == buffer.length() - 1) {//CR must be the second last character, followed by LF
                            char secondChar = buffer.charAt(bufferCursor);
                            if (secondChar == '\n') {
                                // The cursor is left on the LF and the buffer kept, so the next
                                // call returns '\n' and then finishes the line.
                                return (int) '\r';
                            }
                            finish(true);
                            throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - CRLF can appear at the end of the stream only!");
                        } else {
                            finish(true);
                            throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - CR can't appear in the middle of the stream!");
                        }

                    } else if ((firstChar == '\n') && (bufferCursor == buffer.length())) {
                        finish(false);
                        return (int) '\n';
                    } else {
                        finish(true);
                        throw new IOException("Wrong QUOTED-PRINTABLE stream: Line[" + processedLine + "] Incorrect data to be decoded - LF can't appear in the middle of the stream!");
                    }
                } else {
                    //space or tab
                    if (firstChar == '\t') {
                        return (int) '\t';
                    } else if (firstChar == ' ') {
                        return (int) ' ';
                    }
                }
            }
            // Finishing when this is the last character covers a final line that has no CRLF.
            if (isSafeChar(firstChar)) {
                if (bufferCursor == buffer.length()) {
                    finish(false);
                }
                return (int) firstChar;
            }
            // Reached by bytes above 126, which readLine stored as chars from 128 to 255.
            finish(true);
            throw new IOException("Wrong QUOTED-PRINTABLE stream: Incorrect data to be decoded!");
        }

        /**
         * Reads bytes until the text ends with CR LF or the stream ends, storing each byte as a
         * char of the same value. Returns true only when EOF was hit; the partial line read before
         * EOF is still stored.
         */
        private final boolean readLine(InputStream in) throws IOException {
            if ((in == null) || (buffer == null)) {
                throw new IllegalArgumentException("Method parameters can't be null!");
            }
            boolean detectedEOF = false;
            StringBuffer sb = new StringBuffer();
            int readChar = -1;
            do {
                readChar = in.read();
                if (readChar == EOF) {
                    detectedEOF = true;
                    break;
                }
                sb.append((char) readChar);
            } while ((sb.length() < 2) || (sb.charAt(sb.length() - 2) != '\r') || (sb.charAt(sb.length() - 1) != '\n'));
            buffer = optimize(sb);
            processedLine++;
            return detectedEOF;

        }

        /**
         * Removes trailing whitespace and other characters up to ' ' while keeping leading ones
         * and the CRLF terminator: the '_' prefix shields the start from trim, and CRLF is put
         * back if the raw line ended with it. Example: "ab \t\r\n" becomes "_ab \t\r\n", trims to
         * "_ab" and returns "ab\r\n", while " x\r\n" keeps its leading space.
         */
        private final static String optimize(final StringBuffer sb) {
            String noPrefix = new StringBuffer().append("_").append(sb.toString()).toString();
            // A line of only CRLF gives "_\r\n" of length 3, which still qualifies, so it becomes
            // "\r\n" rather than an empty string.
            boolean appendCRNL = (noPrefix.length() >= 3) &&
                    (noPrefix.lastIndexOf("\r\n") == (noPrefix.length() - 2));
            noPrefix = noPrefix.trim();
            if (appendCRNL) {
                noPrefix = new StringBuffer().append(noPrefix.substring(1)).append("\r\n").toString();
            } else {
                noPrefix = noPrefix.substring(1);
            }
            return noPrefix;
        }

    }//end InputMessageWrapper - Decoder


    /*
       * Helper methods
     */
    private final static boolean isHexaDecimalChar(char b) {
        // Linear search of the uppercase table, so lowercase hex digits do not match.
        for (int i = 0; i < hexadecimalTable.length; i++) {
            if (hexadecimalTable[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 33 to 126 except 61: printable ASCII other than space and '='.
     */
    private final static boolean isSafeChar(int c) {
        return ((c >= 33) && (c <= 60)) || ((c >= 62) && (c <= 126));
    }


    /**
     * Printable characters the encoder escapes even though isSafeChar accepts them; the decoder
     * accepts them literally.
     */
    private final static boolean isEBCDIC(char b) {
        switch (b) {
            case '!':
                return true;
            case '\"':
                return true;
            case '#':
                return true;
            case '$':
                return true;
            case '@':
                return true;
            case '[':
                return true;
            case '\\':
                return true;
            case ']':
                return true;
            case '^':
                return true;
            case '`':
                return true;
            case '{':
                return true;
            case '|':
                return true;
            case '}':
                return true;
            case '~':
                return true;
            default:
                return false;


        }
    }


    /**
     * Both characters must already have passed isHexaDecimalChar. Example: 'A', '0' gives 10*16 +
     * 0 = 160.
     */
    private final static int convert(char s, char t) {
        return getIndexOf(s) * 16 + getIndexOf(t);
    }

    /**
     * Covers 0 to 32, so space counts as a control here, plus DEL at 127.
     */
    private final static boolean isControlChar(int c) {
        return (((0 <= c) && (c <= 32))) || (c == 127);
    }

    /**
     * A digit's value is its position in the table; anything outside the table throws, which
     * decode avoids by testing isHexaDecimalChar first.
     */
    private final static int getIndexOf(char c) {
        for (int i = 0; i < hexadecimalTable.length; i++) {
            if (hexadecimalTable[i] == c) {
                return i;
            }
        }
        throw new IllegalStateException("Should never happen!");
    }
}
