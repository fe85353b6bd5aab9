/*
 * Models an XML Schema attribute declaration as a SchemaConstruct of kind ATTRIBUTE that carries a
 * Type. Equality and hashing go by qualified name when one is set, and by object identity when it
 * is not. The hash is cached until setName clears it. clone creates an empty Attribute and fills
 * it through copyFrom, which copies the base fields and then clones the type.
 */
package org.garnetor.xml.schema;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Represents the internal structure of Attribute declaration in XML Schema
 * 
 */
public class Attribute extends SchemaConstruct {
   //caching hashcode for performance reasons
   private int hashCode = -1;

   public Attribute() {
      super(ConstructType.ATTRIBUTE);
   }

   public Attribute(QName name) {
      super(ConstructType.ATTRIBUTE, name);
   }

   /**
    * Resetting the cached hash makes the next hashCode call recompute from the new name, so the
    * hash keeps following the name that equals compares.
    */
   public void setName(QName name) {
      super.setName(name);
      hashCode = -1;
   }

   protected org.garnetor.xml.schema.Type attributeType;

   public org.garnetor.xml.schema.Type getType() {
      return attributeType;
   }

   public void setType(org.garnetor.xml.schema.Type attributeType) {
      this.attributeType = attributeType;
   }

   public boolean equals(Object other) {
      if (other == null) {
         return false;
      }

      if (!(other instanceof Attribute)) {
         return false;
      }

      // A named attribute equals any Attribute with the same QName, whatever its type or facets.
      // An unnamed one equals only itself, and a named one never equals an unnamed one.
      if (name != null) {
         return name.equals(((Attribute) other).getName());
      } else {
         return this == other;
      }
   }

   public int hashCode() {
      if (hashCode < 0) {
         // Each construct uses its own seed (16 for Member, 64 for AttributeGroup), so equal names
         // give different hashes across kinds; for example, a name hash of 5 gives 32 ^ 5 = 37.
         if (getName() != null) {
            //hash 'seed' for uniqueness
            hashCode = 32 ^ getName().hashCode();
         } else {
            hashCode = System.identityHashCode(this);
         }
      }
      return hashCode;
   }

   public String toIndentedString(int level, Set alreadyProcessed) {
      StringBuffer ret = new StringBuffer();
      for (int i = 0; i < level; i++) ret.append(' ');
      ret.append("Attribute [ ");
      if (name != null) {
         ret.append(" name=");
         ret.append(name);
      }
      if (attributeType != null) {
         ret.append(" type=\n");
         // Nested type and reference output is indented four more spaces and shares the same
         // alreadyProcessed set.
         ret.append(attributeType.toIndentedString(level + 4, alreadyProcessed));
      }
      if (reference != null) {
         ret.append(" ref=\n");
         ret.append(reference.toIndentedString(level + 4, alreadyProcessed));
      }
      if (getFacets() != null) {
         ret.append("\n");
         for (int i = 0; i < level + 4; i++) ret.append(' ');
         ret.append(" facets=");
         ret.append(getFacets().toString());
      }
      ret.append("]");
      return ret.toString();
   }


   public String toString() {
      return new StringBuffer().append("Attribute[name=").append(getName()).append("]").toString();
   }



   public Object clone() {
      Attribute ret = new Attribute();
      ret.copyFrom(this);
      return ret;
   }

   public void copyFrom(SchemaConstruct anotherConstruct) {
      super.copyFrom(anotherConstruct);
      Attribute anotherAttribute = (Attribute) anotherConstruct;
      // The copy gets a clone of the source type, not the same Type object; the cast above throws
      // ClassCastException for a non-Attribute source.
      attributeType = anotherAttribute.attributeType != null
            ? (org.garnetor.xml.schema.Type) anotherAttribute.attributeType.clone()
            : null;
   }

}
