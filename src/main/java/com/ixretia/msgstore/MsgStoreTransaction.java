package com.ixretia.msgstore;

/**
 * Transaction envelope.
 * Message stores can utilize this interface to provide transaction protocol for
 * MsgStore operations.
 *
 */
public interface MsgStoreTransaction {
}
