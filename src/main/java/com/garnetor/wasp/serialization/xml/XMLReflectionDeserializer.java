/*
 * Turns a tokenized XML stream into Java objects by reflection, guided by the schema construct the
 * SchemaContext is currently positioned on. deserializeStatic dispatches by construct: attributes
 * go to deserializeAttribute, single-occurrence simple-typed members go to deserializePrimitive,
 * array classes go to deserializeArray, and everything else goes to deserializeStructure.
 * deserializeStructure falls back to deserializeChoice when the class cannot be instantiated and
 * the type is a choice. Nested members and array items get their deserializer from the context's
 * deserialization chain under the "ixretia:xmlser/1.0" mechanism, which can lead back into this
 * class, so the tokenizer position and the schema-context states must be advanced and left in
 * step. qNameClass and stringClass are lazily filled class caches shared by all calls.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.serialization.DeserializationChainImpl;
import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.EnumHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.xml.schema.validation.ValidationConfig;
import org.ixretia.xml.schema.validation.ValidationException;

/**
 * Deserializes a stream of XML data into Java objects using reflection.
 */
public class XMLReflectionDeserializer implements XMLDeserializer {

    /**
     * Empty parameter-type array that allocate uses both to look up the no-argument constructor
     * and as its empty argument list.
     */
    private static Class[] noParameterTypes = new Class[0];

    /**
     * @see org.garnetor.wasp.serialization.XMLDeserializer#deserialize(org.garnetor.xml.Tokenizer, org.garnetor.xml.Token, java.lang.Class, org.garnetor.wasp.serialization.DeserializationContext, org.garnetor.wasp.serialization.DeserializationChain)
     */
    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        // Delegates with no preallocated structure, so a structure target is always freshly
        // allocated; the incoming chain is not passed on.
        return deserializeStatic(dataTokenizer, token, targetClass, context, null);
    }

    /**
     * Returns the serialization mechanism this deserializer belongs to.
     */
    public String getMechanismType() {
        // The same string is used throughout this class to pick nested deserializers from a chain,
        // so nested values are read by deserializers of this mechanism.
        return "ixretia:xmlser/1.0";
    }

    /**
     * No configuration is needed.
     */
    public void init(Configurable conf) {
    }

    /**
     * Deserializes the current schema construct into an instance of the target class, optionally filling an already allocated structure.
     */
    public static Object deserializeStatic(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context, Object allocatedStructure) throws MessageProcessingException {
        try {
            // Both the schema type and the construct kind come from the context, which the caller
            // must already have positioned on the construct being read; the casts require the
            // context to be a SchemaContext.
            Type typeToDeserialize = ((SchemaContext)context).getCurrentConstructSchemaType();
            SchemaConstruct.ConstructType t = ((SchemaContext)context).getCurrentConstructType();
            // An attribute's value sits on the current start tag rather than in element content,
            // so it is handled before any element logic.
            if (t == SchemaConstruct.ConstructType.ATTRIBUTE)
                return deserializeAttribute(dataTokenizer, token, targetClass, context);
            if (t == SchemaConstruct.ConstructType.MEMBER) {
                Member member = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
                // Only a member with maxOccurs of 1 can be a single simple value; a repeatable
                // member falls through to the array or structure path even when its type is
                // simple.
                if (((RepeatableSchemaConstruct)member).getMaxOccurs() == 1) {
                    // Single member of a primitive or simple type
                    if ((getPrimitiveClass(typeToDeserialize) != null) || ((typeToDeserialize.getKind() & Type.KIND_PRIMITIVE_MASK) != 0)) {
                        return deserializePrimitive(dataTokenizer, token, targetClass, context);
                    }
                }
            }
            // The array path is chosen by the Java class, so a repeated member whose target is an
            // array collects its items into an array of the component type.
            if (targetClass.isArray())
                return deserializeArray(dataTokenizer, token, targetClass, context);
            else {
                return deserializeStructure(dataTokenizer, token, targetClass, typeToDeserialize, context, allocatedStructure);
            }
        } catch (MessageProcessingException e) {
            // MessageProcessingException and runtime exceptions pass through unchanged; only
            // checked exceptions from reflection, introspection or the tokenizer are wrapped
            // together with the target class name.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException("Failed to deserialize target class " + targetClass.getName(), e);
        }
    }

    /**
     * Handle the case of the class (or array member) being too generic and needing to be dynamically cast to a more specific class when deserializing
     */
    private static Object deserializeChoice(Tokenizer dataTokenizer, Token token, Class targetClass, Type typeToDeserialize, DeserializationContext context) throws MessageProcessingException {
        // Stays null until one of the three outcomes below fills it; the holder object is always
        // built through ChoiceHelper, not through a constructor of targetClass.
        Object instance = null;
        try {
            // Skips whitespace to reach the first child of the choice element and loads it into
            // token.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            dataTokenizer.readToken(token);
            String tokenName = null;
            // Skip nil elements
            while (token.getType() == Tokenizer.START_TOKEN) {
                // A non-nil start tag names the chosen alternative and ends the scan. A nil start
                // tag is checked and skipped, and the name of the first nil element is kept in
                // tokenName in case no non-nil element follows.
                if (!SerializationHelper.isNil(token)) {
                    tokenName = token.getLocalName();
                    break;
                }
                // The alternative is looked up by the nil element's local name so that
                // assertCanBeNil can reject xsi:nil where the schema does not allow it.
                SchemaConstruct choiceMember = ChoiceHelper.getChoiceConstruct(typeToDeserialize, token.getLocalName());
                SerializationHelper.assertCanBeNil(choiceMember, token);
                if (tokenName == null)
                    tokenName = token.getLocalName();
                // Move to the next start or end element
                dataTokenizer.next();
                // The first next() moves off the nil start tag, and the loop then moves on until
                // it reaches a start or an end tag, which is either the following alternative or
                // the closing tag of the choice.
                do {
                    dataTokenizer.next();
                } while (dataTokenizer.currentState() != Tokenizer.START_TOKEN && dataTokenizer.currentState() != Tokenizer.END_TOKEN);
                dataTokenizer.readToken(token);
            }
            // There are three outcomes. No child element gives an empty holder. Only nil children
            // give a holder discriminated by the first nil name, with a null value. Otherwise the
            // named alternative is deserialized and wrapped in a holder.
            if (tokenName == null)
                instance = ChoiceHelper.newEmptyInstance(targetClass);
            else if (token.getType() == Tokenizer.END_TOKEN)
                instance = ChoiceHelper.newInstance(targetClass, ChoiceHelper.getChoiceClassDiscriminator(targetClass, tokenName), null);
            else {
                // The chosen alternative's schema construct and its Java class are both found by
                // the element's local name.
                SchemaConstruct choiceMember = ChoiceHelper.getChoiceConstruct(typeToDeserialize, tokenName);
                Class choiceClass = ChoiceHelper.getChoiceClass(targetClass, tokenName, null);
                // The schema context is pushed onto the alternative's construct so that the nested
                // deserializer sees that member's type. It is popped again with leave once the
                // nested call returns.
                SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(choiceMember);
                DeserializationChain next = context.getDeserializationChain(choiceClass);
                // The nested deserializer is the next one in the chain for the alternative's class
                // under this class's mechanism, and it may be this class again.
                XMLDeserializer deserializer = (XMLDeserializer)next.getNextDeserializerAs("ixretia:xmlser/1.0");
                Object o = deserializer.deserialize(dataTokenizer, token, choiceClass, context, next);
                // The chain is released before the schema state is left. Both must be undone after
                // each nested deserialize call made here.
                context.releaseDeserializationChain(next);
                ((SchemaContext)context).leave(state);
                // Steps over the whitespace after the alternative so that the draining loop below
                // starts on a tag.
                SerializationHelper.nextNonWhitespace(dataTokenizer);
                instance = ChoiceHelper.newInstance(targetClass, ChoiceHelper.getChoiceClassDiscriminator(targetClass, tokenName), o);
            }
            // Make sure input state is left right - read until end of current element
            int level = 0;
            // Tracks nesting so that any leftover children are skipped, and the loop stops only on
            // an end tag at level zero, the choice element's own end. Example: from <x> then </x>
            // then </choice>, <x> raises the level to 1, </x> lowers it to 0, and </choice> stops
            // the loop.
            while (level > 0 || dataTokenizer.currentState() != Tokenizer.END_TOKEN) {
                if (dataTokenizer.currentState() == Tokenizer.START_TOKEN)
                    level++;
                else if (dataTokenizer.currentState() == Tokenizer.END_TOKEN)
                    level--;
                dataTokenizer.next();
            }
            // Loads the stopping end tag into token so that the caller finds the choice element
            // fully consumed.
            dataTokenizer.readToken(token);
            return instance;
        } catch (MessageProcessingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked failures from the chain, the tokenizer or ChoiceHelper are wrapped with the
            // holder class name.
            throw new MessageProcessingException("Couldn't deserialize a choosable class " + targetClass.getName(), e);
        }
    }

    /**
     * Returns a Java class equivalent (if it exists) of the type and its base types, <code>null</code> otherwise.
     *
     * @param type XML Schema type.
     * @return Primitive class equivalent or null.
     */
    private static Class getPrimitiveClass(Type type) {
        QName name = null;
        // Walks from the type up through getBaseType and returns the first Java mapping found, so
        // a named restriction of a built-in type resolves to that built-in's class. Anonymous
        // types, whose name is null, are skipped. The result is null when no type in the chain
        // maps.
        for (; type != null; type = type.getBaseType()) {
            name = ((SchemaConstruct)type).getName();
            if (name != null) {
                Class ret = PrimitiveTypeAccessor.getPrimitiveClass(name.getNamespaceURI(), name.getLocalPart());
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Deserializes the value of the current attribute.
     */
    private static Object deserializeAttribute(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context) throws MessageProcessingException, IOException, org.garnetor.xml.TokenizerException {
        // The current construct must be an Attribute; its qualified name selects the value on the
        // element's start tag.
        Attribute attr = (Attribute)((SchemaContext)context).getCurrentSchemaConstruct();
        // Loads the current start tag, which carries the attributes.
        dataTokenizer.readToken(token);
        String value = token.getAttributeValue(attr.getName().getNamespaceURI(), attr.getName().getLocalPart());
        // An absent attribute yields null rather than a default value.
        if (value == null) {
            return null;
        }
        // The QName class is loaded on first use and cached in qNameClass. A QName target is
        // parsed by the tokenizer, not converted as plain text.
        if (targetClass == (qNameClass == null ? (qNameClass = loadClass("javax.xml.namespace.QName")) : qNameClass)) {
            return dataTokenizer.parseQName(value);
        }
        // Enumeration and list handling is decided by the attribute's schema type, not by the Java
        // target class.
        Type contextType = ((SchemaContext)context).getCurrentConstructSchemaType();
        // 20 = enumeration, 17 = list
        if (contextType.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
            return EnumHelper.deserializeEnumeration(targetClass, value, contextType);
        }
        if (contextType.getKind() == Type.KIND_PRIMITIVE_LIST)
            return deserializeList(targetClass, contextType, value);
        // Any other value is converted from its text by PrimitiveTypeAccessor according to
        // targetClass.
        return PrimitiveTypeAccessor.getPrimitiveObject(targetClass, value);
    }

    /**
     * Deserializes a whitespace separated list value into a string or an array.
     */
    private static Object deserializeList(Class targetClass, Type type, String value) throws MessageProcessingException {
        if (value == null) {
            return null;
        }
        // A target assignable from String receives the raw text without splitting. The String
        // class is cached in stringClass, in the same way as qNameClass.
        if ((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).isAssignableFrom(targetClass)) {
            return value;
        }
        // The item type comes from the SimpleTypeListExtension attached to the list type, and
        // every token is converted as that item type.
        SimpleTypeListExtension ext = (SimpleTypeListExtension)type.getExtension("SimpleTypeListExtension");
        Type itemType = ext.getItemType();
        // StringTokenizer splits on whitespace, so "1  2\n3" gives three tokens and an array of
        // length 3. An empty or all-whitespace value gives a zero-length array.
        StringTokenizer tokenizer = new StringTokenizer(value);
        int tokens = tokenizer.countTokens();
        Class componentClass = targetClass.getComponentType();
        // The array's element type is targetClass's component type, so on this path targetClass
        // must be an array class.
        Object ret = Array.newInstance(componentClass, tokens);
        Object compValue;
        for (int i = 0; i < tokens; i++) {
            String processedToken = tokenizer.nextToken();
            if (itemType.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
                compValue = EnumHelper.deserializeEnumeration(componentClass, processedToken, itemType);
            } else {
                compValue = PrimitiveTypeAccessor.getPrimitiveObject(componentClass, processedToken);
            }
            // Array.set unwraps wrapper objects when the component type is primitive, for example
            // when filling an int[].
            Array.set(ret, i, compValue);
        }
        return ret;
    }

    /**
     * Deserialize a distinct primitive type
     */
    private static Object deserializePrimitive(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context) throws MessageProcessingException, DuplicateAccessException, IOException, org.garnetor.xml.TokenizerException, IntrospectionException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Starts true when targetClass is itself directly convertible. Otherwise targetClass is
        // treated as a wrapper bean whose "value" member holds the element's text.
        boolean primitive = (PrimitiveTypeAccessor.getPrimitiveType(targetClass) != null);
        Object ret = null;
        Type typeToDeserialize = ((SchemaContext)context).getCurrentConstructSchemaType();
        // Check if it's enum (20 = enumeration, 19 = restriction)
        boolean deserializingEnumeration = false;
        // For a direct enumeration this stays the type itself. For a complex type it becomes the
        // base type, and the enumeration flag is set only if that base type is an enumeration.
        Type enumTypeToDeserialize = typeToDeserialize;
        if (typeToDeserialize.getKind() == Type.KIND_PRIMITIVE_ENUMERATION) {
            deserializingEnumeration = true;
            // A schema enumeration is always returned as a bare value, whatever targetClass is.
            primitive = true;
        } else if (typeToDeserialize.getKind() == Type.KIND_PRIMITIVE_COMPLEX) {
            enumTypeToDeserialize = typeToDeserialize.getBaseType();
            if (enumTypeToDeserialize != null && enumTypeToDeserialize.getKind() == Type.KIND_PRIMITIVE_ENUMERATION)
                deserializingEnumeration = true;
        }
        // Check if it's a list (17 = list)
        boolean deserializingList = false;
        // Same rule as for enumerations: either the type is a list, or it is a complex type whose
        // base type is a list.
        Type listTypeToDeserialize = typeToDeserialize;
        if (typeToDeserialize.getKind() == Type.KIND_PRIMITIVE_LIST) {
            deserializingList = true;
            primitive = true;
        } else if (typeToDeserialize.getKind() == Type.KIND_PRIMITIVE_COMPLEX) {
            listTypeToDeserialize = typeToDeserialize.getBaseType();
            if (listTypeToDeserialize != null && listTypeToDeserialize.getKind() == Type.KIND_PRIMITIVE_LIST)
                deserializingList = true;
        }
        Class classToDeserialize;
        // No need for other stuff if it is primitive only
        Map props = null;
        PropertyDescriptor prop = null;
        Field field = null;
        // For a wrapper, the text goes into the member named "value", looked up as-is and then
        // through mapElementName. That member's type, not targetClass, drives the conversion.
        if (!primitive) {
            props = WaspSerializationHelper.getProperties(targetClass);
            Object o = props.get("value");
            if (o == null) {
                o = props.get(WaspSerializationHelper.mapElementName("value"));
                if (o == null) {
                    throw new NoSuchFieldException("Don't know how to map <value> in " + targetClass);
                }
            }
            if (o instanceof PropertyDescriptor) {
                prop = (PropertyDescriptor)o;
                classToDeserialize = prop.getPropertyType();
            } else {
                field = (Field)o;
                classToDeserialize = field.getType();
            }
            // The wrapper is created before the content is read, and the element's attributes are
            // set on it from the current start tag.
            ret = allocate(targetClass);
            XMLAttributesDeserializationHelper.deserializeAttributes(dataTokenizer, currentToken, ret, context, null, typeToDeserialize);
        } else {
            classToDeserialize = targetClass;
        }
        String value = null;
        int tok;
        // A nil element has no text. After the schema is checked to allow nil, the tokenizer is
        // advanced to the element's end tag, content tokens are ignored, and value stays null.
        if (SerializationHelper.isNil(currentToken)) {
            SerializationHelper.assertCanBeNil(((SchemaContext)context).getCurrentSchemaConstruct(), currentToken);
            // Get to matching end tag
            while (true) {
                tok = dataTokenizer.next();
                switch (tok) {
                    case Tokenizer.START_TOKEN: {
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                    }
                    case Tokenizer.END_TOKEN: {
                        tok = Tokenizer.END_TOKEN;
                        break;
                    }
                }
                if (tok == Tokenizer.END_TOKEN) {
                    break;
                }
            }
        } else {
            // Get next element content
            do {
                // Text may arrive as several CONTENT tokens, so the pieces are joined until the
                // end tag is reached. A nested start tag is rejected because a simple value has no
                // child elements.
                tok = dataTokenizer.next();
                switch (tok) {
                    case Tokenizer.CONTENT: {
                        if (value != null) {
                            value = value + dataTokenizer.readContent();
                        } else {
                            value = dataTokenizer.readContent();
                        }
                        break;
                    }
                    case Tokenizer.START_TOKEN: {
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                    }
                }
            } while (tok != Tokenizer.END_TOKEN);
            // An empty element yields the empty string, so the converter receives "", whereas a
            // nil element passes null.
            if (value == null) {
                value = "";
            }
        }
        Object r;
        // Conversion is tried in order: enumeration, list, QName, then generic primitive
        // conversion, all using classToDeserialize.
        if (deserializingEnumeration) {
            r = EnumHelper.deserializeEnumeration(classToDeserialize, value, enumTypeToDeserialize);
        } else if (deserializingList) {
            r = deserializeList(classToDeserialize, listTypeToDeserialize, value);
        } else {
            if (classToDeserialize == (qNameClass == null ? (qNameClass = loadClass("javax.xml.namespace.QName")) : qNameClass)) {
                r = dataTokenizer.parseQName(value);
            } else {
                r = PrimitiveTypeAccessor.getPrimitiveObject(classToDeserialize, value);
            }
        }
        // A bare value is returned as it is; a converted wrapper value is stored into the
        // wrapper's value member through its setter or its field.
        if (primitive) {
            return r;
        } else {
            if (prop != null) {
                Method writeMethod = prop.getWriteMethod();
                if (writeMethod == null) {
                    throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
                }
                // Reflection failures raised while calling the setter are collected and rethrown
                // as one MessageProcessingException naming the value's class and the setter.
                Exception exc = null;
                try {
                    writeMethod.invoke(ret, r);
                } catch (IllegalAccessException e) {
                    exc = e;
                } catch (IllegalArgumentException e) {
                    exc = e;
                } catch (InvocationTargetException e) {
                    exc = e;
                }
                if (exc != null) {
                    throw new MessageProcessingException("Exception thrown while setting value of class " + (r != null ? r.getClass().getName() : "<null>") + " into " + writeMethod, exc);
                }
            } else {
                Exception exc = null;
                try {
                    // Failures from setField are wrapped in the same way, naming the field instead
                    // of a setter.
                    setField(ret, field, r);
                } catch (IllegalAccessException e) {
                    exc = e;
                } catch (MessageProcessingException e) {
                    exc = e;
                }
                if (exc != null) {
                    throw new MessageProcessingException("Exception thrown while setting value of class " + (r != null ? r.getClass().getName() : "<null>") + " into " + field, exc);
                }
            }
        }
        return ret;
    }

    /**
     * Deserialize a distinct (class instance) structure
     */
    private static Object deserializeStructure(Tokenizer dataTokenizer, Token currentToken, Class targetClass, Type typeToDeserialize, DeserializationContext context, Object allocatedStructure) throws MessageProcessingException, DuplicateAccessException, IOException, org.garnetor.xml.TokenizerException, IntrospectionException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
        // A caller-supplied instance is filled in place; otherwise a new one is created with
        // allocate.
        Object ret = allocatedStructure;
        if (ret == null) {
            Exception exc = null;
            try {
                ret = allocate(targetClass);
            } catch (IllegalAccessException e) {
                exc = e;
            } catch (InstantiationException e) {
                exc = e;
            } catch (NoSuchMethodException e) {
                exc = e;
            } catch (InvocationTargetException e) {
                exc = e;
            }
            if (exc != null) {
                // The class can't be instantiated directly; a choice type (38) is handled separately
                if (((SchemaContext)context).getCurrentConstructSchemaType().getKind() == Type.KIND_CHOICE)
                    return deserializeChoice(dataTokenizer, currentToken, targetClass, typeToDeserialize, context);
                throw new MessageProcessingException("Failed to create an instance of class '" + targetClass + "'", exc);
            }
        }
        // Now for each "Member" in the construct, starting from the member with the minimal index
        boolean deserializingMember = (((SchemaContext)context).getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER);
        int tok;
        if (deserializingMember) {
            // Deserialize member attributes
            XMLAttributesDeserializationHelper.deserializeAttributes(dataTokenizer, currentToken, ret, context, null, typeToDeserialize);
            tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
        } else
            tok = dataTokenizer.currentState();
        // Read the first element inside the current one
        dataTokenizer.readToken(currentToken);
        // If the element is empty, perhaps there should be some required members.
        if (currentToken.getType() == Tokenizer.END_TOKEN && shouldValidateMinOccursIn()) {
            // For a member, the check uses the member's type. If that construct does not accept
            // null among its possible first elements, empty content breaks the schema and a
            // ValidationException is raised.
            SchemaConstruct currentSchemaConstruct = ((SchemaContext)context).getCurrentSchemaConstruct();
            if (currentSchemaConstruct.getConstructType() == SchemaConstruct.ConstructType.MEMBER)
                currentSchemaConstruct = ((Member)currentSchemaConstruct).getType();
            if (!(currentSchemaConstruct.containsInFirst(null))) {
                String namespace = currentToken.getNamespace();
                if (namespace == null)
                    namespace = "";
                String tokenName = "{" + namespace + "}" + currentToken.getLocalName();
                throw new ValidationException("Element \"" + tokenName + "\" is empty but it cannot be according to XML Schema definition: " + currentSchemaConstruct);
            }
        }
        // A stack of schema-context states. The first entry comes from entering the current
        // member, and another is pushed whenever a matched construct has no Java member and must
        // be descended into.
        List states = new ArrayList(2);
        states.add(((SchemaContext)context).enterCurrentMember());
        // The inner loop matches sibling constructs against the current element. When it stops,
        // either at an end tag or because nothing matches, the innermost state is left and
        // matching resumes one level out, until the stack is empty.
        while (states.size() > 0) {
            // nextSchemaConstruct positions the context on the construct matching the element's
            // name and returns null when none matches, which ends matching at this level.
            while (tok != Tokenizer.END_TOKEN && ((SchemaContext)context).nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) != null) {
                // A null accessor means the construct has no Java member name, for example a
                // grouping construct, so its contents are matched against the same object.
                Object fieldAccessor = getFieldAccessor(targetClass, context);
                if (fieldAccessor != null) {
                    // Check out whether we will need to go to next token
                    boolean gotoNextToken = XMLSchemaUtil.representsElement(((SchemaContext)context).getCurrentSchemaConstruct());
                    if (gotoNextToken) {
                        gotoNextToken = (((RepeatableSchemaConstruct)((SchemaContext)context).getCurrentSchemaConstruct()).getMaxOccurs() == 1);
                    }
                    // Reads the matched member through the chain and stores it into ret.
                    deserializeField(fieldAccessor, context, dataTokenizer, currentToken, targetClass, ret);
                    // After a single element (maxOccurs == 1), move to the next non-whitespace token
                    if (gotoNextToken) {
                        tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
                    } else {
                        tok = dataTokenizer.currentState();
                    }
                } else {
                    // Continue in the inner field
                    states.add(((SchemaContext)context).enterCurrentMember());
                }
            }
            ((SchemaContext)context).leave((SchemaContext.State)states.remove(states.size() - 1));
        }
        // If the situation deserializes a Member, it should now be at the end of the corresponding XML element
        if (deserializingMember && tok != Tokenizer.END_TOKEN)
            throw new MessageProcessingException("Unexpected input element: {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName() + " in " + context);
        // On success, a member's element has been consumed up to its end tag, which is the token
        // left current for the caller.
        return ret;
    }

    /**
     * Check if minOccurs in first element will be validated
     */
    private static boolean shouldValidateMinOccursIn() {
        // Validation settings come from the current call's context data under
        // "validation.config.key". Without a call context or a config, the emptiness check is off.
        CallContext callContext = Current.getCallContext();
        if (callContext == null)
            return false;
        ValidationConfig conf = (ValidationConfig)callContext.getContextData().get("validation.config.key");
        // Validation applies only when the direction has DIRECTION_IN and the validation type has
        // VT_MINOCCURS.
        return (conf != null && (conf.getDirection() & ValidationConfig.DIRECTION_IN) > 0 && (conf.getValidationType() & ValidationConfig.VT_MINOCCURS) > 0);
    }

    /**
     * Deserialize a single class member
     */
    private static void deserializeField(Object fieldAccessor, DeserializationContext context, Tokenizer dataTokenizer, Token currentToken, Class targetClass, Object deserializeInto) throws org.garnetor.xml.TokenizerException, IOException, MessageProcessingException, IllegalAccessException, InvocationTargetException {
        // We found field, set it
        PropertyDescriptor prop = null;
        Field field = null;
        // The accessor is either a PropertyDescriptor or a Field, as returned by getFieldAccessor.
        // Its declared type picks the nested deserializer.
        if (fieldAccessor instanceof PropertyDescriptor) {
            prop = (PropertyDescriptor)fieldAccessor;
        } else {
            field = ((Field)fieldAccessor);
        }
        Class memberClass;
        if (prop == null) {
            memberClass = field.getType();
        } else {
            memberClass = prop.getPropertyType();
        }
        // A chain is obtained for each member and released right after the nested call.
        DeserializationChain chain = context.getDeserializationChain(memberClass);
        XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
        // Reloads the current token so that the nested deserializer starts on the member's start
        // tag.
        dataTokenizer.readToken(currentToken);
        Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
        context.releaseDeserializationChain(chain);
        if (prop != null) {
            Method writeMethod = prop.getWriteMethod();
            if (writeMethod == null) {
                throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
            }
            // Exceptions from the setter propagate unwrapped to deserializeStructure, which
            // declares them.
            writeMethod.invoke(deserializeInto, member);
        } else {
            setField(deserializeInto, field, member);
        }
    }

    /**
     * Returns either PropertyDescriptor (if there's a property) or Field (if there's not) for a property
     */
    private static Object getFieldAccessor(Class targetClass, DeserializationContext context) throws IntrospectionException, DuplicateAccessException, NoSuchFieldException {
        // The map is keyed by Java member name, and its values are PropertyDescriptor or Field
        // objects.
        Map props = WaspSerializationHelper.getProperties(targetClass);
        String name = WaspSerializationHelper.getConstructJavaMemberName(((SchemaContext)context).getCurrentSchemaConstruct());
        // found out whether we can process the construct
        if (name == null) {
            return null;
        }
        // Lookup order: the exact name, then mapElementName(name), then the decapitalized name but
        // only if it is a property, then mapElementName of the name with its first letter
        // upper-cased. Example: "price" that matches none of the first three is tried as the
        // mapped form of "Price".
        Object o = props.get(name);
        if (o == null) {
            o = props.get(WaspSerializationHelper.mapElementName(name));
            if (o == null) {
                o = props.get(WaspSerializationHelper.decapitalizeName(name));
                if (!(o instanceof PropertyDescriptor)) {
                    o = null;
                }
            }
            if (o == null) {
                char[] chars = name.toCharArray();
                chars[0] = Character.toUpperCase(chars[0]);
                o = props.get(WaspSerializationHelper.mapElementName(new String(chars)));
            }
            if (o == null) {
                // Any element that no lookup can map to a member aborts deserialization with the
                // context in the message.
                throw new NoSuchFieldException("Don't know how to map <" + name + "> in " + targetClass + ", context: " + context.toString());
            }
        }
        return o;
    }

    /**
     * Deserialize an array
     */
    private static Object deserializeArray(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context) throws MessageProcessingException, IOException, org.garnetor.xml.TokenizerException {
        SchemaConstruct.ConstructType t = ((SchemaContext)context).getCurrentConstructType();
        // Check whether we're deserializing only single member & skip to the member's subelements
        SchemaConstruct topConstruct = ((SchemaContext)context).getCurrentSchemaConstruct();
        int tok;
        SchemaContext.State state = null;
        // A single-occurrence member with an array target means that the items are children of the
        // member's element. The context enters the member and moves to its first inner construct,
        // and the tokenizer moves to the first child. Otherwise the current construct itself
        // repeats, and the tokenizer is already on its first occurrence.
        if (t == SchemaConstruct.ConstructType.MEMBER && ((RepeatableSchemaConstruct)topConstruct).getMaxOccurs() == 1) {
            state = ((SchemaContext)context).enterCurrentMember();
            topConstruct = ((SchemaContext)context).nextSchemaConstruct();
            tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
        } else
            tok = dataTokenizer.currentState();
        ArrayList values = new ArrayList();
        Class memberClass = targetClass.getComponentType();
        DeserializationChain chain = null;
        XMLDeserializer deserializer = null;
        boolean gotoNextToken = false;
        // Each array item is deserialized as a single occurrence of the current construct
        SchemaConstruct arraySchemaItem = (SchemaConstruct)((SchemaContext)context).getCurrentSchemaConstruct().clone();
        ((RepeatableSchemaConstruct)arraySchemaItem).setMinOccurs(1);
        ((RepeatableSchemaConstruct)arraySchemaItem).setMaxOccurs(1);
        // Element items need the tokenizer moved past each item's end tag; other constructs leave
        // it in place.
        if (XMLSchemaUtil.representsElement(arraySchemaItem)) {
            gotoNextToken = true;
        }
        // Items are read while the current element's local name can start topConstruct; the
        // namespace is not compared here.
        while (tok != Tokenizer.END_TOKEN && topConstruct.containsInFirst(dataTokenizer.getLocalName())) {
            // Each item is read under the single-occurrence clone, so the nested call takes the
            // maxOccurs 1 paths instead of treating the item as an array again.
            SchemaContext.State arrayState = ((SchemaContext)context).putSchemaConstruct(arraySchemaItem);
            // The chain is fetched lazily, once, and reused for all items. When there are no
            // items, no chain is fetched.
            if (chain == null) {
                chain = context.getDeserializationChain(memberClass);
                deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            }
            dataTokenizer.readToken(currentToken);
            // The chain's deserializer position is saved and restored around each item so that
            // every item starts from the same deserializer in the chain.
            int chainState = ((DeserializationChainImpl)chain).getDeserializerState();
            Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            ((DeserializationChainImpl)chain).setDeserializerState(chainState);
            ((SchemaContext)context).leave(arrayState);
            values.add(member);
            if (gotoNextToken) {
                tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
            } else {
                tok = dataTokenizer.currentState();
            }
        }
        // Undoes the setup in reverse: the chain first, then the member state entered above.
        if (chain != null)
            context.releaseDeserializationChain(chain);
        if (state != null)
            ((SchemaContext)context).leave(state);
        // Items are gathered in a list because their count is unknown in advance, then copied into
        // an array of the component type. No matching items give a zero-length array.
        int l = values.size();
        Object arr = Array.newInstance(memberClass, l);
        for (int i = 0; i < l; i++) {
            Array.set(arr, i, values.get(i));
        }
        return arr;
    }

    /**
     * Creates the object using default constructor
     */
    private static Object allocate(Class deserializedClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // When private fields are serialized, the declared no-argument constructor is used even if
        // it is not public. Accessibility is switched on just for the newInstance call and then
        // switched back, with the Constructor object locked meanwhile. Otherwise Class.newInstance
        // requires an accessible no-argument constructor.
        if (WaspSerializationHelper.serializePrivateFields()) {
            Constructor c = deserializedClass.getDeclaredConstructor(noParameterTypes);
            synchronized (c) {
                if (!c.isAccessible()) {
                    c.setAccessible(true);
                    Object ret = c.newInstance(noParameterTypes);
                    c.setAccessible(false);
                    return ret;
                } else
                    return c.newInstance(noParameterTypes);
            }
        } else
            return deserializedClass.newInstance();
    }

    /**
     * Sets a field value to a calculated value
     *
     * @param data the object
     * @param field an instance of the field for that object
     * @param value the value to set into the previous parameter
     */
    static void setField(Object data, Field field, Object value) throws IllegalAccessException, MessageProcessingException {
        try {
            // Uses the same temporary-accessibility pattern as allocate. A field that is already
            // accessible falls through to the plain set below.
            if (WaspSerializationHelper.serializePrivateFields()) {
                synchronized (field) {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                        field.set(data, value);
                        field.setAccessible(false);
                        return;
                    }
                }
            }
            field.set(data, value);
        } catch (IllegalArgumentException e) {
            // ignore for primitives
            if (!field.getType().isPrimitive()) {
                // Non-primitive mismatches are reported with the value's class. For a primitive
                // field such as int, a null or mismatched value is dropped and the field keeps its
                // current value.
                throw new MessageProcessingException("Error setting field " + field + " to " + (value != null ? value.getClass().getName() : "<null>") + " : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Resolves a class by name. A missing class becomes NoClassDefFoundError, which is unchecked,
     * so callers declare nothing extra.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled cache of the QName class, set on first use by deserializeAttribute or
     * deserializePrimitive.
     */
    static Class qNameClass;

    /**
     * Lazily filled cache of the String class, set on first use by deserializeList.
     */
    static Class stringClass;

}
