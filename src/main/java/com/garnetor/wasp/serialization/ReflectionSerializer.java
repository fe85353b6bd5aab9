/*
 * Writes Java objects as XML encoding tokens by reading their fields and bean properties through
 * reflection, guided by the schema member that the SchemaContext currently points at.
 * serializeViaSchema branches on the schema type kind. Primitives, lists and enumerations go
 * straight to the writer, and structures walk their schema members and read each value with
 * getMemberValue. Arrays are measured and then written element by element in writeArray, while
 * sequence and all kinds are rewritten as array or structure members and dispatched again.
 * grabReferencesViaSchema follows the same branching but writes nothing, only registering objects
 * with the ReferenceSerializationContext. Both passes cast the context to SchemaContext and
 * ReferenceSerializationContext, and on the normal path each enterCurrentMember or putMember is
 * followed by leave(state).
 */
package com.garnetor.wasp.serialization;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Reflection based Java object to XML serializer.
 */
public class ReflectionSerializer implements Serializer {
    /**
     * Set on the first null array element that writeArray meets, then reused for later null
     * elements.
     */
    static Class objectClassCache;  // cached java.lang.Object class, used by writeArray for null elements

    /**
     * writeArray asks element chains for their next serializer under this same mechanism id.
     */
    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    /**
     * The member to write must already be current in the SchemaContext, because serializeViaSchema
     * reads the name and type from it rather than from data.
     */
    public void serialize(final  EncodingTokenWriter dataWriter,
                          final Object data,
                          final int[] arrayPos,
                          final SerializationContext context,
                          final SerializationChain chain) throws MessageCreatingException {

        serializeViaSchema(dataWriter, data, arrayPos, context, chain);
    }

    /**
     * Runs the schema-driven branching without writing anything, only registering objects with the
     * reference context.
     */
    public void grabReferences(final java.lang.Object data,
                               final SerializationContext context,
                               final SerializationChain chain)
        throws MessageCreatingException {

        grabReferencesViaSchema(data, context, chain);
    }

    /**
     * @see SchemaContext#getCurrentMember()
     */
    protected void serializeViaSchema(final EncodingTokenWriter dataWriter,
                                      final Object data,
                                      final int[] arrayPos,
                                      final SerializationContext context,
                                      final SerializationChain chain)
        throws MessageCreatingException {

        try {
            // A context that does not implement both context interfaces fails here with a
            // ClassCastException, which the RuntimeException branch below rethrows unchanged.
            final Member member = ((SchemaContext)context).getCurrentMember();
            // The id is looked up before the type check and is passed to every writer call made
            // for this member.
            final String idString = ((ReferenceSerializationContext)context).getMultirefId(data);
            final Type type = member.getType();

            if (type == null) {
                throw new SerializationException(
                    "Can not serialize unknown type of member " + member
                );
            }

            switch (type.getKind()) {
                case Type.KIND_PRIMITIVE: {
                    // QName values get their own writer call. Every other primitive is turned into
                    // text by PrimitiveTypeAccessor first.
                    if (data instanceof QName) {
                        dataWriter.writeQName(member.getName(), type.getName(), (QName)data, arrayPos, idString);
                    } else {
                        dataWriter.writePrimitive(member.getName(), type.getName(), PrimitiveTypeAccessor.writePrimitiveObject(data), arrayPos, idString);
                    }
                    break;
                }
                case Type.KIND_PRIMITIVE_LIST: {
                    // getListValue joins an array with single spaces, so int[]{1, 2, 3} is written
                    // as "1 2 3". A String is written as it is.
                    dataWriter.writePrimitive(member.getName(), type.getName(), getListValue(data), arrayPos, idString);
                    break;
                }
                case Type.KIND_PRIMITIVE_ENUMERATION: {
                    // EnumHelper gives the Java-side name of the constant, and the type's enum
                    // extension maps that name to the XML literal that is written.
                    final SimpleTypeEnumExtension ext = (SimpleTypeEnumExtension)type.getExtension("SimpleTypeEnumExtension");
                    final String enumField = EnumHelper.getEnumField(data);
                    final String value = ext.getXMLValue(enumField);

                    dataWriter.writePrimitive(member.getName(), type.getName(), value, arrayPos, idString);
                    break;
                }
                case Type.KIND_STRUCTURE: {
                    dataWriter.writeStructureStart(member.getName(), type.getName(), arrayPos, idString);

                    // The map holds either PropertyDescriptor or Field values, and getMemberValue
                    // handles both.
                    final Map props = WaspSerializationHelper.getProperties(data.getClass());

                    // Entering the member makes nextMember walk the structure's subconstructs; the
                    // saved state restores the outer position afterwards.
                    final SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

                    // Each step reads the Java value for the current member and hands it to
                    // SerializationHelper.serialize with a null arrayPos. That call returns the
                    // next member, and the loop stops when it returns null.
                    for (Member memberObj = ((SchemaContext)context).nextMember();
                        memberObj != null;
                        memberObj = SerializationHelper.serialize(dataWriter,
                                getMemberValue(props, data, memberObj,
                                        WaspSerializationHelper.getConstructJavaMemberName(memberObj), " not found within "),
                                null, context)) {}

                    ((SchemaContext)context).leave(state);

                    dataWriter.writeStructureEnd();
                    break;
                }
                case Type.KIND_ARRAY: {
                    // The dimension count is read before entering the member, while the array
                    // member itself is still current.
                    final int dims = ((SchemaContext)context).getCurrentMember().getType().getDimensions(); // makes assumption that dimensions is constant
                    final SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

                    // After entering, the first subconstruct is the element member, and its type
                    // supplies the element type name for writeArrayStart.
                    final Member arrayMember = ((SchemaContext)context).nextMember(); // corresponding to "array"
                    final int[] size = new int[dims];
                    Object element = data;

                    // discover array dimensions
                    for (int i = 0; i < dims; i++) {
                        // Only the first element at each level is measured. int[2][3] gives size
                        // {2, 3}, while new int[0][5] gives {0, 0} because an empty or null level
                        // leaves every deeper size at zero.
                        if (element == null) {
                            size[i] = 0;
                        } else {
                            size[i] = Array.getLength(element);
                        }
                        if (element == null || Array.getLength(element) == 0) {
                            element = null;
                        } else {
                            element = Array.get(element, 0);
                        }
                    }

                    final Type arrayMemberType = arrayMember.getType();
                    if (arrayMemberType != null) {
                        // The state is left before writeArray, because writeArray enters the array
                        // member again itself and moves to its item construct at the last
                        // dimension.
                        dataWriter.writeArrayStart(member.getName(), arrayMemberType.getName(), size, arrayPos, idString);
                        ((SchemaContext)context).leave(state);
                        // Recursion starts at dimension 0 with the sizes measured above.
                        writeArray(dataWriter, data, arrayPos, size, 0, context);
                        dataWriter.writeArrayEnd();
                        break;
                    }
                    throw new SerializationException("Can not serialize arrays of unknown type");
                }
                case Type.KIND_SEQUENCE: {
                    // XMLSchemaUtil decides whether the sequence describes repeated items, which
                    // selects the array path over the structure path.
                    if (XMLSchemaUtil.isArray(type)) {
                        final Member wrapperMember;
                        // A KIND_SEQUENCE type that describes an array is rewritten into a synthetic KIND_ARRAY
                        // member with a single "item" subconstruct, then serialized recursively as
                        // an array.
                        wrapperMember = createArrayMember(member.getName(), type, ((SchemaContext)context).getSchema());
                        final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                        // The call dispatches again on the wrapper, which is now the current
                        // member.
                        serialize(dataWriter, data, arrayPos, context, chain);
                        ((SchemaContext)context).leave(state);
                    } else {
                        // A KIND_SEQUENCE type without array content is serialized as a structure: a cloned
                        // type is switched to KIND_STRUCTURE and the method recurses with a wrapper
                        // member, so the shared schema type is never changed.
                        final Type copy = (Type)type.clone();
                        copy.setKind(Type.KIND_STRUCTURE);
                        final Member wrapperMember = new Member(member.getName(), copy, true);
                        final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                        serialize(dataWriter, data, arrayPos, context, chain);
                        ((SchemaContext)context).leave(state);
                    }
                    break;
                }
                // KIND_ALL is treated the same way as a non-array KIND_SEQUENCE, re-dispatching as a
                // structure on a cloned type.
                case Type.KIND_ALL: {
                    final Type copy = (Type)type.clone();
                    copy.setKind(Type.KIND_STRUCTURE);
                    final Member wrapperMember = new Member(member.getName(), copy, true);
                    final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                    serialize(dataWriter, data, arrayPos, context, chain);
                    ((SchemaContext)context).leave(state);
                    break;
                }
                default: {
                    throw new SerializationException("Serialization of " + type.toString() + " not supported");
                }
            }
        } catch (SerializationException e) {
            // SerializationException and runtime exceptions pass through unchanged, so only
            // checked exceptions are wrapped below.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // This covers checked exceptions such as those from reflective reads in getMemberValue
            // or from the type clones.
            throw new SerializationException(e);
        }
    }

    /**
     * Writes out given <code>data</code> as a primitive-based array object.
     */
    private void writeArray(final EncodingTokenWriter dataWriter, final Object data,
                    final int[] arrayPos, final int[] size, final int dimension, final SerializationContext context)
            throws MessageCreatingException {
        try {
            // Elements are written only at the last dimension. Outer dimensions recurse, so a 2x3
            // array makes two calls at dimension 1, each writing three elements.
            final int dimensionCount = size.length;
            if (dimension == dimensionCount - 1) {
                // Entering the array member and moving to item makes getCurrentConstructName
                // return the element name used for nils and references.
                final SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

                // we can process array elements knowing that they are all objects
                ((SchemaContext)context).nextSchemaConstruct(); // synch. to "item" member
                SerializationChain chain = null;
                Serializer serializer = null;
                Class previousObjectClass = null, objectClass;
                // References are considered only outside the multiref-writing phase.
                final boolean referencingMultirefs = !((ReferenceSerializationContext)context).isSerializingMultirefs();
                final boolean multirefsNotInline = !((ReferenceSerializationContext)context).isMultirefsInline();
                for (int i = 0; i < size[dimension]; i++) {
                    // A null row still produces size[dimension] nil elements. With size {2, 3} and
                    // a null second row, three nils are written for that row.
                    if (data == null) {
                        dataWriter.writeNil(((SchemaContext)context).getCurrentConstructName(), arrayPos);
                        continue;
                    }
                    final Object object = Array.get(data, i);
                    // When multirefs are written out of line, or the object has already been
                    // written, a non-null getMultirefRef result is emitted as a reference instead
                    // of the content.
                    if (referencingMultirefs && object != null
                            && (multirefsNotInline
                                   || ((ReferenceSerializationContext)context).isReferenceSerialized(object))) {
                        final String ref  = ((ReferenceSerializationContext)context).getMultirefRef(object);
                        if (ref != null) {
                            dataWriter.writeReference(((SchemaContext)context).getCurrentConstructName(), null, ref);
                            continue;
                        }
                    }
                    // Null elements are dispatched through the chain for Object, because they have
                    // no class of their own.
                    if (object != null) {
                        objectClass = object.getClass();
                    } else {
                        if (objectClassCache == null) {
                            objectClass = classForName("java.lang.Object");
                            objectClassCache = objectClass;
                        } else {
                            objectClass = objectClassCache;
                        }
                    }
                    // A chain is reused for consecutive elements of the same class and released
                    // when the class changes. String, String, Integer fetches two chains.
                    if (objectClass != previousObjectClass || chain == null) {
                        if (chain != null) {
                            context.releaseSerializationChain(chain);
                        }
                        chain = context.getSerializationChain(objectClass);
                        serializer = (Serializer)chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);
                        previousObjectClass = objectClass;
                    }
                    // The chain position is saved and restored around each element so the same
                    // chain can serve the next element from the same starting point.
                    final int chainState = ((SerializationChainImpl)chain).getSerializerState();
                    serializer.serialize(dataWriter, object, null, context, chain);
                    ((SerializationChainImpl)chain).setSerializerState(chainState);
                }
                if (chain != null) {
                    context.releaseSerializationChain(chain);
                }
                ((SchemaContext)context).leave(state);

            } else {
                // A null row is passed down as null, so the deeper levels write nils for it.
                for (int i = 0; i < size[dimension]; i++) {
                    writeArray(dataWriter, data == null ? null : Array.get(data, i), arrayPos, size, dimension + 1, context);
                }
            } // not the last dimension
        } catch (ArrayIndexOutOfBoundsException aie) {
            // A row shorter than the first row measured by the caller makes Array.get overrun, and
            // that error is reported here as mismatched dimensions.
            throw new MessageCreatingException("All array dimensions must match prescribed size, i.e all arrays in array ([][]) must have the same size.", aie);
        } catch (MessageProcessingException ex) {
            // Processing errors from the writer or context are rethrown as creation errors.
            throw new MessageCreatingException(ex);
        }
    }

    /**
     * Takes no configuration.
     */
    public void init(final Configurable config) {
    }

    protected void grabReferencesViaSchema(final java.lang.Object data,
                                           final SerializationContext context,
                                           final SerializationChain chain)
        throws MessageCreatingException {

        try {
            // The type is taken from the current construct rather than from getCurrentMember,
            // which serializeViaSchema uses.
            final Type type = ((SchemaContext)context).getCurrentConstructSchemaType();

            if (type == null) {
                throw new SerializationException(
                    "Can not serialize unknown type of member " + ((SchemaContext)context).getCurrentMember()
                );
            }

            switch (type.getKind()) {
                case Type.KIND_PRIMITIVE:
                case Type.KIND_PRIMITIVE_LIST:
                    // Only values whose class is not a Java literal type are registered, so
                    // wrapper and literal values never become multirefs.
                    if (!PrimitiveTypeAccessor.isJavaLiteralType(data.getClass())) {
                        ((ReferenceSerializationContext)context).registerReference(data, type);
                    }
                    break;
                // Enumeration values are never registered.
                case Type.KIND_PRIMITIVE_ENUMERATION:
                    break;
                case Type.KIND_STRUCTURE: {
                    // A null result means the object was registered just now. A non-null id means
                    // it was already seen, so an object reached twice is descended into only once.
                    final String idString = ((ReferenceSerializationContext)context).registerReference(data, type);

                    if (idString == null) { // not registered yet

                        final Map props = WaspSerializationHelper.getProperties(data.getClass());

                        final SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

                        // Props are looked up here by the member's local name, while the writing
                        // pass uses getConstructJavaMemberName, so the two passes use different
                        // keys. The loop moves on through getCurrentMember after each helper call.
                        for (Member member = ((SchemaContext)context).nextMember();
                            member != null;
                            member = ((SchemaContext)context).getCurrentMember()) {
                            SerializationHelper.grabReferences(
                                    getMemberValue(props, data, member, member.getName().getLocalPart(), " not found in "),
                                    context);
                        }

                        ((SchemaContext)context).leave(state);
                    }
                    break;
                }
                case Type.KIND_ARRAY: {
                    final String idString = ((ReferenceSerializationContext)context).registerReference(data, type);

                    if (idString == null) { // not registered yet
                        // A schema array bound to a non-array Java value is rejected before
                        // grabArray calls Array.getLength on it.
                        if (!data.getClass().isArray()) {
                            throw new MessageCreatingException("Class "
                                + data.getClass() + " is not an array"
                            );
                        }
                        // The dimension count from the schema type controls how deep grabArray
                        // recurses.
                        grabArray(data, context, type.getDimensions());
                    }
                    break;
                }
                case Type.KIND_SEQUENCE: {
                    // The wrapper is named after the current construct, not the current member's
                    // name as in serializeViaSchema.
                    if (XMLSchemaUtil.isArray(type)) {
                        // array
                        final Member wrapperMember = createArrayMember(((SchemaContext)context).getCurrentConstructName(),
                                                                       type, ((SchemaContext)context).getSchema());
                        final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                        grabReferences(data, context, chain);
                        ((SchemaContext)context).leave(state);
                    } else {
                        final Type copy = (Type)type.clone();
                        copy.setKind(Type.KIND_STRUCTURE);
                        // As in serializeViaSchema, a cloned type switched to structure keeps the
                        // shared schema type unchanged.
                        final Member wrapperMember = new Member(((SchemaContext)context).getCurrentConstructName(), copy);
                        final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                        grabReferences(data, context, chain);
                        ((SchemaContext)context).leave(state);
                    }
                    break;
                }
                case Type.KIND_ALL: {
                    // Same structure rewrite as the non-array sequence case.
                    final Type copy = (Type)type.clone();
                    copy.setKind(Type.KIND_STRUCTURE);
                    final Member wrapperMember = new Member(((SchemaContext)context).getCurrentConstructName(), copy);
                    final SchemaContext.State state = ((SchemaContext)context).putMember(wrapperMember);
                    grabReferences(data, context, chain);
                    ((SchemaContext)context).leave(state);
                    break;
                }
                default: {
                    // The error text uses the type's indented form; the empty HashSet is passed in
                    // as the starting set for that call.
                    throw new SerializationException(
                        "Serialization of " + type.toIndentedString(0, new HashSet()) + " not supported"
                    );
                }
            }
        } catch (SerializationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Builds the synthetic array member used for array-like sequences: a clone of kind KIND_ARRAY,
     * with dimensions from XMLSchemaUtil and a single subconstruct named item, with no namespace,
     * of the element type.
     */
    private Member createArrayMember(final QName name, final Type type, final SchemaHolder schema) throws SchemaException {
        // The clone is switched to KIND_ARRAY after the member is built; the member holds the same
        // clone, so it sees the change.
        final Type copy = (Type)type.clone();
        final Member member = new Member(name, copy, true);
        copy.setKind(Type.KIND_ARRAY);
        // Dimensions and element type are computed from the original type, not from the modified
        // clone.
        copy.setDimensions(XMLSchemaUtil.getArrayDimensions(schema, type));
        final Type ltype = XMLSchemaUtil.getArrayMemberType(schema, type);
        copy.setSubconstructs(new Member[]{ new Member(new QName(null, "item"), ltype, true) });

        return member;
    }

    private void grabArray(final Object data, final SerializationContext context, final int dimensions)
        throws MessageCreatingException {
        // Null arrays and null rows have nothing to register.
        if (data == null) {
            return;
        }
        final int n = Array.getLength(data);
        if (dimensions == 1) {
            final SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
            // we can process array elements knowing that they are all objects
            ((SchemaContext)context).nextSchemaConstruct(); // synch. to "item" member
            SerializationChain chain = null;
            XMLSerializer serializer = null;
            Class previousValueClass = null, valueClass;
            for (int i = 0; i < n; i++) {
                final Object value = Array.get(data, i);
                // Null elements and objects that already have a multiref id are skipped.
                if (value == null || ((ReferenceSerializationContext)context).getMultirefId(value) != null) {
                    continue;
                }
                valueClass = value.getClass();
                // Literal-typed elements are skipped, matching the primitive case in
                // grabReferencesViaSchema.
                if (PrimitiveTypeAccessor.isJavaLiteralType(valueClass)) {
                    continue;
                }
                if (valueClass != previousValueClass || chain == null) {
                    if (chain != null) {
                        context.releaseSerializationChain(chain);
                    }
                    chain = context.getSerializationChain(valueClass);
                    // The chain is asked for its next serializer under a different mechanism id
                    // than writeArray uses, and the result is cast to XMLSerializer.
                    serializer = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
                    previousValueClass = valueClass;
                }
                // The chain state is saved and restored around each element, as in writeArray, so
                // one chain serves consecutive elements of the same class.
                final int chainState = ((SerializationChainImpl)chain).getSerializerState();
                serializer.grabReferences(value, context, chain);
                ((SerializationChainImpl)chain).setSerializerState(chainState);
            }
            if (chain != null) {
                context.releaseSerializationChain(chain);
            }
            ((SchemaContext)context).leave(state);
            return;
        }
        // Each recursion step removes one dimension, so three dimensions descend to 2 and then 1,
        // where the elements are visited.
        final int subDim = dimensions - 1;
        for (int i = 0; i < n; i++) {
            grabArray(Array.get(data, i), context, subDim);
        }
    }

    /**
     * Reads the value of the Java field or property matching the given schema member name.
     */
    private Object getMemberValue(final Map props, final Object data, final Member memberObj,
                                  final String memberName, final String notFoundText) throws Exception {
        // The lookup tries the exact name, then the mapped element name, then the decapitalized
        // name. The last form is accepted only when it resolves to a property, so a plain field
        // found under it still leads to the not-found error.
        Object field = props.get(memberName);

        if (field == null) {
            field = props.get(WaspSerializationHelper.mapElementName(memberName));

            if (field == null) {
                field = props.get(WaspSerializationHelper.decapitalizeName(memberName));

                if (!(field instanceof PropertyDescriptor)) {
                    field = null;
                }
            }

            if (field == null) {
                throw new SerializationException(
                    "Member "
                    + memberObj
                    + notFoundText
                    + data.getClass()
                );
            }
        }

        Object memberObject = null;

        // Getter failures surface as checked reflection exceptions, which the callers' catch
        // blocks wrap in SerializationException.
        if (field instanceof PropertyDescriptor) { // property accessed via get/set methods
            final Method readMethod = ((PropertyDescriptor)field).getReadMethod();

            if (readMethod == null) {
                throw new SerializationException(
                    "Don't have access to a read method for property "
                    + memberObj
                    + " in "
                    + data.getClass()
                );
            }

            memberObject = readMethod.invoke(data);
        } else {
            // Plain fields are read through the helper rather than with Field.get directly.
            memberObject = WaspSerializationHelper.getField(data, (Field)field);
        }
        return memberObject;
    }

    /**
     * Returns null for null and passes a String through unchanged. Anything else must be an array,
     * or Array.getLength throws IllegalArgumentException. Elements are appended with
     * StringBuffer.append(Object), so a null element appears as "null".
     */
    private String getListValue(final Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof String) {
            return (String)data;
        }
        final int len = Array.getLength(data);
        final StringBuffer ret = new StringBuffer();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                ret.append(' ');
            }
            ret.append(Array.get(data, i));
        }
        return ret.toString();
    }

    /**
     * A ClassNotFoundException becomes an unchecked NoClassDefFoundError, so callers need not
     * declare it.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
