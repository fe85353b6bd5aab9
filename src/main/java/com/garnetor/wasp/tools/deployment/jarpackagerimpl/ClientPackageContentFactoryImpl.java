/*
 * Provides one lazily created factory whose create method returns a fresh ClientPackageContentImpl
 * on every call, so callers never share content objects through it.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentFactory;

/**
 * Implementation of ClientPackageContentFactory interface.
 */
public class ClientPackageContentFactoryImpl
  implements ClientPackageContentFactory
{
  private static ClientPackageContentFactoryImpl instance = null;

  /**
   * Singleton instance method.
   *
   * @return Singleton instance.
   */
  public static ClientPackageContentFactoryImpl instance()
  {
    if (instance == null)
    {
      instance = new ClientPackageContentFactoryImpl();
    }
    return instance;

  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentFactory#create()
   */
  public ClientPackageContent create()
  {
    // The new content has null class and file vectors and no manifest or descriptor.
    return new ClientPackageContentImpl();
  }

}
