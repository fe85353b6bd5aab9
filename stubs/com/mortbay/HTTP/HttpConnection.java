// Stand-in for the Jetty 3 (com.mortbay) HTTP connection used by com.garnetor.transport.http.server.Jetty*.
package com.mortbay.HTTP;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetAddress;

/**
 * One request/response exchange of an HTTP connection.
 */
public class HttpConnection {

   private HttpExchange exchange;
   private HttpRequest request;
   private HttpResponse response;
   private ChunkableOutputStream output;

   HttpConnection(HttpExchange exchange) {
      this.exchange = exchange;
      this.output = new ChunkableOutputStream(exchange);
      this.request = new HttpRequest(this, exchange);
      this.response = new HttpResponse(this, exchange, output);
   }

   public InetAddress getRemoteAddr() {
      return exchange.getRemoteAddress().getAddress();
   }

   public HttpRequest getRequest() {
      return request;
   }

   HttpResponse getResponse() {
      return response;
   }

   /** @return the response body stream */
   public ChunkableOutputStream getOutputStream() {
      return output;
   }
}
