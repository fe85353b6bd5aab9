/*
 * Generates Java code from a WSDL document by passing each WSDL and schema construct to an
 * ordered, configurable chain of backends. process() parses the definition from the endpoint when
 * none was set. It then walks the services, or else the bindings, or else the port types, calling
 * processService or processPort in the "init" phase. Each processX method stores the current
 * construct in the shared WSDL2JavaData, calls the backends registered for the phase in order
 * until one returns OK, and then puts back the previous value so nested calls unwind cleanly.
 * Backends must be chosen before initBackends builds the phase map, and the parsed schema is
 * cached in a field that getType, getElement and processOperation all share.
 */
package com.garnetor.wasp.tools.wsdl2java;

import com.garnetor.Namespaces;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.garnetor.wasp.tools.common.HybridTypeMappingContext;
import com.garnetor.wasp.tools.common.util.CaseInsensitiveHashMap;
import com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.VariableStack;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;

public class WSDL2JavaImpl implements WSDL2Java {

    // ------------ Attributes ------------
    private final static String DEFAULT_BACKEND = "java-async";

    /**
     * Ordered backend chain; this order is the dispatch order. initBackends copies it into the
     * backends array, so changes made after init only take effect at the next init.
     */
    ArrayList backendsArrayList = new ArrayList();
    WSDL2JavaBackend[] backends;
    Map options;

    int verbose = 0;

    Definition processedWSDL;
    Schema schemas;
    SchemaParser parser;
    Endpoint wsdlurl;
    boolean startWithPortTypes;
    boolean nothingGenerated = true;

    /**
     * Lookup by backend class for getBackend. It holds one entry per class, so adding two
     * instances of one class keeps both in the list but only the later one here.
     */
    Map backendsMap = new HashMap();
    CompilerIO compilerIO;

    int processingMode = 0;
    Processing processing;

    String ifacesPackage;
    String typesPackage;
    
    int typesGeneratingMode = 0;

    boolean generatingLiteralAsDOM;

    /**
     * The three filters below are checked by shouldProcessService and shouldProcessPort; null
     * means no filtering on that criterion.
     */
    QName serviceToBeGenerated;
    String portToBeGenerated;
    QName portTypeToBeGenerated;

    boolean beautifyingOutputStructures;
    Map schema2JavaMapping;
    Map schema2JavaExceptionMapping;
    private String username;
    private String password;

    Map namespace2PackageMapping;

    /**
     * Selects which binding protocol's ports shouldProcessPort keeps when the WSDL has several
     * bindings and no port filter is set; resolveDefaultProtocol fills it in the constructor.
     */
    int protocol;

    // unwrapping is on by default when the default binding style is wrapped
    boolean unwrap = Java2WSDL.BINDING_STYLE_WRAPPED == DefaultValuesHelper.getInstance().getDefaultBindingStyle();
    private boolean mapMixedToDom = false;
    private org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion targetJava = org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion.JAVA13;

    // MTOM use modes
    public static final byte MTOM_NEVER = 1;
    public static final byte MTOM_AUTO = 2;
    public static final byte MTOM_ALWAYS = 3;
    /**
     * Starts from the configured default string; convertMtomValue throws IllegalArgumentException
     * for a null or unrecognized default, which would make construction fail.
     */
    private byte useMtomMode = convertMtomValue(DefaultValuesHelper.getInstance().getDefaultUseMtomXop());

    /**
     * Phase name to the list of backends that recognize it, in chain order; rebuilt by
     * createPhaseToBackendsMap on every initBackends.
     */
    Map phaseToBackendsMap = new HashMap();

    SerializationRepositoryImpl serializationRepository = (SerializationRepositoryImpl)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    PackageRepositoryImpl packageRepository = (PackageRepositoryImpl)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");

    /**
     * Serialization id used for schema lookups; it starts as the repository default and is
     * replaced by a cloned id in processService when DD processing is set.
     */
    String processingSerializationId = null;
    /**
     * Cached namespace-to-location map, fetched once on the first getParsedSchemas call that needs
     * it.
     */
    Map schemaNamespaceToLocation;

    /**
     * Keyed by port type QName rather than port name, so two ports sharing a port type are
     * dispatched only once; process() recreates it on each run.
     */
    private Map alreadyProcessedPorts;
    
    // ------------ WSDL2Java Interface ------------
    public WSDL2JavaImpl() {
        processingSerializationId = packageRepository.getDefaultSerializationID();

        beautifyingOutputStructures = true;
        schema2JavaMapping = new HashMap();
        schema2JavaExceptionMapping = new HashMap();
        namespace2PackageMapping = new HashMap();
        // Loads the configured "java-async" chain; construction fails with RuntimeWrappedException
        // if no backend entry has that name.
        setOutputBackends("java-async");
        resolveDefaultProtocol();
    }

    public void addBackend(WSDL2JavaBackend backend) {
        backendsArrayList.add(backend);
        backendsMap.put(backend.getClass(), backend);
    }

    /**
     * Position is an index into the dispatch order; 0 makes the backend the first one consulted
     * for each of its phases.
     */
    public void insertBackend(int pos, WSDL2JavaBackend backend) {
        backendsArrayList.add(pos, backend);
        backendsMap.put(backend.getClass(), backend);
    }

    public void removeBackend(WSDL2JavaBackend backend) {
        backendsArrayList.remove(backend);
        // Removes the map entry for the class even when another instance of the same class is
        // still in the list.
        backendsMap.remove(backend.getClass());
    }

    public WSDL2JavaBackend getBackend(Class cls) {
        return (WSDL2JavaBackend)backendsMap.get(cls);
    }

    public void setDefinition(Definition wsdl) {
        this.processedWSDL = wsdl;
    }

    public Definition getDefinition() {
        return this.processedWSDL;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.wsdlurl = endpoint;
    }

    public Endpoint getEndpoint() {
        return this.wsdlurl;
    }

    public void setCompilerIO(CompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    public CompilerIO getCompilerIO() {
        return this.compilerIO;
    }

    /**
     * Order matters: snapshot the list, build the phase map, then init each backend, so a backend
     * that dispatches during init already finds every phase populated.
     */
    public void initBackends(WSDL2JavaData data, Map options) throws WSDL2JavaException {
        this.options = options;
        backends = new WSDL2JavaBackend[backendsArrayList.size()];
        backends = (WSDL2JavaBackend[])backendsArrayList.toArray(backends);

        createPhaseToBackendsMap();

        for (int i = 0; i < backends.length; i++) {
            backends[i].init(options, this, data);
        }
    }

    /**
     * Replaces the whole chain with the handlers of the first configured "backend" entry whose
     * name equals the argument, instantiating each handler class by its no-arg constructor in the
     * listed order.
     */
    public void setOutputBackends(String outputBackends) {
        backendsArrayList.clear();
        backendsMap.clear();
        try {
            Configurator conf = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
            Configurable[] backends = conf.getTopEntries("backend");
            int i;
            for (i = 0; i < backends.length; i++) {
                BackendConfig cfg = (BackendConfig)backends[i].narrow(BackendConfig.class);
                if (!outputBackends.equals(cfg.getName())) continue;
                verbosePrint(9, "name : "+cfg.getName());
                String[] handlers = cfg.getHandlers();
                for (int j = 0; j < handlers.length; j++) {
                    verbosePrint(9, "Adding handler : "+handlers[j]);
                    addBackend((WSDL2JavaBackend)Class.forName(handlers[j]).newInstance());
                }
                break;
            }
            // The loop breaks on a match, so i reaching the array length means no entry had the
            // requested name; this exception, like any class-loading failure, leaves through the
            // catch as RuntimeWrappedException.
            if (i == backends.length) {
                throw new IllegalArgumentException("Unknown backends named '" + outputBackends + "'");
            }
            
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setVerbosityLevel(int verbose) {
        this.verbose = verbose;
    }

    public int getVerbosityLevel() {
        return verbose;
    }

    public void setMode(int mode) {
        this.processingMode = mode;
    }

    public int getMode() {
        return this.processingMode;
    }

    public void setDDProcessing(Processing processing) {
        this.processing = processing;
    }

    public Processing getDDProcessing() {
        return this.processing;
    }

    public void setGeneratingAllTypes(boolean generatingAllTypes) {
    }

    public boolean isGeneratingAllTypes() {
        return true;
    }

    public void setIfacesPackage(String packageName) {
        this.ifacesPackage = packageName;
    }

    public String getIfacesPackage() {
        return this.ifacesPackage;
    }

    public void setTypesPackage(String packageName) {
        this.typesPackage = packageName;
    }

    public String getTypesPackage() {
        return this.typesPackage;
    }

    public void setTypesGeneratingMode(int mode) {
        this.typesGeneratingMode = mode;
    }

    public int getTypesGeneratingMode() {
        return this.typesGeneratingMode;
    }

    public void setGeneratingLiteralAsDOM(boolean generateLiteralAsDOM) {
        this.generatingLiteralAsDOM = generateLiteralAsDOM;
    }

    public boolean getGeneratingLiteralAsDOM() {
        return this.generatingLiteralAsDOM;
    }

    public void setGeneratedService(QName serviceQName) {
        this.serviceToBeGenerated = serviceQName;
    }

    public void setGeneratedPort(String port) {
        this.portToBeGenerated = port;
    }

    public void setGeneratedPortType(QName portType) {
        this.portTypeToBeGenerated = portType;
    }
    
    public void setUnwrap(boolean shouldUnwrap) {
        this.unwrap = shouldUnwrap;
    }
    
    public boolean isUnwrap() {
        return unwrap;
    }
    
    public void setMapMixedToDom(boolean value) {
        this.mapMixedToDom = value;
    }
    
    public boolean isMapMixedToDom() {
        return mapMixedToDom;
    }

    public void setTargetJava(org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion version) {
        // Rejects null up front so getTargetJava never returns null.
        if (null == version) throw new NullPointerException("JavaVersion parameter must not be null");
        targetJava = version;
    }

    public org.garnetor.wasp.tools.wsdl2java.WSDL2Java.JavaVersion getTargetJava() {
        return targetJava;
    }

    /**
     * Accepts only the exact strings "never", "auto" and "always"; anything else throws
     * IllegalArgumentException and keeps the old mode.
     */
    public void setUseMtom(String useMtomMode) {
        this.useMtomMode = convertMtomValue(useMtomMode);
    }
    
    public byte getUseMtom() {
        return this.useMtomMode;
    }

    /**
     * Requires either a Definition or an Endpoint, plus a CompilerIO. A Definition that is already
     * set wins, and the endpoint is parsed only when there is no Definition.
     */
    public void process() throws WSDL2JavaException {
        if (processedWSDL == null && wsdlurl == null) {
            throw new WSDL2JavaException("Endpoint or Definition must be set! Use either method setEndoint() or setDefinition().");
        }
        if (compilerIO == null) {
            throw new WSDL2JavaException("Compiler IO must be set! Use method setCompilerIO().");
        }
        if (processedWSDL == null && wsdlurl != null) {
            processedWSDL = parseDefinition(this.wsdlurl);
        }
        process(processedWSDL, new HashMap(7), wsdlurl, compilerIO);
    }

    /**
     * Resets per-run state (nothingGenerated, alreadyProcessedPorts) and builds fresh shared data
     * for the backends. The variable scope entered here is left in the finally block even when
     * processing fails.
     */
    void process(Definition wsdl, Map options, Endpoint url, CompilerIO io) throws WSDL2JavaException {
        nothingGenerated = true;
        wsdlurl = url;
        this.processedWSDL = wsdl;
        this.compilerIO = io;
        WSDL2JavaData data = new WSDL2JavaData();
        data.definition = wsdl;
        data.variables = new VariableStack();
        data.compilerIO = compilerIO;
        data.writtenClasses = new CaseInsensitiveHashMap();
        data.excludedTypes = new HashSet();
        data.variables.enter();
        // Defined in the outermost scope so that every backend call during the run can see these
        // variables.
        data.variables.defineVariable("java-fields-map", new HashMap());
        data.variables.defineVariable("java-structure-type", null);
        this.alreadyProcessedPorts = new HashMap();

        try {
            initBackends(data, options);
            try {
                Map authTranportProps = createTransportAuthetication();
                SOAPServiceInfo[] services = SOAPServiceInfoCache.getServices(wsdl, authTranportProps);
                // Fallback order: services first; only when there are none, bindings; only when
                // there are none, port types. Example: a WSDL with bindings but no service element
                // is handled through its bindings in the "init" phase.
                if (services.length > 0) {
                    for (int i = 0; i < services.length; i++) {
                        if (shouldProcessService(services[i])) {
                            processService("init", services[i], data);
                        }
                    }
                } else {
                    // in case of no service, process the ports of the bindings
                    SOAPPortInfo[] ports = SOAPServiceInfoCache.getBindings(wsdl);
                    if (ports.length > 0) {
                        for (int i = 0; i < ports.length; i++) {
                            if (shouldProcessPort(ports[i], data)) {
                                processPort("init", ports[i], data);
                            }
                        }
                    } else {
                        // if no bindings, create port from port types
                        ports = SOAPServiceInfoCache.getPortTypes(wsdl);
                        if (ports.length > 0) {
                            for (int i = 0; i < ports.length; i++) {
                                if (shouldProcessPort(ports[i], data)) {
                                    processPort("init", ports[i], data);
                                }
                            }
                        }
                    }
                }
            } catch (WSDL2JavaException e) {
                throw e;
            } catch (Exception e) {
                throw new WSDL2JavaException(e);
            }
        } finally {
            data.variables.leave();
        }
    }

    /**
     * Returns true if any backend called returned OK or OK_CALL_NEXT. OK stops the chain,
     * OK_CALL_NEXT continues it, and any other state continues without counting. Example: A gives
     * OK_CALL_NEXT, B gives OK, and C is never called, so the result is true.
     */
    public boolean processService(String phase, SOAPServiceInfo service, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase + " : service " + service.getServiceQName());
        SOAPServiceInfo old = data.service;
        data.service = service;
        service.getPortInfos();
        // With DD processing set, the default serialization id is cloned and each DD schema
        // location is registered under its namespace. Locations are resolved against "file:.", so
        // relative paths resolve from the working directory. getSerializationId then returns the
        // cloned id.
        if (processing != null) {
            processingSerializationId = serializationRepository.cloneSerializationID(packageRepository.getDefaultSerializationID());
            List schemas = processing.getSchemas();
            for (Iterator i = schemas.iterator(); i.hasNext();) {
                org.ixretia.wasp.dd.Schema schema = (org.ixretia.wasp.dd.Schema)i.next();
                try {
                    Endpoint schemaLoc = new Endpoint(new Endpoint("file:."), schema.getSchemaLocation());
                    serializationRepository.setSchemaLocation(processingSerializationId, schema.getNamespaceURI(), schemaLoc.toExternalForm());
                } catch (MalformedURLException e) {
                    throw new WSDL2JavaException(e);
                }
            }
            serializationRepository.getNamespaceLocationMap(processingSerializationId, null);
        }
        boolean ret = false;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                WSDL2JavaBackend.ProcessingState r = b.processService(phase, service, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        // Restores the enclosing service so that callers further out see their own context again.
        data.service = old;
        verboseLeave();
        return ret;
    }

    /**
     * Applies the port filters again because backends may call processPort directly. A skipped
     * port returns true, so callers treat it as handled.
     */
    public boolean processPort(String phase, SOAPPortInfo port, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase + " : port " + port.getPortName() + " [portType: " + port.getPortTypeQName() + "]");
        if (!shouldProcessPort(port, data)) {
            verboseLeave();
            return true;
        }
        
        // A port whose port type was already dispatched in this run is skipped and reported as
        // handled.
        if (alreadyProcessedPorts.containsKey(port.getPortTypeQName())) {
            verboseLeave();
            return true;
        }
        
        boolean ret = false;
        SOAPPortInfo old = data.port;
        data.port = port;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                WSDL2JavaBackend.ProcessingState r = b.processPort(phase, port, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        data.port = old;
        verboseLeave();
        // Recorded after the backends run and whatever they returned, so a later port with the
        // same port type is skipped.
        alreadyProcessedPorts.put(port.getPortTypeQName(), Boolean.TRUE);
        
        return ret;
    }

    /**
     * Dispatches every non-ignored schema type, then every qualifying global element, namespace by
     * namespace, in the "java-type" phase. A type context is created only if the data has none
     * yet.
     */
    public void generateAllTypes(SOAPPortInfo port, WSDL2JavaData data) throws WSDL2JavaException {
        try {
            verbosePrint(1, "Generating all types from WSDL...");
            Schema schema = getParsedSchemas();
            if (data.typeContext == null) {
                if (processing != null) {
                    try {
                        // One encoding slot per serialization id, left null here, unlike
                        // processOperation, which fills the slots with the request encoding URI.
                        data.typeContext = new HybridTypeMappingContext(processing, serializationIDs, new String[serializationIDs.length]);
                    } catch (PublishException e) {
                        throw new WSDL2JavaException(e);
                    }
                } else {
                    data.typeContext = new HybridTypeMappingContext(serializationIDs, new String[serializationIDs.length]);
                }
            }
            data.variables.enter();
            data.variables.defineVariable("java-type-name", null);
    
            Iterator namespaceI = schema.getNamespaces().iterator();
            while (namespaceI.hasNext()) {
                String namespaceURI = (String)namespaceI.next();
                Iterator typesI = schema.getTypes(namespaceURI);
                while (typesI.hasNext()) {
                    Type type = (Type)typesI.next();
                    // Types are filtered only by ignored namespace, whereas elements below are
                    // also checked against data.excludedTypes.
                    if (Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI()))
                        {
                            continue;
                        }
                    processType("java-type", type, data);
                    verbosePrint(3, "processing type " + type.getName());
                }
    
                Iterator elementsI = schema.getElements(namespaceURI);
                while (elementsI.hasNext()) {
                    Member element = (Member)elementsI.next();
                    Type type = element.getType();
                    // Because && binds tighter than ||, each null check guards only its own
                    // contains test. An element is skipped if it has no type, if its name or its
                    // type's name is in an ignored namespace, or if either name is excluded.
                    if (type == null
                        || element.getName() != null
                        && Namespaces.ignoredNamespaces.contains(element.getName().getNamespaceURI())
                        || type.getName() != null
                        && Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI())
                        || data.excludedTypes.contains(element.getName())
                        || data.excludedTypes.contains(type.getName())) {
                        continue;
                    }
                    processElement("java-type", element, data);
                    verbosePrint(3, "processing element " + element.getName());
                }
            }
            data.variables.leave();
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }
    }

    /**
     * Builds a new type context for every operation and loads the schema from data.port for the
     * request encoding. This needs data.port set, so the method must be called while a port is
     * being processed.
     */
    public boolean processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase + " : operation " + method.operationName);
        SOAPMethodInfo old = data.operation;
        data.operation = method;
        if (processing != null) {
            try {
                data.typeContext = new HybridTypeMappingContext(processing, serializationIDs, new String[] { method.requestMessageEncodingURI, method.requestMessageEncodingURI });
            } catch (PublishException e) {
                throw new WSDL2JavaException(e);
            }
        } else {
            data.typeContext = new HybridTypeMappingContext(serializationIDs, new String[] { method.requestMessageEncodingURI, method.requestMessageEncodingURI });
        }

        // init typeContext
        try {
            data.port.prepareSchema(getSerializationId(), method.requestMessageEncodingURI);
            // Overwrites the shared schemas field, so getType and getElement called afterwards
            // resolve against this operation's schema.
            this.schemas = data.port.getSchema(getSerializationId(), method.requestMessageEncodingURI);
            data.typeContext.setSchema(this.schemas, false);
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }

        boolean ret = false;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                WSDL2JavaBackend.ProcessingState r = b.processOperation(phase, method, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        data.operation = old;
        verboseLeave();
        return ret;
    }

    public boolean processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        // Type, element and attribute dispatch trace at level 3, and per-backend calls at level 7,
        // so they stay silent at lower verbosity than services and ports.
        verboseEnter(3, phase + " : type " + type);
        Type old = data.type;
        data.type = type;
        boolean ret = false;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                verbosePrint(7, "Calling backend " + b.getClass());
                WSDL2JavaBackend.ProcessingState r = b.processType(phase, type, data);
                // Logs the state as "ok" for OK, "ok_call" for OK_CALL_NEXT, and "call" for any
                // other value.
                verbosePrint(7, "... " + (r == WSDL2JavaBackend.ProcessingState.OK ? "ok" : (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT ? "ok_call" : "call")));
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        data.type = old;
        verboseLeave(3);
        return ret;
    }

    public boolean processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(3, phase + " : member " + member);
        Member old = data.element;
        data.element = member;
        boolean ret = false;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                WSDL2JavaBackend.ProcessingState r = b.processElement(phase, member, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        data.element = old;
        verboseLeave(3);
        return ret;
    }

    public boolean processAttribute(String phase, Attribute attribute, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(3, phase + " : attribute " + attribute);
        Attribute old = data.attribute;
        data.attribute = attribute;
        boolean ret = false;
        List l = (List)phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend)i.next();
                WSDL2JavaBackend.ProcessingState r = b.processAttribute(phase, attribute, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) { ret = true; break; }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) { ret = true; }
            }
        }
        data.attribute = old;
        verboseLeave(3);
        return ret;
    }

    /**
     * Chooses the dispatcher by the construct's runtime class, checking Type, then Member, then
     * Attribute. Any other construct raises WSDL2JavaException.
     */
    public boolean processConstruct(String phase, SchemaConstruct construct, WSDL2JavaData data) throws WSDL2JavaException {
        if (construct instanceof Type) {
            return processType(phase, (Type)construct, data);
        } else if (construct instanceof Member) {
            return processElement(phase, (Member)construct, data);
        } else if (construct instanceof Attribute) {
            return processAttribute(phase, (Attribute)construct, data);
        } else {
            throw new WSDL2JavaException("don't know how to process construct " + construct);
        }
    }

    /**
     * Tracing helpers write to stderr and share the offset field. Each enter adds two spaces of
     * indent and each leave removes two, so every enter must be paired with a leave at the same
     * level.
     */
    public void verbosePrint(String w) {
        if (verbose > 0) System.err.println(offset + w);
    }

    public void verboseEnter(String what) {
        if (verbose > 0) {
            System.err.println(offset + what + " {");
            offset += "  ";
        }
    }

    public void verboseLeave() {
        if (verbose > 0) {
            offset = offset.substring(2);
            System.err.println(offset + "}");
        }
    }

    /**
     * Prints when the message level is at or below the configured verbosity. Example: verbosity 3
     * prints level-1 and level-3 messages but not level 7.
     */
    public void verbosePrint(int level, String w) {
        if (level <= verbose) System.err.println(offset + w);
    }

    public void verboseEnter(int level, String what) {
        if (level <= verbose) {
            System.err.println(offset + what + " {");
            offset += "  ";
        }
    }

    public void verboseLeave(int level) {
        if (level <= verbose) {
            offset = offset.substring(2);
            System.err.println(offset + "}");
        }
    }

    String offset = "";

    public void setStartWithPortTypes(boolean startWithPortTypes) {
        this.startWithPortTypes = startWithPortTypes;
    }

    public boolean getStartWithPortTypes() {
        return startWithPortTypes;
    }

    /**
     * Calls getParsedSchemas to fill the schemas field if it is empty, then looks the name up in
     * that field. The field may already hold the schema set by processOperation.
     */
    public Type getType(QName typeName) throws SchemaException {
        getParsedSchemas();
        return XMLSchemaUtil.getSchemaType(schemas, typeName);
    }

    public Member getElement(QName elementName) throws SchemaException {
        getParsedSchemas();
        return XMLSchemaUtil.getSchemaElement(schemas, elementName);
    }

    public boolean isNothingGenerated() {
        return this.nothingGenerated;
    }

    public void setNothingGenerated(boolean nothingGenerated) {
        this.nothingGenerated = nothingGenerated;
    }

    /**
     * Parses the WSDL types lazily, once, and only when a definition is present; otherwise it
     * returns whatever the field holds, possibly null. setParsedSchemas or processOperation can
     * replace the cached result.
     */
    public Schema getParsedSchemas() throws SchemaException {
        if (schemas == null && processedWSDL != null) {
            if (schemaNamespaceToLocation == null) schemaNamespaceToLocation = getSchemaNamespaceToLocationMapping();
            schemas = XMLSchemaUtil.parseTypes(
                processedWSDL,
                schemaNamespaceToLocation,
                true
            );
        }
        return schemas;
    }

    public void setParsedSchemas(Schema schemas) {
        this.schemas = schemas;
    }

    /**
     * Matched by position with the encoding array passed to HybridTypeMappingContext: the XML
     * serialization id first, then the encoded one.
     */
    private static String[] serializationIDs = {
        "[system][http://ixretia.com/wasp/app/builtin_serialization][XmlSerialization]",
        "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]"
    };

    private Map getSchemaNamespaceToLocationMapping() {
        return serializationRepository.getNamespaceLocationMap(processingSerializationId, null);
    }

    /**
     * Lists every configured backend name in configuration order; these are the names
     * setOutputBackends accepts.
     */
    public String[] getAvailableBackends() {
        try {
            Configurator conf = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
            Configurable[] backends = conf.getTopEntries("backend");
            String[] ret = new String[backends.length];
            for (int i = 0; i < backends.length; i++) {
                BackendConfig cfg = (BackendConfig)backends[i].narrow(BackendConfig.class);
                ret[i] = cfg.getName();
            }
            return ret;
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public boolean isBeautifyingOutputStructures() {
        return beautifyingOutputStructures;
    }

    public void setBeautifyingOutputStructures(boolean beautifyingOutputStructures) {
        this.beautifyingOutputStructures = beautifyingOutputStructures;
    }

    public Map getSchema2JavaMapping() {
        return schema2JavaMapping;
    }

    public void setSchema2JavaExceptionMapping(Map map) {
        this.schema2JavaExceptionMapping = map;
    }

    public Map getSchema2JavaExceptionMapping() {
        return schema2JavaExceptionMapping;
    }

    public Map getNamespace2PackageMapping() {
        return namespace2PackageMapping;
    }

    public void setSchema2JavaMapping(Map schema2JavaMapping) {
        this.schema2JavaMapping = schema2JavaMapping;
    }

    public void setNamespace2PackageMapping(Map namespace2PackageMapping) {
        this.namespace2PackageMapping = namespace2PackageMapping;
    }

    /**
     * Each backend is added under each phase it recognizes, keeping chain order. Example: A
     * recognizes init and java-type, B recognizes java-type, so init maps to [A] and java-type
     * maps to [A, B].
     */
    private void createPhaseToBackendsMap() {
        phaseToBackendsMap.clear();
        for (int i = 0; i < backends.length; i++) {
            String[] recognizedPhases = backends[i].getRecognizedPhases();
            for (int j = 0; j < recognizedPhases.length; j++) {
                List b = (List)phaseToBackendsMap.get(recognizedPhases[j]);
                if (b == null) {
                    b = new ArrayList();
                    phaseToBackendsMap.put(recognizedPhases[j], b);
                }
                b.add(backends[i]);
            }
        }
    }

    private boolean shouldProcessService(SOAPServiceInfo service) {
        // With no service filter set, every service passes.
        return serviceToBeGenerated == null || serviceToBeGenerated.equals(service.getServiceQName());
    }

    /**
     * A port must match the port-name and port-type filters when they are set.
     */
    private boolean shouldProcessPort(SOAPPortInfo portInfo, WSDL2JavaData data) {
        if (portToBeGenerated != null && !portToBeGenerated.equals(portInfo.getPortName())) return false;
        if (portTypeToBeGenerated != null && !portTypeToBeGenerated.equals(portInfo.getPortTypeQName())) return false;
        //when -port option is not specified, the service processing ignores ports, does not support all protocols
        if (portToBeGenerated == null && data.definition.getBindings().size() > 1) {
            String portProtocol = portInfo.getProtocol();
            if(portProtocol == null) {
                verbosePrint(1, "Ignoring port " + portInfo.getPortName() + " (not supported protocol)");
                return false;
            }
            switch(protocol) {
            case PROTOCOL_SOAP11:
                if (!"soap11".equals(portProtocol)) return false;
                break;
            case PROTOCOL_SOAP12:
                if (!"soap12".equals(portProtocol)) return false;
                break;
            case PROTOCOL_HTTPGET:
                if (!"httpget".equals(portProtocol)) return false;
                break;
            default:
                break;
            }
        }
        return true;
    }

    public String getSerializationId() {
        return this.processingSerializationId;
    }
    
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }
    
    public int getProtocol() {
        return this.protocol;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Reads through the named WSDLFactory implementation and turns off reader verbosity at level
     * 0. Credentials are applied before reading, and parse errors are reported together with the
     * endpoint's address.
     */
    private Definition parseDefinition(Endpoint endpoint) throws WSDL2JavaException {
        try {
            final WSDLFactory factory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
            final WSDLReader wsdlReader = factory.newWSDLReader();
            if (verbose == 0)
                wsdlReader.setFeature("javax.wsdl.verbose", false);
            setUpReader(wsdlReader);
            return wsdlReader.readWSDL(null, endpoint.toExternalForm());
        } catch (WSDLException ex) {
            throw new WSDL2JavaException("Cannot parse WSDL from " + endpoint.toExternalForm(), ex);
        }
    }

    /**
     * Each credential is set for both the http and https schemes.
     */
    private void setUpReader(WSDLReader wsdlReader) {
        if (username != null) {
            setReaderAuthFeature(wsdlReader, "http.basicUserName", username);
            setReaderAuthFeature(wsdlReader, "https.basicUserName", username);
        }
        if (password != null) {
            setReaderAuthFeature(wsdlReader, "http.basicPassword", password);
            setReaderAuthFeature(wsdlReader, "https.basicPassword", password);
        }
    }

    private void setReaderAuthFeature(WSDLReader reader, String key, String value) {
        reader.setFeature(createAuthFeature(key, value), true);
    }

    /**
     * Reader features are boolean, so the value is carried in the feature name. Example: key
     * "http.basicUserName" with value "u" yields the feature "http.basicUserName.u".
     */
    private String createAuthFeature(String key, String value) {
        return key + "." + value; 
    }

    /**
     * Returns null when neither credential is set; otherwise the same keys are filled for http and
     * https, and the map is passed to SOAPServiceInfoCache.getServices.
     */
    private Map createTransportAuthetication() {
        if (username == null && password == null) return null;
        Map transportAuthProps = new HashMap(7);
        if (username != null) {
            transportAuthProps.put("http.basicUserName", username);
            transportAuthProps.put("https.basicUserName", username);
        }
        if (password != null) {
            transportAuthProps.put("http.basicPassword", password);
            transportAuthProps.put("https.basicPassword", password);
        }
        return transportAuthProps;
    }

    /**
     * Only the first default XML protocol decides. An empty list selects SOAP 1.1, and an
     * unrecognized first value leaves protocol at its current value.
     */
    private void resolveDefaultProtocol() {
        IWasp iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
        String[] protocols = iWasp.getDefaultXMLProtocols();
        if (protocols.length > 0) {
            if ("soap11".equals(protocols[0])) {
                protocol = PROTOCOL_SOAP11;
            } else if ("soap12".equals(protocols[0])) {
                protocol = PROTOCOL_SOAP12;
            } else if ("httpget".equals(protocols[0])){
                protocol = PROTOCOL_HTTPGET;
            }
        } else {
            protocol = PROTOCOL_SOAP11;
        }
    }


    /**
     * Matching is exact and case-sensitive, so "Auto" throws IllegalArgumentException just as null
     * does.
     */
    private static byte convertMtomValue(String useMtomValue) {
        if (null == useMtomValue) {
            throw new IllegalArgumentException("parameter can not be null");
        }

        byte result;
        if (useMtomValue.equals("never")) {
            result = MTOM_NEVER;
        } else if (useMtomValue.equals("auto")) {
            result = MTOM_AUTO;
        } else if (useMtomValue.equals("always")) {
            result = MTOM_ALWAYS;
        } else {
            throw new IllegalArgumentException("unrecognized parameter value '" + useMtomValue + "'");
        }

        return result;
    }

}
