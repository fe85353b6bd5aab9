package org.ixretia.wasp.dd;

/**
 * Service instance deployment descriptor part.
 *
 */
public interface ServiceInstance 
  extends NamedPart, ImplementablePart, ConfigurablePart, ExtensiblePart,
          DocumentablePart, AttributablePart {

  /**
   * Zero is INSTANTIATION_SHARED, so an int left unset means one shared instance; these are
   * exclusive codes, not flags.
   */
  public static final int INSTANTIATION_SHARED = 0;
  public static final int INSTANTIATION_PER_CLIENT = 1;


  /**
   * Returns the maximum number of services instances, which should be
   * created during run-time. If this vale is <code>null</code> no limit is
   * applied.
   *
   * @return The maximum number of services
   */
  public Integer getMaxInstances();

  /**
   * Sets the maximum number of services instances, which should be
   * created during run-time. If this vale is <code>null</code> no limit is
   * applied.
   *
   * @param max The maximum number of services
   */
  public void setMaxInstances(Integer max);

  /**
   * Returns <code>true<code> if services should be preloaded.
   *
   * @return <code>true</code> if services should be bound during creation
   */
  public boolean isPreload();

  /**
   * Sets services preloading run-time property.
   *
   * @param config <code>true<code> if services should be preloaded
   */
  public void setPreload(boolean config);

  /**
   * Returns the amount of time (in milliseconds), which the service object bound
   * for given conversation could live even if the client has not made any new request.
   * If this value is null, then value should be ignored and not interpreted.
   *
   * @return The lifetime of an instance in milliseconds
   */
  public Integer getTTL();

  /**
   * Sets the amount of time (in milliseconds) which the bound service object
   * could live even if the client did not made any new request.
   * If the value is <code>null</code>, then the processing descriptor value is used.
   *
   * @param ttl    The lifetime of an instance in milliseconds
   */
  public void setTTL(Integer ttl);


  /**
   * Returns an instantiation method defined for this service instance.
   * The value is valid only if service instance has not been preloaded.
   */
  public int getInstantiationMethod();

  /**
   * Sets an instantiation method defined for this service instance.
   * If service is preloaded then this property is ignored.
   */
  public void setInstantiationMethod(int type);
}
