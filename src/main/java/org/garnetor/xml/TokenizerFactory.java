package org.garnetor.xml;

import java.io.IOException;
import java.io.InputStream;

/** Gives Tokenizers over input streams (Context key "org.garnetor.xml.TokenizerFactory"). */
public interface TokenizerFactory {

    Tokenizer getTokenizer(InputStream from) throws IOException, TokenizerException;

    /**
     * Takes back a tokenizer obtained from getTokenizer once the caller is done with it.
     */
    void releaseTokenizer(Tokenizer tokenizer);
}
