/*
 * Static helpers for class names, method signatures and reflection lookups. The string helpers
 * split dotted names and signatures of the form "pkg.Cls.method(args)" by plain index searches.
 * getClassForName resolves a class through an optional loader and returns null on failure.
 * getSuperClass and getSuperMethods walk the inheritance tree. The Object class that getSuperClass
 * compares against is loaded once through loadClass and cached in the static objectClass field.
 */
package com.garnetor.wasp.tools.common.util;

import com.garnetor.debug.Category;
import com.garnetor.util.javaparser.ClassInfo;
import com.garnetor.util.javaparser.JavaTool;
import com.garnetor.util.SignatureHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ClassHelper
{
   private static final Category log = Category.getCategory( "com.garnetor.wasp.tools.common.util.ClassHelper" );
   
   /**
    * For the given class, get the package for this class as a String
    */
   public static String getPackage( Class cls )
   {
      return getPackage( cls.getName() );
   }
   
   /**
    * For the given class, get the package for this class as a String
    */
   public static String getPackage( String className )
   {
      // Example: "a.b.C" gives "a.b" and "C" gives "". Because the test is id > 0, a name that
      // starts with its only dot also gives "".
      int id = className.lastIndexOf( "." );
      
      if (id > 0)
         return className.substring( 0, id );
      else
         return "";

   }

   public static String getFlatName( Class cls )
   {
      return getFlatName( cls.getName() );
   }

    /** Returns the part of the class name after the last dot.
     */

   public static String getFlatName(String className) 
   {
      // Example: "a.b.C" gives "C". A name without a dot is returned unchanged.
      int id = className.lastIndexOf( "." );
      
      if (id > 0)
         return className.substring( id + 1 );
      else
         return className;
   }
   

    /**
     * The name lies between the last dot and the first "(". For example, "a.B.m(int)" gives "m"
     * and "m(int)" gives "m". A signature without "(" makes substring throw.
     */
    public static String getMethodName( String signature )
    {
      int dot = signature.lastIndexOf(".");
      int bracket = signature.indexOf("(");

      if(dot > 0)
        return signature.substring(dot + 1, bracket);
      else
        return signature.substring(0, bracket);
    }

    /**
     * Returns the text between the last "(" and the first ")". For example, "a.B.m(int,long)"
     * gives "int,long".
     */
    public static String getArgumentsAsString( String signature )
    {
      int bracket1 = signature.lastIndexOf("(");
      int bracket2 = signature.indexOf(")");
      return signature.substring(bracket1 + 1, bracket2);
    }

   /**
    * Reverse lookup: collects every package key whose mapped value equals the URI. The result is
    * an empty list if none match, and its order follows the map's key-set iteration.
    */
   public static List getPackagesForTargetNamespaceURI( Map packageNamespaceMap, String targetNamespaceURI )
   {
      List ret = new ArrayList();
      Iterator keyI = packageNamespaceMap.keySet().iterator();
      while ( keyI.hasNext() )
      {
         String packageName = (String)keyI.next();
         if ( targetNamespaceURI.equals( (String)packageNamespaceMap.get( packageName ) ))
         {
            //its ok, throw it in the list...
            ret.add( packageName );
         }
      }
      return ret;
   }
   

  /** Calculates UID of the class from its name and its hash code in upper-case hex.
   */
   public static String getClassUID(Class clazz) {
     // Class does not override hashCode, so the suffix is the identity hash of this Class object.
     return new StringBuffer().append(clazz.getName()).
       append(Integer.toHexString(clazz.hashCode()).toUpperCase()).toString();
   }

   
   /**
    * Takes a "fully qualified method name"
    * and returns just the fully qualified class name.
    */
   public static String getClassNameFromMethodSignature( String methodSignature )
   {
      // Cuts at the first "(" and then at the last dot. For example, "a.B.m(int)" becomes "a.B.m"
      // and then "a.B".
      methodSignature = methodSignature.substring( 0, methodSignature.indexOf( '(' ) );
      methodSignature = methodSignature.substring( 0, methodSignature.lastIndexOf( '.' ) );      
      return methodSignature;
   }

   public static String getDefaultTargetNamespace( Class clazz )
   {
      return getDefaultTargetNamespace( getPackage( clazz ) );
   }

   /**
    * A null or empty package gives the bare base namespace. Otherwise dots become slashes and a
    * trailing slash is added, so "a.b" becomes base + "a/b/".
    */
   public static String getDefaultTargetNamespace( String packageName )
   {
      if ( packageName == null || "".equals( packageName ) )
         return "http://ixretia.com/wsdl/";
      else
         return "http://ixretia.com/wsdl/" + packageName.replace( '.', '/' ) + "/";
   }

   public static Class getClassForName( String className )
   {
      return getClassForName( null, className );
   }
   
   /**
    * With no loader, the one-argument Class.forName is used, which resolves through the caller's
    * loader. Any Exception is logged and turned into null, so callers must check the result.
    * Errors such as linkage failures are not caught.
    */
   public static Class getClassForName( ClassLoader userClassLoader, String className )
   {
      try
      {
         if ( userClassLoader == null )
         {
            return Class.forName( className );
         }
         else
         {
            return Class.forName( className, true, userClassLoader  );
         }
      }
      catch ( Exception  e )
      {
         log.error( "Exception thrown during class lookup: " + e.getClass().getName() + ": " + e.getMessage() );
         return null;
      }
   }

   
   /**
    * Any RuntimeException from source parsing yields null, so callers treat null as "no source
    * information".
    */
   public static ClassInfo sourceIntrospection( Class toProcess, ClassLoader classLoader )
   {
      try
      {
         return JavaTool.getClassInfo( toProcess, classLoader );
      }
      catch ( RuntimeException e )
      {
         return null;
      }
   }

   /**
    * A name-keyed override in inheritanceMapping wins and is resolved with the class's own loader;
    * it must exist and be assignable from clazz, or this throws. Without an override, Object
    * counts as no parent. When there is no real superclass and exactly one interface (for example,
    * an interface with one superinterface), that interface is returned.
    */
   public static Class getSuperClass(Class clazz, Map inheritanceMapping) {
     // first, must check if the class inheritance tree has been overridden by the user
     String inherit = (String) inheritanceMapping.get(clazz.getName());
     ClassLoader classLoader = clazz.getClassLoader();

     Class inheritClass = null;
     if (inherit != null) {
       inheritClass = getClassForName(classLoader, inherit);
       if (inheritClass == null)
         throw new RuntimeException("Inherit class "+inherit+" cannot be found!");

       if (!inheritClass.isAssignableFrom(clazz))  // Cannot check if this class is a superclass, but at least something
         throw new RuntimeException("The specified inherit class "+inherit+" is not assignable from "+clazz.getName());
     } else {
       inheritClass = clazz.getSuperclass();

       Class[] ifaces = clazz.getInterfaces();
       // Lazily fills the shared Object cache on first use.
       if (inheritClass == (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass))
         inheritClass = null;

       if ((inheritClass==null && ifaces != null && ifaces.length == 1))
         inheritClass = ifaces[0];
     }
     return inheritClass;
   }

   // signatures of the method in the class and all its superclasses and interfaces
   public static String[] getSuperMethods(Class clazz, Method method)
   {
      List signatures = new ArrayList();
      Stack superiors = new Stack();
      superiors.push(clazz);

      while (!superiors.isEmpty()) {
         clazz = (Class) superiors.pop();
         if (clazz == null) continue;

         superiors.push(clazz.getSuperclass());

         Class[] interfaces = clazz.getInterfaces();
         for (int i = 0; i < interfaces.length; i++) {
            superiors.push(interfaces[i]);
         }

         try {
            // Types that lack the method throw NoSuchMethodException, which is ignored so the walk
            // continues.
            Method superMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
            String superSignature = clazz.getName() + "." + superMethod.getName() +
               SignatureHelper.getSignature(superMethod);
            signatures.add(superSignature);
         } catch (Exception e) {
         }
      }
      return (String[]) signatures.toArray(new String[0]);
   }

   /**
    * A missing class is rethrown as NoClassDefFoundError, so the failure is unchecked.
    */
   static Class loadClass(String className) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       throw new NoClassDefFoundError(e.getMessage());
     }
   }
  
  /**
   * Cache of the Object class, filled on first use by getSuperClass.
   */
  static Class objectClass;
}
