/*
 * Checked exception that CurrentTransaction's commit and rollback throw when the thread has no
 * active transaction.
 */
package org.ixretia.wasp.transaction;

public class NoTransaction extends Exception {
    public NoTransaction(String message) {
        super(message);
    }
}
