/*
 * Abstract base for an endpoint's processing configuration that holds no lists itself: each
 * serializer, fault serializer, header processor and interceptor call asks a subclass for a string
 * identifier and delegates to one of three repositories looked up from Context in the constructor.
 * Add methods request the identifier with create set to true, so the first addition allocates it.
 * Remove and get methods pass false and treat a null identifier as nothing configured, either
 * returning at once or returning a shared empty array. Header processor chains are locked around
 * every add, remove and read, while for interceptors only the listing locks the chain. Subclasses
 * supply the identifiers plus the mediator, mapping, protocol and flag settings.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;

/**
 * Base service endpoint configuration backed by the header processor,
 * serialization and interceptor repositories.
 *
 * @see ServiceEndpointConfiguration
 */
public abstract class ServiceEndpointConfigurationImpl implements ServiceEndpointConfiguration {
    /**
     * Holds the incoming, outgoing and both fault header processor chains, looked up by the
     * identifier from getHeadersID; protected so subclasses can reach the same repository.
     */
    protected HeaderProcessorRepositoryImpl hpRepo;
    /**
     * Holds serializer, deserializer and both fault lists, keyed by getSerializationID or
     * getFaultID.
     */
    protected SerializationRepositoryImpl sRepo;
    /**
     * Resolves interceptor names and holds the interceptor chain named by getInterceptorsID.
     */
    protected InterceptorRepositoryImpl iRepo;

    /**
     * Zero-length arrays returned when nothing is configured; being empty they cannot be changed,
     * so one instance can be handed to every caller.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final ProcessingConfiguration.HeaderProcessorEntry EMPTY_HPE_ARRAY[] = new ProcessingConfiguration.HeaderProcessorEntry[0];
    private static final ProcessingConfiguration.InterceptorEntry EMPTY_IE_ARRAY[] = new ProcessingConfiguration.InterceptorEntry[0];

    /**
     * Each repository is looked up by interface name and cast to its concrete class, because the
     * methods below call the implementation classes directly, for example addHeaderProcessor
     * taking a chain. A cast failure aborts construction, while a null result passes the cast and
     * surfaces only at the first call that uses that repository.
     */
    public ServiceEndpointConfigurationImpl() {
        try {
            hpRepo = (HeaderProcessorRepositoryImpl)
                    (Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository"));
            sRepo = (SerializationRepositoryImpl)
                    (Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository"));
            iRepo = (InterceptorRepositoryImpl)
                    (Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository"));
        } catch (java.lang.ClassCastException e) {
            // Only the message of the ClassCastException is carried over; the exception itself is
            // not attached as the cause.
            throw new RuntimeException("Unsupported repository implementation! (" + e.getMessage() + ")");
        }
    }

    /**
     * Either returns the already existing or creates a new serialization
     * identifier.
     *
     * @param create constituates whether we should create an identifier if
     *               none already exists*/
    public abstract String getSerializationID(boolean create);

    /**
     * Either returns the already existing or creates a new fault identifier.
     *
     * @param create constituates whether we should create an identifier if
     *               none already exists*/
    public abstract String getFaultID(boolean create);

    /**
     * Either returns the already existing or creates a new header processor
     * identifier.
     *
     * @param create constituates whether we should create an identifier if
     *               none already exists*/
    public abstract String getHeadersID(boolean create);

    /**
     * Either returns the already existing or creates a new interceptor chain
     * identifier.
     *
     * @param create constituates whether we should create an identifier if
     *               none already exists*/
    public abstract String getInterceptorsID(boolean create);

    /**
     * {@inheritDoc}
     */
    public void addSerializer(String name) {
        // Passing true means the first serializer added allocates the serialization identifier,
        // and later additions reuse it.
        String serID = getSerializationID(true);
        sRepo.addSerializer(serID, name);
    }

    /**
     * {@inheritDoc}
     */
    public void addSerializer(String name, int position) {
        String serID = getSerializationID(true);
        // The position is handed on unchanged; its valid range and the effect of an out-of-range
        // value are decided by the repository.
        sRepo.addSerializer(serID, name, position);
    }

    /**
     * {@inheritDoc}
     */
    public void removeSerializer(String name) {
        // Passing false avoids allocating an identifier just to remove from it.
        String serID = getSerializationID(false);
        // With no identifier nothing can have been added yet, so removal is a no-op.
        if (serID == null) return;
        sRepo.removeSerializer(serID, name);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getSerializers() {
        String serID = getSerializationID(false);
        // No identifier yields the shared empty array rather than null.
        if (serID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getSerializers(serID);
    }

    /**
     * {@inheritDoc}
     */
    public void addDeserializer(String name) {
        // Deserializers are stored under the same serialization identifier as serializers, so one
        // identifier covers both lists.
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name);
    }

    /**
     * {@inheritDoc}
     */
    public void addDeserializer(String name, int position) {
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name, position);
    }

    /**
     * {@inheritDoc}
     */
    public void removeDeserializer(String name) {
        String serID = getSerializationID(false);
        if (serID == null) return;
        sRepo.removeDeserializer(serID, name);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getDeserializers() {
        String serID = getSerializationID(false);
        if (serID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getDeserializers(serID);
    }

    /**
     * {@inheritDoc}
     */
    public void addFaultSerializer(String name) {
        // Fault serializers and fault deserializers use the separate identifier from getFaultID,
        // so they are configured independently of ordinary serializers.
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name);
    }

    /**
     * {@inheritDoc}
     */
    public void addFaultSerializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name, position);
    }

    /**
     * {@inheritDoc}
     */
    public void removeFaultSerializer(String name) {
        String fserID = getFaultID(false);
        if (fserID == null) return;
        sRepo.removeFaultSerializer(fserID, name);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getFaultSerializers() {
        String fserID = getFaultID(false);
        if (fserID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getFaultSerializers(fserID);
    }

    /**
     * {@inheritDoc}
     */
    public void addFaultDeserializer(String name) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name);
    }

    /**
     * {@inheritDoc}
     */
    public void addFaultDeserializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name, position);
    }

    /**
     * {@inheritDoc}
     */
    public void removeFaultDeserializer(String name) {
        // Same no-op rule as removeSerializer, applied to the fault identifier.
        String fserID = getFaultID(false);
        if (fserID == null) return;
        sRepo.removeFaultDeserializer(fserID, name);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getFaultDeserializers() {
        String fserID = getFaultID(false);
        if (fserID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getFaultDeserializers(fserID);
    }

    /**
     * {@inheritDoc}
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        // The identifier is created first so the repository has a name to return a chain for; the
        // chain object then serves as the lock.
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        // The lock only serializes callers if the repository returns the same chain object for the
        // same name, since every add, remove and read in this class synchronizes on whatever
        // object it is handed.
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeInHeaderProcessor(String name) {
        // Asking with false means removal never creates a header identifier.
        String headersName = getHeadersID(false);
        // The chain is requested before the null check, so with no identifier the repository is
        // called with a null name.
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        // Returns without change when either the identifier or the chain is missing.
        if (headersName == null || hpChain == null) return;
        synchronized (hpChain) {
            hpRepo.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getInHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        // Same missing-identifier or missing-chain rule, yielding the shared empty header entry
        // array.
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;
        return getHeaderEntries(hpChain);
    }

    /**
     * {@inheritDoc}
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        // Outgoing processors live under the same header identifier as incoming ones; the
        // direction is chosen only by which repository getter is called.
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeOutHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return;
        synchronized (hpChain) {
            hpRepo.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getOutHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;
        return getHeaderEntries(hpChain);
    }

    /**
     * {@inheritDoc}
     */
    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        // Incoming fault processors are a third chain under the same header identifier.
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeInFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return;
        synchronized (hpChain) {
            hpRepo.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getInFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;
        return getHeaderEntries(hpChain);
    }

    /**
     * {@inheritDoc}
     */
    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        // Outgoing fault processors are the fourth chain under that identifier.
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeOutFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return;
        synchronized (hpChain) {
            hpRepo.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getOutFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;
        return getHeaderEntries(hpChain);
    }

    /**
     * {@inheritDoc}
     */
    public void addInterceptor(String name, int direction) {
        // The name is checked against the registered interceptors before anything else, so an
        // unknown name throws IllegalArgumentException without creating the interceptor
        // identifier.
        if (iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '" + name + "'");
        }
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // Unlike the header processor methods, this add does not synchronize on the chain.
        iChain.add(name, direction);
    }

    /**
     * {@inheritDoc}
     */
    public void addInterceptor(String name, int direction, int position) {
        if (iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '" + name + "'");
        }
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // Arguments are passed to the chain as position then direction, the reverse of this
        // method's own parameter order.
        iChain.add(name, position, direction);
    }

    /**
     * {@inheritDoc}
     */
    public void removeInterceptor(String name) {
        // A null name returns early, which also keeps the equals call below from being made on
        // null.
        if (name == null) return;
        // Passing false keeps a removal from creating an interceptor identifier; the chain is
        // requested even when that identifier is null.
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null) return;
        // The size is read once before the loop; the break right after remove stops the scan
        // before the shifted indexes matter.
        int len = iChain.size();
        for (int i = 0; i < len; i++)
            if (name.equals(iChain.getName(i))) {
                iChain.remove(i);
                break;
            }
    }

    /**
     * {@inheritDoc}
     */
    public ProcessingConfiguration.InterceptorEntry[] getInterceptors() {
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null) return EMPTY_IE_ARRAY;
        // Size and each name and direction are read under one lock, so the copy matches a single
        // state of the chain for any code that also locks it.
        synchronized (iChain) {
            int len = iChain.size();
            ProcessingConfiguration.InterceptorEntry[] retval = new ProcessingConfiguration.InterceptorEntry[len];
            for (int i = 0; i < len; i++) {
                // New entry objects are built on each call, so changing the returned array or its
                // entries does not alter the chain.
                retval[i] = new ProcessingConfiguration.InterceptorEntry();
                retval[i].name = iChain.getName(i);
                retval[i].direction = iChain.getDirection(i);
            }
            return retval;
        }
    }

    /**
     * Helper to get header processor informations out of a processor chain.
     */
    private ProcessingConfiguration.HeaderProcessorEntry[] getHeaderEntries(HeaderProcessorChain hpChain) {
        // Names and understood headers are read separately and paired by index, so both reads
        // share this lock: names[2] goes with the headers at index 2 of the same chain.
        synchronized (hpChain) {
            String[] names = hpRepo.getHeaderProcessors(hpChain);
            ProcessingConfiguration.HeaderProcessorEntry[] retval = new ProcessingConfiguration.HeaderProcessorEntry[names.length];
            for (int i = 0; i < names.length; i++) {
                retval[i] = new ProcessingConfiguration.HeaderProcessorEntry();
                retval[i].name = names[i];
                retval[i].understoodHeaders = hpChain.getUnderstandHeaders(i);
            }
            return retval;
        }
    }

    /**
     * Mediator handling is left entirely to subclasses; the repositories above are not involved.
     */
    public abstract void removeMediator(ServiceMediator name);

    public abstract void addMediator(ServiceMediator name);

    public abstract ServiceMediator[] getMediators();

    /**
     * Type mapping and schema location settings are likewise stored by subclasses.
     */
    public abstract void setTypeMapping(QName type, String name);

    public abstract void setSchemaLocation(String type, String name);

    /**
     * The flag setters and getters from here on are abstract pairs; this class keeps no field for
     * any of them.
     */
    public abstract void setPortTypeMappingPassingEnabled(boolean name);

    public abstract boolean isPortTypeMappingPassingEnabled();

    public abstract void setInstanceIDEnabled(boolean name);

    public abstract boolean isInstanceIDEnabled();

    public abstract void setPolymorphismEnabled(boolean name);

    public abstract boolean isPolymorphismEnabled();

    public abstract void setMultirefsEnabled(boolean name);

    public abstract boolean isMultirefsEnabled();

    /**
     * The default protocol is read and written only through subclass code.
     */
    public abstract String getDefaultProtocol();

    public abstract void setDefaultProtocol(String protocolID);

    /**
     * These List-based header processor variants, which also take properties, are not delegated to
     * hpRepo here as the QName array versions are; each subclass decides how they are stored.
     */
    public abstract void addOutHeaderProcessor(String name, List understoodHeaders, List properties, int position);

    public abstract void addInHeaderProcessor(String name, List understoodHeaders, List properties, int position);

    public abstract void addOutHeaderProcessor(String name, List understoodHeaders, List properties);

    public abstract void addInHeaderProcessor(String name, List understoodHeaders, List properties);

}
