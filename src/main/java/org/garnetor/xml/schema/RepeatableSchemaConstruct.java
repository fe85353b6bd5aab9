/*
 * Holds occurrence bounds for a schema construct; the setters store any value unchecked, and
 * copyFrom copies the base fields first, then the bounds only when the source is also repeatable.
 */
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * Schema construct that may occur several times (element, type, group): minOccurs and maxOccurs,
 * both 1 by default; maxOccurs -1 means unbounded.
 */
public class RepeatableSchemaConstruct extends SchemaConstruct {

   protected int minOccurs = 1;

   protected int maxOccurs = 1;

   protected RepeatableSchemaConstruct(SchemaConstruct.ConstructType constructType) {
      super(constructType);
   }

   protected RepeatableSchemaConstruct(SchemaConstruct.ConstructType constructType, QName name) {
      super(constructType, name);
   }

   public int getMinOccurs() {
      return minOccurs;
   }

   public void setMinOccurs(int minOccurs) {
      this.minOccurs = minOccurs;
   }

   public int getMaxOccurs() {
      return maxOccurs;
   }

   public void setMaxOccurs(int maxOccurs) {
      this.maxOccurs = maxOccurs;
   }

   public void copyFrom(SchemaConstruct anotherConstruct) {
      super.copyFrom(anotherConstruct);
      // A plain SchemaConstruct source leaves this object's current bounds untouched, e.g. 0 and
      // -1 stay 0 and -1.
      if (anotherConstruct instanceof RepeatableSchemaConstruct) {
         minOccurs = ((RepeatableSchemaConstruct) anotherConstruct).minOccurs;
         maxOccurs = ((RepeatableSchemaConstruct) anotherConstruct).maxOccurs;
      }
   }
}
