/*
 * Serializes a java.util.Date for the XML mechanism. It retypes the current schema member to XML
 * Schema dateTime, wraps the Date in a DateTime, and hands it to the next XMLSerializer of the
 * same mechanism, which writes the tokens. grabReferences registers the object under the current
 * member's type.
 */
package com.garnetor.wasp.serialization.xsdbuiltin;

import java.util.Date;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLDateSerializer implements XMLSerializer {
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
                          SerializationChain chain) throws MessageCreatingException {
        try {
            Type dateTimeType = ((TypeMappingContext) context).getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
            ((SchemaContext) context).replaceTopMemberType(dateTimeType);

            XMLSerializer serializer = (XMLSerializer) chain.getNextSerializerAs("ixretia:xmlser/1.0");

            // data must be a Date. The next serializer receives the DateTime wrapper, not the
            // Date.
            serializer.serialize(dataWriter, new DateTime((Date) data), context, chain);
        } catch (SchemaException e) {
            // Schema lookup errors become the checked MessageCreatingException.
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context,
                               SerializationChain chain) throws MessageCreatingException {
        Member m = ((SchemaContext) context).getCurrentMember();

        ((ReferenceSerializationContext) context).registerReference(data, m.getType());
    }

    public void init(Configurable conf) {

    }
}
