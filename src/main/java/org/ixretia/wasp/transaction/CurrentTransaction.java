package org.ixretia.wasp.transaction;

import com.ixretia.util.Semaphore;

import org.ixretia.logging.Category;

/**
 * It is responsible for beginning, committing or rollbacking transactions.
 */

public class CurrentTransaction {
    
    /**
     * Each thread holds at most one active context; begin and resume refuse a second one.
     */
    private static final ThreadLocal propagationContext = new ThreadLocal();
    // limits the number of concurrently running transactions
    private static final Semaphore maxConcurentTransactions = new Semaphore(1);
    /**
     * Stays false until setMaximumTransactions is called, so the limit of 1 can be told apart from
     * the default.
     */
    private static boolean initialized = false;
    
    private static final Category log = Category.getCategory(CurrentTransaction.class.getName());
    
    /**
     * Begins new transaction and all resources involved in it are locked until the transaction is closed.
     * @throws SubtransactionsUnavailable will be throws in case of there is a transaction already running.
     */
    public final static void begin() throws SubtransactionsUnavailable {
        // Nested transactions are refused before any permit is taken, so a failed begin holds no
        // permit.
        if (getPropagationContext() != null) {
            throw new SubtransactionsUnavailable("Can't start new transaction while in transaction");
        }
        PropagationContext propagationContext = new PropagationContext();
        // Blocks while the limit of running transactions is reached; with the default of 1
        // transactions run one at a time.
        maxConcurentTransactions.acquire();
        // This cannot throw here, since the check above found no context on this thread.
        resume(propagationContext);
    }
    
    /**
     * Commits all operations which have been done on resources within the transaction context.
     * @see Resource
     * @throws NoTransaction will be thrown in case of no transaction available.
     * @throws CompletionException will  be thrown in case of an error during commit phase.
     */
    public final static void commit() throws NoTransaction, CompletionException {
        PropagationContext propagationContext = getPropagationContext();
        try {
            if (propagationContext == null) {
                throw new NoTransaction("No active transaction");
            }
            
            // Listeners may veto with CompletionException before the terminator commits; the
            // context and permit stay held until the caller rolls back.
            propagationContext.callTransactionListenersBeforeCompletion();
            
            Terminator terminator = getPropagationContext().getTerminator();
            if (terminator != null) {
                try {
                    terminator.commit();
                } catch (CompletionException e) {
                    throw e;
                }
            }
            
            // The thread context is cleared and the permit freed before after-completion listeners
            // run, so a listener can begin a new transaction.
            CurrentTransaction.propagationContext.set(null);
            maxConcurentTransactions.release();
            propagationContext.callTransactionListenersAfterCompletion(PropagationContext.TransactionListener.TRANSACTION_COMMITED);
        } catch (NoTransaction noTransaction) {
            // No permit is released here; one still held is freed by rollback.
            throw noTransaction;
        } catch (CompletionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        }
    }
    
    /**
     * Roll back this transaction - all work which has been done will be undone.
     * @throws NoTransaction will be thrown in case of no transaction available.
     * @throws CompletionException will  be thrown in case of an error during rollback phase. (very rare)
     */
    public final static void rollback() throws NoTransaction, CompletionException {
        // Unlike commit, the finally block frees the context and permit and runs rollback
        // listeners even if the terminator throws; with no transaction it frees nothing.
        PropagationContext propagationContext = getPropagationContext();
        try {
            if (propagationContext == null) {
                throw new NoTransaction("No active transaction");
            }
            
            Terminator terminator = getPropagationContext().getTerminator();
            if (terminator != null) {
                terminator.rollback();
            }
            
            CurrentTransaction.propagationContext.set(null);
        } finally {
            if (propagationContext != null) {
                CurrentTransaction.propagationContext.set(null);
                propagationContext.callTransactionListenersAfterCompletion(PropagationContext.TransactionListener.TRANSACTION_ROLLBACKED);
                maxConcurentTransactions.release();
            }
        }
    }
    
    /**
     * Suspends current transaction and returns its context.
     * 
     * @see #resume
     * @see PropagationContext
     */
    public final static PropagationContext suspend() {
        // Clears the thread's context but keeps the permit; resume hands it back without taking a
        // new one.
        PropagationContext ret = (PropagationContext)propagationContext.get();
        if (ret != null) {
            propagationContext.set(null);
        }
        return ret;
    }
    
    /**
     * Resumes the transaction with the given context.
     * 
     * @see #suspend
     * @see PropagationContext
     */
    public final static void resume(PropagationContext propagationContext)
    throws SubtransactionsUnavailable {
        // Only one context per thread; resuming over an active one is refused.
        if (getPropagationContext() != null) {
            throw new SubtransactionsUnavailable(
            "Can't resume transaction while in transaction");
        }
        CurrentTransaction.propagationContext.set(propagationContext);
    }
    
    /**
     * Get current transaction propagation context if any exists or null otherwise.
     */
    public final static PropagationContext getPropagationContext() {
        return (PropagationContext)propagationContext.get();
    }

    /**
     * Changes the permit count of the shared semaphore and marks the limit as set explicitly.
     */
    public final static synchronized void setMaximumTransactions(int maximumTransations){
        maxConcurentTransactions.setMaxPermits(maximumTransations);
        initialized = true;
    }
    
    public final static synchronized int getMaximumTransactions(){
        int ret = maxConcurentTransactions.getMaxPermits();
        // An untouched default of 1 is reported as Integer.MAX_VALUE, meaning no limit was
        // configured.
        if(!initialized && ret == 1) {
            return Integer.MAX_VALUE;
        } else {
            return ret;
        }
    }
}
