/*
 * Turns an exception thrown by a service operation into a SOAP fault in the outgoing message.
 * startFault unwraps the exception and calls createSerializationContext, which picks a fault part
 * and encoding and also sets the fields partInfo, schemaType and currentEncodingURI that the rest
 * of startFault reads. It then writes the opening of Fault, the code, the reason string and an
 * open detail element into an XMLWriterReader. Next it serializes the exception, or one of its
 * properties, literally or encoded inside detail, and hands the buffered tokens to the SOAP body
 * as its content. Because those three fields hold per-call state, concurrent calls on one instance
 * share them.
 */
package com.ixretia.wasp.server.adaptor;

import com.garnetor.Namespaces;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.util.WrappedException;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.soap.FirstElementSkippingTokenizer;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

public class FaultSerializationHelper {

    private static final String className = FaultSerializationHelper.class.getName();

    /**
     * Creates every serialization context used here; each context that is not returned to
     * startFault is released back to it, and the returned one is released by serializeLiteral or
     * serializeEncoded.
     */
    private SerializationRepository serializationRepository;
    private Schema schema;

    /**
     * Configured encoding, used when useConfigEncoding is set, for the fallback context when a
     * schema type has no fault part, and for the encoding token writer lookup in serializeEncoded.
     */
    private String encodingURI;
    private SOAPMethodInfo methodInfo;
    /**
     * When true, the configured encodingURI is used instead of the encodings collected from the
     * method's fault parts.
     */
    private boolean useConfigEncoding;
    /**
     * When true, references are grabbed before writing; for encoded output whose multirefs are not
     * inline, they are also written after the Fault element is closed.
     */
    private boolean doMultirefs;
    private EncodingRepository encodingRepository;

    /**
     * Also compared with "UDDIClientEncoding" in startFault, which then suppresses the
     * encodingStyle attribute and is passed on to setEnvelopePrefixes.
     */
    private String encodingId;
    private String serializationId;

    /**
     * Per-call state set by createSerializationContext; partInfo stays null when a schema type is
     * found but no fault part is declared for it, and startFault then builds one.
     */
    private SOAPMethodInfo.FaultPartInfo partInfo;
    private Type schemaType;
    /**
     * Encoding passed to the latest createSerializationContext(String, String) call, so after the
     * public path it matches the returned context; null selects literal output when the part's use
     * is not 0.
     */
    private String currentEncodingURI;

    public FaultSerializationHelper(SerializationRepository serializationRepository,
                                    EncodingRepository encodingRepository,
                                    SOAPMethodInfo methodInfo,
                                    Schema schema,
                                    String serializationId,
                                    String encodingId,
                                    String encodingURI,
                                    boolean useConfigEncoding,
                                    boolean doMultirefs) {
        this.serializationId = serializationId;
        this.encodingId = encodingId;
        this.serializationRepository = serializationRepository;

        this.schema = schema;
        this.encodingURI = encodingURI;
        this.methodInfo = methodInfo;
        this.useConfigEncoding = useConfigEncoding;
        this.doMultirefs = doMultirefs;
        this.encodingRepository = encodingRepository;
    }


    /**
     * Writes the fault for the given exception into the message of the context.
     * Returns true if the fault was written and the operation must finish immediately,
     * false if the exception was not serialized here.
     */
    public boolean startFault(JavaInvoker javaInvoker,
                              CurrentImpl.ThreadLocals threadLocals,
                              SOAPMessageContext messageContext,
                              ServiceEndpointImpl serviceEndpoint,
                              Throwable e
    ) throws SOAPException,
            MessageCreatingException,
            NoSuchEncodingException,
            SchemaException,
            InvocationTargetException,
            NoSuchMethodException,
            DuplicateAccessException,
            IntrospectionException,
            IllegalAccessException {

        // Unwraps so that the application's own exception, not a reflection or wrapper exception,
        // is matched against the fault parts and its class name is written in the fault string.
        e = getUserException(e);

        // Returning false leaves SOAPFaultException to the caller.
        if (e instanceof SOAPFaultException) return false;

        final String javaTypeName = e.getClass().getName();
        WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) messageContext.getMessage();
        // The message protocol decides between SOAP 1.2 element names (Code/Value, Reason/Text,
        // Detail) and SOAP 1.1 ones.
        boolean soap12operation = message.getXMLProtocol().equals("soap12");
        boolean uddiEncoding = "UDDIClientEncoding".equals(encodingId);

        // Null means the exception maps to a part marked as Java mapping, or no schema type was
        // found, so nothing is written here and the caller handles the exception.
        SerializationContext serContext = createSerializationContext(javaTypeName);
        if (serContext == null) return false;

        // Drops references left in the context from earlier use so grabReferences starts empty.
        serContext.clearMultirefs();

        try {
            // Only reached when the schema type has no declared fault part; a part is then built
            // from the type's local name and the current encoding and stored in the field.
            if (partInfo == null) {

                QName name = schemaType.getName();
                if (name == null) throw new RuntimeException("Internal error! Name of type is null!");

                Member memeber = new Member(name, schemaType);
                partInfo = new SOAPMethodInfo.FaultPartInfo(name.getLocalPart(), schemaType, memeber,
                        currentEncodingURI, 1);
            }

            javaInvoker.setEnvelopePrefixes(serviceEndpoint, message, schema, uddiEncoding);

            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            XMLWriterReader bodyTokenizer = new XMLWriterReader();
            setPrefixesOnWriter(bodyTokenizer, envelope);

            if (soap12operation) {
                writeFaultStart12(bodyTokenizer, envelope, e);
            } else {
                writeFaultStart11(bodyTokenizer, envelope, e);
            }
            // Written right after writeFaultStart opened detail, so the attribute lands on detail;
            // SOAP 1.2 output and UDDI encoding never get it.
            if (!soap12operation && (currentEncodingURI != null) && !uddiEncoding) {
                bodyTokenizer.writeAttribute("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", currentEncodingURI);
            }
            // May return a property value of the exception instead of the exception itself, or
            // null if the part has no schema type.
            Object toSerialize = prepareSerialization(e, partInfo);
            // For example, with no encoding URI and use 0 the encoded branch is still taken. Both
            // branches close detail and Fault and release serContext.
            if ((currentEncodingURI == null) && (partInfo.getUse() != 0)) {
                // literal
                serializeLiteral(serContext, partInfo, toSerialize, bodyTokenizer);
            } else {
                // encoded
                serializeEncoded(serContext, partInfo, toSerialize, bodyTokenizer, soap12operation);
            }

            bodyTokenizer.leave(); // writes PADDING

            SOAPBody body = envelope.getBody();
            // The innermost wrapper is given the padded buffer, and the two outer wrappers are
            // given the body and envelope elements; the result becomes the body's content below.
            Tokenizer bodyTokenizerWithEnd = new ElementFinalizingTokenizerWrapper(new ElementFinalizingTokenizerWrapper(new FirstElementSkippingTokenizer(bodyTokenizer, false, true), body), envelope);

            bodyTokenizerWithEnd.next(); // Fault start
            ((SOAPElementContent) body).setContent(bodyTokenizerWithEnd);
            // content of document is set, startProcessing() can be performed
            message.startProcessing();
            // True tells the caller the fault is in the message and the operation must stop.
            return true;

        } catch (IOException e1) {
            // The method does not declare these, so they are rethrown unchecked.
            throw new RuntimeWrappedException(e1);
        } catch (TokenizerException e1) {
            throw new RuntimeWrappedException(e1);
        }

    }


    /**
     * Shared argument array for invoking no-argument getters.
     */
    private static Object[] EMPTY_PARAMS = new Object[]{};


    /**
     * Returns the exception itself unless the schema type has kind bit 0x10 set or is an array
     * type. In that case it tries a property named after the decapitalized part name (part
     * "FaultInfo" gives "faultInfo"), then one named after the element's local name or else the
     * type's local name, then any getter-backed property. A non-null value from the first lookup
     * that finds one is returned.
     */
    private Object prepareSerialization(Throwable e, SOAPMethodInfo.FaultPartInfo part) throws InvocationTargetException, IllegalAccessException, DuplicateAccessException, IntrospectionException {

        Type schemaType = part.getSchemaType();
        if (schemaType == null) return null;

        Class c = e.getClass();

        if (((schemaType.getKind() & 0x10) > 0)
                || XMLSchemaUtil.isArray(schemaType)
                || XMLSchemaUtil.isMSArray(schemaType)) {

            // Map values are PropertyDescriptor or Field objects, which the getObject overloads
            // handle.
            Map props = WaspSerializationHelper.getProperties(c);
            Object ret = getObject(e, props, Introspector.decapitalize(part.getName()));
            if (ret != null) return ret;

            String name = null;

            Member element = part.getElement();
            if (element != null) {
                name = element.getName().getLocalPart();
            }

            if (name == null) {
                QName qname = schemaType.getName();
                if (qname != null) {
                    name = qname.getLocalPart();
                }
            }

            ret = getObject(e, props, name);
            if (ret != null) return ret;

            ret = getObject(e, props);
            if (ret != null) return ret;
        }
        return e;
    }


    /**
     * Walks all map values and keeps the last PropertyDescriptor seen in iteration order; Field
     * values are skipped. It returns that getter's result, or null when no descriptor exists.
     */
    private Object getObject(Object o, Map props) throws InvocationTargetException, IllegalAccessException {

        Iterator iterator = props.values().iterator();

        PropertyDescriptor prop = null;

        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (value instanceof PropertyDescriptor) {
                prop = (PropertyDescriptor) value;
            }
        }

        if (prop != null) {
            return prop.getReadMethod().invoke(o, EMPTY_PARAMS);
        }

        return null;
    }


    /**
     * A name missing from the map gives null, so prepareSerialization falls through to its next
     * lookup.
     */
    private Object getObject(Object o, Map props, String name) throws InvocationTargetException, IllegalAccessException {

        Object fieldOrMethod = props.get(name);

        if (fieldOrMethod != null) return getObject(o, fieldOrMethod);

        return null;
    }


    /**
     * Anything that is not a PropertyDescriptor is cast to Field and read directly, so the map
     * must hold only these two kinds.
     */
    private Object getObject(Object o, Object fieldOrMethod) throws InvocationTargetException, IllegalAccessException {

        if (fieldOrMethod instanceof PropertyDescriptor) {

            PropertyDescriptor propertyDescriptor = (PropertyDescriptor) fieldOrMethod;
            return propertyDescriptor.getReadMethod().invoke(o, EMPTY_PARAMS);

        } else {

            return ((Field) fieldOrMethod).get(o);

        }
    }


    /**
     * Unwraps one level only; an InvocationTargetException around a RuntimeWrappedException
     * returns the RuntimeWrappedException.
     */
    private Throwable getUserException(Throwable e) {

        if (e instanceof InvocationTargetException) {

            InvocationTargetException invocationTargetException = (InvocationTargetException) e;

            return invocationTargetException.getTargetException();
        } else if (e instanceof RuntimeWrappedException) {
            RuntimeWrappedException runtimeWrappedException = (RuntimeWrappedException) e;
            return runtimeWrappedException.getRootException();
        } else if (e instanceof WrappedException) {
            WrappedException wrappedException = (WrappedException) e;
            return wrappedException.getRootException();
        } else {
            return e;
        }
    }


    /**
     * Looks up by Java class name in the schema first, then maps the class name to a QName and
     * then to a Type through the context. It returns null if both lookups fail.
     */
    private Type getSchemaType(SerializationContext serContext, Schema schema, String javaTypeName) throws SchemaException {

        Type schemaType = schema.getSchemaType(javaTypeName);
        if (schemaType != null) {
            return schemaType;
        }

        QName schemaTypeName = serContext.getSchemaType(javaTypeName);
        if (schemaTypeName != null) {
            schemaType = serContext.getSchemaType(schemaTypeName);
        }

        return schemaType;
    }


    /**
     * A part declared for the Java type wins and fixes the encoding. Otherwise a context is made
     * only to find the schema type, and its encoding comes from configuration or from the method's
     * fault encodings: none gives null, one gives that encoding, several give null. For example,
     * with useConfigEncoding false and encodings {A, B}, the null-encoding context finds the type
     * and is then replaced by one using the part's encoding. Every path that does not return a
     * context releases the one it made.
     */
    private SerializationContext createSerializationContext(String javaTypeName) throws SchemaException {

        partInfo = methodInfo.faultsInfo.getFaultPart(javaTypeName);

        SerializationContext serContext;

        if (partInfo != null) {

            String partName = partInfo.getName();
            // Parts whose name starts with the "garnetor-java-mapping." prefix mark the Java mapping
            // and are not serialized here.
            if ((partName != null) && partName.startsWith("garnetor-java-mapping.")) {
                return null; //java mapping
            }

            serContext = createSerializationContext(serializationId, partInfo.getEncodingURI());
            schemaType = partInfo.getSchemaType();

            serContext.setSchema(schema, true);


            return serContext;
        }

        // False means the context was made only to find the schema type and must be recreated with
        // the part's encoding once the part is known.
        boolean serContextEncodingOK = true;

        if (useConfigEncoding) {

            serContext = createSerializationContext(serializationId, encodingURI);

        } else {

            Set encodings = methodInfo.faultsInfo.getEncodings();
            int size = encodings.size();

            if (size == 0) {

                serContext = createSerializationContext(serializationId, null);

            } else if (size == 1) {

                String partEncodingURI = (String) encodings.iterator().next();
                serContext = createSerializationContext(serializationId, partEncodingURI);
                serContextEncodingOK = false;

            } else {

                serContext = createSerializationContext(serializationId, null);
                serContextEncodingOK = false;
            }
        }

        // Stored in the field, which startFault reads when it has to build a part.
        schemaType = getSchemaType(serContext, schema, javaTypeName);
        // Returns before anything is created past this point; the context made above is
        // released first on this path.
        if (schemaType == null) {
            serializationRepository.releaseSerializationContext(serContext);
            return null; // java mapping
        }

        // The second part lookup is by schema type, for exceptions whose Java class name has no
        // part of its own.
        partInfo = methodInfo.faultsInfo.getFaultPart(schemaType);

        if (partInfo == null) { // schema found but should be java mapping

            serializationRepository.releaseSerializationContext(serContext);
            // partInfo stays null here, so startFault builds a part from schemaType and the
            // configured encoding set by this call.
            serContext = createSerializationContext(serializationId, encodingURI);
            serContext.setSchema(schema, true);
            return serContext;

        } else {

            String partName = partInfo.getName();

            // Parts named with the "garnetor-java-mapping." prefix are left to the caller, as in
            // the first branch.
            if ((partName != null) && partName.startsWith("garnetor-java-mapping.")) {
                serializationRepository.releaseSerializationContext(serContext);
                return null; //java mapping
            }

            if (serContextEncodingOK) {

                serContext.setSchema(schema, true);
                return serContext;

            } else {

                serializationRepository.releaseSerializationContext(serContext);
                serContext = createSerializationContext(serializationId, partInfo.getEncodingURI());
                serContext.setSchema(schema, true);
                return serContext;
            }
        }
    }


    /**
     * Recording the encoding here keeps currentEncodingURI in step with whichever context was
     * created last, which on every returning path is the one handed back.
     */
    private SerializationContext createSerializationContext(String serializationID, String encodingURI) {
        currentEncodingURI = encodingURI;
        return serializationRepository.createSerializationContext(serializationID, encodingURI);
    }


    /**
     * Grabs references if multirefs are on, then writes under the element's name or, without an
     * element, under the part's namespace and name. It notifies post-serialization handlers,
     * releases the context, and then leaves twice to close detail and Fault.
     */
    private void serializeLiteral(SerializationContext serContext, SOAPMethodInfo.FaultPartInfo partInfo, Object e, TokenWriter writer) throws MessageCreatingException, IOException {

        if (doMultirefs) {
            WaspSerializationHelper.grabReferences(e, serContext, partInfo.getElement(), partInfo.getType(), new QName(partInfo.getNamespaceURI(), partInfo.getName()));
        }

        QName targetQName;
        Member element = partInfo.getElement();

        if (element != null) {
            targetQName = element.getName();
        } else {
            targetQName = new QName(partInfo.getNamespaceURI(), partInfo.getName());
        }

        // The element and part type are passed even when targetQName came from the part, so the
        // element still shapes the output.
        WaspSerializationHelper.writeObject(writer, e, serContext, partInfo.getElement(), partInfo.getType(), targetQName);

        Iterator i = serContext.getPostSerializationHandlers();

        while (i.hasNext()) {
            PostSerializationHandler h = (PostSerializationHandler) i.next();
            h.serializationFinished(serContext);
        }

        serializationRepository.releaseSerializationContext(serContext);

        writer.leave();
        writer.leave();
    }


    /**
     * Writes through an encoding token writer wrapped around w. The two leaves close detail and
     * Fault before the multiref loop, so out-of-line references come after the Fault element. SOAP
     * 1.2 forces inline multirefs, so it never reaches that loop.
     */
    private void serializeEncoded(SerializationContext serContext, SOAPMethodInfo.FaultPartInfo partInfo, Object e, TokenWriter w, boolean soap12operation) throws MessageCreatingException, NoSuchEncodingException, IOException {

        if (doMultirefs) {
            WaspSerializationHelper.grabReferences(e, serContext, partInfo.getElement(), partInfo.getType(), new QName(partInfo.getNamespaceURI(), partInfo.getName()));
        }

        EncodingTokenWriter writer = encodingRepository.getEncodingTokenWriter(encodingId, encodingURI);
        writer.setTokenWriter(w);

        if (soap12operation) serContext.setMultirefsInline(true);

        QName tartgetQName = new QName(partInfo.getNamespaceURI(), partInfo.getName());

        WaspSerializationHelper.writeObject(writer, e, serContext, partInfo.getElement(), partInfo.getType(), tartgetQName);

        w.leave();
        w.leave();

        if (doMultirefs && !serContext.isMultirefsInline()) {

            // The context is cast to MultirefHandler, so the repository must return contexts that
            // implement it when multirefs are written out of line.
            Iterator i = ((MultirefHandler) serContext).getReferencesIterator();

            while (i.hasNext()) {

                serContext.setSerializingMultirefs(true);
                MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder) i.next();

                // Holders without an id are skipped; each written one goes out as a "reference"
                // element with the holder's schema type, and its schema state is restored right
                // after.
                if (holder.id != null) {

                    SchemaContext.State state = serContext.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                    SerializationHelper.serialize(writer, holder.value, null, serContext);
                    serContext.leave(state);
                }
            }
        }
        serializationRepository.releaseSerializationContext(serContext);
    }


    /**
     * Opens a PADDING element in a fixed namespace so the copied envelope prefixes have an element
     * to bind to; it stays open until startFault calls leave.
     */
    private void setPrefixesOnWriter(XMLWriterReader writer, SOAPEnvelope envelope) {

        writer.enter("paddingNamespace123", "PADDING"); // just padding to pop automatically

        for (Iterator namespacePrefixes = envelope.getNamespacePrefixes(); namespacePrefixes.hasNext();) {
            String prefix = (String) namespacePrefixes.next();
            writer.setPrefixForNamespace(prefix, envelope.getNamespaceURI(prefix));
        }
    }


    /**
     * Opens Fault in the envelope's namespace, writes the code and the reason, then opens detail
     * and leaves it and Fault open for the serializer to fill and close. The code text uses the
     * writer's prefix for the code's namespace, so prefix "soapenv" gives "soapenv:Server" and no
     * prefix gives "Server". The reason is the class's toString plus the message, for example
     * "class com.x.MyFault:bad input", with nothing after the colon when the message is null.
     */
    private void writeFaultStart(TokenWriter writer, SOAPEnvelope envelope, Throwable e, QName fcName, QName faultCode, QName fsName, QName detailName, boolean soap12) {
        try {
            Name envName = envelope.getElementName();

            writer.enter(envName.getURI(), "Fault");

            String prefixString = writer.getPrefixForNamespace(faultCode.getNamespaceURI());

            if (prefixString != null && prefixString.length() > 0) {
                prefixString = prefixString + ":";
            } else {
                prefixString = "";
            }

            writer.enter(fcName.getNamespaceURI(), fcName.getLocalPart());
            // SOAP 1.2 nests the code in Value and the reason in Text with xml:lang="en"; SOAP 1.1
            // writes the text directly.
            if (soap12) writer.enter(fcName.getNamespaceURI(), "Value");
            writer.writeContent(prefixString + faultCode.getLocalPart());
            if (soap12) writer.leave();
            writer.leave();

            writer.enter(fsName.getNamespaceURI(), fsName.getLocalPart());
            if (soap12) {
                writer.enter(fsName.getNamespaceURI(), "Text");
                writer.writeXmlAttribute("lang", "en");
            }
            String message = e.getMessage();
            writer.writeContent(e.getClass() + ":" + (message == null ? "" : message));
            if (soap12) writer.leave();
            writer.leave();

            writer.enter(detailName.getNamespaceURI(), detailName.getLocalPart());

        } catch (IOException e1) {
            // Both failures are rethrown unchecked as RuntimeWrappedException around the fault's
            // exception e.
            throw new RuntimeWrappedException(e);
        } catch (IllegalStateException e1) {
            throw new RuntimeWrappedException(e);
        }
    }


    /**
     * SOAP 1.1 child elements are unqualified, and the code is Server in the SOAP 1.1 envelope
     * namespace.
     */
    private static final QName FAULT_CODE_NAME11 = new QName(null, "faultcode");
    private static final QName SERVER_FAULT_CODE11 = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
    private static final QName FAULT_STRING_NAME11 = new QName(null, "faultstring");
    private static final QName DETAIL_NAME11 = new QName(null, "detail");

    private void writeFaultStart11(TokenWriter writer, SOAPEnvelope envelope, Throwable e) {
        writeFaultStart(writer, envelope, e, FAULT_CODE_NAME11, SERVER_FAULT_CODE11, FAULT_STRING_NAME11, DETAIL_NAME11, false);
    }


    /**
     * SOAP 1.2 elements are in the SOAP 1.2 envelope namespace, and the code comes from Constants.
     */
    private static final QName FAULT_CODE_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Code");
    private static final QName SERVER_FAULT_CODE12 = Constants.RECEIVER_FAULT_CODE_12;
    private static final QName FAULT_STRING_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Reason");
    private static final QName DETAIL_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Detail");

    private void writeFaultStart12(TokenWriter writer, SOAPEnvelope envelope, Throwable e) {
        writeFaultStart(writer, envelope, e, FAULT_CODE_NAME12, SERVER_FAULT_CODE12, FAULT_STRING_NAME12, DETAIL_NAME12, true);
    }


}
