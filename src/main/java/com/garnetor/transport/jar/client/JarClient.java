/*
 * Transport that hands out JAR connections for GET only; its lifecycle and handler methods do
 * nothing, isStarted reports false and both path lookups return null. Each newConnection call
 * builds a fresh JarConnection, which itself rejects any other method.
 */
package com.garnetor.transport.jar.client;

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

public class JarClient implements Transport {
  /**
   * Static and returned as is by getMethods, so every instance shares it and a change made through
   * any caller is seen by all.
   */
  private static HashSet methods = new HashSet(4);
  static {
  	methods.add(TransportMethod.GET);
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
    // The properties map is ignored; an unsupported method surfaces here as the IOException thrown
    // by the JarConnection constructor.
    return new JarConnection(endpoint, method);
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
