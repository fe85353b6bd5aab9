package org.garnetor.xml;

import java.io.IOException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

/**
 * Tokenizer that passes the wrapped tokens through and, where the wrapped one ends, emits the end
 * tag of the given element followed by END_DOCUMENT.
 */
public class ElementFinalizingTokenizerWrapper extends TokenizerWrapper {

    private final SOAPElement element;

    /** 0 = passing through, 1 = end tag emitted, 2 = END_DOCUMENT emitted */
    private int finishing;

    public ElementFinalizingTokenizerWrapper(Tokenizer tokenizer, SOAPElement element) {
        super(tokenizer);
        this.element = element;
    }

    public byte next() throws TokenizerException, IOException {
        if (finishing == 0) {
            byte b = super.next();
            if (b != END_DOCUMENT)
                return b;
            // The wrapped END_DOCUMENT is not passed on; the given element's end tag is reported
            // in its place.
            Name name = element.getElementName();
            Token token = new Token();
            token.type = END_TOKEN;
            token.uri = name.getURI();
            token.localName = name.getLocalName();
            token.prefix = name.getPrefix();
            setCurrentToken(token);
            finishing = 1;
            return END_TOKEN;
        }
        // From here on next no longer reads the wrapped tokenizer, and every further call returns
        // END_DOCUMENT.
        finishing = 2;
        Token token = new Token();
        token.type = END_DOCUMENT;
        setCurrentToken(token);
        return END_DOCUMENT;
    }
}
