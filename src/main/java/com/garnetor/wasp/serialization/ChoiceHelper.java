package com.garnetor.wasp.serialization;

import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Choice helper class.
 * A set of methods that can be used for working with java classes
 * that represent XML Schema choices.
 *
 */
public class ChoiceHelper {

  /**
   * Returns the text after the last dot, e.g. "a.b.Foo" gives "Foo" and "a.b.Outer$Inner" gives
   * "Outer$Inner". A name without dots is returned whole, so "" gives "".
   */
  public static String getClassName(String longName)
  {
    int idx = longName.lastIndexOf('.');
    if (idx < 0)
      return longName; // no dots in class name
    else
      return longName.substring(idx+1); // from after dot to the end
  }

  /**
   * Finds a method with the specified prefix/posfix names in a class.
   *
   * Uses same semantics as remaining methods in this class, but doesn't
   * throw NoSuchMethodException.
   *
   * Returns only public methods.
   */
  public static Method getMethod(Class cls,
                                 String methodPrefix,
                                 String methodPostfix,
                                 String recursivelyAddPostfix)
  {
    // With a null postfix the class's own simple name is inserted between prefix and postfix.
    recursivelyAddPostfix =
      getClassName(recursivelyAddPostfix != null ? recursivelyAddPostfix : cls.getName());
    Method[] methods = cls.getMethods();
    if (methods != null) {
      String methodNamePossibility1 = methodPrefix + methodPostfix;
      String methodNamePossibility2 = methodPrefix + recursivelyAddPostfix + methodPostfix;
      int i;
      // The name with the class name inserted wins over the plain one, and case is ignored. E.g.
      // "get", class Foo, "Bar" tries "getFooBar" before "getBar".
      for (i = 0; i < methods.length; i++)
        if (methods[i].getName().equalsIgnoreCase(methodNamePossibility2))
          return methods[i];
      for (i = 0; i < methods.length; i++)
        if (methods[i].getName().equalsIgnoreCase(methodNamePossibility1))
          return methods[i];
    }
    // A missing method is reported by throwing, never by returning null.
    throw new IllegalArgumentException
      ("Method " + methodPrefix + methodPostfix + " not found in " + cls.getName() + ".");
  }

  /**
   * Finds a field with the specified prefix/posfix names in a class.
   *
   * Uses same semantics as remaining methods in this class, but doesn't
   * throw NoSuchMethodException.
   *
   * Returns only public fields.
   */
  public static Field getField(Class cls,
                               String fieldPrefix,
                               String fieldInfix,
                               String fieldPostfix,
                               String recursivelyAddPostfix)
  {
    recursivelyAddPostfix =
            getClassName(recursivelyAddPostfix != null ? recursivelyAddPostfix : cls.getName());
    Field[] fields = cls.getFields();
    if (fields != null) {
      String fieldNamePossibility1 = fieldPrefix + fieldPostfix;
      // E.g. "DISC_", class Foo, infix "_", "X" tries "DISC_Foo_X" before "DISC_X".
      String fieldNamePossibility2 = fieldPrefix + recursivelyAddPostfix + fieldInfix + fieldPostfix;
      int i;
      for (i = 0; i < fields.length; i++)
        if (fields[i].getName().equalsIgnoreCase(fieldNamePossibility2))
          return fields[i];
      for (i = 0; i < fields.length; i++)
        if (fields[i].getName().equalsIgnoreCase(fieldNamePossibility1))
          return fields[i];
    }
    throw new IllegalArgumentException
      ("Field " + fieldPrefix + fieldPostfix + " not found in " + cls.getName() + ".");
  }

  /**
   * Finds a method with the specified prefix/posfix names in a class,
   * trying the name with the simple class name inserted first.
   *
   * Uses same semantics as remaining methods in this class, but doesn't
   * throw NoSuchMethodException.
   */
  public static Method getDeclaredMethod(Class cls,
                                         String methodPrefix,
                                         String methodPostfix)
  {
    Method[] methods = cls.getMethods();
    if (methods != null) {
      String methodNamePossibility1 = methodPrefix + methodPostfix;
      String methodNamePossibility2 = methodPrefix + getClassName(cls.getName()) + methodPostfix;
      int i;
      for (i = 0; i < methods.length; i++)
        if (methods[i].getName().equalsIgnoreCase(methodNamePossibility2))
          return methods[i];
      for (i = 0; i < methods.length; i++)
        if (methods[i].getName().equalsIgnoreCase(methodNamePossibility1))
          return methods[i];
    }
    throw new IllegalArgumentException
      ("Method " + methodPrefix + methodPostfix + " not found in " + cls.getName() + ".");
  }

  /**
   * Finds a field with the specified prefix/posfix names in a class,
   * trying the name with the simple class name and infix inserted first.
   *
   * Uses same semantics as remaining methods in this class, but doesn't
   * throw NoSuchMethodException.
   */
  public static Field getDeclaredField(Class cls,
                                       String fieldPrefix,
                                       String fieldInfix,
                                       String fieldPostfix)
  {
    Field[] fields = cls.getFields();
    if (fields != null) {
      String fieldNamePossibility1 = fieldPrefix + fieldPostfix;
      String fieldNamePossibility2 = fieldPrefix + getClassName(cls.getName()) + fieldInfix + fieldPostfix;
      int i;
      for (i = 0; i < fields.length; i++)
        if (fields[i].getName().equalsIgnoreCase(fieldNamePossibility2))
          return fields[i];
      for (i = 0; i < fields.length; i++)
        if (fields[i].getName().equalsIgnoreCase(fieldNamePossibility1))
          return fields[i];
    }
    throw new IllegalArgumentException
      ("Field " + fieldPrefix + fieldPostfix + " not found in " + cls.getName() + ".");
  }

  /**
   * Gets the returned class of the method <code>get[selection]()</code>
   * of the specified class.
   */
  public static Class getChoiceClass(Class cls,
                                     String selection,
                                     String recursivelyAddPostfix)
  {
    Method method = getMethod(cls, "get", WaspSerializationHelper.mapElementName(selection), recursivelyAddPostfix);
    return method.getReturnType();
  }

  /**
   * Gets the discriminator value of the specified class's choice member.
   */
  public static int getChoiceClassDiscriminator(Class cls, String selection)
    throws IllegalAccessException
  {
    selection = WaspSerializationHelper.mapElementName(selection);
    // The full class name reduces to the simple name, so "DISC_Foo_sel" is tried before
    // "DISC_sel". getInt(null) requires the field to be static.
    Field fld = getField(cls, "DISC_", "_", selection, cls.getName());
    return fld.getInt(null);
  }

  /**
   * Gets the discriminator value for the specified choice object.
   */
  public static int getChoiceDiscriminator(Object choiceObject,
                                           String recursivelyAddPostfix)
  {
    try {
      Method method = getMethod(choiceObject.getClass(),
                             "get", "Discriminator", recursivelyAddPostfix);
      // The getter must return an Integer. A missing getter, a different return type or an
      // exception from the getter all surface as IllegalArgumentException.
      return ((Integer) method.invoke(choiceObject)).intValue();
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Choice discriminator method not found " +
              "in class '" + choiceObject.getClass() + "': " + e);
    }
  }

  /**
   * Gets the name of the discriminator field (without the DISC_ prefix)
   * matching the current discriminator of the specified choice object.
   */
  public static String getChoiceDiscriminatorString(Object choiceObject,
                                                           Class choiceClass)
    throws IllegalAccessException
  {
    int disc = getChoiceDiscriminator(choiceObject, choiceClass.getName());
    Field[] fields = choiceClass.getFields();
    if (fields != null && choiceClass != null) {
      // The first pass prefers fields starting with "DISC_<SimpleName>", compared in upper case.
      // substring(5) strips only "DISC_", so "DISC_Foo_bar" yields "Foo_bar".
      String discPrefix = "DISC_" + getClassName(choiceClass.getName());
      discPrefix = discPrefix.toUpperCase();
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].getName().toUpperCase().startsWith(discPrefix)) {
          Object val = fields[i].get(choiceObject);
          if (val != null && (val instanceof Integer) &&
              (((Integer) val).intValue() == disc))
            return fields[i].getName().substring(5);
        }
      }
    }
    // The second pass accepts any DISC_ field with a matching value.
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].getName().toUpperCase().startsWith("DISC_")) {
          Object val = fields[i].get(choiceObject);
          if (val != null && (val instanceof Integer) &&
              (((Integer) val).intValue() == disc))
            return fields[i].getName().substring(5);
        }
      }
    }
    throw new IllegalArgumentException
      ("Choice discriminator not found in " + choiceObject.getClass() +
       ". Choicable object is probably in a bad state.");
  }

  /**
   * Gets the value returned by the getter <code>get[method]()</code>
   * of the specified choice object.
   */
  public static Object getChoiceValue(Object choiceObject,
                                      String method)
    throws InvocationTargetException, IllegalAccessException
  {
    // The empty postfix yields an empty class name, so both candidate names are just "get" +
    // method.
    Method getter = getMethod(choiceObject.getClass(), "get", method, "");
    return getter.invoke(choiceObject);
  }

  /**
   * Gets the construct within <code>choiceType</code> that has
   * the same discriminator value as specified in <code>disc</code>.
   */
  public static SchemaConstruct getChoiceConstruct(Type choiceType, String disc)
  {
    disc = WaspSerializationHelper.mapElementName(disc);
    SchemaConstruct[] subs = choiceType.getSubconstructs();
    if (subs != null) {
      for (int i = 0; i < subs.length; i++) {
        SchemaConstruct.ConstructType constructType = subs[i].getConstructType();
        if ((constructType == SchemaConstruct.ConstructType.MEMBER) ||
            (constructType == SchemaConstruct.ConstructType.TYPE)) {
          String name = null;
          name = WaspSerializationHelper.getConstructJavaMemberName(subs[i]);
          if (disc.equalsIgnoreCase(name)) {
            return subs[i];
          }
          else {
            // try with alphanum change
            if (name != null) {
              // At the first differing character, retries with one underscore inserted into the
              // member name there. E.g. disc "foo_bar" and name "fooBar" differ at index 3, and
              // "foo" + "_" + "Bar" matches. If one name is a prefix of the other, nothing
              // matches.
              for (int j = 0; (j < disc.length()) && (j < name.length()); j++) {
                if (Character.toUpperCase(disc.charAt(j)) != Character.toUpperCase(name.charAt(j))) {
                  if (disc.equalsIgnoreCase(name.substring(0,j) + "_" + name.substring(j)))
                    return subs[i];
                  // else, this name won't work
                  break;
                }
              }
            }
          }
        }
      }
    }
    throw new IllegalArgumentException
      ("Choice member for " + disc +
       " not found in " + choiceType.toIndentedString());
  }

  /**
   * Checks if a choice object currently holds the empty choice.
   */
  public static boolean isChoiceEmpty(Object choiceObject, String recursivelyAddPostfix)
    throws IllegalAccessException
  {
    Field emptyChoiceField;
    try {
      // Without an EMPTY_CHOICE field the class cannot hold an empty choice, so the answer is
      // false.
      emptyChoiceField = getField(choiceObject.getClass(), "DISC_", "_", "EMPTY_CHOICE", recursivelyAddPostfix);
    }
    catch (Exception e) {
      return false; // obviously, no EMPTY_CHOICE field was generated => empty choice wasn't added
    }
    int disc = getChoiceDiscriminator(choiceObject, recursivelyAddPostfix);
    return (disc == emptyChoiceField.getInt(choiceObject));
  }

  // cache object class object
  static Class objectClass;

  /**
   * Creates a new instance of the class <code>choiceClass</code> that has
   * a discriminator value of <code>disc</code> and inner value
   * <code>inner</code>.
   */
  public static Object newInstance(Class choiceClass,
                                   int disc,
                                   Object inner)
    throws NoSuchMethodException,
           InvocationTargetException,
           InstantiationException,
           IllegalAccessException
  {
    // The Object class is cached lazily. Concurrent first calls only load the same class twice.
    Constructor constr =
      choiceClass.getConstructor(new Class[] {Integer.TYPE,
                                              (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)});
    if (constr == null)
      throw new IllegalArgumentException
        ("A choice constructor not found for class " + choiceClass.getName() +
         ": " + choiceClass.getName() + "." + choiceClass.getName() + "(int, Object)");
    return constr.newInstance(new Object[] {new Integer(disc), inner});
  }

  /**
   * Creates a new instance of the class <code>choiceClass</code> that has
   * empty choice (no data).
   */
  public static Object newEmptyInstance(Class choiceClass)
    throws IllegalAccessException,
           InvocationTargetException,
           NoSuchMethodException,
           InstantiationException
  {
    // Uses DISC_<SimpleName>_EMPTY_CHOICE or DISC_EMPTY_CHOICE with a null inner value. The call
    // throws IllegalArgumentException if neither exists.
    int disc = getChoiceClassDiscriminator(choiceClass, "EMPTY_CHOICE");
    return newInstance(choiceClass, disc, null);
  }

  /**
   * Method for decomposition of possible choice classes.
   * <code>choiceParents</code> collects the choicable superclasses.
   * <code>choiceValues</code>, <code>choiceFields</code> and
   * <code>choiceGetters</code> are cleared and re-filled.
   *
   * Returns true if class represents a valid choice.
   */
  public static boolean decomposeChoice(Class choiceClass,
                                        List choiceValues,
                                        List choiceFields,
                                        List choiceGetters,
                                        List choiceParents)
  {
    if (choiceClass == null)
      return false; // at the end of the chain... who know what is here?

    // first, check all parents -- they can contribute public choice methods to the currently checked class
    // e.g. a choice with inheritance
    if (decomposeChoice(choiceClass.getSuperclass(),
                        new ArrayList(), new ArrayList(), new ArrayList(),
                        choiceParents)) {
      // mark the immediate superclass as choicable -- do it as late in chain as possible
      choiceParents.add(choiceClass.getSuperclass());
    }

    if (choiceClass.isArray())
      return false; // arrays are clearly not choices...
    if (choiceClass.isPrimitive())
      return false; // neither are primitives, (not to mentrion they haven't got any methods)

    if (!choiceClass.isInterface())
      {
        // Choice class must declare a constructor taking an (int, Object)
        // pair for itself and for each choicable parent.
        try {
          // Needs one (int, Object) pair per choicable parent plus one for this class. E.g. two
          // parents give (int, Object, int, Object, int, Object), six arguments. choiceParents is
          // shared with the caller, so entries already in it also count.
          Class[] constructorArgs = new Class[(choiceParents.size() * 2) + 2];
          for (int i = 0; i <= choiceParents.size(); i++) {
            constructorArgs[i*2] = Integer.TYPE;
            constructorArgs[i*2 + 1] = (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          Constructor constr =
            choiceClass.getDeclaredConstructor(constructorArgs);
          if (constr == null)
            return false;
        }
        catch (Exception e) {
          // exception has occurred, probably constructor problem -> this class can't be a choice
          return false;
        }
      }

    try {
      // The lookup goes through getMethods, so an inherited public getDiscriminator also
      // qualifies.
      Method m = getDeclaredMethod(choiceClass, "get", "Discriminator");
      if (m == null)
        return false; // no get discriminator method has been found
      if (m.getParameterTypes().length > 0)
        return false; // can't have parameters...
    }
    catch (Exception e) {
      return false;
    }

    // now do the actual job: deducing natural choice field names and corresponding methods
    Method[] methods = choiceClass.getDeclaredMethods();
    Field[] fields = choiceClass.getDeclaredFields();
    choiceValues.clear();
    choiceFields.clear();
    choiceGetters.clear();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      String methodName = method.getName();
      int methodModif = method.getModifiers();
      if (Modifier.isPublic(methodModif) && !Modifier.isStatic(methodModif)) {
        // Only public instance getters are paired with public static final int DISC_ fields.
        if (methodName.startsWith("get")) {
          // get method
          methodName = java.beans.Introspector.decapitalize(methodName.substring(3));
          for (int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            String fieldName = field.getName();
            int fieldModif = field.getModifiers();
            if (Modifier.isPublic(fieldModif) &&
                Modifier.isStatic(fieldModif) &&
                Modifier.isFinal(fieldModif) &&
                field.getType().equals(Integer.TYPE) &&
                fieldName.startsWith("DISC_")) {
              fieldName = fieldName.substring(5);
              // Plain form: getBar pairs with DISC_bar, and both value and field are "bar".
              if (fieldName.equalsIgnoreCase(methodName)) {
                choiceValues.add(methodName);
                choiceFields.add(methodName);
                choiceGetters.add(method);
              }
              else {
                String className = getClassName(choiceClass.getName());
                // Class-prefixed form: class Foo with getter getFooBar gives "fooBar" minus the
                // "Foo" length, i.e. "bar". This matches DISC_Foo_bar; the value is "bar" and the
                // field name stays "fooBar".
                if (methodName.length() > className.length()) {
                  String enhMethodName =
                    java.beans.Introspector.decapitalize(methodName.substring(className.length()));
                  if (fieldName.equalsIgnoreCase(className + "_" + enhMethodName)) {
                    choiceValues.add(enhMethodName);
                    choiceFields.add(methodName);
                    choiceGetters.add(method);
                  }
                }
              }
            }
          }
        }
      }
    }

    // The class is a valid choice only if at least one getter paired with a DISC_ field.
    return (choiceValues.size() > 0);
  }

  public static boolean canBeEmpty(Class typeClass)
  {
    try {
      return (getField(typeClass,
                       "DISC_", "_", "EMPTY_CHOICE",
                       null) != null);
    }
    catch (Exception e) {
      return false;
    }
  }

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Turns the checked exception into an error, so callers need not declare it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
