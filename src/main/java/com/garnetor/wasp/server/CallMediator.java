package com.garnetor.wasp.server;

import java.util.Iterator;

/**
 * Wraps the processing of every call. A mediator hands the call on to the next mediator of
 * <code>rest</code> (calling its invoke with the same arguments) or, when none is left, runs
 * <code>call</code>.
 */
public interface CallMediator {

    /**
     * Calling neither the next mediator nor call leaves the call unprocessed.
     */
    public void invoke(Runnable call, Iterator rest);
}
