package org.ixretia.wasp.soap;

import org.garnetor.xml.Tokenizer;

/**
 * A SOAP element whose content can be read and set as a token stream.
 */
public interface SOAPElementContent {

    /**
     * Tokenizer positioned on the start tag of this element; it gives the element with its
     * content, its end tag and then END_DOCUMENT.
     */
    public Tokenizer getContent();

    /**
     * Replaces the children of this element by the nodes read from the tokenizer, starting at its
     * current token (or the next one when it is not on a node) and ending at the end tag that
     * closes this element or at END_DOCUMENT.
     */
    public void setContent(Tokenizer content);
}
