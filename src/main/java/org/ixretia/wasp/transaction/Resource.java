package org.ixretia.wasp.transaction;

/**
 * General resorce involved into a transaction.
 */
public interface Resource {
    
    /**
     * This method is called first sequentially on all resources in a case of all resources successfully processed the call of this method.
     */
    public void begin();
    
    /**
     * This method is called as last one on all resources in a case of all resources successfully processed {@link #begin} and {@link org.ixretia.wasp.transaction.Worker#work} methods.
     */
    public void commit();
    
    /**
     * This method is called as last one on all resources in a case of any error during {@link #begin} or {@link org.ixretia.wasp.transaction.Worker#work} methods.
     */
    public void rollback();
}
