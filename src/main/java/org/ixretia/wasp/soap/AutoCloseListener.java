package org.ixretia.wasp.soap;

/**
 * Told when a message source in auto-close mode is released, so the objects used to receive the
 * message can be released too.
 */
public interface AutoCloseListener {

    /**
     * Takes no arguments, so an implementation must already hold whatever it releases.
     */
    public void close();
}
