package com.ixretia.wasp.soap;

/**
 * Simple listener that notifies its receiver about closing
 * of the stream.
 */
public interface StreamCloseListener {

    /**
     * Notifies about new opened stream.
     * @param contentId Content ID of the opened stream.
     * @param contentLocation Location of the opened stream.
     */
    void newStream(String contentId, String contentLocation);

    /**
     * Event notification for close event.
     *
     * @param contentId Content ID of the closed stream.
     * @param contentLocation Location of the closed stream.
     */
    void streamClosed(String contentId, String contentLocation);

}
