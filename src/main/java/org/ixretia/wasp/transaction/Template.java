package org.ixretia.wasp.transaction;

import com.garnetor.debug.Category;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * General transaction template for several resources. In addition it allows operations on the resorce which has not been send
 * during invocation this class with the resource in parameters.
 * 
 * The transaction flow is as follows:
 * <ul>
 *   <li>{@link Checker#check Checker.check()} - it is always performed first</li>
 *   <li>{@link Resource#begin Resource.begin()} - if the check above has passed</li>
 *   <li>{@link org.ixretia.wasp.transaction.Worker#work() Worker.work()} - after all resources passed begin</li>
 *   <li>{@link org.ixretia.wasp.transaction.Resource#commit() Resource.commit()} - usually if not rolled back in <code>work()</code></li>
 * </ul>
 * If anything fails, rollback() is called on all resources including the current one
 * (except for the {@link Checker#check Checker.check()}).
 *
 * @see LockableResource
 **/
public class Template {

    /**
     * For packet use only
     */
    public static boolean registerNewResource(LockableResource resource) {
        // A resource already in this transaction is neither added nor locked again, so nested
        // calls do not lock it twice.
        boolean resourceNew = !resourceStack.contains(resource);
        if (resourceNew) {
            resourceStack.add(resource);
            resourceStack.lock(resource);
            return true;
        } else {
            return false;
        }
    }

    /**
     * For packet use only
     */
    public static void unregisterNewResource(LockableResource resource, boolean isNew) {
        // Only a resource this call registered is removed and unlocked; the outer call still owns
        // one it found present.
        if (isNew) {
            PropagationContext context = CurrentTransaction.getPropagationContext();
            resourceStack.remove(context, resource);
            resourceStack.unlock(resource);
        }
    }
    
    /**
     * This method is entry point for transaction.
     * @param resource the resource on which all the operations will be transactional. If this resource may be locked it is recomended to observed list of resources.
     * @param checker The object on which {@link org.ixretia.wasp.transaction.Checker#check} method will be called first of all. If the transaction in not used generally, then the check is called first and if it throws the error/exception no operation on the resorces handled by this transaction tepmlate will be launched.
     * @param worker object whcih will perform calls on the resorce
     * @throws Exception in case of error in any resource method or in {@link org.ixretia.wasp.transaction.Worker#work} method.
     */
    public static Object invoke(
        LockableResource resource,
        Checker checker,
        Worker worker,
        PropagationContext.TransactionListener listener)
        throws Exception {
            return invoke(new LockableResource[] { resource }, checker, worker, listener);
    }

    /**
     * This method is entry point for transaction.
     * @param resources  the list of the resources on which all the operations will be transactional. If the resource may be locked it is recomended to observed list of resources.
     * @param checker The object on which {@link org.ixretia.wasp.transaction.Checker#check} method will be called first of all. If the transaction in not used generally, then the check is called first and if it throws the error/exception no operation on the resorces handled by this transaction tepmlate will be launched.
     * @param worker object whcih will perform calls on the resorce
     * @throws Exception in case of error in any resource method or in {@link org.ixretia.wasp.transaction.Worker#work} method.
     */
    public static Object invoke(
        LockableResource[] resources,
        Checker checker,
        Worker worker,
        PropagationContext.TransactionListener listener)
        throws Exception {

        // All entries are checked before the transaction starts, so a null fails with nothing
        // begun or locked.
        if (resources == null) {
            throw new IllegalStateException("The resource is null!!");
        }
        int length = resources.length;
        for (int i = 0; i < length; i++) {
            LockableResource resource = resources[i];
            if (resource == null) {
                throw new IllegalStateException("The resource is null!!");
            }
        }
        // Null when an outer transaction is already running; then commit and rollback are left to
        // that outer call.
        PropagationContext context = beginTransaction();
        resourceStack.init(context);
        boolean[] resourcesNew = new boolean[length];
        for (int i = 0; i < length; i++) {
            resourcesNew[i] = registerNewResource(resources[i]);
        }
        if (checker != null) {
            boolean shouldContinue = false;
            boolean hasBeenRollbacked = false;
            try {
                shouldContinue = checker.check();
                // A false check ends the call with null; the finally block below then commits and
                // unlocks.
                if (!shouldContinue) {
                    return null;
                }
            } catch (Exception e) {
                hasBeenRollbacked = true;
                // This rethrows the check's exception, so the finally block runs with
                // hasBeenRollbacked set.
                rollbackTransaction(context, e);
            } finally {
                if (!shouldContinue) {
                    for (int i = 0; i < length; i++) {
                        // New resources are removed before commit, so after the context is cleared
                        // commitAll finds none of them.
                        if (resourcesNew[i]) {
                            resourceStack.remove(context != null ? context : CurrentTransaction.getPropagationContext(), resources[i]);
                        }
                    }
                    if (!hasBeenRollbacked) {
                        try {
                            commitTransaction(context);
                        } catch (Exception e) {
                            // A failed commit keeps the context and permit until rolled back.
                            rollbackTransaction(context, e);
                        }
                    }
                    for (int i = 0; i < length; i++) {
                        if (resourcesNew[i]) {
                            resourceStack.unlock(resources[i]);
                        }
                    }
                    resourceStack.destroy(context);
                }
            }
        }
        try {
            for (int i = 0; i < length; i++) {
                if (resourcesNew[i]) {
                    // Only newly registered resources begin; those from an outer call already did.
                    resources[i].begin();
                }
            }

            // register new transation listener if any
            if (listener != null) {
                // The listener is added to the thread's current context, which may be an outer
                // transaction's.
                CurrentTransaction.getPropagationContext().addTransactionListener(listener);
            }

            Object result = null;
            if (worker != null) {
                result = worker.work();
            }
            // The context is committed before the resources; if the context commit throws, the
            // resources are rolled back instead.
            commitTransaction(context);
            resourceStack.commitAll(context);
            return result;
        } catch (Exception e) {
            try {
                rollbackTransaction(context, e);
            } finally {
                // Resources are rolled back even if the context rollback throws;
                // rollbackTransaction always rethrows.
                resourceStack.rollbackAll(context);
            }
        } finally {
            // Unlocks every resource in this context's list, then drops the list.
            resourceStack.unlockAll(context);
            resourceStack.destroy(context);
        }
        // This code should never be reached as in each case we jump into catch block anyway.
        log.error("Should never be here");
        return null;
    }

    private static PropagationContext beginTransaction() throws Exception {
        PropagationContext context = CurrentTransaction.getPropagationContext();
        // Only begins when the thread has no transaction; a null return tells callers not to
        // finish it.
        if (context == null) {
            try {
                CurrentTransaction.begin();
                context = CurrentTransaction.getPropagationContext();
                return context;
            } catch (SubtransactionsUnavailable subtransactionsUnavailable) {
                log.error("Error in implementation!! Should never happen!!", subtransactionsUnavailable);
                return null;
            }
        } else {
            return null;
        }
    }
    
    private static void commitTransaction(PropagationContext context) throws CompletionException {
        if (context != null) {
            try {
                CurrentTransaction.commit();
            } catch (NoTransaction noTransaction) {
                log.error("Error in implementation!! Should never happen!!", noTransaction);
            }
        }
    }
    
    private static void rollbackTransaction(PropagationContext context, Exception e) throws Exception {
        if (context != null) {
            try {
                CurrentTransaction.rollback();
            } catch (NoTransaction noTransaction) {
                log.error("Error in implementation!! Should never happen!!", noTransaction);
            }
        }
        // Always rethrows the given exception, so callers never continue after a rollback.
        throw e;
    }
    
    private static class ResourceStack {
        
        /**
         * Maps each context to its list of resources in order; synchronized because contexts from
         * several threads share it.
         */
        private Map transactions = Collections.synchronizedMap(new HashMap());
        
        PropagationContext init(PropagationContext context) {
            if (context != null) {
                transactions.put(context, new LinkedList());
                return context;
            } else {
                return null;
            }
        }
        
        void destroy(PropagationContext context) {
            if (context != null) {
                transactions.remove(context);
            }
        }
        
        boolean contains(LockableResource resource) {
            PropagationContext context = CurrentTransaction.getPropagationContext();
            List list = (List)transactions.get(context);
            // Fails with NullPointerException when the current context has no list, for example
            // with no transaction or a nested call.
            return list.contains(resource);
        }
        
        void add(LockableResource resource) {
            PropagationContext context = CurrentTransaction.getPropagationContext();
            List list = (List)transactions.get(context);
            list.add(resource);
        }
        
        void remove(PropagationContext context, LockableResource resource) {
            List list = (List)transactions.get(context);
            list.remove(resource);
        }
        
        void lock(LockableResource resource) {
            resource.lock();
        }
        
        void unlock(LockableResource resource) {
            resource.unlock();
        }
        
        static class UnlockTemplate implements OperationTemplate {
            public void perform(LockableResource resource) {
                resource.unlock();
            }
            
            public String toString() {
                return "Unlocking";
            }
        }
        
        static class CommitTemplate implements OperationTemplate {
            public void perform(LockableResource resource) {
                resource.commit();
            }
            
            public String toString() {
                return "Commiting";
            }
        }
        
        static class RollbackTemplate implements OperationTemplate {
            public void perform(LockableResource resource) {
                resource.rollback();
            }
            
            public String toString() {
                return "Rollbacking";
            }
        }
        
        /**
         * A null context does nothing, which lets nested calls skip commit, rollback and unlock.
         */
        private void _performAll(PropagationContext context, OperationTemplate template) {
            if (context != null) {
                List list = (List)transactions.get(context);
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    LockableResource resource = (LockableResource)iter.next();
                    template.perform(resource);
                }
            }
        }
        
        private OperationTemplate unlockTemplate = new UnlockTemplate();
        private OperationTemplate commitTemplate = new CommitTemplate();
        private OperationTemplate rollbackTemplate = new RollbackTemplate();
        
        void unlockAll(PropagationContext context) {
            _performAll(context, unlockTemplate);
        }
        
        void commitAll(PropagationContext context) {
            _performAll(context, commitTemplate);
        }
        
        void rollbackAll(PropagationContext context) {
            _performAll(context, rollbackTemplate);
        }
        
        interface OperationTemplate {
            public void perform(LockableResource resource);
        }
    }
    /**
     * One static stack for all threads, keyed by context.
     */
    static ResourceStack resourceStack = new ResourceStack();
    
    // Logging
    protected static final Category log = Category.getCategory(Template.class.getName());
    
}
