package com.ixretia.msgstore.impl.file;

import com.ixretia.msgstore.MsgStoreTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending file writes and removals of one transaction, applied in order on commit.
 */
class MsgStoreTransactionImpl implements MsgStoreTransaction {
    /** Entries are Object[] {File, byte[]}; null bytes remove the file or folder. */
    List operations = new ArrayList();
    /** Names of sequences created in this transaction, forgotten again on rollback. */
    List createdSequences = new ArrayList();
}
