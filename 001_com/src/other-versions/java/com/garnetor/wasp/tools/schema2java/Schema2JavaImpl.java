package com.garnetor.wasp.tools.schema2java;

import com.garnetor.Namespaces;
import com.garnetor.wasp.tools.common.HybridTypeMappingContext;
import com.garnetor.wasp.tools.common.util.CaseInsensitiveHashMap;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaException;
import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.garnetor.wasp.tools.wsdl2java.backend.VariableStack;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.w3c.dom.Element;

/**
 * Class for parsing XML Schemas and generating adequate Java structures
 */
public class Schema2JavaImpl implements Schema2Java {
    
    static private SchemaFactory schemaFactory;
    
    public static final PackageRepositoryImpl pri = (PackageRepositoryImpl)
        Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    
    static {
        schemaFactory = (SchemaFactory)Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
    }

    /**
     * Entry i pairs with encodingURIs[i]: literal XML serialization with no encoding, then encoded
     * serialization for SOAP 1.1 and SOAP 1.2. The two arrays must stay the same length and order.
     */
    private static String[] serializationIDs = new String[] {
        "[system][http://ixretia.com/wasp/app/builtin_serialization][XmlSerialization]",
        "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]",
        "[system][http://ixretia.com/wasp/app/builtin_serialization][EncodedSerialization]"
    };
    
    private static String[] encodingURIs = new String[] {
        null,
        "http://schemas.xmlsoap.org/soap/encoding/",
        Namespaces.SOAP12_ENC_NS
    };
    
    /**
     * Default writes to the current directory; Main replaces it with a careful IO that honours
     * --force.
     */
    private CompilerIO compilerIO = new FileCompilerIO(new File("."));

    private int verbosityLevel = 0;

    private Processing processing = null;

    private String typesPackageName = null;

    private int typesGeneratingMode = 0;

    private boolean beautifyingOutputStructures = false;
    
    private Map schema2JavaMapping = new HashMap();
    
    /**
     * Package-private, unlike the other settings, so same-package code can read it without the
     * getter.
     */
    Map namespace2PackageMapping = new HashMap();

    private String outputBackends = DEFAULT_OUTPUT_BACKENDS;
    
    private static final String DEFAULT_OUTPUT_BACKENDS = "java";
    
    
    public void setCompilerIO(CompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    public CompilerIO getCompilerIO() {
        return compilerIO;
    }

    public void setVerbosityLevel(int verbosityLevel) {
        this.verbosityLevel = verbosityLevel;
    }

    public int getVerbosityLevel() {
        return verbosityLevel;
    }

    public void setDDProcessing(Processing processing) {
        this.processing = processing;
    }

    public Processing getDDProcessing() {
        return processing;
    }

    public void setTypesPackage(String packageName) {
        this.typesPackageName = packageName;
    }

    public String getTypesPackage() {
        return typesPackageName;
    }

    public void setTypesGeneratingMode(int mode) {
        this.typesGeneratingMode = mode;
    }

    public int getTypesGeneratingMode() {
        return typesGeneratingMode;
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

    public void setSchema2JavaMapping(Map schema2JavaMapping) {
        this.schema2JavaMapping = schema2JavaMapping;
    }
    
    public void setNamespace2PackageMapping(Map namespace2PackageMapping) {
        this.namespace2PackageMapping = namespace2PackageMapping;
    }
    
    public Map getNamespace2PackageMapping() {
        return namespace2PackageMapping;
    }
    
    private static Endpoint createEndpoint(String uri) throws MalformedURLException {
        Endpoint schemaEndpoint = null;

        // replace possible backslashes
        uri = uri.replace('\\', '/');

        try {
            schemaEndpoint = new Endpoint(uri);
            // A one-letter scheme such as "C" in "C:/x.xsd" is a drive letter, so it is forced
            // into the relative-path fallback below.
            if (schemaEndpoint.getScheme() != null && schemaEndpoint.getScheme().length() == 1)
                throw new MalformedURLException("One-letter protocols are not allowed: "+schemaEndpoint.getScheme());
        } catch (MalformedURLException e) {
            try {
                // Relative locations are resolved against the current working directory as a file
                // URL.
                String pwd = "file:" + (new File(".")).getCanonicalPath();

                // A separator is appended to the directory so the resolution appends to it rather
                // than replacing its last segment.
                if (!uri.endsWith("/") && !uri.endsWith("\\"))
                    pwd += File.separator;

                // try using current directory as base
                schemaEndpoint = new Endpoint(new Endpoint(pwd), uri);
            } catch (Exception ignore) {
                // If the fallback also fails, the original parse error is reported, not the
                // fallback's.
                throw e;
            }
        }

        return schemaEndpoint;
    }

    /**
     * Processes XML Schema file at given URI
     *
     * @param schemaLocation URI to the schema file to parse
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(String schemaLocation) throws Schema2JavaException {
        process(new String[] { schemaLocation });
    }

    /**
     * Processes XML Schemas described within an array of files at given URIs.
     * All schema files are parsed into one common namespace. All namespaces
     * defined in these schemas - even without location hint in xsd:import
     * elements - are merged together in one global namespace and all classes
     * are generated only once for each type and class.
     *
     * @param schemaLocation array of locations to XML Schema files
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(String[] schemaLocation) throws Schema2JavaException {
        Endpoint[] schemaEndpoints = new Endpoint[schemaLocation.length];

        try {
            // The first location that fails to parse aborts the whole run, before any schema is
            // read.
            for (int i = 0; i < schemaLocation.length; i++)
                schemaEndpoints[i] = createEndpoint(schemaLocation[i]);
        } catch (MalformedURLException e) {
            throw new Schema2JavaException(e);
        }

        process(schemaEndpoints);
    }

    /**
     * Processes XML Schema at the given URL.
     *
     * @param schemaLocation URL to the schema to parse
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(Endpoint schemaLocation) throws Schema2JavaException {
        process(new Endpoint[] { schemaLocation });
    }

    /**
     * Processes XML Schemas described within an array of XML Schema URLs. 
     * All schemas are parsed into one common namespace. All namespaces
     * defined in these schemas - even without location hint in xsd:import
     * elements - are merged together in one global namespace and all classes
     * are generated only once for each type and class.
     *
     * @param schemaLocation array of URLs to XML Schema files
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(Endpoint[] schemaLocation) throws Schema2JavaException {
        SchemaParser parser = schemaFactory.newSchemaParser();

        try {
            // parse all files into one schema namespace
            for (int i = 0; i < schemaLocation.length; i++)
                parser.parse(schemaLocation[i]);

            // resolve references between the parsed schemas
            parser.getNamespaceLocationMap();
            // References are resolved only after every file is parsed, so cross-file imports
            // without location hints can still be found.
            parser.resolve();

            process(parser.getSchema());
        } catch (Schema2JavaException e) {
            // Rethrown as is, so the SchemaException branch below does not wrap it a second time.
            throw e;
        } catch (SchemaException e) {
            throw new Schema2JavaException(e);
        }

    }


    /**
     * Processes XML Schema described within an XML document and at the given
     * base URL, that is used to resolve all relative location hints found
     * within xsd:import elements.
     * 
     * @param element XML Schema XML elements
     * @param baseURI base URI to resolve all relative locations
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(Element element, String baseURI) throws Schema2JavaException {
        process(new Element[] { element }, baseURI);
    }

    /**
     * Processes XML Schemas described within array of XML documents and at the given
     * base URL, that is used to resolve all relative location hints found
     * within xsd:import elements. All namespaces defined in these schemas -
     * even without location hint in xsd:import elements - are merged together 
     * in one global namespace and all classes are generated only once for each
     * type and class.
     *
     * @param element array of XML Schema XML elements
     * @param baseURI base URI to resolve all relative locations
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(Element[] element, String baseURI) throws Schema2JavaException {
        SchemaParser parser = schemaFactory.newSchemaParser();

        try {
            // parse all files into one schema namespace
            for (int i = 0; i < element.length; i++)
                parser.parse(element[i], new Endpoint(baseURI));

            // resolve references between the parsed schemas
            parser.getNamespaceLocationMap();
            parser.resolve();

            process(parser.getSchema());
        } catch (Schema2JavaException e) {
            throw e;
        } catch (SchemaException e) {
            throw new Schema2JavaException(e);
        } catch (MalformedURLException e) {
            throw new Schema2JavaException(e);
        }
    }

    /**
     * Processes already parsed XML Schema
     * 
     * @param schema parsed XML Schema
     * @exception org.garnetor.wasp.tools.schema2java.Schema2JavaException
     */
    public void process(Schema schema) throws Schema2JavaException {
        // generate adequate Java Types from schema

        WSDL2Java compiler = WSDL2JavaFactory.newWSDL2Java();

        compiler.setOutputBackends(outputBackends);
        
        compiler.setCompilerIO(compilerIO);
        compiler.setVerbosityLevel(verbosityLevel);
        compiler.setDDProcessing(processing);
        compiler.setTypesPackage(typesPackageName);
        compiler.setTypesGeneratingMode(typesGeneratingMode);
        compiler.setBeautifyingOutputStructures(beautifyingOutputStructures);
        compiler.setSchema2JavaMapping(schema2JavaMapping);
        compiler.setNamespace2PackageMapping(namespace2PackageMapping);
        
        
        // The cast requires the factory to return WSDL2JavaImpl; any other implementation fails
        // here with ClassCastException.
        WSDL2JavaImpl compilerImpl = (WSDL2JavaImpl) compiler;

        // set parsed schema to WSDL2Java
        compilerImpl.setParsedSchemas(schema);        
        
        WSDL2JavaData data = new WSDL2JavaData();

        //
        // initialize compiler data
        //

        // initiate variable stack
        data.variables = new VariableStack();
        // and compiler input/output
        data.compilerIO = compilerIO;

        // Outer scope holding the structure variables; it is closed in the finally block below, so
        // enter and leave stay balanced even on failure.
        data.variables.enter();

        // initialize predefined set of structures
        data.variables.defineVariable("java-fields-map", new HashMap());
        // Defined as null so that lookups of this name find an entry in the outer scope.
        data.variables.defineVariable("java-structure-type", null);

        // create map of written classes
        data.writtenClasses = new CaseInsensitiveHashMap();
        data.excludedTypes = new HashSet();
        
        // create type mapping context
        if (processing != null) {
            // With a deployment descriptor, its processing settings feed the type mapping; without
            // one, only the built-in serializations are used.
            try {
                data.typeContext = new HybridTypeMappingContext(processing,
                		serializationIDs, encodingURIs);
            } catch (PublishException e) {
                throw new Schema2JavaException(e);
            }
        } else
            data.typeContext = new HybridTypeMappingContext(serializationIDs,
            	encodingURIs);
        
        try {
            // init backends
            ((WSDL2JavaImpl) compiler).initBackends(data, new HashMap());
            // generate types
            for (Iterator namespacesIt = ((SchemaHolder) schema).getNamespaces().iterator(); namespacesIt
                .hasNext();) {
                String namespace = (String) namespacesIt.next();

                // Per-namespace scope, so "java-type-name" from one namespace does not leak into
                // the next.
                data.variables.enter();

                // initialize types specific variables
                data.variables.defineVariable("java-type-name", null);

                // iterate types
                for (Iterator it = ((SchemaHolder) schema).getTypes(namespace); it.hasNext();) {
                    Type type = (Type) it.next();
                    
                    // skip types from ignored namespaces
                    if (Namespaces.ignoredNamespaces.contains(((SchemaConstruct) type).getName().getNamespaceURI()))
                    	continue;
                    
                    ((WSDL2JavaImpl) compiler).processType("java-type", type, data);
                }

                // iterate elements
                for (Iterator it = ((SchemaHolder) schema).getElements(namespace); it.hasNext();) {
                    Member member = (Member) it.next();
                    Type type = member.getType();

                    // Elements without a resolved type produce no output.
                    if (type == null)
                        continue;

                    // skip elements from ignored namespaces
                    if (((SchemaConstruct) member).getName() != null && Namespaces.ignoredNamespaces.contains(((SchemaConstruct) member).getName().getNamespaceURI()))
                    	continue;

                    // skip elements whose type is from an ignored namespace
                    if (((SchemaConstruct) type).getName() != null && Namespaces.ignoredNamespaces.contains(((SchemaConstruct) type).getName().getNamespaceURI()))
                    	continue;
                    
                    ((WSDL2JavaImpl) compiler).processElement("java-type", member, data);
                }

                // Only reached on success; if an exception escapes, this inner scope is not left,
                // and the finally block then leaves just one scope.
                data.variables.leave();
            }
        } catch (WSDL2JavaException e) {
            throw new Schema2JavaException(e);
        } finally {
            // leave the outer variable scope
            data.variables.leave();
        }
    }

    public String[] getAvailableBackends() {
        try	{
            
            // The returned instance is unused; only the static getTopEntries call below reads the
            // configuration.
            Configurator conf = (Configurator)Context
                .getInstance("org.garnetor.config.Configurator");
            
            Configurable[] backends = Configurator.getTopEntries("backend");
            
            String[] ret = new String[backends.length];
            
            for(int i = 0; i < backends.length; i++) {
                // The class is loaded on first use and cached in a static field; concurrent first
                // calls may both load it, with the same result.
                BackendConfig cfg = (BackendConfig)backends[i].narrow(
                    (backendConfigClass == null)
                    ?(backendConfigClass = loadClass("com.garnetor.wasp.tools.wsdl2java.backend.BackendConfig"))
                    :backendConfigClass);
                
                ret[i] = cfg.getName();
            }
            
            return ret;
        } catch(Exception e)	{
            // Any failure, including a backend entry that cannot be narrowed, is rethrown
            // unchecked.
            throw new RuntimeWrappedException(e);
        }
    }
    
    public void setOutputBackends(String outputBackends) {
        this.outputBackends = outputBackends;
    }
    
    static Class backendConfigClass;
    static Class loadClass(String className) {
        try	{
            return Class.forName(className);
        }	catch(ClassNotFoundException e)	{
            // A missing class is turned into an Error, so callers catching Exception will not see
            // it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    

}
