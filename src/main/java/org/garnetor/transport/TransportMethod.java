/*
 * Fixed set of four transport methods, each an instance with a numeric value and a name; the
 * private constructor makes these constants the only instances, so they can be compared with ==.
 */
package org.garnetor.transport;

/**
 * Method of a transport connection.
 */
public final class TransportMethod {

   public static final TransportMethod POST = new TransportMethod(0, "POST");
   public static final TransportMethod GET = new TransportMethod(1, "GET");
   public static final TransportMethod PUT = new TransportMethod(2, "PUT");
   public static final TransportMethod DELETE = new TransportMethod(3, "DELETE");

   private final int value;
   private final String name;

   private TransportMethod(int value, String name) {
      this.value = value;
      this.name = name;
   }

   public int value() {
      return value;
   }

   public String toString() {
      return name;
   }

   /** @return the method of the given name or null when there is none */
   public static TransportMethod fromString(String name) {
      // Matching is exact and case-sensitive, so "post" gives null; a null name matches nothing
      // and also gives null.
      if (POST.name.equals(name))
         return POST;
      if (GET.name.equals(name))
         return GET;
      if (PUT.name.equals(name))
         return PUT;
      if (DELETE.name.equals(name))
         return DELETE;
      return null;
   }
}
