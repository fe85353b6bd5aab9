package com.garnetor.wasp.tools.httpproxyimpl;

import com.garnetor.wasp.tools.httpproxy.HttpCallContainer;
import com.garnetor.wasp.tools.httpproxy.HttpProxy;

/**
 * This is an implementation of a class that instatiate HttpProxy objects.
 *
 */
public class HttpProxyFactoryImpl {

  /**
   * Creates HTTP proxy instance without container, from specified port.
   */
  public static HttpProxy createFromPort(int port) {
    return new HttpProxyImpl(port);
  }

  /**
   * Creates HTTP proxy instance with specified container and port;
   * logging is always enabled.
   */
  public static HttpProxy create(HttpCallContainer container, int port, boolean isLogging) {
    // The isLogging argument is ignored; the proxy is always created with logging on.
    return new HttpProxyImpl(container, port, true);
  }
}
