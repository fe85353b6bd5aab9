/*
 * Bundles one HTTP exchange for a ConnectionHandler: the request URI, the request and response
 * wrappers, and the HttpConnection taken from the request. The setters let the message objects be
 * replaced, while the connection keeps pointing at the original request. Client address and method
 * are read from that connection and return null when the request has none.
 */
package com.garnetor.transport.http.server;

import com.mortbay.HTTP.HttpConnection;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.server.ServerConnection;

public class JettyConnection implements ServerConnection
{
   private InputMessage request;
   private OutputMessage response;
   private JettyURI endpoint;
   private HttpConnection connection;

   public JettyConnection(JettyURI endpoint, JettyRequest request, JettyResponse response) {
      this.endpoint = endpoint;
      this.request = request;
      this.response = response;
      connection = request.getConnection();
   }

   public InputMessage getInputMessage() {
      return request;
   }

   public void setInputMessage(InputMessage request) {
      this.request = request;
   }

   public OutputMessage getOutputMessage() {
      return response;
   }

   public void setOutputMessage(OutputMessage response) {
      this.response = response;
   }

   public URI getURI() {
      return endpoint;
   }

   public String getClientAddress() {
      // Reports a host name rather than the raw address, which can mean a reverse lookup.
      if (connection != null)
         return connection.getRemoteAddr().getHostName();
      return null;
   }

   public TransportMethod getMethod() {
      if (connection != null)
         return TransportMethod.fromString(connection.getRequest().getMethod());
      return null;
   }
}
