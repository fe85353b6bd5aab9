package com.garnetor.wasp.serialization.attachments;

import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.xml.DefaultValueHelper;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.XmlMediaTypesHelper;
import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistryException;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.util.Base64;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserializer
 * that is able to deserialize MtomMessageAttachments and byte arrays from 
 * XML that conforms to MTOM rules.
 * 
 *
 * @see org.garnetor.wasp.serialization.XMLDeserializer
 */
public class XMLMtomDeserializer implements XMLDeserializer {

    
    private XmlMediaTypesHelper xmlMediaTypes;
    
    public XMLMtomDeserializer() {
    }

    public void init(Configurable baseConfig) {
        xmlMediaTypes = new XmlMediaTypesHelper();
    }
    
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }
    
    /**
     * Deserializes byte arrays, MtomMessageAttachments and xop:includes
     */
    public Object deserialize(Tokenizer dataTokenizer, Token token,
            Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        try {
            // The class is loaded lazily and cached in a static field, so the first call resolves
            // it by name and later calls reuse it. The check uses isAssignableFrom, so subclasses
            // of MtomMessageAttachment are also handled here.
            if ((mtomMessageAttachmentClass == null ? 
                (mtomMessageAttachmentClass = loadClass("org.garnetor.wasp.types.MtomMessageAttachment")) :
                    mtomMessageAttachmentClass).isAssignableFrom(targetClass)) {
                return deserializeMtomAttachment(token, dataTokenizer, context);
            }


            // Only an exact byte[] target is handled, and a nil element is passed down the chain
            // instead of being read here.
            if (targetClass.equals(byteArrayClass == null ? 
                    (byteArrayClass = loadClass("[B")) :
                        byteArrayClass)
                    && !SerializationHelper.isNil(token)) {
                return deserializeMtomToByteArray(dataTokenizer, context);
            }
            

        } catch (TokenizerException e) {
            throw new MessageProcessingException(e);

        } catch (IOException e) {
            throw new MessageProcessingException(e);

        }
        // Any target that is neither an attachment nor a non-nil byte array goes to the next
        // deserializer of the same mechanism type.
        XMLDeserializer des = (XMLDeserializer) chain.getNextDeserializerAs(
                "ixretia:xmlser/1.0");
        return des.deserialize(dataTokenizer, token, targetClass, context, chain);
    }



    /**
     * Deserializes an MtomMessageAttachment, either from inline base64 content
     * or from an xop:include reference
     */
    private MessageAttachment deserializeMtomAttachment(Token token, Tokenizer dataTokenizer, DeserializationContext context) 
    throws TokenizerException, IOException, MessageProcessingException {
        // The schema type is read before the tokenizer advances, because it is stored with the
        // pending reference below.
        Type currentConstructSchemaType = context.getCurrentConstructSchemaType();
        String ref = null;

        // A nil element is consumed by advancing past it, and the result is null rather than an
        // empty attachment.
        if (SerializationHelper.isNil(token)) {
            dataTokenizer.next();
            return null;
        }
        
        // The media type attribute is read from the start token before the tokenizer moves past
        // it.
        String contentType = xmlMediaTypes.getXmlMimeDescriptionAttributeValue(token);

        //Check the content of the element
        byte state =  dataTokenizer.next();
        // CONTENT is treated as text content, START_TOKEN as a nested start element and END_TOKEN as
        // an immediately closed element.
        if (state == Tokenizer.CONTENT) {
            //Text content: inline base64 data
            MtomMessageAttachment retVal;
            String base64Content = readContent(dataTokenizer);
            if (base64Content != null) {
                byte[] decodedBase64 = Base64.decode(base64Content);
                retVal = MtomMessageAttachment.valueOf(decodedBase64);
                if (contentType != null) {
                    retVal.setContentType(contentType);
                } else {
                    // Inline data with no media type attribute always gets
                    // application/octet-stream.
                    retVal.setContentType("application/octet-stream");
                }
            } else {
                //The body is void
                retVal = new MtomMessageAttachment();
            }

            //readContent leaves the tokenizer on the end tag which is after an attachment in XML 

            return retVal;
        } else if (state == Tokenizer.START_TOKEN) {
            //It's MTOM reference : let's do some checks
            if (!MtomXopHelper.mtomActive()) {
                // A nested element is accepted only while MTOM is active on the current call.
                throw new MessageProcessingException(
                        "application/xop+xml not detected on the wire");
            }

            // The token object is reused, so after this call it describes the child element
            // instead of the outer one.
            dataTokenizer.readToken(token);
            if (token == null || token.uri == null || token.localName == null || 
                    !token.uri.equals(MtomXopHelper.XOP_INCLUDE_ELEMENT.getNamespaceURI()) || 
                    !token.localName.equals(MtomXopHelper.XOP_INCLUDE_ELEMENT.getLocalPart())) {
                //Not an xop:include element, the reference stays unset
            } else {

                ref = token.getAttributeValue(MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getNamespaceURI(),
                        MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getLocalPart());

                // An xop:include that has no attributes, or a blank href, is rejected.
                if ((token.getAttributeCount() == 0) || (ref == null) || ref.trim().equals("")) {
                    throw new MessageProcessingException("Element {" 
                            + MtomXopHelper.XOP_INCLUDE_ELEMENT.getNamespaceURI() 
                            + "}" + "}" 
                            + MtomXopHelper.XOP_INCLUDE_ELEMENT.getLocalPart() 
                            + " must define " 
                            + "'" + MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getLocalPart() 
                            + "' attribute");
                }

                //Then there is END_TAG skip it
                dataTokenizer.next();

                //Then there is END_TAG skip it
                dataTokenizer.next();

                //It might be encoded
                ref = URLDecoder.decode(ref);
            }
        } else if (state == Tokenizer.END_TOKEN) {
            //The element is empty
            return new MtomMessageAttachment();
        }

        //Finally this is the case of reference : we need to resolve it
        MessageAttachment messageAttachment = new MtomMessageAttachment();

        //Generic code to push callback into context
        AttachmentReference holder = new AttachmentReference(currentConstructSchemaType, messageAttachment);
        // The attachment is returned empty and is filled in later through the holder. If the child
        // was not an xop:include, or the state was none of 2, 3 or 4, ref is still null when it is
        // registered.
        context.addReference(ref, holder);

        return messageAttachment;

    }

    /**
     * De-serialize a byte[] array inside an element
     */
    private byte[] deserializeMtomToByteArray(Tokenizer dataTokenizer, DeserializationContext context) throws IOException, TokenizerException, MessageProcessingException {
        String content;

        // A child element means xop:include; the data comes from the attachment registry, not from
        // the text.
        if (dataTokenizer.next() == Tokenizer.START_TOKEN) {
            byte[] data = resolveXopInclude(dataTokenizer);
            // An empty referenced attachment falls through as empty text, so the schema default
            // value can still apply.
            if (data.length == 0) {
                //Override to empty string
                content = "";
            } else {
                //When refs are encountered, always return data
                return data;
            }
        } else {
            // Text may come back in several pieces, so all consecutive text tokens are joined.
            content = readContent(dataTokenizer);
        }
        
        //Insert default value (if any)
        content = DefaultValueHelper.usageOfDefaultValue(content, context.getCurrentConstructSchemaType(), context);
        
        //Base64 decoding
        return (byte[]) PrimitiveTypeAccessor.getPrimitiveObject(
                byteArrayClass == null ?
                        (byteArrayClass = loadClass("[B")) :
                            byteArrayClass, 
                            content);
    }
    
    /**
     * Read content of an element from current tokenizer position.
     *  
     * @param tokenizer tokenizer positioned at the content
     * @return the concatenated text content
     * @throws TokenizerException
     * @throws IOException
     */
    private String readContent(Tokenizer tokenizer) throws TokenizerException, IOException {
        StringBuffer content = new StringBuffer();
        
        // The loop stops on the first non-text token and leaves the tokenizer positioned on it.
        while (tokenizer.currentState() == Tokenizer.CONTENT) {
            content.append(tokenizer.readContent());
            tokenizer.next();
        }

        return content.toString();
    }
    
    
    /**
     * Process xop:include tag, read href and load corresponding data
     *  
     * @param dataTokenizer position of current tokenizer
     * @return the referenced attachment data
     * @throws IOException
     * @throws TokenizerException
     * @throws MessageProcessingException
     */
    private byte[] resolveXopInclude(Tokenizer dataTokenizer) throws IOException, TokenizerException, MessageProcessingException {
        Token currentToken = new Token();
        dataTokenizer.readToken(currentToken);
        
        // A child element without a namespace or local name is rejected before the name is
        // compared.
        if (currentToken.uri == null || currentToken.localName == null) {
            throw new MessageProcessingException("Wrong XOP include element detected on the wire");
        }
        
        // In byte-array mode, any child other than xop:include is an error; the message still
        // reports the tokenizer's current name.
        if (!currentToken.uri.equals(MtomXopHelper.XOP_INCLUDE_ELEMENT.getNamespaceURI()) || 
                !currentToken.localName.equals(MtomXopHelper.XOP_INCLUDE_ELEMENT.getLocalPart())) {
            throw new MessageProcessingException("Bad message : expected text, got start of element {" 
                    + dataTokenizer.getNamespace() 
                    + "}" + dataTokenizer.getLocalName());
        } else {
            String ref = currentToken.getAttributeValue(MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getNamespaceURI(),
                    MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getLocalPart());

            if ((currentToken.getAttributeCount() == 0) || (ref == null) || ref.trim().equals("")) {
                throw new MessageProcessingException("Element {" 
                        + MtomXopHelper.XOP_INCLUDE_ELEMENT.getNamespaceURI() 
                        + "}" + "}" 
                        + MtomXopHelper.XOP_INCLUDE_ELEMENT.getLocalPart() 
                        + " must define " 
                        + "'" + MtomXopHelper.XOP_INCLUDE_HREF_ATTR.getLocalPart() 
                        + "' attribute");
            } else {

                //Then there is END_TAG skip it
                dataTokenizer.next();

                //Then there is END_TAG skip it
                dataTokenizer.next();

                //It might be encoded
                ref = URLDecoder.decode(ref);
            }

            return getMTOMAttachmentData(ref);
        }
    }


    /**
     * Get attachment by content Id
     */
    private byte[] getMTOMAttachmentData(String cid) throws MessageProcessingException {
        try {
            // The registry is taken from the current call context, so this works only while a call
            // is being processed.
            return MtomXopHelper.getMtomAttachmentRegistryFromCallContext().getAsBinaryData(cid);

        } catch (MtomAttachmentRegistryException e) {
            throw new MessageProcessingException(e);
        }
    }

    
    /** Loads a class by name, turning a missing class into a NoClassDefFoundError
     */
    static Class loadClass(String className) {
        try {
            // Class.forName uses the caller's class loader. A missing class is raised as an Error,
            // so callers need no checked exception.
            return Class.forName(className);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class mtomMessageAttachmentClass = null;
    static Class byteArrayClass = null;
    
}
