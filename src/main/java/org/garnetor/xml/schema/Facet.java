/*
 * Represents XML Schema restriction facets as name/value pairs, with one nested subclass per facet
 * kind that supplies its element name. writeAsXML writes an element in the XML Schema namespace
 * with a value attribute, then calls a hook for extra attributes before closing the element.
 * FixableFacet uses the hook to add fixed="true", and Enumeration uses it to add a Java field
 * mapping. Construction rejects a null name or value with SchemaException, and value is checked
 * first.
 */
package org.garnetor.xml.schema;

import java.io.IOException;

import org.garnetor.xml.TokenWriter;

/**
 * A facet of a restriction in XML Schema.
 */
public abstract class Facet {
   protected final String name;
   protected final String value;

   protected Facet(String name, String value) throws SchemaException {
      //if there isn't value, Schema is recognized as invalid
      if (value == null) throw new SchemaException("value must be specified when using facet " + name);
      if (name == null) throw new SchemaException("name must be specified when creating facet");
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   public String toString() {
      return "facet " + name + ", value: " + value;
   }

   /**
    * Hash and equality use only name and value, so the fixed flag and an enumeration's javaName
    * make no difference; for example, two Enumeration facets with value "red" but different Java
    * names are equal.
    */
   public int hashCode() {
      return name.hashCode() + value.hashCode();
   }

   public boolean equals(Object obj) {
      Facet f = (Facet) obj;
      return name.equals(f.name) && value.equals(f.value);
   }

   /**
    * Being final fixes the order: enter the element, write value, call the subclass hook, then
    * leave. Anything the hook writes therefore lands inside this element, after value.
    */
   public final void writeAsXML(TokenWriter writer) throws IOException {
      writer.enter("http://www.w3.org/2001/XMLSchema", name);
      writer.writeAttribute(null, "value", value);
      writeInnerXMLContent(writer);
      writer.leave();
   }

   protected void writeInnerXMLContent(TokenWriter writer) throws IOException {
   }

   //Abstract classes describing facets.

   //This abstract class is extended by facets that may be marked as fixed.
   public abstract static class FixableFacet extends Facet {
      protected final boolean fixed;

      protected FixableFacet(String name, String value, boolean fixed) throws SchemaException {
         super(name, value);
         this.fixed = fixed;
      }

      public boolean isFixed() {
         return fixed;
      }

      public String toString() {
         return super.toString() + ", fixed: " + fixed;
      }

      /**
       * Final here, so no fixable facet can add further content; fixed is written only when true,
       * and false is simply omitted.
       */
      protected final void writeInnerXMLContent(TokenWriter writer) throws IOException {
         if (fixed) writer.writeAttribute(null, "fixed", "true");
      }

      protected void writeInnerXMLContent2(TokenWriter writer) throws IOException {
      }
   }

   //Concrete facet classes.

   public static class MinExclusive extends FixableFacet {
      /**
       * Each NAME is the local element name written by writeAsXML and reported in the
       * constructor's error message.
       */
      public static final String NAME = "minExclusive";

      public MinExclusive(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class MinInclusive extends Facet.FixableFacet {
      public static final String NAME = "minInclusive";

      public MinInclusive(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class MaxExclusive extends FixableFacet {
      public static final String NAME = "maxExclusive";

      public MaxExclusive(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class MaxInclusive extends FixableFacet {
      public static final String NAME = "maxInclusive";

      public MaxInclusive(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class TotalDigits extends FixableFacet {
      public static final String NAME = "totalDigits";

      public TotalDigits(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class FractionDigits extends FixableFacet {
      public static final String NAME = "fractionDigits";

      public FractionDigits(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class Length extends FixableFacet {
      public static final String NAME = "length";

      public Length(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class MinLength extends FixableFacet {
      public static final String NAME = "minLength";

      public MinLength(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class MaxLength extends FixableFacet {
      public static final String NAME = "maxLength";

      public MaxLength(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class Enumeration extends Facet {
      public static final String NAME = "enumeration";
      private String javaName;

      /**
       * Unlike name and value, javaName stays mutable through setJavaName and is not checked for
       * null.
       */
      public Enumeration(String value, String javaName) throws SchemaException {
         super(NAME, value);
         this.javaName = javaName;
      }

      protected void writeInnerXMLContent(TokenWriter writer) throws IOException {
         // The mapping attribute is written only when the Java name differs from the value: value
         // "red" with javaName "RED" writes java-field="RED", while "red" with "red" writes
         // nothing extra.
         if (!value.equals(javaName))
            writer.writeAttribute("http://ixretia.com/mapping/", "java-field", javaName);
      }

      public String getJavaName() {
         return javaName;
      }

      public String toString() {
         return "facet enumeration, value: " + value + ", javaName: " + javaName;
      }

      public void setJavaName(String javaName) {
         this.javaName = javaName;
      }
   }

   public static class WhiteSpace extends FixableFacet {
      public static final String NAME = "whiteSpace";

      public WhiteSpace(String value, boolean fixed) throws SchemaException {
         super(NAME, value, fixed);
      }
   }

   public static class Pattern extends Facet {
      public static final String NAME = "pattern";

      /**
       * Pattern extends Facet directly, so it has no fixed flag and writes only its value
       * attribute.
       */
      public Pattern(String value) throws SchemaException {
         super(NAME, value);
      }

   }
}
