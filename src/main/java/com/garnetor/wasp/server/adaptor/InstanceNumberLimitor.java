package com.garnetor.wasp.server.adaptor;

import org.garnetor.webservice.server.LifeCycleService;

/**
 * Limits how many instances of a service exist by tracking registration through life cycle
 * callbacks.
 */
public interface InstanceNumberLimitor {

	/**
	 * call init after instance is created, before registering
	 * it as a life cycle controller.
	 * @param max
	 */
	public void init(int max);
	
	/**
	 * registers this object as the life cycle controller of the given service
	 */
	public void registerAsLifecycleController(LifeCycleService lcs);
	/**
	 * returns true if we are allowed to create another
	 * i.e. false is returned for a singleton on second time,
	 * if maxinstances==1
	 */
	public boolean canCreateInstance();
}
