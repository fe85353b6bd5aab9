/*
 * Reads the current XML subtree from the tokenizer as a DOM element, built in a fresh empty
 * document. It returns that document, with the element appended as its root, when the target class
 * is org.w3c.dom.Document, and the element itself otherwise. For a schema member it advances past
 * whitespace before and after building the DOM. The Document class object is resolved once and
 * cached in a static field.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.serialization.SerializationHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLElementDeserializer implements XMLDeserializer{

    public String getMechanismType(){
        return "ixretia:xmlser/1.0";
    }

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
                              Class targetClass,
                              DeserializationContext context,
                              DeserializationChain chain) throws MessageProcessingException {

        try {
            SerializationHelper.isAnyComplexType(context);
            Element domRepresentation = null;
            boolean isMember = ((SchemaContext) context)
                .getCurrentSchemaConstruct() instanceof Member;
            if( isMember ) {
                SerializationHelper.nextNonWhitespace(dataTokenizer);
            }
            domRepresentation =
                dataTokenizer.getDOMRepresentation(
                    ElementHelper.createEmptyDocument() );
            if( isMember ) {
                SerializationHelper.nextNonWhitespace(dataTokenizer);
            }

            // documentClass is resolved on first use and reused afterwards. classForName turns a
            // ClassNotFoundException into NoClassDefFoundError.
            if (targetClass == (documentClass == null
                    ? (documentClass = classForName("org.w3c.dom.Document")) : documentClass)) {
                Document doc = domRepresentation.getOwnerDocument();
                // Appending makes the element the document's root. In the other branch the element
                // is returned detached, though still owned by the fresh document.
                doc.appendChild(domRepresentation);
                return doc;
            } else {
                return domRepresentation;
            }

        } catch (RuntimeException rux) {
            // Runtime exceptions pass through unchanged; checked ones become
            // MessageProcessingException.
            throw rux;
        } catch (Exception x) {
            throw new MessageProcessingException(x);
        }
    }

    public void init(Configurable config) {

    }

    static Class documentClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
