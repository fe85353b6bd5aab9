package com.garnetor.wasp.tools.httpproxy;

import java.util.EventListener;

/**
 * Observer interface implemented by classes interested in HTTP proxy events.
 *
 */
public interface HttpProxyListener extends EventListener {

  /**
   * Called when a proxied message has changed.
   */
  void messageChanged(HttpProxyEvent event);
}
