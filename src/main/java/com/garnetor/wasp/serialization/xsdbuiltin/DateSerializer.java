/*
 * Writes a java.util.Date as a single primitive element typed as XML Schema dateTime. The element
 * name comes from the schema member currently being serialized. The value is converted through
 * DateTime and PrimitiveTypeAccessor before it is written. The multiref id the reference context
 * holds for the object is attached to the element. grabReferences registers the object and the
 * member's type with that same reference context.
 */
package com.garnetor.wasp.serialization.xsdbuiltin;

import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;

import java.util.Date;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class DateSerializer implements Serializer {
    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context,
                          SerializationChain chain) throws MessageCreatingException {
        try {
            // The one context object is cast to several context interfaces. A context that lacks
            // any of them fails with ClassCastException.
            Member top = ((SchemaContext) context).getCurrentMember();
            // The written type is dateTime whatever type the member declares.
            Type dateTimeType = ((TypeMappingContext) context).getSchemaType(new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));

            dataWriter.writePrimitive(((SchemaConstruct) top).getName(),
                    ((SchemaConstruct) dateTimeType).getName(),
                    PrimitiveTypeAccessor.writePrimitiveObject(new DateTime((Date) data)),
                    arrayPos,
                    ((ReferenceSerializationContext) context).getMultirefId(data));
        } catch (SchemaException e) {
            // Schema lookup failures are rethrown as the checked exception that serialize
            // declares.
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
