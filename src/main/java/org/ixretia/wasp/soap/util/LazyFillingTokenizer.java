/*
 * Defers building the body's token stream until the first read: next() then runs the filler once
 * into an in-memory buffer and wraps a tokenizer over that buffer, and all later calls pass
 * straight through to it.
 */
package org.ixretia.wasp.soap.util;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.SOAPBody;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xml.XMLWriterReader;
import org.ixretia.wasp.soap.FirstElementSkippingTokenizer;

/**
 * Tokenizer over the body content written by a Filler; the filler runs on the first read, with
 * the prefixes visible on the body already declared.
 */
public class LazyFillingTokenizer extends TokenizerWrapper {

    /**
     * Writes the body content.
     */
    public interface Filler {
        public void fillTokenWriter(TokenWriter writer) throws IOException, TokenizerException;
    }

    private Filler filler;

    private SOAPBody body;

    public LazyFillingTokenizer(Filler filler, SOAPBody body) {
        // Nothing is wrapped yet; a null wrapped tokenizer is the marker that fill() has not run.
        super(null);
        this.filler = filler;
        this.body = body;
    }

    public byte next() throws TokenizerException, IOException {
        // The filler runs only once, because fill() always leaves a non-null tokenizer behind.
        if (getTokenizer() == null) {
            fill();
        }
        return super.next();
    }

    public byte currentState() {
        // Returns UNKNOWN instead of filling, so asking for the state never runs the filler.
        if (getTokenizer() == null) {
            return UNKNOWN;
        }
        return super.currentState();
    }

    private void fill() throws TokenizerException, IOException {
        XMLWriterReader buffer = new XMLWriterReader();
        buffer.enter("paddingNamespace123", "PADDING");
        Iterator it = body.getVisibleNamespacePrefixes();
        while (it.hasNext()) {
            String prefix = (String) it.next();
            // Null and empty prefixes are skipped, so a default namespace of the body is not
            // declared on the buffer.
            if (prefix != null && prefix.length() > 0) {
                buffer.setPrefixForNamespace(prefix, body.getNamespaceURI(prefix));
            }
        }
        filler.fillTokenWriter(buffer);
        buffer.leave();
        setTokenizer(new FirstElementSkippingTokenizer(buffer, false, true));
    }
}
