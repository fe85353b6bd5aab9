// Stand-in for the Jetty 3 (com.mortbay) debug switch used by com.garnetor.transport.http.server.Jetty.
package com.mortbay.Util;

/**
 * Debug switch of the HTTP server: with debug on and verbosity above 0 each
 * request is logged to System.err (unless Log is disabled).
 */
public class Code {

   private static boolean debug;
   private static int verbose;

   public static void setDebug(boolean debug) {
      Code.debug = debug;
   }

   public static void setVerbose(int verbose) {
      Code.verbose = verbose;
   }

   /** Logs a debug message when debugging is on. */
   public static void debug(String message) {
      if (debug && verbose > 0 && Log.instance().isEnabled())
         System.err.println("[http] " + message);
   }
}
