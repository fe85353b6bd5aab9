/*
 * Holds the per-message serialization state on top of the schema walk. Serializer chains come from
 * the repository, keyed by serialization id, encoding and the current schema type. Identity maps
 * track which objects recur and which have been written: a caller registers each object as it
 * meets it, and a repeat registration hands out an id that getReferences and getMultirefRef then
 * expose. Attachments and post-serialization handlers are only collected in registration order for
 * the caller to read back. clear resets all of this, including the type mapping, so init must run
 * again before reuse.
 */
package com.garnetor.wasp.serialization.wsdl;

import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.xml.schema.Type;

/**
 * Serialization context of one message: walks the schema, chooses serializer chains through
 * the repository, tracks multi-referenced objects (id/href) and collects attachments.
 * <p>An object registered once gets no id; registering it again gives it an id, and from then
 * on getMultirefRef returns the reference to write instead of the object.
 */
public class WSDLSerializationContext extends WSDLSchemaContext
    implements SerializationContext, MultirefHandler {

    /**
     * getMultirefRef compares the encoding with this URI to choose plain-id references over
     * "#"-prefixed ones.
     */
    private static final String SOAP12_ENCODING = "http://www.w3.org/2003/05/soap-encoding";

    /**
     * Identity maps, so two distinct objects that are equal by equals() still get separate
     * holders.
     */
    private Map holders = new IdentityHashMap();
    /**
     * Holders in registration order, used by getReferences and getReferencesIterator.
     */
    private List holderList = new ArrayList();
    /**
     * Objects whose body has been written; only the presence of a key counts.
     */
    private Map serialized = new IdentityHashMap();
    private int idCounter;
    private boolean serializingMultirefs;
    /**
     * Stack depth at which the multiref body sits; set by setSerializingMultirefs.
     */
    private int multirefsLevel;
    private boolean multirefsInline;
    private List attachments = new ArrayList();
    private List postSerializationHandlers = new ArrayList();

    public WSDLSerializationContext() {
    }

    public void init(SerializationRepositoryImpl repository, String serializationID, String encodingURI) {
        initContext(repository, serializationID, encodingURI);
    }

    /**
     * Drops all state so the context can be reused.
     */
    public void clear() {
        clearContext();
        clearMultirefs();
        multirefsInline = false;
        attachments.clear();
        postSerializationHandlers.clear();
    }

    // ---- chains ----

    public SerializationChain getSerializationChain(Class type) {
        return repository.getSerializationChain(serializationID, encodingURI, type, getChainType());
    }

    public void releaseSerializationChain(SerializationChain chain) {
        repository.releaseSerializationChain(chain);
    }

    // ---- references ----

    public String registerReference(Object obj, Type type) {
        // The first registration stores a holder without an id and returns null; a repeat assigns
        // the next generated id. For example, a→null, a→"i0", b→null, a→"i0", b→"i1".
        MultirefHolder holder = (MultirefHolder)holders.get(obj);
        if (holder == null) {
            holder = new MultirefHolder(obj, type);
            holders.put(obj, holder);
            holderList.add(holder);
            return null;
        }
        if (holder.id == null) {
            holder.id = "i" + (idCounter++);
        }
        return holder.id;
    }

    /**
     * Even a first registration gets an id here, and forcedRefID overwrites any id already
     * generated.
     */
    public String registerReference(Object obj, Type type, String forcedRefID, String nsId) {
        MultirefHolder holder = (MultirefHolder)holders.get(obj);
        if (holder == null) {
            holder = new MultirefHolder(obj, type);
            holders.put(obj, holder);
            holderList.add(holder);
        }
        holder.id = forcedRefID;
        return forcedRefID;
    }

    /**
     * Returns multiref id -> object for the objects that have an id.
     */
    public Map getReferences() {
        // A HashMap, so registration order is lost; objects registered only once are left out.
        Map ret = new HashMap();
        for (int i = 0; i < holderList.size(); i++) {
            MultirefHolder holder = (MultirefHolder)holderList.get(i);
            if (holder.id != null) {
                ret.put(holder.id, holder.value);
            }
        }
        return ret;
    }

    public Iterator getReferencesIterator() {
        // Iterates a copy, so registrations made during iteration do not disturb it; holders
        // without an id are included.
        return new ArrayList(holderList).iterator();
    }

    public String getMultirefId(Object obj) {
        MultirefHolder holder = obj == null ? null : (MultirefHolder)holders.get(obj);
        return holder == null ? null : holder.id;
    }

    /**
     * SOAP 1.2 encoding refers by plain id, SOAP 1.1 by "#id".
     */
    public String getMultirefRef(Object obj) {
        String id = getMultirefId(obj);
        if (id == null) {
            return null;
        }
        // For example, id "i0" is written as "i0" under SOAP12_ENCODING and as "#i0" under any
        // other encoding.
        return SOAP12_ENCODING.equals(encodingURI) ? id : "#" + id;
    }

    public Type getMultirefType(Object obj) {
        MultirefHolder holder = obj == null ? null : (MultirefHolder)holders.get(obj);
        return holder == null ? null : holder.schemaType;
    }

    /**
     * Enabling marks the object put on the schema stack next as a multiref body: it is written
     * in place (with its id), while objects nested in it are written as references again.
     */
    public void setSerializingMultirefs(boolean enable) {
        serializingMultirefs = enable;
        // With a stack of 2 levels, multirefsLevel becomes 3, so isSerializingMultirefs holds at
        // depth 3 or less and turns false once a fourth level is entered.
        multirefsLevel = levels.size() + 1;
    }

    public boolean isSerializingMultirefs() {
        return serializingMultirefs && levels.size() <= multirefsLevel;
    }

    /**
     * multirefsInline is kept here; only clear resets it.
     */
    public void clearMultirefs() {
        holders.clear();
        holderList.clear();
        serialized.clear();
        idCounter = 0;
        serializingMultirefs = false;
    }

    public boolean isMultirefsInline() {
        return multirefsInline;
    }

    public void setMultirefsInline(boolean inline) {
        multirefsInline = inline;
    }

    public void setReferenceSerialized(Object obj) {
        serialized.put(obj, Boolean.TRUE);
    }

    public boolean isReferenceSerialized(Object obj) {
        return serialized.containsKey(obj);
    }

    // ---- attachments ----

    public void registerAttachment(MessageAttachment attachment) {
        registerAttachment(attachment, null);
    }

    public void registerAttachment(MessageAttachment attachment, AttachmentType type) {
        attachments.add(new RegisteredAttachment(attachment, type));
    }

    public Iterator getAttachments() {
        // Returns just the attachments, in registration order, from a new list.
        List ret = new ArrayList(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            ret.add(((RegisteredAttachment)attachments.get(i)).attachment);
        }
        return ret.iterator();
    }

    public List getAttachmentsWithType() {
        // A copy holding RegisteredAttachment pairs; the type is null for attachments registered
        // without one.
        return new ArrayList(attachments);
    }

    private static class RegisteredAttachment implements ReferenceSerializationContext.AttachmentWithType {
        MessageAttachment attachment;
        AttachmentType type;

        RegisteredAttachment(MessageAttachment attachment, AttachmentType type) {
            this.attachment = attachment;
            this.type = type;
        }

        public MessageAttachment getMessageAttachment() {
            return attachment;
        }

        public AttachmentType getAttachmentType() {
            return type;
        }
    }

    // ---- post serialization handlers ----

    public void registerPostSerializationHandler(PostSerializationHandler handler) {
        postSerializationHandlers.add(handler);
    }

    public void unregisterPostSerializationHandler(PostSerializationHandler handler) {
        // List.remove drops only the first element equal to handler.
        postSerializationHandlers.remove(handler);
    }

    public Iterator getPostSerializationHandlers() {
        // A copy, so a handler can unregister itself while the caller iterates.
        return new ArrayList(postSerializationHandlers).iterator();
    }
}
