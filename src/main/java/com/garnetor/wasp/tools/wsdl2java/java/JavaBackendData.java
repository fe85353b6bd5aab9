/*
 * Holds the per-run naming state and helpers that the Java backends share, and is stored in the
 * variables under JAVA_BACKEND_DATA_VARIABLE so backends can find it. init must run before
 * anything else: it captures the compiler, the user's schema-to-Java and namespace-to-package
 * maps, and the target Java version, which picks how XML names become identifiers. The helpers
 * build on each other: getJavaName applies explicit mappings, getClassName and getFullClassName
 * capitalise the name and add a package, and getFName turns a class name into a source path.
 * Anonymous schema types are cloned under made-up names, cached by identity, and may add entries
 * to schema2JavaMapping, so that map changes during a run.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.ConfigWriter;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaBackendData
{
   /**
    * Backends look up this instance in the compiler variables with this key.
    */
   public static final String JAVA_BACKEND_DATA_VARIABLE = "wsdl2java-options";

   /**
    * These names have no namespace and are used for anonymous types that have no named ancestor;
    * getTypeId also returns UNKNOWN for a null type.
    */
   private static final QName UNKNOWN = new QName(null, "Unknown");
   private static final QName UNKNOWN_SEQUENCE = new QName(null, "UnknownSequence");
   private static final QName UNKNOWN_ALL = new QName(null, "UnknownAll");
   private static final QName UNKNOWN_CHOICE = new QName(null, "UnknownChoice");
   private static final QName UNKNOWN_GROUP = new QName(null, "UnknownGroup");

   public ConfigWriter configWriter;

   public boolean generateAllTypes;

   private WSDL2Java compiler;
   /**
    * The map is keyed by object identity, so each distinct unnamed Type object gets exactly one
    * clone.
    */
   public IdentityHashMap clonedTypes;
   public Map schema2JavaMapping;
   public Map schema2JavaExceptionMapping;
   public Map namespace2PackageMapping;

   /**
    * This map is created here and again in init, so calling init clears any earlier entries.
    */
   private Map primitiveFaults2Type = new HashMap();
   private Set strictlyProcessedTypes = new HashSet();

   private org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion javaVersion;
   
   /**
    * Must run before any naming method, since those methods read compiler, the mapping tables and
    * javaVersion.
    */
   public void init(WSDL2Java compiler, Map initialParams)
   {
      this.compiler = compiler;
      configWriter = (ConfigWriter)initialParams.get("config-writer");
      clonedTypes = new IdentityHashMap();
      schema2JavaMapping = compiler.getSchema2JavaMapping();
      schema2JavaExceptionMapping = compiler.getSchema2JavaExceptionMapping();
      namespace2PackageMapping = compiler.getNamespace2PackageMapping();

      primitiveFaults2Type = new HashMap();

      javaVersion = compiler.getTargetJava();
   }

   public String getJavaName(String name)
   {
      return mapXmlNameToJavaIdentifier(name);
   }

   /**
    * Any target version other than the two checked here, null included, falls through to the
    * default mapping.
    */
   private String mapXmlNameToJavaIdentifier(String xmlName) {
      if(javaVersion==org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion.JAVA14)
         return WaspSerializationHelper.mapElementNameForJava14(xmlName);
      else if(javaVersion==org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion.JAVA5)
         return WaspSerializationHelper.mapElementNameForJava5(xmlName);
      else // default
         return WaspSerializationHelper.mapElementName(xmlName);
   }


   /**
    * Only the local part is mapped here; the namespace is ignored, unlike getJavaName(Type), which
    * can add a package.
    */
   public String getJavaName(QName name)
   {
      String ret = name.getLocalPart();
      return mapXmlNameToJavaIdentifier(ret);
   }

   /**
    * For exceptions, an explicit exception mapping wins; otherwise the normal type rules apply.
    */
   public String getJavaName(Type type, boolean isException)
   {
      if (isException) {
         QName name = XMLSchemaUtil.dereferenceType(type).getName();

         if (schema2JavaExceptionMapping != null) {
            String javaName = (String)schema2JavaExceptionMapping.get(name);
            if (javaName != null) return javaName;
         }
      }
      return getJavaName(type);
   }

   /**
    * Lookup order is an explicit schema2JavaMapping entry, then the package mapped to the
    * namespace, then the bare mapped local part; for example, a namespace mapped to "org.example"
    * gives "org.example." plus the mapped local part.
    */
   public String getJavaName(Type type)
   {
      QName name = XMLSchemaUtil.dereferenceType(type).getName();

      if (schema2JavaMapping != null) {
         String javaName = (String)schema2JavaMapping.get(name);
         if (javaName != null) return javaName;
      }

      if (namespace2PackageMapping != null) {
         String packageName = (String)namespace2PackageMapping.
            get(name.getNamespaceURI());

         if (packageName != null) {
            // The dot is added only when the package is non-empty and lacks one, so an empty
            // package gives the bare name.
            if (packageName.length()>0 && !packageName.endsWith(".")) {
               packageName = packageName + ".";
            }
            return packageName +
                   mapXmlNameToJavaIdentifier(name.getLocalPart());
         }
      }

      return mapXmlNameToJavaIdentifier(name.getLocalPart());
   }

   public String getJavaName(Member member)
   {
      member = XMLSchemaUtil.dereferenceMember(member);
      String ret = member.getName().getLocalPart();
      return mapXmlNameToJavaIdentifier(ret);
   }

   /**
    * Dots become path separators; for example, ("org.example.Foo", "Impl") gives
    * org/example/FooImpl.java with a '/' separator.
    */
   public String getFName(String className, String suffix)
   {
      String fname = className.replace('.', File.separatorChar) + suffix +
                     ".java";
      return fname;
   }

   public String getFName(QName ifaceQName, String suffix)
   {
      String className = getFullClassName(ifaceQName);
      String fname = className.replace('.', File.separatorChar) + suffix +
                     ".java";
      return fname;
   }

   /**
    * Same as the other overloads, but with a caller-given file extension instead of ".java".
    */
   public String getFName(QName ifaceQName, String suffix, String fsuffix)
   {
      String className = getFullClassName(ifaceQName);
      String fname = className.replace('.', File.separatorChar) + suffix +
                     "." + fsuffix;
      return fname;
   }

   public String getFName(String fullName)
   {
      return getFName(fullName, "");
   }

   public String getFName(Type type)
   {
      return getFName(type, "");
   }

   public String getFName(Type type, String suffix)
   {
      String className = getFullClassName(type);
      String fname = className.replace('.', File.separatorChar) + suffix +
                     ".java";
      return fname;
   }

   public String getClassName(QName portTypeName)
   {
      return getClassName(portTypeName, "");
   }

   /**
    * Drops any package part and upper-cases the first character; for example, "org.example.quote"
    * with suffix "Impl" gives "QuoteImpl". A name whose only dot is at index 0 keeps that dot, and
    * an empty name throws at charAt(0).
    */
   public String getClassName(QName portTypeName, String suffix)
   {
      String className = getJavaName(portTypeName);
      int p = className.lastIndexOf('.');
      if (p > 0) className = className.substring(p+1);
      className = "" +
         Character.toUpperCase(className.charAt(0)) +
         className.substring(1);
      return className + suffix;
   }

   public String getClassName(String fullClassName, String suffix)
   {
      String className = fullClassName;
      int p = className.lastIndexOf('.');
      if (p > 0) className = className.substring(p+1);
      className = "" +
         Character.toUpperCase(className.charAt(0)) +
         className.substring(1);
      return className + suffix;
   }

   public String getClassName(Type type)
   {
      return getClassName(type, "");
   }

   public String getClassName(Type type, String suffix)
   {
      String className = getJavaName(type);
      int p = className.lastIndexOf('.');
      if (p > 0) className = className.substring(p+1);
      className = "" +
         Character.toUpperCase(className.charAt(0)) +
         className.substring(1);
      return className + suffix;
   }

   public String getFullClassName(QName portTypeName)
   {
      return getFullClassName(portTypeName, "");
   }

   /**
    * Keeps any package prefix, capitalises the simple name, then puts the interfaces package in
    * front whenever it is set, even if the name already has a package; for example, "stockQuote"
    * with package "gen" gives "gen.StockQuote".
    */
   public String getFullClassName(QName portTypeName, String suffix)
   {
      String className = getJavaName(portTypeName);

      int p = className.lastIndexOf('.');
      String pre = "";
      if (p > 0) {
         pre = className.substring(0, p+1);
         className = className.substring(p+1);
      }
      className = pre + Character.toUpperCase(className.charAt(0)) +
                  className.substring(1);

      String packageName = compiler.getIfacesPackage();
      if (packageName != null)
         className = packageName + "." + className;

      return className + suffix;
   }

   public String getFullClassName(Type type)
   {
      return getFullClassName(type, "");
   }

   public String getFullExceptionName(Type type)
   {
     return getFullClassName(type, "", true);
   }

   public String getFullClassName(Type type, String suffix)
   {
      return getFullClassName(type, suffix, false);
   }

   /**
    * The types package falls back to the interfaces package, and it is added only when the name
    * has no dot, so a name that is already qualified through a mapping stays as it is.
    */
   public String getFullClassName(Type type, String suffix, boolean isException)
   {
      String className = getJavaName(type, isException);

      int p = className.lastIndexOf('.');
      String pre = "";
      if (p > 0) {
         pre = className.substring(0, p+1);
         className = className.substring(p+1);
      }
      className = pre + Character.toUpperCase(className.charAt(0)) +
                  className.substring(1);

      String packageName = compiler.getTypesPackage();
      if (packageName == null) packageName = compiler.getIfacesPackage();

      if (packageName != null && className.indexOf('.') < 0)
         className = packageName + "." + className;

      return className + suffix;
   }

   /**
    * Returns null when the full class name has no package part.
    */
   public String getPackage(QName ifaceName)
   {
      String className = getFullClassName(ifaceName);
      int p = className.lastIndexOf('.');
      if (p < 0) return null;
      return className.substring(0, p);
   }

   public String getPackage(String className)
   {
      int p = className.lastIndexOf('.');
      if (p < 0) return null;
      return className.substring(0, p);
   }

   public String getPackage(Type type)
   {
      String className = getFullClassName(type);
      int p = className.lastIndexOf('.');
      if (p < 0) return null;
      return className.substring(0, p);
   }

   public String getJavaTypeName(String typeName)
   {
      return typeName;
   }

   public String getJavaMemberName(String typeName)
   {
      return typeName;
   }

   /**
    * Only double quotes and backslashes get a leading backslash; every other character, line
    * breaks included, is copied as is. For example, a"b is written as "a\"b" with the outer quotes
    * added.
    */
   public void writeJavaString(StringBuffer to, String what)
   {
      to.append("\"");
      int l = what.length();
      for (int i=0; i<l; i++)
      {
         switch (what.charAt(i)) {
            case '"':
            case '\\':
               to.append("\\");
               break;
         }
         to.append(what.charAt(i));
      }
      to.append("\"");
   }

   /**
    * The phase runs on a clone that carries a made-up name for anonymous types, and the Java name
    * it sets is then copied back to the original, so later lookups on the original see it.
    */
   public boolean processReferencedConstruct(Type refConstructType,
                                             String phase,
                                             WSDL2JavaData data)
      throws WSDL2JavaException
   {
      Type origType = refConstructType;

      refConstructType = cloneType(refConstructType);
      boolean ret = compiler.processType(phase, refConstructType, data);
      copyTypeInfo(refConstructType, origType);

      return ret;
   }

   public Type cloneType(Type type)
   {
      return cloneType(type, false);
   }

   /**
    * Named types are returned as they are; only unnamed types are cloned.
    */
   public Type cloneType(Type type, boolean isException)
   {
      if (type.getName() != null) return type;
      return cloneUnnamedType(type, isException);
   }

   private Type cloneUnnamedType(Type type, boolean isException)
   {
      // Returning the cached clone gives the same object and name on repeated calls for one
      // anonymous type.
      if (clonedTypes.containsKey(type)) return (Type)clonedTypes.get(type);

      QName typeName = null;
      // Walk up to the nearest named ancestor; its name is the base for the new name.
      SchemaConstruct parent = type.getParent();
      while (typeName == null && parent != null) {
         typeName = parent.getName();
         if (typeName == null) parent = parent.getParent();
      }
      QName origTypeName = typeName;
      // kinds: 35 sequence, 36 group, 37 all, 38 choice
      if (typeName == null) {
         // With no named ancestor, the clone gets a fixed placeholder chosen by the type's kind.
         switch (type.getKind()) {
            case Type.KIND_SEQUENCE:
               typeName = UNKNOWN_SEQUENCE;
               break;
            case Type.KIND_ALL:
               typeName = UNKNOWN_ALL;
               break;
            case Type.KIND_CHOICE:
               typeName = UNKNOWN_CHOICE;
               break;
            case Type.KIND_GROUP:
               typeName = UNKNOWN_GROUP;
               break;
            default:
               typeName = UNKNOWN;
         }
      }
      else {
         // When the type sits directly under a named member, it takes the member's name unchanged;
         // otherwise the kind is appended, so an anonymous sequence under the ancestor "Order"
         // becomes "OrderSequence". Other kinds keep the ancestor's name.
         if (parent.getConstructType() == SchemaConstruct.ConstructType.MEMBER
             && parent == type.getParent()) {
            // Do not change the name
         }
         else {
            switch (type.getKind()) {
               case Type.KIND_SEQUENCE:
                  typeName = new QName(typeName.getNamespaceURI(),
                     typeName.getLocalPart() + "Sequence");
                  break;
               case Type.KIND_ALL:
                  typeName = new QName(typeName.getNamespaceURI(),
                     typeName.getLocalPart() + "All");
                  break;
               case Type.KIND_CHOICE:
                  typeName = new QName(typeName.getNamespaceURI(),
                     typeName.getLocalPart() + "Choice");
                  break;
               case Type.KIND_GROUP:
                  typeName = new QName(typeName.getNamespaceURI(),
                     typeName.getLocalPart() + "Group");
                  break;
            }
         }
      }

      // The ancestor's original name is looked up in the exception or the regular mapping,
      // depending on isException.
      Map lookupMap = isException?schema2JavaExceptionMapping:schema2JavaMapping;
      String mapsTo = (String) lookupMap.get(origTypeName);

      // An explicit mapping for the ancestor is copied to the new name with the same suffix,
      // unless that name is already mapped; the result always goes into schema2JavaMapping, even
      // for exceptions.
      if (mapsTo != null && schema2JavaMapping.get(typeName) == null) {
         // Do not change the name
         if (parent.getConstructType() == SchemaConstruct.ConstructType.MEMBER
             && parent == type.getParent()) {
            schema2JavaMapping.put(typeName, mapsTo);
         }
         else {
            switch (type.getKind()) {
               case Type.KIND_SEQUENCE:
                  schema2JavaMapping.put(typeName, mapsTo+"Sequence");
                  break;
               case Type.KIND_ALL:
                  schema2JavaMapping.put(typeName, mapsTo+"All");
                  break;
               case Type.KIND_CHOICE:
                  schema2JavaMapping.put(typeName, mapsTo+"Choice");
                  break;
               case Type.KIND_GROUP:
                  schema2JavaMapping.put(typeName, mapsTo+"Group");
                  break;
            }
         }
      }

      // The clone gets the new name and is cached against the original object.
      Type clonedType = (Type)type.clone();
      clonedType.setName(typeName);
      clonedTypes.put(type, clonedType);
      return clonedType;
   }

   /**
    * Counts choice kinds along the base-type chain, the type itself included, and writes numbered
    * disc/val pairs from highest to lowest. The type's own choice adds an unnumbered pair to the
    * constructor only. For example, a choice whose base is a choice gives constructorArgs "int
    * disc1, Object val1, int disc, Object val", superArgs "disc1, val1", and returns 1.
    */
   public int getChoicableConstructorParameters(Type type,
                                                StringBuffer constructorArgs,
                                                StringBuffer superArgs)
   {
      boolean choicableClass = type.getKind() == Type.KIND_CHOICE;
      int choicesNum = 0;

      while (type != null) {
         if (type.getKind() == Type.KIND_CHOICE) choicesNum++;
         type = type.getBaseType();
      }
      // When there are no choices the buffers are left untouched.
      if (choicesNum == 0) return 0;

      if (choicableClass) choicesNum--;

      for (int i=choicesNum; i>0; i--) {
         constructorArgs.append("int disc"+i+", Object val"+i);
         superArgs.append("disc"+i+", val"+i);
         if (i>1) {
            constructorArgs.append(", ");
            superArgs.append(", ");
         }
      }
      if (choicableClass) {
         if (choicesNum>0) constructorArgs.append(", ");
         constructorArgs.append("int disc, Object val");
      }

      return choicesNum;
   }

   /**
    * Runs the "java-type" phase on the base type in its own scope and reads back "java-type-name";
    * the result is null when there is no base type or no backend sets the name.
    */
   public String getBaseClassName(Type type, WSDL2JavaData cdata)
      throws WSDL2JavaException
   {
      String parentClass = null;
      if (type.getBaseType() != null) {
         // resolve the Java type name of the base type
         cdata.variables.enter();
         cdata.variables.defineVariable("java-type-name", null);
         compiler.processType("java-type",
                              type.getBaseType(), cdata);
         parentClass = (String)cdata.variables.getVariable("java-type-name");
         cdata.variables.leave();
      }
      return parentClass;
   }

   /**
    * Only the Java name is copied between the types.
    */
   public void copyTypeInfo(Type srcType, Type destType)
   {
      destType.setJavaName(srcType.getJavaName());
   }

   /**
    * Order of preference: the referenced construct's name, the type's Java type name under the
    * "java-type-name" namespace, the type's own name, the Java type name again, and finally a name
    * built from the object's identity hash.
    */
   public QName getTypeId(Type type)
   {
      if (type == null) return UNKNOWN;

      if (type.getReferencedConstruct() != null) {
         QName name = type.getReferencedConstruct().getName();
         if (name != null) return name;

         String javaName = type.getJavaTypeName();
         if (javaName != null)
            return new QName("java-type-name", javaName);
      }

      QName name = type.getName();
      if (name != null) return name;
      String javaName = type.getJavaTypeName();
      if (javaName != null)
         return new QName("java-type-name", javaName);
      return new QName("<type@" + System.identityHashCode(type) + ">");
   }

   /**
    * The live map is returned, so callers share and change the same instance.
    */
   public Map getPrimitiveFaults2TypeMap()
   {
      return primitiveFaults2Type;
   }

   /**
    * The live set is returned; it is filled by callers and never written to here.
    */
   public Set getStrictlyProcessedTypes()
   {
      return strictlyProcessedTypes;
   }

}
