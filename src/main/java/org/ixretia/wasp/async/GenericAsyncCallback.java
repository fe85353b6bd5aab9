package org.ixretia.wasp.async;

/**
 * The convinience class for implementing the AsyncCallbacks.
 */
public abstract class GenericAsyncCallback implements AsyncCallback {
    public abstract void onResponse(AsyncConversation conversation);

    /**
     * Does nothing by default, so a subclass that only overrides onResponse silently ignores
     * conversations whose response never arrives.
     */
    public void onTimeout(AsyncConversation conversation) {
    }
}
