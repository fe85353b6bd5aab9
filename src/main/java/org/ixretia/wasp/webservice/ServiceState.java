package org.ixretia.wasp.webservice;

/**
 * Constants for the states of a web service.
 */
public class ServiceState {

   /**
    * Disabled state represents that a service instance can NOT handle
    * any incomming requests.
    */
   public static final int DISABLED = 1;

   /**
    * Offline state represents that a service instance is physically
    * deleting (destroying) and can NOT handle any incomming
    * requests.
    */
   public static final int OFFLINE = 2;

   /**
    * Enabled state represents that a service instance can handle any
    * incomming requests, but there is NO any instance of
    * implementation object alive.
    */
   public static final int ENABLED = 4;

   /**
    * Active state represents that a service instance can handle any
    * incomming requests, and there are some instances of
    * implementation object alive.
    */
   public static final int ACTIVE = 8;

   /**
    * Destroying represents that a service endpoint's instance is
    * unpublishing from arrays of handlers and this service instance
    * can not accept a new request. In destroying state implementation
    * object and contexts are destroyed.
    */
   public static final int DESTROYING = 32;

   /**
    * Initializing represents that a service instance is
    * starting. This is only internal state and this state never read
    * from service instance.
    */
   public static final int INITIALIZING = 64;

   /**
    * Converts service state to string.
    * @param state the service state
    * @return the name of the state, or "Invalid state" for an unknown value
    */
   public static String stringValue(int state) {
      // The values are distinct powers of two, so waitForState can be given a combined mask of
      // states; stringValue, however, names only single states and reports any combination as
      // "Invalid state".
      switch (state) {
         case DISABLED: return "Disabled";
         case OFFLINE: return "Offline";
         case ENABLED: return "Enabled";
         case ACTIVE: return "Active";
         case DESTROYING: return "Destroying";
         case INITIALIZING: return "Initializing";
         // Returned for zero, for unknown codes and for combined values such as DISABLED|OFFLINE
         // (3).
         default: return "Invalid state";
      }
   }
}
