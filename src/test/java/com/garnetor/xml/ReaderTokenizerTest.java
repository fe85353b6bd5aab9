/*
 * Tests ReaderTokenizer as a pull parser: next() moves to a start tag, an end tag, content, or the
 * end of the document. readToken, getNamespace and getLocalName then describe the current tag. A
 * helper turns a whole run into a list of strings, so documents can be compared by their events
 * rather than by their text. The same lists check that copying from the tokenizer into an
 * XmlWriter, starting at the current element, writes an equivalent document and stops at that
 * element's end. Malformed input must raise TokenizerException.
 */
package com.garnetor.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.junit.Test;

import static org.junit.Assert.*;

public class ReaderTokenizerTest {

    /**
     * Prefix r is bound to urn:r and the default namespace is urn:d. Under XML namespaces the
     * unprefixed attribute a takes no namespace, while r:b does, and its value holds an entity
     * reference.
     */
    private static final String DOC =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- comment -->\n"
        + "<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\" a=\"1\" r:b=\"x &amp; y\">\n"
        + "  <item>text &lt;1&gt;</item>\n"
        + "  <r:data><![CDATA[<raw>]]> &#65;</r:data>\n"
        + "  <empty e=\"2\"/>\n"
        + "</r:root>\n";

    /**
     * The tokenizer reads bytes, so the string is encoded as UTF-8 to match the declaration.
     */
    private static Tokenizer tokenizer(String xml) throws Exception {
        return new ReaderTokenizer(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** events as strings, whitespace-only content left out */
    private static List events(Tokenizer t) throws Exception {
        List ret = new ArrayList();
        // A single Token is reused for every tag; readToken overwrites it, so its attributes are
        // only valid until the next readToken.
        Token token = new Token();
        byte state;
        // Continues from wherever the tokenizer stands, so tags consumed before the call are
        // missing from the list.
        while ((state = t.next()) != Tokenizer.END_DOCUMENT) {
            if (state == Tokenizer.CONTENT) {
                if (!t.whitespaceContent())
                    ret.add("text:" + t.readContent());
            } else {
                t.readToken(token);
                StringBuffer b = new StringBuffer(state == Tokenizer.START_TOKEN ? "start:" : "end:");
                b.append('{').append(t.getNamespace()).append('}').append(t.getLocalName());
                // Attributes are listed as namespace|local=value, which prints null for attributes
                // without a namespace.
                if (state == Tokenizer.START_TOKEN)
                    for (int i = 0; i < token.getAttributeCount(); i++)
                        b.append(' ').append(token.getAttributeNamespace(i)).append('|')
                            .append(token.getAttributeLocalName(i)).append('=').append(token.getAttributeValue(i));
                ret.add(b.toString());
            }
        }
        return ret;
    }

    @Test
    public void testReadsDocumentTokenByToken() throws Exception {
        Tokenizer t = tokenizer(DOC);
        // The XML declaration and the comment produce no events, so the first next() already lands
        // on the root start tag.
        assertEquals(Tokenizer.START_TOKEN, t.next());
        assertEquals("root", t.getLocalName());
        assertEquals("urn:r", t.getNamespace());
        // A null prefix resolves to the default namespace declared on the root.
        assertEquals("urn:d", t.getNamespaceForPrefix(null));
        assertEquals("urn:r", t.parseQName("r:x").getNamespaceURI());
        // The newline and indentation after the root start tag come as content that is whitespace
        // only.
        assertEquals(Tokenizer.CONTENT, t.next());
        assertTrue(t.whitespaceContent());

        List rest = events(t);
        // Entity, character and CDATA text arrives decoded, and the empty element yields both a
        // start and an end event.
        String[] expected = {
            "start:{urn:d}item", "text:text <1>", "end:{urn:d}item",
            "start:{urn:r}data", "text:<raw> A", "end:{urn:r}data",
            "start:{urn:d}empty null|e=2", "end:{urn:d}empty",
            "end:{urn:r}root"};
        assertEquals(java.util.Arrays.asList(expected), rest);
        // Once the end is reached, currentState keeps reporting END_DOCUMENT.
        assertEquals(Tokenizer.END_DOCUMENT, t.currentState());

        // A fresh tokenizer is needed because the steps above consumed the root start tag and its
        // attributes.
        List all = events(tokenizer(DOC));
        assertEquals("start:{urn:r}root null|a=1 urn:r|b=x & y", all.get(0));
    }

    @Test
    public void testXmlWriterFedFromTokenizerWritesEquivalentDocument() throws Exception {
        Tokenizer t = tokenizer(DOC);
        // Places the tokenizer on the root start tag; copy writes the element the tokenizer
        // currently stands on.
        t.next();
        StringWriter out = new StringWriter();
        XmlWriter w = new XmlWriter(out, false);
        Tokenizer2Writer.copy(t, w);
        w.flush();
        // Both sides are compared as event lists, so differences in prefixes, escaping or quoting
        // between the two texts do not count.
        assertEquals(events(tokenizer(DOC)), events(tokenizer(out.toString())));
    }

    @Test
    public void testCopyOfAnInnerElementStopsAtItsEnd() throws Exception {
        Tokenizer t = tokenizer("<r><a x=\"1\">text</a><b/></r>");
        t.next();
        // The first next() reaches the start of r, the second the start of a; no whitespace lies
        // between them, so no content event comes between.
        t.next();
        StringWriter out = new StringWriter();
        XmlWriter w = new XmlWriter(out, false);
        Tokenizer2Writer.copy(t, w);
        w.flush();
        // The copy holds only a and its content; b, which follows it, must not be written.
        assertEquals(events(tokenizer("<a x=\"1\">text</a>")), events(tokenizer(out.toString())));
    }

    @Test
    public void testMalformedDocumentsGiveTokenizerException() throws Exception {
        // Respectively: mismatched end tag, unclosed element, duplicate attribute, unbound prefix,
        // unquoted attribute value, undefined entity, two root elements, and text before the root.
        String[] bad = {
            "<a><b></a>",
            "<a>",
            "<a x='1' x='2'/>",
            "<p:a/>",
            "<a b=1/>",
            "<a>&unknown;</a>",
            "<a/><b/>",
            "text<a/>",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                // Each document is read to its end; any exception other than TokenizerException
                // propagates and fails the test.
                events(tokenizer(bad[i]));
                fail("no TokenizerException for " + bad[i]);
            } catch (TokenizerException e) {
                // expected
            }
        }
    }
}
