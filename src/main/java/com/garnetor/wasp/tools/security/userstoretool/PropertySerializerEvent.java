package com.garnetor.wasp.tools.security.userstoretool;

import java.util.EventObject;

/**
 * Fired when a property serializer of a user store is set. The source is always an IUserStore.
 */
public class PropertySerializerEvent extends EventObject {
	private String key;
	
	/**
	 * Creates a new instance of the event with given source and key.
	 * @param source	the <code>UserStore</code> that fired the event
	 * @param key		the key of the property
	 */
	public PropertySerializerEvent(IUserStore source, String key) {
		super(source);
		this.key = key;
	}
	
	/**
	 * Return the <code>UserStore</code> that fired the event.
	 */ 
	public IUserStore getUserStore() {
		// The cast holds because the constructor accepts only an IUserStore as source.
		return (IUserStore) getSource();
	}
	
	/**
	 * Return the key of the property that has been changed.
	 * @return	the key of the property that has been changed
	 */ 
	public String getKey() {
		return key;
	}
}
