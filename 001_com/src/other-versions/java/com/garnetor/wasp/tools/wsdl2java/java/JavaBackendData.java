/*
 * Derives the Java names a WSDL-to-Java generator emits for schema constructs: identifiers, simple
 * and qualified class names, packages and source file paths. It uses the compiler's schema-to-Java
 * and namespace-to-package maps and its interface and types packages. `init` must run before any
 * other call, because the name methods read the compiler and maps it stores. Anonymous schema
 * types are cloned and named after their nearest named ancestor, and the clones are cached by
 * identity. `processReferencedConstruct` runs a compiler phase on such a clone and copies the
 * resulting Java name back to the original. Helpers also build constructor argument lists for
 * choice hierarchies and write Java string literals.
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

public class JavaBackendData {
    public static final String JAVA_BACKEND_DATA_VARIABLE = "wsdl2java-options";

    /**
     * Fallback names with no namespace. `cloneUnnamedType` picks one by construct kind when no
     * named ancestor exists, and `getTypeId` returns `UNKNOWN` for a null type.
     */
    private static final QName UNKNOWN = new QName(null, "Unknown");
    private static final QName UNKNOWN_SEQUENCE = new QName(null, "UnknownSequence");
    private static final QName UNKNOWN_ALL = new QName(null, "UnknownAll");
    private static final QName UNKNOWN_CHOICE = new QName(null, "UnknownChoice");
    private static final QName UNKNOWN_GROUP = new QName(null, "UnknownGroup");

    private WSDL2Java compiler;
    public ConfigWriter configWriter;
    public boolean generateAllTypes;
    /**
     * Cache keyed by object identity from an anonymous type to its named clone, so cloning the
     * same object twice yields the same clone; `init` replaces it with an empty cache.
     */
    public IdentityHashMap clonedTypes;
    /**
     * Maps a schema QName to a Java class name and is taken from the compiler in `init`.
     * `cloneUnnamedType` adds derived entries to it, and `getJavaName(Type)` gives it the highest
     * priority.
     */
    public Map schema2JavaMapping;
    public Map namespace2PackageMapping;

    /**
     * Exposed through `getPrimitiveFaults2TypeMap`; `init` creates a fresh map, so a reference
     * obtained before `init` no longer sees later changes.
     */
    private Map primitiveFaults2Type = new HashMap();
    /**
     * Not cleared by `init`, so its contents outlast repeated initialisation of the same instance.
     */
    private Set strictlyProcessedTypes = new HashSet();

    /**
     * Init function initializes data provider. It should init all data, which don't
     * depend on processed type - like processing options, config map, etc.
     *
     * @param compiler program of compiler.
     * @param initialParams map of initial parameters.
     */
    public void init(WSDL2Java compiler, Map initialParams) {
        this.compiler = compiler;
        // The `config-writer` entry is cast without a check, so a value of another type fails here
        // with a `ClassCastException`.
        this.configWriter = (ConfigWriter)initialParams.get("config-writer");

        this.clonedTypes = new IdentityHashMap();

        this.schema2JavaMapping = compiler.getSchema2JavaMapping();
        this.namespace2PackageMapping = compiler.getNamespace2PackageMapping();

        this.primitiveFaults2Type = new HashMap();
    }

    public String getJavaName(String name) {
        return WaspSerializationHelper.mapElementName(name);
    }

    public String getJavaName(QName name) {
        String ret = name.getLocalPart();
        return WaspSerializationHelper.mapElementName(ret);
    }

    public String getJavaName(Type type) {
        // Resolution order: an explicit mapping for the dereferenced type's QName, then a
        // namespace package prefix, then the mapped local part alone.
        QName name = ((SchemaConstruct)XMLSchemaUtil.dereferenceType(type)).getName();
        if (schema2JavaMapping != null) {
            String javaName = (String)schema2JavaMapping.get(name);
            if (javaName != null)
                return javaName;
        }
        if (namespace2PackageMapping != null ) {
            String packageName = (String)namespace2PackageMapping.get(name.getNamespaceURI());
            if (packageName != null) {
                // An empty package string adds no prefix, and a dot is added only when missing.
                // For example, package "com.x" and local part "foo" give "com.x." followed by the
                // mapped "foo".
                if (packageName.length() > 0 && !packageName.endsWith("."))
                    packageName = packageName + ".";
                return packageName+WaspSerializationHelper.mapElementName(name.getLocalPart());
            }
        }
        return WaspSerializationHelper.mapElementName(name.getLocalPart());
    }

    public String getJavaName(Member member) {
        member = XMLSchemaUtil.dereferenceMember(member);
        String ret = ((SchemaConstruct)member).getName().getLocalPart();
        return WaspSerializationHelper.mapElementName(ret);
    }

    public String getFName(String className, String suffix) {
        // Dots become the platform separator before the suffix and extension are appended. For
        // example, "a.b.Foo" with suffix "Impl" gives "a/b/FooImpl.java" on Unix.
        String fname = className.replace('.', File.separatorChar)+suffix+".java";
        return fname;
    }

    public String getFName(QName ifaceQName, String suffix) {
        String className = getFullClassName(ifaceQName);
        String fname = className.replace('.', File.separatorChar)+suffix+".java";

        return fname;
    }

    public String getFName(QName ifaceQName, String suffix, String fsuffix) {
        String className = getFullClassName(ifaceQName);
        // The extension is passed without its dot; "." is inserted between the suffix and
        // `fsuffix`.
        String fname = className.replace('.', File.separatorChar)+suffix+"."+fsuffix;

        return fname;
    }

    public String getFName(String fullName) {
        return getFName(fullName, "");
    }

    public String getFName(Type type) {
        return getFName(type, "");
    }

    public String getFName(Type type, String suffix) {
        String className = getFullClassName(type);
        String fname = className.replace('.', File.separatorChar)+suffix+".java";

        return fname;
    }

    public String getClassName(QName portTypeName) {
        return getClassName(portTypeName, "");
    }

    public String getClassName(QName portTypeName, String suffix) {
        String className = getJavaName(portTypeName);
        int p;
        // Only text after the last dot is kept, and a dot at index 0 is not stripped. The
        // remaining name must be non-empty, or `charAt(0)` throws.
        if ((p = className.lastIndexOf('.')) > 0)
            className = className.substring(p+1);
        className = ""+Character.toUpperCase(className.charAt(0))+className.substring(1);

        return className+suffix;
    }

    public String getClassName(String fullClassName, String suffix) {
        String className = fullClassName;
        int p;
        if ((p = className.lastIndexOf('.')) > 0)
            className = className.substring(p+1);
        className = ""+Character.toUpperCase(className.charAt(0))+className.substring(1);

        return className+suffix;
    }

    public String getClassName(Type type) {
        return getClassName(type, "");
    }

    public String getClassName(Type type, String suffix) {
        String className = getJavaName(type);
        int p;
        if ((p = className.lastIndexOf('.')) > 0)
            className = className.substring(p+1);
        className = ""+Character.toUpperCase(className.charAt(0))+className.substring(1);

        return className+suffix;
    }

    public String getFullClassName(QName portTypeName) {
        return getFullClassName(portTypeName, "");
    }

    public String getFullClassName(QName portTypeName, String suffix) {
        String className = getJavaName(portTypeName);
        int p;
        String pre = "";
        // Any package part from `getJavaName` is kept while the simple name is capitalised. The
        // interfaces package is then prefixed even to an already qualified name: with interfaces
        // package "x", "p.foo" becomes "x.p.Foo".
        if ((p = className.lastIndexOf('.')) > 0) {
            pre = className.substring(0, p+1);
            className = className.substring(p+1);
        }
        className = pre+Character.toUpperCase(className.charAt(0))+className.substring(1);

        String packageName = compiler.getIfacesPackage();
        if (packageName != null)
            className = packageName+"."+className;

        return className+suffix;
    }

    public String getFullClassName(Type type) {
        return getFullClassName(type, "");
    }

    public String getFullClassName(Type type, String suffix) {
        String className = getJavaName(type);
        int p;
        String pre = "";
        if ((p = className.lastIndexOf('.')) > 0) {
            pre = className.substring(0, p+1);
            className = className.substring(p+1);
        }
        className = pre+Character.toUpperCase(className.charAt(0))+className.substring(1);

        // The types package wins over the interfaces package and is prefixed only to unqualified
        // names: with types package "t", "Foo" becomes "t.Foo", while "com.x.Foo" stays unchanged.
        String packageName = compiler.getTypesPackage();
        if (packageName == null)
            packageName = compiler.getIfacesPackage();
        if (packageName != null && className.indexOf('.') < 0)
            className = packageName+"."+className;

        return className+suffix;
    }

    public String getPackage(QName ifaceName) {
        String className = getFullClassName(ifaceName);
        int p;
        // A name without a dot yields null, meaning the class lies in no package.
        if ((p = className.lastIndexOf('.')) < 0)
            return null;

        return className.substring(0, p);
    }

    public String getPackage(String className) {
        int p;
        if ((p = className.lastIndexOf('.')) < 0)
            return null;

        return className.substring(0, p);
    }

    public String getPackage(Type type) {
        String className = getFullClassName(type);
        int p;
        if ((p = className.lastIndexOf('.')) < 0)
            return null;

        return className.substring(0, p);
    }

    public String getJavaTypeName(String typeName) {
        return typeName;
    }

    public String getJavaMemberName(String typeName) {
        return typeName;
    }

    /**
     * Only the double quote and the backslash are escaped; every other character, newlines
     * included, is copied as is. For example, a"b is written as "a\"b" with the surrounding
     * quotes.
     */
    public void writeJavaString(StringBuffer to, String what) {
        to.append("\"");
        for (int i=0, l=what.length(); i<l; i++) {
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

    public boolean processReferencedConstruct(Type refConstructType, String phase, WSDL2JavaData data)
            throws WSDL2JavaException {
        // Processing runs on the clone, so anonymous types carry a name. The Java name assigned to
        // the clone is then copied onto the original, so later code holding the original sees the
        // same name.
        Type origType = refConstructType;
        refConstructType = cloneType(refConstructType);
        boolean ret = compiler.processType(phase, refConstructType, data);
        copyTypeInfo(refConstructType, origType);
        return ret;
    }

    public Type cloneType(Type type) {
        // A named type is returned itself; only anonymous types are cloned.
        if (((SchemaConstruct)type).getName() != null)
            return type;
        return cloneUnnamedType(type);
    }

    private Type cloneUnnamedType(Type type) {
        if (clonedTypes.containsKey(type))
            return (Type)clonedTypes.get(type);

        QName typeName = null;
        SchemaConstruct parent = ((SchemaConstruct)type).getParent();
        // Walks up to the nearest named ancestor. Afterwards `parent` is that ancestor, or null if
        // none was found.
        while (typeName == null && parent != null) {
            typeName = parent.getName();
            if (typeName == null)
                parent = parent.getParent();
        }
        QName origTypeName = typeName;

        // kinds: 35 sequence, 36 group, 37 all, 38 choice
        if (typeName == null) {
            // No named ancestor: the name is a placeholder chosen by kind, e.g. `UnknownChoice`
            // for a choice.
            switch (type.getKind()) {
                case 35:
                    typeName = UNKNOWN_SEQUENCE;
                    break;
                case 37:
                    typeName = UNKNOWN_ALL;
                    break;
                case 38:
                    typeName = UNKNOWN_CHOICE;
                    break;
                case 36:
                    typeName = UNKNOWN_GROUP;
                    break;
                default:
                    typeName = UNKNOWN;
                    break;
            }
        } else if (parent.getConstructType() != SchemaConstruct.ConstructType.MEMBER || parent != ((SchemaConstruct)type).getParent()) {
            switch (type.getKind()) {
                case 35:
                    typeName = new QName(typeName.getNamespaceURI(), typeName.getLocalPart()+"Sequence");
                    break;
                case 37:
                    typeName = new QName(typeName.getNamespaceURI(), typeName.getLocalPart()+"All");
                    break;
                case 38:
                    typeName = new QName(typeName.getNamespaceURI(), typeName.getLocalPart()+"Choice");
                    break;
                case 36:
                    typeName = new QName(typeName.getNamespaceURI(), typeName.getLocalPart()+"Group");
                    break;
            }
        }
        // When the ancestor has an explicit Java mapping and the derived name has none, a mapping
        // is derived with the same suffix rule, so custom class names carry over to nested
        // constructs.
        String mapsTo = (String)schema2JavaMapping.get(origTypeName);
        if (mapsTo != null && schema2JavaMapping.get(typeName) == null) {
            if (parent.getConstructType() != SchemaConstruct.ConstructType.MEMBER || parent != ((SchemaConstruct)type).getParent()) {
                switch (type.getKind()) {
                    case 35:
                        schema2JavaMapping.put(typeName, mapsTo+"Sequence");
                        break;
                    case 37:
                        schema2JavaMapping.put(typeName, mapsTo+"All");
                        break;
                    case 38:
                        schema2JavaMapping.put(typeName, mapsTo+"Choice");
                        break;
                    case 36:
                        schema2JavaMapping.put(typeName, mapsTo+"Group");
                        break;
                }
            } else
                schema2JavaMapping.put(typeName, mapsTo);
        }

        // The clone, not the original, receives the derived name, so the schema model keeps its
        // anonymous type. The clone is cached under the original's identity.
        Type clonedType = (Type)type.clone();
        clonedType.setName(typeName);
        clonedTypes.put(type, clonedType);
        return clonedType;
    }

    public int getChoicableConstructorParameters(Type type, StringBuffer constructorArgs, StringBuffer superArgs) {
        // kind 38 is choice
        boolean choicableClass = type.getKind() == 38;
        int choicesNum = 0;

        // The loop overwrites the `type` parameter, which is why `choicableClass` is computed
        // first.
        for ( ; type != null; type = type.getBaseType())
            if (type.getKind() == 38)
                choicesNum++;
        if (choicesNum == 0)
            return 0;
        if (choicableClass)
            choicesNum--;

        for (int i=choicesNum; i>0; i--) {
            constructorArgs.append("int disc"+i+", Object val"+i);
            superArgs.append("disc"+i+", val"+i);
            if (i > 1) {
                constructorArgs.append(", ");
                superArgs.append(", ");
            }
        }
        // A lone choice with no choice bases gets only its own "int disc, Object val" and returns
        // 0.
        if (choicableClass) {
            if (choicesNum > 0)
                constructorArgs.append(", ");
            constructorArgs.append("int disc, Object val");
        }

        return choicesNum;
    }

    public String getBaseClassName(Type type, WSDL2JavaData cdata) throws WSDL2JavaException {
        String parentClass = null;
        if (type.getBaseType() != null) {
            // A variable scope wraps the base-type processing, so the `java-type-name` definition
            // made here is dropped on `leave`. The base class name is whatever the `java-type`
            // phase left in that variable. A type without a base yields null.
            cdata.variables.enter();
            cdata.variables.defineVariable("java-type-name", null);
            compiler.processType("java-type", type.getBaseType(), cdata);
            parentClass = (String)cdata.variables.getVariable("java-type-name");
            cdata.variables.leave();
        }
        return parentClass;
    }

    public void copyTypeInfo(Type srcType, Type destType) {
        ((SchemaConstruct)destType).setJavaName(((SchemaConstruct)srcType).getJavaName());
    }

    public QName getTypeId(Type type) {
         if (type == null)
             return UNKNOWN;

         // Identity key priority: the referenced construct's name, then this type's Java type
         // name, then its own name, then its Java type name again. The key is last synthesised
         // from the identity hash, which is not guaranteed to be unique.
         if (((SchemaConstruct)type).getReferencedConstruct() != null) {
            QName name = ((SchemaConstruct)type).getReferencedConstruct().getName();
            if (name != null)
                return name;
             String javaName = type.getJavaTypeName();
             if (javaName != null)
                return new QName("java-type-name", javaName);
         }

         QName name = ((SchemaConstruct)type).getName();
         if (name != null)
             return name;

         String javaName = type.getJavaTypeName();
         if (javaName != null)
            return new QName("java-type-name", javaName);

         return new QName("<type@"+System.identityHashCode(type)+">");
     }

     /**
      * Returns the live map, so callers fill it directly.
      */
     public Map getPrimitiveFaults2TypeMap() {
         return primitiveFaults2Type;
     }

     /**
      * Returns the live set; callers add to it to record processed types.
      */
     public Set getStrictlyProcessedTypes() {
         return strictlyProcessedTypes;
     }

}
