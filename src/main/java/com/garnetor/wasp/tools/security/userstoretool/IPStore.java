/*
 * Gives access to a paired key store and user store.
 */
package com.garnetor.wasp.tools.security.userstoretool;

public interface IPStore
{
  public IKeyStore getKeyStore();
  public IUserStore getUserStore();
}
