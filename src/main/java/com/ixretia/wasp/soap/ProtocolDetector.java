package com.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * Interface that contains two methods. First method evaluates whether
 * the given Tokenizer is capable to handle file currently processed by the
 * Tokenizer.
 * Other method provides access to the tokenizer.
 */
public interface ProtocolDetector {

    /**
     * Check whether this ProtocolDetector is able to handle message from the given Tokenizer.
     * @param tokenizer Tokenizer that provides parsed message metadata.
     * @param inputMessage The message
     * @return <code>true</code> if yes <code>false</code> otherwise.
     * @throws org.garnetor.xml.TokenizerException on tokenizer error.
     * @throws java.io.IOException on I/O error.
     */
    boolean canHandle(Tokenizer tokenizer, InputMessage inputMessage)
            throws TokenizerException, IOException;

    /**
     * Get Tokenizer mapped to this object.
     * @return Tokenizer this tokenizer should be used only if canHandle returns <code>true</code>.
     * The Tokenizer can be cached by this class.
     */
    Tokenizer getTokenizer();

}
