/*
 * Client side of an SMTP transport that hands out connections for sending mail, with POST as the
 * only method. load must run first: it reads the default timeout from the narrowed configuration,
 * creates the socket pool and registers for configuration changes. Until then, newConnection
 * returns null. Each newConnection call takes a socket for the endpoint's user info, host and port
 * from the shared pool and wraps it in an SmtpConnection. vetoableChange keeps defaultTimeout in
 * step with the configuration, and destroy clears the pool and unregisters the listener, all
 * synchronized on the client.
 */
package com.garnetor.transport.smtp.client;

import com.garnetor.transport.util.SocketEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.SmtpClientConfig;
import org.garnetor.transport.server.ConnectionHandler;

public class SmtpClient implements Transport, VetoableChangeListener {

   /**
    * Shared by every instance and returned as is by getMethods; the static block puts only POST
    * into it.
    */
   private static HashSet methods = new HashSet(2);
   private Configurable config;
   /**
    * -1 is the value used when no timeout is configured (see vetoableChange); it is passed
    * unchanged to the pool on each newConnection call.
    */
   private int defaultTimeout = -1;

   static {
      methods.add(TransportMethod.POST);
   }

   private static int defaultPort = 25;

   /**
    * Configures SmtpClient
    */
   public synchronized void load(Configurable config) {
      // The config class is looked up by name once and cached in the static configClass; a missing
      // class surfaces as NoClassDefFoundError.
      SmtpClientConfig smtpClientConfig =
         (SmtpClientConfig) config.narrow(
            configClass == null
            ? (configClass = loadClass("org.garnetor.transport.config.SmtpClientConfig"))
            : configClass);
      this.config = config;
      try {
         // If the getter throws, the timeout keeps its previous value, which is -1 on the first
         // load.
         defaultTimeout = smtpClientConfig.getDefaultTimeout();
      } catch (Exception e) {
         // Not specified -> last default timeout
      }
      // Each load builds a new pool of 13 entries.
      this.pool = new SmtpPool(13);
      config.addVetoableChangeListener(this);
   }

   private SmtpPool pool;

   /**
    * Clean up resources
    */
   public synchronized void destroy() {
      if (pool != null) {
         pool.clear();
      }
      if (config != null) {
         config.removeVetoableChangeListener(this);
      }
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

   /**
    * Create a new Connection object for the specified endpoint. The method returns connection for immediate use.
    *
    * @param endpoint full network address, e.g. smtp://mail.example:25/someone.
    * @param method   method to be used for connection.
    * @return Connection for the specified endpoint.
    */
   public synchronized ClientConnection newConnection(URI endpoint, TransportMethod method, Map properties)
      throws IOException {
      if (pool == null) {
         return null;
      }
      String host = endpoint.getHost  ();
      int port = endpoint.getPort();
      // A port of 0 or less, such as -1, falls back to 25.
      if (port <= 0) {
         port = defaultPort;
      }

      if (host == null) {
         throw new IOException("Server name have to be specified for SMTP transport");
      }

      // userinfo, host, port, timeout, flags
      SocketEx sock = pool.get(endpoint.getUserinfo(), host, port, defaultTimeout, 0, properties);

      return new SmtpConnection(sock, endpoint, method);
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

   public Endpoint[] getAbsolutePath(String location) {
      return null;
   }

   public synchronized void vetoableChange(PropertyChangeEvent pce) throws PropertyVetoException {
      if (pce.getPropertyName().equals("defaultTimeout")) {
         // A null new value resets the timeout to -1; the change is never vetoed.
         if (pce.getNewValue() != null) {
            defaultTimeout = ((Integer) pce.getNewValue()).intValue();
         } else {
            defaultTimeout = -1;
         }
      }
   }

   static Class configClass;

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException cnfe) {
         throw new NoClassDefFoundError(cnfe.getMessage());
      }
   }
}
