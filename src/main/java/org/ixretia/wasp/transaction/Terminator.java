package org.ixretia.wasp.transaction;

/**
 * Provides transaction terminal interface
 */

public interface Terminator {
    
    /**
     * Commits transaction
     * @throws CompletionException if there is an error during commit
     */
    public void commit() throws CompletionException;
    /**
     * Rolls back transaction. WARNING: if CompletionException is thrown there all
     * transactional resources violated by this transaction MUST be turned to an
     * OUT-OF-SERVICE state (!!!) - else the situation cannot be handled properly
     *
     * @throws CompletionException if there is an error during rollback
     */
    public void rollback() throws CompletionException;
    
}
