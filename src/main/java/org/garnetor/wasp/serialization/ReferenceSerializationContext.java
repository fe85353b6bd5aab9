package org.garnetor.wasp.serialization;

import java.util.Iterator;
import java.util.Map;

import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Multi-referenced-objects serialization manager.
 *
 */
public interface ReferenceSerializationContext {

    /**
     * Registers the object (its pointer) as a reference.
     * @param obj the pointer to the object
     * @param type the schema representation of the object
     * @return local multiref_ID
     */
    String registerReference(Object obj, Type type)
        throws MessageCreatingException;

    /**
     * Forces to use given multiref ID instead of the created one.
     * @param obj the object to be associated with reference
     * @param type the type of the object
     * @param forcedRefID the reference ID to use
     * @return the reference ID
     */
    String registerReference(Object obj, Type type, String forcedRefID, String nsId)
        throws MessageCreatingException;

    /**
     * Returns the collection of references.
     */
    Map getReferences() throws MessageCreatingException;

    /**
     * Returns associated multiref ID for given object.
     * This is the ID used to represent the object in multiref.
     */
    String getMultirefId(Object obj);

    /**
     * Returns associated multiref REF for given object.
     * This is the REF used to represent the object in multiref.
     */
    String getMultirefRef(Object obj);

    /**
     * Returns associated schema type (generated/ weaked/ resolved)
     */
    Type getMultirefType(Object obj);

    /**
     * Enables/disables the serialization of multirefs.
     */
    void setSerializingMultirefs(boolean enable);

    /**
     * Tells whether multiref serialization is enabled, as set by setSerializingMultirefs.
     */
    boolean isSerializingMultirefs();

    /**
     * Removes all the multirefs data from this context.
     */
    void clearMultirefs();

    /**
     * Registeres the attachment, from this time on, the attachment is treated as part of
     * the message.
     * @param attachment the attachment to register
     */
    void registerAttachment(MessageAttachment attachment);

    /**
     * Iterator over message attachments.
     * @return the serialization context attachment iterator
     */
    Iterator getAttachments();

    /**
     * Registers the attachment together with the way it is carried in the message.
     * @param attachment the attachment to register
     * @param type the attachment type, may be null
     */
    void registerAttachment(MessageAttachment attachment, AttachmentType type);

    /**
     * A registered attachment with its attachment type.
     */
    public interface AttachmentWithType {
        MessageAttachment getMessageAttachment();
        AttachmentType getAttachmentType();
    }

    /**
     * Should the multirefs be in-line signalled.
     * @return true if the multirefs should be signalled in-line, false
     *         if the multirefs should be skipped
     */
    boolean isMultirefsInline();

    /**
     * Should the multirefs be in-line signalled.
     * @param inline
     * @see #isMultirefsInline()
     */
    void setMultirefsInline(boolean inline);

    /**
     * Marks the object as already serialized.
     */
    void setReferenceSerialized(Object obj);

    /**
     * Returns true if the object was already serialized.
     *
     */
    boolean isReferenceSerialized(Object obj);

}
