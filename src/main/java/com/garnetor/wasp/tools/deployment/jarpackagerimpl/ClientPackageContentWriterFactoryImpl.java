/*
 * Offers a single lazily built factory whose create method returns a new content writer on every
 * call. The writer has no fields, so instances are interchangeable.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriter;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriterFactory;

/**
 * Impl for ClientPackageContentWriterFactory.
 */
public class ClientPackageContentWriterFactoryImpl
    implements ClientPackageContentWriterFactory
{
  private static ClientPackageContentWriterFactoryImpl instance = null; 

  public static ClientPackageContentWriterFactoryImpl instance() {
    // The first call constructs the instance, and every later call returns that same object.
    if (instance == null) {
      instance = new ClientPackageContentWriterFactoryImpl();
    }
    return instance;
  }

  /**
   * @see com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContentWriterFactory#create()
   */
  public ClientPackageContentWriter create()
  {
    return new ClientPackageContentWriterImpl();
  }

}
