package org.garnetor.xmlrpc.header;

/**
 * Describes one XML schema used by headers: its namespace and the location it is read from.
 */
public class Schema
{
   String location;
   String namespace;

   /**
    * The namespace has no setter, so after construction only the location can be changed.
    */
   public Schema(String location, String namespace) {
      this.location = location;
      this.namespace = namespace;
   }

   public String getLocation() {
      return location;
   }

   public void setLocation(String location) {
      this.location = location;
   }

   public String getNamespace() {
      return namespace;
   }
}
