/*
 * Writes a DOM Element, or a Document's root element, into the token stream. When the current
 * schema construct is a member, the DOM output is wrapped in an element named after the current
 * construct. A Document with no root element becomes a nil marker when
 * SerializationHelper.isAnyComplexType reports true for the context, and an error otherwise. Any
 * other data class is rejected, and grabReferences collects nothing.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.util.xml.DOM2XMLWriter;
import com.garnetor.wasp.serialization.SerializationHelper;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Use this serializer when DOM object is serialized to XML.
 *
 */
public class XMLElementSerializer implements XMLSerializer{

    public void init(Configurable config) {

    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
                          SerializationChain next)
        throws MessageCreatingException{

        Element element = null;

        try {
            if( data instanceof Document ) {
                element = ((Document)data).getDocumentElement();
            } else if( data instanceof Element ) {
                element = (Element)data;
            } else {
                // Only Document and Element instances are accepted.
                throw new MessageCreatingException("Serialization is not suported for a DOM class "+data.getClass().getName() );
            }
            boolean rootElement =
                SerializationHelper.isAnyComplexType(context);
            // A null element can only come from a Document without a root element.
            if( element == null ) {
                if( rootElement ) {
                    SerializationHelper.writeNil(
                        dataWriter,((SchemaContext) context).getCurrentConstructName());
                    return;
                } else {
                    throw new MessageCreatingException("Sending Document with <null> root element is not allowed");
                }

            }    

            QName name =
                ((SchemaContext)context).getCurrentConstructName();
            boolean isMember = ((SchemaContext)context).
                getCurrentSchemaConstruct() instanceof Member;
            // The enter call here is paired with the leave call after writeElement, so the member
            // wrapper is opened and closed around the DOM output.
            if( isMember)
                dataWriter.enter(name.getNamespaceURI(), name.getLocalPart() );
            DOM2XMLWriter.writeElement(element, dataWriter);
            if( isMember)
                dataWriter.leave();


        }catch(RuntimeException rux) {
            throw rux;
        }catch(Exception mcx) {
            throw new MessageCreatingException(mcx);
        }
    }

    /**
     * Left empty, so DOM data contributes no references.
     */
    public void grabReferences(Object data, SerializationContext context,
                               SerializationChain next)
        throws MessageCreatingException {

    }

}
