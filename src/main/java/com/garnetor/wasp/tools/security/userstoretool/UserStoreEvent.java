package com.garnetor.wasp.tools.security.userstoretool;

import java.util.EventObject;

/**
 * Event that is fired when an entry is added, removed or changed in a <code>UserStore</code>
 * 
 */
public class UserStoreEvent extends EventObject {

	/**
	 * Event type constant that indicates that new entry has been added to a UserStore
	 */
	public static final int ENTRY_ADDED = 0;
	/**
	 * Event type constant that indicates that an entry has been removed from a UserStore
	 */
	public static final int ENTRY_REMOVED = 1;
	
	/**
	 * Event type constant that indicates that an entry in a UserStore has been changed
	 */
	public static final int ENTRY_CHANGED = 2;
	
	
	/**
	 * One of ENTRY_ADDED (0), ENTRY_REMOVED (1) or ENTRY_CHANGED (2); the constructors do not
	 * check the value.
	 */
	private int type;
	private String userId;
	/**
	 * Key of a property that has been added, removed or changed. May be null.
	 */
	private String key;
	
	
	/**
	 * Create a new instance of <code>UserStoreEvent</code>
	 * @param source	the <code>UserStore</code> that fired the event
	 * @param type		the type of the event (one of <code>ENTRY_ADDED</code>, <code>ENTRY_REMOVED</code>, <code>ENTRY_CHANGED</code>)
	 * @param id		the user identifier that is added, removed or changed in the <code>UserStore</code>
	 */ 
	public UserStoreEvent(IUserStore source, int type, String id) {
		// Events built here always have a null key.
		this(source, type, id, null);
	}
	
	/**
	 * Create a new instance of <code>UserStoreEvent</code>
	 * @param source	the <code>UserStore</code> that fired the event
	 * @param type		the type of the event 
	 * @param id		the user identifier that is added, removed or changed in the <code>UserStore</code>
	 * @param key		the property key
	 */ 
	public UserStoreEvent(IUserStore source, int type, String id, String key) {
		super(source);
		this.type = type;
		this.userId = id;
		this.key = key;
	}
	
	/**
	 * Return the type of the event.
	 * @return the type of the event
	 */ 
	public int getType() {
		return type;
	}
	
	/**
	 * Return the <code>UserStore</code> that fired the event.
	 * @return the <code>UserStore</code> that fired the event
	 */ 
	public IUserStore getUserStore() {
		return (IUserStore) getSource();
	}
	
	/**
	 * Return the user identifier that has been added, removed or changed.
	 * @return the user identifier that has been added, removed or changed
	 */ 
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Return the key of the property that has been changed, or null.
	 * @return	the key of the property that has been changed
	 */ 
	public String getKey() {
		return key;
	}
}
