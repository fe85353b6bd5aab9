// Stand-in for the Jetty 3 (com.mortbay) HTTP server used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.HTTP;

import com.mortbay.Util.Code;
import com.mortbay.Util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP server: its listeners accept the requests, which go to the first
 * context whose path matches; a request no context handles gets 404.
 */
public class HttpServer {

   private List contexts = new ArrayList();
   private List listeners = new ArrayList();
   private boolean started;

   public HandlerContext addContext(String host, String contextPath) {
      HandlerContext context = new HandlerContext(host, contextPath);
      contexts.add(context);
      return context;
   }

   public void addListener(SocketListener listener) {
      listeners.add(listener);
   }

   /** Opens all listeners; if one can't be opened the others are closed and the error is thrown. */
   public synchronized void start() throws Exception {
      try {
         for (int i = 0; i < listeners.size(); i++)
            ((SocketListener)listeners.get(i)).start(this);
      } catch (Exception e) {
         stopListeners();
         throw e;
      }
      started = true;
   }

   public synchronized void stop() throws InterruptedException {
      started = false;
      stopListeners();
   }

   private void stopListeners() {
      for (int i = 0; i < listeners.size(); i++)
         ((SocketListener)listeners.get(i)).stop();
   }

   public synchronized boolean isStarted() {
      return started;
   }

   /** Serves one request and completes its response. */
   void service(HttpRequest request, HttpResponse response) {
      try {
         for (int i = 0; i < contexts.size() && !response.isCommitted(); i++) {
            HandlerContext context = (HandlerContext)contexts.get(i);
            String pathInContext = context.pathInContext(request);
            if (pathInContext != null)
               context.handle(pathInContext, request, response);
         }
         if (!response.isCommitted())
            response.sendError(404, "Not Found", request.getPath());
         Code.debug(request.getMethod() + " " + request.getPath() + " -> " + response.getStatus());
      } catch (Throwable t) {
         Log.warning("Exception while serving " + request.getMethod() + " " + request.getPath(), t);
         try {
            if (!response.isCommitted())
               response.sendError(500, "Internal Server Error", null);
         } catch (Throwable ignore) {
         }
      } finally {
         response.completeQuietly();
      }
   }
}
