/*
 * Turns a SOAP fault in a response message into a Java exception for the client. The package-level
 * deserializeFault finds the first element inside the fault detail and resolves its fault part
 * description, from the method's fault info or from its xsi:type. It then positions a tokenizer on
 * the detail element of the body content. The content is read either through an encoding tokenizer
 * with reference resolution or as literal XML. When no mapped exception results, the fault is
 * wrapped in a SOAPFaultException built from a copy of the response.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.Namespaces;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.soap.util.SAAJUtils;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Helper class for deserialization of faults.
 */
public class FaultDeserializationHelper {
       
    private SerializationRepository serializationRepository;
    private EncodingRepository encodingRepository; 
    /**
     * Identifies the serialization used whenever a deserialization context is created.
     */
    private String serializationID;
    /**
     * Passed with the encoding URI to look up encoding tokenizers and to set their input.
     */
    private String encodingID;
    /**
     * Used only to ask the repository whether custom fault deserializers apply to the fault.
     */
    private String fsID;
    private Schema schema;
    /**
     * When set, deserialization contexts use the method's configured encoding instead of the fault
     * part's.
     */
    private boolean useConfigEncoding;
    private ClassLoader classLoader;
    /**
     * Used to deserialize references that follow an encoded fault in the body.
     */
    private WaspCallImpl waspCall;
    
    public FaultDeserializationHelper(WaspCallImpl waspCall, SerializationRepository serializationRepository, EncodingRepository encodingRepository, String serializationID, String encodingID, String fsID, Schema schema, boolean useConfigEncoding, ClassLoader classLoader) {
        this.waspCall = waspCall;
        this.serializationRepository = serializationRepository;
        this.encodingRepository = encodingRepository;
        this.serializationID = serializationID;
        this.encodingID = encodingID;
        this.fsID = fsID;
        this.schema = schema;
        this.useConfigEncoding = useConfigEncoding;
        this.classLoader = classLoader;
    }
    
    /**
     * Returns null in three cases: custom fault deserializers are registered, the detail has no
     * element child, or that child's name carries the reserved prefix. A fault without detail, or
     * one whose inner deserialization yields null, becomes a SOAPFaultException instead.
     */
    Exception deserializeFault(WaspCallImpl.MethodInvocationState mis, SOAPMessage response)
            throws SOAPException, SchemaException, IOException, TokenizerException,
            ClassNotFoundException, MessageProcessingException, NoSuchEncodingException {
        SOAPEnvelope envelope = response.getSOAPPart().getEnvelope();
        SOAPBody body = envelope.getBody();
        SOAPFault fault = body.getFault();
        if (fault == null) {
            throw new RuntimeException("Unable to deserialize fault - NO FUALT");
        }

        // The cast requires the repository to be a SerializationRepositoryImpl; any other
        // implementation fails with ClassCastException.
        if (((SerializationRepositoryImpl) serializationRepository).hasCustomFaultDeserializers(fsID, fault)) {
            // if there are custom fault deserializers - do not deserialize this fault
            return null;
        }


        Detail detail = fault.getDetail();

        Exception exception = null;
        if (detail != null) {
            Iterator childElements = detail.getChildElements();
            SOAPElement firstChild = null;
            // The loop stops at the first element child of the detail.
            while (childElements.hasNext()) {
                Object o = childElements.next();
                if (o instanceof SOAPElement) {
                    firstChild = (SOAPElement) o;
                    break;
                }
            }

            if (firstChild == null) {
                return null;
            }

            String firstElementName = firstChild.getElementName().getLocalName();
            if (firstElementName.startsWith("garnetor-java-mapping.")) {
                // this is not a java mapped exception
                return null;
            }

            exception = deserializeFault(firstChild, mis, firstElementName, body, response, detail);
        }
        if (exception != null) {
            return exception;
        }

        // build the SOAPFaultException from a clone of the response message
        WaspInternalSOAPMessage wiResponse = (WaspInternalSOAPMessage) response;
        wiResponse = (WaspInternalSOAPMessage) wiResponse.clone();

        // Fault and detail are read again from the clone, so the SOAPFaultException refers to the
        // clone's nodes and not to those of the response passed in.
        fault = wiResponse.getSOAPPart().getEnvelope().getBody().getFault();
        detail = fault.getDetail();


        // The fault code is taken from the cloned message rather than from the SOAPFault element.
        QName faultCodeQName = wiResponse.getFaultCode();
        exception = new SOAPFaultException(faultCodeQName, fault.getFaultString(), fault.getFaultActor(), detail);
        return exception;
    }

    /**
     * Returning null here makes the caller fall back to a SOAPFaultException; a null from the
     * actual deserialization is instead raised as an error.
     */
    private Exception deserializeFault(SOAPElement firstChild, WaspCallImpl.MethodInvocationState mis, String firstElementName, SOAPBody body, SOAPMessage response, Detail detail) throws SchemaException, IOException, TokenizerException, ClassNotFoundException, MessageProcessingException, NoSuchEncodingException {
        // prepare QName of first element
        QName xsiType = SAAJUtils.getXSIType(firstChild);
        Type schemaType = null;
        // Without xsi:type there is no schema type; a fault part found in the method info can
        // still supply one.
        if (xsiType != null) {
            schemaType = XMLSchemaUtil.getSchemaType(schema,  xsiType);
        }

        // The method's declared faults are matched against the first detail element.
        SOAPMethodInfo.FaultPartInfo faultPart = mis.method.weakMethodInfo.getMethodInfo().faultsInfo.getFaultPart(firstChild);
        if (faultPart == null) {
            // A fault the method does not declare is handled only when the element has xsi:type;
            // otherwise createFaultPartInfo returns null.
            faultPart = createFaultPartInfo(schemaType, firstElementName, firstChild);
        } else {
            // update FaultPartInfo from response
            if (faultPart.getName().startsWith("garnetor-java-mapping.")) {
                // this is not a java mapped exception
                return null;
            }
            // The element's own encodingStyle, possibly null, is what updateFaultPart compares
            // with the part's encoding.
            faultPart = updateFaultPart(faultPart, schemaType, firstChild.getEncodingStyle());
        }

        if (faultPart == null) {
            return null;
        }

        // create deserialization context
        DeserializationContext dectx = createDeserializationContext(mis, faultPart);
        if (dectx == null) {
            // if deserialization context is null, nothing can be deserialized
            return null;
        }

        // tokenize the body content
        Tokenizer content = ((SOAPElementContent) body).getContent();

        // moveToDetail walks the tokenizer from the Envelope down to the detail element; the
        // protocol string selects which detail name matches.
        moveToDetail(content, ((WaspSOAPMessage) response).getXMLProtocol());

        // set classLoader to deserialization context
        dectx.setClassLoader(classLoader);
        // get java type of exception (javaType is mandatory)
        Type partType = faultPart.getType();

        if (partType == null) {
            // A part can lack a type of its own, e.g. one rebuilt by updateFaultPart when the
            // element had no xsi:type; the element's type is used then.
            partType = faultPart.getElement().getType();
        }

        if (partType == null) {
            return null;
        }

        // An explicit Java type on the part wins; otherwise the context maps the schema type to a
        // class name.
        String javaTypeName = getJavaType(dectx, faultPart);
        if (javaTypeName == null) {
            return null;
        }

        // The class loader set on the context above loads the exception class, so setClassLoader
        // must come before this line.
        Class javaClass = dectx.getClassLoader().loadClass(javaTypeName);

        // deserialize object
        String encodingURI = detail.getEncodingStyle();
        // The detail's encodingStyle takes precedence over the part's; when both are null the
        // content is read as literal XML.
        if (encodingURI == null) {
            encodingURI = faultPart.getEncodingURI();
        }
        Exception ex = null;
        if (encodingURI != null) {
            ex = deserializeEnc(content, javaClass, dectx, faultPart, encodingURI);
        } else {
            ex = deserializeXml(content, javaClass, dectx, faultPart);
        }
        // A null here, unlike the earlier returns, means deserialization itself produced nothing
        // and is raised as an error rather than turned into a SOAPFaultException.
        if (ex == null) {
            throw new RuntimeException("Unable to deserialize exception. Deserialized exception == null");
        }
        return ex;
    }

    /**
     * Each step must land on a START_TOKEN: the walk goes into Envelope, then into Body,
     * then across siblings until the detail is found. Running out of siblings throws.
     */
    private void moveToDetail(Tokenizer content, String protocol) throws IOException, TokenizerException {
        // we're at the SOAP:ENV Element
        byte tok = TokenizerWrapper.nextElement(content);
        if (tok != Tokenizer.START_TOKEN) {
            throw new RuntimeException("Internall error");
        }
        // we're at the Body
        tok = TokenizerWrapper.nextElement(content);
        if (tok != Tokenizer.START_TOKEN) {
            throw new RuntimeException("Internall error");
        }

        // isDetail reads the name at the tokenizer's current position, so each sibling step must
        // land on a start tag before it is checked.
        do {
            tok = TokenizerWrapper.nextSibling(content);
            if (tok != Tokenizer.START_TOKEN) {
                throw new RuntimeException("Internal error - unable to find detail");
            }
        } while (!isDetail(content, protocol));

    }

    /**
     * The SOAP 1.2 name is checked together with its namespace; the other two names by local name
     * only.
     */
    private final static QName DETAIL_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Detail");
    private final static QName DETAIL_NAME11 = new QName(null, "detail");
    private final static QName DETAIL_NAMEGET = new QName(null, "detail");

    /**
     * For soap11 and httpget only the local name "detail" must match; for soap12 both the local
     * name "Detail" and the SOAP 1.2 envelope namespace must. Any other protocol never matches, so
     * moveToDetail keeps stepping until its sibling check throws.
     */
    private boolean isDetail(Tokenizer content, String protocol) throws TokenizerException {
        if ("soap11".equals(protocol)) {
            if (DETAIL_NAME11.getLocalPart().equals(content.getLocalName())) {
                return true;
            }
        } else {
            if ("soap12".equals(protocol)) {
                if (DETAIL_NAME12.getLocalPart().equals(content.getLocalName()) && DETAIL_NAME12.getNamespaceURI().equals(content.getNamespace())) {
                    return true;
                }
            } else {
                if ("httpget".equals(protocol)) {
                    if (DETAIL_NAMEGET.getLocalPart().equals(content.getLocalName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The fault's first node is read through an encoding tokenizer, then any elements left in the
     * body are read as references, and local references are resolved before the result is
     * unwrapped.
     */
    private Exception deserializeEnc(Tokenizer content, Class javaClass, DeserializationContext dectx, SOAPMethodInfo.FaultPartInfo faultPart, String encodingURI) throws IOException, TokenizerException, MessageProcessingException, NoSuchEncodingException {
        // get encoding tokenizer
        EncodingTokenizer encodingTokenizer = encodingRepository.getEncodingTokenizer(encodingID, encodingURI);
        byte token;
        // CONTENT tokens are skipped before encoded content starts; reaching END_DOCUMENT here means
        // the message ended early and is invalid.
        while ((token = content.next()) == Tokenizer.CONTENT) {
            // just skip
        }
        if (token == Tokenizer.END_DOCUMENT) {
            throw new MessageProcessingException("Invalid message.");
        }

        encodingTokenizer.setInput(content, encodingID);
        encodingTokenizer.next(); // first &node should be returned

        // deserialize exception
        Object ret = WaspSerializationHelper.deserializeFault(encodingTokenizer, javaClass, dectx, faultPart.getType(), faultPart.getElement());
        // content can possibly contain unprocessed elements (eg. types)
        moveToFaultEnd(content);
        // process references in the body              
        if (content.currentState() == Tokenizer.START_TOKEN) {
            // Rebinding the input lets waspCall read the elements that follow the fault as
            // references into the same context.
            encodingTokenizer.setInput(content, encodingID);
            waspCall.deserializeReferences(encodingTokenizer, dectx);
        }

        // Resolution follows the reading of the remaining elements so references to them can be
        // filled in; a Reference result is then unwrapped to its object.
        dectx.resolveLocalReferences();
        // replace references
        if (ret instanceof Reference) {
            // The cast requires the resolved object to be an Exception; anything else raises
            // ClassCastException.
            return (Exception) ((Reference) ret).getObjectValue();
        }
        return (Exception) ret;
    }

    private void moveToFaultEnd(Tokenizer content) throws IOException, TokenizerException{
        byte tok = TokenizerWrapper.nextElement(content);
        // Requires an END_TOKEN after deserializing; the second step moves
        // to the next element, which the caller checks for references.
        if (tok != Tokenizer.END_TOKEN) {
            throw new RuntimeException("Internall error");
        }
        tok = TokenizerWrapper.nextElement(content);
    }

    /**
     * The tokenizer is advanced past whitespace to the fault element and read directly, with no
     * reference processing; the caller checks the result for null.
     */
    private Exception deserializeXml(Tokenizer content, Class javaClass, DeserializationContext dectx, SOAPMethodInfo.FaultPartInfo faultPart) throws IOException, TokenizerException, MessageProcessingException {
        // deserialize exception
        SerializationHelper.nextNonWhitespace(content);
        // process content of exception
        return WaspSerializationHelper.deserializeFault(content, javaClass, dectx, faultPart.getType(), faultPart.getElement());

    }

    /**
     * Returns the given part when neither schema type nor encoding differs; otherwise builds a new
     * part from the changed values and the unchanged ones. A new member keeps the element's name,
     * or the part name as a local name, but takes the response's schema type.
     */
    private SOAPMethodInfo.FaultPartInfo updateFaultPart(SOAPMethodInfo.FaultPartInfo faultPart, Type schemaType, String encodingURI) {
        Member newMember = null;
        String newEncodingURI = null;

        if (schemaType != null) {
            QName schemaTypeName =  schemaType.getName();
            if (!schemaTypeName.equals(faultPart.getSchemaTypeName())) {
                Member element = faultPart.getElement();
                QName newPartName;
                if (element != null) {
                    newPartName = element.getName();
                } else {
                    newPartName = new QName(faultPart.getName());
                }
                newMember = new Member(newPartName, schemaType);
            }
        }

        String partEncodingURI = faultPart.getEncodingURI();
        // Trace: part "A" with response null makes the condition true, yet newEncodingURI stays
        // null and later falls back to "A", so a missing encodingStyle never clears the part's.
        // Part null with response "B" gives "B".
        if ((encodingURI != null && partEncodingURI == null) || (partEncodingURI != null && !partEncodingURI.equals(encodingURI))) {
            // This takes over the response's encodingStyle for the part.
            newEncodingURI = encodingURI;
        }

        if ( (newMember == null) && (newEncodingURI == null)) {
            return faultPart;
        }

        // The new part takes the response's schemaType as its type even when only the encoding
        // changed, which leaves it null when the element had no xsi:type; the member then falls
        // back to the old element.
        if (newMember == null) {
            newMember = faultPart.getElement();
        }
        if (newEncodingURI == null) {
            newEncodingURI = faultPart.getEncodingURI();
        }

        // create new faultPart object
        return new SOAPMethodInfo.FaultPartInfo(faultPart.getName(), schemaType, newMember, newEncodingURI, faultPart.getNamespaceURI());
    }

    /**
     * Builds a part for a fault the method does not declare: the part is named after the element's
     * local name, its member after the schema type's name, and it takes the element's
     * encodingStyle.
     */
    private SOAPMethodInfo.FaultPartInfo createFaultPartInfo(Type schemaType, String firstElementName, SOAPElement firstChild) {
        SOAPMethodInfo.FaultPartInfo faultPart;
        if (schemaType == null) {
            // generic fault encoding
            return null;
        } else {
            QName name = schemaType.getName();

            // A schema type without a name cannot name the member, so this is treated as an
            // internal error.
            if (name == null) {
                throw new RuntimeException("Internal error! Name of type is null!");
            }

            Member memeber = new Member(name, schemaType);

            faultPart = new SOAPMethodInfo.FaultPartInfo(firstElementName, schemaType, memeber, firstChild.getEncodingStyle(), 1);
        }
        return faultPart;
    }

    private DeserializationContext createDeserializationContext(String serializationID, String encodingURI) {
        return serializationRepository.createDeserializationContext(serializationID, encodingURI);
    }

    /**
     * The encoding comes from the method configuration or from the fault part, depending on
     * useConfigEncoding; the helper's schema is then attached to the new context.
     */
    private DeserializationContext createDeserializationContext(WaspCallImpl.MethodInvocationState mis, SOAPMethodInfo.FaultPartInfo faultPart) throws SchemaException {
        DeserializationContext dectx;

        if (useConfigEncoding) {
            dectx = createDeserializationContext(serializationID, mis.method.encoding);
        } else {
            dectx = createDeserializationContext(serializationID, faultPart.getEncodingURI());
        }
        dectx.setSchema(schema, true);
        return dectx;
    }

    private String getJavaType(DeserializationContext dectx, SOAPMethodInfo.FaultPartInfo faultPart) throws SchemaException {
        String javaType = faultPart.getJavaType();

        if (javaType != null) {
            return javaType;
        }

        Type schemaType = faultPart.getType();
        if (schemaType == null) {
            schemaType = faultPart.getElement().getType();
        }
        return dectx.getType(schemaType);

    }
}
