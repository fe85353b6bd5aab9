package org.garnetor.xml;

import java.io.IOException;
import java.io.OutputStream;

/** Gives TokenWriters over output streams (Context key "org.garnetor.xml.TokenWriterFactory"). */
public interface TokenWriterFactory {

    TokenWriter getTokenWriter(OutputStream to) throws IOException, TokenizerException;

    /**
     * Takes back a writer obtained from getTokenWriter once the caller is done with it.
     */
    void releaseTokenWriter(TokenWriter writer);
}
