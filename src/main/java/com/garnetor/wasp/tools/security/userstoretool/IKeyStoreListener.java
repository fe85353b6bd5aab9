/*
 * Callback for added, removed and changed key store entries, each identified by alias.
 */
package com.garnetor.wasp.tools.security.userstoretool;

public interface IKeyStoreListener
{
  public void keyStoreEntryAdded(KeyStoreEvent event);

  public void keyStoreEntryRemoved(KeyStoreEvent event);

  public void keyStoreEntryChanged(KeyStoreEvent event);
}
