/*
 * Hands out one shared factory, created on the first call to instance(), whose create method
 * returns a new content reader each time. The reader it returns keeps no fields.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReader;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReaderFactory;

/**
 * Impl for ClientPackageContentReaderFactory.
 */
public class ClientPackageContentReaderFactoryImpl
    implements ClientPackageContentReaderFactory
{
  private static ClientPackageContentReaderFactoryImpl instance = null;

  public static ClientPackageContentReaderFactoryImpl instance() {
    // The instance is built on first use and returned unchanged afterwards.
    if (instance == null) {
      instance = new ClientPackageContentReaderFactoryImpl();
    }
    return instance;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentReaderFactory#create()
   */
  public ClientPackageContentReader create()
  {
    return new ClientPackageContentReaderImpl();
  }
}
