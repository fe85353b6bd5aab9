package org.ixretia.wasp.dd;

/**
 * Transport server insteance deployment descriptor part.
 *
 */
public interface Transport
  extends NamedPart, ImplementablePart, ConfigurablePart, ExtensiblePart {

  /**
   * Returns the transport scheme.
   *
   * @return The transport scheme
   */
  public String getScheme();

  /**
   * Sets the transport scheme.
   *
   * @param scheme  The transport scheme
   */
  public void setScheme(String scheme);

  /**
   * Returns <code>true</code> if transport code is preloaded.
   *
   * @return <code>true</code> if transport code is pre-loaded.
   */
  public boolean isPreload();

  /**
   * Sets whether is transport code preloaded.
   *
   * @param preload  <code>true</code> if transport code should be preloade.
   */
  public void setPreload(boolean preload);

  /**
   * Returns <code>true</code> if this transport is registered as a default one.
   *
   * @return <code>true</code> if transport is a default one.
   */
  public boolean isDefaultServer();

  /**
   * Sets whether this transport is a default one.
   *
   * @param defaultServer  <code>true</code> if transport should be configured as default
   */
  public void setDefaultServer(boolean defaultServer);

}
