package org.garnetor.xml;

/** Malformed input or a call in the wrong state of a Tokenizer. */
public class TokenizerException extends Exception {

    public TokenizerException(String message) {
        super(message);
    }

    /**
     * Wraps a cause such as an IOException, as TokenizerWrapper.getDOMRepresentation does.
     */
    public TokenizerException(Throwable cause) {
        super(cause);
    }

    public TokenizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
