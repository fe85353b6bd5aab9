package com.ixretia.wasp.soap;

import javax.xml.soap.SOAPException;

/**
 * Operations of the platform's envelope classes.
 */
interface WaspEnvelope {

    /**
     * Gives the envelope, its header and body another prefix.
     */
    void rename(String prefix) throws SOAPException;
}
