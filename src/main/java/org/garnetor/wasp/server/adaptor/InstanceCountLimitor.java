package org.garnetor.wasp.server.adaptor;

/**
 * This interface can be implemented in service implementation
 * class, and expose method that will set the maximal number
 * of service instances supported by a registry, at the time 
 * this method is called by WASP.
 * 
 */
public interface InstanceCountLimitor {

    /**
     * Key to get InstanceCountLimitor instance in service CTX.
     */
    public static final String SERVICE_CONTEXT_KEY =
    	"wasp.service.context.InstanceNumberLimitor";
    
	/**
	 * Setter for maximal number of service instances
	 * @param maxInstances maximal number of instances
	 */
    public void setMaxInstances(int maxInstances);
    
    /**
     * Getter for maximal number of service instances
     * @return number of instances set before
     */
    public int getMaxInstances();
    
    /**
     * Getter for current number of service instances
     * @return current number of instances
     */
    public int getCurrentInstances();
    
    /**
     * Check if another instance of that service can be created,
     * or it won't exceed given max number of instances. Wisely
     * speaking, this method will be called upon this interface
     * from within any other implementation method (for example,
     * the "initialize" method).
     *
     * @return true if instance can be created, false otherwise
     */
    public boolean canCreateInstance();
}
