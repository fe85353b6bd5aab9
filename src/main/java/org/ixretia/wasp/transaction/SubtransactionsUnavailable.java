/*
 * Checked exception thrown when begin or resume is called while this thread already has a
 * transaction.
 */
package org.ixretia.wasp.transaction;

public class SubtransactionsUnavailable extends Exception {
    public SubtransactionsUnavailable(String message) {
        super(message);
    }
}
