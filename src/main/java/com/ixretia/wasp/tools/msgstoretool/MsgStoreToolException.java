/*
 * Error type of the tool, built from a message, a cause, or both through WrappedException; main
 * prints its message to standard error.
 */
package com.ixretia.wasp.tools.msgstoretool;

import org.garnetor.util.WrappedException;

public class MsgStoreToolException extends WrappedException {

    public MsgStoreToolException(String message) {
        super(message);
    }

    MsgStoreToolException(String message, Throwable reason) {
        super(message, reason);
    }

    public MsgStoreToolException(Throwable reason) {
        super(reason);
    }

}
