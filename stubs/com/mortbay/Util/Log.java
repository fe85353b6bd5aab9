// Stand-in for the Jetty 3 (com.mortbay) log used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.Util;

/**
 * Log of the HTTP server; warnings (failed requests) go to System.err until it is disabled.
 */
public class Log {

   private static final Log instance = new Log();

   private boolean enabled = true;

   public static Log instance() {
      return instance;
   }

   public void disableLog() {
      enabled = false;
   }

   public boolean isEnabled() {
      return enabled;
   }

   /** Logs a failure when the log is enabled. */
   public static void warning(String message, Throwable t) {
      if (instance.enabled) {
         System.err.println("[http] " + message);
         if (t != null)
            t.printStackTrace();
      }
   }
}
