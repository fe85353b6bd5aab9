package com.garnetor.wasp;

import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * A header processor run by an HPAdaptor handler on both sides; it tells whether its last
 * processing of an outgoing message wrote a header.
 */
public interface HProcessor extends HeaderProcessor {

    /**
     * Refers to the most recent outgoing message this processor handled.
     */
    public boolean wasHeaderCreated();
}
