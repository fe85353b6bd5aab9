/*
 * Keeps every part of a processing in a single ordered list, so the order of mixed kinds is kept
 * as it was added. Each add method appends to that list, either a given part or a new one built
 * with this processing as parent and named before it is appended. Each typed getter filters the
 * list by interface through getList into a fresh list. Entries that match no part interface, such
 * as QNames added through addIntoMess, stay in the list but no typed getter returns them.
 */
package com.ixretia.wasp.dd;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * A processing: the ordered mix of interceptors, serializations, fault serializations, header
 * processors, handlers, nested processings, type mappings and schemas applied to messages, kept
 * in one list in document order. Entries may also be QNames of parts not resolved yet; the
 * typed getters return only the resolved parts of their kind.
 */
public class ProcessingImpl extends DeploymentPartDNOImpl implements Processing {

    /**
     * A Vector, so single adds and removes are synchronized; entries stay in the order of the add
     * calls.
     */
    private List wholeMess = new Vector();
    /** False: parts pushed by dependency exports are applied too. */
    private boolean ignorePushed = false;

    public ProcessingImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ProcessingImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public void addInterceptor(Interceptor in) {
        wholeMess.add(in);
    }

    /**
     * The checked DuplicatedNameException can only come from the calls made on the new part before
     * it is appended, so when one is thrown the list is left unchanged.
     */
    public Interceptor addInterceptor(String name, String className) throws DuplicatedNameException {
        InterceptorImpl interceptor = new InterceptorImpl(getDeploymentDescriptor(), this);
        interceptor.setName(name);
        interceptor.setImplementationClass(className);
        wholeMess.add(interceptor);
        return interceptor;
    }

    /**
     * Returns a new list on each call; adding to it does not add an interceptor to this
     * processing.
     */
    public List getInterceptors() {
        return getList(Interceptor.class);
    }

    public void addSerialization(Serialization ser) {
        wholeMess.add(ser);
    }

    public Serialization addSerialization(String name, String serClass, String deClass) throws DuplicatedNameException {
        SerializationImpl serialization = new SerializationImpl(getDeploymentDescriptor(), this);
        serialization.setName(name);
        serialization.setSerializerClass(serClass);
        serialization.setDeserializerClass(deClass);
        wholeMess.add(serialization);
        return serialization;
    }

    public List getSerializations() {
        return getList(Serialization.class);
    }

    public void addFaultSerialization(FaultSerialization fs) {
        wholeMess.add(fs);
    }

    public FaultSerialization addFaultSerialization(String name, String serClass, String deClass) throws DuplicatedNameException {
        FaultSerializationImpl faultSerialization = new FaultSerializationImpl(getDeploymentDescriptor(), this);
        faultSerialization.setName(name);
        faultSerialization.setSerializerClass(serClass);
        faultSerialization.setDeserializerClass(deClass);
        wholeMess.add(faultSerialization);
        return faultSerialization;
    }

    public List getFaultSerializations() {
        return getList(FaultSerialization.class);
    }

    public void addHeaderProcessor(HeaderProcessor proc) {
        wholeMess.add(proc);
    }

    public HeaderProcessor addHeaderProcessor(String name, String clazz) throws DuplicatedNameException {
        HeaderProcessorImpl headerProcessor = new HeaderProcessorImpl(getDeploymentDescriptor(), this);
        headerProcessor.setName(name);
        headerProcessor.setImplementationClass(clazz);
        wholeMess.add(headerProcessor);
        return headerProcessor;
    }

    public List getHeaderProcessors() {
        return getList(HeaderProcessor.class);
    }

    public void addHandler(Handler handler) {
        wholeMess.add(handler);
    }

    public Handler addHandler(String name, String clazz) throws DuplicatedNameException {
        HandlerImpl handler = new HandlerImpl(getDeploymentDescriptor(), this);
        handler.setName(name);
        handler.setImplementationClass(clazz);
        wholeMess.add(handler);
        return handler;
    }

    public List getHandlers() {
        return getList(Handler.class);
    }

    public void addProcessing(Processing processing) {
        wholeMess.add(processing);
    }

    /**
     * The nested processing gets this one as parent and starts with an empty list of its own.
     */
    public Processing addProcessing(String name) throws DuplicatedNameException {
        ProcessingImpl processing = new ProcessingImpl(getDeploymentDescriptor(), this);
        processing.setName(name);
        wholeMess.add(processing);
        return processing;
    }

    /**
     * Only processings directly in this list are returned; their own entries are not included.
     */
    public List getProcessings() {
        return getList(Processing.class);
    }

    public void addTypeMapping(TypeMapping mapping) {
        wholeMess.add(mapping);
    }

    public TypeMapping addTypeMapping(String name) throws DuplicatedNameException {
        TypeMappingImpl typeMapping = new TypeMappingImpl(getDeploymentDescriptor(), this);
        typeMapping.setName(name);
        wholeMess.add(typeMapping);
        return typeMapping;
    }

    public List getTypeMappings() {
        return getList(TypeMapping.class);
    }

    /**
     * Unlike the other create-and-add methods, this one declares no DuplicatedNameException and
     * gives the schema no name.
     */
    public Schema addSchema(String namespace, String schemaLocation) {
        SchemaImpl schema = new SchemaImpl(getDeploymentDescriptor(), this);
        schema.setNamespaceURI(namespace);
        schema.setSchemaLocation(schemaLocation);
        wholeMess.add(schema);
        return schema;
    }

    public void addSchema(Schema schema) {
        wholeMess.add(schema);
    }

    public List getSchemas() {
        return getList(Schema.class);
    }

    public boolean isIgnorePushed() {
        return ignorePushed;
    }

    public void setIgnorePushed(boolean ignore) {
        // Only stored here; whether pushed parts are applied is decided by code that reads
        // isIgnorePushed.
        ignorePushed = ignore;
    }

    /**
     * Appends a part or the QName of a part to the list.
     */
    public void addIntoMess(Object o) {
        wholeMess.add(o);
    }

    /**
     * Removes the first entry equal to o, as List.remove does; an entry that is not present leaves
     * the list as it is.
     */
    public void removeFromMess(Object o) {
        wholeMess.remove(o);
    }

    /**
     * The live list of all entries in order.
     */
    public List getWholeMess() {
        // Changes made through the returned list, such as inserting or reordering entries, change
        // this processing directly and show up in every typed getter.
        return wholeMess;
    }

    /**
     * Returns a new list of the entries that are instances of the given type, in order.
     */
    private List getList(Class type) {
        // Example: with entries [interceptor A, QName q, handler B, interceptor C],
        // getList(Interceptor.class) returns [A, C] and getList(Handler.class) returns [B]; q
        // matches neither.
        List list = new Vector();
        for (Iterator it = wholeMess.iterator(); it.hasNext();) {
            Object o = it.next();
            // isInstance is false for null, so a null entry is never returned.
            if (type.isInstance(o)) {
                list.add(o);
            }
        }
        return list;
    }
}
