package com.garnetor.wasp.serialization.attachments;

import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.XmlMediaTypesHelper;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/** 
 * XML MTOM Serialization mechanism class
 * 
 *
 * @see org.garnetor.wasp.serialization.XMLSerializer
 */
public class XMLMtomSerializer implements XMLSerializer {

    
    private XmlMediaTypesHelper xmlMediaTypes;
    
    public XMLMtomSerializer() {
    }

    public void init(Configurable baseConfig) {
        xmlMediaTypes = new XmlMediaTypesHelper();
    }
    
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Do nothing 
     */
    public void grabReferences(Object data, SerializationContext context,
            SerializationChain next) throws MessageCreatingException {
        //Do nothing
    }
    
    
    /** 
     * We take care about serializing byte array and MtomMessageAttachments
     */
    public void serialize(TokenWriter dataWriter, Object data, 
            SerializationContext context, SerializationChain next) throws MessageCreatingException {
        
        // When this method returns false, nothing has been written, so the next serializer gets
        // the untouched data.
        if (!doMtomSerialization(dataWriter, data, context)) {
            //Not mtom, simply pass to next serializer
            XMLSerializer serializer = (XMLSerializer) next.getNextSerializerAs("ixretia:xmlser/1.0");
            serializer.serialize(dataWriter, data, context, next);
        } 
    }


    /**
     * Serialize byte array or MtomMessageAttachment as MTOM or normal Base64 method, depending on current state.
     * 
     * @return true if serialization was done, false otherwise.
     */
    private boolean doMtomSerialization(TokenWriter dataWriter, Object data,
            SerializationContext context) throws MessageCreatingException {
        
        boolean byteArrData = data instanceof byte[];
        MtomMessageAttachment attachment; 
        
        if (!byteArrData && !(data instanceof MtomMessageAttachment)) {
            //Not data we can serialize
            return false;
        }
        
        Type type = context.getCurrentConstructSchemaType();
        // Only schema types that are base64 or extend it are handled; any other type goes to the
        // next serializer even if the data is an attachment.
        if (!XMLSchemaUtil.isBase64OrExtension(type)) {
            return false;
        }
        
        boolean doingMtom = MtomXopHelper.mtomActive();
        
        try {
            if (byteArrData) {
                // A plain byte array is wrapped only when MTOM is active. Otherwise it goes to the
                // next serializer, while an MtomMessageAttachment is still written here as base64.
                if (doingMtom) {
                    //Byte array is wrapped to an attachment when MTOM is active
                    attachment = MtomMessageAttachment.valueOf((byte[])data);
                    data = attachment;
                } else {
                    //Byte array without MTOM is left to the next serializer
                    return false;
                }
            }
    
            if (doingMtom) {
                serializeAsMTOM(dataWriter, (MtomMessageAttachment)data, context);
            } else {
                serializeAsBase64(dataWriter, (MtomMessageAttachment)data, context);
            }
            
            return true;
        } catch (IOException e) {
            throw new MessageCreatingException("Unable to serialize an MTOM attachment", e);
        }

    }
    


    /** Serialize attachment as Attachment body is sent separately from SOAP body.
    * Instead the XOP include to this body is used
    **/
    public void serializeAsMTOM(TokenWriter dataWriter, MtomMessageAttachment attachment, SerializationContext context) 
    throws IOException {

        // A useMtom setting of "never" forces inline base64 even when MTOM is active on the call.
        if ("never".equals(MtomXopHelper.useMtom())) {
            //Mtom is turned off
            serializeAsBase64(dataWriter, attachment, context);
        } else {
            SchemaConstruct.ConstructType constrType = context.getCurrentConstructType();
            QName curConstrName = context.getCurrentConstructName();
            
            //We handle only simple value cases here
            if (constrType == SchemaConstruct.ConstructType.MEMBER && attachment.getData() != null) {
                // The attachment is registered before its content id is written, so the include
                // refers to a part sent with the message.
                context.registerAttachment(attachment, AttachmentType.MTOM);

                Type schemaType = context.getCurrentConstructSchemaType();   

                QName ct = xmlMediaTypes.getXmlMimeDescriptionAttribute(schemaType);
                
                dataWriter.enter(curConstrName.getNamespaceURI(), curConstrName.getLocalPart());
                
                // The media type attribute is written only when the schema declares one; then the
                // attachment's type, or application/octet-stream, is used.
                if (ct != null ) {
                    //Write xml mime type only if present in schema
                    String contentType = getContentType(attachment);
                    dataWriter.writeAttribute(ct.getNamespaceURI(), ct.getLocalPart(), contentType);
                }
                
                MtomXopHelper.writeXopInluclude(dataWriter, attachment.getContentId());
                
                dataWriter.leave();
            } else {
                //Not simple value
                serializeAsBase64(dataWriter, attachment, context);
            }
        }        
    }

    /** Serialize attachment as the wire content of attachment
     *  must be sent base64 encoded inside the SOAP body message.
     */
    public void serializeAsBase64(TokenWriter dataWriter, 
            MtomMessageAttachment attachment, SerializationContext context) 
        throws IOException {
        
        SchemaConstruct.ConstructType constrType = context.getCurrentConstructType();
        QName curConstrName = context.getCurrentConstructName();
        
        if (constrType == SchemaConstruct.ConstructType.MEMBER) {
            
            Type schemaType = context.getCurrentConstructSchemaType();
            QName ct = xmlMediaTypes.getXmlMimeDescriptionAttribute(schemaType);
            
            dataWriter.enter(curConstrName.getNamespaceURI(), curConstrName.getLocalPart());

            if (ct != null) {
                //Write xml mime type only if present in schema
                String contentType = getContentType(attachment);
                dataWriter.writeAttribute(ct.getNamespaceURI(), ct.getLocalPart(), contentType);
            }
            
            dataWriter.writeContent(MtomXopHelper.inputStreamToBase64(attachment.getData()));
            dataWriter.leave();
        } else if (constrType == SchemaConstruct.ConstructType.ATTRIBUTE) {
            // Attribute constructs cannot hold elements, so the base64 text becomes the attribute
            // value.
            dataWriter.writeAttribute(
                    curConstrName.getNamespaceURI(), 
                    curConstrName.getLocalPart(), 
                    MtomXopHelper.inputStreamToBase64(attachment.getData()));
        } else {
            // Other construct kinds get bare base64 content with no wrapping element.
            dataWriter.writeContent(MtomXopHelper.inputStreamToBase64(attachment.getData()));
        }
    }
    
    private static String getContentType(MtomMessageAttachment attachment) throws IOException {
        // The content type is trimmed, and a null type becomes application/octet-stream.
        return attachment.getContentType() != null ? 
                attachment.getContentType().trim() : 
                    "application/octet-stream";  
    }
}
