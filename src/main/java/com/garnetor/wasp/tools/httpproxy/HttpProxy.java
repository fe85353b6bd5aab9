package com.garnetor.wasp.tools.httpproxy;

/**
 * This is a interface of HTTP proxy which intercept HTTP traffic.
 *
 */
public interface HttpProxy {

  /**
   * Sets the value of the proxy port local machine.
   */
  public void setProxyPort(int port);

  /**
   * Returns the value of the proxy port of the local machine.
   */
  public int getProxyPort();

  /**
   * Returns the value of the proxy host of the local machine.
   */
  public String getProxyHost();

  /**
   * Sets the value of the proxy host of the local machine.
   */
  public void setProxyHost(String proxyHost);

  /**
   * Returns true if its logging.
   */
  public boolean isLogging();

  /**
   * Sets if logging (true - logging enabled, false - disable logging)
   */
  public void setLogging(boolean logging);

  /**
   * Returns the HttpCallContainer object.
   */
  public HttpCallContainer getContainer();

  /**
   * Sets the HttpCallContainer object.
   */
  public void setContainer(HttpCallContainer container);

  /**
   * Stops HTTP proxy.
   */
  public void stopHTTPProxy();

  /**
   * Starts HTTP proxy.
   */
  public void startHTTPProxy();

  /**
   * Register HTTP proxy listener.
   */
  public void addProxyListener(HttpProxyListener listener);

  /**
   * Removes HTTP proxy listener.
   */
  public void removeProxyListener(HttpProxyListener listener);
}
