/*
 * Models a member within a content model: a repeatable construct of kind MEMBER with a type, a
 * nillable flag, an optional reference to another member, a substitution group head and a map of
 * substitution elements. Equality and hashing go by name as in Attribute, with a cached hash that
 * setName clears. containsInFirst answers whether a local name can begin this member by following
 * the reference, then matching the member's own name, then matching substitution element names.
 */
package org.garnetor.xml.schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Represents the internal structure of any attribute or element (attribute or
 * element declarations within element(s).
 * 
 */
public class Member extends RepeatableSchemaConstruct implements Serializable, Cloneable {
   //caching hashcode for performance reasons
   private int hashCode = -1;

   private Type memberType;

   public Type getType() {
      return memberType;
   }

   public void setType(Type memberType) {
      this.memberType = memberType;
   }

   public Member getReferredMember() {
      // Throws ClassCastException if the referenced construct is not a Member.
      return (Member)getReferencedConstruct();
 }

   public void setReferredMember(Member referredTo) {
	  setReferencedConstruct(referredTo);
   }

   public boolean isReference() {
	  // Any referenced construct makes this a reference, even if the member also has a name or
	  // type.
	  return getReferencedConstruct() != null;
   }

   /**
    * One field backs both the nullable and the nillable accessor pairs.
    */
   private boolean nullable = false;

   public boolean isNullable() {
      return nullable;
   }

   public void setNullable(boolean nullable) {
      this.nullable = nullable;
   }

   //synonym for isNullable(), named after the XML Schema 'nillable' attribute
   public boolean isNillable() {
      return nullable;
   }

   public void setNillable(boolean nullable) {
      this.nullable = nullable;
   }

   private Member substitutionGroup;
   private Map substitutionElements;

   public Member getSubstitutionGroup() {
      return substitutionGroup;
   }

   public void setSubstitutionGroup(Member substitutionGroup) {
      this.substitutionGroup = substitutionGroup;
   }

   public Map getSubstitutionElements() {
      // The map is created on first request so callers can add entries to it directly. It then
      // exists but is empty, so isSubstitutable stays false until an entry is added.
      if (substitutionElements == null)
         substitutionElements = new HashMap();
      return substitutionElements;
   }

   public boolean isSubstitutable() {
      // Reads the field directly so it does not create the map as a side effect.
      return substitutionElements != null && substitutionElements.size() > 0;
   }

   public Member() {
      super(ConstructType.MEMBER);
   }

   public Member(QName name) {
      super(ConstructType.MEMBER, name);
   }

   public Member(QName name, Type memberType) {
      super(ConstructType.MEMBER, name);
      this.memberType = memberType;
   }

   public Member(QName name, Type memberType, boolean nillable) {
      super(ConstructType.MEMBER, name);
      this.memberType = memberType;
      this.setNillable(nillable);
   }

   public Member(QName name, Type memberType, int minOccurs, int maxOccurs, boolean nullable) {
      super(ConstructType.MEMBER, name);
      this.memberType = memberType;
      // minOccurs and maxOccurs are inherited fields, assigned here without checking their range
      // or order.
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
      this.nullable = nullable;
   }

   public Member(QName name, Member referredTo) {
      super(ConstructType.MEMBER, name);
	  // A referring member keeps its own name but has no type of its own; that lives on the
	  // referenced construct.
	  setReferencedConstruct(referredTo);
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Member[name=");
      buffer.append(name != null ? name.toString() : "<uknown>");
      if (memberType != null) {
         buffer.append(" type=");
         buffer.append(memberType);
      }
      if (reference != null) {
         buffer.append(" ref=");
         // Only the referenced construct's name is printed, so toString never recurses into the
         // reference.
         buffer.append(reference.getName());
      }
      buffer.append("]");
      return buffer.toString();
   }

   public String toIndentedString(int level, Set alreadyProcessed) {
      StringBuffer ret = new StringBuffer();
      for (int i = 0; i < level; i++) ret.append(' ');
      ret.append("Member[ ");
      if (name != null) {
         ret.append("name=");
         ret.append(name);
      }
      ret.append(" occurs=");
      // Occurrences are printed as "min,max", for example "occurs=0,1".
      ret.append(minOccurs);
      ret.append(',');
      ret.append(maxOccurs);
      // Registers this member in the set shared with the nested type and reference calls.
      alreadyProcessed.add(this);
      if (memberType != null) {
         ret.append(" type=\n");
         ret.append(memberType.toIndentedString(level + 4, alreadyProcessed));
      }
      if (getReferencedConstruct() != null ) {
         ret.append(" ref=\n");
         ret.append(getReferencedConstruct().toIndentedString(level + 4, alreadyProcessed));
      }
      ret.append("]");
      return ret.toString();
   }

   public boolean equals(Object other) {
      if (other == null) {
         return false;
      }

      if (!(other instanceof Member)) {
         return false;
      }

      if (name != null) {
         // A named member equals any Member with the same QName, whatever its type, occurrences or
         // nillable flag.
         return name.equals(((Member) other).getName());
      } else {
         return this == other;
      }
   }

   public int hashCode() {
      if (hashCode < 0) {
         if (getName() != null) {
            //hash 'seed' for uniqueness
            hashCode = 16 ^ getName().hashCode();
         } else {
            hashCode = System.identityHashCode(this);
         }
      }
      return hashCode;
   }

   public void setName(QName name) {
      super.setName(name);
      hashCode = -1;
   }


   // java.lang.Cloneable interface

   public Object clone() {
      Member m = new Member();
      m.copyFrom(this);
      return m;
   }

   public void copyFrom(SchemaConstruct anotherConstruct) {
      super.copyFrom(anotherConstruct);
      Member anotherMember = (Member) anotherConstruct;
      setNillable(anotherMember.isNillable());
      // setName is used so the copy's cached hash is reset, not just its name field.
      setName(anotherMember.getName());
	  appInfo = anotherMember.appInfo;
      // Type and substitution group head are shared with the source, unlike Attribute, which
      // clones its type.
      memberType = anotherMember.memberType;
      substitutionGroup = anotherMember.substitutionGroup;
      if(anotherMember.substitutionElements != null){
         // The substitution map is copied into a new HashMap, so entries added to the copy's map
         // do not reach the source.
         substitutionElements = new HashMap(anotherMember.substitutionElements);
      }else
         substitutionElements = null;
   }

   public boolean containsInFirst(String localName) {
      // A null name asks whether the member may be absent: true only when minOccurs is 0.
      if(localName==null){
         return minOccurs==0;
      }
      // A reference delegates entirely, so the referring member's own name and substitutions are
      // not consulted.
      if(reference!=null)
         return reference.containsInFirst(localName);
      if (!(name==null) && localName.equals(name.getLocalPart()))
         return true;
      if(isSubstitutable()){
         // Only local parts are compared, with the namespace ignored; for example, a key
         // {ns}special matches "special".
         Iterator i = substitutionElements.keySet().iterator();
         QName name=null;
         while(i.hasNext()){
            name=(QName)i.next();
  	         if(localName.equals(name.getLocalPart()))
                return true;
         }
      }
      return false;
   }
}
