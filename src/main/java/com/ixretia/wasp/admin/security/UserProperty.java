/*
 * Gives the org UserProperty a subclass in this package; the copy constructor rebuilds a new
 * instance from any such property's name and value.
 */
package com.ixretia.wasp.admin.security;

public class UserProperty extends org.ixretia.wasp.admin.security.UserProperty {
   public UserProperty() {
   }

   public UserProperty(String name, byte[] value) {
      super(name, value);
   }

   public UserProperty(org.ixretia.wasp.admin.security.UserProperty userProp) {
      super(userProp.getPropertyName(), userProp.getPropertyValue());
   }
}
