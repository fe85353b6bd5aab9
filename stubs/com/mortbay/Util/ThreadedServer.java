// Stand-in for the Jetty 3 (com.mortbay) threaded server used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Server socket settings: the host to bind (null for all addresses), the port
 * and the time allowed to read a request.
 */
public class ThreadedServer extends ThreadPool {

   private InetAddress host;
   private int port;
   private int maxReadTimeMs;

   public void setHost(String host) throws UnknownHostException {
      this.host = host == null ? null : InetAddress.getByName(host);
   }

   public InetAddress getInetAddress() {
      return host;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public int getPort() {
      return port;
   }

   /**
    * Stored only; Jetty applies it as read timeout.
    */
   public void setMaxReadTimeMs(int maxReadTimeMs) {
      this.maxReadTimeMs = maxReadTimeMs;
   }

   public int getMaxReadTimeMs() {
      return maxReadTimeMs;
   }
}
