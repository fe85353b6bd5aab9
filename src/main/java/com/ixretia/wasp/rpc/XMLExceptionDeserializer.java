/*
 * Builds a Java exception from an XML fault element. deserialize accepts only a member construct,
 * takes the schema type from xsi:type or from the member itself, and checks that the expected
 * class extends Exception. It then asks ExceptionDeserializerHelper for a constructor, has
 * deserializeParams collect the arguments, and passes both back to the helper to create the
 * instance. deserializeParams either reads one whole value through deserializeByChain or walks the
 * child elements in order. In the walk each child fills the next constructor parameter, and
 * consecutive repeated elements are gathered into one typed array.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserializes XML representation of exception to Java exceptions.
 */
public final class XMLExceptionDeserializer implements XMLDeserializer {

    /**
     * Lazily cached java.lang.Exception class, filled through loadClass on the first deserialize
     * call; the field is static and unsynchronized.
     */
    static Class exceptionClass;
    /**
     * Lazily cached java.lang.Object class, used as the member class when no constructor is
     * available to give parameter types.
     */
    static Class objectClass;

    /**
     * init method.
     */
    public void init(Configurable configurable) {
    }

    public String getMechanismType() {
        // deserializeParams asks each member's chain for the next deserializer of this same
        // mechanism, so nested members are read by deserializers of this kind.
        return "ixretia:xmlser/1.0";
    }

    public Object deserialize(Tokenizer in, Token t, Class expected, DeserializationContext ctx, DeserializationChain chain) throws MessageProcessingException {

        try {
            // Anything other than a MEMBER construct fails before any input is consumed.
            if (ctx.getCurrentConstructType() != SchemaConstruct.ConstructType.MEMBER) {
                throw new MessageProcessingException("Internall error");
            } else {
                // We are deserializing body param. We get real SchemaType from xsi:type attribute, if present, otherwise schema tye for member with this schema construct
                QName xsiType = SerializationHelper.getXsiType(in, t);
                Type schemaType = null;
                if (xsiType != null) {
                    // An xsi:type name unknown to the context is an error; there is no fallback to
                    // the member's declared type.
                    schemaType = ctx.getSchemaType(xsiType);
                    if (schemaType == null) {
                        throw new MessageProcessingException("Unable to find schema type with name:" + xsiType);
                    }
                } else {
                    schemaType = ctx.getCurrentConstructSchemaType();
                }

                // check that target class inherits from java.lang.Exception
                if (!(exceptionClass == null ? (exceptionClass = loadClass("java.lang.Exception")) : exceptionClass).isAssignableFrom(expected)) {
                    throw new MessageProcessingException("Unable to deserialize exception to class:" + expected.getName() + ". It does not inherit from java.lang.Exception!");
                }

                // exception constructor to be used for new instance of this exception
                Constructor exConstructor = ExceptionDeserializerHelper.getConstructor(expected);

                // deserialize parameters to exception
                SchemaContext.State typeState = null;
                // When xsi:type named a type, a Member with the current name but the resolved type
                // is pushed, because deserializeParams reads ctx.getCurrentConstructSchemaType and
                // must see the concrete type; the state is left again once the parameters are
                // read.
                if (xsiType != null) {
                    typeState = ctx.putSchemaConstruct(new Member(ctx.getCurrentConstructName(), schemaType));
                }
                List params = deserializeParams(in, t, expected, ctx, exConstructor);
                if (typeState != null) {
                    ctx.leave(typeState);
                }

                // create exception
                return ExceptionDeserializerHelper.constructException(exConstructor, params, expected);
            }
        } catch (MessageProcessingException mpex) {
            // MessageProcessingException and runtime exceptions pass through unchanged; other
            // checked exceptions, such as IOException or TokenizerException from reading, are
            // wrapped in a MessageProcessingException.
            throw mpex;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }


    /**
     * Deserializes params of fault.
     */
    private List deserializeParams(Tokenizer in, Token t, Class expected, DeserializationContext ctx, Constructor exConstructor) throws MessageProcessingException, IOException, TokenizerException {

        // Ordered constructor arguments; each argument is inserted at its parameter index.
        List ret = new ArrayList(11);
        Type typeToDeserialize = ctx.getCurrentConstructSchemaType();
        SchemaConstruct.ConstructType constructType = ctx.getCurrentConstructType();
        if (constructType == SchemaConstruct.ConstructType.MEMBER) {
            // a single primitive or simple-kind member is deserialized as a whole
            Member member = (Member) ctx.getCurrentSchemaConstruct();
            // Only a non-repeating member whose type resolves to a primitive class through its
            // base chain, or has the KIND_PRIMITIVE_MASK bit set, is read as one whole value.
            if (member.getMaxOccurs() == 1) {
                if (getPrimitiveClass(typeToDeserialize) != null || (typeToDeserialize.getKind() & Type.KIND_PRIMITIVE_MASK) != 0) {
                    // A single-valued primitive or simple member becomes a one-element argument
                    // list.
                    return deserializeByChain(exConstructor, ret, in, t, ctx);
                }
            }
        }

        // Array types, including the isMSArray form, are also read as one value rather than
        // element by element.
        if (XMLSchemaUtil.isArray(typeToDeserialize) || XMLSchemaUtil.isMSArray(typeToDeserialize)) {
            return deserializeByChain(exConstructor, ret, in, t, ctx);
        }

        // deserialize inner elements of the fault
        SchemaContext.State state = ctx.enterCurrentMember();
        // Index of the next constructor parameter to fill; a whole run of array elements counts as
        // a single parameter.
        int index = 0;
        Class[] paramClasses = null; // defined parameters of currect constructor
        if (exConstructor != null) {
            paramClasses = exConstructor.getParameterTypes();
        }

        // stuff associated with array deserialization
        ArrayList arrayValues = new ArrayList(11);
        // These fields track the array run being collected: whether the last element was an array
        // item, its namespace and local name, and the component class used to build the typed
        // array.
        boolean isArray = false;
        String arrayMemmberNS = null;
        String arrayMemmberLocal = null;
        Class arrayMemberClass = null;

        while (true) {
            int tok = SerializationHelper.nextNonWhitespace(in);
            // END_TOKEN ends the enclosing element
            if (tok == Tokenizer.END_TOKEN) {
                // The END_TOKEN of the fault element ends the loop.
                break;
            } else {
                // Advances the schema context to the construct that matches this child's name;
                // null means the element is not allowed at this point.
                SchemaConstruct sc = ctx.nextSchemaConstruct(in.getNamespace(), in.getLocalName());
                if (sc == null) {
                    throw new MessageProcessingException("Unexpected input element {" + in.getNamespace() + "}" + in.getLocalName() + ctx.getCurrentSchemaConstruct());
                }
                QName memberName = ctx.getCurrentConstructName();

                // detect transition from an array member to a different member
                if (isArray) {
                    String ns = in.getNamespace();
                    // Closes the pending array run when the new element's namespace or local name
                    // differs, with a null namespace matching only null. Example: two item
                    // elements followed by code store the two items as an array at index 0, and
                    // code then fills parameter 1.
                    if (
                      (arrayMemmberNS != null && !arrayMemmberNS.equals(ns)) ||
                      (arrayMemmberNS == null && ns != null) ||
                      !arrayMemmberLocal.equals(in.getLocalName())
                      ) {
                        ret.add(index++, arrayValues.toArray((Object[]) Array.newInstance(arrayMemberClass, 0)));
                        arrayValues.clear();
                    }
                }
                // Recomputed for every child, so consecutive same-named array items keep adding to
                // arrayValues.
                isArray = ctx.isCurrentConstructArray();
                SchemaContext.State arrayState = null;
                if (isArray) {
                    arrayMemmberNS = in.getNamespace();
                    arrayMemmberLocal = in.getLocalName();
                    // Pushes a Member with the item's type so the delegate reads a single item;
                    // the state is left at the matching leave below.
                    arrayState = ctx.putSchemaConstruct(new Member(memberName, ctx.getCurrentConstructSchemaType()));
                }

                // With a known constructor, more arguments than parameters is an error. Example:
                // with a two-parameter constructor, a third distinct child arrives with index 2,
                // which is not less than length 2, so it throws.
                if (paramClasses != null && paramClasses.length <= index) {
                    throw new MessageProcessingException("Unable to deserialize exception " + expected + ". Constructor " + exConstructor + " has less parameters than" + (index + 1) + ".");
                }
                Class memberClass;
                if (paramClasses != null) {
                    memberClass = paramClasses[index];
                } else {
                    memberClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
                }

                if (isArray) {
                    // For an array member the parameter class is expected to be an array type; its
                    // component type is used to read each item and to build the final array.
                    memberClass = memberClass.getComponentType();
                    arrayMemberClass = memberClass;
                }

                DeserializationChain deserChainForField = ctx.getDeserializationChain(memberClass);
                XMLDeserializer ser = (XMLDeserializer) deserChainForField.getNextDeserializerAs("ixretia:xmlser/1.0");
                // Fills t with the child's current token so the delegate starts from that element.
                in.readToken(t);

                Object member = ser.deserialize(in, t, memberClass, ctx, deserChainForField);
                // Each chain is released as soon as its member is read.
                ctx.releaseDeserializationChain(deserChainForField);
                if (isArray) {
                    ctx.leave(arrayState);
                    arrayValues.add(member);
                } else {
                    ret.add(index, member);
                    index++;
                }
            }
        }
        if (isArray) {
            // Flushes the final array run, which no following element closed.
            ret.add(index, arrayValues.toArray((Object[]) Array.newInstance(arrayMemberClass, 0)));
        }
        // Leaves the state entered by enterCurrentMember, after all children are consumed.
        ctx.leave(state);
        return ret;
    }

    /**
     * Reads the whole element as one value. When the constructor takes exactly one parameter, that
     * parameter's class guides SerializationHelper; otherwise the class passed is null. The value
     * is appended to ret, which is returned.
     */
    private List deserializeByChain(Constructor exConstructor, List ret, Tokenizer in, Token t, DeserializationContext ctx) throws MessageProcessingException {
        Class memberDeserClass = null;
        if (exConstructor != null) {
            Class[] paramClasses = exConstructor.getParameterTypes();
            if (paramClasses.length == 1) {
                memberDeserClass = paramClasses[0];
            }
        }
        ret.add(SerializationHelper.deserializeElement(in, t, memberDeserClass, ctx));
        return ret;
    }


    /**
     * Walks the type and then its base types, and returns the first class that
     * PrimitiveTypeAccessor maps from a type name. A derived simple type therefore resolves to its
     * primitive base's class. Returns null when no type in the chain maps.
     */
    public static Class getPrimitiveClass(Type type) {
        Type currType = type;
        while (currType != null) {
            QName currElementRef = currType.getName();
            if (currElementRef != null) {
                Class ret = PrimitiveTypeAccessor.getPrimitiveClass(currElementRef.getNamespaceURI(), currElementRef.getLocalPart());
                if (ret != null) {
                    return ret;
                }
            }
            currType = currType.getBaseType();
        }
        return null;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Raised as an Error, so the catch blocks in deserialize do not wrap it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
