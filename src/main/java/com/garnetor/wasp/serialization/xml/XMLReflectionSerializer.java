/*
 * Writes Java objects as XML by reflection, steered by whichever schema construct sits on top of
 * the SchemaContext stack. serializeStatic dispatches on that construct's kind: attributes become
 * string attribute values, members become elements (nil, array or structure), and types write only
 * element content. Structures walk the schema subconstructs, read each matching Java member
 * through getSerializedObject and hand it to the serialization chain found for its class. Arrays
 * push a single-occurrence clone of the construct for every item. On the normal path each
 * putSchemaConstruct or enterCurrentMember is matched by a leave, and each chain obtained is
 * released.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.serialization.EnumHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationChainImpl;
import com.garnetor.wasp.serialization.SerializationException;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct.ConstructType;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.xml.schema.validation.ValidationConfig;
import org.ixretia.xml.schema.validation.ValidationException;

/**
 * Holds no instance state: the XMLSerializer methods delegate to static helpers, so the helpers
 * can recurse into each other and into other serializers without needing an instance.
 */
public class XMLReflectionSerializer implements XMLSerializer {

  /**
   * Type names whose content is written as base64 text: writeArray checks a member's own type
   * against this set, and extendsBase64 checks the type's ancestors. Five names across three
   * schema namespaces.
   */
  private static Set base64SchemaTypes = new HashSet(19);

  static {
    base64SchemaTypes.add(new QName("http://www.w3.org/2001/XMLSchema",
        "base64Binary"));
    base64SchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema",
        "binary"));
    base64SchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema",
        "base64Binary"));
    base64SchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema",
        "base64Binary"));
    base64SchemaTypes
        .add(new QName("http://www.w3.org/1999/XMLSchema", "binary"));

  }

  /**
   * All work happens in serializeStatic; the configuration passed to init is not kept.
   */
  public void serialize(TokenWriter dataWriter, Object data,
                        SerializationContext context, SerializationChain next)
      throws MessageCreatingException {
    serializeStatic(dataWriter, data, context, next);
  }

  public void grabReferences(Object data, SerializationContext context,
                             SerializationChain next)
      throws MessageCreatingException {
    // nothing to do here
  }

  /**
   * The same identifier is passed to getNextSerializerAs in this class, so item and member
   * serializers are looked up under this mechanism.
   */
  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

  public void init(Configurable conf) {
  }

  /**
   * Dispatches on the current construct type. MessageCreatingException and RuntimeException pass
   * through unchanged, while other checked failures, such as IOException from the writer, are
   * wrapped with the data's class name.
   */
  public static void serializeStatic(TokenWriter dataWriter, Object data,
                                     SerializationContext context,
                                     SerializationChain next)
      throws MessageCreatingException {

    try {
      ConstructType typeCt =
          ((SchemaContext) context).getCurrentConstructType();
      Type type = ((SchemaContext) context).getCurrentConstructSchemaType();

      // A null attribute value writes nothing, so the attribute is omitted. Enumerations take the
      // String or "value" member, lists become a space-joined string, and anything else uses
      // primitive formatting; a null result means there is no mapping and raises an exception.
      if (typeCt == ConstructType.ATTRIBUTE) {
        if (data != null) {
          String toWrite;
          if (type.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
            toWrite = (String) getValue(data);
          } else if (type.getKind() == Type.KIND_PRIMITIVE_LIST) {
            toWrite = getListValue(data);
          } else {
            toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data, dataWriter);
          }
          if (toWrite == null) {
            throw new MessageCreatingException("No mapping for " + data
                + " into an attribute");
          }
          QName name = ((SchemaContext) context).getCurrentConstructName();
          dataWriter.writeAttribute(name.getNamespaceURI(), name
              .getLocalPart(), toWrite);
        }
      } else if (typeCt == ConstructType.MEMBER) {
        // A null member becomes an explicit nil element only when it is required and single, for
        // example minOccurs=1 and maxOccurs=1. Optional or repeatable members are omitted.
        if (data == null) {
          if (((RepeatableSchemaConstruct) type).getMinOccurs() != 0
              && ((RepeatableSchemaConstruct) type).getMaxOccurs() == 1) {
            writeNil(dataWriter, ((SchemaContext) context)
                .getCurrentConstructName());
          }
          return;
        }
        // A Java array goes to writeArray unless the schema type is a primitive list; in that case
        // the whole array is passed to writeStructure as one value.
        if (data.getClass().isArray() && type.getKind() != Type.KIND_PRIMITIVE_LIST) {
          writeArray(dataWriter, data, context);
        } else {
          writeStructure(dataWriter, data, context, next);
        }
      } else if (typeCt == ConstructType.TYPE) {
        // For a type construct the caller has already opened the enclosing element, so only its
        // content is written here.
        if (data.getClass().isArray()) {
          writeArrayContent(dataWriter, data, context);
        } else {
          writeStructureContent(dataWriter, data, context, next);
        }
      } else {
        throw new MessageCreatingException("Can not serialize "
            + data.getClass().getName()
            + ", unsupported schema construct on context stack: "
            + context.toString());
      }
    } catch (MessageCreatingException me) {
      throw me;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new MessageCreatingException("Failed to serialize a class "
          + data.getClass().getName(), e);
    }
  }

  /**
   * Writes the complete element carrying only xsi:nil="1"; the caller then returns without writing
   * any content.
   */
  private static void writeNil(TokenWriter dataWriter, QName elementName)
      throws IOException {
    // writing end element for nil == writing whole nillable element
    dataWriter.enter(elementName.getNamespaceURI(), elementName.getLocalPart());
    dataWriter.writeAttribute(Constants.XSI_NIL_QNAME.getNamespaceURI(),
        Constants.XSI_NIL_QNAME.getLocalPart(), "1");
    dataWriter.leave();
  }

  /**
   * Chooses between three layouts for an array held by a member: bare repeated items, a single
   * base64 element, or a wrapper element around the items.
   */
  private static void writeArray(TokenWriter dataWriter, Object data,
                                 SerializationContext context)
      throws MessageCreatingException, IOException {

    Member member =
        (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
    QName typeName;

    // A maxOccurs of -1 means unbounded. With maxOccurs=5 or -1, each array item becomes its own
    // sibling element under the member name, with no wrapper.
    if (((RepeatableSchemaConstruct) member).getMaxOccurs() > 1
        || ((RepeatableSchemaConstruct) member).getMaxOccurs() == -1) {
      // this member is repeatable -> write only the array content
      writeArrayContent(dataWriter, data, context);
      return;
    }

    typeName = ((SchemaConstruct) member.getType()).getName();
    // member is simple type then
    // may be it is binary
    if (typeName != null && base64SchemaTypes.contains(typeName)) {
      // The whole array, for example a byte array, becomes one element of base64 text, and nothing
      // more is written.
      writeBase64(dataWriter, member, typeName, data);
      return;
    }

    // we must start real enter
    QName elementName = ((SchemaConstruct) member).getName();
    // The wrapper element for a single-occurrence member that holds an array; the final leave in
    // this method closes it.
    dataWriter.enter(elementName.getNamespaceURI(), elementName.getLocalPart());

    // xsi:type is written as prefix:localPart, using whatever prefix the writer currently has
    // bound to the type's namespace.
    if (typeName != null) {
      dataWriter.writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),
          Constants.XSI_TYPE_QNAME.getLocalPart(),
          dataWriter.getPrefixForNamespace(typeName.getNamespaceURI()) + ":"
              + typeName.getLocalPart());
    }

    Type memberType = member.getType();

    if (((RepeatableSchemaConstruct) memberType).getMaxOccurs() > 1
        || ((RepeatableSchemaConstruct) memberType).getMaxOccurs() == -1) {
      // a "simple" set-type member will have repeated sequences inside, and
      // thus
      // looks like array for reflection, too
      writeRepeatedSequence(dataWriter, data, context);
    } else if (extendsBase64(memberType)) {
      // The type derives from a base64 type, so the array is written as one block of primitive
      // text inside the wrapper.
      dataWriter.writeContent(PrimitiveTypeAccessor.writePrimitiveObject(data));
    } else {
      // write modified member
      SchemaConstruct[] subconstructs =
          XMLSchemaUtil.getAllSubconstructs(memberType);
      // The array can only be spread over a type that has exactly one subconstruct. That
      // subconstruct is pushed so writeArrayContent repeats it once per item; with zero or several
      // subconstructs an exception reports the member's schema.
      if (subconstructs != null && subconstructs.length == 1) {
        SchemaContext.State state =
            ((SchemaContext) context).putSchemaConstruct(subconstructs[0]);
        writeArrayContent(dataWriter, data, context);
        ((SchemaContext) context).leave(state);
      } else {
        throw new MessageCreatingException(
            "Do not know how to serialize array to "
                + member.toIndentedString(0, new HashSet()));
      }
    }

    // end element from the beginning
    dataWriter.leave();
  }

  /**
   * Starts from the parent type rather than the type itself, because writeArray has already
   * checked the type's own name. Returns true at the first ancestor whose name is in
   * base64SchemaTypes.
   */
  private static boolean extendsBase64(Type type) {
    for (type = type.getBaseType(); type != null; type = type.getBaseType()) {
      QName tname = ((SchemaConstruct) type).getName();
      if (tname != null && base64SchemaTypes.contains(tname)) {
        return true;
      }
    }

    return false;
  }

  // class used for null items when looking up a serialization chain
  static Class cachedObjectClass = null;

  /**
   * Serializes each array element against a single-occurrence clone of the current construct,
   * using the XML serializer from the chain registered for that element's class.
   */
  private static void writeArrayContent(TokenWriter dataWriter, Object data,
                                        SerializationContext context)
      throws MessageCreatingException {
    Type type =
        ((SchemaContext) context).getCurrentConstructSchemaType();

    ConstructType typeCt =
        ((SchemaContext) context).getCurrentConstructType();

    // Only member and type constructs can describe repeated items; anything else is rejected
    // before any output is written.
    if (typeCt != ConstructType.MEMBER && typeCt != ConstructType.TYPE) {
      throw new UnsupportedOperationException(
          "Unhandler construct type in schema context: " + type.toString());
    }

    // write all subelements :
    // 1] clone current member schema construct
    SchemaConstruct arraySchemaConstruct =
        (SchemaConstruct) ((SchemaContext) context)
            .getCurrentSchemaConstruct().clone();

    // 2] check minOccurs and make the clone a single occurrence
    RepeatableSchemaConstruct repeatableSchemaConstruct =
        (RepeatableSchemaConstruct) arraySchemaConstruct;
    // The minOccurs check runs only when outbound minOccurs validation is switched on. For
    // example, minOccurs=3 with an array of length 2 throws a ValidationException; with validation
    // off, the two items are written.
    if (data != null
        && repeatableSchemaConstruct.getMinOccurs() > Array.getLength(data)
        && shouldValidateMinOccursOut()) {
      throw new ValidationException(
          "Unable to serialize array according to schema type "
              + repeatableSchemaConstruct
              + ". It declares minOccurs="
              + repeatableSchemaConstruct.getMinOccurs()
              + " but length of an array is " + Array.getLength(data));
    }
    // The limits change only on the clone, so the schema construct shared on the context is left
    // as it was, and each item is serialized as one occurrence.
    repeatableSchemaConstruct.setMinOccurs(1);
    repeatableSchemaConstruct.setMaxOccurs(1);

    // 3] enter all array members
    SerializationChain chain = null;
    XMLSerializer itemSerializer = null;
    Class previousObjectClass = null;
    for (int i = 0; i < Array.getLength(data); i++) {
      Object object = Array.get(data, i);
      // Null items have no class, so java.lang.Object, resolved once and cached in a static field,
      // is used to look up their chain.
      Class objectClass = (object != null) ? object.getClass() :
          (cachedObjectClass == null)
              ? (cachedObjectClass =
                  XMLReflectionSerializer.classForName("java.lang.Object"))
              : cachedObjectClass;
      SchemaContext.State state =
          ((SchemaContext) context).putSchemaConstruct(
              arraySchemaConstruct);
      // use cached stuff if possible
      if (objectClass != previousObjectClass || chain == null) {
        if (chain != null) {
          context.releaseSerializationChain(chain);
        }
        chain = context.getSerializationChain(objectClass);
        itemSerializer =
            (XMLSerializer) chain.getNextSerializerAs(
                "ixretia:xmlser/1.0");
        previousObjectClass = objectClass;
      }

      // Serializing an item can advance the chain's serializer position, so it is saved before the
      // call and restored afterwards. This lets the reused chain hand the next item to the same
      // serializer.
      int chainState = ((SerializationChainImpl) chain).getSerializerState();

      itemSerializer.serialize(dataWriter, object, context, chain);

      ((SerializationChainImpl) chain).setSerializerState(chainState);

      ((SchemaContext) context).leave(state);
    }

    // Releases the last chain still held; an empty array never obtains one.
    if (chain != null) {
      context.releaseSerializationChain(chain);
    }
  }

  /**
   * Works like writeArrayContent, but each item is written against a 1..1 clone of the current
   * schema type instead of the construct, and minOccurs is not checked. Used for set-type members
   * whose type repeats.
   */
  private static void writeRepeatedSequence(TokenWriter dataWriter,
                                            Object data,
                                            SerializationContext context)
      throws MessageCreatingException {
    Type currentType =
        ((SchemaContext) context).getCurrentConstructSchemaType();
    Type memberType = (Type) currentType.clone();
    ((RepeatableSchemaConstruct) memberType).setMinOccurs(1);
    ((RepeatableSchemaConstruct) memberType).setMaxOccurs(1);

    SerializationChain chain = null;
    XMLSerializer schemaConstructSerializer = null;
    Class previousObjectClass = null;

    for (int i = 0; i < Array.getLength(data); i++) {
      Object object = Array.get(data, i);
      Class objectClass = (object != null) ? object.getClass() :
          (cachedObjectClass == null)
              ? (cachedObjectClass =
                  XMLReflectionSerializer.classForName("java.lang.Object"))
              : cachedObjectClass;
      SchemaContext.State state =
          ((SchemaContext) context).putSchemaConstruct(memberType);

      // use cached stuff if possible
      if (objectClass != previousObjectClass || chain == null) {
        if (chain != null) {
          context.releaseSerializationChain(chain);
        }
        chain = context.getSerializationChain(objectClass);
        schemaConstructSerializer = (XMLSerializer) chain.getNextSerializerAs(
                "ixretia:xmlser/1.0");
        previousObjectClass = objectClass;
      }

      int chainState = ((SerializationChainImpl) chain).getSerializerState();

      schemaConstructSerializer.serialize(dataWriter, object, context, chain);

      ((SerializationChainImpl) chain).setSerializerState(chainState);

      ((SchemaContext) context).leave(state);
    }

    if (chain != null) {
      context.releaseSerializationChain(chain);
    }
  }

  /**
   * Opens the element, writes xsi:type and the attributes, then writes either simple text or
   * nested member content, and closes the element.
   */
  private static void writeStructure(TokenWriter dataWriter, Object data,
                                     SerializationContext context,
                                     SerializationChain next)
      throws MessageCreatingException {

    QName typeQName;

    try {
      QName elementName = ((SchemaContext) context).getCurrentConstructName();
      Type elementType = ((SchemaContext) context)
          .getCurrentConstructSchemaType();
      dataWriter.enter(elementName.getNamespaceURI(), elementName
          .getLocalPart());

      // write xsi:type attribute regardless of member/type distinction
      typeQName = ((SchemaConstruct) elementType).getName();
      // An anonymous type gets an xsi:type only when the context reports that its type was
      // replaced. In that case the nearest named ancestor is used; for example, an anonymous
      // extension of named type B is written with xsi:type B.
      if (typeQName == null) {
        // try base type qname if any
        boolean replaced =
            ((SchemaContext) context).typeOfCurrentConstructReplaced();
        if (replaced) {
          Type type = elementType;
          while ((typeQName == null)) {
            type = type.getBaseType();
            if (type == null) {
              break;
            }
            typeQName = ((SchemaConstruct) type).getName();
          }
        }
      }

      if (typeQName != null) {
        dataWriter.writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),
            Constants.XSI_TYPE_QNAME.getLocalPart(),
            dataWriter.getPrefixForNamespace(typeQName.getNamespaceURI()) + ":"
                + typeQName.getLocalPart());
      }

      // write attributes
      XMLAttributesSerializationHelper.writeAttributes(dataWriter, data,
          context, next, elementType);

      // Types with a primitive kind bit carry text content: plain simple values or complex types
      // with simple content.
      if ((elementType.getKind() & Type.KIND_PRIMITIVE_MASK) != 0) {
        // it's simple one (maybe simple content complex type or simple
        // value)
        String toWrite = null;
        StringBuffer buffer = new StringBuffer();

        // Lists and enumerations are handled first; the other branch covers values that need
        // primitive formatting.
        if (writeSimpleTypeObject(elementType, data, buffer)) {
          // enumerated types and lists
          toWrite = buffer.toString();
        } else {
          // A null ptype means the data's class is not a directly mapped primitive, so it is
          // treated as a wrapper whose "value" member holds the content.
          QName ptype = PrimitiveTypeAccessor.getPrimitiveType(data.getClass());
          if (ptype == null) {
            Object dataValue = getValue(data);
            // A wrapper with a null value is marked xsi:nil="true" and has no content.
            if (dataValue == null) {
              dataWriter
                  .writeAttribute("http://www.w3.org/2001/XMLSchema-instance",
                      "nil", "true");
            } else {
              boolean primitiveComplex = false;

              // For KIND_PRIMITIVE_COMPLEX, the value is first tried against the base type's list or enum
              // handling. Only if that fails does it fall back to primitive formatting.
              if (elementType.getKind() == Type.KIND_PRIMITIVE_COMPLEX) {
                Type baseType = elementType.getBaseType();
                if (baseType != null) {
                  if (writeSimpleTypeObject(baseType, dataValue, buffer)) {
                    primitiveComplex = true;
                    toWrite = buffer.toString();
                  }
                }
              }

              if (!primitiveComplex) {
                toWrite =
                    PrimitiveTypeAccessor.writePrimitiveObject(dataValue, dataWriter);
              }
            }

          } else {
            // primitive Java type is wrapper for a simple type
            String nsURI = ptype.getNamespaceURI();
            if ("QName".equals(ptype.getLocalPart())
                && "http://www.w3.org/2001/XMLSchema".equals(nsURI)
                || "http://www.w3.org/2000/10/XMLSchema".equals(nsURI)
                || "http://www.w3.org/1999/XMLSchema".equals(nsURI)) {
              // The QName is written straight to the content using the prefix bound to its
              // namespace, or as a bare local part when there is no prefix. toWrite is cleared so
              // it is not written a second time below.
              QName qName = (QName) data;
              String prefix =
                  dataWriter.getPrefixForNamespace(qName.getNamespaceURI());
              if (prefix != null && prefix.length() > 0) {
                dataWriter.writeContent(prefix + ":" + qName.getLocalPart());
              } else {
                dataWriter.writeContent(qName.getLocalPart());
              }
              toWrite = null;
            } else {
              toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data);
            }
          }
        }

        if (toWrite != null) {
          dataWriter.writeContent(toWrite);
        }
      } else {
        // Member or type
        if (elementType.getKind() == Type.KIND_CHOICE) {
          serializeChoice(data, elementType, context, dataWriter, next);
        } else {
          writeStructureContent(dataWriter, data, context, next);
        }
      }

      // Closes the element opened at the start of this method; an exception thrown earlier skips
      // it.
      dataWriter.leave();

    } catch (MessageCreatingException me) {
      throw me;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new MessageCreatingException(e);
    }
  }

  /**
   * Returns true after appending text. A list is appended as its space-joined items, and an
   * enumeration as the XML value that the type's enum extension maps from the object's enum field.
   * Returns false, with the buffer untouched, for other kinds. An enum value with no mapping
   * raises an exception.
   */
  private static boolean writeSimpleTypeObject(Type elementType, Object data,
                                               StringBuffer buffer)
      throws IllegalAccessException, MessageCreatingException {
    if (elementType.getKind() == Type.KIND_PRIMITIVE_LIST) {
      buffer.append(getListValue(data));
    } else if (elementType.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
      SimpleTypeEnumExtension ste = (SimpleTypeEnumExtension) elementType
          .getExtension("SimpleTypeEnumExtension");
      String toWrite = ste.getXMLValue(EnumHelper.getEnumField(data));
      if (toWrite == null) {
        throw new MessageCreatingException("Failed to serialize enumerated "
            + "class " + data.getClass().getName() + ", type: " + elementType);
      } else {
        buffer.append(toWrite);
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Writes the content of a type by walking its subconstructs in schema order, or delegates to
   * serializeChoice when the type is a choice.
   */
  private static void writeStructureContent(TokenWriter dataWriter, Object data,
                                            SerializationContext context,
                                            SerializationChain next)
      throws MessageCreatingException {
    try {
      if (((SchemaContext) context).getCurrentConstructSchemaType().getKind()
          == Type.KIND_CHOICE) {
        serializeChoice(data,
            ((SchemaContext) context).getCurrentConstructSchemaType(), context,
            dataWriter, next);
        return;
      }
      // Maps Java member names to Field or PropertyDescriptor entries; getSerializedObject looks
      // values up in it.
      Map props
          = WaspSerializationHelper.getProperties(data.getClass());

      // go through the schemaconstructs and write member by member
      SchemaContext.State state =
          ((SchemaContext) context).enterCurrentMember();
      // enterCurrentMember moves into the type's subconstructs and each nextSchemaConstruct call
      // advances one step; the leave after the loop restores the outer position.
      while (((SchemaContext) context).nextSchemaConstruct() != null) {
        // a member needs to be addressed as Java member, not as XML element
        String javaName =
            WaspSerializationHelper.getConstructJavaMemberName(
                ((SchemaContext) context).getCurrentSchemaConstruct());
        Object toSerialize = data;

        // A construct that maps to a Java member is serialized with that member's value through a
        // chain looked up and released for each member. A construct with no Java name is written
        // by serializeStatic against the same object.
        if (javaName != null) {
          // we handle only javaClass members, not types here (content of
          // enclosing sc. already serialized)
          toSerialize = getSerializedObject(data, props, javaName);
          Class cls = (toSerialize != null) ? toSerialize.getClass() :
              (cachedObjectClass == null)
                  ? (cachedObjectClass =
                      XMLReflectionSerializer.classForName("java.lang.Object"))
                  : cachedObjectClass;
          SerializationChain chain = context.getSerializationChain(cls);
          XMLSerializer schemaConstructSerializer =
              (XMLSerializer) chain.getNextSerializerAs("ixretia:xmlser/1.0");
          schemaConstructSerializer.serialize(dataWriter, toSerialize, context,
              chain);
          context.releaseSerializationChain(chain);
        } else {
          serializeStatic(dataWriter, data, context, next);
        }
      }
      ((SchemaContext) context).leave(state);
    } catch (MessageCreatingException me) {
      throw me;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new MessageCreatingException("Couldn't serialize a class: "
          + data.getClass().getName(), e);
    }
  }

  /**
   * Called only by writeArrayContent to decide whether a too-short array raises an error.
   */
  private static boolean shouldValidateMinOccursOut() {
    CallContext callContext = Current.getCallContext();
    if(callContext == null) {
      return false;
    }
    ValidationConfig conf =
        (ValidationConfig) callContext.getContextData()
            .get("validation.config.key");
    // Both flag tests must pass: DIRECTION_OUT in the direction and VT_MINOCCURS in the validation
    // type. With no call context or no config under "validation.config.key", the check is off.
    return conf != null
        && (conf.getDirection() & ValidationConfig.DIRECTION_OUT) > 0
        && (conf.getValidationType() & ValidationConfig.VT_MINOCCURS)
            > 0;
  }

  /**
   * Writes the extension base content first, then resolves the Java choice class, and finally
   * writes the alternative picked by the discriminator.
   */
  private static void serializeChoice(Object data, Type elementType,
                                      SerializationContext context,
                                      TokenWriter dataWriter,
                                      SerializationChain next)

      throws MessageCreatingException {
    try {
      // serialize extension base type first (if any)
      if (elementType.getBaseType() != null) {
        SchemaContext.State baseState =
            ((SchemaContext) context)
                .putSchemaConstruct(elementType.getBaseType());
        // The base part is serialized with a null chain, so it goes through this class's own
        // dispatch.
        serializeStatic(dataWriter, data, context, null);
        ((SchemaContext) context).leave(baseState);
      }

      // The Java class for the choice comes from the type mapping, loaded with the data's class
      // loader. When there is no mapping or the class is not found, the data's own class is used.
      String javaName = ((TypeMappingContext) context).getType(elementType);
      Class choiceClass = null;
      try {
        if (javaName != null) {
          choiceClass = data.getClass().getClassLoader().loadClass(
            javaName);
        } else {
          choiceClass = data.getClass();
        }
      } catch (ClassNotFoundException e) {
        choiceClass = data.getClass();
      }

      // then serialize choice content
      if (!ChoiceHelper.isChoiceEmpty(data, javaName)) {
        // The discriminator selects the schema construct, whose Java member name then gives the
        // value to write.
        String discrString
            = ChoiceHelper.getChoiceDiscriminatorString(data, choiceClass);
        SchemaConstruct choiceConstruct
            = ChoiceHelper.getChoiceConstruct(elementType, discrString);
        String choiceJavaName
            = WaspSerializationHelper.getConstructJavaMemberName(
            choiceConstruct);

        Object choiceObject = ChoiceHelper.getChoiceValue(data,
                choiceJavaName);

        SchemaContext.State state =
            ((SchemaContext) context).putSchemaConstruct(choiceConstruct);

        Class cls = (choiceObject != null) ? choiceObject.getClass() :
            (cachedObjectClass == null)
                ? (cachedObjectClass =
                    XMLReflectionSerializer.classForName("java.lang.Object"))
                : cachedObjectClass;

        // The next parameter is replaced by a chain for the chosen value's class, which is
        // released once the value has been written.
        next = context.getSerializationChain(cls);
        XMLSerializer serializer =
            (XMLSerializer) next.getNextSerializerAs(
                "ixretia:xmlser/1.0");
        serializer.serialize(dataWriter, choiceObject, context, next);
        context.releaseSerializationChain(next);

        ((SchemaContext) context).leave(state);
      }

    } catch (MessageCreatingException me) {
      throw me;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new MessageCreatingException("Couldn't serialize a choosable class",
          e);
    }
  }

  /**
   * Writes a single element with an xsi:type attribute and the data's primitive text; data that
   * PrimitiveTypeAccessor cannot format raises an exception.
   */
  private static void writeBase64(TokenWriter dataWriter, Member member,
                                  QName typeName, Object data)
      throws IOException, MessageCreatingException {

    dataWriter
        .enter(((SchemaConstruct) member).getName().getNamespaceURI(),
            ((SchemaConstruct) member).getName().getLocalPart());

    dataWriter
        .writeAttribute(Constants.XSI_TYPE_QNAME.getNamespaceURI(),
            Constants.XSI_TYPE_QNAME.getLocalPart(),
            dataWriter.getPrefixForNamespace(typeName.getNamespaceURI())
                + ":" + typeName.getLocalPart());

    String toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data);

    if (toWrite == null) {
      throw new MessageCreatingException(
          "not a supported primitive type : " + data.getClass().getName());
    }

    dataWriter.writeContent(toWrite);

    dataWriter.leave();
  }

  /**
   * Tries four lookups in order: the exact name, the mapped name, the decapitalized name (accepted
   * only for a bean property), then the mapped name with its first letter upper-cased. For
   * "price", that means "price", then map("price"), then decapitalize("price"), then map("Price").
   * Throws if all four fail.
   */
  static Object getSerializedObject(Object data, Map props,
                                    String javaName)
      throws SerializationException, InvocationTargetException,
      IllegalAccessException {

    Object fieldOrMethod = props.get(javaName);
    if (fieldOrMethod == null) {
      fieldOrMethod = props.get(WaspSerializationHelper.mapElementName(javaName));
      if (fieldOrMethod == null) {
        fieldOrMethod = props.get(
            WaspSerializationHelper.decapitalizeName(javaName));
        if (!(fieldOrMethod instanceof PropertyDescriptor)) {
          // a decapitalized name is accepted only for bean properties
          fieldOrMethod = null;
        }
      }
      if (fieldOrMethod == null) {
        char[] chars = javaName.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        fieldOrMethod = props.get(
            WaspSerializationHelper.mapElementName(new String(chars)));
        if (fieldOrMethod == null) {
          throw new SerializationException("Member " + javaName + " not "
              + "found within " + data.getClass());
        }
      }
    }
    Object memberObject;
    // A bean property is read through its getter, and anything else is treated as a Field.
    if (fieldOrMethod instanceof PropertyDescriptor) {
      PropertyDescriptor pd = (PropertyDescriptor) fieldOrMethod;

      Method readMethod = pd.getReadMethod();
      if (readMethod == null) {
        throw new SerializationException("Don't have access to a read method "
            + "for property " + javaName + " in " + data.getClass());
      }

      memberObject = readMethod.invoke(data);
    } else {
      //field
      memberObject = getField(data, (Field) fieldOrMethod);
    }
    return memberObject;
  }

  /**
   * When private fields may be serialized, an inaccessible field is opened for the read and closed
   * again. Synchronizing on the Field makes concurrent calls through this method on the same Field
   * take turns.
   */
  private static Object getField(Object data, Field field)
      throws IllegalAccessException {
    if (WaspSerializationHelper.serializePrivateFields()) {
      synchronized (field) {
        if (!field.isAccessible()) {
          field.setAccessible(true);
          Object memberObject = field.get(data);
          field.setAccessible(false);
          return memberObject;
        }
        return field.get(data);
      }
    }
    return field.get(data);
  }

  /**
   * Returns null for null, the String itself for a String, and otherwise the object's "value"
   * member. Checked lookup failures also return null, which callers treat as no mapping; runtime
   * exceptions propagate.
   */
  private static Object getValue(Object data) {
    if (data == null) {
      return null;
    }
    if (data instanceof String) {
      return data;
    }

    try {
      Map props =
          WaspSerializationHelper.getProperties(data.getClass());
      return getSerializedObject(data, props, "value");
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Joins the items of an array with single spaces; for example, items whose texts are x, y and z
   * give "x y z". Each item uses primitive formatting first and its "value" member otherwise. A
   * value that is neither a String nor an array makes Array.getLength throw
   * IllegalArgumentException.
   */
  private static String getListValue(Object data) {
    if (data == null) {
      return null;
    }
    if (data instanceof String) {
      return (String) data;
    }

    int len = java.lang.reflect.Array.getLength(data);
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < len; i++) {
      if (i > 0) {
        ret.append(' ');
      }
      Object item = java.lang.reflect.Array.get(data, i);
      String text = PrimitiveTypeAccessor.writePrimitiveObject(item);
      ret.append(text != null ? text : getValue(item));
    }

    return ret.toString();
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so that the inline
   * cachedObjectClass initializers can call this without handling a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
