package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pull reader of an XML document: next() moves to the next start tag, end tag or text and
 * returns its state.
 */
public interface Tokenizer {

    byte UNKNOWN = 0;
    byte END_DOCUMENT = 1;
    /**
     * Aliases share values: END_OF_DOCUMENT equals END_DOCUMENT, START_ELEMENT equals START_TOKEN
     * and END_ELEMENT equals END_TOKEN.
     */
    byte END_OF_DOCUMENT = 1;
    byte START_TOKEN = 2;
    byte START_ELEMENT = 2;
    byte END_TOKEN = 3;
    byte END_ELEMENT = 3;
    /**
     * typeNames is indexed by these values, so a new state value needs a matching entry at that
     * index.
     */
    byte CONTENT = 4;

    /** names of the states, indexed by state */
    String[] typeNames = {"UNKNOWN", "END_DOCUMENT", "START_TOKEN", "END_TOKEN", "CONTENT"};

    /** advances to the next event and returns its state */
    byte next() throws TokenizerException, IOException;

    /** state of the current event */
    byte currentState();

    /** local name of the current start or end tag */
    String getLocalName() throws TokenizerException;

    /** namespace URI of the current start or end tag */
    String getNamespace() throws TokenizerException;

    /** namespace bound to the prefix in the current scope; null means the default namespace */
    String getNamespaceForPrefix(String prefix);

    /** resolves "prefix:local" (or "{uri}local") in the current scope */
    QName parseQName(String qName);

    /** prefix to namespace bindings in the current scope */
    Map getCurrentPrefixMap();

    /** text of the current CONTENT event */
    String readContent() throws TokenizerException;

    /** copies the current start or end tag into the token */
    void readToken(Token token) throws TokenizerException, IOException;

    /** true if the current CONTENT is whitespace only */
    boolean whitespaceContent() throws TokenizerException;

    /** appends the prefixes declared by the current start tag; returns how many were added */
    int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes);

    /** reads the current element to its end and returns it as DOM */
    Element getDOMRepresentation(Document doc) throws TokenizerException;
}
