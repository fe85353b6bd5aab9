package org.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * The type mapping context exposes namespace mapping
 * configuration.
 */
public interface TypeMappingContext {

    /**
     * Enter new context level -- typed context.
     */
    void enter(QName type, QName attGroup);

    /**
     * Leaves the level entered by the matching enter().
     */
    void leave();

    /**
     * Gets namespaces mapping context for given source type.
     */
    public String getType(QName src_type, QName wrapper_type)
        throws SchemaException;

    /**
     * Gets namespaces mapping context for given source type.
     */
    public String getType(Type sch_type)
        throws SchemaException;

    /**
     * Gets schema type for given (SOAP) type using namespace mapping.
     */
    public QName getSchemaType(QName type, String nsId)
        throws SchemaException;

    /**
     * Gets schema type for given (schema instance ID) type using namespace mapping
     * and current context.
     */
    public QName getSchemaType(String nsId)
        throws SchemaException;

    /**
     * Gets schema type for given qname.
     */
    public Type getSchemaType(QName qname)
        throws SchemaException;

    /**
     * Returns the schema of this type mapping; may throw SchemaException.
     */
    public Schema getSchema() throws SchemaException;

    /**
     * Associates the schema with current type-mapping
     * @param schema the schame instance to associate
     * @param shared should the schema be managed internally
     */
    public void setSchema(Schema schema, boolean shared) throws SchemaException;

    /**
     * Returns the instance ID used for this serialization.
     */
    String getSerializationID();

    /**
     * Returns the MIME type associated with the given attachment.
     * @param attachmentID the previously serialized attachment ID
     * @return the MIME type for the attachemnt
     */
    String getAttachmentMimeType(String attachmentID);

    /**
     * Returns the class name that is associated with the given attachment.
     * @param attachmentID the previously serialized attachment ID
     * @return the class name that is associated with the attachment
     */
    String getAttachmentClassName(String attachmentID);

}
