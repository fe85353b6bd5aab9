package org.garnetor.xml;

import java.io.IOException;

/**
 * Streaming XML writer: enter/leave open and close elements, attributes follow enter.
 */
public interface TokenWriter {

    /** starts element name in namespace ns */
    void enter(String ns, String name) throws IOException, IllegalStateException;

    /** ends the current element */
    void leave() throws IOException, IllegalStateException;

    /** writes an attribute of the current element */
    void writeAttribute(String ns, String name, String value) throws IOException, IllegalStateException;

    /** writes an attribute in the xml namespace (xml:lang etc.) */
    void writeXmlAttribute(String name, String value) throws IOException, IllegalStateException;

    /** writes text content */
    void writeContent(String content) throws IOException, IllegalStateException;

    /** binds prefix to ns on the current element */
    void setPrefixForNamespace(String prefix, String ns) throws IOException, IllegalStateException;

    /** prefix bound to ns, declaring a new one when needed */
    String getPrefixForNamespace(String ns) throws IOException, IllegalStateException;

    /**
     * Writes out what the writer holds so far; the writer itself is handed back through
     * TokenWriterFactory.releaseTokenWriter.
     */
    void flush() throws IOException;
}
