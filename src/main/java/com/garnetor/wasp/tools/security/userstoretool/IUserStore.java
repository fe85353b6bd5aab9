/*
 * User store operations for the tool: users keyed by entity id, each with a map of named
 * properties. It also offers listener registration, serializers per property name and a listing of
 * supported attributes.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.util.Iterator;
import java.util.Map;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStoreException;

public interface IUserStore
{

  void addUserStoreListener(IUserStoreListener l);

  void removeUserStoreListener(IUserStoreListener l);

  void deleteUser(String entityId) throws UserStoreException;

  boolean hasUser(String entityId, Map filter);

  Map getUserProperties(String entityId) throws UserStoreException;

  Object getUserProperty(String entityId, String propertyKey) throws UserStoreException;

  void removeUserProperty(String entityId, String propertyKey) throws UserStoreException;

  void setUserProperties(String entityId, Map properties) throws UserStoreException;

  void setUserProperty(String entityId, String propertyKey, Object value) throws UserStoreException;

  UserIterator getUsers();

  String[] getUserIds();

  UserIterator getUsers(Map filter);
  
  /**
   * Serializers are registered per property name, and user store listeners have a callback for
   * when one changes.
   */
  public void setPropertySerializer(String propertyName, PropertySerializer serializer) throws UserStoreException;
  
  public PropertySerializer getPropertySerializer(String propertyName) throws UserStoreException;

  public Iterator getSupportedAttributes();
}
