package org.ixretia.wasp.async;

/**
 * Async conversation is used to channel request and its asynchronously
 * arriving response over async transport or process.
 */
public abstract class AsyncConversation {

    /**
     * Register callback that is notified when the response comes
     * or when time-out expires.
     *
     * @param callback callback
     */
    public abstract void setCallback(AsyncCallback callback);

    /**
     * Is response ready to process?
     *
     * @return <code>true</code> if the response is arrived and ready
     */
    public abstract boolean isResponseReady() throws TimeoutException;

    /**
     * Set the maximal time to wait for the response.
     *
     * @param timeout timeout in msec
     */
    public abstract void setTimeout(long timeout);

    /**
     * Return amount of time (in msec) that can elapse for the response to come.
     *
     * @return timeout in msec
     */
    public abstract long getTimeout();

    /*
     * Release all resources that may have been allocated
     * for this conversation.
     */
    public abstract void finish();
}
