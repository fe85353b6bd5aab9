/*
 * Presents a Jetty HttpRequest as a RawInputMessage that reads the request body stream, with
 * header lookups delegated to the request's fields.
 */
package com.garnetor.transport.http.server;

import com.mortbay.HTTP.HttpConnection;
import com.mortbay.HTTP.HttpRequest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;

public class JettyRequest extends RawInputMessage
{
   protected HttpRequest request;
   private Set headerNames;

   public JettyRequest(HttpRequest request) {
      super(request.getInputStream());
      this.request = request;
   }

   public int getStatusCode() throws IOException {
      // Status code taken as an int from the custom "x-wasp-sc" header.
      return getIntHeader("x-wasp-sc");
   }

   public Set getHeaderNames() {
      // Names are copied once into a set and cached; later field changes don't appear in it.
      if (headerNames == null)
         headerNames = new HashSet(request.getFieldNames());
      return headerNames;
   }

   public String getStringHeader(String name) {
      return request.getField(name);
   }

   HttpConnection getConnection() {
      return request.getConnection();
   }

   /**
    * Deliberately empty, so the request stream stays open for Jetty.
    */
   public void close() throws IOException {
   }
}
