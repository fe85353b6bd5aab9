package org.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;

/**
 * Tokenizer that hides the first element of the wrapped one (its start tag and, if asked, its end
 * tag), so only the content of that element is seen.
 */
public class FirstElementSkippingTokenizer extends TokenizerWrapper {

    /**
     * True when the wrapped tokenizer already stands on the first element.
     */
    private boolean positioned;

    /**
     * True when the end tag of the first element is reported as END_DOCUMENT.
     */
    private boolean dropEnd;

    /**
     * Set by the first call to next, after the wrapped tokenizer has been moved onto the first
     * start tag.
     */
    private boolean skipped;

    /**
     * Once set, next answers END_DOCUMENT without reading the wrapped tokenizer again.
     */
    private boolean ended;

    /**
     * Depth below the first element.
     */
    private int depth;

    public FirstElementSkippingTokenizer(Tokenizer tokenizer, boolean positioned, boolean dropEnd) {
        super(tokenizer);
        this.positioned = positioned;
        this.dropEnd = dropEnd;
    }

    public byte next() throws TokenizerException, IOException {
        if (ended) {
            return END_DOCUMENT;
        }
        if (!skipped) {
            skipped = true;
            if (!positioned) {
                byte s;
                // Stops on the first start tag without returning it, so the next read yields the
                // first token inside that element.
                while ((s = getTokenizer().next()) != START_TOKEN) {
                    if (s == END_DOCUMENT) {
                        // Input with no element ends here; skipped is already set, so later calls
                        // read on from the wrapped tokenizer.
                        return s;
                    }
                }
            }
        }
        byte b = super.next();
        if (b == START_TOKEN) {
            depth++;
        } else if (b == END_TOKEN) {
            // Depth 0 means this end tag closes the first element; without dropEnd the tag is
            // passed through and depth drops to -1.
            if (depth == 0 && dropEnd) {
                ended = true;
                // The current token also becomes END_DOCUMENT instead of staying on the end tag.
                Token token = new Token();
                token.type = END_DOCUMENT;
                setCurrentToken(token);
                return END_DOCUMENT;
            }
            depth--;
        }
        return b;
    }
}
