package org.garnetor.wasp.serialization;

import java.util.Iterator;

import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Multi-referenced-objects deserialization (de-serialization) manager.
 *
 */
public interface ReferenceDeserializationContext {

    /**
     * Adds the new reference into context.
     * <p> This means that other serializers that refer to this object,
     * can be set-up to use this reference when the actual object is deserialized.
     * @param refId the id of the reference (must be associated with href)
     * @param reference the reference that represents the object
     */
    void addReference(String refId, Reference reference)
        throws MessageProcessingException;

    /**
     * Set the actual value of reference.
     * @param refId the id of the reference
     */
    void setReferencedValue(String refId, Object value)
        throws MessageProcessingException;

    /**
     * For given reference id returns the resolved class.
     */
    Class getReferencedClass(String refId);

    /**
     * For given reference id returns the resolved schema type.
     */
    Type getReferencedSchemaType(String refId);

    /**
     * Signales that local part (the part represented by this context)
     * of the deserialization is finished. After this method, the references
     * that remain non-resolved are those that belong to other serialization
     * contexts.
     */
    void resolveLocalReferences() throws MessageProcessingException;

    /**
     * Returns iterator over the remote references.
     * It can be then checked if any unresolved entry remains there.
     *
     * <pre>
     * Iterator iter = getRemoteReferences();
     * while ( iter.hasNext() ) {
     *     Map.Entry entry = (Map.Entry) iter.next();
     *     Holder h = entry.getValue();
     *          ...
     *     // satisfied .. remove it.
     *     iter.remove();
     * }
     * </pre>
     *
     * @return an iterator of references
     */
    Iterator getRemoteReferences();

}
