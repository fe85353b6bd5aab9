/*
 * Callback for added, removed and changed user store entries, and for a change of a property
 * serializer.
 */
package com.garnetor.wasp.tools.security.userstoretool;

public interface IUserStoreListener
{
  public void userStoreEntryAdded(UserStoreEvent event);

  public void userStoreEntryRemoved(UserStoreEvent event);

  public void userStoreEntryChanged(UserStoreEvent event);
  
  public void propertySerializerChanged(PropertySerializerEvent event);
}
