/*
 * Copies an XML fragment from a tokenizer to a token writer, starting at a start tag or in
 * content. A depth counter ends the copy with the starting element, or at the parent's end tag
 * when begun in content. Namespace declarations become writer prefix mappings rather than
 * attributes.
 */
package com.garnetor.xml;

import java.io.IOException;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/** <code>Tokenizer2Writer</code> copies data from <code>Tokenizer</code> to <code>Writer</code>. */
public class Tokenizer2Writer {

    /**
     * Copies data from <code>Tokenizer</code> to <code>Writer</code>.
     *
     */
    public static void copy(Tokenizer source, TokenWriter dest)
    throws TokenizerException, IOException {

        // One Token is reused for every start tag read during the copy.
        Token token = new Token();
        byte state = source.currentState();
        // 2 = start element, 4 = content
        if (state != Tokenizer.START_TOKEN && state != Tokenizer.CONTENT) {
            throw new TokenizerException("Source must be in START_TOKEN or CONTENT state");
        }

        DeclaredPrefixesStack pStack = new DeclaredPrefixesStack();
        // Decides whether depth falling back to zero ends the copy or whether sibling content
        // keeps being copied.
        boolean startedAtElement = state == Tokenizer.START_TOKEN;
        int depth = 0;

        // Copying stops at the end of the starting element (or at the parent's end when
        // starting in content), or when the source reports state 1; state 3 closes an element.
        while (state != Tokenizer.END_DOCUMENT) {
            switch (state) {
                case Tokenizer.START_TOKEN :
                    depth++;
                    source.readToken(token);
                    dest.enter(token.uri, token.localName);

                    // copy the prefixes newly declared on this element
                    pStack.used = 0;
                    source.pushNewlyDeclaredPrefixes(pStack);
                    for (int i = 0; i < pStack.used; i++) {
                        if (pStack.prefixValues[i] != null) {
                            dest.setPrefixForNamespace(
                                pStack.prefixes[i], pStack.prefixValues[i]);
                        }
                    }
                    
                    for (int i = 0; i < token.getAttributeCount(); i++) {
                        Attribute attr = token.attArr[i];
                        // An attribute like xmlns:p maps prefix p, and a bare xmlns maps the
                        // default prefix "". Neither is written as an attribute, and declarations
                        // with a null value are dropped.
                        if ("xmlns".equals(attr.prefix)) {
                            if (attr.value != null) {
                                dest.setPrefixForNamespace(attr.localName, attr.value);
                            }
                        }
                        else if ("xmlns".equals(attr.qName)) {
                            if (attr.value != null) {
                                dest.setPrefixForNamespace("", attr.value);
                            }
                        }
                        else {
                            dest.writeAttribute(attr.uri, attr.localName, attr.value);
                        }
                    }
                    break;

                case Tokenizer.END_TOKEN :
                    // Only reached when copying began in content: the parent's end tag stops the
                    // copy before leave, so that tag is not written.
                    if (depth == 0) {
                        return;
                    }
                    dest.leave();
                    depth--;
                    // For example, starting at <a><b/></a>, depth goes 1, 2, then 1 at </b> and 0
                    // at </a>, which ends the copy.
                    if (depth == 0 && startedAtElement) {
                        return;
                    }
                    break;

                case Tokenizer.CONTENT :
                    dest.writeContent(source.readContent());
            }

            state = source.next();
        }
    }
}
