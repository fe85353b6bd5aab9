/*
 * Turns a stream of encoding tokens into Java objects by reflection. For each call it reads a
 * primitive, a schema enumeration, an array or a structure, depending on the target class and the
 * current token. deserialize is the entry point. Arrays go through processArray, which grows the
 * result with addIntoArray as positioned items arrive. Structures go through processStructure,
 * which fills fields or bean properties of an object built by the factory that init sets, so init
 * must run first. Values not yet available become ArrayItemReference, MethodReference or
 * FieldReference entries, and the context fills them in later.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.config.ReflectionDeserializerConfig;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.DeserializedObjectsStack;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Each instance holds one object factory set by init; the cached Class fields at the bottom are
 * static and shared by all instances.
 */
public class ReflectionDeserializer implements Deserializer {

  /**
   * Logger used only by init, to report a configured factory that could not be created.
   */
  private static final IndentCategory cat = new IndentCategory(Category.getCategory("com.garnetor.serialization.ReflectionDeserializer"));

  /**
   * Builds structure instances in processStructure; it stays null until init runs, so no structure
   * can be read before then.
   */
  private DeserializedObjectFactory objectFactory;

  /**
   * @see org.garnetor.wasp.serialization.Deserializer#getMechanismType()
   */
  public String getMechanismType() {
    return Deserializer.MECHANISM_TYPE;
  }

  /**
   * @see org.garnetor.wasp.serialization.Deserializer#deserialize(EncodingTokenizer, Class, DeserializationContext, DeserializationChain)
   */
  public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
    try {
      // The current token drives every later step: ARRAY_START, PRIMITIVE and STRUCTURE_START each
      // have a branch, and any other token ends in the unsupported error.
      int token = dataTokenizer.getCurrentToken();
      // first step: resolve primitive type.
      try {
        // Any exception in this first step is swallowed, so a value the primitive reader rejects
        // falls through to the enumeration, array and structure checks below with the same token.
        if (PrimitiveTypeAccessor.isPrimitive(targetClass.getName())) {
          // A type named on the token is used only if the target class can hold it; when the token
          // names no known type, or an incompatible one, the target class itself is read.
          Class primitiveClass = PrimitiveTypeAccessor.getPrimitiveClass(dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName());
          if (primitiveClass == null) {
            primitiveClass = targetClass;
          }
          if (!targetClass.isAssignableFrom(primitiveClass)) {
            primitiveClass = targetClass;
          }
          // ARRAY_START is an array
          if (token != EncodingToken.ARRAY_START) {
            return PrimitiveTypeAccessor.getPrimitiveObject(primitiveClass, dataTokenizer);
          }
        }
      } catch (Exception ex) {
        // NOP
      }

      // second step: resolve primitive enumeration.
      if (token == EncodingToken.PRIMITIVE) {
        // Assumes the context is also a SchemaContext; enumerations are recognised from the schema
        // type at the current construct, not from the Java class.
        Type currentConstructSchemaType = ((SchemaContext) context).getCurrentConstructSchemaType();
        if (currentConstructSchemaType.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
          String value = dataTokenizer.getPrimitiveTokenValue();
          return EnumHelper.deserializeEnumeration(targetClass, value, currentConstructSchemaType);
        }

        // Same type choice as the first step, reached for primitive tokens whose target
        // PrimitiveTypeAccessor does not treat as primitive, or whose first attempt threw.
        Class primitiveClass = PrimitiveTypeAccessor.getPrimitiveClass(dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName());
        if (primitiveClass == null) {
          primitiveClass = targetClass;
        }
        if (!targetClass.isAssignableFrom(primitiveClass)) {
          primitiveClass = targetClass;
        }
        return PrimitiveTypeAccessor.getPrimitiveObject(primitiveClass, dataTokenizer);
      }

      // third step: resolve array.
      if (targetClass.isArray() && targetClass != (byteArrayClass == null ? (byteArrayClass = classForName("[B")) :
          byteArrayClass)) {
        // Only byte[] is kept out of this branch, and every other array class requires an
        // ARRAY_START token.
        if (token != EncodingToken.ARRAY_START) {
          throw new DeserializationException(
              "The incoming token " + dataTokenizer.getTokenName() +
              "[" + dataTokenizer.getTokenNamespaceURI() +
              "] is not an array");
        }
        // The dimensions are copied because addIntoArray writes grown lengths back into them, and
        // the copy keeps that growth out of whatever array the tokenizer returned.
        int[] dims = dataTokenizer.getArrayDimensions();
        dims = duplicatePosition(dims, dims.length);

        return processArray(dataTokenizer, targetClass, dims, context);
      }

      // fourth step: either an empty byte array or a structure.
      if (token == EncodingToken.STRUCTURE_START) {
        // A structure token aimed at byte[] yields an empty byte array; byteArrayClass is resolved
        // on first use and then cached.
        if (targetClass == (byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass)) {
          dataTokenizer.next();
          return new byte[0];
        }
        // The map goes from element names to PropertyDescriptor or Field objects, which is the
        // form processStructure expects.
        Map properties = WaspSerializationHelper.getProperties(targetClass);
        return processStructure(targetClass, properties, dataTokenizer,
            context);
      }

      // Reached for tokens that have no branch above, and for array or structure tokens whose
      // target does not fit, e.g. ARRAY_START with a non-array target.
      throw new DeserializationException("Can not deserialize " +
          EncodingToken.tokenNames[token] +
          ", type {" + dataTokenizer.getTokenTypeNamespaceURI() + "}" + dataTokenizer.getTokenTypeName() + " to " + targetClass + ": not supported");
    } catch (RuntimeException re) {
      // Runtime exceptions pass through unwrapped and DeserializationException is rethrown as is.
      // Any other checked exception, such as NoSuchFieldException or SchemaException from
      // processStructure, is wrapped in a DeserializationException.
      throw re;
    } catch (Exception e) {
      if (e instanceof DeserializationException) {
        throw (DeserializationException) e;
      }
      throw new DeserializationException(e);
    }
  }

  /**
   * Adds an element into array; in case index is greater than array's length, array is recreated with appropriate size.
   * <br>
   * The function behaves differently if <code>dimensionalPosition == null</code> and if it is not null.
   * <br>
   * In case dimensionalPosition != null it is used to find the appropriate location in the array and the object is put
   * there.
   * <br><br>
   * In case dimensionalPosition == null only linearPosition is used to find the location in the array and the object is
   * put there.
   * <br><br>
   * In both cases grown dimensions are written back into <code>dims</code>.
   * <br><br>
   * NOTE: dims as parameter should have been already initialized with existing array's dimensions.
   * @param into Array to add object into.
   * @param object Object to add into array.
   * @param linearPosition Position of an object in linear array.
   * @param dimensionalPosition Position of an object in multi dimensional array.
   * @param dims Lengths of the array's dimensions.
   * @param performAdding Whether the object is actually stored or only the space for it is made.
   * @return New array that contains all the items from "into" parameter and the last one added.
   */
  protected static Object addIntoArray(Object into,
                                       Object object,
                                       int linearPosition,
                                       int[] dimensionalPosition,
                                       int[] dims,
                                       boolean performAdding) {
    // ret tracks the top-level array and changes only when the outermost level is reallocated; a
    // reallocated inner level is stored back into its parent through intoParent and intoParentPos.
    Object ret = into;
    Object intoParent = null;
    int intoParentPos = 0, s, lpdp, pos, lpd;
    if (dimensionalPosition != null) {
      s = dims.length - 1;
      // Walks down every dimension but the last, growing each level that is too short before
      // stepping into it.
      for (int i = 0; i < s; i++) {
        if (dimensionalPosition[i] >= Array.getLength(into)) {
          Object newArray = Array.newInstance(into.getClass().getComponentType(), dimensionalPosition[i] + 1);
          System.arraycopy(into, 0, newArray, 0, Array.getLength(into));
          if (intoParent == null) {
            into = newArray;
            ret = newArray;
          } else {
            into = newArray;
            Array.set(intoParent, intoParentPos, into);
          }
          // dims[i] records the new length of this one level, while other rows of the same
          // dimension keep their own lengths.
          dims[i] = dimensionalPosition[i] + 1;
        }
        intoParent = into;
        intoParentPos = dimensionalPosition[i];
        into = Array.get(into, dimensionalPosition[i]);
      }
      // The last index either fits or grows that innermost array to index plus one. E.g. with dims
      // {2,2} and position {1,2}, the first level fits, row 1 grows from 2 to 3 elements and is
      // stored back at parent slot 1, and dims becomes {2,3}.
      if (dimensionalPosition[s] >= Array.getLength(into)) {
        Object newArray = Array.newInstance(into.getClass().getComponentType(), dimensionalPosition[s] + 1);
        System.arraycopy(into, 0, newArray, 0, Array.getLength(into));
        if (intoParent == null) {
          into = newArray;
          ret = newArray;
        } else {
          into = newArray;
          Array.set(intoParent, intoParentPos, into);
        }
        dims[s] = dimensionalPosition[s] + 1;
      }
      // With performAdding false the slot is only made to exist, keeping its existing or default
      // value for a reference to fill later.
      if (performAdding) {
        Array.set(into, dimensionalPosition[s], object);
      }
    } else {
      s = dims.length - 1;
      for (int i = 0; i < s; i++) {
        // Linear mode splits the flat position row-major, where lpd is the product of the lengths
        // of all dimensions after i.
        lpd = 1;
        for (lpdp = i + 1; lpdp <= s; lpdp++) {
          lpd *= dims[lpdp];
        }
        pos = linearPosition / lpd;
        if (pos >= Array.getLength(into)) {
          Object newArray = Array.newInstance(into.getClass().getComponentType(), pos + 1);
          System.arraycopy(into, 0, newArray, 0, Array.getLength(into));
          if (intoParent == null) {
            into = newArray;
            ret = newArray;
          } else {
            into = newArray;
            Array.set(intoParent, intoParentPos, into);
          }
          dims[i] = pos + 1;
        }
        intoParent = into;
        intoParentPos = pos;
        into = Array.get(into, pos);
        // With dims {2,3} and linearPosition 4, at i=0 lpd is 3 and pos is 4/3 = 1, and the
        // remainder 4%3 = 1 becomes the index inside row 1.
        linearPosition = linearPosition % lpd;
      }
      // For a single dimension the loop is skipped and the whole linear position indexes the array
      // directly. E.g. the one-element array from allocateArray for dims {-1} grows to length 4 at
      // position 3, and dims becomes {4}.
      if (linearPosition >= Array.getLength(into)) {
        Object newArray = Array.newInstance(into.getClass().getComponentType(), linearPosition + 1);
        System.arraycopy(into, 0, newArray, 0, Array.getLength(into));
        if (intoParent == null) {
          into = newArray;
          ret = newArray;
        } else {
          into = newArray;
          Array.set(intoParent, intoParentPos, into);
        }
        dims[s] = linearPosition + 1;
      }
      if (performAdding) {
        Array.set(into, linearPosition, object);
      }
    }
    return ret;
  }

  /**
   * Recursively verifies that no dimension is longer than defined by dims array.
   * <br><br>
   * This function should be called to verify arrays that were serialized without dimensions explicitly declared.
   * @param array Array to be verified.
   * @param dims Array of dimensions.
   * @param pos Internal variable that indicates recursive level.
   * @return If all dimensions are OK, returns original <code>array</code>,
   * otherwise a new array truncated to the length taken from <code>dims</code> array.
   */
  protected Object checkArraySize(Object array, int[] dims, int pos) {
    // This only shortens, never lengthens, and the copy keeps the first dims[pos] entries.
    if (Array.getLength(array) > dims[pos]) {
      Object newArray = Array.newInstance(array.getClass().getComponentType(), dims[pos]);
      System.arraycopy(array, 0, newArray, 0, dims[pos]);
      array = newArray;
    }
    // The last dimension ends the recursion; above it, each of the first dims[pos] entries is
    // replaced by its checked, possibly truncated, sub-array.
    if (pos >= (dims.length - 1)) {
      return array;
    }
    for (int i = 0; i < dims[pos]; i++) {
      Array.set(array, i, checkArraySize(Array.get(array, i), dims, pos + 1));
    }
    return array;
  }

  /**
   * Reads items until TOKEN_END and returns the array, which may be reallocated larger than the
   * dims first given. dims is updated in place as the array grows.
   */
  private Object processArray(EncodingTokenizer dataTokenizer,
                              Class arrayClass,
                              int[] dims,
                              DeserializationContext context) throws MessageProcessingException, SchemaException {
    // The schema state entered here is restored only at TOKEN_END, after every item has been read.
    SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();
    int[] offset = dataTokenizer.getArrayOffset();
    // This is the start position for items that carry no explicit position; e.g. dims {2,3} with
    // offset {1,2} gives 5.
    int linearOffset = getLinearOffset(dims, offset);
    int dimsCount = dims.length;
    Class componentType = arrayClass;

    // find component type.
    for (int i = 0; i < dims.length; i++) {
      // Peels off one array level per declared dimension, so a String[][] target with two
      // dimensions reads String items.
      componentType = componentType.getComponentType();
    }

    // a negative single dimension means the size is unknown; the array grows as items arrive.
    Object arrayObject = allocateArray(componentType, dims);

    // One holder is shared by every unresolved item in this array and is created at the first
    // reference. Its heldArray is set at the end, so references see the array even if addIntoArray
    // reallocated it.
    ArrayItemReference.ArrayHolder holder = null;

    Type arrayMemberType = null;

    ((SchemaContext) context).nextSchemaConstruct();

    // A type named on the array token overrides the schema type at the current construct, and
    // every item uses it through a member named item.
    if (dataTokenizer.getTokenTypeName() != null) {
      QName typeName = new QName(dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName());
      arrayMemberType = XMLSchemaUtil.getSchemaType(((SchemaContext) context).getSchema(), typeName);
    } else {
      arrayMemberType = ((SchemaContext) context).getCurrentConstructSchemaType();
    }

    Member componentMember = new Member(new QName(null, "item"), arrayMemberType);

    // The chain and deserializer are looked up once, at the first non-reference item, and reused
    // for all later items since componentType does not change.
    DeserializationChain chain = null;
    Deserializer deserializer = null;

    while (true) {
      int token = dataTokenizer.nextToken();
      // TOKEN_END ends the array
      if (token == EncodingToken.TOKEN_END) {
        // The chain is released only if some item actually acquired it.
        if (chain != null) {
          context.releaseDeserializationChain(chain);
        }
        // in case arrayObject was recreated during process, correct holder's link.
        if (holder != null) {
          holder.heldArray = arrayObject;
        }
        ((SchemaContext) context).leave(state);

        return arrayObject;
      }
      // new position for each item.
      int[] dimensionalPosition = duplicatePosition(dataTokenizer.getArrayPosition(dimsCount), dimsCount);
      // REFERENCE points to a value resolved later
      if (token == EncodingToken.REFERENCE) {
        // A placeholder slot is made so the array has room when the reference resolves. The
        // ArrayItemReference keeps the same position and the same dims object.
        arrayObject = addIntoArray(arrayObject, null, linearOffset, dimensionalPosition, dims, false);
        // may be the first unresolved reference, check if array holder exists.
        if (holder == null) {
          holder = new ArrayItemReference.ArrayHolder();
        }

        ((ReferenceDeserializationContext) context).addReference(dataTokenizer.getReference(),
            new ArrayItemReference(
                arrayMemberType,
                holder,
                componentType,
                linearOffset,
                dimensionalPosition,
                dims));
      } else {
        // deserialize item.
        String id = dataTokenizer.getID();

        // Each item gets its own schema construct under componentMember, and that construct is
        // left again right after the item is read.
        SchemaContext.State memberState = ((SchemaContext) context).putSchemaConstruct(componentMember);
        // get chain and deserializer from the first time.
        if (chain == null) {
          chain = context.getDeserializationChain(componentType);
          deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
        }

        // The chain's state is saved before and restored after each item, so every item starts
        // from the same point in the chain rather than where the nested call left it.
        int chainState = ((DeserializationChainImpl) chain).getDeserializerState();
        Object component = deserializer.deserialize(dataTokenizer, componentType, context, chain);
        ((DeserializationChainImpl) chain).setDeserializerState(chainState);
        ((SchemaContext) context).leave(memberState);

        // An item carrying an id is registered so later references to that id resolve to it, even
        // when the item is itself a pending Reference.
        if (id != null) {
          ((ReferenceDeserializationContext) context).setReferencedValue(id, component);
        }

        // A returned Reference means the item's value is still pending, so no slot is made here;
        // the chained ArrayItemReference places it later.
        if (component != null && component instanceof Reference) {
          // may be the first unresolved reference, check if array holder exists.
          if (holder == null) {
            holder = new ArrayItemReference.ArrayHolder();
          }

          Reference rComp = (Reference) component;

          // put it into reference entry.
          rComp.setNextReference(
              new ArrayItemReference(
                  rComp.getSchemaType(),
                  holder,
                  componentType,
                  linearOffset,
                  dimensionalPosition,
                  dims)
              );

        } else {

          // update array item and put back into array.
          arrayObject = addIntoArray(arrayObject, component, linearOffset, dimensionalPosition, dims, true);
        }
      }
      // only if dimensionalPosition == null we need to increase the linearOffset.
      if (dimensionalPosition == null) {
        // Explicit positions leave the counter untouched; without them each item, pending or not,
        // takes the next linear slot.
        linearOffset++;
      }
    }
  }

  /**
   * dims {-1} yields a one-element array that addIntoArray later grows. For several dimensions,
   * each of the first dims[0] entries is replaced by a freshly allocated sub-array of the
   * remaining dimensions.
   */
  private final Object allocateArray(Class componentType, int[] dims) {
    Object ret;
    if (dims.length == 1 && dims[0] < 0) {
      ret = Array.newInstance(componentType, new int[]{1});
    } else {
      ret = Array.newInstance(componentType, dims);
    }
    int l = dims.length;
    if (l > 1) {
      int[] newdims = new int[l - 1];
      System.arraycopy(dims, 1, newdims, 0, l - 1);
      for (int i = 0; i < dims[0]; i++) {
        Array.set(ret, i, allocateArray(componentType, newdims));
      }
      return ret;
    } else {
      return ret;
    }
  }

  /**
   * Folds a multi-dimensional offset into a row-major index: with dims {2,3} and offset {1,2},
   * lpos goes 0*2+1 = 1, then 1*3+2 = 5. A null offset gives 0.
   */
  private int getLinearOffset(int[] dims, int[] offset) {
    int lpos = 0;
    int l = dims.length;
    if (offset != null) {
      for (int i = 0; i < l; i++) {
        lpos = lpos * dims[i] + offset[i];
      }
      return lpos;
    } else {
      return lpos;
    }
  }

  /**
   * Builds the target object, then reads member elements until TOKEN_END, setting each one through
   * its bean write method or directly on its field. The context must also be a
   * DeserializedObjectsStack.
   */
  private final Object processStructure(Class targetClass,
                                     Map properties,
                                     EncodingTokenizer dataTokenizer,
                                     DeserializationContext context) throws MessageProcessingException, NoSuchFieldException, SchemaException {
    SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

    // The factory receives the objects already on the deserialization stack, the index of the last
    // one, and the tokenizer.
    Object structure = this.objectFactory.createObject(
        targetClass,
        ((DeserializedObjectsStack) context).getDeserializedObjects(),
        ((DeserializedObjectsStack) context).getDeserializedObjectsCount() - 1,
        null,
        dataTokenizer);

    while (true) {
      int token = dataTokenizer.nextToken();
      // TOKEN_END ends the structure
      if (token == EncodingToken.TOKEN_END) {
        break;
      }
      String name = dataTokenizer.getTokenName();

      // Lookup tries the element name, then WaspSerializationHelper.mapElementName of it, then the
      // decapitalized name. The last form is accepted only if it maps to a bean property, so a
      // field found only by that form is rejected.
      Object o = properties.get(name);
      PropertyDescriptor prop = null;
      Field field = null;
      if (o == null) {
        o = properties.get(WaspSerializationHelper.mapElementName(name));
        if (o == null) {
          o = properties.get(WaspSerializationHelper.decapitalizeName(name));
          if (!(o instanceof PropertyDescriptor)) {
            o = null;
          }
          if (o == null) {
            // An element with no matching member aborts the whole structure, and deserialize wraps
            // this error in DeserializationException.
            throw new NoSuchFieldException("Don't know how to map <" + name + "> in " + targetClass);
          }
        }
      }
      if (o instanceof PropertyDescriptor) {
        prop = (PropertyDescriptor) o;
      } else {
        field = (Field) o;
      }
      // memberClass, the declared Java type, drives both the nested read and any later reference
      // resolution.
      Class memberClass;
      if (prop == null) {
        memberClass = field.getType();
      } else {
        memberClass = prop.getPropertyType();
      }

      // REFERENCE points to a value resolved later
      if (token == EncodingToken.REFERENCE) {
        // For a reference element the schema walk is advanced here because no nested deserializer
        // runs; an element the schema does not allow at this point fails.
        if (((SchemaContext) context).nextSchemaConstruct(dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName()) == null) {
          throw new MessageProcessingException("Unexpected element {" + dataTokenizer.getTokenNamespaceURI() + "}" + dataTokenizer.getTokenName());
        }
        Type compType = ((SchemaContext) context).getCurrentConstructSchemaType();
        // A type named on the element overrides the type the schema declares.
        if (dataTokenizer.getTokenTypeName() != null) {
          QName typeName = new QName(dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName());
          compType = XMLSchemaUtil.getSchemaType(((SchemaContext) context).getSchema(), typeName);
        }
        // A property without a write method fails here and in the two later branches, since its
        // value could never be stored.
        if (prop != null) {
          Method writeMethod = prop.getWriteMethod();
          if (writeMethod == null) {
            throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
          }

          ((ReferenceDeserializationContext) context).addReference(
              dataTokenizer.getReference(),
              new MethodReference(compType, structure, writeMethod, memberClass));
        } else {
          ((ReferenceDeserializationContext) context).addReference(
              dataTokenizer.getReference(),
              new FieldReference(compType, structure, field, memberClass));
        }
        // The member stays unset for now, and the context fills it when the referenced id is
        // resolved.
        continue;
      }
      // Members are read through SerializationHelper rather than a chain, with the structure under
      // construction passed along.
      Object member = SerializationHelper.deserialize(dataTokenizer, memberClass, context, structure);

      // A pending member is chained to a MethodReference or FieldReference on this structure, so
      // resolving the original reference also sets this member.
      if (member != null && member instanceof Reference) {
        Reference rMember = (Reference) member;

        if (prop != null) {
          Method writeMethod = prop.getWriteMethod();
          if (writeMethod == null) {
            throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
          }

          rMember.setNextReference(
              new MethodReference(rMember.getSchemaType(),
                  structure,
                  writeMethod,
                  memberClass));
        } else {
          rMember.setNextReference(
              new FieldReference(rMember.getSchemaType(),
                  structure,
                  field,
                  memberClass));
        }
        continue;
      }
      if (prop != null) {
        Method writeMethod = prop.getWriteMethod();
        if (writeMethod == null) {
          throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
        }

        // The message is built before the call so each catch can attach it; an exception thrown by
        // the setter itself arrives as InvocationTargetException.
        String excMessage = null;
        try {
          excMessage = "Exception thrown while setting value of class " + (member != null ? member.getClass().getName() : "<null>") + " into " + writeMethod;
          writeMethod.invoke(structure, new Object[] {
              member});
        } catch (IllegalAccessException iae) {
          throw new MessageProcessingException(excMessage, iae);
        } catch (IllegalArgumentException iae) {
          throw new MessageProcessingException(excMessage, iae);
        } catch (InvocationTargetException ite) {
          throw new MessageProcessingException(excMessage, ite);
        }
      } else {
        String excMessage = null;
        try {
          excMessage = "Exception thrown while setting value of class " + (member != null ? member.getClass().getName() : "<null>") + " into " + field;
          // setField wraps type mismatches in a MessageProcessingException, which is wrapped once
          // more here with the member class and field.
          setField(structure, field, member);
        } catch (IllegalAccessException iae) {
          throw new MessageProcessingException(excMessage, iae);
        } catch (MessageProcessingException iae) {
          throw new MessageProcessingException(excMessage, iae);
        }
      }
    }
    ((SchemaContext) context).leave(state);

    return structure;
  }

  /**
   * Copies only the first positionSize entries, truncating a longer source. A null position stays
   * null, which makes addIntoArray place the item by linear offset.
   */
  private int[] duplicatePosition(int[] position, int positionSize) {
    if (position == null) {
      return null;
    }
    int[] newArr = new int[positionSize];
    System.arraycopy(position, 0, newArr, 0, positionSize);
    return newArr;
  }

  /**
   * Must run before any structure is deserialized. With no factory configured the default factory
   * is used.
   */
  public void init(Configurable config) {
    ReflectionDeserializerConfig cfg =
        (ReflectionDeserializerConfig) config.narrow(
            reflectionDeserializerConfigClass == null ? (reflectionDeserializerConfigClass = classForName("com.garnetor.wasp.config.ReflectionDeserializerConfig")) :
                reflectionDeserializerConfigClass);

    ReflectionDeserializerConfig.DeserializedObjectFactoryConfig factoryCfg = cfg.getDeserializedObjectFactory();
    if (factoryCfg == null) {
      this.objectFactory = new DefaultDeserializedObjectFactory();
    } else {
      // try to get instance of the factory
      // if unable to, use default factory.
      try {
        ClassSpace classSpace = ClassSpaceHelper.getClassSpace(
            factoryCfg.getClassSpace(),
            config.getReferenceLocation());
        // objectFactory is cleared first so that a failed creation, which is only logged, leaves
        // it null and the default factory replaces it below.
        this.objectFactory = null;
        this.objectFactory = (DeserializedObjectFactory) classSpace.createInstance(deserializedObjectFactoryClass == null ? (deserializedObjectFactoryClass = classForName("com.garnetor.wasp.serialization.DeserializedObjectFactory")) :
            deserializedObjectFactoryClass,
            factoryCfg.getClassName());
      } catch (MalformedURLException e) {
        cat.error("", e);
      } catch (ClassNotFoundException e) {
        cat.error("", e);
      } catch (InstantiationException e) {
        cat.error("", e);
      } catch (IllegalAccessException e) {
        cat.error("", e);
      }
      if (this.objectFactory == null) {
        this.objectFactory = new DefaultDeserializedObjectFactory();
      }
    }
  }

  /**
   * When private fields are serialized, access checks are lifted just for the set and the previous
   * accessible flag is restored. Otherwise an inaccessible field throws IllegalAccessException to
   * the caller, and a value of the wrong type is rewrapped with the field and value class.
   */
  static void setField(Object data,
                final Field field,
                final Object value) throws IllegalAccessException, MessageProcessingException {
    try {
	  if (WaspSerializationHelper.serializePrivateFields()) {
	    boolean accessible = field.isAccessible();
	    field.setAccessible(true);
	    field.set(data, value);
	    field.setAccessible(accessible);
	  } else {
        field.set(data, value);
	  }
    } catch (IllegalArgumentException e) {
      throw new MessageProcessingException("Error setting field " + field + " to " + (value != null ? value.getClass().getName() : "<null>") + " : " + e.getMessage(), e);
    }
  }

  /**
   * Class objects resolved on first use through classForName and cached for all instances.
   */
  static Class byteArrayClass;
  static Class reflectionDeserializerConfigClass;
  static Class deserializedObjectFactoryClass;

  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error, so it escapes the
   * RuntimeException and Exception catches in deserialize.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
