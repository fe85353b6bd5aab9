/*
 * Tokenizes XML as a state machine: text and tags are read in S_CONTENT, a start tag name moves to
 * S_IN_STAG, each attribute name to S_ATTR_VALUE and back, and '>' returns to content. A
 * self-closing tag returns EMPTY_ELEMENT and then, on the next call, STAG_END, with no end tag.
 * Input is pulled into buf on demand by peek, ensure and fill, which may shift or grow buf, so
 * positions and buf itself stay valid only until the next call. reset restores the start state for
 * a new input.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.io.Reader;

/**
 * Low-level XML lexer over a Reader. Each next() returns one token code; the text of the token is
 * buf[posStart..posEnd), or pc[pcStart..pcEnd) when parsedContent is set (entities, CDATA,
 * comments or line ends changed the text). Comments, processing instructions and the DOCTYPE are
 * skipped.
 */
public class XmlTokenizer {

    public static final byte END_DOCUMENT = 2;
    public static final byte CONTENT = 10;
    public static final byte ETAG_NAME = 110;
    public static final byte EMPTY_ELEMENT = 111;
    public static final byte STAG_END = 112;
    public static final byte STAG_NAME = 120;
    public static final byte ATTR_NAME = 122;
    public static final byte ATTR_CONTENT = 127;

    /** input characters; the current token lies in it */
    public char[] buf = new char[8192];
    public int posStart;
    public int posEnd;
    /** position of the first colon in the current name, -1 if none */
    public int posNsColon;
    /**
     * Number of colons in the current name; scanName resets it and posNsColon for every name.
     */
    public int nsColonCount;

    /** text of the current token when parsedContent */
    public char[] pc = new char[1024];
    /**
     * startParsed always sets pcStart to 0; pcEnd grows as append adds characters.
     */
    public int pcStart;
    public int pcEnd;
    public boolean parsedContent;

    /** the current content holds a non-whitespace character */
    public boolean seenContent;

    private static final int S_CONTENT = 0;
    private static final int S_IN_STAG = 1;
    private static final int S_ATTR_VALUE = 2;
    private static final int S_STAG_END = 3;

    private Reader reader;
    private int bufEnd;
    private int pos;
    /**
     * Start of the token being read; fill drops only characters before it, so the current token
     * survives a shift.
     */
    private int tokenStart;
    private boolean eof;
    private int state;
    /**
     * The quote that opened the current attribute value; only that one ends it, so the other kind
     * may appear inside.
     */
    private char quote;
    /**
     * Whether whitespace came before the next attribute name; it is cleared after each value, so
     * a='1'b='2' is rejected.
     */
    private boolean spaceSeen;
    private boolean mixedContent = true;

    /** line and column of buf[0] */
    private int line = 1;
    /**
     * Counts characters since the last newline in dropped text; getPosDesc adds one to report
     * 1-based columns.
     */
    private int col;

    public void setInput(Reader reader) {
        this.reader = reader;
    }

    public Reader getReader() {
        return reader;
    }

    public void setMixedContent(boolean mixedContent) {
        this.mixedContent = mixedContent;
    }

    public void reset() {
        bufEnd = 0;
        pos = 0;
        tokenStart = 0;
        eof = false;
        state = S_CONTENT;
        line = 1;
        col = 0;
        posStart = posEnd = 0;
        posNsColon = -1;
        nsColonCount = 0;
        pcStart = pcEnd = 0;
        parsedContent = false;
        seenContent = false;
    }

    /** " (line L, column C)" of the current position */
    public String getPosDesc() {
        int l = line, c = col;
        for (int i = 0; i < pos && i < bufEnd; i++) {
            if (buf[i] == '\n') {
                l++;
                c = 0;
            } else
                c++;
        }
        return " (line " + l + ", column " + (c + 1) + ")";
    }

    public byte next() throws XmlTokenizerException, IOException {
        // tokenStart marks what fill must keep; parsedContent and seenContent describe only the
        // token about to be returned.
        tokenStart = pos;
        parsedContent = false;
        seenContent = false;
        switch (state) {
            // Reached only after EMPTY_ELEMENT: yields STAG_END with empty text without consuming
            // input.
            case S_STAG_END:
                state = S_CONTENT;
                posStart = posEnd = pos;
                return STAG_END;
            case S_ATTR_VALUE:
                return attributeValue();
            case S_IN_STAG:
                return inStartTag();
            default:
                break;
        }
        int c = peek();
        if (c == -1)
            return END_DOCUMENT;
        // '<' followed by '!' or '?' is not a tag, so comments, CDATA, PIs and DOCTYPE go through
        // content().
        if (c == '<' && isTagStart()) {
            return tag();
        }
        content();
        // When content() consumed nothing and built no parsed text, a tag is read instead of
        // returning an empty CONTENT. Text made only of skipped comments or PIs still returns
        // CONTENT, with parsedContent set and pc possibly empty.
        if (!parsedContent && posEnd == posStart && peek() != -1)
            return tag();
        return CONTENT;
    }

    /** true if '<' at pos opens a start or end tag */
    private boolean isTagStart() throws IOException {
        // With fewer than two characters left, a lone '<' counts as a tag start, so scanName
        // reports the missing name.
        if (!ensure(2))
            return true;
        char c2 = buf[pos + 1];
        return c2 != '!' && c2 != '?';
    }

    private byte tag() throws XmlTokenizerException, IOException {
        pos++; // '<'
        // End tag: the name, optional whitespace and '>' are consumed together, leaving the name
        // in buf[posStart..posEnd).
        if (peek() == '/') {
            pos++;
            scanName();
            skipSpace();
            expect('>');
            return ETAG_NAME;
        }
        scanName();
        state = S_IN_STAG;
        spaceSeen = true;
        return STAG_NAME;
    }

    private byte inStartTag() throws XmlTokenizerException, IOException {
        if (skipSpace())
            spaceSeen = true;
        int c = peek();
        if (c == '>') {
            pos++;
            state = S_CONTENT;
            posStart = posEnd = pos;
            return STAG_END;
        }
        if (c == '/') {
            pos++;
            expect('>');
            // '/>' closes the element; S_STAG_END makes the following next() return STAG_END.
            state = S_STAG_END;
            posStart = posEnd = pos;
            return EMPTY_ELEMENT;
        }
        if (c == -1)
            throw error("unexpected end of document in start tag");
        // After an attribute value spaceSeen is false, so the next name must be preceded by
        // whitespace.
        if (!spaceSeen)
            throw error("whitespace expected before attribute name");
        scanName();
        skipSpace();
        expect('=');
        skipSpace();
        c = peek();
        // Only the opening quote is consumed here; the value itself comes from the next call as
        // ATTR_CONTENT.
        if (c != '"' && c != '\'')
            throw error("attribute value must be quoted");
        quote = (char) c;
        pos++;
        state = S_ATTR_VALUE;
        return ATTR_NAME;
    }

    private byte attributeValue() throws XmlTokenizerException, IOException {
        // Value text stays in buf until the first reference or line break; then startParsed copies
        // what was read and the rest is built in pc.
        posStart = pos;
        while (true) {
            int c = peek();
            if (c == -1)
                throw error("unexpected end of document in attribute value");
            if (c == quote) {
                posEnd = pos;
                pos++;
                break;
            }
            if (c == '<')
                throw error("'<' not allowed in attribute value");
            if (c == '&') {
                startParsed();
                entity();
            } else if (c == '\t' || c == '\n' || c == '\r') {
                startParsed();
                pos++;
                if (c == '\r' && peek() == '\n')
                    pos++;
                append(' ');
            } else {
                if (parsedContent)
                    append((char) c);
                pos++;
            }
        }
        state = S_IN_STAG;
        spaceSeen = false;
        return ATTR_CONTENT;
    }

    /** reads text up to the next start or end tag or the end of input */
    private void content() throws XmlTokenizerException, IOException {
        posStart = pos;
        while (true) {
            int c = peek();
            if (c == -1)
                break;
            if (c == '<') {
                if (isTagStart())
                    break;
                // A comment, CDATA section, PI or DOCTYPE switches to pc, so the text on either
                // side joins into one token without the skipped markup.
                startParsed();
                markup();
                continue;
            }
            if (c == '&') {
                startParsed();
                entity();
                continue;
            }
            // A lone CR or a CR LF pair becomes one '\n'; a lone LF is kept as it is.
            if (c == '\r') {
                startParsed();
                pos++;
                if (peek() == '\n')
                    pos++;
                append('\n');
                continue;
            }
            if (!isSpace(c))
                seenContent = true;
            // Until the text needs parsing, characters are read in place in buf and only pos
            // advances.
            if (parsedContent)
                append((char) c);
            pos++;
        }
        posEnd = pos;
    }

    /** comment, CDATA section, processing instruction or DOCTYPE inside text */
    private void markup() throws XmlTokenizerException, IOException {
        if (startsWith("<!--")) {
            pos += 4;
            skipTo("-->");
        } else if (startsWith("<![CDATA[")) {
            pos += 9;
            // CDATA characters are copied literally, with no reference expansion, and count toward
            // seenContent like ordinary text.
            while (!startsWith("]]>")) {
                int c = peek();
                if (c == -1)
                    throw error("unexpected end of document in CDATA section");
                if (!isSpace(c))
                    seenContent = true;
                pos++;
                if (c == '\r') {
                    if (peek() == '\n')
                        pos++;
                    c = '\n';
                }
                append((char) c);
            }
            pos += 3;
        } else if (startsWith("<?")) {
            pos += 2;
            skipTo("?>");
        } else if (startsWith("<!DOCTYPE")) {
            pos += 9;
            // '<' and '>' are counted so an internal subset ends at the matching '>', and quoted
            // strings are skipped so brackets in them do not count. Example: <!DOCTYPE a [<!ENTITY
            // x "y>">]> goes to depth 2 at '<!ENTITY', 1 at its '>', 0 at the last '>'.
            int depth = 1;
            while (depth > 0) {
                int c = peek();
                if (c == -1)
                    throw error("unexpected end of document in DOCTYPE");
                pos++;
                if (c == '"' || c == '\'') {
                    while (peek() != c) {
                        if (peek() == -1)
                            throw error("unexpected end of document in DOCTYPE");
                        pos++;
                    }
                    pos++;
                } else if (c == '<')
                    depth++;
                else if (c == '>')
                    depth--;
            }
        } else
            throw error("unexpected markup");
    }

    /** expands the reference at '&' into pc */
    private void entity() throws XmlTokenizerException, IOException {
        pos++;
        StringBuffer name = new StringBuffer();
        while (true) {
            int c = peek();
            if (c == ';')
                break;
            // The name must end with ';' within 33 characters; whitespace, '<', '&' or end of
            // input before that is an error.
            if (c == -1 || isSpace(c) || c == '<' || c == '&' || name.length() > 32)
                throw error("unterminated entity reference");
            name.append((char) c);
            pos++;
        }
        pos++;
        String n = name.toString();
        char ch;
        // '#x' reads hex and '#' decimal; unparsable, negative or above U+10FFFF values are
        // rejected.
        if (n.startsWith("#")) {
            int v;
            try {
                if (n.startsWith("#x"))
                    v = Integer.parseInt(n.substring(2), 16);
                else
                    v = Integer.parseInt(n.substring(1));
            } catch (NumberFormatException e) {
                throw error("invalid character reference &" + n + ";");
            }
            if (v < 0 || v > 0x10FFFF)
                throw error("invalid character reference &" + n + ";");
            // Code points above the BMP become a surrogate pair. Example: &#x1F600; leaves 0xF600
            // after subtracting 0x10000, giving high 0xD800+0x3D = 0xD83D and low 0xDC00+0x200 =
            // 0xDE00.
            if (v >= 0x10000) {
                v -= 0x10000;
                append((char) (0xD800 + (v >> 10)));
                append((char) (0xDC00 + (v & 0x3FF)));
            } else
                append((char) v);
            // Any character reference counts as content, even one for a space.
            seenContent = true;
            return;
        }
        // Only the five predefined entities are known; any other name, including one a DOCTYPE
        // declares, is an error.
        if ("lt".equals(n))
            ch = '<';
        else if ("gt".equals(n))
            ch = '>';
        else if ("amp".equals(n))
            ch = '&';
        else if ("quot".equals(n))
            ch = '"';
        else if ("apos".equals(n))
            ch = '\'';
        else
            throw error("unknown entity &" + n + ";");
        seenContent = true;
        append(ch);
    }

    private void scanName() throws XmlTokenizerException, IOException {
        int c = peek();
        if (c == -1)
            throw error("unexpected end of document, name expected");
        if (!isNameStart(c))
            throw error("name expected, found '" + (char) c + "'");
        // posNsColon keeps only the first colon and nsColonCount counts all, so a:b:c gives the
        // first colon's position and a count of 2.
        posStart = pos;
        posNsColon = -1;
        nsColonCount = 0;
        while ((c = peek()) != -1 && isNameChar(c)) {
            if (c == ':') {
                if (posNsColon < 0)
                    posNsColon = pos;
                nsColonCount++;
            }
            pos++;
        }
        posEnd = pos;
    }

    /** skips whitespace; true if any was skipped */
    private boolean skipSpace() throws IOException {
        boolean any = false;
        int c;
        while ((c = peek()) != -1 && isSpace(c)) {
            pos++;
            any = true;
        }
        return any;
    }

    private void skipTo(String end) throws XmlTokenizerException, IOException {
        while (!startsWith(end)) {
            if (peek() == -1)
                throw error("unexpected end of document, '" + end + "' expected");
            pos++;
        }
        pos += end.length();
    }

    private void expect(char ch) throws XmlTokenizerException, IOException {
        int c = peek();
        if (c != ch)
            throw error("'" + ch + "' expected" + (c == -1 ? " before end of document" : ", found '" + (char) c + "'"));
        pos++;
    }

    private boolean startsWith(String s) throws IOException {
        // False when input ends before s fits; callers then see peek() return -1 and report the
        // unterminated construct.
        if (!ensure(s.length()))
            return false;
        for (int i = 0; i < s.length(); i++)
            if (buf[pos + i] != s.charAt(i))
                return false;
        return true;
    }

    /** copies the text read so far into pc and switches to it */
    private void startParsed() {
        // Runs once per token; later calls keep the pc text already built.
        if (parsedContent)
            return;
        parsedContent = true;
        pcStart = 0;
        pcEnd = 0;
        int n = pos - posStart;
        // pc is replaced by one twice the copied length when too small; its old content is not
        // needed since copying starts at index 0.
        if (pc.length < n)
            pc = new char[n * 2];
        System.arraycopy(buf, posStart, pc, 0, n);
        pcEnd = n;
    }

    private void append(char c) {
        // Doubles pc when full, keeping the characters already in it.
        if (pcEnd == pc.length) {
            char[] tmp = new char[pc.length * 2];
            System.arraycopy(pc, 0, tmp, 0, pcEnd);
            pc = tmp;
        }
        pc[pcEnd++] = c;
    }

    private XmlTokenizerException error(String message) {
        return new XmlTokenizerException(message + getPosDesc());
    }

    private int peek() throws IOException {
        // Returns -1 only when no more input can be read; it does not consume the character.
        if (pos >= bufEnd && !fill())
            return -1;
        return buf[pos];
    }

    /** makes n characters from pos available; false if the input ends first */
    private boolean ensure(int n) throws IOException {
        // Loops because one read may deliver fewer characters than needed.
        while (bufEnd - pos < n) {
            if (!fill())
                return false;
        }
        return true;
    }

    /** reads more input, dropping what lies before the current token when the buffer is full */
    private boolean fill() throws IOException {
        if (eof || reader == null)
            return false;
        // Only a full buffer is compacted: characters before tokenStart are dropped, and if under
        // a quarter is then free the array doubles. Example: with 8192 chars and tokenStart 7000,
        // 7000 become free and no growth is needed; with tokenStart 100 only 100 are free, under
        // 2048, so buf grows to 16384.
        if (bufEnd == buf.length) {
            if (tokenStart > 0)
                shift(tokenStart);
            if (buf.length - bufEnd < buf.length / 4) {
                char[] tmp = new char[buf.length * 2];
                System.arraycopy(buf, 0, tmp, 0, bufEnd);
                buf = tmp;
            }
        }
        int n;
        // A read of zero characters is retried; a negative count marks the end, after which fill
        // keeps returning false.
        do {
            n = reader.read(buf, bufEnd, buf.length - bufEnd);
        } while (n == 0);
        if (n < 0) {
            eof = true;
            return false;
        }
        bufEnd += n;
        return true;
    }

    private void shift(int delta) {
        // Newlines in the dropped characters update line and col, so reported positions stay right
        // after buf[0] moves.
        for (int i = 0; i < delta; i++) {
            if (buf[i] == '\n') {
                line++;
                col = 0;
            } else
                col++;
        }
        System.arraycopy(buf, delta, buf, 0, bufEnd - delta);
        bufEnd -= delta;
        // Every index into buf moves by the same delta; posNsColon is left alone when it is -1.
        pos -= delta;
        tokenStart -= delta;
        posStart -= delta;
        posEnd -= delta;
        if (posNsColon >= 0)
            posNsColon -= delta;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r';
    }

    private static boolean isNameStart(int c) {
        // Names are checked loosely: any character from 0x80 up is accepted, and ':' may start or
        // repeat in a name.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c >= 0x80;
    }

    private static boolean isNameChar(int c) {
        return isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.';
    }
}
