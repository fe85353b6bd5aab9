package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * Represents the internal structure of AttributeGroup declaration in XML Schema
 * 
 */
public class AttributeGroup extends SchemaConstruct {
   //caching hashcode for performance reasons
   private int hashCode = -1;

   public AttributeGroup() {
      super(ConstructType.ATTRGROUP);
   }

   public AttributeGroup(QName name) {
      super(ConstructType.ATTRGROUP, name);
   }

   public void setName(QName name) {
      super.setName(name);
      // The cached hash depends on the name, so a rename must clear it.
      hashCode = -1;
   }

   /**
    * The type of the attribute group
    */
   protected Type type;
   /**
    * Optional attribute declarations in the attribute group.
    */
   protected Attribute[] attributes;
   /**
    * Optional references to other attributeGroup definitions.
    */
   protected AttributeGroup[] attributeGroups;

   /**
    * Returns optional attribute declarations in the attribute group.
    */
   public Attribute[] getAttributes() {
      return attributes;
   }

   /**
    * Sets optional attribute declarations in the attribute group.
    */
   public void setAttributes(Attribute[] attributes) {
      this.attributes = attributes;
   }

   /**
    * Adds optional attribute declarations in the attribute group.
    */
   public void addAttribute(Attribute attribute) {
      // A null array stands for "no attributes". Each add copies the whole array to grow it by
      // one, so adding n attributes copies O(n²) elements.
      if (attributes != null) {
	 Attribute[] newAttributes = new Attribute[attributes.length + 1];
	 System.arraycopy(attributes, 0, newAttributes, 0, attributes.length);
	 attributes = newAttributes;
      }
      else {
	 attributes = new Attribute[1];
      }
      attributes[attributes.length-1] = attribute;
      // The attribute's prefix lookups fall back to this group through its parent.
      attribute.setParent(this);
   }

   /**
    * Returns optional references to other attributeGroup definitions.
    */
   public AttributeGroup[] getAttributeGroups() {
      return attributeGroups;
   }

   /**
    * Sets optional references to other attributeGroup definitions.
    */
   public void setAttributeGroups(AttributeGroup[] attributeGroups) {
      this.attributeGroups = attributeGroups;
   }

   /**
    * Adds optional references to other attributeGroup definitions.
    */
   public void addAttributeGroup(AttributeGroup attributeGroup) {
      if (attributeGroups != null) {
	 AttributeGroup[] newAttributeGroups = new AttributeGroup[attributeGroups.length + 1];
	 System.arraycopy(attributeGroups, 0, newAttributeGroups, 0, attributeGroups.length);
	 attributeGroups = newAttributeGroups;
      }
      else {
	 attributeGroups = new AttributeGroup[1];
      }
      // Unlike addAttribute, this leaves the added group's parent unchanged.
      attributeGroups[attributeGroups.length-1] = attributeGroup;
   }

   /**
    * Returns the referenced AttributeGroup for this AttributeGroup.
    *
    * @return Referenced AttributeGroup object or null if none is set.
    * @see SchemaConstruct#setReferencedConstruct
    */
   public AttributeGroup getReferencedAttributeGroup() {
      // Throws ClassCastException if the referenced construct is not an AttributeGroup.
      return (AttributeGroup)getReferencedConstruct();
   }

   /**
    * Sets the referenced AttributeGroup for this AttributeGroup.
    *
    * @see SchemaConstruct#getReferencedConstruct
    */
   public void setReferencedAttributeGroup(AttributeGroup referenced) {
      setReferencedConstruct(referenced);
   }

   public boolean equals(Object other) {
      if (other == null) {
         return false;
      }

      if (!(other instanceof AttributeGroup)) {
         return false;
      }

      // Equality depends on the name only; an unnamed group equals only itself.
      if (name != null) {
         return name.equals(((AttributeGroup) other).getName());
      } else {
         return this == other;
      }
   }

   public int hashCode() {
      if (hashCode < 0) {
         // The seed differs from Attribute (32) and Member (16), so same-named constructs of
         // different kinds in one hash set tend not to collide.
         if (getName() != null) {
            //hash 'seed' for uniqueness
            hashCode = 64 ^ getName().hashCode();
         } else {
            hashCode = System.identityHashCode(this);
         }
      }
      return hashCode;
   }

   /**
    *  Copies all data from another AttributeGroup object; the arrays are copied shallowly.
    */

   public void copyFrom(SchemaConstruct anotherConstruct) {
      super.copyFrom(anotherConstruct);
      AttributeGroup anotherGroup = (AttributeGroup) anotherConstruct;

      // The arrays are new but the elements are shared. Adding to this copy's arrays leaves the
      // source arrays unchanged, while changing an element affects both.
      if (anotherGroup.attributeGroups != null) {
	 attributeGroups = new AttributeGroup[anotherGroup.attributeGroups.length];
	 System.arraycopy(anotherGroup.attributeGroups, 0, attributeGroups, 0, attributeGroups.length);
      } else {
	 attributeGroups = null;
      }

      if (anotherGroup.attributes != null) {
	 attributes = new Attribute[anotherGroup.attributes.length];
	 System.arraycopy(anotherGroup.attributes, 0, attributes, 0, attributes.length);
      } else {
	 attributes = null;
      }
   }
}
