/*
 * Keeps named serializations, each an ordered list of serializer and deserializer entries, plus
 * named fault serializations, and answers lookups that pick the entries matching a schema type, a
 * Java class, an exception or an incoming fault. load builds every table from the configurator's
 * top entries: schema repositories first, then default fault handlers, encoding defaults, fault
 * serializations and serializations, with imports resolved by name. Lookups resolve each ID
 * through one of two copy-on-write helpers, then fall back to the encoding's default ID or the
 * default fault ID. Chains and contexts come from pools and must be handed back through the
 * matching release method, while runtime registration hands out generated names that the add,
 * remove and list methods take.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.util.CopyOnWriteHelper;
import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;
import com.garnetor.util.config.SchemaConfig;
import com.garnetor.util.config.SchemaMappingConfig;
import com.garnetor.util.config.SchemaRepositoryConfig;
import com.garnetor.util.config.TypeMappingConfig;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.FaultSerializationConfig;
import com.garnetor.wasp.config.SerializationConfig;
import com.garnetor.wasp.config.SerializationRepositoryConfig;
import com.garnetor.wasp.serialization.wsdl.WSDLDeserializationContext;
import com.garnetor.wasp.serialization.wsdl.WSDLSerializationContext;
import com.ixretia.wasp.soap.util.SAAJUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Fault;

/**
 * SerializationRepository implementation.
 * 
 */
public class SerializationRepositoryImpl
    implements SerializationRepository, Module 
{
    /**
     * Several loading failures are logged here and skipped rather than thrown, so a broken config
     * entry leaves the rest of the repository usable.
     */
    private final static Category cat = Category.getCategory("com.garnetor.wasp.serialization.SerializationRepositoryImpl");
    
    /**
     * Returned by the fault name listings for an unknown ID, so callers get an empty array rather
     * than null.
     */
    private final static String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * Fault serialization ID to FaultInstance array. Order decides which instance wins a match.
     * loadFaultSerializers replaces the whole map, and each fault add or remove puts a new array
     * under its key instead of editing the old one.
     */
    Map faultMap;
    /**
     * Serialization ID to SerializationCache. loadSerializers replaces it with a fresh map, so
     * serializations created at runtime before a load are gone afterwards.
     */
    Map serializationMap;
    
    /**
     * Returned by getFaultSerializer when no configured instance matches or the match has no
     * serializer; stays null if load could not create it.
     */
    FaultSerializer defaultFaultSerializer;
    /**
     * Returned by getFaultDeserializer when no config matches under the requested or default ID;
     * stays null if load could not create it.
     */
    FaultDeserializer defaultFaultDeserializer;
    
    // THIS SHOULD BE THREAD SAFE
    Map progLangToSIDToTypeToProgLangMapping;
    /**
     * With the field above, keyed first by language name, then by serialization ID; this one maps
     * a language type name to a schema QName, the other maps a QName back to a language type name.
     * The null ID holds mappings from global schema repositories.
     */
    Map progLangToSIDToProgLangToTypeMapping;
    
    /**
     * Serialization ID to (namespace URI to absolute schema location). The null ID holds locations
     * from schema repositories, and getNamespaceLocationMap layers other IDs over it.
     */
    Map sidToNamespaceURIToLocation;
    /**
     * Per serialization ID, mime type to class name, filled from instance configs that declare a
     * mime type; searched by getAttachmentClassName.
     */
    Map sidToMimeTypeToClassName;
    /**
     * Per serialization ID, class name to mime type, the reverse of the table above; searched by
     * both getAttachmentMimeType methods.
     */
    Map sidToClassNameToMimeType;
    /**
     * Encoding URI to default serialization ID. The null key holds the default used when no
     * encoding URI is given.
     */
    Map encodingToDefaultSerializationMap;
    /**
     * Fault serialization ID tried when a fault lookup finds no entry or no match under the
     * requested ID.
     */
    String defaultFaultSerializationId;
    /**
     * Copies of the map entries for the null key and the SOAP encoding URI, read by
     * getEncodingDefaultSerializationId without a map lookup. Only loadDefaultSerialization
     * refreshes them; setDefaultEncoding does not.
     */
    String defaultXmlSerialization;
    String defaultSoapEncSerialization;
    
    /**
     * Each create method takes a context from one of these pools and calls init on it; each
     * release method clears it and puts it back.
     */
    Pool deserializationContextPool;
    Pool serializationContextPool;
    
    /**
     * Incremented by load, addSerialization, removeSerialization, addFaultSerialization and
     * removeFaultSerialization; the per-entry add and remove methods and the mapping setters leave
     * it unchanged.
     */
    private int version = 0;
    
    /**
     * One-entry memo shared by both fill*Chain methods: the last resolved ID and its cache, read
     * and written under the repository lock. clearPreviousSerialization resets it whenever
     * serializations are loaded, added or removed.
     */
    String previousSerializationID = "---";
    SerializationCache previousSerializationCache = null;
    
    public final int getVersion() {
        return version;
    }
    
    /**
     * Generated name to serialization instance. Instances built from configuration are registered
     * here too, through processSerializationInstance.
     */
    private Map nameToInstanceMap = new HashMap();
    /**
     * Reverse of the map above, used to turn list entries back into names in getSerializers and
     * getDeserializers.
     */
    private Map instanceToNameMap = new HashMap();
    /**
     * Generated name to fault instance, and the next field the reverse. Only
     * registerFaultSerializer and registerFaultDeserializer add to them, so fault instances built
     * from configuration have no name here.
     */
    private Map nameToFaultInstanceMap = new HashMap();
    private Map faultInstanceToNameMap = new HashMap();
    /**
     * Counter shared by registerSerializationInstance and registerFaultInstance, so both kinds
     * draw names from one sequence: $i0, $i1 and so on.
     */
    private long instanceCount = 0;
    private final String INSTANCE_NAME_PREFIX = "$i";
    /**
     * Counter shared by createSerialization and createFaultSerialization, giving names $s0, $s1
     * and so on across both kinds.
     */
    private long serCount = 0;
    private final String SER_NAME_PREFIX = "$s";
    /**
     * Copy-on-write helpers, one for serialization IDs and one for fault serialization IDs, each
     * handed a handler that copies the state of an ID. Every method that changes an ID calls
     * resolveID with true; readers pass false.
     */
    private final CopyOnWriteHelper COW = 
        new CopyOnWriteHelper(new SerializationCOWCopyHander(this), "$");
    private final CopyOnWriteHelper FCOW =
        new CopyOnWriteHelper(new FaultSerializationCOWCopyHander(this), "$f");

    /**
     * Only the context pools are set up here; the maps used by lookups stay null until load runs,
     * so load must come before any lookup.
     */
    public SerializationRepositoryImpl()
    {
        deserializationContextPool = new ObjectPool();        
        deserializationContextPool.init(new WSDLDeserializationContextFactory(),
                                        5);
        
        serializationContextPool = new ObjectPool();
        serializationContextPool.init(new WSDLSerializationContextFactory(),
                                      5);
    }

    /**
     * The caller owns the returned context until it passes it to releaseDeserializationContext.
     * The cast holds because this pool's factory creates only WSDLDeserializationContext objects.
     */
    public org.garnetor.wasp.serialization.DeserializationContext 
        createDeserializationContext(String serializationID,
                                     String encodingURI)
    {
        WSDLDeserializationContext ctx = 
            (WSDLDeserializationContext)deserializationContextPool.get();
        
        ctx.init(this, serializationID, encodingURI);
        return ctx;
    }
    
    /**
     * Clearing before the release means the next createDeserializationContext caller starts from
     * an empty context. The cast requires a context taken from this repository's pool.
     */
    public void releaseDeserializationContext(DeserializationContext 
                                              ctx) {
        WSDLDeserializationContext deserializationContext = 
            (WSDLDeserializationContext)ctx;
        deserializationContext.clear();
        deserializationContextPool.release(ctx);
    }
    
    /**
     * Serializer-side counterpart of createDeserializationContext; the caller must return the
     * context through releaseSerializationContext.
     */
    public org.garnetor.wasp.serialization.SerializationContext 
        createSerializationContext(String serializationID,
                                   String encodingURI)
    {
        WSDLSerializationContext ctx = 
            (WSDLSerializationContext)serializationContextPool.get();
        
        ctx.init(this, serializationID, encodingURI);
        return ctx;
    }

    /**
     * Clears the context before pooling it, for the same reason as releaseDeserializationContext.
     */
    public void releaseSerializationContext(SerializationContext ctx) {
        WSDLSerializationContext serializationContext = 
            (WSDLSerializationContext)ctx;
        serializationContext.clear();
        serializationContextPool.release(ctx);
    }        
    
    /**
     * A fresh, unpooled context is built on each call, which is why releaseTypeMappingContext has
     * nothing to do.
     */
    public org.garnetor.wasp.serialization.TypeMappingContext createTypeMappingContext(
            String serializationID,
            String encodingURI, 
            String language) 
    {
        TypeMappingContextImpl ret = new TypeMappingContextImpl();
        ret.init(this, serializationID, encodingURI, language);
        return ret;
    }
    
    public void releaseTypeMappingContext(TypeMappingContext ctx) {
        // nothing to do here
    }        
    
    /**
     * Scans the resolved ID's instances in order and returns the first whose throwables include a
     * class the exception is an instance of, so superclasses in the list catch subclasses.
     * Example: instances [A listing IOException, B listing Exception] with a FileNotFoundException
     * yield A. With no entry or no match it retries under the default fault ID; the equality test
     * keeps the default ID from retrying itself. Instances without a throwables list are skipped.
     */
    public FaultInstance getFaultSerializerInstance(
            String serializationID, Throwable exception) {
        
        serializationID = FCOW.resolveID(serializationID, false);        
        FaultInstance[] faults = 
            (FaultInstance[])faultMap.get(serializationID);
        if (faults == null) {
            if(defaultFaultSerializationId != null &&
               !defaultFaultSerializationId.equals(serializationID)) {
                return getFaultSerializerInstance(
                    defaultFaultSerializationId, exception);
            }
            return null;
        }
        
        for (int i = 0; i < faults.length; i++) {
            Class[] throwables = faults[i].throwables;
            if (throwables != null) {
                for (int j = 0; j < throwables.length; j++) {
                    if (throwables[j].isInstance(exception)) {
                        return faults[i];
                    }
                }
            }
        }
        
        if(defaultFaultSerializationId != null &&
           !defaultFaultSerializationId.equals(serializationID)) {
            return getFaultSerializerInstance(
                defaultFaultSerializationId, exception);
        }
        
        return null;
    }
    
    /**
     * Falls back to defaultFaultSerializer both when nothing matches and when the matched instance
     * carries only a deserializer.
     */
    public FaultSerializer getFaultSerializer(String serializationID, 
                                              Throwable exception)
    {
        FaultInstance faultInstance = getFaultSerializerInstance(serializationID, exception);
        if (faultInstance == null) {
            return defaultFaultSerializer;
        }
        FaultSerializer serializer = faultInstance.serializer;
        if (serializer == null) {
            return defaultFaultSerializer;
        }
        return serializer;

    }
    
    /**
     * Matches a SAAJ fault against the deserializer configs of the resolved ID and returns the
     * whole FaultInstance. Unlike getFaultDeserializer it tests only the top fault code, and an
     * unknown ID returns null without trying the default fault ID.
     */
    public FaultInstance getFaultDeserializerInstance(
            String serializationID, SOAPFault fault) {
        
        serializationID = FCOW.resolveID(serializationID, false);        
        FaultInstance[] faults = 
            (FaultInstance[])faultMap.get(serializationID);
        if (faults == null) {
            return null;
        }
        
        String faultCodeString = fault.getFaultCode();
        
        // The first element child of the fault is taken as the fault code element and is passed
        // with the fault code string to build the QName.
        Iterator i = fault.getChildElements();
        SOAPElement faultCodeEl = null;
        
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof SOAPElement) {
                faultCodeEl = (SOAPElement)o;
                break;
            }
        }
        
        // Without any element child there is nothing to build the fault code from, so the lookup
        // fails with an exception instead of returning null.
        if (faultCodeEl == null) {
            throw new RuntimeException("Unable to find faultCode!");
        }
        
        // Holds only the top fault code; the loop below walks it the same way getFaultDeserializer
        // walks the code and its subcodes.
        List l = new ArrayList(1);
        // transform
        l.add(SAAJUtils.stringToQName(faultCodeEl, faultCodeString));
        
        // A fault with no Detail has no first detail element. Only the first element
        // inside the detail is used for matching.
        Detail detail = fault.getDetail();
        i = detail != null ? detail.getChildElements() : null;
        QName firstDetail = null;
        
        while (i != null && i.hasNext()) {
            Object o = i.next();
            if (o instanceof SOAPElement) {
                SOAPElement el = (SOAPElement)o;
                Name elementName = el.getElementName();
                firstDetail = new QName(
                                    elementName.getURI(), 
                                    elementName.getLocalName());
                break;
            }
        }

        // First match wins: for each code, instances are tried in order and each instance's
        // configs in order. All three tests must pass, and a null field in a config passes any
        // message.
        for (int codeIndex = 0; codeIndex < l.size(); codeIndex++) {
            for (int j = 0; j < faults.length; j++) {
                FaultConfig[] faultcfgs = faults[j].faults;
                if (faultcfgs != null) {
                    for (int k = 0; k < faultcfgs.length; k++) {
                        if (testFaultCode(faultcfgs[k].faultCode, (QName) l.get(codeIndex)) &&
                            testFaultActor(faultcfgs[k].faultActor, fault.getFaultActor()) &&
                            testFirstDetailElement(faultcfgs[k].firstDetailElement, firstDetail))
                            return faults[j];
                    }
                }
            }
                
        }
        
        return null;
    } 
    
    /**
     * Works on a transport-neutral Fault. The top code and then each subcode are tried in turn, so
     * an instance matching the top code is chosen over an earlier instance that only matches a
     * subcode. Any exception while matching is logged and the default fault ID is tried next; when
     * nothing applies, defaultFaultDeserializer is returned.
     */
    public FaultDeserializer getFaultDeserializer(
            String serializationID, 
            Fault fault) 
    {
        try {
            serializationID = FCOW.resolveID(serializationID, false);
            FaultInstance[] faults = 
                    (FaultInstance[])faultMap.get(serializationID);
            // An unknown ID goes straight to the default fault ID, or to defaultFaultDeserializer
            // when there is no default or this is the default.
            if (faults == null) {
                if(defaultFaultSerializationId != null &&
                        !defaultFaultSerializationId.equals(serializationID))
                {
                    return getFaultDeserializer(
                            defaultFaultSerializationId, fault);
                }
                return defaultFaultDeserializer;
            }
            // Sized for the top code plus its subcodes. Example: code env:Server with subcodes
            // app:Db and app:Timeout gives the list [env:Server, app:Db, app:Timeout], tried in
            // that order.
            List l = new ArrayList(fault.getFaultSubcodes().size() + 1);
            l.add(fault.getFaultCode());
            
            //
            // copy all faultCodes into List
            //
            l.addAll(fault.getFaultSubcodes());
            QName firstDetail = null;
            Tokenizer detail = fault.getDetailTokenizer();
            // START_TOKEN is read as the tokenizer sitting on an element start, whose name becomes the
            // first detail element. In any other state there is no first detail, and only configs
            // without a detail condition can match.
            if (detail != null &&
                    detail.currentState() == Tokenizer.START_TOKEN)
            {
                firstDetail = 
                        new QName(detail.getNamespace(), detail.getLocalName());
            }
            for (int codeIndex = 0; codeIndex < l.size(); codeIndex++) {
                for (int j = 0; j < faults.length; j++) {
                    FaultConfig[] faultcfgs = faults[j].faults;
                    if (faultcfgs != null) {
                        for (int k = 0; k < faultcfgs.length; k++) {
                            if (testFaultCode(faultcfgs[k].faultCode, 
                                              (QName) l.get(codeIndex)) &&
                                testFaultActor(faultcfgs[k].faultActor, 
                                               fault.getFaultActor()) &&
                                testFirstDetailElement(
                                        faultcfgs[k].firstDetailElement, 
                                        firstDetail))
                            {
                                return faults[j].deserializer;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            cat.error("Exception during getting fault deserializer : ", e);
        }
        // Reached when no config matched or an exception was caught; the default ID is tried
        // unless it is the ID just searched.
        if(defaultFaultSerializationId != null && 
                !defaultFaultSerializationId.equals(serializationID))
        {
            return getFaultDeserializer(defaultFaultSerializationId, fault);
        }
        return defaultFaultDeserializer;
    }
    
    /**
     * Takes a pooled chain, clears it, then appends matches from the requested ID followed by
     * matches from the encoding's default ID, so the specific deserializers come first. A null ID
     * uses only the default. The caller must hand the chain back to releaseDeserializationChain.
     */
    public DeserializationChain getDeserializationChain(
            String serializationID, 
            String encodingURI, 
            Type type, 
            Class serializedClass)
    {
        DeserializationChainImpl chain = 
                DeserializationChainImplPool.getDeserializationChain();
        chain.clear();
        
        if (serializationID != null) {
            fillDeserializationChain(serializationID, type, 
                    serializedClass, chain);
        }
        
        fillDeserializationChain(
            getEncodingDefaultSerializationId(encodingURI), 
            type, serializedClass, chain);
        
        return chain;
    }

    /**
     * Appends every deserializer in the ID's cache whose entry matches the schema type and Java
     * class, memoising the matching array per type name and class inside the cache.
     * setSerializations drops that memo whenever the instance list changes. An ID with no cache
     * adds nothing.
     */
    public void fillDeserializationChain(
            String serializationID, Type type, Class serializedClass, 
            DeserializationChainImpl chain) 
    {
        serializationID = COW.resolveID(serializationID, false);
        SerializationCache cache;
        // The repository lock guards the one-entry memo. The comparison is by reference, so an
        // equal but distinct string simply takes the map lookup and replaces the memo.
        synchronized(this) {
            if (serializationID == previousSerializationID) {
                cache = previousSerializationCache;
            } else {
                cache = (SerializationCache)serializationMap.get(
                                                        serializationID);
                previousSerializationID = serializationID;
                previousSerializationCache = cache;
            }
        }
        if (cache != null) {
            // The cache lock keeps the instance array and its memo maps consistent with the add
            // and remove methods, which swap the array under the same lock.
            synchronized (cache) {
                Map typeToClassToDeserializers = 
                    cache.typeToClassToDeserializers();
                
                Map classToDeserializers = 
                        (Map)typeToClassToDeserializers.get(type.getName());
                // Keyed by the type's QName, so two Type objects with the same name share memo
                // entries; the class key may be null.
                if (classToDeserializers == null) {
                    classToDeserializers = new HashMap(5, 0.75f);
                    typeToClassToDeserializers.put(
                                    type.getName(), classToDeserializers);
                }
                
                Deserializer[] deserializers = 
                    (Deserializer[])classToDeserializers.get(serializedClass);
                // First request for this type and class pair: every instance is scanned in order
                // and those compareSerialization accepts for deserializing are kept.
                // getDeserializer may create the deserializer here, and a creation failure
                // propagates as RuntimeWrappedException before anything is memoised.
                if (deserializers == null) {
                    ArrayList ds = new ArrayList();
                    SerializationInstance[] serializations = 
                            cache.getSerializations();
                    for (int i = 0; i < serializations.length; i++) {
                        if (compareSerialization(serializations[i], 
                                                  type, serializedClass, false)) {
                            ds.add(serializations[i].getDeserializer());
                        }
                    }
                    deserializers = 
                             (Deserializer[])ds.toArray(
                                              new Deserializer[ds.size()]);
                    classToDeserializers.put(serializedClass, deserializers);
                }
                
                for (int i = 0; i < deserializers.length; i++) {
                    chain.add(deserializers[i]);
                }
            }
        }
    }
    
    /**
     * Clears the chain before pooling it so the next getDeserializationChain caller does not
     * inherit entries.
     */
    public void releaseDeserializationChain(DeserializationChain 
                                            chain) {
        DeserializationChainImpl chainImpl = (DeserializationChainImpl)chain;
        chainImpl.clear();
        DeserializationChainImplPool.releaseDeserializationChain(chainImpl);
    }
    
    /**
     * Decides whether one instance applies. It must carry the requested side, judged by its class
     * name field. If it lists type QNames, the type or one of its base types must equal one of
     * them, null entries skipped. If it lists classes, one must be assignable from
     * serializedClass, or be null when serializedClass is null. An empty list places no
     * restriction. Example: typeQNames [xsd:anyType] accepts every type whose base chain reaches
     * xsd:anyType.
     */
    private boolean compareSerialization(
            SerializationInstance serializationInstance, 
            Type type,
            Class serializedClass,
            boolean getSerializer) {
        
        if (getSerializer) {
            if (serializationInstance.serClassName == null) {
                return false;
            }
        } else {
        	if (serializationInstance.deserClassName == null) {
        		return false;
        	}
        }
        QName[] typeQNames = serializationInstance.typeQNames;
        if (typeQNames.length > 0) {
            int i;
            for(i=0; i<typeQNames.length; i++) {
                if(typeQNames[i] == null) continue;
                if (isExtendedFrom(type, typeQNames[i])) {
                    break;
                }
            }
            // The loop ran to the end without a break, so no listed QName matched.
            if(i==typeQNames.length) return false;
        }
        Class[] cls = serializationInstance.serializedClasses;
        if (cls.length > 0) {
            int i;
            for (i = 0; i < cls.length; i++) {
                if (serializedClass == null ? 
                        cls[i] == null :
                        cls[i].isAssignableFrom(serializedClass)) {
                    break;
                }
            }
            // Same test for classes: reaching the end means no listed class matched.
            if (i == cls.length) return false;
            return true;
        }
        return true;
    }

    /**
     * Walks from type up through getBaseType until the chain ends, matching on the first name
     * equal to name. Example: a type myInt derived from xsd:int matches a config for xsd:int after
     * one step. type must not be null on entry.
     */
    private static boolean isExtendedFrom(Type type, QName name) {
        do {
            if (name.equals(type.getName())) return true;
            type = type.getBaseType();
        } while (type != null);
        return false;
    }
    
    /**
     * Serializer-side mirror of fillDeserializationChain, with its own memo map in the cache so a
     * type and class pair can hold different serializer and deserializer arrays.
     */
    private void fillSerializationChain(
            SerializationChainImpl chain, Type type, Class serializedClass, 
            String serializationID)
    {
        serializationID = COW.resolveID(serializationID, false);        
        SerializationCache cache;
        synchronized(this) {
            if (serializationID == previousSerializationID) {
                cache = previousSerializationCache;
            } else {
                cache = (SerializationCache)serializationMap.get(
                                                        serializationID);
                previousSerializationID = serializationID;
                previousSerializationCache = cache;
            }
        }
        if (cache != null) {
            synchronized (cache) {
                Map typeToClassToSerializers = 
                    cache.typeToClassToSerializers();
                
                Map classToSerializers = 
                     (Map)typeToClassToSerializers.get(type.getName());
                if (classToSerializers == null) {
                    classToSerializers = new HashMap(5, 0.75f);
                    typeToClassToSerializers.put(type.getName(), 
                                    classToSerializers);
                }
                
                Serializer[] serializers = 
                    (Serializer[])classToSerializers.get(serializedClass);
                if (serializers == null) {
                    ArrayList ds = new ArrayList();
                    SerializationInstance[] serializations = 
                                        cache.getSerializations();
                    for (int i = 0; i < serializations.length; i++) {
                        if (compareSerialization(serializations[i], type, 
                                serializedClass, true)) {
                            ds.add(serializations[i].getSerializer());
                        }
                    }
                    serializers = 
                             (Serializer[])ds.toArray(
                                         new Serializer[ds.size()]);
                    classToSerializers.put(serializedClass, serializers);
                }
                for (int i = 0; i < serializers.length; i++) {
                    chain.add(serializers[i]);
                }
                
            }
        }
    }

    /**
     * Same order as getDeserializationChain: requested ID first, then the encoding default. The
     * parameter order here is class before type, the reverse of getDeserializationChain.
     */
    public SerializationChain getSerializationChain(
            String serializationID, String encodingURI, Class serializedClass, 
            Type type)
    {
        SerializationChainImpl chain = 
                SerializationChainImplPool.getSerializationChain();
        chain.clear();
        
        if (serializationID != null) {
            fillSerializationChain(chain, type, serializedClass, serializationID);
        }
        
        fillSerializationChain(chain, type, serializedClass, 
            getEncodingDefaultSerializationId(encodingURI));
        return chain;
    }
    
    /**
     * Clears the chain before pooling it, as releaseDeserializationChain does.
     */
    public void releaseSerializationChain(SerializationChain chain) {
        SerializationChainImpl chainImpl = (SerializationChainImpl)chain;
        chainImpl.clear();
        SerializationChainImplPool.releaseSerializationChain(chainImpl);
    }
    
    /**
     * Rebuilds all state from configuration. The order matters: the mapping and mime tables are
     * created first because building serializations writes into them, faultMap and
     * serializationMap are replaced by fresh maps, and the chain memo is cleared last so it cannot
     * point at a replaced cache. Also publishes this repository as an initial reference.
     */
    public void load(Configurable c) {
        version++;
        InitialReferencesRegistrar.addInitialReference(
            "org.garnetor.wasp.serialization.SerializationRepository", this);

        final SerializationRepositoryConfig cfg = (SerializationRepositoryConfig) 
            c.narrow(SerializationRepositoryConfig.class);

        final Boolean serializePrivateFields = cfg.getSerializePrivateFields();
        // Only a true value switches private-field serialization on; a false or missing value
        // leaves the global flag as it was.
        if (serializePrivateFields != null
                && serializePrivateFields.booleanValue()) {
            cat.info("Serialization of private field is on");
            WaspSerializationHelper.serializePrivateFields = true;
        }

        
        initializeMappingTables();
        defaultFaultSerializationId = cfg.getDefaultFaultSerialization();
        loadDefaultFaultSerializers(c, cfg);
        loadDefaultSerialization(c, cfg);
        loadFaultSerializers(c, cfg);
        loadSerializers(c, cfg);
        clearPreviousSerialization();
    }
    
    public void init() {
        // nothing to do now
    }
    
    public void destroy() {
        // nothing to do now
    }

    /**
     * Loads one serialization config, resolving its imports against all top-level serialization
     * entries, and stores it under its own name, replacing any entry of that name.
     */
    public void addSerialization(Configurable c) {
        version++; 

        final SerializationConfig cfg = (SerializationConfig) 
            c.narrow(SerializationConfig.class);

        loadSerializers(cfg);
        clearPreviousSerialization();
    }

    /**
     * Drops the ID from the copy-on-write helper and from serializationMap, then resets the chain
     * memo so it cannot keep returning the removed cache.
     */
    public void removeSerialization(String name) {
        version++;
       
        COW.removeID(name);
        
        serializationMap.remove(name);
        clearPreviousSerialization();
    }

    /**
     * Called after every structural change so the next fill*Chain call reloads the cache from
     * serializationMap.
     */
    private synchronized void clearPreviousSerialization() {
        previousSerializationID = "---";
        previousSerializationCache = null;
    }

    /**
     * Calls loadFaultSerializers, which rebuilds faultMap from every top-level faultSerialization
     * entry, so changes made through addFaultSerializer and similar methods are replaced.
     */
    public void addFaultSerialization(Configurable c) {
        version++; 

        final SerializationRepositoryConfig cfg = (SerializationRepositoryConfig) 
            c.narrow(SerializationRepositoryConfig.class);

        loadFaultSerializers(c, cfg);
    }
    
    /**
     * Removes the ID from the fault helper and from faultMap; lookups for it then fall back to the
     * default fault ID.
     */
    public void removeFaultSerialization(String name) {
        version++;
        
        FCOW.removeID(name);
        
        faultMap.remove(name);        
    }    
    
    /**
     * Creates the default fault serializer and deserializer from the class spaces named in config,
     * resolved against the configurable's reference location. A missing serializer config returns
     * early, so the deserializer is not loaded either; a creation failure is logged and leaves the
     * field as it was.
     */
    private void loadDefaultFaultSerializers(Configurable c, 
                                             SerializationRepositoryConfig 
                                             cfg)
    {
        final SerializationRepositoryConfig.SerializerConfig serializerConfig = 
            cfg.getDefaultFaultSerializer();
        
        if (serializerConfig == null) {
            cat.error("Do not have default fault serializer");
            return;
        }
        
        try {
            final ClassSpace defaultFaultSerializerCS = ClassSpaceHelper.getClassSpace(
                serializerConfig.getClassSpace(),
                c.getReferenceLocation());

            defaultFaultSerializer = (FaultSerializer) defaultFaultSerializerCS.createInstance(FaultSerializer.class,
                                    serializerConfig.getClassName());

        } catch (Exception e) {
            cat.error("Can not create default fault serializer", e);
        }
        
        final SerializationRepositoryConfig.DeserializerConfig deserializerConfig = 
            cfg.getDefaultFaultDeserializer();
        
        if (deserializerConfig == null) {
            cat.error("Do not have default fault deserializer");
            return;
        }
        
        try {
            final ClassSpace defaultFaultDeserializerCS = ClassSpaceHelper.getClassSpace(
                deserializerConfig.getClassSpace(),
                c.getReferenceLocation());

            defaultFaultDeserializer = (FaultDeserializer) defaultFaultDeserializerCS.createInstance(FaultDeserializer.class,
                                    deserializerConfig.getClassName());

        } catch (Exception e) {
            cat.error("Can not create default fault deserializer", e);
        }

    }
    
    /**
     * Copies each default-serialization entry into the encoding map, where a null encoding URI is
     * the plain-XML default, then refreshes the two cached defaults. The map is not cleared first,
     * so entries from an earlier load stay unless overwritten.
     */
    private void loadDefaultSerialization(
            Configurable c, SerializationRepositoryConfig cfg) 
    {
        SerializationRepositoryConfig.DefaultSerialization[] defs = 
            cfg.getDefaultSerializations();
        
        if (defs != null) {
            for (int i = 0; i < defs.length; i++) {
                setDefaultEncoding(defs[i].getEncodingURI(), 
                        defs[i].getSerializationId());
            }
        } 
        
        // No defaults configured and no earlier setDefaultEncoding call leaves the map null;
        // creating it here lets the reads below and later lookups run.
        if (encodingToDefaultSerializationMap == null) {
            encodingToDefaultSerializationMap = new HashMap();
        }
        
        defaultXmlSerialization = 
            (String)encodingToDefaultSerializationMap.get(null);
        
        defaultSoapEncSerialization = 
            (String)encodingToDefaultSerializationMap.get(
                    "http://schemas.xmlsoap.org/soap/encoding/");
    }
    
    /**
     * Entries set here for the null key or the SOAP encoding URI after load do not reach the
     * cached fields, which only loadDefaultSerialization refreshes.
     */
    public void setDefaultEncoding(String encodingURI, String serializationID) {
        if (encodingToDefaultSerializationMap == null) {
            encodingToDefaultSerializationMap = new HashMap();
        }
        encodingToDefaultSerializationMap.put(encodingURI, serializationID);
    }
    
    /**
     * Builds a fresh faultMap from all top-level faultSerialization entries, each keyed by its
     * name. An entry's list includes instances pulled in through imports, and a failure anywhere
     * in it drops the whole entry with an error logged.
     */
    private void loadFaultSerializers(
            Configurable c, 
            SerializationRepositoryConfig cfg)
    {
        Configurator configurator = (Configurator) Context.getInstance(
            "org.garnetor.config.Configurator");

        Configurable[] faultSerializations = 
            configurator.getTopEntries("faultSerialization");

        faultMap = new HashMap(11);
        
        if (faultSerializations != null) {
            for (int faultConfigIndex = 0; 
                 faultConfigIndex < faultSerializations.length;
                 faultConfigIndex++) 
            {
                try {
                    List l = processFaultConfig(
                        faultSerializations[faultConfigIndex],
                        faultSerializations);
                    faultMap.put(
                        faultSerializations[faultConfigIndex].getName(),
                        l.toArray(new FaultInstance[0])); 
                } catch (Exception e) {
                    cat.error("Unable to initialize fault serialization " +
                              faultSerializations[faultConfigIndex].getName(),
                              e);
                }
            }
        }
    }
    
    /**
     * Builds one serialization from cfg, with its own name as the ID for mime types and schema
     * mappings, and puts it into the existing serializationMap; a failure is logged and leaves the
     * map unchanged.
     */
    private void loadSerializers(SerializationConfig cfg)
    {
        try {
            Configurator configurator = (Configurator) Context.getInstance(
                "org.garnetor.config.Configurator");
    
            Configurable[] serializations = configurator.getTopEntries("serialization");
            
            List serializationConfig = processSerializationConfig(
                configurator.getConfigurable(cfg),
                serializations, configurator, cfg.getName());
             
            SerializationInstance[] instances = 
                (SerializationInstance[])serializationConfig.toArray(
                    new SerializationInstance[0]);
             
            serializationMap.put(cfg.getName(), new SerializationCache(instances));
        } catch (Exception e) {
            cat.error("Unable to initialize serialization " + 
                cfg.getName(), e);
        }
    }

    /**
     * Replaces serializationMap with one SerializationCache per top-level serialization entry.
     * Each entry records schema mappings and mime types under its own name, and a failing entry is
     * logged and left out while the rest still load.
     */
    private void loadSerializers(
            Configurable c, 
            SerializationRepositoryConfig cfg) 
    {
        Configurator configurator = (Configurator) Context.getInstance(
            "org.garnetor.config.Configurator");

        Configurable[] serializations = 
            configurator.getTopEntries("serialization");

        serializationMap = new HashMap(11);
        if (serializations != null) {
            for (int configIndex = 0; 
                 configIndex < serializations.length;
                 configIndex++) 
            {
                try {
                    List serializationConfig = 
                        processSerializationConfig(
                            serializations[configIndex],
                            serializations, configurator, 
                            serializations[configIndex].getName());

                    SerializationInstance[] instances = 
                        (SerializationInstance[])serializationConfig.toArray(
                            new SerializationInstance[0]);

                    serializationMap.put(
                        serializations[configIndex].getName(), 
                        new SerializationCache(instances));
                } catch (Exception e) {
                    cat.error("Unable to initialize serialization " + 
                               serializations[configIndex].getName(), e);
                }
            }
        }
    }
       
    /**
     * Narrows the raw configurable but also passes it on, since instances resolve their class
     * spaces against its reference location.
     */
    private List processSerializationConfig(
            Configurable cfg, Configurable[] allConfigs, 
            Configurator configurator, String sid)
    throws MalformedURLException, IllegalAccessException, 
            InstantiationException, ClassNotFoundException
    {
        SerializationConfig config = (SerializationConfig)cfg.narrow(
                SerializationConfig.class);
        return processSerializationConfig(config, cfg, allConfigs, configurator, sid);
    }
    
    /**
     * Resolves an import by name among the top-level serialization entries. The sid stays that of
     * the importing serialization, so the imported entry's mime types and schema mappings are
     * recorded under the importer's ID. An unknown name throws and fails the importer.
     */
    private List processSerializationConfig(String name, 
                                            Configurable[] allConfigs,
                                            Configurator configurator, 
                                            String sid) 
        throws MalformedURLException, IllegalAccessException, 
               InstantiationException, ClassNotFoundException
    {
        for (int i = 0; i < allConfigs.length; i++) {
            if (name.equals(allConfigs[i].getName())) {
                return processSerializationConfig(
                    allConfigs[i], allConfigs, configurator, sid);
            }
        }
        
        throw new RuntimeException(
                "Undefined reference to serialization '" + name + "'");
    }
            
    /**
     * Collects imported instances first, then this entry's own instances, so imports precede them
     * in the list and in the chains built from it. A single instance that fails to build is logged
     * and skipped; the entry's schemas are then registered under sid.
     */
    private List processSerializationConfig(
            SerializationConfig cfg,
            Configurable plainConfigurable,
            Configurable[] allFaultConfigs,
            Configurator configurator,
            String sid)
                throws MalformedURLException, IllegalAccessException, 
                InstantiationException, ClassNotFoundException 
    {
        ArrayList ret = new ArrayList();

        SerializationConfig.ImportConfig[] imports = cfg.getImports();
        if (imports != null) {
            for (int i = 0; i < imports.length; i++) {
                ret.addAll(processSerializationConfig(imports[i].getRef(),
                                                    allFaultConfigs, 
                                                    configurator, sid));
            }
        }
        
        SerializationConfig.InstanceConfig[] instances = cfg.getInstances();
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                try {
                ret.add(processSerializationInstance(instances[i],
                                                     plainConfigurable, 
                                                     configurator,
                                                     sid));
                } catch (Exception e) {
                    cat.error("Exception during instantiating serializer " + 
                              cfg.getName(), e);
                }
            }
        }
        
        SchemaConfig[] schemas = cfg.getSchemas();
        
        // getSchemas is used without a null check, so the config must return an array, possibly
        // empty.
        for (int i = 0; i < schemas.length; i++) {
            processSchemaConfig(schemas[i], sid, true, configurator);
        }
        
        return ret;
    }
    
    /**
     * Records class space, class name and parent configuration for the serializer and deserializer
     * without loading them; SerializationInstance creates them on first use. Serialized classes
     * are loaded now, and each schema path contributes the type of its single element.
     */
    private SerializationInstance processSerializationInstance(
            SerializationConfig.InstanceConfig cfg, 
            Configurable configurable, Configurator configurator, String sid)
    throws MalformedURLException, IllegalAccessException, 
                                  InstantiationException, ClassNotFoundException {
        
        SerializationInstance inst = new SerializationInstance();
        
        SerializationConfig.SerializerConfig serializerCfg = cfg.getSerializer();
        
        if (serializerCfg != null) {
            final ClassSpace serializerCS;
            serializerCS = ClassSpaceHelper.getClassSpace(serializerCfg.getClassSpace(), configurable.getReferenceLocation());
            // The parent of the serializer's configurable is what the serializer's init receives
            // later in getSerializer.
            inst.serCfg = configurator.getConfigurable(serializerCfg).getParent();
            inst.serClassSpace = serializerCS;
            inst.serClassName = serializerCfg.getClassName();
        }

        SerializationConfig.DeserializerConfig deserializerCfg = cfg.getDeserializer();
        
        if (deserializerCfg != null) {
            final ClassSpace deserializerCS;
            
            deserializerCS = ClassSpaceHelper.getClassSpace(deserializerCfg.getClassSpace(), configurable.getReferenceLocation());

            inst.deserCfg = configurator.getConfigurable(deserializerCfg).getParent();
            inst.deserClassSpace = deserializerCS;
            inst.deserClassName = deserializerCfg.getClassName();
        }
        
        SerializationConfig.SerializedClassConfig[] serializedClassCfg = cfg.getSerializedClasses();
        
        if (serializedClassCfg != null) {
            inst.serializedClasses = new Class[serializedClassCfg.length];
            for (int i = 0; i < serializedClassCfg.length; i++) {

                final ClassSpace serializedClassCS = ClassSpaceHelper.getClassSpace(serializedClassCfg[i].getClassSpace(), configurable.getReferenceLocation());
                if (serializedClassCS == null) {
                    throw new RuntimeException("Class space " + 
                                               serializedClassCfg[i].getClassSpace() +
                                                " not found"); 
                }
                inst.serializedClasses[i] = serializedClassCS.getClass(Object.class,
                                                                               serializedClassCfg[i].getClassName());
            }
        } else {
            inst.serializedClasses = new Class[0];
        }
        
        SerializationConfig.SchemaPathConfig[] schemaPaths = cfg.getSchemaPaths();
        
        if (schemaPaths != null) {
            inst.typeQNames = new QName[schemaPaths.length];
            for (int i = 0; i < schemaPaths.length; i++) {
                SerializationConfig.ElementConfig[] elements = schemaPaths[i].getElements();
                // A path with no elements leaves a null slot in typeQNames, which
                // compareSerialization skips.
                if (elements != null && elements.length > 0) {
                    if (elements.length > 1) {
                        throw new RuntimeException(
                            "Paths longer than 1 element are not supported now");
                    }
                    
                    inst.typeQNames[i] = elements[0].getType();
                }
            }
        } else {
            inst.typeQNames = new QName[0];
        }
        
        String mimeType = cfg.getMimeType();
        // Every listed class name is mapped to mimeType and back under sid; with several classes,
        // the mime type ends up pointing at the last one.
        if (mimeType != null) {
            Map mimeTypeToClassName = (Map)sidToMimeTypeToClassName.get(sid);
            Map classNameToMimeType = (Map)sidToClassNameToMimeType.get(sid);
            
            if (mimeTypeToClassName == null) {
                mimeTypeToClassName = new HashMap();
                sidToMimeTypeToClassName.put(sid, mimeTypeToClassName);
            }
            
            if (classNameToMimeType == null) {
                classNameToMimeType = new HashMap();
                sidToClassNameToMimeType.put(sid, classNameToMimeType);
            }
            
            SerializationConfig.SerializedClassConfig[] classCfg =
                cfg.getSerializedClasses();
            if (classCfg != null) {
                for (int i = 0; i < classCfg.length; i++) {
                    String className = classCfg[i].getClassName();
                    mimeTypeToClassName.put(mimeType, className);
                    classNameToMimeType.put(className, mimeType);
                }
            }
        }
        
        // Registered so the instance gets a $i name and can appear in name listings and be added
        // to or removed from other serializations by name.
        registerSerializationInstance(inst);
        return inst;
    }
    
    /**
     * Resolves a fault import by name among the top-level faultSerialization entries; an unknown
     * name throws and fails the importing entry.
     */
    private List processFaultConfig(String name, Configurable[] faultConfigs)
    throws MalformedURLException, IllegalAccessException, 
                   InstantiationException, ClassNotFoundException 
    {
        for (int i = 0; i < faultConfigs.length; i++) {
            if (name.equals(faultConfigs[i].getName())) {
                return processFaultConfig(faultConfigs[i], faultConfigs);
            }
        }
        
        throw new RuntimeException(
                "Undefined reference to faults '" + name + "'");
    }        
    
    private List processFaultConfig(Configurable cfg, Configurable[] allFaultConfigs) 
       throws MalformedURLException, 
              IllegalAccessException, 
              InstantiationException, 
              ClassNotFoundException 
    {             
        FaultSerializationConfig config = (FaultSerializationConfig)cfg.narrow(FaultSerializationConfig.class);
        return processFaultConfig(config, cfg, allFaultConfigs);
    }
    
    /**
     * Own instances first, then imports, the reverse of processSerializationConfig, so a fault
     * serialization's own instances are tried before imported ones by the first-match lookups.
     */
    private List processFaultConfig(FaultSerializationConfig cfg,
                                    Configurable plainConfigurable,
                                    Configurable[] allFaultConfigs)
    throws MalformedURLException, IllegalAccessException, 
    InstantiationException, ClassNotFoundException 
    {
        final ArrayList ret = new ArrayList();

        final FaultSerializationConfig.InstanceConfig[] instances = cfg.getInstances();
        if (instances != null) {
            for (int i = 0; i < instances.length; i++) {
                // No per-instance catch here: one failing instance aborts the whole fault
                // serialization in loadFaultSerializers.
                ret.add(processFaultInstance(instances[i], 
                                               plainConfigurable));
            }
        }

        final FaultSerializationConfig.ImportConfig[] imports = cfg.getImports();
        if (imports != null) {
            for (int i = 0; i < imports.length; i++) {
                ret.addAll(processFaultConfig(imports[i].getRef(),
                                              allFaultConfigs));
            }
        }
         
        return ret;
    }
    
    /**
     * Unlike serialization instances, the fault serializer and deserializer are created
     * immediately, and the exception classes the serializer handles are loaded now. A side left
     * unconfigured keeps null fields, which the lookups treat as not matching on that side.
     */
    private FaultInstance processFaultInstance(FaultSerializationConfig.InstanceConfig cfg, 
                                              Configurable configurable)
    throws MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException {

        FaultSerializationConfig.SerializerConfig serializerCfg = cfg.getSerializer();
        FaultSerializationConfig.DeserializerConfig deserializerCfg = cfg.getDeserializer();        
        FaultInstance inst = new FaultInstance();
        
        if (serializerCfg != null) {
            final ClassSpace serializerCS = ClassSpaceHelper.getClassSpace(serializerCfg.getClassSpace(), configurable.getReferenceLocation());

            inst.serializer = (FaultSerializer)serializerCS.createInstance(
                                FaultSerializer.class,
                            serializerCfg.getClassName());        

            FaultSerializationConfig.ExceptionConfig[] exceptions = serializerCfg.getExceptions();
            // Without an exceptions list, throwables stays null and getFaultSerializerInstance
            // never picks this instance.
            if (exceptions != null) {
                inst.throwables = new Class[exceptions.length];
                for (int i = 0; i < exceptions.length; i++) {
                    final ClassSpace ecs = ClassSpaceHelper.getClassSpace(exceptions[i].getClassSpace(), configurable.getReferenceLocation());
                    inst.throwables[i] = ecs.getClass(Throwable.class, exceptions[i].getClassName());
                }
            }
        }        
        
        if (deserializerCfg != null) {
            final ClassSpace deserializerCS= ClassSpaceHelper.getClassSpace(deserializerCfg.getClassSpace(), configurable.getReferenceLocation());
            
            inst.deserializer = (FaultDeserializer)deserializerCS.createInstance(
                                FaultDeserializer.class,
                            deserializerCfg.getClassName());
            
            // Without a faults list, faults stays null and the deserializer lookups never pick
            // this instance.
            FaultSerializationConfig.FaultConfig[] flts = deserializerCfg.getFaults();
            if (flts != null) {
                inst.faults = new FaultConfig[flts.length];
                for (int i = 0; i < flts.length; i++) {
                    inst.faults[i] = new FaultConfig(flts[i]);
                }
            }   
        }
        
        return inst;
    }

    /**
     * A trailing * makes the rest of the pattern a prefix; otherwise the strings must be equal.
     * Examples: urn:demo:* matches urn:demo:faults, * alone matches any string, and urn:demo fails
     * against urn:demo:faults. A value shorter than the prefix fails.
     */
    private boolean testAsterixString(String pattern, String value) {
        
        if (pattern.endsWith("*")) {
            if (!pattern.regionMatches(0, value, 0, pattern.length()-1)) {
                return false;
            }
        } else {
            if (!pattern.equals(value)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * A null configured code matches every fault. The namespace is tested first and the local part
     * only when the namespace is non-null, both with the trailing-* rule, so namespace * with
     * local part * accepts any code.
     */
    private boolean testFaultCode(QName confFaultCode, QName messageFaultCode) {
        if (confFaultCode == null) {
            return true;
        }
        String nsUri = confFaultCode.getNamespaceURI();
        
        if (nsUri != null) {
            if (!testAsterixString(nsUri, messageFaultCode.getNamespaceURI())) {
                return false;
            }
            String localPart = confFaultCode.getLocalPart();
            if (localPart != null) {
                if (!testAsterixString(localPart, messageFaultCode.getLocalPart())) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * A configured actor needs an exact, case-sensitive match, so a fault without an actor fails
     * it. With no configured actor, any actor passes.
     */
    private boolean testFaultActor(String confFaultActor, String messageFaultActor) {
        if (confFaultActor != null) {
            if (messageFaultActor != null) {
                return confFaultActor.equals(messageFaultActor);
            } else {
                return false;
            }
        }        
        return true;
    }
    
    /**
     * A null configured element matches any fault. Otherwise the fault must have a first detail
     * element whose namespace passes the trailing-* rule, with the local part checked the same way
     * when the configured namespace is non-null.
     */
    private boolean testFirstDetailElement(QName confFirstDetailElement, 
                                           QName firtDetail) 
    {
        if (confFirstDetailElement == null) {
            return true;
        }
        
        if (firtDetail == null) {
            return false;
        }
        
        String localName = firtDetail.getLocalPart();
        String namespace = firtDetail.getNamespaceURI();
        
        if (confFirstDetailElement.getNamespaceURI() != null) {
            if (!testAsterixString(
                    confFirstDetailElement.getNamespaceURI(), namespace)) 
            {
                return false;
            }
            
            if (confFirstDetailElement.getLocalPart() != null) {
                if (!testAsterixString(
                        confFirstDetailElement.getLocalPart(), localName)) {
                    return false;
                }
            }
        }
        return true;
    }
   
    
    /**
     * Replaces the mapping, location and mime tables with empty maps, then fills the mapping and
     * location tables from every top-level schemaRepository entry under the null ID, the layer
     * getNamespaceLocationMap starts from.
     */
    private void initializeMappingTables() {
        progLangToSIDToTypeToProgLangMapping = new HashMap();
        progLangToSIDToProgLangToTypeMapping = new HashMap();
        sidToNamespaceURIToLocation = new HashMap();
        sidToMimeTypeToClassName = new HashMap();
        sidToClassNameToMimeType = new HashMap();
        
		Configurator configurator = (Configurator) Context.getInstance(
            "org.garnetor.config.Configurator");

        Configurable[] knownSchemas = 
            configurator.getTopEntries("schemaRepository");
        if (knownSchemas == null || knownSchemas.length == 0) {
            return;
        }
        
        for (int schemaRepositoryIndex = 0; 
             schemaRepositoryIndex < knownSchemas.length;
             schemaRepositoryIndex++) {
            processSchemaRepositoryConfig(
                knownSchemas[schemaRepositoryIndex], true, configurator);
        }
    }
    
    /**
     * Adds schema repository to the repository.
     * @param configurable The configurable object.
     */
    public void addSchemaRepository(Configurable configurable) {
        // Adds one repository's schemas under the null ID; existing mappings for the same language
        // type name or QName are kept, because processSchemaConfig only adds missing keys.
        processSchemaRepositoryConfig(configurable, true, 
                (Configurator) Context.getInstance(
            "org.garnetor.config.Configurator"));
    }
    
    /**
     * Removes schema repository from the repository.
     * @param name The name of schema repository.
     */
    public void removeSchemaRepository(String name) {
        // Looks the repository up by name in the configurator and removes the type mappings its
        // schemas define from the null ID.
        Configurator configurator = 
                (Configurator) Context.getInstance(
                    "org.garnetor.config.Configurator");
        
        Configurable configurable = 
            configurator.getConfigurable("schemaRepository", name);
        processSchemaRepositoryConfig(configurable, false, configurator);
        
    }
    
    private void processSchemaRepositoryConfig(
            Configurable configurable, boolean adding, 
            Configurator configurator) 
    {
        SchemaRepositoryConfig schemaRepositoryConfig = 
                (SchemaRepositoryConfig)configurable.narrow(
                        SchemaRepositoryConfig.class);

        // getSchemas is used without a null check, so a repository config must return an array,
        // possibly empty.
        SchemaConfig[] schemas = schemaRepositoryConfig.getSchemas();
        
        for (int i = 0; i < schemas.length; i++) {
            processSchemaConfig(schemas[i], null, adding, configurator);
        }
    }

    
    /**
     * Registers one schema under sid: its location, made absolute against the configurable's
     * reference location, and per language its type mappings in both directions. When adding, the
     * first mapping for a key wins; when removing, both keys are deleted.
     */
    private void processSchemaConfig(
            SchemaConfig schema, String sid, 
            boolean adding, Configurator configurator)
    {
        String namespaceURI = schema.getNamespaceURI();
        
        String locationURL;        
        try {
            locationURL = schema.getLocationURL();
            String configurableLocation = 
             configurator.getConfigurable(schema).getReferenceLocation() + "/";
            // A schema without a location still contributes its type mappings below; only the
            // location table skips it.
            if(locationURL != null){
                locationURL = new Endpoint(new Endpoint(configurableLocation), locationURL)
                    .toExternalForm();
            }
        } catch (MalformedURLException e) {
            // Rethrown unchecked so the error can leave through callers that declare no checked
            // exceptions.
            throw new RuntimeWrappedException(e);
        }
        
        if(locationURL != null){
            Map namespaceURIToLocation = (Map)sidToNamespaceURIToLocation.get(sid);
        
            if (namespaceURIToLocation == null) {
                namespaceURIToLocation = new HashMap();
                sidToNamespaceURIToLocation.put(sid, namespaceURIToLocation);
            }
            
            namespaceURIToLocation.put(namespaceURI, locationURL);
        }
        
        SchemaMappingConfig[] languageMappings = schema.getMappings();
        if (languageMappings != null) {
            for (int languageIndex = 0;
                 languageIndex < languageMappings.length;
                 languageIndex++) 
            {
                String language = languageMappings[languageIndex].getLanguage();
                Map sidToProgLangToType = 
                    (Map)progLangToSIDToProgLangToTypeMapping.get(language);                
                if (sidToProgLangToType == null) {
                    sidToProgLangToType = new HashMap(5);
                    progLangToSIDToProgLangToTypeMapping.put(language, 
                                                             sidToProgLangToType);
                }
                
                Map sidToTypeToProgLang = 
                    (Map)progLangToSIDToTypeToProgLangMapping.get(language);                
                if (sidToTypeToProgLang == null) {
                    sidToTypeToProgLang = new HashMap(5);
                    progLangToSIDToTypeToProgLangMapping.put(language, 
                                                             sidToTypeToProgLang);
                }
                
                TypeMappingConfig[] typeMappings = 
                    languageMappings[languageIndex].getTypeMappings();
                
                // An empty mapping list creates no per-ID maps, though the per-language maps above
                // are still created.
                if (typeMappings.length > 0) {
                    Map progLangToType = 
                        (Map)sidToProgLangToType.get(sid);
                    if ((progLangToType == null) && adding) {
                        progLangToType = new HashMap(11);
                        sidToProgLangToType.put(sid, progLangToType);
                    } 
                    
                    Map typeToProgLang = 
                        (Map)sidToTypeToProgLang.get(sid);
                    if ((typeToProgLang == null) && adding) {
                        typeToProgLang = new HashMap(11);
                        sidToTypeToProgLang.put(sid, typeToProgLang);
                    }
                    
                    
                    for (int typeIndex = 0; 
                         typeIndex < typeMappings.length; typeIndex++) {
                        String name = typeMappings[typeIndex].getName();
                        String mapsTo = typeMappings[typeIndex].getMapsTo();
                        
                        QName typeqname = new QName(namespaceURI, name);
                        if (adding) {
                            // containsKey keeps the first registration. Example: if schema types
                            // {ns}A and {ns}B both map to x.Str, x.Str keeps {ns}A while both
                            // QNames map back to x.Str. setTypeMapping, by contrast, overwrites.
                            if (!progLangToType.containsKey(mapsTo)) {
                                progLangToType.put(mapsTo, typeqname);
                            }
                        } else {
                            progLangToType.remove(mapsTo);
                        }
                        if (adding) {
                            if(!typeToProgLang.containsKey(typeqname)){
                                typeToProgLang.put(typeqname, mapsTo);
                            }
                        } else {
                            typeToProgLang.remove(typeqname);
                        }
                        
                    }
                    
                }
            }
        }
    }

    /**
     * Resolves the ID with true, as every mutator does, creates the per-ID location map on first
     * use and overwrites any earlier location for the namespace.
     */
    public synchronized void setSchemaLocation(String serializationID,
                                               String nsURI,
                                               String schemaLocationURL)
    {
        serializationID = COW.resolveID(serializationID, true);        
        Map nsURIToLocMap = 
            (Map)sidToNamespaceURIToLocation.get(serializationID);
        if(nsURIToLocMap == null){
            nsURIToLocMap = new HashMap();
            sidToNamespaceURIToLocation.put(serializationID, nsURIToLocMap);
        }
        nsURIToLocMap.put(nsURI, schemaLocationURL);
    }
    
    /**
     * Writes both directions unconditionally, overriding mappings from configuration, and creates
     * any missing per-language and per-ID maps on the way.
     */
    public synchronized void setTypeMapping(String serializationID, 
                                            String language, 
                                            QName schemaTypeName, 
                                            String progLangTypeName) 
    {
        serializationID = COW.resolveID(serializationID, true);        
        
        Map sidToProgLangToTypeMapping = (Map)progLangToSIDToProgLangToTypeMapping.get(language);
        if (sidToProgLangToTypeMapping == null) {
            sidToProgLangToTypeMapping = new HashMap();
            progLangToSIDToProgLangToTypeMapping.put(language, sidToProgLangToTypeMapping);
        }
        
        Map progLangToTypeMapping = (Map)sidToProgLangToTypeMapping.get(serializationID);
        if (progLangToTypeMapping == null) {
            progLangToTypeMapping = new HashMap();
            sidToProgLangToTypeMapping.put(serializationID, progLangToTypeMapping);
        }
        
	 	Map sidToTypeToProgLangMapping = (Map)progLangToSIDToTypeToProgLangMapping.get(language);
        if (sidToTypeToProgLangMapping == null) {
            sidToTypeToProgLangMapping = new HashMap();
            progLangToSIDToTypeToProgLangMapping.put(language, sidToTypeToProgLangMapping);
        }

        Map typeToProgLangMapping = (Map)sidToTypeToProgLangMapping.get(serializationID);
        if (typeToProgLangMapping == null) {
            typeToProgLangMapping = new HashMap();
            sidToTypeToProgLangMapping.put(serializationID, typeToProgLangMapping);
        }
		
        progLangToTypeMapping.put(progLangTypeName, schemaTypeName);  
        typeToProgLangMapping.put(schemaTypeName, progLangTypeName); 
    }
    
    /**
     * Returns the stored map itself, or null when the language or ID has no mappings; changes made
     * through it are changes to the repository.
     */
    public synchronized Map getProgLangToSchemaMappingTable(String serializationID,
                                                            String language) 
    {
        serializationID = COW.resolveID(serializationID, false);
        
        Map sidToProgLangToTypeMapping = (Map)progLangToSIDToProgLangToTypeMapping.get(language);
        if (sidToProgLangToTypeMapping == null) {
            return null;
        }
        
        return (Map)sidToProgLangToTypeMapping.get(serializationID);
    }
    
    /**
     * Reverse-direction counterpart of getProgLangToSchemaMappingTable, with the same null results
     * and the same shared map.
     */
    public synchronized Map getSchemaToProgLangMappingTable(String serializationID, 
                                                            String language)
    {
        serializationID = COW.resolveID(serializationID, false);
        Map sidToTypeToProgLangMapping = (Map)progLangToSIDToTypeToProgLangMapping.get(language);
        if (sidToTypeToProgLangMapping == null) {
            return null;
        }
        return (Map)sidToTypeToProgLangMapping.get(serializationID);
    }
    
    /**
     * Wraps an already created serializer as an entry restricted by schema type. Setting
     * serClassName makes listings and compareSerialization count it as a serializer; the returned
     * name is what addSerializer takes.
     */
    public String registerSerializer(Serializer instance, QName type) {
        SerializationInstance inst = new SerializationInstance();
        inst.serializer = instance;
        inst.serClassName = instance.getClass().getName();
        inst.typeQNames = new QName[] { type };
        return registerSerializationInstance(inst);
    }
    
    /**
     * Same as the QName form but restricts the entry by Java class instead of schema type.
     */
    public String registerSerializer(Serializer instance, Class javaType) {    
        SerializationInstance inst = new SerializationInstance();
        inst.serializer = instance;
        inst.serClassName = instance.getClass().getName();
        inst.serializedClasses = new Class[] { javaType };
        return registerSerializationInstance(inst);
    }
    
    /**
     * Only forgets the name; the instance stays in any serialization it was already added to.
     */
    public void unregisterSerializer(String name) {
        unregisterSerializationInstance(name);        
    }        
    
    /**
     * Deserializer counterpart of registerSerializer; deserClassName marks the entry as a
     * deserializer for matching and listings.
     */
    public String registerDeserializer(Deserializer instance, QName type) {
        SerializationInstance inst = new SerializationInstance();
        inst.deserializer = instance;
        inst.deserClassName = instance.getClass().getName();
        inst.typeQNames = new QName[] { type };
        return registerSerializationInstance(inst);
    }
    
    public void unregisterDeserializer(String name) {
        unregisterSerializationInstance(name);        
    }        
    
    /**
     * Takes the next $i name from the shared counter, bumped under a lock on the prefix, and
     * records the instance in both name maps.
     */
    private String registerSerializationInstance(SerializationInstance inst) {
        String name;
        synchronized (INSTANCE_NAME_PREFIX) {
            name = INSTANCE_NAME_PREFIX + instanceCount++;
        }
        nameToInstanceMap.put(name, inst);
        instanceToNameMap.put(inst, name);
        return name;
    }
    
    /**
     * An unknown name removes nothing: the first remove returns null, and the reverse map holds no
     * null key to remove.
     */
    private void unregisterSerializationInstance(String name) {
        Object oldInst = nameToInstanceMap.remove(name);
        instanceToNameMap.remove(oldInst);
    }
    
    /**
     * The instance must be a FaultSerializer or the cast throws ClassCastException; exceptions
     * becomes the throwables list matched by getFaultSerializerInstance.
     */
    public String registerFaultSerializer(Serializer instance, Class[] exceptions) {
        FaultInstance inst = new FaultInstance();
        inst.serializer = (FaultSerializer)instance;
        inst.throwables = exceptions;
        return registerFaultInstance(inst);        
    }
    
    public void unregisterFaultSerializer(String name) {
        unregisterFaultInstance(name);
    }        
    
    /**
     * Builds a single match condition from the arguments; a null argument acts as a wildcard in
     * the matching tests.
     */
    public String registerFaultDeserializer(Deserializer instance, 
                                            QName faultCode, String faultActor, 
                                            QName firstDetailElement) 
    {
        FaultInstance inst = new FaultInstance();
        inst.deserializer = (FaultDeserializer)instance;
        inst.faults = new FaultConfig[] {
            new FaultConfig(faultCode, faultActor, firstDetailElement)
        };
        return registerFaultInstance(inst);        
    }
    
    public void unregisterFaultDeserializer(String name) {
        unregisterFaultInstance(name);
    }        

    /**
     * Uses the same $i counter as serialization instances, so a name is never given to both kinds.
     */
    private String registerFaultInstance(FaultInstance inst) {
        String name;
        synchronized (INSTANCE_NAME_PREFIX) {
            name = INSTANCE_NAME_PREFIX + instanceCount++;
        }
        nameToFaultInstanceMap.put(name, inst);
        faultInstanceToNameMap.put(inst, name);
        return name;
    }
    
    private void unregisterFaultInstance(String name) {
        Object oldInst = nameToFaultInstanceMap.remove(name);
        faultInstanceToNameMap.remove(oldInst);
    }
    
    /**
     * Appends the named instance through setSerializations, which also drops both memo maps so
     * later chains see the new entry. The serialization and the registered name must both exist,
     * or IllegalArgumentException is thrown.
     */
    public synchronized void addSerializer(String serID, String name) {
        
        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            SerializationInstance added = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (added == null) {
                throw new IllegalArgumentException("No such serializer");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length+1];
            System.arraycopy(serializations, 0, newSers, 0, serializations.length);
            newSers[serializations.length] = added;
            cache.setSerializations(newSers);
        }
    }
    
    /**
     * position counts only entries that carry a serializer; the loop pushes it past
     * deserializer-only entries up to it. Example: list [D1, S1, D2] with position 1: D1 moves it
     * to 2, S1 leaves it, D2 moves it to 3, so the new entry goes after S1 and D2 at the end.
     */
    public synchronized void addSerializer(String serID, String name, int position) {
        
        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            for (int i = 0; i < serializations.length && i <= position; i++) {
                if (serializations[i].serClassName == null) {
                    position++;
                }
            }
            // A negative position skips the loop above and fails here; otherwise only a shifted
            // position beyond the array length fails.
            if (position < 0 || position > serializations.length) {
                throw new IllegalArgumentException("Position out of bounds");
            }
            SerializationInstance added = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (added == null) {
                throw new IllegalArgumentException("No such serializer");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length+1];
            if (position > 0) {
                System.arraycopy(serializations, 0, newSers, 0, position);
            }
            if (position < serializations.length) {
                System.arraycopy(serializations, position, newSers, position+1, serializations.length-position);
            }
            newSers[position] = added;
            cache.setSerializations( newSers);
        }
    }
    
    /**
     * Finds the instance by identity and rebuilds the array without its first occurrence. The
     * entry is removed whole, so if it also carries a deserializer it disappears from deserializer
     * chains as well.
     */
    public synchronized void removeSerializer(String serID, String name) {
        
        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            SerializationInstance removed = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (removed == null) {
                throw new IllegalArgumentException("No such serializer");
            }
            int position = 0;
            while (position < serializations.length && serializations[position] != removed) {
                position++;
            }
            if (position == serializations.length) {
                throw new IllegalArgumentException(
                        "No such serializer in the serialization");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length-1];
            if (position > 0) {
                System.arraycopy(serializations, 0, newSers, 0, position);
            }
            if (position < (serializations.length-1)) {
                System.arraycopy(serializations, position+1, newSers, position, serializations.length-position-1);
            }
            cache.setSerializations(newSers);
        }
    }
    
    /**
     * Counts entries that carry a serializer, then fills their names in list order, stopping once
     * all are placed. An unknown ID throws.
     */
    public String[] getSerializers(String serID) {

        serID = COW.resolveID(serID, false);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            int len = 0;
            for (int i = 0; i < serializations.length; i++) {
                if (serializations[i].serClassName != null) {
                    len++;
                }
            }
            String[] retval = new String[len];
            for (int i = 0, pos = 0; pos < len; i++) {
                if (serializations[i].serClassName != null) {
                    retval[pos++] = (String)instanceToNameMap.get(serializations[i]);
                }
            }
            return retval;
        }
    }
    
    /**
     * Unlike getSerializers, an unknown ID gives an empty array instead of an exception. Listing
     * forces creation of every serializer not yet built, so a creation failure surfaces here.
     */
    public Serializer[] getSerializerInstances(String serID) {

        serID = COW.resolveID(serID, false);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            return new Serializer[0];
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            int len = 0;
            for (int i = 0; i < serializations.length; i++) {
                if (serializations[i].serClassName != null) {
                    len++;
                }
            }
            Serializer[] retval = new Serializer[len];
            for (int i = 0, pos = 0; pos < len; i++) {
                if (serializations[i].serClassName != null) {
                    retval[pos++] = serializations[i].getSerializer();
                }
            }
            return retval;
        }
    }
    
    /**
     * Deserializer counterpart of addSerializer; the same instance list holds both kinds, and the
     * memo reset covers both.
     */
    public synchronized void addDeserializer(String serID, String name) {
        
        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            SerializationInstance added = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (added == null) {
                throw new IllegalArgumentException("No such deserializer");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length+1];
            System.arraycopy(serializations, 0, newSers, 0, serializations.length);
            newSers[serializations.length] = added;
            cache.setSerializations(newSers);
        }
    }
    
    /**
     * Same shifting rule as the positional addSerializer, but position counts only entries that
     * carry a deserializer.
     */
    public synchronized void addDeserializer(String serID, String name, int position) {

        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            for (int i = 0; i < serializations.length && i <= position; i++) {
                if (serializations[i].deserClassName == null) {
                    position++;
                }
            }
            if (position < 0 || position > serializations.length) {
                throw new IllegalArgumentException("Position out of bounds");
            }
            SerializationInstance added = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (added == null) {
                throw new IllegalArgumentException("No such deserializer");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length+1];
            if (position > 0) {
                System.arraycopy(serializations, 0, newSers, 0, position);
            }
            if (position < serializations.length) {
                System.arraycopy(serializations, position, newSers, position+1, serializations.length-position);
            }
            newSers[position] = added;
            cache.setSerializations(newSers);
        }
    }
    
    /**
     * Identity search and whole-entry removal as in removeSerializer, so a removed entry that also
     * carries a serializer leaves serializer chains too.
     */
    public synchronized void removeDeserializer(String serID, String name) {
        
        serID = COW.resolveID(serID, true);
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            SerializationInstance removed = 
                (SerializationInstance)nameToInstanceMap.get(name);
            if (removed == null) {
                throw new IllegalArgumentException("No such deserializer");
            }
            int position = 0;
            while (position < serializations.length && serializations[position] != removed) {
                position++;
            }
            if (position == serializations.length) {
                throw new IllegalArgumentException(
                        "No such deserializer in the serialization");
            }
            SerializationInstance[] newSers = new SerializationInstance[serializations.length-1];
            if (position > 0) {
                System.arraycopy(serializations, 0, newSers, 0, position);
            }
            if (position < (serializations.length-1)) {
                System.arraycopy(serializations, position+1, newSers, position, serializations.length-position-1);
            }
            cache.setSerializations(newSers);
        }
    }
    
    /**
     * Lists names of entries that carry a deserializer, in list order; an unknown ID throws.
     */
    public String[] getDeserializers(String serID) {
        
        serID = COW.resolveID(serID, false);
        
        SerializationCache cache = (SerializationCache)serializationMap.get(serID);
        if (cache == null) {
            throw new IllegalArgumentException("No such serialization");
        }
        synchronized (cache) {
            SerializationInstance[] serializations = cache.getSerializations();
            int len = 0;
            for (int i = 0; i < serializations.length; i++) {
                if (serializations[i].deserClassName != null) {
                    len++;
                }
            }
            String[] retval = new String[len];
            for (int i = 0, pos = 0; pos < len; i++) {
                if (serializations[i].deserClassName != null) {
                    retval[pos++] = (String)instanceToNameMap.get(serializations[i]);
                }
            }
            return retval;
        }
    }
    
    /**
     * Puts a new, longer array under the ID instead of editing the old one, so a lookup already
     * iterating the old array finishes on it unchanged.
     */
    public synchronized void addFaultSerializer(String fserID, String name) {

        fserID = FCOW.resolveID(fserID, true);
        

        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException("No such fault serialization");
        }
        
        FaultInstance added = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        
        if (added == null) {
            throw new IllegalArgumentException("No such fault serializer");
        }
        FaultInstance[] newSers = new FaultInstance[serializations.length+1];
        System.arraycopy(serializations, 0, newSers, 0, serializations.length);
        newSers[serializations.length] = added;
        faultMap.put(fserID, newSers);
    }
    
    /**
     * position counts only entries that carry a fault serializer; deserializer-only entries up to
     * it push it along, as in the positional addSerializer.
     */
    public synchronized void addFaultSerializer(
            String fserID, String name, int position)
    {
        fserID = FCOW.resolveID(fserID, true);
        

        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException("No such fault serialization");
        }
        
        for (int i = 0; i < serializations.length && i <= position; i++) {
            if (serializations[i].serializer == null) {
                position++;
            }
        }
        
        if (position < 0 || position > serializations.length) {
            throw new IllegalArgumentException("Position out of bounds");
        }
        
        FaultInstance added = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        
        if (added == null) {
            throw new IllegalArgumentException("No such fault serializer");
        }
        FaultInstance[] newSers = new FaultInstance[serializations.length+1];
        
        if (position > 0) {
            System.arraycopy(serializations, 0, newSers, 0, position);
        }

        if (position < serializations.length) {
            System.arraycopy(
                    serializations, position, newSers, position+1, 
                    serializations.length-position);
        }
        
        newSers[position] = added;
        faultMap.put(fserID, newSers);
    }
    
    /**
     * Identity search; the new, shorter array replaces the old one under the ID, leaving arrays
     * already handed to lookups untouched.
     */
    public synchronized void removeFaultSerializer(String fserID, String name) {
        
        fserID = FCOW.resolveID(fserID, true);
       
        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException(
                    "No such fault serialization");
        }
        FaultInstance removed = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        if (removed == null) {
            throw new IllegalArgumentException("No such fault serializer");
        }
        int position = 0;
        while (position < serializations.length 
            && serializations[position] != removed) 
        {
                position++;
        }
        if (position == serializations.length) {
            throw new IllegalArgumentException(
                    "No such fault serializer in the fault serialization"); 
        }
        FaultInstance[] newSers = 
                new FaultInstance[serializations.length-1];
        
        if (position > 0) {
            System.arraycopy(serializations, 0, newSers, 0, position);
        }
        
        if (position < (serializations.length-1)) {
            System.arraycopy(serializations, position+1, 
                    newSers, position, serializations.length-position-1);
        }
        faultMap.put(fserID, newSers);
    }
    
    /**
     * An unknown ID gives the empty array. Names come from faultInstanceToNameMap, which only
     * registerFaultSerializer and registerFaultDeserializer fill.
     */
    public String[] getFaultSerializers(String fserID) {
        
         fserID = FCOW.resolveID(fserID, false);
        
        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            return EMPTY_STRING_ARRAY;
        }
        int len = 0;
        for (int i = 0; i < serializations.length; i++) {
            if (serializations[i].serializer != null) {
                len++;
            }
        }
        String[] retval = new String[len];
        for (int i = 0, pos = 0; pos < len; i++) {
            if (serializations[i].serializer != null) {
                retval[pos++] = 
                    (String)faultInstanceToNameMap.get(serializations[i]);
            }
        }
        return retval;
    }
    
    /**
     * Deserializer-side counterpart of addFaultSerializer, appending and replacing the array under
     * the ID.
     */
    public synchronized void addFaultDeserializer(
            String fserID, String name)
    {
        fserID= FCOW.resolveID(fserID, true);
        
        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException("No such fault serialization");
        }
        
        FaultInstance added = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        
        if (added == null) {
            throw new IllegalArgumentException("No such fault deserializer");
        }
        
        FaultInstance[] newSers = new FaultInstance[serializations.length+1];
        System.arraycopy(serializations, 0, newSers, 0, serializations.length);
        newSers[serializations.length] = added;
        faultMap.put(fserID, newSers);
    }
    
    /**
     * position counts only entries that carry a fault deserializer, shifted past serializer-only
     * entries up to it.
     */
    public synchronized void addFaultDeserializer(
            String fserID, String name, int position)
    {

        fserID = FCOW.resolveID(fserID, true);

        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException("No such fault serialization");
        }
        
        for (int i = 0; i < serializations.length && i <= position; i++) {
            if (serializations[i].deserializer == null) {
                position++;
            }
        }
        if (position < 0 || position > serializations.length) {
            throw new IllegalArgumentException("Position out of bounds");
        }
        FaultInstance added = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        if (added == null) {
            throw new IllegalArgumentException("No such fault deserializer");
        }
        FaultInstance[] newSers = new FaultInstance[serializations.length+1];
        if (position > 0) {
            System.arraycopy(serializations, 0, newSers, 0, position);
        }
        if (position < serializations.length) {
            System.arraycopy(serializations, position, newSers, position+1, serializations.length-position);
        }
        newSers[position] = added;
        faultMap.put(fserID, newSers);
    }
    
    /**
     * Same removal as removeFaultSerializer; the whole FaultInstance leaves, including any
     * serializer side.
     */
    public synchronized void removeFaultDeserializer(
            String fserID, String name) {

        fserID = FCOW.resolveID(fserID, true);
        
        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            throw new IllegalArgumentException(
                    "No such fault serialization");
        }
        
        FaultInstance removed = 
            (FaultInstance)nameToFaultInstanceMap.get(name);
        if (removed == null) {
            throw new IllegalArgumentException("No such fault deserializer");
        }
        int position = 0;
        while (position < serializations.length 
            && serializations[position] != removed) 
        {
                position++;
        }
        if (position == serializations.length) {
            throw new IllegalArgumentException(
                "No such fault deserializer in the fault serialization");
        }
        FaultInstance[] newSers = 
            new FaultInstance[serializations.length-1];
        if (position > 0) {
            System.arraycopy(serializations, 0, newSers, 0, position);
        }
        if (position < (serializations.length-1)) {
            System.arraycopy(serializations, position+1, 
                     newSers, position, serializations.length-position-1);
        }
        faultMap.put(fserID, newSers);
    }
    
    /**
     * Lists names of entries that carry a fault deserializer, in order; an unknown ID gives the
     * empty array.
     */
    public String[] getFaultDeserializers(String fserID) {
        
        fserID = FCOW.resolveID(fserID, false);
       
        FaultInstance[] serializations = (FaultInstance[])faultMap.get(fserID);
        if (serializations == null) {
            return EMPTY_STRING_ARRAY;
        }
        int len = 0;
        for (int i = 0; i < serializations.length; i++) {
            if (serializations[i].deserializer != null) {
                len++;
            }
        }
        String[] retval = new String[len];
        for (int i = 0, pos = 0; pos < len; i++) {
            if (serializations[i].deserializer != null) {
                retval[pos++] = 
                    (String)faultInstanceToNameMap.get(serializations[i]);
            }
        }
        return retval;
    }
    
    /**
     * Creates an empty serialization under a generated $s name, to be filled with addSerializer
     * and addDeserializer.
     */
    public String createSerialization() 
    {
        String name;
        synchronized(SER_NAME_PREFIX) {
            name = SER_NAME_PREFIX + serCount++;
        }
        createSerialization(name);
        return name;
    }
    
    /**
     * Also called by the copying handler when an ID is copied from a null original.
     */
    private void createSerialization(String name) {
        serializationMap.put(name, 
                new SerializationCache(new SerializationInstance[0]));
    }
      
    
    /**
     * Shares the $s counter with createSerialization, so a generated name is used by only one of
     * the two kinds.
     */
    public String createFaultSerialization() {
        String name;
        synchronized(SER_NAME_PREFIX) {
            name = SER_NAME_PREFIX + serCount++;
        }
        createFaultSerialization(name);
        return name;
    }
    
    private void createFaultSerialization(String name) {
        faultMap.put(name, new FaultInstance[0]);
    }

    /**
     * Builds a new map layering three sources, later ones overriding: the null ID from schema
     * repositories, the encoding's default ID, then the requested ID. Example: if the null layer
     * maps urn:t to a.xsd and the requested ID maps urn:t to b.xsd, the result holds b.xsd.
     */
    public synchronized Map getNamespaceLocationMap(
                                                String serializationID,
                                                String encodingURI)
    {
        serializationID = COW.resolveID(serializationID, false);
        //returns namespaceURI -> schemaLocationURL map
        Map ret = new HashMap();
        Map locationMap = (Map)sidToNamespaceURIToLocation.get(null);
        if(locationMap != null){
            ret.putAll(locationMap);
        }
       String encodingDefaultSerializationID =
            getEncodingDefaultSerializationId(encodingURI);
        encodingDefaultSerializationID = COW.resolveID(encodingDefaultSerializationID, false);
       locationMap = (Map)sidToNamespaceURIToLocation.get(encodingDefaultSerializationID);
        if (locationMap != null) {
            ret.putAll(locationMap);
        }
        
        locationMap = (Map)sidToNamespaceURIToLocation.get(serializationID);
        if(locationMap != null){
            ret.putAll(locationMap);
        }
        return ret;
    }
    
    /**
     * Searches the resolved ID's table first, then the table of the encoding's default ID, each
     * with the class hierarchy walk.
     */
    public String getAttachmentMimeType(Class clazz,
                                        String sid,
                                        String encodingURI)
    {
        sid = COW.resolveID(sid, false);
        String mimeType = searchForMimeType((Map)sidToClassNameToMimeType.get(sid), clazz);
        
        if (mimeType != null) {
            return mimeType;
        }

        return searchForMimeType((Map)sidToClassNameToMimeType.get(
            getEncodingDefaultSerializationId(encodingURI)), clazz);
    }
    
    public String searchForMimeType(Map classToMime, Class clazz) {
        if(classToMime == null) return null;
        String mimeType = null;
        Stack stack = new Stack();
        stack.push(clazz);
        while (!stack.isEmpty()) {
            final Class actualClass = (Class) stack.pop();
            mimeType = (String) classToMime.get(actualClass.getName());
            if (mimeType != null) {
                return mimeType;
            }
            if (actualClass.getSuperclass() != null) {
                stack.push(actualClass.getSuperclass());
            }
            Class[] ifaces = actualClass.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    stack.push(ifaces[i]);
                }
            }
        }
       
        return null;
    }

    /**
     * Tries exact name lookups in the ID's table and in the encoding default's table, then loads
     * the class, primitive names through PrimitiveTypeAccessor, and repeats the search with the
     * hierarchy walk. A name that cannot be loaded yields null.
     */
    public String getAttachmentMimeType(String className,
                                        String sid,
                                        String encodingURI)
    {
        sid = COW.resolveID(sid, false);
        

        String mimeType = null;
        Map classNameToMimeType;

        classNameToMimeType = (Map)sidToClassNameToMimeType.get(sid);

        if (classNameToMimeType != null) {
            mimeType = (String) classNameToMimeType.get(className);
            if (mimeType != null) {
                return mimeType;
            }
        }

        classNameToMimeType = 
            (Map)sidToClassNameToMimeType.get(
                getEncodingDefaultSerializationId(encodingURI));

        if (classNameToMimeType != null) {
            mimeType = (String) classNameToMimeType.get(className);                    
            if (mimeType != null) {
                return mimeType;
            }
        }
        
        //check also for primitives
        Class javaClass;
        try{
            javaClass = PrimitiveTypeAccessor.convertPrimitiveToJavaClass(className);
            if(javaClass == null){
                javaClass = Class.forName(className);                
            }
            return getAttachmentMimeType(javaClass, sid, encodingURI);                    
        } catch (ClassNotFoundException e) {
            return null;
        }
        
    }

    /**
     * Exact mime-type lookup in the resolved ID's table, then in the table of the encoding's
     * default ID read straight from the encoding map; no hierarchy walk applies in this direction.
     */
    public String getAttachmentClassName(String mimeType,
                                         String sid, 
                                         String encodingURI)
    {
        sid = COW.resolveID(sid, false);
        Map mimeTypeToClassName = 
            (Map)sidToMimeTypeToClassName.get(sid);

        if(mimeTypeToClassName != null){
            String className = (String)mimeTypeToClassName.get(mimeType);
            if(className != null){
                return className;
            }
        }

        mimeTypeToClassName = 
            (Map)sidToMimeTypeToClassName.get(
                encodingToDefaultSerializationMap.get(encodingURI));

        if(mimeTypeToClassName != null){
            return (String)mimeTypeToClassName.get(mimeType);
        }

        return null;
    }

    /**
     * Delegates to the serialization helper, whose handler below is what copies an ID's state to
     * another ID.
     */
    public String cloneSerializationID(String serID)
    {
       return COW.cloneID(serID);
    }
    
    /**
     * Delegates to the fault helper, whose handler copies a fault serialization's instance array.
     */
    public String cloneFaultSerializationID(String fserID)
    {
        return FCOW.cloneID(fserID);
    }
    
    /**
     * null selects the plain-XML default. The SOAP check compares references, so only the same
     * string instance as the literal takes the cached field; any other string, including an equal
     * one built at runtime, goes to the map.
     */
    public String getEncodingDefaultSerializationId(String encodingURI) {
        if (encodingURI == null) {
            return defaultXmlSerialization;
        } else {
            if (encodingURI == "http://schemas.xmlsoap.org/soap/encoding/") {
                return defaultSoapEncSerialization;
            } 
            return 
                (String)encodingToDefaultSerializationMap.get(encodingURI);
        }
    }
    
    /**
     * True when the exception matches an instance with a serializer whose registered name is not
     * among the serializer names listed for the ID that null resolves to; false when nothing with
     * a serializer matches.
     */
    public boolean hasCustomFaultSerializers(String fsId, Throwable e) {
        FaultInstance faultInstance = getFaultSerializerInstance(fsId, e);
        
        if ((faultInstance != null) && (faultInstance.serializer != null)) {
            String instanceName = (String)faultInstanceToNameMap.get(faultInstance);
            String [] faultSerializers = getFaultSerializers(null);
            
            if (faultSerializers == null) {
                return true;
            }
            
            for (int i = 0; i < faultSerializers.length; i++) {
                String id = faultSerializers[i];
                if (id.equals(instanceName)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Deserializer-side counterpart: true when the SAAJ fault matches an instance with a
     * deserializer whose registered name is not among those listed for the ID that null resolves
     * to.
     */
    public boolean hasCustomFaultDeserializers(String fsID, SOAPFault fault) {
        FaultInstance faultInstance = getFaultDeserializerInstance(fsID, fault);
        
        if ((faultInstance != null) && (faultInstance.deserializer != null)) {
            String instanceName = (String)faultInstanceToNameMap.get(faultInstance);
            String [] faultDeserializers = getFaultDeserializers(null);
            
            if (faultDeserializers == null) {
                return true;
            }
            
            for (int i = 0; i < faultDeserializers.length; i++) {
                String id = faultDeserializers[i];
                if (id.equals(instanceName)) {
                    return false;
                }
            }            
            return true;
        }
        return false;
    }
    
    
 
    /**
     * Holds one serialization's ordered instances plus two memo maps, type name to (class to
     * matching array), for serializers and deserializers. Callers lock the cache while reading the
     * array or replacing it.
     */
    private static class SerializationCache {
        private SerializationInstance[] instances;
        
        private Map typeToClassToDeserializers = new HashMap(19, 0.75f);
        private Map typeToClassToSerializers = new HashMap(19, 0.75f);
        
        SerializationCache(SerializationInstance[] instances) {
            this.instances = instances;
        }
        
        SerializationInstance[] getSerializations()
        {
            return instances;
        }
        
        /**
         * Clears both memos before swapping the array, so no chain built afterwards uses matches
         * computed from the old list.
         */
        void setSerializations(SerializationInstance[] instances) {
            typeToClassToSerializers.clear();
            typeToClassToDeserializers.clear();
            this.instances = instances;
        }
        
        Map typeToClassToSerializers() {
            return typeToClassToSerializers;
        }

        Map typeToClassToDeserializers() {
            return typeToClassToDeserializers;
        }
        
    }
    
    /**
     * Copies everything keyed by origID to id: the instance array, as a shallow clone that shares
     * the instance objects, the namespace location map and each language's mapping tables. A null
     * origID gets a new empty serialization instead.
     */
    private class SerializationCOWCopyHander
            implements CopyOnWriteHelper.CopyingHandler 
    {
        Object syncLock;
        
        /**
         * Receives the repository itself, so doCopy holds the same monitor as the repository's
         * synchronized methods.
         */
        SerializationCOWCopyHander(Object syncLock)
        {
            this.syncLock = syncLock;
        }
        
        public void doCopy(String origID, String id) {
            synchronized(syncLock) {
                if (origID == null) {
                    createSerialization(id);
                    return;
                }
                
                SerializationCache cache =
                    (SerializationCache)serializationMap.get(origID);
                
                if (cache == null) {
                    throw new IllegalArgumentException("No such serialization");
                }
                synchronized (cache) {
                    SerializationInstance[] insts = cache.getSerializations();
                    serializationMap.put(
                       id, new SerializationCache(
                                    insts.clone()));
                    
                    // The HashMap casts hold because every location and mapping map stored by this
                    // class is a HashMap or a clone of one.
                    HashMap ns2location = 
                            (HashMap)sidToNamespaceURIToLocation.get(origID);
                    if (ns2location != null) {
                        sidToNamespaceURIToLocation.put(id, 
                                ns2location.clone());
                    }
                    
                    for (Iterator i = 
                         progLangToSIDToProgLangToTypeMapping.entrySet().iterator(); 
                         i.hasNext();) 
                    {
                        Map.Entry entry = (Map.Entry)i.next();
                        Map sidToProgLangToTypeMapping = (Map)entry.getValue();
                        HashMap pl2type = 
                                (HashMap)sidToProgLangToTypeMapping.get(origID);
                        if (pl2type != null) {
                            sidToProgLangToTypeMapping.put(
                                    id, pl2type.clone());
                        }
                    }
                    
                    for (Iterator i = 
                         progLangToSIDToTypeToProgLangMapping.entrySet().iterator(); 
                         i.hasNext();) 
                    {
                        Map.Entry entry = (Map.Entry)i.next();
                        Map sidToTypeToProgLangMapping = (Map)entry.getValue();
                        HashMap type2pl = 
                                (HashMap)sidToTypeToProgLangMapping.get(origID);
                        if (type2pl != null) {
                            sidToTypeToProgLangMapping.put(
                                    id, type2pl.clone());
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Clones the fault array under the new ID, sharing the FaultInstance objects. An unknown
     * origID only logs a warning and leaves id without an entry.
     */
    private class FaultSerializationCOWCopyHander
            implements CopyOnWriteHelper.CopyingHandler 
    {
        
        Object syncLock;
        
        FaultSerializationCOWCopyHander(Object syncLock) {
            this.syncLock = syncLock;
        }
        
        public void doCopy(String origID, String id) {
            synchronized(syncLock) {
                if (origID == null) {
                    createFaultSerialization(id);
                    return;
                }

                FaultInstance[] faultInsts = 
                    (FaultInstance[])faultMap.get(origID);              
                if (faultInsts != null) {
                    faultMap.put(id, faultInsts.clone());
                } else {
                    cat.warn(
                            new StringBuffer().append(
                                    "doCopy called with nonexistent fault "
                                    + "serialization ID: '")
                            .append(origID).append("'").toString());
                }
            }
        }        
    }

    /**
     * One configured or registered entry. The serializer and deserializer are either given
     * directly or created on first use from class space, class name and configuration; a null
     * serClassName or deserClassName marks that side as absent for matching and listings.
     */
    private static class SerializationInstance {
        Serializer serializer;
        Deserializer deserializer;
        ClassSpace serClassSpace;
        String serClassName;
        Configurable serCfg;
        ClassSpace deserClassSpace;
        String deserClassName;
        Configurable deserCfg;
        QName[] typeQNames;
        Class[] serializedClasses;

        public String toString() {
            return new StringBuffer()
                .append("type : ").append(arrayToString(typeQNames))
                .append(" serialized class ")
                .append(arrayToString(serializedClasses))
                .toString();
        }

        /**
         * Formats an array as a bracketed, comma-separated list for toString; array must not be
         * null.
         */
        public String arrayToString(Object[] array) {
            final StringBuffer b = new StringBuffer("[");
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    b.append(", ");
                }
                b.append(array[i]);
            }
            b.append("]");
            return b.toString();
        }
        
        /**
         * Creates and initialises the serializer once and keeps it; init receives serCfg for
         * either of the two serializer interfaces, and other kinds are used as created. Any
         * failure is rethrown wrapped in RuntimeWrappedException.
         */
        public Serializer getSerializer() {
            if (serializer != null) {
                return serializer;
            }
            
            try {
                final Class serClass = 
                    serClassSpace.getClass(
                    		Serializer.class, 
                            serClassName);
                        
                serializer = (Serializer)serClass.newInstance();
                
                if (serializer instanceof 
                        org.garnetor.wasp.serialization.Serializer) 
                {
                	((org.garnetor.wasp.serialization.Serializer)serializer).init(serCfg);
                } else if (serializer instanceof 
                        XMLSerializer) 
                {
                	((XMLSerializer)serializer).init(serCfg);
                }

                return serializer;
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
            
        }
        
        /**
         * Deserializer counterpart of getSerializer: created once from deserClassSpace and
         * deserClassName, initialised with deserCfg, and any failure rethrown wrapped.
         */
        public Deserializer getDeserializer() {
            if (deserializer != null) {
                return deserializer;
            }
            
            try {
                final Class deserClass = 
                    deserClassSpace.getClass(
                        Deserializer.class, 
                            deserClassName);
                
                deserializer = (Deserializer)deserClass.newInstance();
                
                
                if (deserializer instanceof 
                    org.garnetor.wasp.serialization.Deserializer) 
                {
                	((org.garnetor.wasp.serialization.Deserializer)deserializer).init(deserCfg);
                } else if (deserializer instanceof 
                        XMLDeserializer) 
                {
                	((XMLDeserializer)deserializer).init(deserCfg);
                }    
                
                
                return deserializer;
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }

    /**
     * One match condition for a fault deserializer; a null field accepts any value in the
     * corresponding test.
     */
    private static class FaultConfig {
        QName faultCode;
        String faultActor;
        QName firstDetailElement;
        
        FaultConfig(FaultSerializationConfig.FaultConfig cfg) {
            faultCode = cfg.getFaultCode();
            faultActor = cfg.getFaultActor();
            firstDetailElement = cfg.getFirstDetailElement();
        }
        
        FaultConfig(QName fc, String fa, QName fde) {
            faultCode = fc;
            faultActor = fa;
            firstDetailElement = fde;
        }
    }
    
    /**
     * The serializer side is matched by throwables and the deserializer side by faults; either
     * side may be absent, leaving its fields null.
     */
    private static class FaultInstance {
        FaultSerializer serializer;
        FaultDeserializer deserializer;
        Class[] throwables;
        FaultConfig[] faults;
    }
    
    // ************ Static Factories section **************    
    
    static class WSDLDeserializationContextFactory implements Pool.Factory {
        /**
         * Supplies a fresh deserialization context whenever the pool has none to hand out.
         */
        public Object getNewInstance() {
            return new WSDLDeserializationContext();    
        }
    }  
    
    static class WSDLSerializationContextFactory implements Pool.Factory {
        /**
         * Supplies a fresh serialization context whenever the pool has none to hand out.
         */
        public Object getNewInstance() {
            return new WSDLSerializationContext();    
        }
    }
    
}
