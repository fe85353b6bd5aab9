package org.ixretia.wasp.async;

/**
 * Callback that is notified when response arrives or when time-out elapses.
 */
public interface AsyncCallback {
    /**
     * Notified when response arrives
     *
     * @param conversation that has a response.
     */
    void onResponse(AsyncConversation conversation);

    /**
     * Notified when response didn't arrive
     *
     * @param conversation that didn't get a response
     */
    void onTimeout(AsyncConversation conversation);
}
