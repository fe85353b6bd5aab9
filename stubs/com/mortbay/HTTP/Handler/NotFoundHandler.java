// Stand-in for the Jetty 3 (com.mortbay) 404 handler used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.HTTP.Handler;

import com.mortbay.HTTP.HttpRequest;
import com.mortbay.HTTP.HttpResponse;

import java.io.IOException;

/**
 * Answers every request not handled before it with 404 Not Found.
 */
public class NotFoundHandler extends NullHandler {

   public void handle(String pathInContext, HttpRequest request, HttpResponse response) throws IOException {
      if (response.isCommitted())
         return;
      response.sendError(404, "Not Found", request.getPath());
   }
}
