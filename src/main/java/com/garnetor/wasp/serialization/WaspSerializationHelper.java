package com.garnetor.wasp.serialization;

import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.attachments.MessageAttachmentSender;
import com.garnetor.xml.TokenPool;
import com.ixretia.wasp.rpc.EncExceptionDeserializer;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WaspSerializationHelper {

	private static final EncExceptionDeserializer xmlExceptionDeserializer = new EncExceptionDeserializer();
	private static Map classProperties = new HashMap();
	private static Map classDeclaredProperties = new HashMap();
	static boolean serializePrivateFields = false;

	static Map forbiddenIdentifiers = new HashMap();

	static Class objectClass;
	static {
		forbiddenIdentifiers.put("default", "_default_");
		forbiddenIdentifiers.put("void", "_void_");
		forbiddenIdentifiers.put("byte", "_byte_");
		forbiddenIdentifiers.put("short", "_short_");
		forbiddenIdentifiers.put("char", "_char_");
		forbiddenIdentifiers.put("int", "_int_");
		forbiddenIdentifiers.put("long", "_long_");
		forbiddenIdentifiers.put("float", "_float_");
		forbiddenIdentifiers.put("double", "_double_");
		forbiddenIdentifiers.put("boolean", "_boolean_");
		forbiddenIdentifiers.put("if", "_if_");
		forbiddenIdentifiers.put("for", "_for_");
		forbiddenIdentifiers.put("while", "_while_");
		forbiddenIdentifiers.put("do", "_do_");
		forbiddenIdentifiers.put("switch", "_switch_");
		forbiddenIdentifiers.put("synchronized", "_synchronized_");
		forbiddenIdentifiers.put("return", "_return_");
		forbiddenIdentifiers.put("throw", "_throw_");
		forbiddenIdentifiers.put("break", "_break_");
		forbiddenIdentifiers.put("continue", "_continue_");
		forbiddenIdentifiers.put("catch", "_catch_");
		forbiddenIdentifiers.put("case", "_case_");
		forbiddenIdentifiers.put("public", "_public_");
		forbiddenIdentifiers.put("protected", "_protected_");
		forbiddenIdentifiers.put("private", "_private_");
		forbiddenIdentifiers.put("static", "_static_");
		forbiddenIdentifiers.put("abstract", "_abstract_");
		forbiddenIdentifiers.put("final", "_final_");
		forbiddenIdentifiers.put("native", "_native_");
		forbiddenIdentifiers.put("synchronized", "_synchronized_");
		forbiddenIdentifiers.put("transient", "_transient_");
		forbiddenIdentifiers.put("volatile", "_volatile_");
		forbiddenIdentifiers.put("strictfp", "_strictfp_");
		forbiddenIdentifiers.put("class", "_class_");
		forbiddenIdentifiers.put("interface", "_interface_");
		forbiddenIdentifiers.put("try", "_try_");
		forbiddenIdentifiers.put("finally", "_finally_");
		forbiddenIdentifiers.put("throws", "_throws_");
		forbiddenIdentifiers.put("new", "_new_");
		forbiddenIdentifiers.put("package", "_package_");
		forbiddenIdentifiers.put("import", "_import_");
		forbiddenIdentifiers.put("implements", "_implements_");
		forbiddenIdentifiers.put("extends", "_extends_");
		forbiddenIdentifiers.put("true", "_true_");
		forbiddenIdentifiers.put("false", "_false_");
	}

	/**
	 * Writes a parameter.
	 *
	 * @param writer     the writer that should be used for serializing the parameter.
	 * @param val        the parameter value
	 * @param part       the part info of the parameter
	 * @param ctx        the serialization model type system context.
	 * @param typeQName  the schema type QName of the parameter
	 * @param targetName the element name used when the part has no schema element
	 * @param in         true for an input parameter, false for an output one
	 */
	public static void writeParam(TokenWriter writer, Object val, SOAPMethodInfo.PartInfo part, SerializationContext ctx, javax.xml.namespace.QName typeQName, QName targetName, boolean in) throws MessageCreatingException {
		try {
			// The holder's content is serialized, not the holder object itself.
			if (JaxRPC.isHolder(val)) {
				Object holder = val;
				val = JaxRPC.getHolderValue(val);
				if (part.partType == SOAPMethodInfo.DIR_INOUT) {
					// for this part type the holder is cleared after its value was taken
					JaxRPC.setHolderValue(holder, null);
				}
			}
			// The schema member pushed here must be removed again through ctx.leave with the same
			// state after serialization.
			SchemaContext.State state = init(ctx, part, targetName, in);
			SerializationHelper.serialize(writer, val, ctx);
			ctx.leave(state);
		} catch (MessageProcessingException e) {
			throw new MessageCreatingException(e);
		} catch (IllegalAccessException e) {
			throw new MessageCreatingException(e);
		}
	}

	/**
	 * Writes a parameter or a return value.
	 *
	 * @param writer     the writer that should be used for serializing the parameter.
	 * @param val        the parameter to be serialized.
	 * @param ctx        the serialization model type system context.
	 * @param member     the schema member. When null, a member is constructed from targetName and type.
	 * @param type       the schema type used when member is null.
	 * @param targetName the element name used when member is null.
	 * @throws MessageCreatingException when serialization fails.
	 */
	public static void writeObject(TokenWriter writer, Object val, SerializationContext ctx, Member member, Type type, QName targetName) throws MessageCreatingException {
		try {
			SchemaContext.State state;
			if (member != null) {
				state = ctx.putSchemaConstruct(member);
			} else {
				state = ctx.putSchemaConstruct(new Member(targetName, type, true));
			}

			SerializationHelper.serialize(writer, val, ctx);

			ctx.leave(state);

		} catch (MessageProcessingException e) {
			throw new MessageCreatingException(e);
		}
	}

	/**
	 * Grabs the references of the value for the given member or target QName.
	 */
	public static void grabReferences(Object val, SerializationContext ctx, Member member, Type type, QName targetName) throws MessageCreatingException {
		try {
			SchemaContext.State state;
			if (member != null) {
				state = ctx.putSchemaConstruct(member);
			} else {
				state = ctx.putSchemaConstruct(new Member(targetName, type));
			}
			SerializationHelper.grabReferences(val, ctx);
			ctx.leave(state);

		} catch (MessageProcessingException e) {
			throw new MessageCreatingException(e);
		}
	}

	/**
	 * @param writer
	 * @param val
	 * @param part
	 * @param ctx
	 * @param typeQName
	 * @param targetName
	 * @param in
	 */
	public static void writeParam(EncodingTokenWriter writer, Object val, SOAPMethodInfo.PartInfo part, SerializationContext ctx, javax.xml.namespace.QName typeQName, QName targetName, boolean in) throws MessageCreatingException {
		try {
			if (JaxRPC.isHolder(val)) {
				Object holder = val;
				val = JaxRPC.getHolderValue(val);
				if (part.partType == SOAPMethodInfo.DIR_INOUT) {
					// for this part type the holder is cleared after its value was taken
					JaxRPC.setHolderValue(holder, null);
				}
			}
			SchemaContext.State state = init(ctx, part, targetName, in);
			SerializationHelper.serialize(writer, val, null, ctx);
			ctx.leave(state);
		} catch (MessageProcessingException e) {
			throw new MessageCreatingException(e);
		} catch (IllegalAccessException e) {
			throw new MessageCreatingException(e);
		}

	}

	/**
	 * @param writer
	 * @param val
	 * @param ctx
	 * @param member
	 * @param type
	 * @param targetName
	 */
	public static void writeObject(EncodingTokenWriter writer, Object val, SerializationContext ctx, Member member, Type type, QName targetName) throws MessageCreatingException {
		try {
			SchemaContext.State state;
			if (member != null) {
				state = ctx.putSchemaConstruct(member);
			} else {
				state = ctx.putSchemaConstruct(new Member(targetName, type, true));
			}
			SerializationHelper.serialize(writer, val, null, ctx);
			ctx.leave(state);

		} catch (MessageProcessingException e) {
			throw new MessageCreatingException(e);
		}

	}

	/**
	 * Deserializes an object. If the element carries an id, the result is registered as the referenced value in the
	 * DeserializationContext.
	 *
	 * @param tokenizer         the used tokenizer.
	 * @param deserializedClass the class of the object to be deserialized.
	 * @param dectx             the deserialization context.
	 * @param type              the schema type used when member is null.
	 * @param member            the schema member. When null, a member is constructed from the current element name and type.
	 * @throws MessageProcessingException on mapping or deserialization failure.
	 */
	public static Object deserialize(Tokenizer tokenizer, Class deserializedClass, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException, TokenizerException, IOException {

		// save the ID
		Object ret;

		// The pooled token goes back to TokenPool when done; if deserialization throws, it is not
		// released and the context state is not left.
		Token currentToken = TokenPool.getToken();
		tokenizer.readToken(currentToken);

		// The id is read from the start token before the element is consumed, and the finished
		// result is registered under it afterwards, so later references to this id resolve to the
		// deserialized value.
		String id = SerializationHelper.getId(currentToken);

		SchemaContext.State state;
		if (member != null) {
			state = dectx.putSchemaConstruct(member);
		} else {
			state = dectx.putSchemaConstruct(new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), type));
		}
		ret = SerializationHelper.deserializeElement(tokenizer, currentToken, deserializedClass, dectx);
		dectx.leave(state);

		//	set the ID
		if (id != null) {
			dectx.setReferencedValue(id, ret);
		}
		TokenPool.releaseToken(currentToken);

		return ret;
	}

	/**
	 * @param tokenizer
	 * @param deserializedClass
	 * @param dectx
	 * @param type
	 * @param member
	 * @return
	 * @throws MessageProcessingException
	 */
	public static Object deserialize(EncodingTokenizer tokenizer, Class deserializedClass, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException {
		// save the ID
		String id = tokenizer.getID();
		Object ret;
		SchemaContext.State state;
		if (member != null) {
			state = dectx.putSchemaConstruct(member);
		} else {
			state = dectx.putSchemaConstruct(new Member(new QName(tokenizer.getTokenNamespaceURI(), tokenizer.getTokenName()), type));
		}

		DeserializationChain chain = dectx.getDeserializationChain(deserializedClass);
		Deserializer deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
		ret = deserializer.deserialize(tokenizer, deserializedClass, dectx, chain);
		// The chain is released before leaving the schema state; both must happen once per call on
		// the success path.
		dectx.releaseDeserializationChain(chain);
		dectx.leave(state);

		//	set the ID
		if (id != null) {
			dectx.setReferencedValue(id, ret);
		}

		return ret;
	}

	/**
	 * @param tokenizer
	 * @param deserializedClass
	 * @param dectx
	 * @param type
	 * @param member
	 * @return
	 * @throws MessageProcessingException
	 */
	public static Object deserializeFault(EncodingTokenizer tokenizer, Class deserializedClass, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException {

		// save the ID
		String id = tokenizer.getID();
		Object ret;
		SchemaContext.State state;
		if (member != null) {
			state = dectx.putSchemaConstruct(member);
		} else {
			state = dectx.putSchemaConstruct(new Member(new QName(tokenizer.getTokenNamespaceURI(), tokenizer.getTokenName()), type));
		}

		DeserializationChain chain = dectx.getDeserializationChain(deserializedClass);

		// The chain's last deserializer is replaced in place by the shared exception deserializer,
		// so the fault result is built as an exception.
		chain = getFaulChain(chain);
		Deserializer deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
		ret = deserializer.deserialize(tokenizer, deserializedClass, dectx, chain);
		dectx.releaseDeserializationChain(chain);
		dectx.leave(state);

		//	set the ID
		if (id != null) {
			dectx.setReferencedValue(id, ret);
		}

		return ret;
	}

	/**
	 * Replaces the last deserializer of the chain with the exception deserializer.
	 */
	private static DeserializationChain getFaulChain(DeserializationChain chain) {
		((DeserializationChainImpl) chain).replaceLast(xmlExceptionDeserializer);
		return chain;
	}

	/**
	 * Deserializes a holder value. If the element is a reference, the holder is bound to the reference; otherwise the value is
	 * deserialized and set into the holder.
	 *
	 * @param tokenizer the used tokenizer.
	 * @param holder    the holder object
	 * @param dectx     the deserialization context.
	 * @param type      the parameters type
	 * @param member    the schema member of the parameter
	 * @throws MessageProcessingException error in deserialization.
	 */
	public static void deserializeHolder(Tokenizer tokenizer, Object holder, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException, TokenizerException, IOException {
		Token currentToken = TokenPool.getToken();
		tokenizer.readToken(currentToken);
		Class deserializedClass;
		try {
			deserializedClass = JaxRPC.getHolderValueClass(holder);

			String reference = SerializationHelper.getReference(currentToken);
			// A referencing element only records that the holder should be filled when the
			// referenced value is resolved. It must have no content, so the next token has to be
			// the end token.
			if (reference != null) {

				dectx.addReference(reference, new HolderReference(holder, type));
				if (tokenizer.next() != Tokenizer.END_TOKEN) {
					throw new MessageProcessingException("There should be no content in reference");
				}
			} else {
				JaxRPC.setHolderValue(holder, deserialize(tokenizer, deserializedClass, dectx, type, member));

			}
		} catch (IllegalAccessException e) {
			throw new MessageProcessingException(e);
		} finally {
			TokenPool.releaseToken(currentToken);
		}
	}

	/**
	 * @param tokenizer
	 * @param holder
	 * @param dectx
	 * @param type
	 * @param member
	 * @throws MessageProcessingException
	 */
	public static void deserializeHolder(EncodingTokenizer tokenizer, Object holder, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException {
		try {
			Class deserializedClass = JaxRPC.getHolderValueClass(holder);

			// REFERENCE marks a reference here; anything else is deserialized inline.
			if (tokenizer.getCurrentToken() == EncodingToken.REFERENCE) {
				String reference = tokenizer.getReference();
				dectx.addReference(reference, new HolderReference(holder, type));
			} else {
				JaxRPC.setHolderValue(holder, deserialize(tokenizer, deserializedClass, dectx, type, member));
			}
		} catch (IllegalAccessException e) {
			throw new MessageProcessingException(e);
		}
	}

	/**
	 * Binds a message attachment to the reference on the current element. A nil element clears the attachment data.
	 *
	 * @param tokenizer  the used tokenizer.
	 * @param attachment the attachment to be bound
	 * @param dectx      the deserialization context.
	 * @throws MessageProcessingException error in deserialization.
	 */

	public static void deserializeMessageAttachment(Tokenizer tokenizer, MessageAttachment attachment, DeserializationContext dectx) throws MessageProcessingException, TokenizerException, IOException {
		Token currentToken = TokenPool.getToken();
		tokenizer.readToken(currentToken);
		String reference;
		// A nil element clears the attachment; otherwise the element must carry a plain or DIME
		// reference, which is resolved later as base64Binary data.
		if (SerializationHelper.isNil(currentToken)) {
			attachment.setData(null);
		} else {
			reference = SerializationHelper.getReference(currentToken);
			if (reference == null) {
				reference = SerializationHelper.getDimeReference(currentToken);
			}
			if (reference != null) {
				try {
					dectx.addReference(reference, new MessageAttachmentReference(attachment, dectx.getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"))));
				} catch (SchemaException e) {
					throw new MessageProcessingException(e);
				}
			} else {
				throw new MessageProcessingException("MessageAttachment can be deserialized only from a reference");
			}
		}
		// Both the nil case and the reference case require the element to be empty.
		if (tokenizer.next() != Tokenizer.END_TOKEN) {
			throw new MessageProcessingException("There should be no content in reference");
		}
		TokenPool.releaseToken(currentToken);
	}

	/**
	 * @param tokenizer
	 * @param attachment
	 * @param dectx
	 * @throws MessageProcessingException
	 */
	public static void deserializeMessageAttachment(EncodingTokenizer tokenizer, MessageAttachment attachment, DeserializationContext dectx) throws MessageProcessingException, TokenizerException, IOException {
		int token = tokenizer.getCurrentToken();
		// NULL is handled as nil and REFERENCE as a reference; any other token is rejected
		// because attachments are accepted only by reference.
		if (token == EncodingToken.NULL) {
			attachment.setData(null);
		} else if (token == EncodingToken.REFERENCE) {
			String reference = tokenizer.getReference();
			try {
				dectx.addReference(reference, new MessageAttachmentReference(attachment, dectx.getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"))));
			} catch (SchemaException e) {
				throw new MessageProcessingException(e);
			}
		} else {
			throw new MessageProcessingException("MessageAttachment can be deserialized only from a reference");
		}
	}

	/**
	 * Are the fields w/o getters serialized?
	 */
	public static final boolean serializePrivateFields() {
		return serializePrivateFields;
	}

	/**
	 * Returns the map of properties for a specified class
	 *
	 * @param cls specified class
	 */
	public static Map getProperties(Class cls) throws IntrospectionException, DuplicateAccessException {
		return getProperties(cls, true);
	}

	/**
	 * Returns the map of properties for a specified class
	 *
	 * @param cls     specified class
	 * @param inherit should inherited properties be included too?
	 */
	public static Map getProperties(Class cls, boolean inherit) throws IntrospectionException, DuplicateAccessException {
		// Results are cached per class, in separate maps for inherited and declared-only lookups.
		// The whole computation runs under the map's lock, so one class is introspected only once,
		// but all lookups of that kind wait meanwhile. The cached map is returned shared, not
		// copied.
		Map props;

		if (inherit) {
			synchronized (classProperties) {
				props = (Map) classProperties.get(cls);
				if (props != null)
					return props;

				// The map is filled completely before it is cached, so other callers never see a
				// partly built map.
				props = new HashMap(47, 0.75f);
				setProperties(cls, props, true);
				classProperties.put(cls, props);
				return props;
			}
		} else {
			synchronized (classDeclaredProperties) {
				props = (Map) classDeclaredProperties.get(cls);
				if (props != null)
					return props;

				props = new HashMap(47, 0.75f);
				setProperties(cls, props, false);
				classDeclaredProperties.put(cls, props);
				return props;
			}
		}
	}

	/**
	 * Adds bean properties and serializable fields of <code>cls</code> class into <code>props</code> map.
	 *
	 * @param cls     class on which getters and setters are searched
	 * @param props   Map containing known properties. Keys in the<br>
	 *                map are property names. Values in the map are<br>
	 *                java.beans.PropertyDescriptor or Field instances.
	 * @param inherit if getters and setters should be looked up in superclass
	 */
	static void setProperties(Class cls, Map props, boolean inherit) throws IntrospectionException, DuplicateAccessException {
		Field[] fields;
		PropertyDescriptor[] properties;

		// With serializePrivateFields set, no bean properties are collected at all, so only fields
		// become properties; otherwise getters and setters take precedence over fields of the same
		// name.
		if (serializePrivateFields) {
			properties = new PropertyDescriptor[0];
		} else {
			if (cls.isInterface()) {
				properties = Introspector.getBeanInfo(cls, null).getPropertyDescriptors();
			} else {
				// Object is rejected for non-interface classes; passing Object as the
				// introspection stop class also keeps Object's own getClass from becoming a
				// property. The class reference is loaded lazily and cached in objectClass.
				if (cls == (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass)) {
					throw new IntrospectionException("Due to undefined mapping between java.lang.Object.class " + "and XML Schema WASP can not send instance of java.lang.Object.");
				}
				properties = Introspector.getBeanInfo(cls, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass).getPropertyDescriptors();
			}
		}

		// Superclasses and interfaces are processed before this class's own members, so their
		// properties are in the map first and a property found again here overwrites the inherited
		// entry through props.put.
		if (inherit) {
			Class superC = cls.getSuperclass();
			Class[] ifaces = cls.getInterfaces();
			// Recursion stops at Object; interfaces have a null superclass, so for them only their
			// superinterfaces are walked.
			if (superC != null && superC != (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass)) {
				setProperties(superC, props, inherit);
			}
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					setProperties(ifaces[i], props, inherit);
				}
			}
		}

		fields = cls.getDeclaredFields();

		boolean skip;
		Method method;
		String propName;
		int modifiers, length;

		length = properties.length;
		for (int i = 0; i < length; i++) {
			skip = true;
			// A property is kept when at least one of its accessors is public and non-static, so
			// read-only and write-only properties are both included.
			if ((method = properties[i].getWriteMethod()) != null && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()))
				skip = false;

			if ((method = properties[i].getReadMethod()) != null && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()))
				skip = false;

			if (!skip) {
				propName = properties[i].getName();

				props.put(propName, properties[i]);
			}
		}

		length = fields.length;
		for (int i = 0; i < length; i++) {
			modifiers = fields[i].getModifiers();
			// Only non-transient, non-static, non-final fields are mapped, and they must be public
			// unless serializePrivateFields is set.
			if (!(serializePrivateFields || Modifier.isPublic(modifiers)) || Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			String shortName = fields[i].getName();
			int p = shortName.lastIndexOf('.');
			if (p >= 0) {
				shortName = shortName.substring(p);
			}

			// A field never replaces a bean property or an inherited entry with the same name
			// already in the map.
			if (props.containsKey(shortName))
				continue;

			props.put(shortName, fields[i]);
		}
	}

	/**
	 * Clears property cache.
	 */
	public static void clearProperties() {
		// Each cache is cleared under its own lock, the same lock getProperties holds while
		// filling it.
		synchronized (classProperties) {
			classProperties.clear();
		}

		synchronized (classDeclaredProperties) {
			classDeclaredProperties.clear();
		}
	}

	/**
	 * Prepares Serialization context for serialization or deserialzation of a method's or function's input parameter or output
	 * parameter or return type.
	 */
	public static SchemaContext.State init(final SerializationContext ctx, final SOAPMethodInfo.PartInfo pi, final QName elementName, final boolean in) throws MessageCreatingException {
		final SchemaContext.State state;
		if (in) {
			if (pi.inSchemaElement != null) {
				state = ctx.putMember(pi.inSchemaElement);
			} else {
				state = ctx.putMember(new Member(elementName, pi.inSchemaType, true));
			}
		} else {
			if (pi.outSchemaElement != null) {
				state = ctx.putMember(pi.outSchemaElement);
			} else {
				state = ctx.putMember(new Member(elementName, pi.outSchemaType, true));
			}
		}
		return state;
	}

	/**
	 * Start sending the given MessageAttachment entries and return a @link{MessageAttachmentSender} instance that encapsulates the
	 * sending process.
	 */
	public static MessageAttachmentSender writeAttachments(Iterator attachments, OutputMessage outmsg) throws IOException {
		// Each attachment is handed to the sender, and then its content type and data are cleared
		// on the original object. Sending continues on a new thread after this method returns, so
		// the caller gets the sender while the transfer is still running.
		MessageAttachmentSender sender = new MessageAttachmentSender(outmsg);
		while (attachments.hasNext()) {
			MessageAttachment att = (MessageAttachment) attachments.next();
			sender.addAttachment(att);
			att.setContentType(null);
			att.setData(null);
		}
		Thread t = new Thread(sender);
		t.start();
		return sender;
	}

	/**
	 * Replaces characters not allowed in Java identifiers by '_', prefixes "val" when the first character was not a valid
	 * identifier start and escapes Java keywords. NOTE: this method is also used to modify XML Schema names of schema
	 * constructs such as SchemaType or Member for which JavaNames were not defined
	 */
	public static String mapElementName(String schemaOrMessageName) {
		// The name must not be empty; nameChars[0] is read without a length check.
		int i, length = schemaOrMessageName.length();
		char[] nameChars = schemaOrMessageName.toCharArray();
		boolean changed = false;
		boolean changedFirst = false;

		// A first character that cannot start an identifier marks the name for a "val" prefix. It
		// is replaced by '_' only if it also cannot appear inside one; a digit is kept, so "1a"
		// becomes "val1a".
		if (!Character.isJavaIdentifierStart(nameChars[0])) {
			changed = true;
			changedFirst = true;
			if (!Character.isJavaIdentifierPart(nameChars[0])) {
				nameChars[0] = '_';
			}
		}

		// Later characters that cannot appear in an identifier become '_', so "my-name" becomes
		// "my_name".
		for (i = 1; i < length; i++) {
			if (!Character.isJavaIdentifierPart(nameChars[i])) {
				nameChars[i] = '_';
				changed = true;
			}
		}
		if (changed) {
			schemaOrMessageName = new String(nameChars);
			if (changedFirst) {
				schemaOrMessageName = "val".concat(schemaOrMessageName);
			}
		}
		// Keyword escaping runs after character mapping, so "int" becomes "_int_", while a
		// prefixed name such as "val1a" is only escaped when it is itself a listed keyword.
		String ret = (String) forbiddenIdentifiers.get(schemaOrMessageName);
		if (ret != null) {
			return ret;
		} else {
			return schemaOrMessageName;
		}
	}

	/**
	 * Like mapElementName, and also escapes "assert", a keyword since Java 1.4.
	 */
	public static String mapElementNameForJava14(String schemaOrMessageName) {
		String ret = mapElementName(schemaOrMessageName);
		return "assert".equals(ret) ? "_assert_" : ret;
	}

	/**
	 * Like mapElementNameForJava14, and also escapes "enum", a keyword since Java 5.
	 */
	public static String mapElementNameForJava5(String schemaOrMessageName) {
		String ret = mapElementNameForJava14(schemaOrMessageName);
		return "enum".equals(ret) ? "_enum_" : ret;
	}

	/**
	 * An explicit Java name wins; otherwise non-type constructs use their XML local name, and a
	 * type of kind KIND_ANY maps to "any". Everything else yields null.
	 */
	public static String getConstructJavaMemberName(SchemaConstruct construct) {
		if (construct != null) {
			if (construct.getJavaName() != null) {
				return construct.getJavaName();
			}
			// use XML schema name
			SchemaConstruct.ConstructType constructType = construct.getConstructType();
			if (constructType != SchemaConstruct.ConstructType.TYPE && construct.getName() != null)
				return construct.getName().getLocalPart();
			// any tag
			if (constructType == SchemaConstruct.ConstructType.TYPE && ((Type) construct).getKind() == Type.KIND_ANY)
				return "any";
		}
		return null;
	}


	/**
	 * Returns field value. If serializePrivateFields property is set to true, it also returns private fields.
	 *
	 * @param data  of the field
	 * @param field the field
	 */
	public static Object getField(Object data, Field field) throws IllegalAccessException {
		Object memberObject;
		if (WaspSerializationHelper.serializePrivateFields()) {
			// Access is forced only for the read and the previous accessibility flag is then
			// restored. It is not restored if get throws.
			synchronized (field) {
				boolean accessible = field.isAccessible();
				field.setAccessible(true);
				memberObject = field.get(data);
				field.setAccessible(accessible);
			}
		} else {
			memberObject = field.get(data);
		}
		return memberObject;
	}


	/**
	 * Returns a Mapping File coming with a specified class File. Otherwise it recursively check all superclasses and implementing
	 * interfaces.
	 */
	public static Element getMappingFile(Class cls) {

		// Lookup walks the superclass first, depth-first, then each interface in declaration
		// order, and returns the first mapping resource found. The resource is named after the
		// simple class name plus the mapping suffix and is resolved relative to the class.
		if (cls == null || cls == (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass)) {
			return null;
		}

		String name;

		name = cls.getName();
		int p = name.lastIndexOf(".");
		if (p >= 0) {
			name = name.substring(p + 1);
		}

		Document doc;

		name = name + "." + Constants.MAPPING_FILE_SUFFIX;

		URL resourceURL;
		String url;
		resourceURL = cls.getResource(name);
		if (resourceURL == null) {

			Element ret;
			ret = getMappingFile(cls.getSuperclass());
			if (ret != null) {
				return ret;
			}

			Class[] ifaces = cls.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					ret = getMappingFile(ifaces[i]);
					if (ret != null) {
						return ret;
					}
				}
				ret = null;
			}

			return ret;
		}

		url = resourceURL.toExternalForm();
		if (url == null) {
			return null;
		}

		try {
			doc = ElementHelper.loadDocument(new Endpoint(url));
		} catch (Exception e) {
			// Any load or parse failure is rethrown unchecked, wrapped with the class name.
			throw new RuntimeWrappedException("Exception getting mapping file for " + cls, e);
		}
		return doc.getDocumentElement();
	}

	/**
	 * Makes the first character of a java property name lowercase according to java beans naming guidelines.
	 *
	 * @param name The name
	 * @return A new decapitalized name.
	 */
	public static String decapitalizeName(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}
		StringBuffer buffer = new StringBuffer();
		// Only the first character is lowered, so "URL" becomes "uRL", unlike the stricter
		// java.beans rule.
		buffer.append(Character.toLowerCase(name.charAt(0)));
		buffer.append(name.substring(1));
		return buffer.toString();
	}

	/**
	 * Deserializes a fault element. If the element carries an id, the result is registered as the referenced value in the
	 * DeserializationContext.
	 *
	 * @param tokenizer         the tokenizer to read from.
	 * @param deserializedClass the class of the object to be deserialized.
	 * @param dectx             the deserialization context.
	 * @param type              the schema type used when member is null.
	 * @param member            the schema member. When null, a member is constructed from the current element name and type.
	 * @return the deserialized exception.
	 * @throws MessageProcessingException if an error occurs.
	 * @throws TokenizerException
	 * @throws IOException
	 */
	public static Exception deserializeFault(Tokenizer tokenizer, Class deserializedClass, DeserializationContext dectx, Type type, Member member) throws MessageProcessingException, IOException, TokenizerException {
		Exception ret;
		Token currentToken = TokenPool.getToken();
		tokenizer.readToken(currentToken);
		String id = SerializationHelper.getId(currentToken);
		SchemaContext.State state;
		if (member != null) {
			state = dectx.putSchemaConstruct(member);
		} else {
			state = dectx.putSchemaConstruct(new Member(new QName(tokenizer.getNamespace(), tokenizer.getLocalName()), type));
		}
		// Same id handling as deserialize, but the element is read as a fault and returned as an
		// Exception.
		ret = SerializationHelper.deserializeFaultElement(tokenizer, currentToken, deserializedClass, dectx);
		dectx.leave(state);
		//	set the ID
		if (id != null) {
			dectx.setReferencedValue(id, ret);
		}
		TokenPool.releaseToken(currentToken);
		return ret;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an Error, so callers need no checked handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
