// Stand-in for the Jetty 3 (com.mortbay) handler context used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.HTTP;

import com.mortbay.HTTP.Handler.NullHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handlers of the requests under one context path ("" for all); they are
 * called in order until one commits the response.
 */
public class HandlerContext {

   private String host;
   private String contextPath;
   private List handlers = new ArrayList();

   HandlerContext(String host, String contextPath) {
      this.host = host;
      this.contextPath = contextPath == null || contextPath.equals("/") ? "" : contextPath;
   }

   public void addHandler(NullHandler handler) {
      handlers.add(handler);
   }

   /** @return the path in this context, or null when the request is not for this context */
   String pathInContext(HttpRequest request) {
      if (host != null && !host.equalsIgnoreCase(request.getHost()))
         return null;
      String path = request.getPath();
      if (contextPath.length() == 0)
         return path;
      if (path.equals(contextPath))
         return "";
      if (path.startsWith(contextPath + "/"))
         return path.substring(contextPath.length());
      return null;
   }

   void handle(String pathInContext, HttpRequest request, HttpResponse response) throws IOException {
      for (int i = 0; i < handlers.size() && !response.isCommitted(); i++)
         ((NullHandler)handlers.get(i)).handle(pathInContext, request, response);
   }
}
