/*
 * Holds an in-memory tree of class entries, each with field and method entries, methods with
 * parameter entries, and any of these carrying key/value attribute entries, and turns that tree
 * into DOM elements. Serialization starts at createElement, which builds an "attributes" element
 * and asks each ClassImpl to build its own child, which in turn asks its attributes, fields,
 * methods and parameters. Names and attribute keys go through checkCreateAndSet, which throws
 * DeploymentException when the value is null or empty. The inner types are non-static, so each
 * entry made by newClass, newField and the like belongs to one enclosing AttributesImpl.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixretia.wasp.dd.Attributes;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributesImpl extends DeploymentPartDImpl implements Attributes {

   /**
    * Output order of class elements follows this list's order; duplicates are kept and each is
    * written.
    */
   private List classes = new ArrayList();

   /** The attributes element the descriptor was read from; written back as it is. */
   private Element element;

   public AttributesImpl(DeploymentDescriptor dd) {
      super(dd);
   }

   public Element getElement() {
      return element;
   }

   public void setElement(Element element) {
      this.element = element;
   }

   /**
    * Returns a new array each time, so changing the array does not change the stored list.
    */
   public Attributes.Class[] getClasses() {
      return (Attributes.Class[])classes.toArray(new Attributes.Class[classes.size()]);
   }

   /**
    * Wraps the array in a new ArrayList because the Arrays.asList view is fixed-size and a later
    * addClass would fail on it; a null array throws NullPointerException.
    */
   public void setClasses(Attributes.Class[] classes) {
      this.classes = new ArrayList(Arrays.asList(classes));
   }

   public void addClass(Attributes.Class clazz) {
      classes.add(clazz);
   }

   /**
    * The new entry is not added to this object; the caller must pass it to addClass for it to be
    * serialized.
    */
   public Attributes.Class newClass() {
      return new ClassImpl();
   }

   /**
    * Builds a new element instead of returning the stored one, and does not attach it to parent,
    * which only supplies the owner document; every stored class must be a ClassImpl or the cast
    * throws ClassCastException.
    */
   public Element createElement(Element parent) throws DeploymentException {
      Element element = parent.getOwnerDocument().createElement("attributes");

      for (int i = 0; i < classes.size(); i++) {
         Attributes.Class aClass = (Attributes.Class)classes.get(i);
         element.appendChild(((ClassImpl)aClass).createElement(element));
      }

      return element;
   }

   /**
    * The check runs before any element is created, so a missing value produces no partial element.
    */
   private static Element checkCreateAndSet(String attributeValue, String elementName, String attributeName, Element parent) throws DeploymentException {
      checkAttribute(elementName, attributeName, attributeValue, parent);

      Element element = parent.getOwnerDocument().createElement(elementName);
      element.setAttribute(attributeName, attributeValue);

      return element;
   }

   /**
    * Prepends each ancestor name while walking up getParentNode, so the path covers only the nodes
    * attached so far; a class with no name gives "attributes/class@name".
    */
   private static void checkAttribute(String elementName, String attributeName, String attributeValue, Element parent) throws DeploymentException {

      // build the full path of the attribute for the error message
      String fullAttributeName = elementName + "@" + attributeName;
      Node parentNode = parent;
      while (parentNode != null) {
         fullAttributeName = parentNode.getNodeName() + "/" + fullAttributeName;
         parentNode = parentNode.getParentNode();
      }

      // An empty string is rejected the same way as null.
      if (attributeValue == null || attributeValue.length() == 0) {
         throw new DeploymentException("The required attribute '" + fullAttributeName + "' is missing or empty!");
      }

   }

   /**
    * Extends hasAttributes, so a class element can carry its own attribute children besides fields
    * and methods.
    */
   public class ClassImpl extends hasAttributes implements Attributes.Class {

      List methods = new ArrayList();
      List fields = new ArrayList();
      String name;

      public ClassImpl() {
         super();
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Attributes.Class.Field[] getFields() {
         return (Attributes.Class.Field[])fields.toArray(new Attributes.Class.Field[fields.size()]);
      }

      public void setFields(Attributes.Class.Field[] fields) {
         this.fields = new ArrayList(Arrays.asList(fields));
      }

      public void addField(Attributes.Class.Field field) {
         fields.add(field);
      }

      public Attributes.Class.Field newField() {
         return new FieldImpl();
      }

      public Attributes.Class.Method[] getMethods() {
         return (Attributes.Class.Method[])methods.toArray(new Attributes.Class.Method[methods.size()]);
      }

      public void setMethods(Attributes.Class.Method[] methods) {
         this.methods = new ArrayList(Arrays.asList(methods));
      }

      public void addMethod(Attributes.Class.Method method) {
         methods.add(method);
      }

      public Attributes.Class.Method newMethod() {
         return new MethodImpl();
      }

      /**
       * Writes children in a fixed order: attributes first, then fields, then methods. Because
       * this element is appended to its parent only after this returns, a method missing its name
       * reports the path "class/method@name".
       */
      private Element createElement(Element parent) throws DeploymentException {
         String name = getName();

         Element element = AttributesImpl.checkCreateAndSet(name, "class", "name", parent);

         serializeAttributes(element);

         Attributes.Class.Field[] fields = getFields();

         for (int j = 0; j < fields.length; j++) {
            Attributes.Class.Field field = fields[j];
            element.appendChild(((FieldImpl)field).createElement(element));
         }

         Attributes.Class.Method[] methods = getMethods();

         for (int j = 0; j < methods.length; j++) {
            Attributes.Class.Method method = methods[j];
            element.appendChild(((MethodImpl)method).createElement(element));
         }

         return element;
      }

      /**
       * Nested inside ClassImpl, so each method entry belongs to one enclosing class entry.
       */
      public class MethodImpl extends hasAttributes implements Attributes.Class.Method {

         List parameters = new ArrayList();
         String name;

         public MethodImpl() {
            super();
         }

         public String getName() {
            return name;
         }

         public void setName(String name) {
            this.name = name;
         }

         public Attributes.Class.Method.Parameter[] getParameters() {
            return (Attributes.Class.Method.Parameter[])parameters.toArray(new Attributes.Class.Method.Parameter[parameters.size()]);
         }

         public void setParameters(Attributes.Class.Method.Parameter[] parameters) {
            this.parameters = new ArrayList(Arrays.asList(parameters));
         }

         public void addParameter(Attributes.Class.Method.Parameter parameter) {
            parameters.add(parameter);
         }

         public Attributes.Class.Method.Parameter newParameter() {
            return new ParameterImpl();
         }

         /**
          * Writes the method's attributes before its parameters; each parameter must be a
          * ParameterImpl or the cast throws ClassCastException.
          */
         private Element createElement(Element parent) throws DeploymentException {
            String name = getName();

            Element element = AttributesImpl.checkCreateAndSet(name, "method", "name", parent);

            serializeAttributes(element);

            Attributes.Class.Method.Parameter[] parameters = getParameters();

            for (int i = 0; i < parameters.length; i++) {
               Attributes.Class.Method.Parameter parameter = parameters[i];
               element.appendChild(((ParameterImpl)parameter).createElement(element));
            }

            return element;
         }

         /**
          * Identified by position number rather than by name, so no required-attribute check
          * applies.
          */
         public class ParameterImpl extends hasAttributes implements Attributes.Class.Method.Parameter {
            int number;

            public ParameterImpl() {
               super();
            }

            public int getNumber() {
               return number;
            }

            public void setNumber(int number) {
               this.number = number;
            }

            /**
             * The number is written without validation; an entry whose number was never set is
             * written as "0".
             */
            private Element createElement(Element parent) throws DeploymentException {
               int number = getNumber();

               Element element = parent.getOwnerDocument().createElement("parameter");

               element.setAttribute("number", Integer.toString(number));

               serializeAttributes(element);

               return element;
            }
         }
      }

      /**
       * Carries only a name plus attributes; it has no child entries of its own.
       */
      public class FieldImpl extends hasAttributes implements Attributes.Class.Field {
         String name;

         public FieldImpl() {
            super();
         }

         public String getName() {
            return name;
         }

         public void setName(String name) {
            this.name = name;
         }

         private Element createElement(Element parent) throws DeploymentException {
            String name = getName();

            Element element = AttributesImpl.checkCreateAndSet(name, "field", "name", parent);

            serializeAttributes(element);

            return element;
         }
      }
   }

   /**
    * A key/value pair attached to a class, field, method or parameter entry.
    */
   public class AttributeImpl implements Attributes.Class.Attribute {
      String key;
      String value;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }

      /**
       * The key is required, but the value attribute is simply left out when null, so a key-only
       * entry is valid.
       */
      private Element createElement(Element parent) throws DeploymentException {
         String key = getKey();

         Element element = checkCreateAndSet(key, "attribute", "key", parent);

         String value = getValue();
         if (value != null) {
            element.setAttribute("value", value);
         }

         return element;
      }
   }

   /**
    * Shared base giving every class, field, method and parameter entry its own list of attribute
    * entries.
    */
   private abstract class hasAttributes {
      private List attributes = new ArrayList();

      public Attributes.Class.Attribute newAttribute() {
         return new AttributeImpl();
      }

      public Attributes.Class.Attribute[] getAttributes() {
         return (Attributes.Class.Attribute[])attributes.toArray(new Attributes.Class.Attribute[attributes.size()]);
      }

      public void setAttributes(Attributes.Class.Attribute[] attributes) {
         // Copies into a new ArrayList so later addAttribute calls work on a growable list.
         this.attributes = new ArrayList(Arrays.asList(attributes));
      }

      public void addAttribute(Attributes.Class.Attribute attribute) {
         attributes.add(attribute);
      }

      /**
       * Appends one attribute element per entry in list order; each entry must be an AttributeImpl
       * or the cast throws ClassCastException.
       */
      void serializeAttributes(Element element) throws DeploymentException {
         for (int i = 0; i < attributes.size(); i++) {
            Attributes.Class.Attribute attribute = (Attributes.Class.Attribute)attributes.get(i);
            element.appendChild(((AttributeImpl)attribute).createElement(element));
         }
      }

   }
}
