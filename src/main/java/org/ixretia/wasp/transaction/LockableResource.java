package org.ixretia.wasp.transaction;

/** Default resource whcih is used with {@link org.ixretia.wasp.transaction.Template} */
public interface LockableResource extends Resource {
    
    /** This method is called in case of first operatio on the resorce within the transaction.*/
    public void lock();
    
    /** This method is called in case of commit or rollback operation on resource is finished. */
    public void unlock();
    
}
