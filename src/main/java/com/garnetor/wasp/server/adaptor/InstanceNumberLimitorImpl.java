/*
 * Limits how many service instances exist by acting as a LifeCycleController. Registration and
 * deregistration events adjust a live count and are forwarded to whatever controller was
 * registered before this one. canCreateInstance compares the count against the maximum, where 0
 * means unlimited.
 */
package com.garnetor.wasp.server.adaptor;

import org.garnetor.wasp.server.adaptor.InstanceCountLimitor;
import org.garnetor.webservice.server.LifeCycleController;
import org.garnetor.webservice.server.LifeCycleService;

public class InstanceNumberLimitorImpl implements InstanceNumberLimitor, InstanceCountLimitor, LifeCycleController {

	private int maxInstances = 0;
	private LifeCycleController oldLCC = null;
	private int currentInstances = 0;

   // 0 means no limit
   public void init(int maxInstances) {
      setMaxInstances(maxInstances);
   }
   
   public void setMaxInstances(int max) {
      maxInstances = max;
      // Negative maxima are clamped to 0, which means no limit.
      if (maxInstances < 0) maxInstances = 0;
   }
   
   public int getMaxInstances() {
   	// Reports unlimited as -1: init(0) or init(-3) gives -1, init(5) gives 5.
   	return maxInstances == 0 ? -1 : maxInstances;
   }
   public int getCurrentInstances() {
   	return currentInstances;
   }
   
   public void registerAsLifecycleController(LifeCycleService lcs) {
   	oldLCC = lcs.registerLifeCycleController(this);
   	// If the previous controller is this same object, it is dropped so events are not forwarded
   	// back to itself.
   	if (oldLCC != null && oldLCC.equals(this)) oldLCC = null;
   }
   
   /**
    * The lock to hold while checking the limit and creating and registering a new instance.
    */
   public Object getObjectAccessLock() {
   	return this;
   }
   public boolean canCreateInstance() {
   	// With max 1, once one instance is registered, 1 < 1 is false and no second instance is
   	// allowed.
   	return (maxInstances == 0) || (currentInstances < maxInstances);
   }

	public void serviceRegistered(Object service) {
		if (oldLCC != null) oldLCC.serviceRegistered(service);
		
		++currentInstances;
	}

	public long serviceToBeDeregistered(Object service) {
		long retval = 0;
		if (oldLCC != null) {
			retval = oldLCC.serviceToBeDeregistered(service);
		}
		
		// With no previous controller retval stays 0, so the count always drops; a positive value
		// from the previous controller leaves the count unchanged.
		if (retval <=0) { // a non-positive result reduces the count immediately
			--currentInstances;
		}
		
		return retval;
	}

}
