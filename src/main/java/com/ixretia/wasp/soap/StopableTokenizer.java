package com.ixretia.wasp.soap;

import org.garnetor.xml.Tokenizer;

/**
 * Tokenizer whose building of the actual token can be stopped, making further tokens available.
 */
public interface StopableTokenizer extends Tokenizer {

    /**
     * No more data will be read from the actual token and it will be available for next use.
     */
    void stopBuild();

}
