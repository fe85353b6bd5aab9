package com.garnetor.xml;

/** Malformed XML met by XmlTokenizer. */
public class XmlTokenizerException extends Exception {

    /**
     * Messages built by XmlTokenizer end with the line and column of the error.
     */
    public XmlTokenizerException(String message) {
        super(message);
    }
}
