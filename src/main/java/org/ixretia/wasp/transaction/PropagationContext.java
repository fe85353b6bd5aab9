package org.ixretia.wasp.transaction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ixretia.logging.Category;

/**
 * Transaction propagation context is capsule above an object that provides
 * actual transactional services and also specifies how these services
 * propagate. It contains {@link org.ixretia.wasp.transaction.Terminator Terminator} interface
 * which provides transaction terminal capabilities (commit/rollback) and also specifies
 * whether the transaction is context independent (ie. global) or not.
 **/

public class PropagationContext {
    /**
     * Null is allowed; commit and rollback then skip the terminator and only notify listeners.
     */
    private Terminator terminator;
    private final LinkedList transactionListeners = new LinkedList();

    private static final Category log = Category.getCategory(PropagationContext.class.getName());
    
    /**
     * Attaches this context with a terminator. Must be called when creating
     * the context (in implementation of extending class)
     *
     * @param terminator terminator for this context
     */
    public void setTerminator(Terminator terminator) {
        this.terminator = terminator;
    }

    /**
     * Gets terminator associated with this context
     */
    public Terminator getTerminator() {
        return terminator;
    }


    /**
     * Adds a new transaction listener
     *
     * @param transactionListener listener to be added
     */
    public void addTransactionListener(TransactionListener transactionListener) {
        // The list is locked for add and clone, so listeners can be added from other threads
        // during notification.
        synchronized (transactionListeners) {
            transactionListeners.add(transactionListener);
        }
    }

    /**
     * Calls this context for its transaction listeners
     *
     * @throws CompletionException if there is an error during completion stage
     */
    protected void callTransactionListenersBeforeCompletion() throws CompletionException {
        // Listeners run on a copy, so one added while running is not called in this pass; the
        // first exception stops the rest.
        List c = getListenersClone();
        for (Iterator i = c.iterator(); i.hasNext();) {
            TransactionListener tl = (TransactionListener)i.next();
            tl.beforeCompletion(this);
        }
    }

    /**
     * Calls this context for its transaction listeners after completion
     *
     * @param action specifiers action to be taken
     */
    protected void callTransactionListenersAfterCompletion(int action) {
        // Each listener is isolated: a failing one is logged and the rest still run.
        List c = getListenersClone();
        for (Iterator i = c.iterator(); i.hasNext();) {
            try {
                TransactionListener tl = (TransactionListener)i.next();
                tl.afterCompletion(this, action);
            } catch (Throwable e) {
                log.error("During the transaction after-completion stage an exception has been caught (the listener may not be processed correctly)", e);
            }
        }
    }

    private final List getListenersClone() {
        // copy listeners
        synchronized (transactionListeners) {
            return (List)transactionListeners.clone();
        }
    }

    public String toString() {
        // Identity hash, so contexts with the same state print differently.
        return "PropagationContext(" + System.identityHashCode(this) + ")";
    }

    /**
     * Transaction listeners are usually used as back-pointers,
     * they enable to process some action before commit/rollback or after commit/rollback is taken.
     * @see PropagationContext
     */
    
    public interface TransactionListener {
        /**
         * Action codes passed to afterCompletion.
         */
        public static final int TRANSACTION_COMMITED = 0;
        public static final int TRANSACTION_ROLLBACKED = 1;
        
        public void beforeCompletion(PropagationContext ctx) throws CompletionException;
        
        public void afterCompletion(PropagationContext ctx, int action);
    }

}
