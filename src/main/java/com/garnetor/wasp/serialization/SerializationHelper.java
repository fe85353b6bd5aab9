package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;
import com.ixretia.wasp.rpc.XMLExceptionDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.xml.schema.validation.ValidationConfig;
import org.ixretia.xml.schema.validation.ValidationException;

/**
 * Helper for deserializer and serializers.
 */
public class SerializationHelper {
    /**
     * Debug category shared by every method here; enter and leave calls are made only when debug
     * output is on.
     */
    public static IndentCategory dcat = new IndentCategory(Category.getCategory("wasp.serialization"));

    static Map classToSchemaMapping = new HashMap();

    private SerializationHelper() {

    }

    /**
     * A single instance is shared by every fault chain built by getFaulChain.
     */
    private static final XMLExceptionDeserializer xmlExceptionDeserializer = new XMLExceptionDeserializer();

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @param context the context object
     * @return the deserialized object
     */
    public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx, Object context) throws MessageProcessingException {
        return deserialize(dataTokenizer, targetClass, ctx, context, false);
    }

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @param context the context object
     * @param arrayItem if we are deserializing array item
     * @return the deserialized object
     */
    public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx, Object context, boolean arrayItem) throws MessageProcessingException {
        // The context object is pushed for the length of the nested call and popped afterwards, so
        // deserializers see it as the enclosing object. A pop happens only when the call returns
        // normally.
        ctx.pushDeserializedObject(context);
        Object ret = deserialize(dataTokenizer, targetClass, ctx, arrayItem);
        ctx.popDeserializedObject();
        return ret;
    }

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param currentToken the token to use (if already read)
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @param context the context object
     * @return the deserialized object
     */
    public static Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext ctx, Object context) throws MessageProcessingException {
        // Push and pop bracket the nested call, as in the encoding variant above.
        ctx.pushDeserializedObject(context);
        Object ret = deserialize(dataTokenizer, currentToken, targetClass, ctx);
        ctx.popDeserializedObject();
        return ret;
    }

    /**
    * Deserializes an object from tokenizer.
    *
    * @param dataTokenizer the tokenizer to use
    * @param currentToken the token to use (if already read)
    * @param targetClass the class of the object to be deserialized
    * @param ctx the deserialization context to use
    * @return the deserialized object
    */
    public static Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext ctx)
            throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            try {
                dataTokenizer.readToken(currentToken);

                // The schema context is advanced to this element before deserializing. An element
                // the schema does not expect fails here, before any deserializer runs.
                if (ctx.nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) == null) {
                    throw new MessageProcessingException("Unexpected element {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                }

                //deserialize given object
                DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
                // The chain is released only after the deserializer returns, so the deserializer
                // can still walk the rest of the chain.
                Object ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
                ctx.releaseDeserializationChain(chain);
                return ret;
            } catch (MessageProcessingException e) {
                // Processing exceptions pass through unchanged so that their message is kept; any
                // other exception is wrapped with the original as its cause.
                throw e;
            } catch (Exception e) {
                throw new MessageProcessingException("Exception during deserialization : ", e);
            }
        } finally {
            // enter and leave are paired in the finally block so the debug indentation stays
            // balanced even when deserialization throws.
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param currentToken the token to use (if already read)
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @return the deserialized object
     */
    public static Object deserializeCurrent(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext ctx)
            throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            try {
                // Same as deserialize, except that the schema context is not advanced or checked.
                // The caller must already be positioned on the matching construct.
                dataTokenizer.readToken(currentToken);

                //deserialize given object
                DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
                Object ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
                ctx.releaseDeserializationChain(chain);
                return ret;
            } catch (MessageProcessingException e) {
                throw e;
            } catch (Exception e) {
                throw new MessageProcessingException("Exception during deserialization : ", e);
            }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @return the deserialized object
     */
    public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx) throws MessageProcessingException {
        return deserialize(dataTokenizer, targetClass, ctx, false);
    }

    /**
     * Deserializes an object from tokenizer.
     *
     * @param dataTokenizer the tokenizer to use
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @param arrayItem if we are deserializing array item
     * @return the deserialized object
     */
    public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx, boolean arrayItem) throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            try {
                 // Array items are matched against an unqualified "item" name whatever name the
                 // tokenizer holds; other values use the tokenizer's current element name.
                 if (arrayItem) {
                    if(ctx.nextSchemaConstruct(null, "item") == null) {
                        throw new MessageProcessingException("Schema validation error : unexpected soap message element {}item in " + ctx.toString());
                    }
                 } else {
                    //check
                    if (ctx.nextSchemaConstruct(dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName()) == null) {
                        throw new MessageProcessingException("Schema validation error : unexpected soap message element {" + dataTokenizer.getTokenNamespaceURI() + "}" + dataTokenizer.getTokenName() + " in " + ctx.toString());
                    }
                 }

                 //deserialize given object
                 DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                 Deserializer deserializer = (Deserializer)chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
                 Object ret = deserializer.deserialize(dataTokenizer, targetClass, ctx, chain);
                 ctx.releaseDeserializationChain(chain);
                 return ret;
             } catch (MessageProcessingException e) {
                 throw e;
             } catch (Exception e) {
                 throw new MessageProcessingException("Exception during deserialization : ", e);
             }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Deserializes an object from tokenizer.
     * The difference between deserialize and deserializeELement:
     * while deserialize advances the schema context and checks the element
     * against it, this method skips that check.
     *
     * @param dataTokenizer the tokenizer to use
     * @param targetClass the class of the object to be deserialized
     * @param ctx the deserialization context to use
     * @param arrayItem if we are deserializing array item
     * @return the deserialized object
     */
    public static Object deserializeElement(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx, boolean arrayItem) throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            // No schema step is taken here, so the caller is responsible for keeping the schema
            // context in step with the stream.
            try {
                 //deserialize given object
                 DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                 Deserializer deserializer = (Deserializer)chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
                 Object ret = deserializer.deserialize(dataTokenizer, targetClass, ctx, chain);
                 ctx.releaseDeserializationChain(chain);
                 return ret;
             } catch (MessageProcessingException e) {
                 throw e;
             } catch (Exception e) {
                 throw new MessageProcessingException("Exception during deserialization : ", e);
             }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
    * Deserializes an object from tokenizer.
    * The difference between deserialize and deserializeELement:
    * while deserialize advances the schema context and checks the element
    * against it, this method skips that check.
    *
    * @param dataTokenizer the tokenizer to use
    * @param currentToken the token to use (if already read)
    * @param targetClass the class of the object to be deserialized
    * @param ctx the deserialization context to use
    * @return the deserialized object
    */
    public static Object deserializeElement(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext ctx)
            throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            try {
                   //deserialize given object
                    DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                    XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
                    Object ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
                    ctx.releaseDeserializationChain(chain);
                    return ret;
                } catch (MessageProcessingException e) {
                    throw e;
                } catch (Exception e) {
                    throw new MessageProcessingException("Exception during deserialization : ", e);
                }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
    * Deserializes a fault object from tokenizer.
    *
    * The last deserializer of the chain is replaced by the exception deserializer.
    *
    * @param dataTokenizer the tokenizer to use
    * @param currentToken the token to use (if already read)
    * @param targetClass the class of the object to be deserialized
    * @param ctx the deserialization context to use
    * @return the deserialized object
    */
    public static Exception deserializeFaultElement(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext ctx)
            throws MessageProcessingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("deserializing to " + targetClass);

            try {
                   //deserialize given object
                    DeserializationChain chain = ctx.getDeserializationChain(targetClass);
                    // The fault chain is the normal chain for the target class with its last
                    // deserializer replaced by the shared exception deserializer. The result is
                    // cast to Exception.
                    chain = getFaulChain(chain);
                    XMLDeserializer deserializer = (XMLDeserializer)chain.getNextDeserializerAs("ixretia:xmlser/1.0");
                    Exception ret = (Exception)deserializer.deserialize(dataTokenizer, currentToken, targetClass, ctx, chain);
                    ctx.releaseDeserializationChain(chain);
                    return ret;
                } catch (MessageProcessingException e) {
                    throw e;
                } catch (Exception e) {
                    throw new MessageProcessingException("Exception during deserialization : ", e);
                }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    private static DeserializationChain getFaulChain(DeserializationChain chain) {
        // The cast needs the context to hand out a DeserializationChainImpl; any other chain type
        // raises ClassCastException, which the caller wraps in MessageProcessingException.
        DeserializationChainImpl dchain = (DeserializationChainImpl)chain;
        dchain.replaceLast(xmlExceptionDeserializer);
        return chain;
    }

    /**
     * Serializes an object to token writer.
     *
     * @param dataTokenWriter the token writer to use
     * @param data the object to be serialized
     * @param context the serialization context to use
     */
    public static void serialize(TokenWriter dataTokenWriter, Object data, SerializationContext context) throws MessageCreatingException {
        if (dcat.isDebugEnabled())
            dcat.enter("serializing " + (data != null ? data.getClass().getName() + '#' + System.identityHashCode(data) : null));
        try {
            Class c;
            // A null value is serialized through the chain for java.lang.Object. That Class is
            // looked up once and then cached in objectClass.
            if (data == null) {
                if (objectClass == null)
                {
                    c = classForName("java.lang.Object");
                    objectClass = c;
                }
                else
                    c = objectClass;
            } else {
                c = data.getClass();
            }
            SerializationChain chain = context.getSerializationChain(c);
            XMLSerializer s = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");

            s.serialize(dataTokenWriter, data, context, chain);
            context.releaseSerializationChain(chain);
            // The schema context is advanced after every value, null or not, so the next value is
            // matched against the next construct.
            context.nextSchemaConstruct();
        } catch (MessageCreatingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Lazily set on the first null value serialized; it holds java.lang.Object.
     */
    static Class objectClass;

    /**
     * Serializes an object to enc token writer.
     *
     * @param dataTokenWriter the token writer to use
     * @param data the object to be serialized
     * @param arrayPos the array position relative to the data.
     * @param context the serialization context to use
     * @return the member for serialized data
     */
    public static Member serialize(EncodingTokenWriter dataTokenWriter, Object data, int[] arrayPos, SerializationContext context) throws MessageCreatingException {
        try {
            if (dcat.isDebugEnabled())
                dcat.enter("serializing " + (data != null ? data.getClass().getName() + '#' + System.identityHashCode(data) : null));
            try
            {
                Class c;
                // A null value uses the java.lang.Object chain, as in the token-writer variant
                // above.
                if (data == null) {
                    if (objectClass == null)
                    {
                        c = classForName("java.lang.Object");
                        objectClass = c;
                    }
                    else
                        c = objectClass;
                } else {
                    c = data.getClass();
                }

                SerializationChain chain = context.getSerializationChain(c);
                Serializer s = (Serializer)chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);
                s.serialize(dataTokenWriter, data, arrayPos, context, chain);

                context.releaseSerializationChain(chain);
                // The construct returned after advancing is cast to Member; a non-member construct
                // would fail here and be wrapped in MessageCreatingException.
                return (Member) context.nextSchemaConstruct();
            } catch (MessageCreatingException e) {
                throw e;
            } catch (Exception e) {
                throw new MessageCreatingException(e);
            }
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Grabs references from data.
     *
     * @param value the object to be serialized
     * @param context the serialization context to use
     */
    public static void grabReferences(Object value, SerializationContext context) throws MessageCreatingException {
        if (dcat.isDebugEnabled())
            dcat.enter("getting reference count for " + (value != null ? value.getClass().getName() + '#' + System.identityHashCode(value) : null));
        try {
            // A null value has no references to grab, but the schema context is still advanced so
            // that it stays in step with serialize.
            if (value != null) {
                SerializationChain chain = context.getSerializationChain(value.getClass());
                XMLSerializer s = (XMLSerializer)chain.getNextSerializerAs("ixretia:xmlser/1.0");
                s.grabReferences(value, context, chain);
                context.releaseSerializationChain(chain);
            }
            context.nextSchemaConstruct();

        } catch (MessageCreatingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        } finally {
            if (dcat.isDebugEnabled())
                dcat.leave();
        }
    }

    /**
     * Writes reference to the enc Tokenwriter
     *
     * @param dataTokenWriter data token writer
     * @param name the name of the reference
     * @param ref the reference to write
     */
    public static void writeReference(TokenWriter dataTokenWriter, QName name, String ref) throws IOException {
        dataTokenWriter.enter(name.getNamespaceURI(), name.getLocalPart());
        // The href attribute is unqualified; getReference reads it back the same way.
        dataTokenWriter.writeAttribute(null, "href", ref);
        dataTokenWriter.leave();
    }

    /**
     * Writes reference to the dime Tokenwriter
     *
     * @param dataTokenWriter data token writer
     * @param name the name of the reference
     * @param ref the reference to write
     */
    public static void writeDimeReference(TokenWriter dataTokenWriter, QName name, String ref) throws IOException {
        dataTokenWriter.enter(name.getNamespaceURI(), name.getLocalPart());
        // The location attribute is namespace-qualified; getDimeReference reads the same namespace
        // and name.
        dataTokenWriter.writeAttribute("http://schemas.xmlsoap.org/ws/2002/04/reference/", "location", ref);
        dataTokenWriter.leave();
    }

    /**
     * Writes xsi:type attribute.
     *
     * @param tokenWriter the token writer to use
     */
    public static void writeXsiType(TokenWriter tokenWriter, QName type) throws IOException {
        String xsiType;
        // A type with no namespace URI is written as its bare local part. Otherwise the writer's
        // prefix for the namespace is prepended, so that prefix must already be declared on the
        // writer.
        if (type.getNamespaceURI() == null)
            xsiType = type.getLocalPart();
        else
            xsiType = tokenWriter.getPrefixForNamespace(type.getNamespaceURI()) + ":" + type.getLocalPart();
        tokenWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", xsiType);
    }


    /**
     * Writes nil element to the enc Tokenwriter
     *
     * @param dataTokenWriter data token writer
     * @param name the name of the nil element
     */
    public static void writeNil(TokenWriter dataTokenWriter, QName name) throws IOException {
        dataTokenWriter.enter(name.getNamespaceURI(), name.getLocalPart());
        // The element is written empty, carrying only xsi:nil="true".
        dataTokenWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        dataTokenWriter.leave();
    }

    /**
     * Writes id of an element.
     *
     * @param id the id to be written
     * @param dataTokenWriter data token writer
     */
    public static void writeID(TokenWriter dataTokenWriter, String id) throws IOException {
        // A null id writes nothing.
        if (id != null) {
            dataTokenWriter.writeAttribute(null, "id", id);
        }
    }

    /**
     * Gets id of current element.
     *
     * @return the id of the token
     */
    public static String getId(Token token) {
        return token.getAttributeValue(null, "id");
    }

    /**
     * Gets reference of current element.
     *
     * @return the reference of the token
     */
    public static String getReference(Token token) {
        return token.getAttributeValue(null, "href");
    }

    // Gets reference of DIME ADJUNCT element
    public static String getDimeReference(Token token) {
        return token.getAttributeValue("http://schemas.xmlsoap.org/ws/2002/04/reference/", "location");
    }

    public static QName getXsiType(Tokenizer tokenizer, Token token) {
        String typeString = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");

        // Returns null when the token has no xsi:type attribute; otherwise the tokenizer resolves
        // the prefix to a QName.
        if(typeString == null) {
            return null;
        } else {
            return tokenizer.parseQName(typeString);
        }
    }

    /**
     * Checks if element represented by current schema member or type
     * can be nil.
     *
     */
    public static void assertCanBeNil(SchemaConstruct currentSchemaConstruct, Token token) {
        if (currentSchemaConstruct == null) {
            return;
        }
        if (currentSchemaConstruct.getConstructType() != SchemaConstruct.ConstructType.MEMBER) {
            return;
        }
        Member currentMember = (Member)currentSchemaConstruct;
        // Nil is rejected only when the member is not nillable and nillable validation is switched
        // on for the call. A null or non-member construct is never rejected.
        if (!currentMember.isNillable() && shouldValidateNillableIn()) {
            String tokenName;
            if (token != null) {
                // When the token is null, the element name is left out of the message instead of
                // failing on the token.
                tokenName = "\"{" + token.getNamespace() + "}" + token.getLocalName() + "\"";
            } else {
                tokenName = "";
            }
            throw new ValidationException("Message contains element " + tokenName + " with attribute xsi:nil='true' but definition of element " + currentMember.getName() + " prohibites it!");
        }
    }

    private static boolean shouldValidateNillableIn() {
        // The configuration is read from the current call context. With no configuration present,
        // the method returns false, so no check is made. DIRECTION_IN in the direction and
        // VT_NILLABLE in the validation type must both be set.
        ValidationConfig conf = (ValidationConfig)Current.getCallContext().getContextData().get("validation.config.key");
        if (conf != null) {
            if (((conf.getDirection() & ValidationConfig.DIRECTION_IN) > 0) &&
                ((conf.getValidationType() & ValidationConfig.VT_NILLABLE) > 0)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks if current token contains information about nil.
     *
     * @param token the token to check
     * @return true if token is nil
     */
    public static boolean isNil(Token token) {
        // The element is checked for xsi:nil in the 2001 schema-instance namespace and for
        // xsi:null in the 2001, 2000 and 1999 namespaces, so messages from older encoders are
        // still recognised as nil.
        String nil2001 = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
        String null2001 = token.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "null");
        String null2000 = token.getAttributeValue("http://www.w3.org/2000/10/XMLSchema-instance", "null");
        String null1999 = token.getAttributeValue("http://www.w3.org/1999/XMLSchema-instance", "null");

        // The element counts as nil if any of the four attributes reads "1" or "true"; a missing
        // attribute or any other value, such as "false" or "0", is ignored, and the first match is
        // enough.
        if (nil2001 != null && ("1".equals(nil2001) || "true".equals(nil2001)) ||
            null2001 != null && ("1".equals(null2001) || "true".equals(null2001)) ||
            null2000 != null && ("1".equals(null2000) || "true".equals(null2000)) ||
            null1999 != null && ("1".equals(null1999) || "true".equals(null1999))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skip whitespaces from tokenizer and return next non-whitespace token. All whitespace
     * text tokens are ignored; non-whitespace text content causes an exception.
     *
     * @param tokenizer tokenizer
     * @return next non-whitespace token
     */
    public static byte nextNonWhitespace(Tokenizer tokenizer) throws MessageProcessingException, IOException, TokenizerException {
        // Loops until a state other than CONTENT is returned. CONTENT is passed over only while its
        // content is all whitespace; any other content under CONTENT fails at once, so leading
        // text is never silently dropped.
        for (;;) {
            byte state = tokenizer.next();
            if (state != Tokenizer.CONTENT) return state;
            if (tokenizer.whitespaceContent()) continue;
            // The offending text is shown in hex form as well, so invisible or unprintable
            // characters can be seen in the error message.
            throw new MessageProcessingException("Unexpected non-whitespace chars " + formatHex(tokenizer.readContent()));
        }
    }

    private static String formatHex(String source) {
        StringBuffer o = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            // For example, the character 'A' is written as "41(A) " and a tab as "9(\t) "; masking
            // with 0xFFFF keeps the code non-negative.
            int c = source.charAt(i) & 0xFFFF;
            o.append(Integer.toHexString(c));
            o.append('(');
            o.append(source.charAt(i));
            o.append(") ");
        }
        return o.toString();
    }

    /**
     * Reads all text content including whitespaces.
     *
     * @param tokenizer tokenizer
     * @return text content
     */
    public static String readTextContent(Tokenizer tokenizer) throws IOException, TokenizerException {
        String ret = null;
        // Collects every run of consecutive CONTENT into one string. Returns null, not an
        // empty string, when the first state is not CONTENT. The state that ends the loop has already
        // been consumed by next().
        while (tokenizer.next() == Tokenizer.CONTENT) {
            if (ret == null)
                ret = tokenizer.readContent();
            else
                ret += tokenizer.readContent();
        }
        return ret;
    }

    /**
     * Checks if the current schema type has a single nested type of kind KIND_ANY.
     */
    public static boolean isAnyComplexType(SchemaContext context) {
        // Any failure while inspecting the schema, such as a missing current type, makes this
        // return false instead of throwing.
        try {
            Type currentType = context.getCurrentConstructSchemaType();
            if ((currentType.getKind() | Type.KIND_COMPLEX_MASK) != 0) {
                SchemaConstruct[] constructs = currentType.getSubconstructs();
                // True only for exactly one subconstruct that is itself a type of kind KIND_ANY; a null
                // array or any other length gives false.
                if (constructs != null && constructs.length == 1) {
                    SchemaConstruct construct = constructs[0];
                    if (construct.getConstructType() == SchemaConstruct.ConstructType.TYPE) {
                        if (((Type)construct).getKind() == Type.KIND_ANY) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing class is rethrown as the error NoClassDefFoundError, so callers see no checked
     * exception.
     */
    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
