/*
 * Maps between schema type names and programming-language type names for one serialization id and
 * encoding URI, by handing conversions to a TypeSerializationHelper created in init. Schema types
 * are looked up by name in the schema given to setSchema. Attachment MIME type and class name
 * lookups go straight to the repository. init must run before getType, the single-argument
 * getSchemaType, setSchema or the attachment lookups, because the helper and repository stay null
 * until then.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class TypeMappingContextImpl implements TypeMappingContext {
    private TypeSerializationHelper helper;
    private SerializationRepositoryImpl serializationRepository;
    private Schema schema;
    private String serializationID;
    private String encodingURI;

    public String toString() {
        return "tmc:" + serializationID + ":" + encodingURI;
    }

    public TypeMappingContextImpl() {
    }

    /**
     * Keeps serializationID exactly as passed, even when it is null, although the helper then
     * swaps in the encoding's default id for its own table lookups; toString, getSerializationID
     * and the attachment lookups still see the value passed here.
     */
    public void init(SerializationRepositoryImpl serializationRepository,
                     String serializationID,
                     String encodingURI,
                     String targetLanguage) {
        this.serializationRepository = serializationRepository;
        this.helper = new TypeSerializationHelper();
        this.helper.init(serializationID, targetLanguage, this.serializationRepository, encodingURI);
        this.serializationID = serializationID;
        this.encodingURI = encodingURI;
    }

    public void enter(QName elementName, QName type) {
    }

    public void leave() {
    }

    /**
     * elementName is ignored; the QName is first resolved to a schema Type in the current schema,
     * and that Type is then mapped by the helper.
     */
    public String getType(QName elementName, QName nodeType) throws SchemaException {
        return helper.getType(getSchemaType(nodeType));
    }

    public String getType(org.garnetor.xml.schema.Type nodeType) {
        return helper.getType(nodeType);
    }

    /**
     * elementName is ignored, so this gives the same result as getSchemaType(String).
     */
    public QName getSchemaType(QName elementName, String progLangType) throws SchemaException {
        return helper.getSchemaType(progLangType);
    }

    public QName getSchemaType(String progLangType) throws SchemaException {
        return helper.getSchemaType(progLangType);
    }

    public org.garnetor.xml.schema.Type getSchemaType(QName typeName) throws SchemaException {
        return XMLSchemaUtil.getSchemaType(schema, typeName);
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * Stores the schema here and in the helper so both stay in step; the helper consults the
     * schema only when useSchemaTypeMapping is true.
     */
    public void setSchema(Schema schema, boolean useSchemaTypeMapping) {
        this.schema = schema;
        this.helper.setSchema(schema, useSchemaTypeMapping);
    }

    public String getSerializationID() {
        return serializationID;
    }

    public String getAttachmentMimeType(String progLangType) {
        return serializationRepository.getAttachmentMimeType(progLangType, serializationID, encodingURI);
    }

    public String getAttachmentClassName(String mimeType) {
        return serializationRepository.getAttachmentClassName(mimeType, serializationID, encodingURI);
    }
}
