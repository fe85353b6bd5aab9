/*
 * Abstract base for a processing configuration whose serializer, fault serializer, header
 * processor and interceptor settings live in three shared repositories, not in the object.
 * Subclasses supply only the keys, through the get*ID(create) methods, plus the init-used flag and
 * the boolean and protocol properties. Each mutator asks for its key with create=true and then
 * delegates to the repository. Each reader or remover asks with create=false and treats a null key
 * as "nothing configured", returning an empty array or doing nothing. Header processor chains are
 * locked while being changed or copied, and schema locations with the "resource" scheme are turned
 * into class-loader URLs before registration.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.xmlrpc.header.HPInstance;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.interceptor.InterceptorChain;

/**
 * Holds no configuration data of its own beyond the three repository references. Two instances
 * whose subclasses return the same IDs read and change the same repository entries.
 */
public abstract class ProcessingConfigurationImpl implements ProcessingConfiguration {

    /**
     * Repository of header processor chains, which are looked up by the headers ID. It is set once
     * in the constructor.
     */
    protected HeaderProcessorRepositoryImpl hpRepo;
    /**
     * Repository of serializer, deserializer, fault serializer, schema location and type mapping
     * lists, keyed by the serialization ID or the fault ID.
     */
    protected SerializationRepositoryImpl sRepo;
    /**
     * Repository of known interceptors and of the named interceptor chains keyed by the
     * interceptors ID.
     */
    protected InterceptorRepositoryImpl iRepo;

    /**
     * Shared zero-length results let the getters answer "nothing configured" without allocating.
     * Zero-length arrays cannot be changed, so sharing them among callers is harmless.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final HeaderProcessorEntry[] EMPTY_HPE_ARRAY = new HeaderProcessorEntry[0];
    private static final InterceptorEntry[] EMPTY_IE_ARRAY = new InterceptorEntry[0];

    /**
     * Resolves the three repositories through Context by interface name. It then casts each one to
     * the concrete Impl type, because the methods below use Impl-only operations such as the
     * static removeHeaderProcessor.
     */
    public ProcessingConfigurationImpl() {
        try {
            // The order of the three lookups does not matter, but all three must succeed before
            // any method here is usable.
            hpRepo = (HeaderProcessorRepositoryImpl) Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository");
            sRepo  = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
            iRepo  = (InterceptorRepositoryImpl) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        } catch (ClassCastException e) {
            // A repository registered under another implementation class surfaces here as a
            // RuntimeException. The ClassCastException message is kept so the offending class can
            // be identified.
            throw new RuntimeException("Unsupported repository implementation! ("+e.getMessage()+")");
        }
    }

    /**
     * Gets the IDs of this configuration.
     * @param create if true, create IDs if don't exists, else return null for non existing IDs
     * @return the IDs
     */
    public abstract String getSerializationID(boolean create);
    /**
     * Follows the same create contract as getSerializationID. The fault serializer methods key
     * into the serialization repository with this ID, so fault lists stay separate from the normal
     * ones.
     */
    public abstract String getFaultID(boolean create);
    /**
     * This one key selects all four header processor chains: incoming, outgoing, input-fault and
     * output-fault.
     */
    public abstract String getHeadersID(boolean create);
    /**
     * This key names the interceptor chain returned by the interceptor repository's getChain.
     */
    public abstract String getInterceptorsID(boolean create);

    /**
     * Returns true if this configuration has been used in initialization and will be used no more.
     */
    public abstract boolean isInitConfigUsed();

    /**
     * create=true makes sure a serialization ID exists before the repository call. The first add
     * on a fresh configuration therefore sets up the entry instead of failing on a null key.
     */
    public void addSerializer(String name) {
        String serID = getSerializationID(true);
        sRepo.addSerializer(serID, name);
    }

    /**
     * The position is handed unchanged to the repository, so its valid range and the effect of an
     * out-of-range value are the repository's rules.
     */
    public void addSerializer(String name, int position) {
        String serID = getSerializationID(true);
        sRepo.addSerializer(serID, name, position);
    }

    /**
     * This asks for the ID with create=false, so removing from a configuration that was never
     * given serializers creates nothing.
     */
    public void removeSerializer(String name) {
        String serID = getSerializationID(false);
        if (serID == null) return;   // null serID means default ctx does not support serialization
        sRepo.removeSerializer(serID, name);
    }

    /**
     * Callers get the shared empty array when no serialization ID exists. Otherwise they get
     * whatever the repository returns for that ID.
     */
    public String[] getSerializers() {
        String serID = getSerializationID(false);
        if (serID == null)   // null serID means default ctx does not support serialization
            return EMPTY_STRING_ARRAY;
        return sRepo.getSerializers(serID);
    }

    /**
     * Deserializers use the same serialization ID as serializers but are kept in a separate list
     * in the repository.
     */
    public void addDeserializer(String name) {
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name);
    }

    public void addDeserializer(String name, int position) {
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name, position);
    }

    public void removeDeserializer(String name) {
        String serID = getSerializationID(false);
        if (serID == null) return;   // null serID means default ctx does not support serialization
        sRepo.removeDeserializer(serID, name);
    }

    public String[] getDeserializers() {
        String serID = getSerializationID(false);
        if (serID == null)   // null serID means default ctx does not support serialization
            return EMPTY_STRING_ARRAY;
        return sRepo.getDeserializers(serID);
    }

    /**
     * Fault serializers are keyed by getFaultID rather than getSerializationID, though they are
     * stored in the same serialization repository.
     */
    public void addFaultSerializer(String name) {
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name);
    }

    public void addFaultSerializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name, position);
    }

    public void removeFaultSerializer(String name) {
        String fserID = getFaultID(false);
        if (fserID == null) return;   // null serID means default ctx does not support serialization
        sRepo.removeFaultSerializer(fserID, name);
    }

    public String[] getFaultSerializers() {
        String fserID = getFaultID(false);
        if (fserID == null)   // null serID means default ctx does not support serialization
            return EMPTY_STRING_ARRAY;
        return sRepo.getFaultSerializers(fserID);
    }

    /**
     * Mirrors addFaultSerializer for the deserializing side, using the same fault ID.
     */
    public void addFaultDeserializer(String name) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name);
    }

    public void addFaultDeserializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name, position);
    }

    public void removeFaultDeserializer(String name) {
        String fserID = getFaultID(false);
        if (fserID == null) return;   // null serID means default ctx does not support serialization
        sRepo.removeFaultDeserializer(fserID, name);
    }

    public String[] getFaultDeserializers() {
        String fserID = getFaultID(false);
        if (fserID == null)   // null serID means default ctx does not support serialization
            return EMPTY_STRING_ARRAY;
        return sRepo.getFaultDeserializers(fserID);
    }




    /**
     * Registers a processor on the incoming chain. It first converts the caller's Header and
     * Schema descriptions into HPInstance arrays, then adds them all in a single repository call
     * while holding the chain's lock. Only headers that apply to incoming messages are kept.
     */
    public void addInHeaderProcessor(String name, List headers, List schemas) {
        String headersName = getHeadersID(true);
        // The chain is fetched before any conversion. getHeadersID(true) guarantees a key, so the
        // chain is looked up for an existing configuration.
        HeaderProcessorChain inHpChain = hpRepo.getIncomingHeaderProcessors(headersName);

        Vector                    inInstanceHeaders      = new Vector();  //InstanceHeaders
        Vector                    instanceSchemas = new Vector();  //InstanceSchemas

        //-- Write InstanceHeaders
        String locationURL = null;

        // A null headers list is accepted and yields an empty header array. A null schemas list
        // below is handled the same way.
        if (headers != null) {
            Iterator iterator = headers.iterator();
            while (iterator.hasNext()) {
                Header header = (Header) iterator.next();
                // Only IN and INOUT headers are kept. For example, a list of one IN, one OUT and
                // one INOUT header produces a two-element array. The direction value is copied
                // into each HPInstance.Header unchanged.
                if ((header.getDirection() == Header.DIRECTION_IN) || (header.getDirection() == Header.DIRECTION_INOUT))
                    inInstanceHeaders.add(new HPInstance.Header(header.getName(), header.getType(), header.getClzz(),header.getDirection()));
            }
        }
        if (schemas != null) {
            Iterator iterator = schemas.iterator();
            while (iterator.hasNext()) {
                Schema schema = (Schema) iterator.next();

                // locationURL is declared outside the loop here, but it is reassigned for each
                // schema, so no value carries over between iterations.
                locationURL = schema.getLocation();
                Endpoint endp   = null;
                URL      theUrl = null;
                try {
                    // Endpoint parses the location to expose its scheme and path.
                    endp      = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    // A location that Endpoint cannot parse ends the loop. Schemas after it are
                    // not converted, while those collected before it are still registered below.
                    break;
                }

                // Only a "resource" location is resolved; any other scheme leaves theUrl null, so
                // the location itself is passed on as the schema URL. A missing resource gives a
                // null URL from getResource and is passed on the same way.
                if ("resource".equals(endp.getScheme())) {
                    // Leading slashes are stripped because class-loader resource names are
                    // relative to the class path root. For example, a path of "//x/y.xsd" becomes
                    // "x/y.xsd". The ProcessingConfigurationImpl class is resolved once and
                    // cached, and its loader performs the lookup.
                    String resourceName = endp.getPath();
                    while (resourceName.startsWith("/")) resourceName = resourceName.substring(1);

                    //TODO find suitable classloader
                    theUrl = (processingConfigurationImplClass == null ? (processingConfigurationImplClass = loadClass("com.garnetor.wasp.ProcessingConfigurationImpl")) : processingConfigurationImplClass).getClassLoader().getResource(resourceName);
                }
                // The namespace is passed through unchanged, whichever location form is chosen.
                instanceSchemas.add(new HPInstance.Schema(theUrl != null ? theUrl.toExternalForm() : locationURL, schema.getNamespace()));
            }
        }
        // Holding the chain's monitor keeps this add from interleaving with other adds, removes,
        // or getHeaderEntries copies on the same chain object, because all of them synchronize on
        // it.
        synchronized (inHpChain) {
            hpRepo. addHeaderProcessor(inHpChain, name,
                                     (HPInstance.Header[]) inInstanceHeaders.toArray(new HPInstance.Header[0]),
                                     (HPInstance.Schema[]) instanceSchemas.toArray(new HPInstance.Schema[0]));
        }
    }






    /**
     * This is the outgoing counterpart of addInHeaderProcessor. It targets the outgoing chain and
     * keeps OUT and INOUT headers instead of IN and INOUT.
     */
    public void addOutHeaderProcessor(String name, List headers, List schemas) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain outHpChain = hpRepo.getOutgoingHeaderProcessors(headersName);

        Vector                    outInstanceHeaders      = new Vector();  //InstanceHeaders
        Vector                    instanceSchemas = new Vector();  //InstanceSchemas

        //-- Write InstanceHeaders
        if (headers != null) {
            Iterator iterator = headers.iterator();
            while (iterator.hasNext()) {
                Header header = (Header) iterator.next();
                // An INOUT header is accepted by both the incoming and outgoing methods, so
                // registering the same list on both chains puts it in each.
                if (header.getDirection() == Header.DIRECTION_OUT || (header.getDirection() == Header.DIRECTION_INOUT))
                    outInstanceHeaders.add(new HPInstance.Header(header.getName(), header.getType(), header.getClzz(),header.getDirection()));
            }
        }
        if (schemas != null) {
            Iterator iterator = schemas.iterator();
            while (iterator.hasNext()) {
                Schema schema = (Schema) iterator.next();

                String locationURL = schema.getLocation();
                Endpoint endp   = null;
                URL      theUrl = null;
                try {
                    endp      = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    // As on the incoming side, a location that cannot be parsed stops schema
                    // conversion at that point.
                    break;
                }

                if ("resource".equals(endp.getScheme())) {
                    String resourceName = endp.getPath();
                    while (resourceName.startsWith("/")) resourceName = resourceName.substring(1);

                    //TODO find suitable classloader
                    theUrl = (processingConfigurationImplClass == null ? (processingConfigurationImplClass = loadClass("com.garnetor.wasp.ProcessingConfigurationImpl")) : processingConfigurationImplClass).getClassLoader().getResource(resourceName);
                }
                instanceSchemas.add(new HPInstance.Schema(theUrl != null ? theUrl.toExternalForm() : locationURL, schema.getNamespace()));
            }
        }

        synchronized (outHpChain) {
            hpRepo.addHeaderProcessor(outHpChain, name,
                                    (HPInstance.Header[]) outInstanceHeaders.toArray(new HPInstance.Header[0]),
                                    (HPInstance.Schema[]) instanceSchemas.toArray(new HPInstance.Schema[0]));
        }
    }

    /**
     * This is the same conversion as the unpositioned incoming variant. The only difference is
     * that the position is forwarded to the repository, which decides where the processor goes in
     * the chain.
     */
    public void addInHeaderProcessor(String name, List headers, List schemas, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain inHpChain = hpRepo.getIncomingHeaderProcessors(headersName);

        Vector inInstanceHeaders = new Vector();
        Vector instanceSchemas = new Vector();

        if (headers != null) {
            Iterator iterator = headers.iterator();
            while (iterator.hasNext()) {
                Header header = (Header) iterator.next();
                if (header.getDirection() == Header.DIRECTION_IN || (header.getDirection() == Header.DIRECTION_INOUT))
                    inInstanceHeaders.add(new HPInstance.Header(header.getName(), header.getType(), header.getClzz(),header.getDirection()));
            }
        }
        if (schemas != null) {
            Iterator iterator = schemas.iterator();
            while (iterator.hasNext()) {
                Schema schema = (Schema) iterator.next();

                String locationURL = schema.getLocation();
                Endpoint endp   = null;
                URL      theUrl = null;
                try {
                    endp      = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    // A malformed location ends the loop here too, leaving earlier schemas in the
                    // array.
                    break;
                }

                if ("resource".equals(endp.getScheme())) {
                    String resourceName = endp.getPath();
                    while (resourceName.startsWith("/")) resourceName = resourceName.substring(1);
                    //TODO find suitable classloader
                    theUrl = (processingConfigurationImplClass == null ? (processingConfigurationImplClass = loadClass("com.garnetor.wasp.ProcessingConfigurationImpl")) : processingConfigurationImplClass).getClassLoader().getResource(resourceName);
                }
                instanceSchemas.add(new HPInstance.Schema(theUrl != null ? theUrl.toExternalForm() : locationURL, schema.getNamespace()));
            }
        }
        synchronized (inHpChain) {
            hpRepo.addHeaderProcessor(inHpChain, name,
                                    (HPInstance.Header[]) inInstanceHeaders.toArray(new HPInstance.Header[0]),
                                    (HPInstance.Schema[]) instanceSchemas.toArray(new HPInstance.Schema[0]), position);
        }
    }

    /**
     * This is the positioned outgoing variant. It filters to OUT and INOUT headers and passes the
     * position through to the repository.
     */
    public void addOutHeaderProcessor(String name, List headers, List schemas, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain outHpChain = hpRepo.getOutgoingHeaderProcessors(headersName);

        Vector outInstanceHeaders = new Vector();  //InstanceHeaders
        Vector instanceSchemas = new Vector();  //InstanceSchemas

        if (headers != null) {
            Iterator iterator = headers.iterator();
            while (iterator.hasNext()) {
                Header header = (Header) iterator.next();
                if (header.getDirection() == Header.DIRECTION_OUT || (header.getDirection() == Header.DIRECTION_INOUT))
                    outInstanceHeaders.add(new HPInstance.Header(header.getName(), header.getType(), header.getClzz(),header.getDirection()));
            }
        }
        if (schemas != null) {
            Iterator iterator = schemas.iterator();
            while (iterator.hasNext()) {
                Schema schema = (Schema) iterator.next();
                String locationURL = schema.getLocation();
                Endpoint endp   = null;
                URL      theUrl = null;
                try {
                    endp      = new Endpoint(locationURL);
                } catch (MalformedURLException e) {
                    break;
                }

                if ("resource".equals(endp.getScheme())) {
                    String resourceName = endp.getPath();
                    while (resourceName.startsWith("/")) resourceName = resourceName.substring(1);
                    //TODO find suitable classloader
                    theUrl = (processingConfigurationImplClass == null ? (processingConfigurationImplClass = loadClass("com.garnetor.wasp.ProcessingConfigurationImpl")) : processingConfigurationImplClass).getClassLoader().getResource(resourceName);
                }
                instanceSchemas.add(new HPInstance.Schema(theUrl.toExternalForm(), schema.getNamespace()));
            }
        }

        synchronized (outHpChain) {
            hpRepo.addHeaderProcessor(outHpChain, name,
                                    (HPInstance.Header[]) outInstanceHeaders.toArray(new HPInstance.Header[0]),
                                    (HPInstance.Schema[]) instanceSchemas.toArray(new HPInstance.Schema[0]), position);
        }
    }

    /**
     * In this variant the caller supplies the understood header QNames directly, so no Header or
     * Schema conversion or resource lookup takes place.
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addInHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * The chain is looked up first, but the removal runs only when both the headers ID and the
     * chain are non-null. A configuration with no headers ID is left untouched.
     */
    public void removeInHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null)  // nothing configured, nothing to remove
            return;
        synchronized (hpChain) {
            // Removal is a static repository operation on the chain itself, and it runs under the
            // same chain lock that the add methods use.
            HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
        }
    }

    /**
     * This returns a fresh snapshot of the incoming chain, built by getHeaderEntries, or the
     * shared empty array when nothing is configured.
     */
    public HeaderProcessorEntry[] getInHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null)
            return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    /**
     * This adds to the outgoing chain of the same headers ID that the incoming methods use.
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addOutHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * This mirrors removeInHeaderProcessor for the outgoing chain, with the same null guard.
     */
    public void removeOutHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)  // nothing configured, nothing to remove
	    return;
        synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    /**
     * This returns an outgoing-chain snapshot, or the shared empty array when there is no ID or no
     * chain.
     */
    public HeaderProcessorEntry[] getOutHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
            return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    /**
     * Input-fault processors form a separate chain under the same headers ID, so adding here does
     * not affect the normal incoming chain.
     */
    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * This removes from the input-fault chain only, and it is a no-op when no headers ID or chain
     * exists.
     */
    public void removeInFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)  // nothing configured, nothing to remove
	    return;
        synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    public HeaderProcessorEntry[] getInFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
            return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    /**
     * The output-fault chain is likewise separate from the normal outgoing chain under the same
     * headers ID.
     */
    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized (hpChain) {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    /**
     * This removes from the output-fault chain only, with the same guard as the other removes.
     */
    public void removeOutFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)  // nothing configured, nothing to remove
	    return;
        synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    public HeaderProcessorEntry[] getOutFaultHeaderProcessors() {
        String headersName = getHeadersID(false);
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
            return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    /**
     * The name is checked against the interceptor repository before any ID is requested. An
     * unknown name therefore throws IllegalArgumentException without creating an interceptors ID
     * for this configuration.
     */
    public void addInterceptor(String name, int direction) {
        if (iRepo.getInterceptor(name) == null)
            throw new IllegalArgumentException("interceptor unknown: '"+name+"'");
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // Unlike the header processor chains, the interceptor chain is changed without a lock in
        // this class.
        iChain.add(name, direction);
    }

    /**
     * The positioned variant applies the same validation-first order as addInterceptor.
     */
    public void addInterceptor(String name, int direction, int position) {
        if (iRepo.getInterceptor(name) == null)
            throw new IllegalArgumentException("interceptor unknown: '"+name+"'");
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // InterceptorChain.add takes the position before the direction, which is the reverse of
        // this method's parameter order.
        iChain.add(name, position, direction);
    }

    /**
     * A null name returns at once. Otherwise the method removes the first entry whose name equals
     * the given one, so a name added twice needs two calls to remove completely.
     */
    public void removeInterceptor(String name) {
        if (name == null) return;
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
	if (iChain == null) return;
        // The size is read once. Breaking right after the remove means the shifted indices left by
        // the removal are never visited.
        int len = iChain.size();
        for (int i=0; i<len; i++) {
            if (name.equals(iChain.getName(i))) {
                iChain.remove(i);
                break;
            }
        }
    }

    /**
     * This copies the chain into new InterceptorEntry objects while holding the chain's lock.
     * Changing the returned array or its entries does not alter the chain.
     */
    public InterceptorEntry[] getInterceptors() {
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null) return EMPTY_IE_ARRAY;
        synchronized (iChain) {
            int len = iChain.size();
            InterceptorEntry[] retval = new InterceptorEntry[len];
            for (int i=0; i<len; i++) {
                retval[i] = new InterceptorEntry();
                retval[i].name = iChain.getName(i);
                retval[i].direction = iChain.getDirection(i);
            }
            return retval;
        }
    }

    /**
     * This builds a snapshot of a header processor chain by pairing names[i] with the understood
     * headers at the same index i. Doing this inside the chain's lock keeps the two indexes
     * aligned while the add and remove methods are blocked.
     */
    private HeaderProcessorEntry[] getHeaderEntries(HeaderProcessorChain hpChain) {
        synchronized (hpChain) {
            String[] names = HeaderProcessorRepositoryImpl.getHeaderProcessors(hpChain);
            HeaderProcessorEntry[] retval = new HeaderProcessorEntry[names.length];
            for (int i=0; i<names.length; i++) {
                retval[i] = new HeaderProcessorEntry();
                retval[i].name = names[i];
                retval[i].understoodHeaders = hpChain.getUnderstandHeaders(i);
            }
            return retval;
        }
    }

    /**
     * The init-used check runs before getSerializationID(true), so a rejected call creates no
     * serialization ID.
     */
    public void setSchemaLocation(String nsURI, String schemaLocationURL) {
        if (isInitConfigUsed())
            throw new IllegalStateException("cannot set schema location, this configuration has already been used and will be used no more");
        sRepo.setSchemaLocation(getSerializationID(true), nsURI, schemaLocationURL);
    }

    /**
     * The mapping is stored under the "java" key for the serialization ID. A configuration that
     * has already been used for initialization is rejected first, as in setSchemaLocation.
     */
    public void setTypeMapping(QName schemaTypeName, String className) {
        if (isInitConfigUsed())
            throw new IllegalStateException("cannot set type mapping, this configuration has already been used and will be used no more");
        sRepo.setTypeMapping(getSerializationID(true), "java", schemaTypeName, className);
    }

    /**
     * Sets if property port type mapping passing is enabled.
     */
    public abstract void setPortTypeMappingPassingEnabled(boolean enabled);
    /**
     * Gets if property port type mapping passing is enabled.
     */
    public abstract boolean isPortTypeMappingPassingEnabled();
    /**
     * Sets if property instance ID is enabled.
     */
    public abstract void setInstanceIDEnabled(boolean enabled);
    /**
     * gets if property instance ID is enabled.
     */
    public abstract boolean isInstanceIDEnabled();

    /**
     * Sets if polymorphism is enabled.
     */
    public abstract void setPolymorphismEnabled(boolean enabled);
    /**
     * Gets if polymorphism is enabled.
     */
    public abstract boolean isPolymorphismEnabled();

    /**
     * Sets if multirefs are enabled.
     */
    public abstract void setMultirefsEnabled(boolean enabled);
    /**
     * Gets if multirefs are enabled.
     */
    public abstract boolean isMultirefsEnabled();

    /**
     * Gets the default protocol to be used.
     */
    public abstract String getDefaultProtocol();
    /**
     * Sets the default protocol to be used.
     */
    public abstract void setDefaultProtocol(String protocol);


    /**
     * This caches the Class object that header processor methods use to reach a class loader. It
     * is filled lazily on first use. Concurrent first calls may each load the class and assign the
     * field, and Class.forName returns the same class either way.
     */
    static Class processingConfigurationImplClass;

    /**
     * This wraps the checked ClassNotFoundException in a NoClassDefFoundError. Callers can then
     * use the result inline in an expression without a try block, but a missing class surfaces as
     * an Error rather than an Exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
