package com.garnetor.wasp.tools.security.userstoretool;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Wrapper class for a <code>UserStore</code>
 * 
 */
public class UserStoreImpl implements IUserStore {
	protected UserStore userStore = null;
	/**
	 * Listeners are kept in insertion order; adding the same listener twice makes it notified
	 * twice.
	 */
	private Vector listeners = new Vector();	

	/**
	 * Create a new instance of <code>UserStoreImpl</code> that will wrap a given <code>UserStore</code>.
	 * @param userStore  userStore to wrap
	 */
	public UserStoreImpl(UserStore userStore) {
		this.userStore = userStore;
	}

	/**
	 * Adds an <code>IUserStoreListener</code>.
	 * @param listener	the UserStoreListener to add
	 */ 
	public void addUserStoreListener(IUserStoreListener listener) {
		listeners.add(listener); 
	}

	/**
	 * Removes an <code>IUserStoreListener</code>.
	 * @param listener	the UserStoreListener to remove
	 */ 
	public void removeUserStoreListener(IUserStoreListener listener) {
		listeners.remove(listener); 
	}

	/**
	 * Listeners are copied to an array first, so a listener can add or remove listeners during
	 * notification without breaking the loop. One event object is shared by all listeners. The key
	 * argument is stored as the user id.
	 */
	protected void fireUserStoreEntryAdded(String key) {
		if (!listeners.isEmpty()) {
			Object[] list = listeners.toArray();
			UserStoreEvent event = new UserStoreEvent(this, UserStoreEvent.ENTRY_ADDED, key);
			for (int i = 0; i < list.length; i++) {
				((IUserStoreListener)list[i]).userStoreEntryAdded(event);
			}							
		} 	
	}

	/**
	 * Notifies with the same snapshot pattern as fireUserStoreEntryAdded. The event key stays
	 * null, because the changed user id goes in the userId field.
	 */
	protected void fireUserStoreEntryChanged(String key) {
		if (!listeners.isEmpty()) {
			Object[] list = listeners.toArray();
			UserStoreEvent event = new UserStoreEvent(this, UserStoreEvent.ENTRY_CHANGED, key);
			for (int i = 0; i < list.length; i++) {
				((IUserStoreListener)list[i]).userStoreEntryChanged(event);
			}							
		}
	}

	protected void fireUserStoreEntryRemoved(String key) {
		if (!listeners.isEmpty()) {
			Object[] list = listeners.toArray();
			UserStoreEvent event = new UserStoreEvent(this, UserStoreEvent.ENTRY_REMOVED, key);
			for (int i = 0; i < list.length; i++) {
				((IUserStoreListener)list[i]).userStoreEntryRemoved(event);
			}							
		}
	}

	/**
	 * Unlike the entry events, the key here is a property key or keystore entry type, not a user
	 * id.
	 */
	protected void firePropertySerializerChanged(String key) {
		if (!listeners.isEmpty()) {
			Object[] list = listeners.toArray();
			PropertySerializerEvent event = new PropertySerializerEvent(this, key);
			for (int i = 0; i < list.length; i++) {
				((IUserStoreListener)list[i]).propertySerializerChanged(event);
			}							
		}
	}

	/**
	 * Delete properties contained in a user store for certain user.
	 * @param userId  the identifier of a user to be removed.
	 */

	public void deleteUser(String userId) throws UserStoreException {
		// Listeners are notified only after the store call returns; if it throws, no event is
		// fired.
		userStore.deleteUser(userId);
		fireUserStoreEntryRemoved(userId);
	}

	/**
	 * Test, if user store is containing a given user.
	 * @param userId  the identifier of a user.
	 * @param filter  the filter, which restricts possible values of properties. 
	 * @return true, if userStore is containing the given user eventually it is containing given configuration.
	 */

	public boolean hasUser(String userId, Map filter) {
		return userStore.hasUser(userId, filter);
	}

	/**
	 * Gets properties contained in a user store for certain user.
	 * @param userId  the identifier of a user.
	 * @return the properties for a given user id.
	 */

	public Map getUserProperties(String userId) throws UserStoreException {
		return userStore.getUserProperties(userId);
	}

	/**
	 * Gets property contained in user stores for certain user and property key.
	 * @param userId  the user identifier.
	 * @param key the property key.
	 * @return the property for a given user id ane key.
	 */

	public Object getUserProperty(String userId, String key) throws UserStoreException {
		return userStore.getUserProperty(userId, key);
	}

	/**
	 * Removes property for certain user, the values of a property will be cleared.
	 * @param userId  the user id.
	 * @param key	  the property key.
	 */

	public void removeUserProperty(String userId, String key) throws UserStoreException {
		// Removing a property counts as a change to the user, so no removal event is fired.
		userStore.removeUserProperty(userId, key);
		fireUserStoreEntryChanged(userId);
	}

	/**
	 * Replace the old configuration of user properties in User Store with new set of properties, if the property is not
	 * specified in the set of properties, it will be removed from the user store.
	 * @param userId  the user identifier.
	 * @param properties the Map of properties in form "key, value"
	 */

	public void setUserProperties(String userId, Map properties) throws UserStoreException {
		// Existence is checked before writing so one call can fire "added" for a new user and
		// "changed" for an existing one. Reversing these steps would always report "changed".
		boolean contains = userStore.hasUser(userId, null);
		userStore.setUserProperties(userId, properties);
		if (contains) {
			fireUserStoreEntryChanged(userId);
		} else {
			fireUserStoreEntryAdded(userId);
		}
	}

	/**
	 * Sets property in UserStore for certain userId.
	 * @param userId  the user identifier.
	 * @param key  property key.
	 * @param value  property value.
	 */

	public void setUserProperty(String userId, String key, Object value) throws UserStoreException {
		// Always fires "changed", even if this call creates the user.
		userStore.setUserProperty(userId, key, value);
		fireUserStoreEntryChanged(userId);
	}

	/**
	 * Gets the iterator of stored users.
	 * @return the iterator of the sets of the user properties.
	 */

	public UserIterator getUsers() {
		return userStore.getUsers();
	}

	/**
	 * Gets the array of user IDs
	 * @return the array of user IDs
	 */

	public String[] getUserIds() {
		return userStore.getUserIds();
	}

	/**
	 * Gets the filtered iterator of stored users.
	 * @param filter  the Map of the filter
	 * @return	the iterator of all user list.
	 */

	public UserIterator getUsers(Map filter) {		
		return userStore.getUsers(filter);		
	}

	/**
	 * Sets serializer for given property. As keystore entry types also provides entry property names
	 * @param key key of the property (or keystore entry type)
	 * @param serializer  serializer for property key.
	 */

	public void setPropertySerializer(String key, PropertySerializer serializer) throws UserStoreException {
		userStore.setPropertySerializer(key, serializer);	
		firePropertySerializerChanged(key);
	}

	/**
	 * Gets serializer for given property.
	 * @param key key of the property (or keystore entry type)
	 * @return serializer for a given property class type. 
	 */

	public PropertySerializer getPropertySerializer(String key) throws UserStoreException {
		return userStore.getPropertySerializer(key);
	}

	/**
	 * Gets a <code>Iterator</code> containing all properties that are supported by a <code>UserStore</code>
	 * @return all supported properties
	 */ 
	public Iterator getSupportedAttributes() {
		return userStore.getSupportedAttributes();	
	}

}
