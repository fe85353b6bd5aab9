// Stand-in for the Jetty 3 (com.mortbay) handler base used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.HTTP.Handler;

import com.mortbay.HTTP.HttpRequest;
import com.mortbay.HTTP.HttpResponse;

import java.io.IOException;

/**
 * Request handler of a HandlerContext; this one handles nothing. A request
 * counts as handled once its response header is committed.
 */
public class NullHandler {

   public void handle(String pathInContext, HttpRequest request, HttpResponse response) throws IOException {
   }
}
