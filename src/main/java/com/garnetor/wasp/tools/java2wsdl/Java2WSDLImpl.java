/*
 * Builds WSDL definitions from Java classes. Each class becomes port types, SOAP 1.1, SOAP 1.2 and
 * HTTP GET bindings, messages and optionally a service, and classes are grouped into one
 * Definition per target namespace whose schemas come from a Java2Schema. A run goes through
 * generateDefinitions: initCompiler resets per-run state and parses mapping schemas, processClass
 * handles each class, then generateExtraTypes and updateDefinitions place schemas and imports, and
 * writeDefinitions writes the result. processClass keeps the current class, method, Definition,
 * Java2Schema, port types and bindings in instance fields that the process* helpers read, so those
 * helpers only work inside its loop and in the order it calls them. Header binding elements are
 * collected in maps per SOAP version and appended to binding inputs and outputs.
 */
package com.garnetor.wasp.tools.java2wsdl;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.SignatureHelper;
import com.garnetor.util.javaparser.ClassInfo;
import com.garnetor.wasp.tools.OverloadHelper;
import com.garnetor.wasp.tools.common.DDTypeMappingContext;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.garnetor.wasp.tools.common.Java2TypeConfig;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.MethodComparator;
import com.garnetor.wasp.tools.common.util.MethodInfo;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.java2schema.Java2SchemaImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.util.XmlUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.dime.DIMEMessage;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.http.HTTPUrlEncoded;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.mime.MIMEMimeXml;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.dd.Handler;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wsdl.extensions.java.JavaFault;
import org.ixretia.wsdl.extensions.java.JavaOperation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of Java2WSDL utility.
 * Generates WSDL definitions (port types, bindings, services and
 * the referenced schemas) for given Java classes.
 */
public class Java2WSDLImpl extends AbstractJava2WSDL implements Java2WSDL {
    /**
     * Logs under the AbstractJava2WSDL category name; in this file it is used only when a header's
     * class cannot be loaded.
     */
    private static final Category log = Category.getCategory(AbstractJava2WSDL.class.getName());

    /**
     * One namespace-aware, non-validating DOM factory is shared by all instances; each instance
     * gets its own DocumentBuilder from it in the constructor.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    /**
     * Created once when the class loads; the registry supplies most of the SOAP, HTTP, MIME, DIME
     * and Java extensibility elements built here, looked up by parent type and element QName.
     */
    private static WSDLFactory wsdlFactory;
    private static ExtensionRegistry extRegistry;
    /**
     * These collaborators are static but assigned in the constructor, so each new instance
     * replaces them for every existing instance as well.
     */
    private static SerializationRepository serializationRepository;
    private static PackageRepositoryImpl packageRepositoryImpl;
    private static SchemaFactory schemaFactory;
    /**
     * Defaults merged from all java2Type configuration entries and made read-only in the static
     * block; each instance copies them into its own mutable sets.
     */
    private static Set excludedClassesDefault;
    private static Set includedClassesDefault;
    private static Set excludedMethodsDefault;
    private static Set includedMethodsDefault;

    /**
     * Lazily loaded Class handles: each use site tests the field for null and fills it through
     * classByName, so the lookup runs on first use only.
     */
    static Class java2TypeConfigClass;
    static Class objectClass;
    static Class messageAttachmentClass;
    static Class bindingOperationClass;
    static Class javaOperationClass;
    static Class bindingInputClass;
    static Class bindingOutputClass;
    static Class mimeMultipartRelatedClass;
    static Class bindingFaultClass;
    static Class portClass;
    static Class bindingClass;
    static Class mimePartClass;
    static Class runtimeExceptionClass;
    static Class errorClass;
    static Class throwableClass;
    static Class exceptionClass;

    /** Multipart/related attachments described the WS-I way. */
    private boolean useWsiMimeAttachments;
    /** WS-I attachments always mapped to swaRef. */
    private boolean alwaysUseWsiSwaRef;
    /** Method to Class[] of exceptions declared in addition to the thrown ones. */
    private Map additionalExceptions;

    static {
        // Failing to create the factory makes the class unusable, so it is rethrown unchecked; a
        // factory lacking the entity features below is accepted with its own defaults.
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder", e);
        }
        // do not resolve external entities in parsed schema files
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features, keep its defaults
        }

        try {
            // The named WSDL factory implementation is required; newPopulatedExtensionRegistry
            // returns a registry already filled with extension types, which createExtension calls
            // rely on.
            wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
            extRegistry = wsdlFactory.newPopulatedExtensionRegistry();
        } catch (WSDLException wsdlE) {
            throw new RuntimeWrappedException("Cannot instantiate WSDLFactory: ", wsdlE);
        }

        // Each set accumulates entries from every configuration entry; a name listed by several
        // entries is stored once because these are sets.
        excludedClassesDefault = UtilFactory.getSet();
        includedClassesDefault = UtilFactory.getSet();
        excludedMethodsDefault = UtilFactory.getSet();
        includedMethodsDefault = UtilFactory.getSet();

        // Each top-level java2Type entry is narrowed to Java2TypeConfig; an entry whose array is
        // null simply adds nothing to that set.
        for (Configurable configurable : Configurator.getTopEntries("java2Type")) {
            Java2TypeConfig j2tCfg = (Java2TypeConfig) configurable.narrow(java2TypeConfigClass == null ? java2TypeConfigClass = classByName("com.garnetor.wasp.tools.common.Java2TypeConfig") : java2TypeConfigClass);

            String[] classes = j2tCfg.getExcludedClasses();
            if (classes != null)
                for (int j = 0; j < classes.length; j++)
                    excludedClassesDefault.add(classes[j]);
            classes = j2tCfg.getIncludedClasses();
            if (classes != null)
                for (int j = 0; j < classes.length; j++)
                    includedClassesDefault.add(classes[j]);
            classes = j2tCfg.getExcludedMethods();
            if (classes != null)
                for (int j = 0; j < classes.length; j++)
                    excludedMethodsDefault.add(classes[j]);
            classes = j2tCfg.getIncludedMethods();
            if (classes != null)
                for (int j = 0; j < classes.length; j++)
                    includedMethodsDefault.add(classes[j]);
        }

        // Wrapping makes the shared defaults read-only, so the constructor copies them before an
        // instance adds its own entries.
        excludedClassesDefault = Collections.unmodifiableSet(excludedClassesDefault);
        includedClassesDefault = Collections.unmodifiableSet(includedClassesDefault);
        excludedMethodsDefault = Collections.unmodifiableSet(excludedMethodsDefault);
        includedMethodsDefault = Collections.unmodifiableSet(includedMethodsDefault);
    }

    /**
     * Creates unconfigured instance of Java2WSDL with default settings.
     */
    public Java2WSDLImpl() {
        // Collaborators are looked up from Context by name and kept in static fields, so the most
        // recent constructor's lookup is what all instances use.
        serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        packageRepositoryImpl = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        schemaFactory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
        try {
            // Each instance owns its DocumentBuilder; DocumentBuilder objects are not meant to be
            // shared between threads, unlike the factory that creates them.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder: ", e);
        }

        // This writer serializes every Definition in writeDefinitions.
        wsdlWriter = wsdlFactory.newWSDLWriter();

        packageNamespaceMapping = UtilFactory.getMap();
        namespaceFileNameMapping = UtilFactory.getMap();
        serviceMapping = UtilFactory.getMap();
        multipartMethods = UtilFactory.getSet();

        // Methods listed here by complete name, meaning class name, dot, method name and
        // signature, get one-way operations without output message, output binding or faults.
        oneWayMethods = UtilFactory.getSet();
        inOutAttachments = true;

        // hidden from outside
        namespaceDefinitionMap = UtilFactory.getMap();
        // compilerIO starts null and has to be set before process writes files, because
        // writeDefinitions asks it for one Writer per definition.
        compilerIO = null;
        // Protocol, attachment type, encoding and binding style start from the DefaultValuesHelper
        // defaults; protocol is a bit mask tested with & throughout processClass.
        protocol = DefaultValuesHelper.getInstance().getDefaultProtocol();
        attachmentType = DefaultValuesHelper.getInstance().getDefaultAttachmentType();
        soapEncoding = DefaultValuesHelper.getInstance().getDefaultEncodingStyle();
        bindingStyle = DefaultValuesHelper.getInstance().getDefaultBindingStyle();
        multidimArrays = true;
        // Each list holds the one encoding URI placed in the encodingStyle of encoded soap:body
        // and soap:fault elements; initCompiler rebuilds both lists on every run.
        soap11EncodingsList = UtilFactory.getList();
        soap11EncodingsList.add("http://schemas.xmlsoap.org/soap/encoding/");
        soap12EncodingsList = UtilFactory.getList();
        soap12EncodingsList.add(Namespaces.SOAP12_ENC_NS);
        // Headers come from addHeaders and from DD processing; the four header maps hold the
        // per-SOAP-version binding header elements keyed by element or type QName.
        headers = UtilFactory.getSet();
        headerSchemas = UtilFactory.getMap();
        soapHeadersIn = UtilFactory.getMap();
        soapHeadersOut = UtilFactory.getMap();
        soap12HeadersIn = UtilFactory.getMap();
        soap12HeadersOut = UtilFactory.getMap();
        classpath = null;
        // Defaults to this class's own loader; processClass passes it to source introspection.
        classLoader = getClass().getClassLoader();
        runtimeMode = false;
        runtimeEndpointURI = null;
        enableStructures = true;
        introspectSources = true;
        // MODE_TO_SERVICE emits port types, bindings and a service; MODE_TO_PORTTYPE stops each
        // method after its messages and operations.
        processingMode = MODE_TO_SERVICE;
        reuseTypes = false;
        reuseJava2Schema = null;
        processing = null;
        // Mutable per-instance copies of the configured defaults; each Java2Schema receives their
        // content when it is created.
        excludedClasses = UtilFactory.getSet(excludedClassesDefault);
        includedClasses = UtilFactory.getSet(includedClassesDefault);
        excludedMethods = UtilFactory.getSet(excludedMethodsDefault);
        includedMethods = UtilFactory.getSet(includedMethodsDefault);
        serializationID = packageRepositoryImpl.getDefaultSerializationID();
        // encoding URI is computed in initCompiler
        encodingURI = null;
        typeMappingContext = null;
        // Referenced schemas are imported by location, inserted schemas are copied into types, and
        // insertedSchemasNS lists namespaces whose generated schemas must not be emitted a second
        // time.
        referencedSchemas = UtilFactory.getSet();
        insertedSchemas = UtilFactory.getSet();
        insertedSchemasNS = UtilFactory.getSet();
        // Built here with a null encoding URI; initCompiler replaces the parser once the real
        // encoding is known.
        schemaParser = createSchemaParser(serializationID, encodingURI);
        // verbose is both switch and limit: zero prints nothing, and any positive value makes
        // debugging cut each message to that many characters.
        verbose = 0;
        extraTypes = null;
        javaMappingExtension = true;
        inheritanceMapping = UtilFactory.getMap();
        sortingFields = true;
        // WS-I attachment handling follows the global WS-I compliance default; initCompiler clears
        // it unless the attachment type is multipart/related.
        useWsiMimeAttachments = DefaultValuesHelper.getInstance().isWsiCompliant();
        alwaysUseWsiSwaRef = false;
    }

    /**
     * Keys are Method objects; processClass looks up the current Method and hands the Class[] to
     * MethodInfo, or null when no map was set.
     */
    public void setAdditionalExceptions(Map additionalExceptions) {
        this.additionalExceptions = additionalExceptions;
    }

    /**
     * Only has an effect with multipart/related attachments, since initCompiler clears it for any
     * other attachment type.
     */
    public void setUseWsiMimeAttachments(boolean useWsiMimeAttachments) {
        this.useWsiMimeAttachments = useWsiMimeAttachments;
    }

    /**
     * Needs WS-I attachments switched on as well; initCompiler throws IllegalStateException when
     * this is set alone.
     */
    public void setAlwaysUseWsiSwaref(boolean alwaysUseWsiSwaref) {
        this.alwaysUseWsiSwaRef = alwaysUseWsiSwaref;
    }

    /**
     * Generates WSDL document(s) for all given classes and writes them out.
     */
    public void process(Class[] classes) {
        // Writing needs compilerIO; definitions are written in the order generateDefinitions
        // returns them.
        Definition[] definitions = generateDefinitions(classes);
        writeDefinitions(definitions);
    }

    /**
     * Like {@link #process(Class[])}, but returns only definitions and does
     * not write them to any output.
     */
    public Definition[] generateDefinitions(Class[] classes) {
        debugging("(X) Generating definitions: " +
                "runtimeMode=" + runtimeMode + ", reuseTypes=" + reuseTypes);
        // initCompiler must run first because it resets per-run maps and builds the type mapping
        // context that MethodInfo uses; extra types need the definitions processClass creates, and
        // updateDefinitions reads every Java2Schema only after all mapping is finished.
        initCompiler(classes);
        for (int i = 0; i < classes.length; i++)
            processClass(classes[i]);
        generateExtraTypes();
        return updateDefinitions();
    }

    public void addHeaders(org.garnetor.xmlrpc.header.Header[] headers, Schema[] schemas) {
        if (headers == null)
            return;

        // One loader per header, kept in header order; addHeaderSchemas tries them in that order
        // when resolving resource locations.
        ArrayList loaders = new ArrayList();

        for (int i = 0; i < headers.length; i++) {
            // Public header records are copied into internal Header entries that keep the class by
            // name; processHeaderMessage later loads it again through the processed class's
            // loader.
            Header wheader = new Header(headers[i].getName(), headers[i].getType(),
                    (headers[i].getClazz() != null ? headers[i].getClazz().getName() : null), headers[i].getDirection());
            this.headers.add(wheader);

            // The loader of each header's class is searched; the loader of the array class is
            // used when the header has no class or its class has no loader.
            ClassLoader headerLoader = (headers[i].getClazz() != null) ? headers[i].getClazz().getClassLoader() : null;
            loaders.add(headerLoader != null ? headerLoader : headers.getClass().getClassLoader());
        }

        addHeaderSchemas(schemas, (ClassLoader[]) loaders.toArray(new ClassLoader[0]));
    }

    /**
     * Registers header schemas in headerSchemas by namespace; processClass hands that map to each
     * Java2SchemaImpl as its namespace-to-location map.
     */
    private void addHeaderSchemas(Schema[] schemas, ClassLoader[] loaders) {
        if (schemas == null)
            return;

        for (int i = 0; i < schemas.length; i++) {
            String locationURL = schemas[i].getLocation();
            Endpoint endpoint = null;
            URL url = null;

            try {
                endpoint = new Endpoint(locationURL);
            } catch (MalformedURLException e) {
                return;
            }

            // For resource URLs the path without leading slashes is looked up on each loader, the
            // first hit wins, and the schema location is rewritten to that URL; a path of
            // /schemas/h.xsd is looked up as schemas/h.xsd, and a resource found by no loader is
            // not registered.
            if ("resource".equals(endpoint.getScheme())) {
                String path = endpoint.getPath();

                // ClassLoader.getResource takes names without a leading slash, so every leading
                // slash is stripped.
                while (path.startsWith("/"))
                    path = path.substring(1);

                for (int k = 0; k < loaders.length; k++) {
                    url = loaders[k].getResource(path);
                    if (url != null)
                        break;
                }

                if (url != null) {
                    schemas[i].setLocation(url.toExternalForm());
                    // A later schema with the same namespace replaces the earlier one in the map.
                    headerSchemas.put(schemas[i].getNamespace(), schemas[i]);
                }
            } else {
                headerSchemas.put(schemas[i].getNamespace(), schemas[i]);
            }
        }
    }

    /**
     * Create SchemaParser for specified serialization and encoding.
     * @param serializationID Serialization
     * @param encodingURI Encoding
     * @return SchemaParser
     */
    private SchemaParser createSchemaParser(
            String serializationID, String encodingURI) {
        // The repository's namespace-to-location map for this serialization and encoding lets the
        // parser resolve namespaces that mapping schemas refer to.
        SchemaParser schemaParser = schemaFactory.newSchemaParser();
        schemaParser.setNamespaceLocationMap(
                serializationRepository.getNamespaceLocationMap(
                        serializationID,
                        encodingURI));
        return schemaParser;
    }

    /**
     * Sets parsed schema to typeMappingContext
     */
    private void setTypeMappingContextSchema() {
        try {
            // Nothing is installed when no parser exists; a SchemaException is wrapped so callers
            // see an unchecked error.
            if (schemaParser != null) {
                typeMappingContext.setSchema(schemaParser.getSchema(), true);
            }
        } catch (SchemaException e) {
            throw new RuntimeWrappedException(
                    "Exception occured while parsing schemas",
                    e);
        }
    }

    /**
     * Parses schema into supplied <code>schemaParser</code>.
     * The file is read as WSDL first and as XML Schema if that fails.
     */
    private void parseMappingSchema(String schemaFile, SchemaParser schemaParser)
    {
        // Both errors are kept so that the final message can report why each way of reading
        // failed.
        Exception schemaException = null;
        Exception wsdlException = null;
        // to read model as WSDL or as schema we need complete url,
        // but user will happily specify just file name.
        if (schemaFile.indexOf(':') < 0) {
            schemaFile = "file:" + schemaFile;
        }
        // First parse as WSDL
        try {
            // WSDL is tried first, and its types section feeds the parser; only if that fails is
            // the file parsed as a plain XML Schema.
            XMLSchemaUtil.parseTypes(WSDLUtil.readWSDL((String)null, schemaFile),
                    schemaParser);
        } catch (Exception e) {
            wsdlException = e;
        }
        // Runs only after the WSDL attempt failed, so a readable WSDL is never parsed a second
        // time as schema.
        try {
            // Then as schema
            if (wsdlException != null)
                schemaParser.parse(new Endpoint(schemaFile));
        } catch (Exception e) {
            schemaException = e;
        }

        // if none of these succeeded, then it is exception
        if (schemaException != null && wsdlException != null) {
            throw new RuntimeException(
                    "Referenced file is not XML Schema nor WSDL: " +
                            "\nException (1) Parsing XML Schema: " + schemaException +
                            "\nException (2) Parsing WSDL: " + wsdlException);
        }
    }
    /**
     * Ensures that internal structures are set correctly.
     */
    private void initCompiler(Class[] classes) {
        // Rebuilt on every run, each holding exactly one encoding URI.
        soap11EncodingsList = UtilFactory.getList();
        soap11EncodingsList.add("http://schemas.xmlsoap.org/soap/encoding/");
        soap12EncodingsList = UtilFactory.getList();
        soap12EncodingsList.add(Namespaces.SOAP12_ENC_NS);
        // Encoded use picks the SOAP 1.1 encoding URI only when protocol is exactly
        // PROTOCOL_SOAP11; any other mask, such as SOAP 1.1 together with HTTP GET, gets the SOAP
        // 1.2 encoding URI.
        if (soapEncoding == SOAP_USE_ENCODED) {
            encodingURI = (protocol == PROTOCOL_SOAP11) ? "http://schemas.xmlsoap.org/soap/encoding/" : Namespaces.SOAP12_ENC_NS;
        } else {
            // null when literal encoding
            encodingURI = null;
        }
        // Per-run state is cleared so that a second run on the same instance starts without
        // definitions, shared Java2Schema, signatures or fault messages from the first.
        namespaceDefinitionMap = UtilFactory.getMap();
        reuseJava2Schema = null;
        definedSignatures = UtilFactory.getSet();

        definedFaultMessages = UtilFactory.getMap();

        // Referenced schemas and then inserted schemas are parsed into one fresh parser and
        // resolved together, so references between them can be resolved; any failure aborts the
        // run.
        schemaParser = createSchemaParser(serializationID, encodingURI);
        try {
            for (Iterator iterator = referencedSchemas.iterator(); iterator.hasNext();) {
                parseMappingSchema((String) iterator.next(), schemaParser);
            }
            for (Iterator iterator = insertedSchemas.iterator(); iterator.hasNext();) {
                parseMappingSchema((String) iterator.next(), schemaParser);
            }
            schemaParser.resolve();
        } catch (Exception e) {
            throw new RuntimeWrappedException(
                    "Exception occured while parsing schemas",
                    e);
        }

        // With DD processing the type mapping context comes from it and its header processors and
        // handlers add headers and header schemas; otherwise the repository creates a plain Java
        // context for the serialization and encoding.
        if (processing != null) {
            try {
                typeMappingContext = new DDTypeMappingContext(processing, null, encodingURI);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
            addProcessing(processing, classes);
        } else {
            typeMappingContext = serializationRepository.createTypeMappingContext(
                    serializationID,
                    encodingURI,
                    "java");
        }

        // Must follow the context creation above, since it installs the parsed schemas into that
        // context.
        setTypeMappingContextSchema();

        if (!"multipart/related".equals(attachmentType)) {
            // wsi compliance is only concerned about multipart/related
            useWsiMimeAttachments = false;
            alwaysUseWsiSwaRef = false;
        }

        // The check runs after the reset above, so with a non-multipart attachment type both flags
        // are already false and it never fires.
        if (!useWsiMimeAttachments && alwaysUseWsiSwaRef) {
            throw new IllegalStateException("Java2WSDL is configured to always use swaRef and not WS-I compliant. This setting is wrong.");
        }
    }

    /**
     * Header processors are handled before handlers; both add to the same headers set and
     * headerSchemas map.
     */
    private void addProcessing(Processing processing, Class[] classes) {
        List hps = processing.getHeaderProcessors();
        processHeaders(hps, classes);
        hps = processing.getHandlers();
        processHandlers(hps, classes);
    }

    /**
     * A processor's header is kept only when the directions the processor handles overlap the
     * header's own, and it keeps the header's own direction. Example: a processor for IN only (1)
     * with an IN and OUT header (3) gives 1 & 3 = 1, kept with direction 3; a processor for OUT
     * only (2) with an IN header (1) gives 2 & 1 = 0, dropped.
     */
    private void processHeaders(List hps, Class[] classes) {
        for (Iterator i = hps.iterator(); i.hasNext();) {
            HeaderProcessor hp = (HeaderProcessor) i.next();
            if (hp != null) {
                List headers = hp.getHeaders();
                if (headers != null) {
                    for (Iterator j = headers.iterator(); j.hasNext();) {
                        org.ixretia.wasp.dd.Header header = (org.ixretia.wasp.dd.Header) j.next();

                        int hpDirection = 0;
                        if (hp.isProcessingInMessages())
                            hpDirection |= Header.DIRECTION_IN;
                        if (hp.isProcessingOutMessages())
                            hpDirection |= Header.DIRECTION_OUT;

                        int hdrDirection = 0;
                        if (header.isIn())
                            hdrDirection |= Header.DIRECTION_IN;
                        if (header.isOut())
                            hdrDirection |= Header.DIRECTION_OUT;

                        if ((hpDirection & hdrDirection) != 0) {
                            Header wheader = new Header(header.getName(), header.getType(),
                                    header.getClazz(), hdrDirection);
                            this.headers.add(wheader);
                        }
                    }
                }

                // Schemas of a processor are resolved with the loaders of all processed classes,
                // in the order of the classes array.
                List schs = hp.getSchemas();
                if (schs != null) {
                    ArrayList schemas = new ArrayList();
                    ArrayList loaders = new ArrayList();
                    for (Iterator j = schs.iterator(); j.hasNext();) {
                        org.ixretia.wasp.dd.Schema schema = (org.ixretia.wasp.dd.Schema) j.next();
                        Schema sch = new Schema(schema.getSchemaLocation(), schema.getNamespaceURI());
                        schemas.add(sch);
                    }
                    for (int j = 0; j < classes.length; j++)
                        loaders.add(classes[j].getClassLoader());

                    addHeaderSchemas((Schema[]) schemas.toArray(new Schema[0]), (ClassLoader[]) loaders.toArray(new ClassLoader[0]));
                }
            }
        }
    }

    /**
     * Works like processHeaders, but a handler has no direction of its own, so any header marked
     * IN or OUT is kept and one marked neither is dropped.
     */
    private void processHandlers(List hps, Class[] classes) {
        for (Iterator i = hps.iterator(); i.hasNext();) {
            Handler hp = (Handler) i.next();
            if (hp != null) {
                List headers = hp.getHeaders();
                if (headers != null) {
                    for (Iterator j = headers.iterator(); j.hasNext();) {
                        org.ixretia.wasp.dd.Header header = (org.ixretia.wasp.dd.Header) j.next();

                        int hdrDirection = 0;
                        if (header.isIn())
                            hdrDirection |= Header.DIRECTION_IN;
                        if (header.isOut())
                            hdrDirection |= Header.DIRECTION_OUT;

                        if (hdrDirection != 0) {
                            Header wheader = new Header(header.getName(), header.getType(),
                                    header.getClazz(), hdrDirection);
                            this.headers.add(wheader);
                        }
                    }
                }

                List schs = hp.getSchemas();
                if (schs != null) {
                    ArrayList schemas = new ArrayList();
                    ArrayList loaders = new ArrayList();
                    for (Iterator j = schs.iterator(); j.hasNext();) {
                        org.ixretia.wasp.dd.Schema schema = (org.ixretia.wasp.dd.Schema) j.next();
                        Schema sch = new Schema(schema.getSchemaLocation(), schema.getNamespaceURI());
                        schemas.add(sch);
                    }
                    for (int j = 0; j < classes.length; j++)
                        loaders.add(classes[j].getClassLoader());

                    addHeaderSchemas((Schema[]) schemas.toArray(new Schema[0]), (ClassLoader[]) loaders.toArray(new ClassLoader[0]));
                }
            }
        }
    }
    
    /**
     * An explicit include of the method's own complete name wins; otherwise the inherited method's
     * signature decides through the normal inclusion test.
     */
    private boolean testSuperMethodInclusion(String methodSignature, String superSignature) {
        if (includedMethods != null && includedMethods.contains(methodSignature)) {
            return true;
        } else {
            return testMethodInclusion(superSignature);
        }
    }

    /**
     * Create Java2Schema according to current settings.
     * @return Created instance.
     */
    private Java2Schema createJava2Schema() {
        // Each new Java2Schema copies the current settings; the class sets are copied by addAll,
        // so later changes to excludedClasses or includedClasses do not reach an already created
        // Java2Schema.
        Java2Schema java2Schema = Java2SchemaFactory.newJava2Schema();
        java2Schema.setSortingFields(sortingFields);
        // Interfaces map to structures when enableStructures is on and to remote references
        // otherwise.
        if (enableStructures) {
            java2Schema.setInterfaceMappingMode(Java2Schema.MODE_INTERFACE_TO_STRUCTURE);
        } else {
            java2Schema.setInterfaceMappingMode(Java2Schema.MODE_INTERFACE_TO_REMOTE_REF);
        }
        java2Schema.setInheritanceMapping(inheritanceMapping);
        java2Schema.setJavaMappingExtension(javaMappingExtension);
        java2Schema.setPackageMapping(packageNamespaceMapping);
        java2Schema.getExcludedClasses().addAll(excludedClasses);
        java2Schema.getIncludedClasses().addAll(includedClasses);
        java2Schema.setSOAPEncoding(soapEncoding);
        java2Schema.setMultidimArrays(multidimArrays);
        java2Schema.setMappingSchemas(referencedSchemas, insertedSchemas);
        java2Schema.setDDProcessing(processing);
        java2Schema.setSerializationID(getSerializationID());
        java2Schema.setAttachmentType(attachmentType);
        // While useNillable is null the Java2Schema keeps its own nillable default.
        if (useNillable != null) {
            java2Schema.setUseNillable(useNillable);
        }
        if (verbose > 0) {
            java2Schema.setVerbose(verbose);
        }
        // The same flag drives swaRef mapping of attachments in the schemas and the WS-I branches
        // of the message and binding builders, keeping both consistent.
        java2Schema.setMapAttachmentToWsiSwaRef(useWsiMimeAttachments);
        return java2Schema;
    }

    /**
     * Returns target namespace to use for the class.
     * Caches package to namespace mapping.
     *
     * @param className Canonical class name
     * @return Target namespace for the class.
     */
    private String getTargetNamespace(String className) {
        // Runtime mode puts every class into the runtime endpoint URI namespace, so all classes
        // share one Definition.
        if (runtimeMode) {
            return runtimeEndpointURI;
        }

        // This class name maps to the fixed namespace that updateDefinitions and writeDefinitions
        // also use for the shared types definition.
        if ("com.ixretia.types.SchemaTypes".equals(className)) {
            return "http://ixretia.com/wsdl/SchemaTypes/";
        }

        // Namespaces are cached per package, so later classes of the same package land in the same
        // Definition and a mapping already present in the map takes precedence.
        String pkg = ClassHelper.getPackage(className);
        // get mapping for package.
        String namespace = (String) packageNamespaceMapping.get(pkg);
        if (namespace == null) {
            namespace = ClassHelper.getDefaultTargetNamespace(pkg);
            packageNamespaceMapping.put(pkg, namespace);
        }

        return namespace;
    }

    /**
     * Returns Definition allocated for class.
     */
    private Namespace2Definition getDefinition(Class typeClass) {
        return getDefinition(typeClass.getName());
    }

    /**
     * Returns Definition allocated for class.
     */
    private Namespace2Definition getDefinition(String className) {
        // One Namespace2Definition exists per target namespace; classes whose packages map to the
        // same namespace add their port types, bindings and services to the same Definition.
        String tns = getTargetNamespace(className);
        Namespace2Definition ns2def = (Namespace2Definition) namespaceDefinitionMap.get(tns);
        if (ns2def == null) {
            debugging("(X) Creating new Definition file for class '"+ className + "'");
            //Creates new Definition class for given targetns
            ns2def = new Namespace2Definition();

            ns2def.definition = wsdlFactory.newDefinition();

            ns2def.definition.setTargetNamespace(tns);
            ns2def.definition.setQName(new QName(tns, className));
            // Definitions built here have no source document, so they get a fixed in-memory base
            // URI.
            ns2def.definition.setDocumentBaseURI("memory://ixretia.com");

            // With reuseTypes every Definition shares one lazily created Java2Schema, so all types
            // end up in one schema set that updateDefinitions puts into the SchemaTypes
            // definition.
            if (reuseTypes) {
                // if need to reuse types, then use reuseJava2Schema
                if (reuseJava2Schema == null) {
                    reuseJava2Schema = createJava2Schema();
                }
                ns2def.java2Schema = reuseJava2Schema;
            } else {
                ns2def.java2Schema = createJava2Schema();
            }
            namespaceDefinitionMap.put(tns, ns2def);
        }
        return ns2def;
    }

    /**
     * Writes definitions for all namespaces.
     */
    private void writeDefinitions(Definition[] definitions) {
        // Each Definition is written to its own Writer from compilerIO, and the writer is flushed
        // and closed before the next one is opened.
        int j;
            try {
                for (j = 0; j < definitions.length; j++) {
                    String fileName = (String) namespaceFileNameMapping.get(definitions[j].getTargetNamespace());
                    // This file name must match the import location that getWsdlTypes2Import
                    // writes into the other definitions.
                    if ("http://ixretia.com/wsdl/SchemaTypes/".equals(definitions[j].getTargetNamespace())) {
                        fileName = "Definition_com_ixretia_types_SchemaTypes.wsdl";
                    }
                    // Example: a namespace mapped from packages org.example.calc and
                    // org.example.util gives Definitions_org_example_calc_org_example_util.wsdl in
                    // list order; the default package, with an empty name, adds nothing.
                    if (fileName == null) {
                        StringBuffer buf = new StringBuffer("Definitions");
                        List pckgList = ClassHelper.getPackagesForTargetNamespaceURI(packageNamespaceMapping,
                                definitions[j].getTargetNamespace());
                        for (Iterator pckgIter = pckgList.iterator(); pckgIter.hasNext();) {
                            String pckgName = (String) pckgIter.next();
                            if (pckgName.length() > 0) {
                                buf.append("_").append(pckgName.replace('.','_'));
                            }
                        }
                        buf.append(".wsdl");
                        fileName = buf.toString();
                    }
                    debugging("(X) Creating WSDL file: '" + fileName + "'");
                    // Any failure, a missing compilerIO included, is wrapped and stops writing, so
                    // definitions after the failing one are not written.
                    Writer writer = compilerIO.getWriter(fileName);
                    wsdlWriter.writeWSDL(definitions[j], writer);
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                throw new RuntimeWrappedException("Creating WSDLs: ", e);
            }
    }

    /**
     * Parses given schema file and returns target namespaces of the schemas
     * it contains, so that it can be imported into a Definition file.
     * If the <code>schemaFile</code> is not WSDL file, then it considers it
     * to be a file containing just a schema, and returns true together with
     * the schema's target namespace (or an empty set if it has none).
     * @param schemaFile Schema file be parsed.
     * @return Namespaces to import.
     */
    private Namespaces2Import getNamespaces2Import(String schemaFile) {
        // The file is parsed once with DOM and then read as WSDL; a WSDLException is what marks it
        // as a plain schema. Parse errors are wrapped as runtime errors.
        Document document = null;
        try {
            document = documentBuilder.parse(schemaFile);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Exception occured while parsing XML", e);
        }
        Definition definition = null;
        try {
            definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);
            List tnsList = UtilFactory.getList();
            // Each types child is cast to UnknownExtensibilityElement holding a schema; schemas
            // without a target namespace are left out of the list.
            Iterator schemasIterator = definition.getTypes().getExtensibilityElements().iterator();
            while (schemasIterator.hasNext()) {
                UnknownExtensibilityElement extEl =
                        (UnknownExtensibilityElement) schemasIterator.next();
                String tns = ElementHelper.getTargetNamespace(extEl.getElement(), null);
                if (tns != null) {
                    tnsList.add(tns);
                }
            }
            return new Namespaces2Import(false, tnsList);
        } catch (WSDLException e) {
            // not WSDL, so take it as schema
            String tns = ElementHelper.getTargetNamespace(document.getDocumentElement(), null);
            if (tns == null) {
                return new Namespaces2Import(true, Collections.EMPTY_SET);
            } else {
                return new Namespaces2Import(true, Collections.singleton(tns));
            }
        }
    }

    /**
     * Parses like getNamespaces2Import, but returns the schema elements themselves for copying
     * into a types section; a plain schema file yields its root element, and a document without
     * root yields none.
     */
    private Element[] getElements2Insert(String schemaFile) {
        Document document = null;
        try {
            document = documentBuilder.parse(schemaFile);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Exception occured while parsing XML", e);
        }
        Definition definition = null;
        try {
            definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);
            List tnsList = UtilFactory.getList();
            Iterator schemasIterator = definition.getTypes().getExtensibilityElements().iterator();
            while (schemasIterator.hasNext()) {
                UnknownExtensibilityElement extEl =
                        (UnknownExtensibilityElement) schemasIterator.next();
                if (extEl.getElement() != null) {
                    tnsList.add(extEl.getElement());
                }
            }
            return (Element[]) tnsList.toArray(new Element[0]);
        } catch (WSDLException e) {
            if (document.getDocumentElement() == null) {
                return new Element[0];
            } else {
                return new Element[]{document.getDocumentElement()};
            }
        }
    }

    /**
     * Runs after all classes so that definitions exist; with no definition there is nowhere to put
     * the types, so it returns. With reuseTypes the types go only into the shared Java2Schema;
     * otherwise each extra type is mapped into every definition's Java2Schema, so each WSDL
     * carries its own copy.
     */
    private void generateExtraTypes() {
        if (namespaceDefinitionMap.size() == 0 || extraTypes == null || extraTypes.size() ==
                0) {
            return;
        }
        if (reuseTypes) {
            Namespace2Definition ns2def = getDefinition("com.ixretia.types.SchemaTypes");
            Java2Schema java2Schema = ns2def.java2Schema;
            for (Iterator typeIter = extraTypes.iterator(); typeIter.hasNext();) {
                Class className = (Class) typeIter.next();
                debugging("(X) Generating extra type: " + className);
                java2Schema.mapJavaType(className);
            }
        } else {
            for (Iterator typeIter = extraTypes.iterator(); typeIter.hasNext();) {
                Class className = (Class) typeIter.next();
                for (Iterator ns2defIter = namespaceDefinitionMap.values().iterator();
                     ns2defIter.hasNext();) {
                    Namespace2Definition ns2def = (Namespace2Definition) ns2defIter.next();
                    Java2Schema java2Schema = ns2def.java2Schema;
                    java2Schema.mapJavaType(className);
                }
            }
        }
    }

    /**
     * If necessary, imports SchemaTypes definition file into all definitions
     * and returns updated array of definition.
     */
    private Definition[] updateDefinitions() {
        // importSet stays null unless reuseTypes is on; then it holds one import per schema
        // namespace of the shared definition, all added to the other definitions.
        Set importSet = null;
        if (reuseTypes) {
            Namespace2Definition ns2def = getDefinition("com.ixretia.types.SchemaTypes");
            // In reuse mode only the SchemaTypes definition receives generated and inserted
            // schemas; the others reach them through wsdl:import.
            updateTypes(ns2def.definition, getSchemataFromJava2Schema(ns2def));
            importSet = getWsdlTypes2Import(ns2def.definition, ns2def.java2Schema.getAllSchemas().keySet());
            putInsertedSchemas(ns2def.definition);
        } else {
            // Without reuse each definition carries its own generated schemas, minus inserted
            // namespaces, followed by the inserted schema elements.
            for (Iterator defIter = namespaceDefinitionMap.values().iterator(); defIter.hasNext();) {
                Namespace2Definition ns2def = (Namespace2Definition) defIter.next();
                updateTypes(ns2def.definition, getSchemataFromJava2Schema(ns2def));
                putInsertedSchemas(ns2def.definition);
            }
        }
        // put referenced schema files into WSDLs
        for (Iterator refIter = namespaceDefinitionMap.values().iterator(); refIter.hasNext();) {
            putReferencedSchemas(((Namespace2Definition) refIter.next()).definition);
        }

        // The array follows the iteration order of namespaceDefinitionMap.
        Definition[] defs = new Definition[namespaceDefinitionMap.size()];
        Iterator defIter = namespaceDefinitionMap.values().iterator();
        int defIndex = 0;
        while (defIter.hasNext()) {
            Definition definition = ((Namespace2Definition) defIter.next()).definition;
            defs[defIndex++] = definition;
            // The SchemaTypes definition itself is skipped so it does not import its own
            // namespaces.
            if (importSet != null && !"http://ixretia.com/wsdl/SchemaTypes/".equals(definition.getTargetNamespace())) {
                for (Iterator importIter = importSet.iterator(); importIter.hasNext();) {
                    Import importNS = (Import) importIter.next();
                    definition.addImport(importNS);
                }
            }
        }
        return defs;
    }

    /**
     * Returns collection of schemata to add to Definition.
     * It removes inserted schemas.
     */
    private Set getSchemataFromJava2Schema(Namespace2Definition ns2def) {
        // Generated schemas whose namespace belongs to an inserted schema are dropped, because
        // putInsertedSchemas adds the inserted documents themselves.
        Set schemaSet = UtilFactory.getSet();
        Map schemata = ns2def.java2Schema.getAllSchemas();
        for (Iterator i = schemata.keySet().iterator(); i.hasNext();) {
            String ns = (String) i.next();
            if (!insertedSchemasNS.contains(ns)) {
                schemaSet.add(schemata.get(ns));
            }
        }
        return schemaSet;
    }

    /**
     * Puts all schemas into Definition file.
     */
    private void updateTypes(Definition definition, Collection schemaSet) {
        // if there are no schemas to add, update nothing
        if (schemaSet.isEmpty()) {
            return;
        }
        // Types is created on demand, and each schema element is wrapped in its own
        // UnknownExtensibilityElement.
        Types types = definition.getTypes();
        if (types == null) {
            types = definition.createTypes();
            definition.setTypes(types);
        }

        for (Iterator schemaIter = schemaSet.iterator(); schemaIter.hasNext();) {
            UnknownExtensibilityElement unknwExtEl = new UnknownExtensibilityElement();
            unknwExtEl.setElement((Element) schemaIter.next());
            types.addExtensibilityElement(unknwExtEl);
        }

    }

    /**
     * Returns imports which have to be added to the WSDL for types
     * exported to WSDL.
     */
    private final Set getWsdlTypes2Import(Definition definition, Collection schemaSet) {
        // Every import points at the fixed SchemaTypes file name, one import per namespace.
        Set importSet = UtilFactory.getSet();
        for (Iterator nsIter = schemaSet.iterator(); nsIter.hasNext();) {
            Import defImport = definition.createImport();
            defImport.setNamespaceURI((String) nsIter.next());
            defImport.setLocationURI("Definition_com_ixretia_types_SchemaTypes.wsdl");
            importSet.add(defImport);
        }
        return importSet;
    }

    /**
     * Reads and adds schemas defined in {@link #insertedSchemas}
     * schemalocations into Definition file.
     */
    private final void putInsertedSchemas(Definition definition) {
        // if there are no schemas to add, update nothing
        if (insertedSchemas.isEmpty()) {
            return;
        }
        Types types = definition.getTypes();
        if (types == null) {
            types = definition.createTypes();
            definition.setTypes(types);
        }
        // Each inserted file is parsed again on every call, which means once per definition that
        // receives it.
        for (Iterator schemaIterator = insertedSchemas.iterator(); schemaIterator.hasNext();) {
            String schema = (String) schemaIterator.next();

            Element[] elems2Insert = getElements2Insert(schema);
            for (int i = 0; i < elems2Insert.length; i++) {
                UnknownExtensibilityElement extElem = new UnknownExtensibilityElement();
                extElem.setElement(elems2Insert[i]);
                types.addExtensibilityElement(extElem);
            }
        }
    }

    /**
     * Puts referenced schema files into WSDL files.
     * If the referenced file is XML schema file, it embraces it
     * into XML Schema import element, otherwise it imports the WSDL
     * for each namespace of the schemas it contains.
     */
    private void putReferencedSchemas(Definition definition) {
        // Locations already imported by an xsd:import in the types section are skipped, so one
        // schema file is not imported twice.
        Set importedLocations = getImportedLocations(definition);
        // used only if ref files are XSD
        List xsdsToImport = new ArrayList();
        for (Iterator schemaIterator = referencedSchemas.iterator(); schemaIterator.hasNext();) {
            String schema = (String) schemaIterator.next();
            Namespaces2Import namespacesToImport = getNamespaces2Import(schema);
            // A WSDL file becomes one wsdl:import per contained schema namespace, all with the
            // file as location; a WSDL without namespaced schemas adds no import.
            if (namespacesToImport.xsdFile == false) {
                for (Iterator i = namespacesToImport.constainedSchemaNss.iterator();
                     i.hasNext();) {
                    Import defImport = definition.createImport();
                    defImport.setLocationURI(schema);
                    defImport.setNamespaceURI((String) i.next());
                    definition.addImport(defImport);
                }
            } else {
                // is XSD
                if (!importedLocations.contains(schema)) {
                    // A schema without target namespace is imported under a fixed default
                    // namespace.
                    String namespace = namespacesToImport.constainedSchemaNss.isEmpty() ?
                            "http://ixretia.com/xsd/SchemaTypes/" :
                            (String) namespacesToImport.constainedSchemaNss.iterator().next();
                    xsdsToImport.add(new NamespaceLocationPair(namespace, schema));
                }
            }
        }

        // All XSD imports are collected into one new schema element appended to types.
        if (!xsdsToImport.isEmpty()) {
            Element xmlSchema = createImportSchema(xsdsToImport);
            updateTypes(definition, Collections.singleton(xmlSchema));
        }
    }

    /**
     * Creates raw XML Schema containing import elements according
     * to <code>xsdsToImport</code>. XML Schema prefix is bound
     * to well known namespace prefix {@link com.garnetor.Namespaces#wellKnownNS}.
     * @param xsdsToImport List of NamespaceLocationPair
     * @return Created schema as DOM Element not attached to any Document.
     */
    private Element createImportSchema(List xsdsToImport) {
        // The schema element is created in a fresh Document but never appended to it, so callers
        // receive a detached element. Example: two pairs give one schema element with two import
        // children, each carrying namespace and schemaLocation.
        Document doc = documentBuilder.newDocument();
        String namespace = "http://www.w3.org/2001/XMLSchema";
        String xsdPrefix = (String) Namespaces.wellKnownNS.get(namespace);
        Element schemaElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + ":schema");
        // The well-known prefix is declared explicitly on the element, since nothing above it
        // declares that prefix when it is serialized.
        schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + xsdPrefix, "http://www.w3.org/2001/XMLSchema");
        for (Iterator importI = xsdsToImport.iterator();
             importI.hasNext();) {
            NamespaceLocationPair cNsLoc =
                    (NamespaceLocationPair) importI.next();
            Element cImportEl = doc.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + ":import");
            cImportEl.setAttribute("namespace", cNsLoc.namespace);
            cImportEl.setAttribute("schemaLocation", cNsLoc.location);
            schemaElement.appendChild(cImportEl);
        }
        return schemaElement;
    }

    /**
     * Returns locations of XML Schemas already imported
     * by the schemas in the Definition's types.
     * @return Set of location of already imported schemas.
     */
    private Set getImportedLocations(final Definition definition) {
        // Only schemas wrapped in UnknownExtensibilityElement are inspected; other extension types
        // are skipped.
        Types types = definition.getTypes();
        if (types == null) {
            return Collections.EMPTY_SET;
        }
        Set result = new HashSet();
        List extElems = types.getExtensibilityElements();
        for (Iterator extElemIter = extElems.iterator(); extElemIter.hasNext();) {
            ExtensibilityElement exElem = (ExtensibilityElement) extElemIter.next();
            if (!(exElem instanceof UnknownExtensibilityElement)) {
                continue;
            }
            Element cXmlSchema = ((UnknownExtensibilityElement) exElem).getElement();
            extractSchemaLocations(cXmlSchema, result);
        }
        return result;
    }

    private void extractSchemaLocations(Element xmlSchema, Set putInto) {
        // Finds import elements at any depth below the schema element; getAttribute returns an
        // empty string when the attribute is missing, hence the length test.
        NodeList imports = xmlSchema.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import");
        int limit = imports.getLength();
        for (int ipos = 0; ipos < limit; ipos++) {
            Element cImport = (Element) imports.item(ipos);
            String cSchemaLocation = cImport.getAttribute("schemaLocation");
            if (cSchemaLocation != null && cSchemaLocation.length() != 0) {
                putInto.add(cSchemaLocation);
            }
        }
    }

    /**
     * Generates identifier which uniquely identifies the current
     * method. It depends on {@link #definition} target namespace,
     * the class name and the method signature.
     */
    private final String generateMethodIdentifier() {
        // Reads the current definition, flatClassName and method fields, so it only works inside
        // processClass's method loop. The result is target namespace, flat class name, '#', method
        // name, '?', then Base64 of the UTF-8 signature; namespace urn:calc, class Calc and method
        // add give urn:calcCalc#add? followed by the encoded signature, which keeps overloads
        // apart.
        StringBuffer uniqueMethodID = new StringBuffer();
        uniqueMethodID.append(definition.getTargetNamespace());
        uniqueMethodID.append(flatClassName);
        uniqueMethodID.append("#");
        uniqueMethodID.append(method.getName());
        uniqueMethodID.append("?");
        try {
            uniqueMethodID.append(new String(
                        Base64.encode(SignatureHelper.getSignature(method).getBytes("UTF-8"), false),
                        "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // This should not occur, UTF-8 is always supported.
            throw new RuntimeWrappedException(e);
        }
        return uniqueMethodID.toString();
    }

    /**
     * Process given class and fills internal WSDL structures.
     */
    private final void processClass(Class toProcess) {
        debugging("::> Processing class: '" + toProcess.getName() + "'");

        // Header part numbering restarts per class and continues across the SOAP 1.1 and SOAP 1.2
        // header messages of that class.
        headerPart = 0;
        clazz = toProcess;

        flatClassName = ClassHelper.getFlatName(toProcess);
        // The ClassInfo from source introspection is passed to every MethodInfo of the class; it
        // is null when introspectSources is off.
        classInfo = introspectSources ? ClassHelper.sourceIntrospection(toProcess, classLoader) : null;
        // getMethods returns public methods including inherited ones; sorting with
        // MethodComparator, tied to the same sortingFields flag as field order, makes operation
        // order independent of reflection order.
        methods = toProcess.getMethods();
        // Duplicate signatures and reused fault messages are tracked per class only.
        definedSignatures = UtilFactory.getSet();
        definedFaultMessages = UtilFactory.getMap();
        if (sortingFields) {
            Arrays.sort(methods, MethodComparator.newInstance());
        }

        // The namespace's Definition and Java2Schema are kept in fields for the helpers; the casts
        // that follow need the factory to return Java2SchemaImpl, whose initCompiler runs per
        // class after the header schema locations are set.
        Namespace2Definition ns2def = getDefinition(toProcess);
        definition = ns2def.definition;
        java2Schema = ns2def.java2Schema;
        ((Java2SchemaImpl) java2Schema).setNamespaceToSchemaLocation(headerSchemas);
        ((Java2SchemaImpl) java2Schema).initCompiler();

        // Creates PortType if we need it for currently processed namespace
        if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11 ||
                (protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
            // One SOAP port type serves both the SOAP 1.1 and SOAP 1.2 bindings; HTTP GET gets its
            // own port type because only some methods qualify for it.
            portTypeSoap = processPortType(PROTOCOL_SOAP11_SOAP12);
            definition.addPortType(portTypeSoap);
        }
        if ((protocol & PROTOCOL_HTTPGET) == PROTOCOL_HTTPGET) {
            portTypeHttpGet = processPortType(PROTOCOL_HTTPGET);
            definition.addPortType(portTypeHttpGet);
        }

        // Creates Bindings if we need it for currently processed namespace
        if (processingMode != MODE_TO_PORTTYPE) {
            // Each requested protocol bit gets its own binding, built before any method so binding
            // operations can be added in the loop.
            if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11) {
                bindingSoap11 = processBinding(PROTOCOL_SOAP11);
                if (bindingSoap11 != null)
                    definition.addBinding(bindingSoap11);
            }
            if ((protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
                bindingSoap12 = processBinding(PROTOCOL_SOAP12);
                if (bindingSoap12 != null)
                    definition.addBinding(bindingSoap12);
            }
            if ((protocol & PROTOCOL_HTTPGET) == PROTOCOL_HTTPGET) {
                bindingHttpGet = processBinding(PROTOCOL_HTTPGET);
                if (bindingHttpGet != null)
                    definition.addBinding(bindingHttpGet);
            }
        } else {
            // Nulling the bindings keeps bindings of a previously processed class from being
            // touched in port-type mode.
            bindingSoap11 = null;
            bindingSoap12 = null;
            bindingHttpGet = null;
        }

        // Header messages and header maps have to be filled before the method loop, because
        // processBindingInput and processBindingOutput append the collected header elements to
        // every binding.
        if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11)
            processHeaderMessage(toProcess.getClassLoader(), PROTOCOL_SOAP11);

        if ((protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12)
            processHeaderMessage(toProcess.getClassLoader(), PROTOCOL_SOAP12);

        // The helper is initialized with the class to find methods sharing a name, and is
        // destroyed after the loop.
        OverloadHelper overloadHelper = OverloadHelper.newInstance();
        overloadHelper.init(clazz);

        // process all methods
        for (int i = 0; i < methods.length; i++) {
            method = methods[i];

            // only public no-static non-Object methods are processed
            modifiers = method.getModifiers();
            // Methods declared by Object never become operations, and static methods are skipped
            // too.
            if (method.getDeclaringClass() == (objectClass == null ? objectClass = classByName("java.lang.Object") : objectClass))
                continue;
            if (!Modifier.isPublic(modifiers)) {
                continue;
            }
            if (Modifier.isStatic(modifiers)) {
                continue;
            }

            // The complete name joins class name, '.', method name and signature; inclusion tests
            // and the one-way lookup both use this form.
            methodSignature = SignatureHelper.getSignature(method);
            methodCompleteName = clazz.getName() + "." + method.getName() + methodSignature;
            // Reset per method, before any test: processMessageFault fills it and
            // processBindingOperation turns its entries into Java fault extensions.
            fault2javaTypeMap = UtilFactory.getMap(7);

            // should this method processed?
            if (!testMethodInclusion(methodCompleteName)) {
                debugging("    Method '" + method.getName() + "' was forbidden");
                continue;
            }

            // test method inheritance
            {
                boolean isMethodForbidden = false;
                // Every super method the method overrides or implements must be allowed as well;
                // the loop keeps going only to log each failure, and any failure skips the method.
                String[] superSignatures = ClassHelper.getSuperMethods(toProcess, method);

                for (int j = 0; j < superSignatures.length; j++) {
                    if (!testSuperMethodInclusion(methodCompleteName, superSignatures[j])) {
                        debugging("    Method '" + method.getName() + "' was forbidden due to inheritance");
                        isMethodForbidden = true;
                    }
                }
                if (isMethodForbidden)
                    continue;
            }

            // MethodInfo gathers names, directions, MIME types and exceptions of the method; the
            // DIME flag is set only for application/dime, and additional exceptions are looked up
            // by the Method object.
            methodInfo = new MethodInfo(method,
                    multipartMethods,
                    classInfo,
                    typeMappingContext,
                    inOutAttachments,
                    attachmentType.equals("application/dime"),
                    DefaultValuesHelper.getInstance().isWsiCompliant(),
                    toProcess,
                    additionalExceptions == null ? null : (Class[]) additionalExceptions.get(method),
                    useWsiMimeAttachments,
                    alwaysUseWsiSwaRef);

            // Duplicates are recognized by operation name plus signature; a later method with the
            // same pair is dropped after the first was processed.
            String methodDefSig = methodInfo.getName() + "#" + methodSignature;

            oneway = oneWayMethods.contains(methodCompleteName);

            // For an overloaded method, methodID is whatever the workaround name adds after the
            // plain method name; it is appended to message, input, output and wrapper names to
            // keep them distinct.
            overloading = overloadHelper.isOverloaded(method);
            methodID = "";
            // create workaround method name which is used
            // to distinguished methods in the case of overloading
            if (overloading) {
                methodID = overloadHelper.getWorkaroundMethodName(method).substring(method.getName().length());
            }

            // Document and wrapped styles get a unique soapAction from generateMethodIdentifier,
            // so a server can tell operations apart by action alone.
            if ((bindingStyle == BINDING_STYLE_DOCUMENT) ||
                    (bindingStyle == BINDING_STYLE_WRAPPED)) {
                soapAction = generateMethodIdentifier();
            } else {
                // With several protocol bits set, protocol is not exactly PROTOCOL_SOAP11, so
                // soapAction stays null even for the SOAP 1.1 binding.
                soapAction = protocol == PROTOCOL_SOAP11 ? "" : null;
            }

            // skip signature-duplicated operations
            if (definedSignatures.contains(methodDefSig)) {
                continue;
            }

            definedSignatures.add(methodDefSig);
            debugging("    { Processing method: '" + method.getName() + "' {");

            // in this map we remember element QName for each message part.
            // If element is null, then it means that we are using type QName.
            Map parameters = UtilFactory.getMap();

            // Messages are built for SOAP first and HTTP GET second, each input before output,
            // with one parameters map, so an output part can reuse the element that its input
            // counterpart created.
            Operation operationSoap = null;
            if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11 ||
                    (protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
                operationSoap = processOperation();
                // Process operation and put it to the portType
                portTypeSoap.addOperation(operationSoap);
                // process message input, output and fault
                processMessageInput(parameters, operationSoap, PROTOCOL_SOAP11_SOAP12);
                processMessageOutput(parameters, operationSoap, PROTOCOL_SOAP11_SOAP12);
                processMessageFault(operationSoap);
            }

            Operation operationHttp = null;
            boolean testHttpGetBindingInclude = true;
            // HTTP GET operations exist only for methods whose parameters map to simple types; the
            // result is kept so the binding step below skips the same methods.
            if ((protocol & PROTOCOL_HTTPGET) == PROTOCOL_HTTPGET &&
                    (testHttpGetBindingInclude = testMethodInclusionForHttpGetBinding(methodInfo,java2Schema.getTypeMappingContext()))) {
                // method can be published with HTTP GET binding
                operationHttp = processOperation();
                portTypeHttpGet.addOperation(operationHttp);
                // process message input, output and fault
                processMessageInput(parameters, operationHttp, PROTOCOL_HTTPGET);
                processMessageOutput(parameters, operationHttp, PROTOCOL_HTTPGET);
                processMessageFault(operationHttp);
            }

            // if we are not creating bindings, then stop processing
            if (processingMode == MODE_TO_PORTTYPE) {
                // In port-type mode the method ends here, after its operations and messages.
                debugging("    }}");
                continue;
            }

            // SOAP 1.1 and SOAP 1.2 binding operations both refer to the single SOAP operation;
            // input, output and faults are built per protocol from the same method state.
            if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11) {
                // Process operation and put it to the binding
                BindingOperation bindingOperation11 = processBindingOperation(PROTOCOL_SOAP11, operationSoap);
                bindingSoap11.addBindingOperation(bindingOperation11);
                // process input, output and fault
                BindingInput bindingInput11 = processBindingInput(PROTOCOL_SOAP11);
                if (bindingInput11 != null)
                    bindingOperation11.setBindingInput(bindingInput11);
                BindingOutput bindingOutput11 = processBindingOutput(PROTOCOL_SOAP11);
                if (bindingOutput11 != null)
                    bindingOperation11.setBindingOutput(bindingOutput11);
                BindingFault[] bindingFaults11 = processBindingFault(PROTOCOL_SOAP11, operationSoap);
                for (int j = 0; j < bindingFaults11.length; j++)
                    bindingOperation11.addBindingFault(bindingFaults11[j]);
            }

            if ((protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
                // Process operation and put it to the binding
                BindingOperation bindingOperation12 = processBindingOperation(PROTOCOL_SOAP12, operationSoap);
                if (bindingSoap12 != null)
                    bindingSoap12.addBindingOperation(bindingOperation12);
                // process input, output and fault
                BindingInput bindingInput12 = processBindingInput(PROTOCOL_SOAP12);
                if (bindingInput12 != null)
                    bindingOperation12.setBindingInput(bindingInput12);
                BindingOutput bindingOutput12 = processBindingOutput(PROTOCOL_SOAP12);
                if (bindingOutput12 != null)
                    bindingOperation12.setBindingOutput(bindingOutput12);
                BindingFault[] bindingFaults12 = processBindingFault(PROTOCOL_SOAP12, operationSoap);
                for (int j = 0; j < bindingFaults12.length; j++)
                    bindingOperation12.addBindingFault(bindingFaults12[j]);
            }

            if ((protocol & PROTOCOL_HTTPGET) == PROTOCOL_HTTPGET &&
                    testHttpGetBindingInclude) {
                // Process operation and put it to the binding
                BindingOperation bindingOperation = processBindingOperation(PROTOCOL_HTTPGET, operationHttp);
                bindingHttpGet.addBindingOperation(bindingOperation);
                // process input, output and fault
                BindingInput bindingInput = processBindingInput(PROTOCOL_HTTPGET);
                if (bindingInput != null)
                    bindingOperation.setBindingInput(bindingInput);
                BindingOutput bindingOutput = processBindingOutput(PROTOCOL_HTTPGET);
                if (bindingOutput != null)
                    bindingOperation.setBindingOutput(bindingOutput);
                BindingFault[] bindingFaults = processBindingFault(PROTOCOL_HTTPGET, operationHttp);
                for (int j = 0; j < bindingFaults.length; j++)
                    bindingOperation.addBindingFault(bindingFaults[j]);
            }

            debugging("    }}");
        }
        // Overload data is released once all methods of the class are done.
        overloadHelper.destroy();
        overloadHelper = null;

        // Only MODE_TO_SERVICE adds a service with ports; any other mode stops after port types and
        // bindings.
        if (processingMode != MODE_TO_SERVICE) {
            return;
        }
        // Runs once per class; classes sharing a namespace and service name add their ports to the
        // same service.
        processService();
    }


    /**
     * Creates PortType for the current class and given protocol.
     */
    private final PortType processPortType(int protocol) {
        // The local name is the flat class name, or the class UID in runtime mode, plus _HttpGet
        // for HTTP GET; Calc gives Calc and Calc_HttpGet.
        PortType portType = definition.createPortType();
        String localPart = (runtimeMode) ? ClassHelper.getClassUID(clazz) : flatClassName;
        if (protocol == PROTOCOL_HTTPGET) {
            localPart += SUFFIX_HTTPGET;
        }
        QName ptName = new QName(definition.getTargetNamespace(), localPart);
        portType.setQName(ptName);
        debugging("      PortType created: name='" + portType.getQName() + "'");
        return portType;
    }

    /**
     * Returns Binding for given namespace and protocol.
     */
    private final Binding processBinding(int protocol) {
        // Binding names follow the port type names, with _SOAP12 added for SOAP 1.2: Calc,
        // Calc_SOAP12 and Calc_HttpGet. Failing to create the protocol extension is only logged,
        // leaving a binding without it.
        Binding binding = definition.createBinding();
        String bindingLocalName = (runtimeMode) ? ClassHelper.getClassUID(clazz) : flatClassName;
        if (protocol == PROTOCOL_HTTPGET) {
            bindingLocalName += SUFFIX_HTTPGET;
            binding.setPortType(portTypeHttpGet);
            HTTPBinding httpBinding = null;
            try {
                httpBinding = createHTTPBinding();
                binding.addExtensibilityElement(httpBinding);
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " + binding.toString() + ": " +
                        e.getMessage());
            }
        }
        if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11 ||
                (protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
            // if protocol mode is SOAP12 then name must be different
            binding.setPortType(portTypeSoap);
            if (protocol == PROTOCOL_SOAP12)
                bindingLocalName += SUFFIX_SOAP12;
            SOAPBinding soapBinding = null;
            try {
                soapBinding = createSOAPBinding(protocol, bindingStyle);
                binding.addExtensibilityElement(soapBinding);
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " + binding.toString() + ": " +
                        e.getMessage());
            }
        }
        QName bindingName = new QName(definition.getTargetNamespace(), bindingLocalName);
        binding.setQName(bindingName);
        debugging("      Binding created: name='" + binding.getQName() + "'");
        return binding;
    }

    /**
     * Returns Operation for given PortType.
     */
    private final Operation processOperation() {
        // The operation name comes from MethodInfo, so overloads share a name and are told apart
        // by their input and output names.
        Operation operation = definition.createOperation();
        operation.setName(methodInfo.getName());
        operation.setStyle((oneway) ? (OperationType.ONE_WAY) : (OperationType.REQUEST_RESPONSE));
        debugging("        Operation created: name='" + operation.getName() + "'");
        return operation;
    }

    /**
     * Processes input message for operation.
     * This method also adds message to Definition file.
     */
    private final void processMessageInput(Map parameters, Operation operation, int protocol) {
        Message inputMsg = definition.createMessage();

        setMessageQNameInput(inputMsg, protocol);

        // Wrapped style applies only to SOAP requests; HTTP GET input always uses one part per
        // parameter.
        if ((bindingStyle == BINDING_STYLE_WRAPPED) && (protocol != PROTOCOL_HTTPGET)) {
            processMessageInputWrapped(inputMsg, parameters);
        } else {
            processMessageInputDocOrRpc(inputMsg, parameters, operation, protocol);
        }
        definition.addMessage(inputMsg);

        Input input = definition.createInput();

        // Overloaded operations get named inputs built from the method name, methodID and _input,
        // matching processBindingInput.
        if (overloading) {
            input.setName(methodInfo.getName() + "_" + methodID + "_input");
        }

        input.setMessage(inputMsg);
        operation.setInput(input);

        debugging("        Message created: name='" + inputMsg.getQName() + "'");
    }

    private void setMessageQNameInput(Message inputMsg, int protocol) {
        // Example: class Calc, method add, not overloaded, over SOAP gives Calc_add_Request_Soap,
        // and over HTTP GET Calc_add_Request_HttpGet.
        setMessageQNameCommon(inputMsg, protocol, SUFFIX_MESSAGE_NAME_REQUEST);
    }

    private void processMessageInputWrapped(Message inputMsg, final Map parameters) {
        // The request wrapper element is named after the method plus methodID in the definition
        // namespace; the flag lets the wrapper carry attachments itself when WS-I attachments are
        // off or always use swaRef.
        QName wrapper = ((Java2SchemaImpl) java2Schema).createRequestWrapper(
                new QName(definition.getTargetNamespace(),
                        methodInfo.getName() + methodID)
                , methodInfo, !useWsiMimeAttachments || alwaysUseWsiSwaRef);

        MessagePart messagePart = createMessagePart(inputMsg, parameters, wrapper);
        // Outside the always-swaRef WS-I mode, attachment parameters get parts of their own next
        // to the wrapper, and OUT parameters are left out of the request.
        if (attachmentType == "multipart/related" &&
            (useWsiMimeAttachments == false || !alwaysUseWsiSwaRef)) {
            processAttachmentParametersMime(inputMsg, parameters, MethodInfo.PARAM_OUT, messagePart);
        }
    }

    /**
     * A single part named parameters refers to the wrapper element; the parameters map records the
     * wrapper under a MessagePart that has only the part name set.
     */
    private MessagePart createMessagePart(Message inputMsg, Map parameters, QName wrapper) {
        MessagePart messagePart = new MessagePart();
        messagePart.partName = PART_NAME_PARAMETERS;

        Part part = definition.createPart();
        part.setName(PART_NAME_PARAMETERS);
        part.setElementName(wrapper);
        parameters.put(messagePart, wrapper);
        inputMsg.addPart(part);
        return messagePart;
    }

    private void processMessageInputDocOrRpc(Message inputMsg, final Map parameters, Operation operation, int protocol) {
        // paramOrder lists every parameter, OUT ones included, since parameterOrder names parts of
        // both messages.
        List paramOrder = UtilFactory.getList();
        int j, paramCount = methodInfo.getParameterTypes().length;
        for (j = 0; j < paramCount; j++) {
            String parameterName = methodInfo.getParameterNames()[j];
            paramOrder.add(parameterName);
            // out parameters are not part of the input message
            if (methodInfo.getParameterDirection(j) == MethodInfo.PARAM_OUT) {
                continue;
            }

            // A WS-I attachment not referenced by swaRef is typed as base64Binary directly instead
            // of being mapped.
            Class parameterType = methodInfo.getParameterTypes()[j];
            // WS-I attachment which is not referenced by swaRef
            boolean wsiUnrefAttachment = useWsiMimeAttachments &&
                    !alwaysUseWsiSwaRef &&
                    (messageAttachmentClass == null ? messageAttachmentClass = classByName("org.garnetor.wasp.types.MessageAttachment") : messageAttachmentClass).isAssignableFrom(parameterType);

            QName qName;
            if (wsiUnrefAttachment) {
                // in this case attachment is Base64Binary anyway
                qName = com.garnetor.wsdl.util.WSDLUtil.BASE64_BINARY_TYPE;
            } else {
                qName = java2Schema.mapJavaType(parameterType);
            }

            // The MessagePart key, type QName plus name, lets processMessageOutputDocOrRpc find
            // the element created here for an INOUT parameter.
            MessagePart messagePart = new MessagePart();
            messagePart.partType = qName;
            messagePart.partName = parameterName;
            Part part = definition.createPart();
            part.setName(parameterName);

            // type reference for HTTP GET, RPC, or WS-I unreferenced attachment
            if (protocol == PROTOCOL_HTTPGET ||
                    bindingStyle == BINDING_STYLE_RPC ||
                    wsiUnrefAttachment) {
                // A null value records that this part uses a type, not an element.
                parameters.put(messagePart, null);
                part.setTypeName(qName);
            } else { // element reference
                // The element is named after the parameter in the type's namespace, and the QName
                // returned by mapSchemaType is what the part refers to.
                QName elemQName = new QName(qName.getNamespaceURI(), parameterName);
                qName = java2Schema.mapSchemaType(parameterType, elemQName, qName);
                parameters.put(messagePart, qName);
                part.setElementName(qName);
            }
            inputMsg.addPart(part);
        }
        // An operation without any parameter gets no parameterOrder.
        if (!paramOrder.isEmpty()) {
            operation.setParameterOrdering(paramOrder);
        }
    }

    /**
     * Creates Output message for operation. If operation is OneWay
     * no message is created. This method also creates Message element
     * and puts it into Definition file.
     */
    private final void processMessageOutput(Map parameters, Operation operation, int protocol) {
        // if operation is oneway, then it has no output message
        if (oneway) {
            return;
        }

        Message outputMsg = definition.createMessage();

        setMessageQNameOutput(outputMsg, protocol);

        // Unlike the input side, the wrapped branch here is chosen by binding style alone, HTTP
        // GET included.
        if ((bindingStyle == BINDING_STYLE_WRAPPED))
            processMessageOutputWrapped(outputMsg, parameters);
        else
            processMessageOutputDocOrRpc(outputMsg, parameters, protocol);
        definition.addMessage(outputMsg);

        Output output = definition.createOutput();
        if (overloading) {
            output.setName(methodInfo.getName() + "_" + methodID + "_output");
        }
        output.setMessage(outputMsg);
        operation.setOutput(output);

        debugging("        Message created: name='" + outputMsg.getQName() + "'");
    }

    private void setMessageQNameOutput(Message outputMsg, int protocol) {
        setMessageQNameCommon(outputMsg, protocol, SUFFIX_MESSAGE_NAME_RESPONSE);
    }

    private void setMessageQNameCommon(Message theMessage, int protocol, String suffixPart) {
        // Example: class Calc, overloaded add with methodID X, response over SOAP gives
        // Calc_add_X_Response_Soap; SOAP 1.1 and 1.2 share the name because they share one port
        // type.
        String suffix = (protocol == PROTOCOL_HTTPGET) ? SUFFIX_HTTPGET : SUFFIX_SOAP;
        // set message name
        // must be distinct for each protocols so SOAP_11 and HTTP Get
        String targetNamespace = definition.getTargetNamespace();
        String localNamePrefix = new StringBuffer()
                .append(flatClassName).append("_")
                .append(methodInfo.getName())
                .toString();
        String localNameSuffix = new StringBuffer()
                .append(suffixPart)
                .append(suffix).toString();
        QName name;
        if (overloading) {
            name = new QName(targetNamespace,
                    new StringBuffer()
                    .append(localNamePrefix)
                    .append("_")
                    .append(methodID)
                    .append(localNameSuffix)
                    .toString());
        } else {
            name = new QName(targetNamespace,
                    new StringBuffer().append(localNamePrefix)
                    .append(localNameSuffix).toString());
        }
        theMessage.setQName(name);
    }

    private void processMessageOutputWrapped(Message outputMsg, final Map parameters) {
        // The response wrapper is named method plus Response plus methodID, so a plain add gets
        // addResponse.
        QName wrapper = ((Java2SchemaImpl) java2Schema).createResponseWrapper(
                new QName(definition.getTargetNamespace(),
                        methodInfo.getName() + "Response" + methodID),
                methodInfo,
                !useWsiMimeAttachments || alwaysUseWsiSwaRef);

        MessagePart messagePart = createMessagePart(outputMsg, parameters, wrapper);
        // add attachment to parameters
        if ((attachmentType == "multipart/related") &&
            (!useWsiMimeAttachments || !alwaysUseWsiSwaRef)) {
            // return value sent as attachment
            if (methodInfo.getResponseMimeType() != null) {
                // A return value sent as an attachment gets its own part named response.
                Class returnValueType = methodInfo.getReturnValueType();
                processAttachmentWrapped(outputMsg,
                        PART_NAME_RESULT,
                        returnValueType,
                        messagePart,
                        parameters);
            }
            // Response attachments come from every parameter that is not IN-only.
            processAttachmentParametersMime(outputMsg, parameters, MethodInfo.PARAM_IN, messagePart);
        }
    }

    /**
     * Some request and response parts can be attachments.
     * Process them as parts of the WRAPPED style message.
     */
    private void processAttachmentParametersMime(Message message, Map parameters, int omitDirection, MessagePart messagePart) {
        // Only parameters with a MIME type and not of the omitted direction become attachment
        // parts.
        int limit = methodInfo.getParameterTypes().length;
        for (int i = 0; i < limit; i++) {
            if (methodInfo.getParameterDirection(i) != omitDirection &&
                    methodInfo.getMimeType(i) != null) {
                String parameterName = methodInfo.getParameterNames()[i];
                Class parameterType = methodInfo.getParameterTypes()[i];
                processAttachmentWrapped(message,
                        parameterName,
                        parameterType,
                        messagePart,
                        parameters);
            }
        }
    }

    private void processAttachmentWrapped(Message message,
            String parameterName,
            Class parameterType,
            MessagePart messagePart,
            final Map parameters) {
        messagePart.partName = parameterName;
        Part mimePart = definition.createPart();
        mimePart.setName(parameterName);
        QName typeQName;
        // WS-I attachments become base64Binary typed parts; otherwise the part refers to an
        // element named after the parameter in the type's namespace.
        if (useWsiMimeAttachments) {
            // WS-I attachments are typed as base64Binary
            typeQName = com.garnetor.wsdl.util.WSDLUtil.BASE64_BINARY_TYPE;
            mimePart.setTypeName(typeQName);
        } else {
            typeQName = java2Schema.mapJavaType(parameterType);

            QName elemQName = new QName(typeQName.getNamespaceURI(), parameterName);
            elemQName = java2Schema.mapSchemaType(parameterType, elemQName, typeQName);

            mimePart.setElementName(elemQName);
        }
        message.addPart(mimePart);
        MessagePart mimeMessagePart = new MessagePart();
        parameters.put(mimeMessagePart, typeQName);
    }

    /**
     * Parts come in this order: the return value as response, then every parameter that is not
     * IN-only.
     */
    private void processMessageOutputDocOrRpc(Message outputMsg, final Map parameters, int protocol) {
        // at first - process return value
        if (methodInfo.getReturnValueType() != void.class) {
            Class returnValueType = methodInfo.getReturnValueType();
            // WS-I attachment which is not referenced by swaRef
            boolean wsiUnrefAttachment = useWsiMimeAttachments &&
                    !alwaysUseWsiSwaRef &&
                    (messageAttachmentClass == null ? messageAttachmentClass = classByName("org.garnetor.wasp.types.MessageAttachment") : messageAttachmentClass).isAssignableFrom(returnValueType);

            QName qName;
            if (wsiUnrefAttachment) {
                // in this case attachment is Base64Binary anyway
                qName = com.garnetor.wsdl.util.WSDLUtil.BASE64_BINARY_TYPE;
            } else {
                qName = java2Schema.mapJavaType(returnValueType);
            }

            // Document style and HTTP GET need an element, named after the type's local part plus
            // _Response; a return type mapped to Order gives element Order_Response.
            if ((bindingStyle == BINDING_STYLE_DOCUMENT ||
                    protocol == PROTOCOL_HTTPGET) && !wsiUnrefAttachment) {
                QName qNameElem = new QName(qName.getNamespaceURI(), qName.getLocalPart() + "_Response");
                qName = java2Schema.mapSchemaType(returnValueType, qNameElem, qName);
            }

            // create part for outputMessage
            Part part = definition.createPart();
            part.setName(PART_NAME_RESULT);

            // RPC over SOAP and WS-I unreferenced attachments refer to a type; every other case
            // refers to an element.
            if (wsiUnrefAttachment ||
                    bindingStyle == BINDING_STYLE_RPC &&
                    !(protocol == PROTOCOL_HTTPGET)) {
                part.setTypeName(qName);
            } else {
                part.setElementName(qName);
            }
            outputMsg.addPart(part);
        }

        // second - all out parameters
        int j, limit = methodInfo.getParameterTypes().length;
        for (j = 0; j < limit; j++) {
            // Every parameter that is not input-only (PARAM_IN) goes into the output message.
            if (methodInfo.getParameterDirection(j) != MethodInfo.PARAM_IN) {
                String parameterName = methodInfo.getParameterNames()[j];
                Class parameterType = methodInfo.getParameterTypes()[j];
                // WS-I attachment which is not referenced by swaRef
                boolean wsiUnrefAttachment = useWsiMimeAttachments &&
                        !alwaysUseWsiSwaRef &&
                        (messageAttachmentClass == null ? messageAttachmentClass = classByName("org.garnetor.wasp.types.MessageAttachment") : messageAttachmentClass).isAssignableFrom(parameterType);

                QName qName;
                if (wsiUnrefAttachment) {
                    // in this case attachment is Base64Binary anyway
                    qName = com.garnetor.wsdl.util.WSDLUtil.BASE64_BINARY_TYPE;
                } else {
                    qName = java2Schema.mapJavaType(parameterType);
                }

                MessagePart messagePart = new MessagePart();
                messagePart.partType = qName;
                messagePart.partName = parameterName;

                // An INOUT parameter whose input part already created an element reuses it; HTTP
                // GET input parts store null, so HTTP GET outputs map a new element.
                QName partElement = (QName) parameters.get(messagePart);
                if ((bindingStyle == BINDING_STYLE_DOCUMENT ||
                        protocol == PROTOCOL_HTTPGET) &&
                        !wsiUnrefAttachment) {
                    // if there is an entry, then take it instead of
                    // creating new element
                    if (partElement == null) {
                        QName elemQName = new QName(qName.getNamespaceURI(), parameterName);
                        qName = java2Schema.mapSchemaType(parameterType, elemQName, qName);
                    } else {
                        qName = partElement;
                    }
                }
                Part part = definition.createPart();
                part.setName(parameterName);
                // Same rule as the return value: RPC over SOAP and WS-I unreferenced attachments
                // use a type reference.
                if ((bindingStyle == BINDING_STYLE_RPC &&
                        protocol != PROTOCOL_HTTPGET) || wsiUnrefAttachment) {
                    part.setTypeName(qName);
                } else {
                    part.setElementName(qName);
                }
                outputMsg.addPart(part);
            }
        }
    }

    /**
     * Creates fault messages for the exceptions declared by the
     * current method and adds faults to the operation. The messages
     * are put into Definition file.
     */
    private final void processMessageFault(Operation operation) {
        // if operation is oneway, then it has no fault messages
        if (oneway) {
            return;
        }

        // Each declared exception must pass testExceptionInclusion first, so runtime exceptions
        // and errors never become faults.
        for (int j = 0; j < methodInfo.getExceptionTypes().length; j++) {
            if (!testExceptionInclusion(methodInfo.getExceptionTypes()[j])) {
                continue;
            }

            String className = methodInfo.getExceptionTypes()[j].getName();
            // Fault message names use the class name after the last dot, so a nested class keeps
            // its $ separator.
            String shortClassName = className.substring(className.lastIndexOf('.') + 1);

            QName msgQName = new QName(definition.getTargetNamespace(),
                    shortClassName);
            // A null type means the exception could not be mapped, and no fault is made for it.
            QName typeName = java2Schema.mapJavaType(methodInfo.getExceptionTypes()[j]);

            if (typeName != null) {
                Message faultMsg = null;
                Map allMessages = definition.getMessages();

                // check if we already defined fault message for such exception
                if (definedFaultMessages.get(className) != null) {
                    // A message already made in this class for the same exception class is reused,
                    // so several operations share one fault message.
                    faultMsg = (Message) allMessages.get(definedFaultMessages.get(className));
                }

                if (faultMsg == null) {
                    // not yet defined, find a free message QName
                    faultMsg = (Message) allMessages.get(msgQName);
                    // Another class in the same namespace can already own this name; a number is
                    // appended until it is free, so with IOException taken the next is
                    // IOException1, then IOException2.
                    if (faultMsg != null) { // duplicate fault message name!
                        int i = 1;
                        while (true) {
                            QName newMsgQName = new QName(msgQName.getNamespaceURI(), msgQName.getLocalPart() + i);
                            if (allMessages.get(newMsgQName) == null) {
                                msgQName = newMsgQName;
                                faultMsg = null;
                                break;
                            }
                            i++;
                        }
                    }
                }

                if (faultMsg == null) {
                    faultMsg = definition.createMessage();
                    faultMsg.setQName(msgQName);
                    Part part = definition.createPart();

                    // An exception mapped only to anyType gets a part named from the Java-mapping
                    // prefix and its full class name; other faults name the part like the message.
                    if (XSD_ANY_TYPE.equals(typeName)) {
                        part.setName("garnetor-java-mapping." + methodInfo.getExceptionTypes()[j].getName());
                    } else {
                        part.setName(msgQName.getLocalPart());
                    }

                    // RPC encoded uses type reference, otherwise element
                    if ((bindingStyle == BINDING_STYLE_RPC) &&
                            (soapEncoding == SOAP_USE_ENCODED)) {
                        part.setTypeName(typeName);
                    } else {
                        QName elemQName;
                        if (XSD_ANY_TYPE.equals(typeName)) {
                            elemQName = new QName("urn:garnetor-java-mapping.",
                                    "garnetor-java-mapping." + methodInfo.getExceptionTypes()[j].getName());
                            elemQName = java2Schema.mapSchemaType(methodInfo.getExceptionTypes()[j], elemQName, XSD_ANY_TYPE);
                        } else {
                            // The element takes the namespace and local name of the exception type
                            // and is bound to that type by mapSchemaType.
                            elemQName = new QName(typeName.getNamespaceURI(), typeName.getLocalPart());
                            elemQName = java2Schema.mapSchemaType(methodInfo.getExceptionTypes()[j], elemQName, typeName);
                        }
                        part.setElementName(elemQName);
                    }
                    faultMsg.addPart(part);
                    definition.addMessage(faultMsg);
                    // Recorded by Java class name so that later methods of this class reuse the
                    // message.
                    definedFaultMessages.put(className, faultMsg.getQName());
                }

                Fault fault = definition.createFault();
                // The fault name equals the message local name, so a renamed message gives a
                // renamed fault; fault2javaTypeMap maps that name back to the Java class.
                fault.setName(msgQName.getLocalPart());
                fault.setMessage(faultMsg);

                operation.addFault(fault);

                fault2javaTypeMap.put(fault.getName(), methodInfo.getExceptionTypes()[j].getName());

                debugging("        Message created: name='" + faultMsg.getQName() + "'");
            }
        }
    }


    /**
     * Creates binding operation for given protocol for specified
     * <code>operation</code>.
     * @param operation Operation for wich the binding is created
     * @return BindingOperation
     */
    private final BindingOperation processBindingOperation(int protocol, Operation operation) {
        // The binding operation carries the operation's name; with the Java mapping extension on,
        // it also records Java name, signature and real name, plus one JavaFault per entry of
        // fault2javaTypeMap.
        BindingOperation bndOperation = definition.createBindingOperation();
        bndOperation.setName(methodInfo.getName());
        bndOperation.setOperation(operation);

        try {
            if (javaMappingExtension) {
                JavaOperation javaOperation = (JavaOperation) extRegistry.createExtension(bindingOperationClass == null ? bindingOperationClass = classByName("javax.wsdl.BindingOperation") : bindingOperationClass,
                        XmlUtil.JAVAOPERATION_QNAME);
                javaOperation.setJavaName(methodInfo.getName());
                javaOperation.setJavaSignature(methodSignature);
                javaOperation.setRealJavaName(methodInfo.getRealName());
                // Wrapped style marks the operation unwrapped and lists all parameter names in
                // order, so the wrapper can be taken apart into arguments.
                if (bindingStyle == BINDING_STYLE_WRAPPED) {
                    // process extension element "unwrapped"
                    javaOperation.setUnwrapped(Boolean.TRUE);
                    // process extension element "parameterOrder"
                    javaOperation.setParameterOrder(Arrays.asList(methodInfo.getParameterNames()));
                }

                Iterator it = fault2javaTypeMap.keySet().iterator();
                for (; it.hasNext();) {
                    String faultName = (String) it.next();
                    String javaType = (String) fault2javaTypeMap.get(faultName);
                    if (javaType != null) {
                        JavaFault javaFault = (JavaFault) extRegistry.createExtension(javaOperationClass == null ? javaOperationClass = classByName("org.ixretia.wsdl.extensions.java.JavaOperation") : javaOperationClass, XmlUtil.JAVAFAULT_QNAME);
                        javaFault.setJavaType(javaType);
                        javaFault.setFaultName(faultName);
                        javaOperation.addJavaFault(javaFault);
                    }
                }

                // The WS-I attachment marker is set only for multipart/related with WS-I
                // attachments on.
                boolean wsiAttachmentsVal = "multipart/related".equals(attachmentType) &&
                        useWsiMimeAttachments;
                if (wsiAttachmentsVal) {
                    javaOperation.setWsiAttachments(Boolean.TRUE);
                }

                bndOperation.addExtensibilityElement(javaOperation);
            }

            // HTTP GET operations are addressed by a slash plus the operation name, such as /add.
            if (protocol == PROTOCOL_HTTPGET) {
                // HTTP
                HTTPOperation httpOperation = (HTTPOperation) extRegistry.createExtension(bindingOperationClass == null ? bindingOperationClass = classByName("javax.wsdl.BindingOperation") : bindingOperationClass,
                        XmlUtil.HTTPOPERATION_QNAME);
                String locationURI = "/" + methodInfo.getName();
                httpOperation.setLocationURI(locationURI);
                bndOperation.addExtensibilityElement(httpOperation);
            } else {
                // SOAP
                SOAPOperation soapOperation = (protocol == PROTOCOL_SOAP11) ?
                        (SOAPOperation) extRegistry.createExtension(bindingOperationClass == null ? bindingOperationClass = classByName("javax.wsdl.BindingOperation") : bindingOperationClass,
                                XmlUtil.SOAPOPERATION_QNAME) :
                        (SOAPOperation) extRegistry.createExtension(bindingOperationClass == null ? bindingOperationClass = classByName("javax.wsdl.BindingOperation") : bindingOperationClass,
                                XmlUtil.SOAP12_OPERATION_QNAME);
                // Wrapped counts as document here; soapAction is the value processClass computed
                // for the current method.
                soapOperation.setStyle((bindingStyle == BINDING_STYLE_RPC) ?
                        ("rpc") :
                        ("document"));
                soapOperation.setSoapActionURI(soapAction);
                bndOperation.addExtensibilityElement(soapOperation);
            }
        } catch (WSDLException e) {
            // Extension failures are only logged; the binding operation is still returned.
            debugging("      Cannot add extensibility element for " + bndOperation.toString() +
                    ": " + e.getMessage());
        }

        debugging("        BindingOperation created: name='" + bndOperation.getName() + "'");

        return bndOperation;
    }

    /**
     * Creates &lt;soap:body&gt; element.
     */
    private final SOAPBody getSOAPBody(int protocol, MethodInfo methodInfo, boolean isInput) throws WSDLException {
        // SOAP 1.1 gets soap:body and any other protocol the SOAP 1.2 body. Use follows
        // soapEncoding, and encoded bodies list the encoding URI of their SOAP version.
        SOAPBody soapBody = (protocol == PROTOCOL_SOAP11) ?
                (SOAPBody) extRegistry.createExtension(bindingInputClass == null ? bindingInputClass = classByName("javax.wsdl.BindingInput") : bindingInputClass,
                        XmlUtil.SOAPBODY_QNAME) :
                (SOAPBody) extRegistry.createExtension(bindingInputClass == null ? bindingInputClass = classByName("javax.wsdl.BindingInput") : bindingInputClass,
                        XmlUtil.SOAP12_BODY_QNAME);

        // set use and encoding styles
        if (soapEncoding == SOAP_USE_LITERAL) {
            soapBody.setUse("literal");
        } else {
            soapBody.setUse("encoded");
            if (protocol == PROTOCOL_SOAP12) {
                soapBody.setEncodingStyles(soap12EncodingsList);
            } else {
                soapBody.setEncodingStyles(soap11EncodingsList);
            }
        }

        List parts = new ArrayList();
        boolean allowEmptyParts = false;
        // Wrapped bodies always name the parameters part; document and RPC bodies list the part
        // names of the message's direction.
        if (bindingStyle == BINDING_STYLE_WRAPPED) {
            parts.add(PART_NAME_PARAMETERS);
        } else if ((bindingStyle == BINDING_STYLE_DOCUMENT) || (bindingStyle == BINDING_STYLE_RPC)) {
            if (isInput) {
                allowEmptyParts = fillSoapBodyParts(parts, methodInfo, MethodInfo.PARAM_OUT);
            } else {
                // The response part is listed for DIME, or for multipart/related when the return
                // value is not sent as an attachment.
                if (methodInfo.getReturnValueType() != void.class &&
                        (
                        attachmentType == "application/dime" ||
                        attachmentType == "multipart/related" &&
                        methodInfo.getResponseMimeType() == null)) {
                    parts.add(PART_NAME_RESULT);
                }
                allowEmptyParts = fillSoapBodyParts(parts, methodInfo, MethodInfo.PARAM_IN);
            }
        }

        // add parts to SOAPBody
        if (!parts.isEmpty() || allowEmptyParts) {
            // An empty list is still set when attachments were moved out of the body, so the body
            // states that it holds no parts; otherwise an empty list leaves parts unset.
            soapBody.setParts(parts);
        }

        // RPC bodies get the method identifier as namespace, the value document styles use as
        // soapAction.
        if (bindingStyle == BINDING_STYLE_RPC) {
            String namespace = generateMethodIdentifier();
            soapBody.setNamespaceURI(namespace);
        }

        debugging("        SOAPBody created: NS=" + soapBody.getNamespaceURI());

        return soapBody;
    }

    /**
     * Returns true when at least one parameter was left out as a MIME part, which getSOAPBody uses
     * to allow an empty parts list.
     */
    private boolean fillSoapBodyParts(List parts, MethodInfo methodInfo, int omitDirection) {
        String[] parameterNames = methodInfo.getParameterNames();
        boolean containsMimePart = false;
        for (int i = 0, limit = parameterNames.length; i < limit; ++i) {
            // skip parameters of the omitted direction
            if (methodInfo.getParameterDirection(i) != omitDirection) {
                // MIME attachments are not put into the Body
                if (!(soapEncoding != SOAP_USE_ENCODED &&
                        (!useWsiMimeAttachments || alwaysUseWsiSwaRef)) &&
                        attachmentType == "multipart/related" &&
                        methodInfo.getMimeType(i) != null) {
                    // A parameter is left out when it has a MIME type under multipart/related and
                    // the body is encoded, or WS-I attachments are on without always-swaRef.
                    // Example: literal and non-WS-I keeps the attachment in the body list.
                    containsMimePart = true;
                    continue;
                }
                parts.add(parameterNames[i]);
            }
        }
        return containsMimePart;
    }

    /**
     * Creates SOAP binding input element, HTTP GET binding input element,
     * Mime binding multipart content, Dime message if it is necessary,
     * add here Body, and Header bind element if we have headers on input.
     */
    private final BindingInput processBindingInput(int protocol) {
        BindingInput bindingInput = definition.createBindingInput();

        if (overloading) {
            bindingInput.setName(methodInfo.getName() + "_" + methodID + "_input");
        }

        if (protocol == PROTOCOL_SOAP12 ||
                protocol == PROTOCOL_SOAP11) {
            MIMEMultipartRelated mimeMultipartRelated = null;
            DIMEMessage dimeMessage = null;

            // With multipart/related the body sits in the first MIME part; WS-I mode creates that
            // element whenever the method has input attachments, and non-swaRef modes add one part
            // per attachment, creating it on the first one.
            if ("multipart/related".equals(attachmentType)) {
                try {
                    // If we use swaRef, add MIMEMultipartRelated anyway, when there are some attachments
                    if (useWsiMimeAttachments && methodInfo.containsInAttachment()) {
                        mimeMultipartRelated = getMIMEMultipartRelatedElement(protocol, true);
                    }

                    if (!useWsiMimeAttachments || !alwaysUseWsiSwaRef) {
                        mimeMultipartRelated = processBindingAttachmentParameters(mimeMultipartRelated, protocol, MethodInfo.PARAM_OUT, true);
                    }
                } catch (WSDLException e) {
                    debugging("      Cannot add extensibility element for " + e.getMessage());
                }
            } else if (methodInfo.isDIMEInputMessage()) {
                // process DIME messages
                try {
                    // DIME is used only when MethodInfo reports a DIME input message.
                    dimeMessage = getDIMEMessageElement();
                } catch (WSDLException e) {
                    debugging("      Cannot add extensibility element: " + e.getMessage());
                }
            }

            // A multipart element replaces the plain body, which it already contains in its first
            // part.
            if (mimeMultipartRelated != null) {
                bindingInput.addExtensibilityElement(mimeMultipartRelated);
            } else {
                // if there is a DIMEMessage, it must be the first element
                // then the Body
                if (dimeMessage != null) {
                    bindingInput.addExtensibilityElement(dimeMessage);
                }
                try {
                    SOAPBody soapBody = getSOAPBody(protocol, methodInfo, true);
                    bindingInput.addExtensibilityElement(soapBody);
                } catch (WSDLException e) {
                    debugging("Cannot add extensibility element: " + e.getMessage());
                }
            }

            //the headers
            if (protocol == PROTOCOL_SOAP11) {
                // Header elements for the matching SOAP version follow the body; the same header
                // objects are added to every binding input.
                Iterator i = soapHeadersIn.values().iterator();
                while (i.hasNext()) {
                    bindingInput.addExtensibilityElement((ExtensibilityElement) i.next());
                }
            } else if (protocol == PROTOCOL_SOAP12) {
                Iterator i = soap12HeadersIn.values().iterator();
                while (i.hasNext()) {
                    bindingInput.addExtensibilityElement((ExtensibilityElement) i.next());
                }
            }
        } else if (protocol == PROTOCOL_HTTPGET) {
            // Process HTTP HTTPUrlEncoded element
            try {
                // HTTP GET input is URL-encoded.
                bindingInput.addExtensibilityElement(getHTTPUrlEncodedElement());
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element: " + e.getMessage());
            }
        }

        debugging("        BindingInput created: name='" + bindingInput.getName() + "'");

        return bindingInput;
    }

    /**
     * Returns BindingOutput element for given <code>protocol</code>
     * and the current method.
     */
    private final BindingOutput processBindingOutput(int protocol) {
        // if this is one-way operation, then return
        if (oneway) {
            return null;
        }

        BindingOutput bindingOutput = definition.createBindingOutput();

        if (overloading) {
            bindingOutput.setName(methodInfo.getName() + "_" + methodID + "_output");
        }

        MIMEMultipartRelated mimeMultipartRelated = null;
        DIMEMessage dimeMessage = null;
        // process MIME attachments. They are for both soap protocols and HTTPGet
        if ("multipart/related".equals(attachmentType) ||
                protocol == PROTOCOL_HTTPGET) {
            // This branch also runs for HTTP GET when the attachment type is not
            // multipart/related.
            try {
                // If we use swaRef, add MIMEMultipartRelated anyway, when there are some attachments
                if (useWsiMimeAttachments && methodInfo.containsOutAttachment()) {
                    mimeMultipartRelated = getMIMEMultipartRelatedElement(protocol, false);
                }

                if (!useWsiMimeAttachments || !alwaysUseWsiSwaRef) {
                    String responseMimeType = methodInfo.getResponseMimeType();
                    if (responseMimeType != null) {
                        mimeMultipartRelated = getMIMEMultipartRelatedElement(protocol, false);
                        addPartToMimeMultipartRelated(mimeMultipartRelated, PART_NAME_RESULT, responseMimeType);
                    }
                    mimeMultipartRelated = processBindingAttachmentParameters(mimeMultipartRelated, protocol, MethodInfo.PARAM_IN, false);
                }
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element : " + e.getMessage());
            }
        } else if (methodInfo.isDIMEOutputMessage()) {
            try {
                dimeMessage = getDIMEMessageElement();
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element: " + e.getMessage());
            }
        }

        // SOAP outputs get the multipart element, or DIME first and then the body, followed by the
        // output headers.
        if ((protocol == PROTOCOL_SOAP11) || (protocol == PROTOCOL_SOAP12)) {
            if (mimeMultipartRelated != null) {
                bindingOutput.addExtensibilityElement(mimeMultipartRelated);
            } else {
                if (dimeMessage != null) {
                    // if there is a DIMEMessage, it must be the first element
                    // then the Body
                    bindingOutput.addExtensibilityElement(dimeMessage);
                }

                try {
                    SOAPBody soapBody = getSOAPBody(protocol, methodInfo, false);
                    bindingOutput.addExtensibilityElement(soapBody);
                } catch (WSDLException e) {
                    debugging("Cannot add extensibility element: " + e.getMessage());
                }
            }

            //come the headers
            if (protocol == PROTOCOL_SOAP11) {
                Iterator i = soapHeadersOut.values().iterator();
                while (i.hasNext()) {
                    bindingOutput.addExtensibilityElement((ExtensibilityElement) i.next());
                }
            } else if (protocol == PROTOCOL_SOAP12) {
                Iterator i = soap12HeadersOut.values().iterator();
                while (i.hasNext()) {
                    bindingOutput.addExtensibilityElement((ExtensibilityElement) i.next());
                }
            }
        } else if (protocol == PROTOCOL_HTTPGET) {
            // mime:mimeXML element
            try {
                // HTTP GET output is mime:mimeXml; with attachments it goes into a new MIME part
                // placed first in the multipart element.
                MIMEMimeXml mimeMimeXml = (MIMEMimeXml) extRegistry.createExtension(bindingOutputClass == null ? bindingOutputClass = classByName("javax.wsdl.BindingOutput") : bindingOutputClass, XmlUtil.MIMEMIMEXML_QNAME);
                if (mimeMultipartRelated != null) {
                    MIMEPart mimePart = (MIMEPart) extRegistry.createExtension(
                            mimeMultipartRelatedClass == null ? mimeMultipartRelatedClass = classByName("javax.wsdl.extensions.mime.MIMEMultipartRelated") : mimeMultipartRelatedClass,
                            XmlUtil.MIMEPART_QNAME);
                    mimePart.addExtensibilityElement(mimeMimeXml);
                    mimeMultipartRelated.getMIMEParts().add(0, mimePart);
                    bindingOutput.addExtensibilityElement(mimeMultipartRelated);
                } else {
                    bindingOutput.addExtensibilityElement(mimeMimeXml);
                }
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element: " + e.getMessage());
            }
        }
        debugging("        BindingOutput created: name='" + bindingOutput.getName() + "'");
        return bindingOutput;
    }

    /**
     * Adds MIME parts for attachment parameters to the MIME:multipartRelated element.
     * The multipartRelated element is created only if some attachment parameters exist.
     */
    private MIMEMultipartRelated processBindingAttachmentParameters(MIMEMultipartRelated mimeMultipartRelated, int protocol, int omitDirection, boolean isInput) {
        // Parameters flagged multipart by MethodInfo and not of the omitted direction get parts;
        // the element is created on the first such parameter, so null comes back when there is
        // none and none was passed in.
        int j, limit = methodInfo.getParameterTypes().length;
        for (j = 0; j < limit; j++) {
            if (methodInfo.isMultipart(j) &&
                    methodInfo.getParameterDirection(j) != omitDirection) {
                try {
                    if (mimeMultipartRelated == null) {
                        mimeMultipartRelated = getMIMEMultipartRelatedElement(protocol, isInput);
                    }

                    String parameterName = methodInfo.getParameterNames()[j];
                    String parameterType = methodInfo.getMimeType(j);

                    addPartToMimeMultipartRelated(mimeMultipartRelated, parameterName, parameterType);
                } catch (WSDLException e) {
                    debugging("      Cannot add extensibility element for " + e.getMessage());
                }
            }
        }

        return mimeMultipartRelated;
    }

    private void addPartToMimeMultipartRelated(final MIMEMultipartRelated mimeMultipartRelated, final String parameterName, final String parameterType) throws WSDLException {
        // Each attachment gets its own MIME part holding one mime:content with the parameter name
        // and MIME type.
        MIMEPart mimePart =
                (MIMEPart) extRegistry.createExtension(mimeMultipartRelatedClass == null ? mimeMultipartRelatedClass = classByName("javax.wsdl.extensions.mime.MIMEMultipartRelated") : mimeMultipartRelatedClass,
                        XmlUtil.MIMEPART_QNAME);
        mimeMultipartRelated.addMIMEPart(mimePart);

        MIMEContent mimeContent = getMIMEContentElement(parameterName, parameterType);

        mimePart.addExtensibilityElement(mimeContent);
    }

    /**
     * Creates BindingFaults for all faults of the operation.
     */
    private final BindingFault[] processBindingFault(int protocol, Operation operation) {
        // One binding fault per operation fault, named like it; any protocol other than SOAP 1.2
        // gets the SOAP 1.1 fault element.
        ArrayList ret = new ArrayList();

        Iterator faultsIterator = operation.getFaults().keySet().iterator();

        while (faultsIterator.hasNext()) {
            String faultName = (String) faultsIterator.next();
            Fault fault = (Fault) operation.getFaults().get(faultName);
            if (fault == null) {
                continue;
            }
            BindingFault bndFault = definition.createBindingFault();
            bndFault.setName(fault.getName());

            try {
                SOAPFault soapFault = (protocol == PROTOCOL_SOAP12) ?
                        (SOAPFault) extRegistry.createExtension(bindingFaultClass == null ? bindingFaultClass = classByName("javax.wsdl.BindingFault") : bindingFaultClass, XmlUtil.SOAP12_FAULT_QNAME) :
                        (SOAPFault) extRegistry.createExtension(bindingFaultClass == null ? bindingFaultClass = classByName("javax.wsdl.BindingFault") : bindingFaultClass, XmlUtil.SOAPFAULT_QNAME);

                // Encoding styles are set only for the two SOAP versions.
                if (soapEncoding == SOAP_USE_LITERAL) {
                    soapFault.setUse("literal");
                } else {
                    soapFault.setUse("encoded");
                    if (protocol == PROTOCOL_SOAP12) {
                        soapFault.setEncodingStyles(soap12EncodingsList);
                    } else if (protocol == PROTOCOL_SOAP11) {
                        soapFault.setEncodingStyles(soap11EncodingsList);
                    }
                }
                soapFault.setName(fault.getName());
                bndFault.addExtensibilityElement(soapFault);

            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " + e.getMessage());
            }

            ret.add(bndFault);
            debugging("        BindingFault created: name='" + bndFault.getName() + "'");
        }

        return (BindingFault[]) ret.toArray(new BindingFault[0]);
    }

    /**
     * Creates service for all wsdls ports.
     */
    private final void processService() {
        String serviceName = "JavaService";
        String endpointURI = "urn:unknown-location-uri";

        // The default service name is the flat class name with any '$' turned into '_'.
        serviceName = ClassHelper.getFlatName(clazz.getName());
        serviceName = serviceName.replace('$', '_');

        // A service mapping for the class can change name and endpoint, but not in runtime mode,
        // where the runtime endpoint URI is always used.
        if (serviceMapping != null && !runtimeMode) {
            Java2WSDL.ServiceDefinition service = (Java2WSDL.ServiceDefinition) serviceMapping.get(clazz.getName());
            if (service != null) {
                if (service.wsdlServiceName != null) {
                    serviceName = service.wsdlServiceName;
                }
                if (service.endpointURI != null) {
                    endpointURI = service.endpointURI;
                }
            }
        }

        if (runtimeMode) {
            endpointURI = runtimeEndpointURI;
        }


        QName jServiceQName = new QName(definition.getTargetNamespace(), serviceName);
        // A service with the same QName already in the definition is reused, so ports of several
        // classes can share it.
        Service service = definition.getService(jServiceQName);
        if (service == null) {
            service = definition.createService();
            service.setQName(jServiceQName);
            definition.addService(service);
        }

        if ((protocol & PROTOCOL_SOAP11) == PROTOCOL_SOAP11) {
            // The SOAP 1.1 port is named after the flat class name; the SOAP 1.2 and HTTP GET
            // ports add their suffixes, and all three share the endpoint URI.
            Port port11 = definition.createPort();
            port11.setName(flatClassName);
            port11.setBinding(bindingSoap11);

            try {
                SOAPAddress soapAddress11 =
                        (SOAPAddress) extRegistry.createExtension(portClass == null ? portClass = classByName("javax.wsdl.Port") : portClass, XmlUtil.SOAPADDRESS_QNAME);
                soapAddress11.setLocationURI(endpointURI);
                port11.addExtensibilityElement(soapAddress11);
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " +
                        port11.toString() + ": " + e.getMessage());
            }
            service.addPort(port11);
            debugging("<::   Port created: name='" + port11.getName() + "'");
        }

        if ((protocol & PROTOCOL_SOAP12) == PROTOCOL_SOAP12) {
            Port port12 = definition.createPort();
            port12.setName(flatClassName + SUFFIX_SOAP12);
            port12.setBinding(bindingSoap12);

            try {
                SOAPAddress soapAddress12 =
                        (SOAPAddress) extRegistry.createExtension(portClass == null ? portClass = classByName("javax.wsdl.Port") : portClass, XmlUtil.SOAP12_ADDRESS_QNAME);
                soapAddress12.setLocationURI(endpointURI);
                port12.addExtensibilityElement(soapAddress12);
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " +
                        port12.toString() + ": " + e.getMessage());
            }
            service.addPort(port12);
            debugging("<::   Port created: name='" + port12.getName() + "'");
        }

        if ((protocol & PROTOCOL_HTTPGET) == PROTOCOL_HTTPGET) {
            Port portGet = definition.createPort();
            portGet.setName(flatClassName + SUFFIX_HTTPGET);
            portGet.setBinding(bindingHttpGet);

            try {
                HTTPAddress httpAddress = (HTTPAddress) extRegistry.createExtension(portClass == null ? portClass = classByName("javax.wsdl.Port") : portClass, XmlUtil.HTTPADDRESS_QNAME);
                httpAddress.setLocationURI(endpointURI);
                portGet.addExtensibilityElement(httpAddress);
            } catch (WSDLException e) {
                debugging("      Cannot add extensibility element for " +
                        portGet.toString() + ": " + e.getMessage());
            }
            service.addPort(portGet);
            debugging("<::   Port created: name='" + portGet.getName() + "'");
        }

        debugging("<:: Service created: name='" + service.getQName() + "'");
    }

    /**
     * Builds one header message per class and SOAP version, such as Calc_header_Soap or
     * Calc_header_SOAP12, and registers each header's soap:header in that version's in and out
     * maps.
     */
    private void processHeaderMessage(ClassLoader cl, int protocol) {
        if (headers.isEmpty())
            return;

        Map soapHeadersInMap = null;
        Map soapHeadersOutMap = null;

        if (protocol == PROTOCOL_SOAP11) {
            soapHeadersInMap = soapHeadersIn;
            soapHeadersOutMap = soapHeadersOut;
        } else if (protocol == PROTOCOL_SOAP12) {
            soapHeadersInMap = soap12HeadersIn;
            soapHeadersOutMap = soap12HeadersOut;
        }

        // Header elements come from the definition's own extension registry, not from the shared
        // one.
        ExtensionRegistry er = definition.getExtensionRegistry();
        Message headerMsg = definition.createMessage();
        headerMsg.setQName(new QName(definition.getTargetNamespace(), flatClassName + "_header" + ((protocol == PROTOCOL_SOAP11) ?
                SUFFIX_SOAP : SUFFIX_SOAP12)));

        Iterator i = headers.iterator();
        while (i.hasNext()) {
            Header header = (Header) i.next();
            if (header == null)
                continue;

            Part part = definition.createPart();
            // The counter advances even for headers skipped below, so numbers can have gaps; SOAP
            // 1.2 parts continue after the SOAP 1.1 ones, so two headers give header_0 and
            // header_1 for SOAP 1.1 and header_2 and header_3 for SOAP 1.2.
            part.setName("header_" + (headerPart++));

            SOAPHeader soapHeader;

            try {
                soapHeader = (SOAPHeader) er.createExtension(
                        bindingInputClass == null ? bindingInputClass = classByName("javax.wsdl.BindingInput") : bindingInputClass,
                        (protocol == PROTOCOL_SOAP11) ?
                                XmlUtil.SOAPHEADER_QNAME : XmlUtil.SOAP12_HEADER_QNAME);
                soapHeader.setMessage(headerMsg.getQName());
                soapHeader.setPart(part.getName());
            } catch (WSDLException e) {
                e.printStackTrace();
                continue;
            }

            // Header classes are loaded through the processed class's loader; a class that cannot
            // be found is logged and the header is then treated as having no class.
            Class cls = null;
            if (header.clazz != null) {
                try {
                    cls = cl.loadClass(header.clazz);
                } catch (ClassNotFoundException e) {
                    log.error("Can't load class for header ( " + header.clazz + " ) :" + e);
                }
            }

            // ok, now calculate schema type
            QName qName = null;

            // Document, wrapped and RPC literal describe headers by element, which needs a header
            // name; RPC encoded describes them by type, which needs a header type; a header
            // lacking the needed QName is skipped.
            if ((bindingStyle == BINDING_STYLE_DOCUMENT) || (bindingStyle == BINDING_STYLE_WRAPPED) || ((bindingStyle == BINDING_STYLE_RPC) && (soapEncoding == SOAP_USE_LITERAL))) {
                if (header.name == null)
                    continue;
                if (cls != null) {
                    // With a class, its mapped type is bound to an element named by the header
                    // name.
                    qName = java2Schema.mapJavaType(cls);
                    qName = ((Java2SchemaImpl) java2Schema).mapSchemaTypeRight(cls, header.name, qName);
                } else { // header.clazz == null, so the type should be of defined type
                    qName = header.name;
                    // Without a class the header name is used as is when Java2Schema can define
                    // its namespace; otherwise Object is mapped and bound to that name.
                    if (!((Java2SchemaImpl) java2Schema).defineSchema(header.name.getNamespaceURI())) {
                        qName = java2Schema.mapJavaType(objectClass == null ? objectClass = classByName("java.lang.Object") : objectClass);
                        qName = ((Java2SchemaImpl) java2Schema)
                                .mapSchemaTypeRight((objectClass == null ? objectClass = classByName("java.lang.Object") : objectClass),
                                        header.name,
                                        qName);
                    }
                }
                part.setElementName(qName);
            } else {
                if (header.type == null)
                    continue;

                if (cls != null) {
                    qName = java2Schema.mapJavaType(cls);
                } else {
                    qName = header.type;

                    if (!((Java2SchemaImpl) java2Schema).defineSchema(header.type.getNamespaceURI()))
                        qName = java2Schema.mapJavaType(objectClass == null ? objectClass = classByName("java.lang.Object") : objectClass);
                }
                part.setTypeName(qName);
            }

            // Encoded headers list the run's encoding URI.
            if (soapEncoding == SOAP_USE_ENCODED) {
                soapHeader.setUse("encoded");
                List es = new Vector();
                es.add(encodingURI);
                soapHeader.setEncodingStyles(es);
            } else {
                soapHeader.setUse("literal");
            }

            // Header maps are keyed by the element QName, or by the type QName for type-based
            // parts.
            QName name = (part.getElementName() != null) ?
                    part.getElementName() : part.getTypeName();

            // A header already registered for the other direction reuses that soap:header instead
            // of adding a new part, and INOUT headers go into both maps. The maps live as long as
            // the instance, so a header registered for an earlier class adds no part here.
            // Example: H as IN then as OUT adds one part and shares one element.
            if (header.direction == Header.DIRECTION_IN) {
                if (!soapHeadersInMap.containsKey(name)) {
                    if (soapHeadersOutMap.containsKey(name)) {
                        soapHeadersInMap.put(name, soapHeadersOutMap.get(name));
                    } else {
                        soapHeadersInMap.put(name, soapHeader);
                        headerMsg.addPart(part);
                    }
                }
            } else if (header.direction == Header.DIRECTION_OUT) {
                if (!soapHeadersOutMap.containsKey(name)) {
                    if (soapHeadersInMap.containsKey(name)) {
                        soapHeadersOutMap.put(name, soapHeadersInMap.get(name));
                    } else {
                        soapHeadersOutMap.put(name, soapHeader);
                        headerMsg.addPart(part);
                    }
                }
            } else {
                if (soapHeadersInMap.containsKey(name)) {
                    if (!soapHeadersOutMap.containsKey(name))
                        soapHeadersOutMap.put(name, soapHeadersInMap.get(name));
                } else if (soapHeadersOutMap.containsKey(name)) {
                    soapHeadersInMap.put(name, soapHeadersOutMap.get(name));
                } else {
                    soapHeadersInMap.put(name, soapHeader);
                    soapHeadersOutMap.put(name, soapHeader);
                    headerMsg.addPart(part);
                }
            }
        }
        // The message is added even when none of its headers added a part.
        definition.addMessage(headerMsg);
    }



    /**
     * Prints debugging information if {@link #verbose} option is greater ther 0.
     */
    private final void debugging(String message) {
        // Example: verbose 10 and a 30-character message prints its first 10 characters followed
        // by "...".
        if (verbose > 0) {
            if (message.length() >= verbose) {
                message = message.substring(0, verbose) + "...";
            }
            System.err.println(message);
        }
    }

    /**
     * HTTP GET bindings use the GET verb.
     */
    private final HTTPBinding createHTTPBinding() throws WSDLException {
        HTTPBinding httpBinding = (HTTPBinding) extRegistry.createExtension(
                bindingClass == null ?
                        bindingClass = classByName("javax.wsdl.Binding") :
                        bindingClass,
                XmlUtil.HTTPBINDING_QNAME);
        httpBinding.setVerb("GET");
        return httpBinding;
    }

    private final SOAPBinding createSOAPBinding(int protocol,
            int bindingStyle) throws WSDLException {
        // Style is rpc unless the binding style is document or wrapped; transport is always SOAP
        // over HTTP.
        SOAPBinding soapBinding = (protocol == PROTOCOL_SOAP11) ?
                (SOAPBinding) extRegistry.createExtension(
                        bindingClass == null ?
                                bindingClass = classByName("javax.wsdl.Binding") :
                                bindingClass,
                        XmlUtil.SOAPBINDING_QNAME) :
                (SOAPBinding) extRegistry.createExtension(
                        bindingClass == null ?
                                bindingClass = classByName("javax.wsdl.Binding") :
                                bindingClass,
                        XmlUtil.SOAP12_BINDING_QNAME);

        if (bindingStyle != BINDING_STYLE_DOCUMENT && bindingStyle != BINDING_STYLE_WRAPPED) {
            soapBinding.setStyle("rpc");
        } else {
            soapBinding.setStyle("document");
        }
        soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
        return soapBinding;
    }

    /**
     * DIME messages use the closed layout and are marked required.
     */
    private DIMEMessage getDIMEMessageElement() throws WSDLException {
        DIMEMessage dimeMessage = (DIMEMessage) extRegistry.createExtension(
                bindingInputClass == null ?
                        bindingInputClass = classByName("javax.wsdl.BindingInput") :
                        bindingInputClass,
                XmlUtil.DIMEMESSAGE_QNAME);

        dimeMessage.setLayout("http://schemas.xmlsoap.org/ws/2002/04/dime/closed-layout");
        dimeMessage.setRequired(Boolean.TRUE);
        return dimeMessage;
    }

    private HTTPUrlEncoded getHTTPUrlEncodedElement() throws WSDLException {
        return (HTTPUrlEncoded) extRegistry.createExtension(
                bindingInputClass == null ?
                        bindingInputClass = classByName("javax.wsdl.BindingInput") :
                        bindingInputClass,
                XmlUtil.HTTPURLENCODED_QNAME);
    }

    /**
     * Binds the MIME content to the message part named after the parameter.
     */
    private MIMEContent getMIMEContentElement(final String parameterName, final String type) throws WSDLException {
        MIMEContent mimeContent =
                (MIMEContent) extRegistry.createExtension(mimePartClass == null ? mimePartClass = classByName("javax.wsdl.extensions.mime.MIMEPart") : mimePartClass, XmlUtil.MIMECONTENT_QNAME);

        // set part name
        mimeContent.setPart(parameterName);
        mimeContent.setType(type);
        return mimeContent;
    }

    /**
     * Creates mime:multipartRelated element whose first part holds the SOAP body.
     */
    private MIMEMultipartRelated getMIMEMultipartRelatedElement(
            int protocol,
            boolean isInput) throws WSDLException {
        // The first MIME part holds the soap:body built for the current method and direction;
        // callers append attachment parts after it.
        MIMEMultipartRelated mimeMultipartRelated = (MIMEMultipartRelated) extRegistry.createExtension(
                bindingInputClass == null ?
                        bindingInputClass = classByName("javax.wsdl.BindingInput") :
                        bindingInputClass,
                XmlUtil.MIMEMULTIPARTRELATED_QNAME);

        MIMEPart mimePart =
                (MIMEPart) extRegistry.createExtension(
                        mimeMultipartRelatedClass == null ?
                                mimeMultipartRelatedClass = classByName("javax.wsdl.extensions.mime.MIMEMultipartRelated") :
                                mimeMultipartRelatedClass,
                        XmlUtil.MIMEPART_QNAME);
        // add body into mime:part
        mimePart.addExtensibilityElement(getSOAPBody(protocol, methodInfo, isInput));
        // add MIMEpart into mimeMultipartRelated
        mimeMultipartRelated.addMIMEPart(mimePart);

        return mimeMultipartRelated;
    }

    /**
     * Test whether the <code>methodInfo</code> should be included into HTTP GET binding.
     * Only methods whose parameter types map to xsd:simpleType or array of
     * xsd:simpleTypes and which have at most one output part besides
     * output attachments are included.
     * @return true if the method should be included in the binding, false otherwise
     */
    private boolean testMethodInclusionForHttpGetBinding(MethodInfo methodInfo, TypeMappingContext tmc) {
        debugging("        checking if method "+methodInfo.getName()+" should be included into HTTP GET binding");
        Class[] parameterTypes;
        // A non-void return counts as one output part. Example: String echo(String s) with s IN
        // gives one output part and is included when s maps to a primitive schema type; adding an
        // INOUT parameter makes two output parts and excludes the method.
        int outputParts = Void.TYPE == methodInfo.getReturnValueType() ? 0 : 1;
        parameterTypes = methodInfo.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (methodInfo.getParameterDirection(i) != MethodInfo.PARAM_IN) {
                // Output-only attachments neither count as output parts nor face the type check.
                if (methodInfo.getParameterDirection(i) == MethodInfo.PARAM_OUT && methodInfo.getMimeType(i) != null) { // parameter is attachment - do not bother
                    debugging("             parameter "+i+" is output attachment");
                    continue;
                } else if (++outputParts > 1) { // more than one non-multipart output part => bail out
                    debugging("            more than one output part!");
                    return false;
                }
            }
            // Arrays are judged by their component type.
            Class parameterType = parameterTypes[i].isArray() ? parameterTypes[i].getComponentType() : parameterTypes[i];
            try {
                QName typeName = tmc.getSchemaType(parameterType.getName());
                if (typeName != null) {
                    Type type = tmc.getSchemaType(typeName);
                    // The kind must carry all bits of KIND_PRIMITIVE_MASK; a missing mapping, a
                    // missing type or a SchemaException all lead to exclusion.
                    if (type != null && ((type.getKind() & Type.KIND_PRIMITIVE_MASK) == Type.KIND_PRIMITIVE_MASK)) {
                        debugging("            "+parameterType.getName()+(parameterTypes[i].isArray()?"[]":"")+
                                            " maps to simpleType "+typeName);
                        continue;
                    }
                }
            } catch (SchemaException se) {
                debugging("      Exception when looking for schema type for java class "+parameterType.getName()+": "+se.getMessage());
            }
            // arriving here means the parameter type does not map  to xsd simpleType nor array of them!
            debugging("            "+parameterType.getName()+(parameterTypes[i].isArray()? "[]":"")+
                    " is NOT simpleType or array of simpleTypes!"
                        );
            return false;
        }
        // if reached here, then it is ok, that the method would be included in the binding
        return true;
    }

    /**
     * Checks whether a class should be included in the WSDL Interface
     * as a fault.
     */
    private boolean testExceptionInclusion(Class type) {
        // Example: IOException passes; IllegalArgumentException, a RuntimeException, and
        // OutOfMemoryError, an Error, are excluded; a class extending Throwable directly is
        // excluded, while Exception itself, also a direct subclass, passes.
        if ((runtimeExceptionClass == null ? runtimeExceptionClass = classByName("java.lang.RuntimeException") : runtimeExceptionClass).isAssignableFrom(type)) {
            debugging("          Fault not generated. Ignoring class " + type.getName() + " (subclass of java.lang.RuntimeException)");
            return false;
        }
        if ((errorClass == null ? errorClass = classByName("java.lang.Error") : errorClass).isAssignableFrom(type)) {
            debugging("          Fault not generated. Ignoring class " + type.getName() + " (subclass of java.lang.Error)");
            return false;
        }
        if ((throwableClass == null ? throwableClass = classByName("java.lang.Throwable") : throwableClass).equals(type.getSuperclass()) && !(exceptionClass == null ? exceptionClass = classByName("java.lang.Exception") : exceptionClass).equals(type)) {
            debugging("          Fault not generated. Ignoring class " + type.getName() + " (direct subclass of java.lang.Throwable)");
            return false;
        }
        return true;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so the lazy lookups need no checked
     * handling.
     */
    static Class classByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Definition and Java2Schema used for one target namespace.
     */
    private static final class Namespace2Definition {
        /**
         * Definition and the Java2Schema that feeds its types; several entries hold the same
         * Java2Schema when reuseTypes is on.
         */
        Definition definition;
        Java2Schema java2Schema;
    }

    /**
     * xsdFile false means a WSDL whose schema namespaces are listed; true means a plain schema
     * with zero or one namespace.
     */
    private static class Namespaces2Import {
        boolean xsdFile;
        Collection constainedSchemaNss;

        public Namespaces2Import(boolean xsdFile,
                Collection constainedSchemaNss) {
            this.xsdFile = xsdFile;
            this.constainedSchemaNss = constainedSchemaNss;
        }
    }

    /**
     * Both values must be non-null because they become attributes of an xsd:import.
     */
    private static class NamespaceLocationPair {
        String namespace;
        String location;

        public NamespaceLocationPair(String namespace, String location) {
            if (namespace == null || location == null) {
                throw new NullPointerException();
            }
            this.namespace = namespace;
            this.location = location;
        }
    }

    /**
     * Value key of the parameters map: equal when name and type QName are equal, nulls included;
     * the hash is 29 times the type hash plus the name hash.
     */
    private static class MessagePart {
        public QName partType;
        public String partName;

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MessagePart)) return false;

            final MessagePart messagePart = (MessagePart) o;

            if (partName != null ? !partName.equals(messagePart.partName) : messagePart.partName != null) return false;
            if (partType != null ? !partType.equals(messagePart.partType) : messagePart.partType != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (partType != null ? partType.hashCode() : 0);
            result = 29 * result + (partName != null ? partName.hashCode() : 0);
            return result;
        }
    }

    /**
     * Direction bits: INOUT is IN | OUT, 1 | 2 = 3, so processHeaders can intersect directions
     * with &.
     */
    static class Header {
        public static final int DIRECTION_IN = 1;
        public static final int DIRECTION_OUT = 2;
        public static final int DIRECTION_INOUT = 3;

        QName name;
        QName type;
        String clazz;
        int direction;

        public Header(QName name, QName type, String clazz, int direction) {
            this.name = name;
            this.type = type;
            this.clazz = clazz;
            this.direction = direction;
        }

        /**
         * Example: name {urn:h}Id, no type, class a.B and direction 3 print "{urn:h}Id; ; a.B;
         * INOUT; ".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            if (name != null)
                sb.append(name.toString());
            sb.append("; ");
            if (type != null)
                sb.append(type.toString());
            sb.append("; ");
            if (clazz != null)
                sb.append(clazz);
            sb.append("; ");
            if (direction != 0)
                sb.append((direction == DIRECTION_IN) ? "IN" :
                        ((direction == DIRECTION_OUT) ? "OUT" : "INOUT"));
            sb.append("; ");
            return sb.toString();
        }
    }

    private DocumentBuilder documentBuilder;
    private WSDLWriter wsdlWriter;
    /**
     * Target namespace to Namespace2Definition, rebuilt by initCompiler on every run.
     */
    private Map namespaceDefinitionMap;
    private List soap11EncodingsList;
    private List soap12EncodingsList;
    /**
     * SOAP encoding URI for encoded use, null for literal; set in initCompiler.
     */
    private String encodingURI;
    /**
     * Java2Schema shared by all definitions when reuseTypes is on, created lazily by
     * getDefinition.
     */
    private Java2Schema reuseJava2Schema;
    private Set headers;
    /**
     * Next header part number, reset at the start of each class.
     */
    private int headerPart;
    /**
     * Header binding elements by QName, separate for input and output; a header used both ways
     * shares one element.
     */
    private Map soapHeadersIn, soapHeadersOut;
    private Map soap12HeadersIn, soap12HeadersOut;
    private TypeMappingContext typeMappingContext;
    /**
     * Namespaces of inserted schemas, whose generated copies are left out of the types section.
     */
    private Set insertedSchemasNS;
    private SchemaParser schemaParser;

    // the following are all defaults for each class
    private Class clazz;
    private ClassInfo classInfo;

    /**
     * Methods of the current class, sorted when sortingFields is on.
     */
    private Method[] methods;

    /**
     * Flat name of the current class, used in port type, binding, port and message names.
     */
    private String flatClassName;

    /**
     * Name and signature pairs already turned into operations for the current class.
     */
    private Set definedSignatures;
    /**
     * Java exception class name to fault message QName for the current class.
     */
    private Map definedFaultMessages;
    private Method method;
    private int modifiers;
    private String methodCompleteName;
    private String methodSignature;
    /**
     * MethodInfo of the current method, read by every message and binding builder.
     */
    private MethodInfo methodInfo;
    // by default all are "twoway", aka "not one-way"
    private boolean oneway;
    private boolean overloading;
    /**
     * Overload suffix of the current method, empty when it is not overloaded.
     */
    private String methodID;
    /**
     * soapAction computed for the current method and read by processBindingOperation.
     */
    private String soapAction;
    /**
     * Fault name to Java exception class name for the current method.
     */
    private Map fault2javaTypeMap;
    /**
     * Definition and Java2Schema of the current class's namespace.
     */
    private Definition definition;
    private Java2Schema java2Schema;
    /**
     * Port types and bindings of the current class; the bindings are null in port-type mode.
     */
    private PortType portTypeSoap, portTypeHttpGet;
    private Binding bindingSoap11, bindingSoap12, bindingHttpGet;
    /**
     * Namespace to header Schema, handed to each Java2SchemaImpl in processClass.
     */
    private Map headerSchemas;

    private static final String SUFFIX_MESSAGE_NAME_REQUEST = "_Request";

    private static final String SUFFIX_MESSAGE_NAME_RESPONSE = "_Response";

    // suffixes for message names
    private static final String SUFFIX_SOAP = "_Soap";
    /**
     * _SOAP12 marks SOAP 1.2 bindings, ports and header messages, _HttpGet the HTTP GET ones,
     * while _Soap marks message names for both SOAP versions.
     */
    private static final String SUFFIX_SOAP12 = "_SOAP12";
    private static final String SUFFIX_HTTPGET = "_HttpGet";
    /**
     * Name of the single wrapper part in wrapped style.
     */
    private static final String PART_NAME_PARAMETERS = "parameters";
    /**
     * Part name of the return value, also used for a return value sent as an attachment.
     */
    private static final String PART_NAME_RESULT = "response";

    /**
     * anyType marks exceptions with no specific schema type; their fault parts and elements get
     * Java-mapping names.
     */
    private static final QName XSD_ANY_TYPE = new QName(
            "http://www.w3.org/2001/XMLSchema",
            "anyType"
    );

}
