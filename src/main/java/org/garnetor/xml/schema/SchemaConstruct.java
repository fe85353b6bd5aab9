package org.garnetor.xml.schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Represents the base class for any kind of construct in XML Schema such as
 * attribute, element and type definitions.
 * 
 */
public class SchemaConstruct implements Serializable {
   /**
    * Name of this Schema construct (fully qualified name with URI etc.), may be null.
    */
   protected QName name;

   /**
    * Java name of this Schema construct.
    */
   private String javaName;

   /**
    * Reference to the actual Schema construct. A non-null reference means
    * this Schema construct is actually a reference (&lt;xsd:element ref=.../>,
    * &lt;xsd:attribute ref=.../>).
    */
   protected SchemaConstruct reference;

   /**
    * Type-safe enumeration: the private constructor limits it to these five instances, so compare
    * with ==.
    */
   public static final class ConstructType {
      public static final ConstructType UNKNOWN = new ConstructType();
      public static final ConstructType TYPE = new ConstructType();
      public static final ConstructType MEMBER = new ConstructType();
      public static final ConstructType ATTRIBUTE = new ConstructType();
      public static final ConstructType ATTRGROUP = new ConstructType();
      private ConstructType() {}
   }

   private ConstructType constructType = ConstructType.UNKNOWN;


   protected SchemaConstruct(SchemaConstruct.ConstructType constructType) {
      this.constructType = constructType;
   }

   protected SchemaConstruct(SchemaConstruct.ConstructType constructType, QName name) {
      this.name = name;
      this.constructType = constructType;
   }

   public QName getName() {
      return name;
   }

   public void setName(QName name) {
      this.name = name;
   }

   public String getJavaName() {
      return javaName;
   }

   public void setJavaName(String name) {
      this.javaName = name;
   }

   /**
    * Returns the referenced construct for this construct.
    *
    * @return Referenced construct or null if this is not a reference.
    * @see SchemaConstruct#setReferencedConstruct
    */
   public SchemaConstruct getReferencedConstruct() {
      return reference;
   }

   /**
    * Sets the referenced construct for this construct.
    *
    * @see SchemaConstruct#getReferencedConstruct
    */
   public void setReferencedConstruct(SchemaConstruct referenced) {
      this.reference = referenced;
   }


   /**
    * Annotation with Application Specific Information.
    */
   protected Element appInfo;

   public Element getAppInfo() {
      return appInfo;
   }

   public void setAppInfo(Element info) {
      appInfo = info;
   }

   /**
    * Optional map of facets on this construct. Configure restriction for type.
    */
   private Map facets;

   public Map getFacets() {
      return facets;
   }

   public void setFacets(Map facets) {
      this.facets = facets;
   }

   /** Provides indented output, overridden by subclasses.
    */
   public String toIndentedString(int level, Set alreadyProcessed) {
      // The base class prints nothing; subclasses override it.
      return "";
   }

   public String toIndentedString() {
      // Starts each top-level call with a fresh visited set.
      return toIndentedString(0, new HashSet());
   }

   // --- qname management ---

   public javax.xml.namespace.QName parseQName(String qname) throws SchemaException {
      String prefix, localPart;
      // Splits at the first colon only, so "xsd:string" gives prefix "xsd" and local part
      // "string". No colon gives the empty prefix, which is looked up like any other.
      int colonIndex = qname.indexOf(':');

      if (colonIndex < 0) {
	 prefix = "";
	 localPart = qname;
      }
      else {
	 prefix = qname.substring(0,colonIndex);
	 localPart = qname.substring(colonIndex+1);
      }

      return getQName(prefix, localPart);
   }

   private QName getQName(String prefix, String localPart) throws SchemaException {

      // The nearest scope wins: this construct's own mappings shadow those of every ancestor.
      if (prefixNamespaceMap != null) {
	 String fromHash = (String) prefixNamespaceMap.get(prefix);
	 // A prefix mapped to null is treated as undefined and falls through to the parent.
	 if (fromHash != null) {
		return new QName(fromHash, localPart);
	 }
      }

      if (parent != null) {
	 try {
		return parent.getQName(prefix, localPart);
	 }
	 catch (SchemaException se) {
		// Each level appends "/name[map]" as the error passes through. The message lists the root
		// first and ends with the construct where lookup began.
		throw new SchemaException(se.getMessage() + "/" + getName() + "[" + prefixNamespaceMap + "]");
	 }
      }
      else {
	 throw new SchemaException("Prefix " + prefix + " has not been found in " + getName() + "[" + prefixNamespaceMap + "]");
      }

   }



   SchemaConstruct parent;

   public SchemaConstruct getParent() {
      return parent;
   }

   public void setParent(SchemaConstruct parent) {
      this.parent = parent;
   }

   private Map prefixNamespaceMap;

   public Map getPrefixNamespaceMapping() {
      return prefixNamespaceMap;
   }

   public void setPrefixNamespaceMapping(Map prefixNamespaceMap) {
      this.prefixNamespaceMap = prefixNamespaceMap;
   }

   // --- end of QName management ---

   public ConstructType getConstructType() {
      return constructType;
   }

   public void setConstructType(ConstructType constructType) {
      this.constructType = constructType;
   }

   public Object clone() {
      // The UNKNOWN type is overwritten by copyFrom with the source's type.
      SchemaConstruct ret = new SchemaConstruct(ConstructType.UNKNOWN);
      ret.copyFrom(this);
      return ret;
   }

   /**
    * Shallow copy: reference, appInfo and parent are shared with the source.
    */
   public void copyFrom(SchemaConstruct anotherConstruct) {
      name = anotherConstruct.name;
      reference = anotherConstruct.reference;
      appInfo = anotherConstruct.appInfo;
      constructType = anotherConstruct.constructType;
      javaName = anotherConstruct.javaName;
      parent = anotherConstruct.parent;
      // Merges rather than replaces: keys already present here keep their values. For example,
      // this {a:1} and source {a:2, b:3} give {a:1, b:3}.
      facets = copyMap(anotherConstruct.facets, facets);
      prefixNamespaceMap = copyMap(anotherConstruct.prefixNamespaceMap, prefixNamespaceMap);
   }

   private Map copyMap(Map mapFrom, Map mapTo) {
      if (mapFrom != null) {
	 // An existing map is changed in place, so anyone holding the same map instance sees the
	 // merged entries.
	 if (mapTo != null) {
	    for(Iterator facetIter=mapFrom.entrySet().iterator();facetIter.hasNext();){
		   Map.Entry entry = (Map.Entry)facetIter.next();
		   if (!mapTo.containsKey(entry.getKey())) { // set value only if it is not defined
		     mapTo.put(entry.getKey(),entry.getValue());
		   }
		}
	 }
	 else {
	   // When there is no target map, a new HashMap is made, so the source map is never shared.
	   mapTo = new HashMap();
	   mapTo.putAll(mapFrom);
         }
      }
      return mapTo;
   }

   /**
    * The base class matches nothing; subclasses override it.
    */
   public boolean containsInFirst(String localName) {
      return false;
   }
}
