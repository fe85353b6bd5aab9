package org.ixretia.wasp;

/**
 * The service manager, to which listeners creating implementation objects and
 * WSDL can be added.
 */
public interface IServiceManager {

  public void addServiceManagerListener(ServiceManagerListener listener);
  /**
   * Takes the same listener object that was passed to addServiceManagerListener.
   */
  public void removeServiceManagerListener(ServiceManagerListener listener);
}
