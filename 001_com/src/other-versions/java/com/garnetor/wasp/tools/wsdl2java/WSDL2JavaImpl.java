/*
 * Turns a WSDL definition into generated Java by walking its services, bindings or port types and
 * handing each one to an ordered chain of backend handlers grouped by phase name. Callers
 * configure the instance through setters, then call process(), which parses the WSDL from the
 * endpoint if no Definition was given. It then builds a shared WSDL2JavaData context, initialises
 * the backends and dispatches from the top level down. Each processX method puts the current item
 * into the shared data, offers it to the phase's backends in order, and puts the previous value
 * back. Parsed schemas are cached lazily, and verbose output is indented by nesting depth.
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
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Backends call back into this object through the processX methods, so one instance serves a whole
 * run and its fields hold the state of that run.
 */
public class WSDL2JavaImpl implements WSDL2Java {

    /**
     * Order of this list decides the order in which backends sharing a phase are called. Changes
     * take effect only at the next initBackends.
     */
    ArrayList backendsArrayList = new ArrayList();
    /**
     * Snapshot of backendsArrayList taken by initBackends. Adding or removing backends afterwards
     * does not change it until initBackends runs again.
     */
    WSDL2JavaBackend[] backends;
    Map options;

    /**
     * Zero disables all verbose output. Otherwise a message of level n prints when n is not above
     * this value.
     */
    int verbose = 0;

    Definition processedWSDL;
    /**
     * Filled lazily by getParsedSchemas, and replaced by processOperation with the current port's
     * schema for each operation.
     */
    Schema schemas;
    SchemaParser parser;

    Endpoint wsdlurl;
    boolean startWithPortTypes;

    /**
     * process() resets this to true at the start of every run. Within this class,
     * setNothingGenerated is the only other writer.
     */
    boolean nothingGenerated = true;

    /**
     * Keyed by class, so only one instance per class can be looked up. Adding a second instance of
     * the same class replaces the map entry, but both stay in the list.
     */
    Map backendsMap = new HashMap();  // maps backend class to an instance

    CompilerIO compilerIO;

    int processingMode = 0;
    Processing processing;
    String ifacesPackage;
    String typesPackage;
    int typesGeneratingMode = 0;
    boolean generatingLiteralAsDOM = false;
    /**
     * When null, shouldProcessService accepts every service. Likewise, a null port name or port
     * type turns off that filter.
     */
    QName serviceToBeGenerated;
    String portToBeGenerated;
    QName portTypeToBeGenerated;

    boolean beautifyingOutputStructures;
    Map schema2JavaMapping;
    private String username;
    private String password;
    Map namespace2PackageMapping;

    /**
     * Protocol code checked by shouldProcessPort: 0 selects soap11, 1 selects soap12 and 2 selects
     * httpget.
     */
    int protocol;
    /**
     * Starts true only when the default binding style reported by DefaultValuesHelper equals 274.
     */
    boolean unwrap = (274 == DefaultValuesHelper.getInstance().getDefaultBindingStyle());

    //  maps a phase name to a list of backends that handle that phase
    //  the map is rebuilt from the current backends in initBackends()
    Map phaseToBackendsMap = new HashMap();

    /**
     * Both repositories are looked up once per instance, when the field initialisers run before
     * the constructor body.
     */
    SerializationRepositoryImpl serializationRepository = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    PackageRepositoryImpl packageRepository = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    /**
     * The constructor sets this to the repository default. processService replaces it with a clone
     * whenever DD processing is set.
     */
    String processingSerializationId = null;
    /**
     * Fetched once by getParsedSchemas and reused for later parses.
     */
    Map schemaNamespaceToLocation;
    /**
     * Keyed by port type QName and reset by each process run, so port types from an earlier run
     * are not skipped.
     */
    private Map alreadyProcessedPorts;


    /**
     * Paired index by index with the encoding URI arrays handed to HybridTypeMappingContext, which
     * therefore always have this array's length of two.
     */
    private static String []serializationIDs = {
       "[system][http://ixretia.com/wasp/app/builtin_serialization][XmlSerialization]",
       "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]"
    };

    /**
     * Grows by two spaces on each verbose enter and shrinks by two on each leave.
     */
    String offset = "";

    /**
     * setOutputBackends runs before resolveDefaultProtocol. An unknown default backend name throws
     * from the constructor before the protocol is resolved.
     */
    public WSDL2JavaImpl() {
        processingSerializationId = packageRepository.getDefaultSerializationID();
        beautifyingOutputStructures = true;
        schema2JavaMapping = new HashMap();
        namespace2PackageMapping = new HashMap();

        setOutputBackends(WSDL2JavaImpl.DEFAULT_BACKEND);
        resolveDefaultProtocol();
    }

    /**
     * Also overwrites any map entry for the same class, as described for backendsMap.
     */
    public void addBackend(WSDL2JavaBackend backend) {
        backendsArrayList.add(backend);
        backendsMap.put(backend.getClass(), backend);
    }

    /**
     * Position follows List.add(int, Object), so pos must lie between 0 and the current size or
     * IndexOutOfBoundsException is thrown.
     */
    public void insertBackend(int pos, WSDL2JavaBackend backend) {
        backendsArrayList.add(pos, backend);
        backendsMap.put(backend.getClass(), backend);
    }

    /**
     * Removes the first equal list entry and the map entry for its class, even if that map entry
     * held another instance of the same class.
     */
    public void removeBackend(WSDL2JavaBackend backend) {
        backendsArrayList.remove(backend);
        backendsMap.remove(backend.getClass());
    }

    /**
     * Returns null when no backend of exactly this class was added.
     */
    public WSDL2JavaBackend getBackend(Class cls) {
        return (WSDL2JavaBackend)backendsMap.get(cls);
    }

    public void setDefinition(Definition wsdl) {
        this.processedWSDL = wsdl;
    }

    public Definition getDefinition() {
        return processedWSDL;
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
        return compilerIO;
    }

    /**
     * Rebuilds the phase map before calling any backend's init. Each backend can therefore already
     * dispatch through this object while initialising, and backends are initialised in list order.
     */
    public void initBackends(WSDL2JavaData data, Map options) throws WSDL2JavaException {
        this.options = options;
        backends = new WSDL2JavaBackend [backendsArrayList.size()];
        backends = (WSDL2JavaBackend[]) backendsArrayList.toArray(backends);

        createPhaseToBackendsMap();
        for (int i=0;i<backends.length;i++) {
            backends[i].init(options, this, data);
        }
    }

    /**
     * Both collections are cleared first, so a failed lookup leaves no backends at all. The loop
     * takes the first configured entry whose name matches and instantiates each listed handler
     * class through its no-argument constructor.
     */
    public void setOutputBackends(String outputBackends) {
        backendsArrayList.clear();
        backendsMap.clear();
        try {
            Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
            Configurable [] backends = conf.getTopEntries("backend");
            int i;
            for (i=0;i<backends.length;i++) {
                // Resolves the BackendConfig class only on first use and caches it in the static
                // field.
                BackendConfig cfg = (BackendConfig) backends[i].narrow(backendConfigClass == null ? (backendConfigClass = classForName("com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig")) : backendConfigClass);
                if (outputBackends.equals(cfg.getName())) {
                    verbosePrint(9, "name : "+cfg.getName());
                    String []handlers = cfg.getHandlers();
                    for (int j=0;j<handlers.length;j++) {
                        verbosePrint(9, "Adding handler : "+handlers[j]);
                        addBackend((WSDL2JavaBackend)Class.forName(handlers[j]).newInstance());
                    }
                    // Stops on the first match, so i stays below the array length. For example, a
                    // match at index 2 of 4 entries leaves i at 2, and no exception follows.
                    break;
                }
            }
            // Reached with i equal to the length only when no entry matched. The
            // IllegalArgumentException is then wrapped by the catch below like any other failure.
            if (i == backends.length) {
                throw new IllegalArgumentException("Unknown backends named '"+outputBackends+"'");
            }
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setVerbosityLevel(int that) {
        this.verbose = that;
    }

    public int getVerbosityLevel() {
        return this.verbose;
    }

    public void setMode(int mode) {
        this.processingMode = mode;
    }

    public int getMode() {
        return this.processingMode;
    }

    public void setDDProcessing(Processing wasp_processing) {
        this.processing = wasp_processing;
    }

    public Processing getDDProcessing() {
        return this.processing;
    }

    /**
     * The argument is ignored; isGeneratingAllTypes reports true whatever was set.
     */
    public void setGeneratingAllTypes(boolean is) {
    }

    public boolean isGeneratingAllTypes() {
        return true;
    }

    public void setIfacesPackage(String packageName) {
        this.ifacesPackage = packageName;
    }

    public String getIfacesPackage() {
        return ifacesPackage;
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
        serviceToBeGenerated = serviceQName;
    }

    public void setGeneratedPort(String port) {
        portToBeGenerated = port;
    }

    public void setGeneratedPortType(QName portTypeToBeGenerated) {
        this.portTypeToBeGenerated = portTypeToBeGenerated;
    }

    public TypeMapping getTypeMapping()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void setUnwrap(boolean unwrap) {
        this.unwrap = unwrap;
    }

    public boolean isUnwrap() {
        return unwrap;
    }

    /**
     * An explicitly set Definition takes precedence over the endpoint. A Definition parsed here is
     * kept in processedWSDL, so a second call reuses it instead of reading the endpoint again.
     */
    public void process() throws WSDL2JavaException {
        if (processedWSDL == null && wsdlurl == null) {
            throw new WSDL2JavaException("Endpoint or Definition must be set! Use either method setEndoint() or setDefinition().");
        }
        if (compilerIO == null) {
            throw new WSDL2JavaException("Compiler IO must be set! Use method setCompilerIO().");
        }
        if (processedWSDL == null && wsdlurl != null) {
            processedWSDL = parseDefinition(wsdlurl);
        }
        // Backends always receive a new, empty options map on this path.
        process(processedWSDL, new HashMap(7), wsdlurl, compilerIO);
    }

    /**
     * Resets per-run state, builds the shared data object, and walks only the first non-empty
     * level: services, else bindings, else port types. Exceptions other than WSDL2JavaException
     * are wrapped.
     */
    void process(Definition wsdl, Map options, Endpoint url, CompilerIO io) throws WSDL2JavaException {
        this.nothingGenerated = true;
        wsdlurl = url;
        processedWSDL = wsdl;
        compilerIO = io;

        WSDL2JavaData data = new WSDL2JavaData();
        data.definition = wsdl;
        data.variables = new VariableStack();
        data.compilerIO = compilerIO;
        data.writtenClasses = new CaseInsensitiveHashMap();
        data.excludedTypes = new HashSet();

        // The scope is opened before the two variables are defined, so they belong to it. It is
        // closed in the finally block even when a backend throws.
        data.variables.enter();
        data.variables.defineVariable("java-fields-map", new HashMap());
        data.variables.defineVariable("java-structure-type", null);

        alreadyProcessedPorts = new HashMap();

        try {
            initBackends(data, options);
            try {
                // Example: a WSDL with no service element but two bindings yields zero services.
                // The bindings branch then runs, and each binding is checked by shouldProcessPort.
                SOAPServiceInfo []services = SOAPServiceInfoCache.getServices(wsdl);
                if (services.length > 0) {
                    for (int i=0;i<services.length;i++) {
                        if (shouldProcessService(services[i]))
                            processService("init", services[i], data);
                    }
                } else {
                    SOAPPortInfo []ports = SOAPServiceInfoCache.getBindings(wsdl);
                    if (ports.length > 0) {
                        for (int i=0;i<ports.length;i++) {
                            if (shouldProcessPort(ports[i], data)) processPort("init", ports[i], data);
                        }
                    } else {
                        ports = SOAPServiceInfoCache.getPortTypes(wsdl);
                        if (ports.length > 0) {
                            for (int i=0;i<ports.length;i++) {
                                if (shouldProcessPort(ports[i], data)) processPort("init", ports[i], data);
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
     * Makes the service current in data for the length of the dispatch and restores the previous
     * one afterwards, so nested calls see the innermost service.
     */
    public boolean processService(String phase, SOAPServiceInfo service, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase+" : service "+service.getServiceQName());
        SOAPServiceInfo old = data.service;
        data.service = service;
        service.getPortInfos();
        // With DD processing set, a fresh clone of the default serialization ID receives every
        // schema location listed in the processing descriptor. Each location is resolved with
        // file:. as the base URL.
        if (processing != null) {
            processingSerializationId = serializationRepository.cloneSerializationID(packageRepository.getDefaultSerializationID());
            List schemas = processing.getSchemas();
            for (Iterator i = schemas.iterator();i.hasNext();) {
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
        // Dispatch rule shared by every processX method: OK marks success and stops the chain.
        // OK_CALL_NEXT marks success and continues to the next backend. Any other state just
        // continues. Example with backends A, B, C: if A returns another state, B returns
        // OK_CALL_NEXT and C returns OK, all three run and the result is true. If B had returned
        // OK, C would not run.
        boolean ret = false;
        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                WSDL2JavaBackend.ProcessingState r = b.processService(phase, service, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.service = old;
        verboseLeave();
        return ret;
    }

    /**
     * Returns true without calling any backend when the port fails the filters or its port type
     * was already handled. Skipped ports therefore count as handled.
     */
    public boolean processPort(String phase, SOAPPortInfo port, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase+" : port "+port.getPortName()+" [portType: "+port.getPortTypeQName()+"]");
        if (!shouldProcessPort(port, data)) {
            verboseLeave();
            return true;
        }
        // Deduplicates by port type rather than port name, so a second port sharing a port type
        // with an earlier one is skipped.
        if (alreadyProcessedPorts.containsKey(port.getPortTypeQName())) {
            verboseLeave();
            return true;
        }
        boolean ret = false;

        SOAPPortInfo old = data.port;
        data.port = port;

        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                WSDL2JavaBackend.ProcessingState r = b.processPort(phase, port, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.port = old;
        verboseLeave();

        // Marked only after dispatch, so a nested processPort for the same port type during
        // dispatch is not blocked.
        alreadyProcessedPorts.put(port.getPortTypeQName(), Boolean.TRUE);
        return ret;
    }

    /**
     * Walks every namespace of the parsed schema and offers each named type, then each global
     * element, to the java-type phase. The parsed schema must be a SchemaHolder for the casts
     * below to succeed.
     */
    public void generateAllTypes(SOAPPortInfo port, WSDL2JavaData data) throws WSDL2JavaException {
        try {
            verbosePrint(1, "Generating all types from WSDL...");
            Schema schema = getParsedSchemas();

            // A type context already present in data is kept. Otherwise one is built with a null
            // encoding URI for each serialization ID.
            if (data.typeContext == null) {
                if (processing != null) {
                    try {
                        data.typeContext = new HybridTypeMappingContext(processing, serializationIDs, new String[serializationIDs.length]);
                    } catch (PublishException e) {
                        throw new WSDL2JavaException(e);
                    }
                } else {
                    String []empty = new String [serializationIDs.length];
                    data.typeContext = new HybridTypeMappingContext(serializationIDs, empty);
                }
            }

            data.variables.enter();
            data.variables.defineVariable("java-type-name", null);
            for (Iterator namespaceI=((SchemaHolder) schema).getNamespaces().iterator();namespaceI.hasNext();) {
                String namespaceURI = (String) namespaceI.next();
                for (Iterator typesI=((SchemaHolder) schema).getTypes(namespaceURI);typesI.hasNext();) {
                    Type type = (Type) typesI.next();
                    // Types are filtered only by ignored namespaces. Elements below are also
                    // skipped when untyped or when their name or type name is in
                    // data.excludedTypes.
                    if(!(Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI()))) {
                        processType("java-type", type, data);
                        verbosePrint(3, "processing type "+type.getName());
                    }
                }

                for (Iterator elementsI=((SchemaHolder) schema).getElements(namespaceURI);elementsI.hasNext();) {
                    Member element = (Member) elementsI.next();
                    Type type = element.getType();
                    if (type == null) {continue;}
                    if (element.getName() != null && Namespaces.ignoredNamespaces.contains(element.getName().getNamespaceURI())) {continue;}
                    if (type.getName() != null && Namespaces.ignoredNamespaces.contains(type.getName().getNamespaceURI())) {continue;}
                    if (data.excludedTypes.contains(element.getName()) || data.excludedTypes.contains(type.getName())) {continue;}
                    processElement("java-type", element, data);
                    verbosePrint(3, "processing element "+element.getName());
                }
            }
            data.variables.leave();
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }
    }

    /**
     * Builds a new type context for every operation and uses the request message encoding URI for
     * both serialization IDs. data.typeContext is not restored afterwards.
     */
    public boolean processOperation(String phase, SOAPMethodInfo method, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(phase+" : operation "+method.operationName);
        SOAPMethodInfo old = data.operation;
        data.operation = method;

        if (processing != null) {
            try {
                data.typeContext = new HybridTypeMappingContext(processing, serializationIDs, new String[] {method.requestMessageEncodingURI, method.requestMessageEncodingURI});
            } catch (PublishException e) {
                throw new WSDL2JavaException(e);
            }
        } else {
            String []encodingUris = new String[] {method.requestMessageEncodingURI, method.requestMessageEncodingURI};
            data.typeContext = new HybridTypeMappingContext(serializationIDs, encodingUris);
        }

        try {
            // Requires data.port to be set, as it is during a processPort dispatch. The schema
            // stored in this.schemas also becomes what getType and getElement search until it is
            // replaced again.
            data.port.prepareSchema(getSerializationId(), method.requestMessageEncodingURI);
            schemas = data.port.getSchema(getSerializationId(), method.requestMessageEncodingURI);
            data.typeContext.setSchema(schemas, false);
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }

        boolean ret = false;
        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                WSDL2JavaBackend.ProcessingState r = b.processOperation(phase, method, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.operation = old;

        verboseLeave();
        return ret;
    }

    /**
     * Type dispatch logs at level 3, and logs each backend call and its result at level 7.
     */
    public boolean processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(3, phase+" : type "+type);
        Type old = data.type;
        data.type = type;
        boolean ret = false;
        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                verbosePrint(7, "Calling backend "+b.getClass());
                WSDL2JavaBackend.ProcessingState r = b.processType(phase, type, data);
                // Translates the result into ok, ok_call, or call for any other state.
                verbosePrint(7, "... "+(r == WSDL2JavaBackend.ProcessingState.OK ? "ok" : (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT ? "ok_call" : "call")));
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.type = old;
        verboseLeave(3);
        return ret;
    }

    /**
     * Same dispatch rule as processType, with the member made current in data.element.
     */
    public boolean processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(3, phase+" : member "+member);
        Member old = data.element;
        data.element = member;
        boolean ret = false;
        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                WSDL2JavaBackend.ProcessingState r = b.processElement(phase, member, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.element = old;
        verboseLeave(3);
        return ret;
    }

    /**
     * Same dispatch rule, with the attribute made current in data.attribute.
     */
    public boolean processAttribute(String phase, Attribute attribute, WSDL2JavaData data) throws WSDL2JavaException {
        verboseEnter(3, phase+" : attribute "+attribute);
        Attribute old = data.attribute;
        data.attribute = attribute;
        boolean ret = false;
        List l = (List) phaseToBackendsMap.get(phase);
        if (l != null) {
            for (Iterator i = l.iterator();i.hasNext();) {
                WSDL2JavaBackend b = (WSDL2JavaBackend) i.next();
                WSDL2JavaBackend.ProcessingState r = b.processAttribute(phase, attribute, data);
                if (r == WSDL2JavaBackend.ProcessingState.OK) {
                    ret = true;
                    break;
                }
                if (r == WSDL2JavaBackend.ProcessingState.OK_CALL_NEXT) {
                    ret = true;
                }
            }
        }
        data.attribute = old;
        verboseLeave(3);
        return ret;
    }

    /**
     * Routes a schema construct by its runtime class, checking Type, then Member, then Attribute.
     * Any other construct raises WSDL2JavaException.
     */
    public boolean processConstruct(
        String phase,
        SchemaConstruct construct,
        WSDL2JavaData data) throws WSDL2JavaException {
        if (construct instanceof Type) {
            return processType(phase, (Type)construct, data);
        }
        if (construct instanceof Member) {
            return processElement(phase, (Member)construct, data);
        }
        if (construct instanceof Attribute) {
            return processAttribute(phase, (Attribute)construct, data);
        }
        throw new WSDL2JavaException("don't know how to process construct "+construct);
    }

    /**
     * Behaves like verbosePrint at level 1: it prints whenever verbose is above zero.
     */
    public void verbosePrint(String w) {
        if (verbose > 0) {
            System.err.println(offset+w);
        }
    }

    /**
     * Each enter must be matched by a leave at the same level with verbose unchanged. Otherwise
     * offset can become shorter than two characters and substring(2) throws.
     */
    public void verboseEnter(String what) {
        if (verbose > 0) {
            System.err.println(offset+what+" {");
            offset = offset+"  ";
        }
    }

    public void verboseLeave() {
        if (verbose > 0) {
            offset = offset.substring(2);
            System.err.println(offset+"}");
        }
    }

    /**
     * Prints when level is at most verbose. For example, with verbose 3, levels 1 to 3 print and
     * level 7 does not.
     */
    public void verbosePrint(int level, String w) {
        if (level <= verbose) {
            System.err.println(offset+w);
        }
    }

    public void verboseEnter(int level, String what) {
        if (level <= verbose) {
            System.err.println(offset+what+" {");
            offset = offset+"  ";
        }
    }

    public void verboseLeave(int level) {
        if (level <= verbose) {
            offset = offset.substring(2);
            System.err.println(offset+"}");
        }
    }

public void setStartWithPortTypes(boolean startWithPortTypes) {
    this.startWithPortTypes = startWithPortTypes;
}

public boolean getStartWithPortTypes() {
    return this.startWithPortTypes;
}

/**
 * Ensures schemas are parsed, but looks the name up in whatever this.schemas currently holds,
 * which may be the schema set by the last processOperation.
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
    return nothingGenerated;
}

public void setNothingGenerated(boolean nothingGenerated) {
    this.nothingGenerated = nothingGenerated;
}

/**
 * Parses only when nothing is cached and a Definition exists. With neither a WSDL nor
 * setParsedSchemas, it returns null. setParsedSchemas(null) forces a fresh parse on the next call.
 */
public Schema getParsedSchemas() throws SchemaException {
    if (this.schemas == null && processedWSDL != null) {
        if (this.schemaNamespaceToLocation == null) {
            this.schemaNamespaceToLocation = getSchemaNamespaceToLocationMapping();
        }
        this.schemas = XMLSchemaUtil.parseTypes(processedWSDL, schemaNamespaceToLocation, true);
    }
    return schemas;
}

public void setParsedSchemas(Schema schemas) {
    this.schemas = schemas;
}

/**
 * Uses the serialization ID current at the first call. Later changes to it do not refresh the
 * cached map.
 */
private Map getSchemaNamespaceToLocationMapping() {
    Map namespaceLocationMap = serializationRepository.getNamespaceLocationMap(this.processingSerializationId, null);

    return namespaceLocationMap;
}

/**
 * Returns every configured backend name in configuration order. Any of them can be passed to
 * setOutputBackends.
 */
public String [] getAvailableBackends() {
    try {
        Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        Configurable [] backends = conf.getTopEntries("backend");
        String [] ret = new String [backends.length];
        for (int i=0;i<backends.length;i++) {
            BackendConfig cfg = (BackendConfig) backends[i].narrow(backendConfigClass == null ? (backendConfigClass = classForName("com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig")) : backendConfigClass);
            ret[i] = cfg.getName();
        }
        return ret;
    } catch (Exception e) {
        throw new RuntimeWrappedException(e);
    }
}

public boolean isBeautifyingOutputStructures() {
    return this.beautifyingOutputStructures;
}

public void setBeautifyingOutputStructures(boolean beautifyingOutputStructures) {
    this.beautifyingOutputStructures = beautifyingOutputStructures;
}

public Map getSchema2JavaMapping() {
    return this.schema2JavaMapping;
}

public Map getNamespace2PackageMapping() {
    return this.namespace2PackageMapping;
}

public void setSchema2JavaMapping(Map mapping) {
    this.schema2JavaMapping = mapping;
}

public void setNamespace2PackageMapping(Map mapping) {
    this.namespace2PackageMapping = mapping;
}

private static final String DEFAULT_BACKEND = "java-async";

/**
 * Example: backend A recognising init and java-type, and backend B recognising java-type, give
 * init mapped to [A] and java-type mapped to [A, B]. A backend listing a phase twice is called
 * twice for it.
 */
private void createPhaseToBackendsMap() {
    phaseToBackendsMap.clear();
    for (int i=0;i<backends.length;i++) {
        String [] recognizedPhases = backends[i].getRecognizedPhases();
        for (int j=0;j<recognizedPhases.length;j++) {
            List b = (List) phaseToBackendsMap.get(recognizedPhases[j]);
            if (b == null) {
                b = new ArrayList();
                phaseToBackendsMap.put(recognizedPhases[j], b);
            }
            b.add(backends[i]);
        }
    }
}

private boolean shouldProcessService(SOAPServiceInfo service) {
    return (serviceToBeGenerated == null) || (serviceToBeGenerated.equals(service.getServiceQName()));
}

/**
 * Applies the port name filter, then the port type filter. The protocol filter applies only when
 * no port name was requested and the definition has more than one binding.
 */
private boolean shouldProcessPort(SOAPPortInfo portInfo, WSDL2JavaData data) {
    if (portToBeGenerated != null && !portToBeGenerated.equals(portInfo.getPortName())) {
    // has to match port name
        return false;
    }

    if (portTypeToBeGenerated != null && !portTypeToBeGenerated.equals(portInfo.getPortTypeQName())) {
    // has to match port type
        return false;
    }

    if (portToBeGenerated == null) {
        //when there are multiple bindings -> select only ports of the configured protocol
        if (data.definition.getBindings().size() > 1) {
            String portProtocol = portInfo.getProtocol();
            if (portProtocol == null) {
                verbosePrint(1, "Ignoring port "+portInfo.getPortName()+" (not supported protocol)");
                return false;
            }
            // Example: with protocol 1 and two bindings, a port whose protocol is soap11 is
            // rejected. A protocol code other than 0, 1 or 2 matches no case, so any port with a
            // non-null protocol passes.
            switch (protocol) {
                case 0:
                    if (!"soap11".equals(portProtocol)) {
                        return false;
                    }
                    break;
                case 1:
                    if (!"soap12".equals(portProtocol)) {
                        return false;
                    }
                    break;
                case 2:
                    if (!"httpget".equals(portProtocol)) {
                        return false;
                    }
                    break;
            }
        }
    }
    return true;
}

public String getSerializationId() {
    return processingSerializationId;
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
 * Reads the WSDL through the named factory implementation, with reader verbosity turned off when
 * verbose is zero. WSDL parse failures are rethrown with the endpoint in the message.
 */
private Definition parseDefinition(Endpoint endpoint) throws WSDL2JavaException {
    try {
        WSDLFactory factory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
        WSDLReader wsdlReader = factory.newWSDLReader();
        if (verbose == 0) {
            wsdlReader.setFeature("javax.wsdl.verbose", false);
        }

        // Credentials are passed only when both username and password are non-null. Each is
        // carried in the name of a reader feature.
        if (username != null && password != null) {
            wsdlReader.setFeature("javax.wsdl.http.basic.username." + username, true);
            wsdlReader.setFeature("javax.wsdl.http.basic.password." + password, true);
        }

        Definition def = wsdlReader.readWSDL(null, endpoint.toExternalForm());

        return def;
    } catch (WSDLException e) {
        throw new WSDL2JavaException("Cannot parse WSDL from " +endpoint.toExternalForm(), e);
    }
}

/**
 * Only the first default protocol counts. An empty list gives protocol 0. An unrecognised first
 * entry leaves protocol at its current value, which is 0 when called from the constructor.
 */
private void resolveDefaultProtocol() {
    IWasp iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
    String[] protocols = iWasp.getDefaultXMLProtocols();
    if (protocols.length > 0) {
        if ("soap11".equals(protocols[0]))
            protocol = 0;
        else if ("soap12".equals(protocols[0]))
            protocol = 1;
        else if ("httpget".equals(protocols[0]))
            protocol = 2;
    } else
        protocol = 0;
}

/**
 * Lazily filled cache for the BackendConfig class, shared by all instances.
 */
static Class backendConfigClass;
/**
 * A missing class becomes NoClassDefFoundError. Being an Error, it is not caught by the catch
 * (Exception) blocks in the backend lookup methods.
 */
static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

}
