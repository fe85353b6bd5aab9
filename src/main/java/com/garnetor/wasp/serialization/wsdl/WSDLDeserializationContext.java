package com.garnetor.wasp.serialization.wsdl;

import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.PostDeserializationHandler;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserialization context of one message: walks the schema, chooses deserializer chains
 * through the repository and resolves id/href references.
 * <p>A reference "#id" is local: it gets the value set for "id", at once when the value comes
 * later (forward reference), or in resolveLocalReferences when the value was already known. Any
 * other reference (e.g. "cid:...") is remote and is left for the caller (attachments).
 */
public class WSDLDeserializationContext extends WSDLSchemaContext implements DeserializationContext {

    /** local id -> Entry */
    private Map local = new HashMap();
    /** remote reference -> first Reference */
    private Map remote = new LinkedHashMap();
    /** references to values known before they were added: {Reference, value} */
    private List pending = new ArrayList();
    /**
     * Used as a stack; the last element is the top.
     */
    private List objectStack = new ArrayList();
    private List postDeserializationHandlers = new ArrayList();
    /**
     * When null, getClassLoader falls back to the thread context class loader.
     */
    private ClassLoader classLoader;

    /**
     * head is the first reference waiting on an id, with later ones chained to it. resolved
     * separates "value set to null" from "not set yet".
     */
    private static class Entry {
        Reference head;
        boolean resolved;
        Object value;
    }

    public WSDLDeserializationContext() {
    }

    public void init(SerializationRepositoryImpl repository, String serializationID, String encodingURI) {
        initContext(repository, serializationID, encodingURI);
    }

    /**
     * Drops all state so the context can be reused.
     */
    public void clear() {
        clearContext();
        local.clear();
        remote.clear();
        pending.clear();
        objectStack.clear();
        postDeserializationHandlers.clear();
        classLoader = null;
    }

    // ---- chains ----

    public DeserializationChain getDeserializationChain(Class type) {
        // The chain is chosen by the type of the current schema construct, or xsd:anyType when
        // there is none.
        return repository.getDeserializationChain(serializationID, encodingURI, getChainType(), type);
    }

    public void releaseDeserializationChain(DeserializationChain chain) {
        repository.releaseDeserializationChain(chain);
    }

    // ---- references ----

    private static String localId(String id) {
        // "#a" and "a" map to the same entry, so a value set under either form reaches references
        // made with "#a".
        return id.startsWith("#") ? id.substring(1) : id;
    }

    /**
     * Creates the entry on demand; the lookup methods below use local.get directly so that they
     * never create one.
     */
    private Entry entry(String id) {
        Entry e = (Entry)local.get(id);
        if (e == null) {
            e = new Entry();
            local.put(id, e);
        }
        return e;
    }

    public void addReference(String refId, Reference reference) throws MessageProcessingException {
        if (refId == null) {
            throw new MessageProcessingException("Reference without target");
        }
        // Remote references are kept in arrival order; the first is stored and later ones are
        // chained to it.
        if (!refId.startsWith("#")) {
            Reference head = (Reference)remote.get(refId);
            if (head == null) {
                remote.put(refId, reference);
            } else {
                head.setNextReference(reference);
            }
            return;
        }
        Entry e = entry(localId(refId));
        // The value is already known, so the reference is queued and receives it in
        // resolveLocalReferences, not here.
        if (e.resolved) {
            pending.add(new Object[] {reference, e.value});
        } else if (e.head == null) {
            e.head = reference;
        } else {
            e.head.setNextReference(reference);
        }
    }

    public void setReferencedValue(String refId, Object value) throws MessageProcessingException {
        Entry e = entry(localId(refId));
        // A second call for the same id overwrites the value and notifies the chain again.
        e.value = value;
        e.resolved = true;
        if (e.head != null) {
            e.head.setObjectValue(value);
        }
    }

    public Class getReferencedClass(String refId) {
        Entry e = (Entry)local.get(localId(refId));
        // null both for an unknown id and for an id whose value arrived before any reference.
        return (e == null || e.head == null) ? null : e.head.getValueClass();
    }

    public Type getReferencedSchemaType(String refId) {
        Entry e = (Entry)local.get(localId(refId));
        return (e == null || e.head == null) ? null : e.head.getSchemaType();
    }

    public void resolveLocalReferences() throws MessageProcessingException {
        // The size is read on every pass, so references queued by a setObjectValue callback during
        // this loop are delivered as well.
        for (int i = 0; i < pending.size(); i++) {
            Object[] p = (Object[])pending.get(i);
            ((Reference)p[0]).setObjectValue(p[1]);
        }
        pending.clear();
    }

    /**
     * Iterates over Map.Entry (reference, Reference) of the remote references; entries may be
     * removed through the iterator.
     */
    public Iterator getRemoteReferences() {
        return remote.entrySet().iterator();
    }

    // ---- deserialized objects stack ----

    public void pushDeserializedObject(Object object) {
        objectStack.add(object);
    }

    public Object[] getDeserializedObjects() {
        return objectStack.toArray();
    }

    public int getDeserializedObjectsCount() {
        return objectStack.size();
    }

    public Object popDeserializedObject() {
        // An empty stack throws IndexOutOfBoundsException.
        return objectStack.remove(objectStack.size() - 1);
    }

    // ---- element tracking, class loader, handlers ----

    /**
     * Element levels are tracked through the schema stack (put/enter and leave(State)), so this
     * keeps nothing.
     */
    public void enter(String namespace, String localname, String type, String id) {
    }

    public ClassLoader getClassLoader() {
        return classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
    }

    public void setClassLoader(ClassLoader cl) {
        classLoader = cl;
    }

    public void registerPostDeserializationHandler(PostDeserializationHandler handler) {
        postDeserializationHandlers.add(handler);
    }

    public void unregisterPostDeserializationHandler(PostDeserializationHandler handler) {
        postDeserializationHandlers.remove(handler);
    }

    public Iterator getPostDeserializationHandlers() {
        // Iterates over a copy, so handlers may unregister themselves during the iteration.
        return new ArrayList(postDeserializationHandlers).iterator();
    }
}
