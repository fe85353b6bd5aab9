/*
 * Transport that opens connections through the JDK's URL handling for POST, GET, PUT and DELETE.
 * It keeps no lifecycle state, so load, destroy, start and stop do nothing and isStarted returns
 * false. Each newConnection call builds a new JdkConnection and ignores the properties map.
 */
package com.garnetor.transport.jdk.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public class JdkClient implements Transport {

  /**
   * Static and returned directly by getMethods, so it is shared by all instances and a change made
   * through any caller is seen by all.
   */
  private static HashSet methods = new HashSet(4);
  static {
  	methods.add(TransportMethod.POST);
  	methods.add(TransportMethod.GET);
  	methods.add(TransportMethod.PUT);
  	methods.add(TransportMethod.DELETE);
  }
  public void load(Configurable c) {
  }

  public void destroy() {
  }

  public void start(URI endpoint) {
  }

  public void stop() {
  }

  public boolean isStarted() {
    return false;
  }

  public ConnectionHandler setHandler(ConnectionHandler handler) {
    return null;
  }

  public ClientConnection newConnection(URI endpoint, TransportMethod method, Map properties) throws java.io.IOException {
    // A method outside the four listed fails inside the JdkConnection constructor with an
    // IOException.
    return new JdkConnection(endpoint, method);
  }

  public Set getMethods() {
    return methods;
  }

  public int getType() {
    return 2;
  }

  public String getLocalPath(URI endpoint) {
    return null;
  }

  public Endpoint[] getAbsolutePath(String path) {
    return null;
  }
}
