// Stand-in for the Jetty 3 (com.mortbay) socket listener used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.HTTP;

import com.mortbay.Util.ThreadedServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Plain HTTP listener on the configured host and port, run by the JDK's
 * com.sun.net.httpserver with this pool's threads.
 */
public class SocketListener extends ThreadedServer {

   private com.sun.net.httpserver.HttpServer server;

   public SocketListener() throws IOException {
   }

   public String getDefaultScheme() {
      return "http";
   }

   /** Binds the socket and starts serving requests to the given server. */
   synchronized void start(final HttpServer httpServer) throws IOException {
      InetSocketAddress address = getInetAddress() == null
         ? new InetSocketAddress(getPort()) : new InetSocketAddress(getInetAddress(), getPort());
      server = com.sun.net.httpserver.HttpServer.create(address, 0);
      server.setExecutor(startPool("http-" + getPort()));
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) {
            HttpConnection connection = new HttpConnection(exchange);
            httpServer.service(connection.getRequest(), connection.getResponse());
         }
      });
      server.start();
   }

   synchronized void stop() {
      if (server != null) {
         server.stop(0);
         server = null;
      }
      stopPool();
   }
}
