/*
 * Maps Java classes to XML Schema definitions built as DOM elements, with one schema element per
 * target namespace, for use in WSDL generation. Callers set options through setters and then call
 * mapJavaType, mapSchemaType or the wrapper builders. Each top-level call first runs initCompiler,
 * which rebuilds the type mapping context and schema parser only when a setter has flagged
 * reinitialization. mapJavaType tries a fixed chain of strategies (known mapping, DOM node,
 * attachment, typesafe enum, choice, remote reference, exception, plain structure), recursing for
 * superclasses, properties and choice alternatives, and then wraps the result in array types. All
 * calls share definedTypes, definedElements, the namespace-to-schema map, a prefix cache and an
 * import registry, which keep each type emitted once and each cross-namespace reference imported
 * once; resetCompiler clears them between runs.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.serialization.EnumHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.common.DDTypeMappingContext;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.garnetor.wasp.tools.common.Java2TypeConfig;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.ClassTypeTokenizer;
import com.garnetor.wasp.tools.common.util.FieldComparator;
import com.garnetor.wasp.tools.common.util.MethodInfo;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Static fields hold configuration read once when the class loads, plus collaborators looked up
 * from the context. Instance fields hold the options and the schema state that every mapping call
 * reads and extends, so results depend on the order of earlier calls on the same instance.
 */
public class Java2SchemaImpl implements Java2Schema {
    private static final Category log = Category.getCategory("com.garnetor.wasp.tools.java2schema.Java2SchemaImpl");
    public static final String SCHEMA_TARGETNAMESPACE = "http://ixretia.com/wsdl/SchemaTypes/";

    /**
     * Namespace-aware so that createElementNS and namespace-qualified attributes behave on parsed
     * schema files, and non-validating; configured once in the static block and used by each
     * instance to create its own DocumentBuilder.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    /**
     * These collaborators are static but assigned in the constructor, so every new instance
     * fetches them from the context again and all instances share the values fetched last.
     */
    private static SerializationRepository serializationRepository;
    private static PackageRepositoryImpl packageRepositoryImpl;
    private static SchemaFactory schemaFactory;
    /**
     * Class names or "package.*" patterns gathered from every java2Type configuration entry. The
     * static block ends by making both sets read-only, and each instance starts its own
     * excludedClasses and includedClasses from them.
     */
    private static Set excludedClassesDefault = null;
    private static Set includedClassesDefault = null;
    /**
     * Maps a target namespace to a list of classpath resource names of packaged schema files.
     * defineXSD reads the encoded map or the literal map, chosen by soapEncoding, when a namespace
     * has no schema element yet.
     */
    private static Map encodedSchemasToInclude = null;
    private static Map literalSchemasToInclude = null;

    /**
     * When true, non-primitive members get nillable="true"; when false they get minOccurs="0"
     * maxOccurs="1" instead. The constructor replaces this starting value with the one from
     * DefaultValuesHelper.
     */
    private boolean useNillable = true;

    private DocumentBuilder documentBuilder;
    /**
     * Factory for the generated elements; setSchemaBuilder can replace it so elements are created
     * directly in a WSDL document and can be appended there without importing nodes.
     */
    private Document document;

    /**
     * QNames of named types already emitted in this run. Each type builder adds the QName before
     * building the members, so recursion into a property of the same type, or a cycle of types,
     * finds it here and returns instead of looping forever.
     */
    private Set definedTypes;

    /**
     * Holds two kinds of entries: element QNames, and strings of the form element + " & " + type +
     * an optional " # [nillable]" tag. The string entries let mapSchemaType tell an identical
     * redefinition, which is reused, from a clash, which is renamed.
     */
    private Set definedElements;
    /**
     * Counter appended as "_n" when renaming clashing elements. It is shared by all element names
     * of a run, so suffixes keep rising across different names, e.g. foo_1 and then bar_2.
     */
    private int elementUnique;

    // map of namespace (URIs) to <schema> elements
    private Map namespaceToSchemaMap;

    // map of (namespace + " & " + namespace) to prefix (w/o colon)
    private Map namespaceToPrefixMap;

    // map of schema namespace (URI) to map of imported namespace to <import> elements - used in defineImports()
    private Map namespaceToImportsMap;

    // namespace to schema definitions
    private Map namespaceToDefinitionSchema;
    // namespace to Schema references holding the schema location
    private Map namespaceToSchemaLocation;

    // class to superclass Class mapping
    private Map inheritanceMapping;

    // package to namespace mapping
    private Map packageNamespaceMap;

    /**
     * Patterns consulted by testClassInclusion when deciding whether a superclass may be mapped as
     * a base type.
     */
    private Set excludedClasses;
    private Set includedClasses;
    /**
     * When true, generated named types get an annotation whose appinfo carries a java-type element
     * with the Java class name, written by createJavaTypeAppInfo.
     */
    private boolean javaMappingExtension;

    // mapping to Java structures enabled?
    private boolean enableStructures;

    // sort fields for java2wsdl
    private boolean sortingFields;

    // 0 = SOAP encoded, 1 = literal
    private int soapEncoding;
    /**
     * In encoded mode, true selects one array type whose arrayType lists all dimensions, such as
     * [,], and false selects nested one-dimension ArrayOf types; literal mode does not read it.
     */
    private boolean multidimArrays;
    /**
     * Returned for exceptions from standard Java packages and for exceptions exposing a nested
     * Throwable, so those types are not described property by property.
     */
    private static final QName XSD_ANY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "anyType");
    /**
     * Resolves Java class names to already known schema types. initCompiler replaces it, either
     * with a deployment-descriptor context when processing is set or with one created by the
     * serialization repository.
     */
    private TypeMappingContext typeMappingContext;
    private String serializationID;
    private String encodingURI;
    /**
     * File names or URLs of XML Schema or WSDL documents whose types are loaded into schemaParser;
     * initCompiler parses both sets in the same way.
     */
    private Set referencedSchemas;
    private Set insertedSchemas;
    private SchemaParser schemaParser = null;
    /**
     * Set by every setter that changes something the type mapping context or the parser depends
     * on; initCompiler does its work only while this is true and then clears it.
     */
    private boolean reinitialize = true;
    private Processing processing;
    private String attachmentType;

    /**
     * Zero disables debugging output; a positive value also serves as the length at which
     * debugging cuts each message.
     */
    private int verbose;

    static {
        // A failure to create the DOM factory stops class initialization with a wrapped exception,
        // since no schema can be built without it.
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
        } catch (Exception ex) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilderFactory: ", ex);
        }

        // initialize default class sets and internal schema maps
        excludedClassesDefault = UtilFactory.getSet(23);
        includedClassesDefault = UtilFactory.getSet(23);
        encodedSchemasToInclude = UtilFactory.getMap(17);
        literalSchemasToInclude = UtilFactory.getMap(17);


        // The Class object is resolved on first use through classForName and cached in
        // configuratorClass, the same lazy pattern used for the other static Class fields.
        Configurator configurator = (Configurator) Context.getInstance(Java2SchemaImpl.configuratorClass == null ? (Java2SchemaImpl.configuratorClass = classForName("org.garnetor.config.Configurator")) : Java2SchemaImpl.configuratorClass);
        Configurable[] configurables = configurator.getTopEntries("java2Type");
        for (int i = 0; i < configurables.length; i++) {
            Configurable configurable = configurables[i];
            Java2TypeConfig j2tCfg = (Java2TypeConfig) configurable.narrow(Java2SchemaImpl.java2TypeConfigClass == null ? (Java2SchemaImpl.java2TypeConfigClass = classForName("com.garnetor.wasp.tools.common.Java2TypeConfig")) : Java2SchemaImpl.java2TypeConfigClass);

            String[] classes = j2tCfg.getExcludedClasses();
            if (classes != null) {
                for (int j = 0; j < classes.length; j++)
                    excludedClassesDefault.add(classes[j]);
            }

            classes = j2tCfg.getIncludedClasses();
            if (classes != null) {
                for (int j = 0; j < classes.length; j++)
                    includedClassesDefault.add(classes[j]);
            }

            // A schema entry with use null or "*" is registered for both encodings, while
            // "encoded" or "literal" registers it for one. For example, an entry with use "*" and
            // namespace N appends its file name to both lists for N, and several entries for N
            // accumulate in configuration order.
            Java2TypeConfig.XmlSchemaFile[] xmlSchema = j2tCfg.getInternalSchemas();
            if (xmlSchema != null) {
                for (int j = 0; j < xmlSchema.length; j++) {
                    String use = xmlSchema[j].getUse();
                    String targetNamespace = xmlSchema[j].getTargetNamespace();
                    String fileName = xmlSchema[j].getFileName();

                    if (use == null || "encoded".equals(use) || "*".equals(use)) {
                        List schemaFiles = (List) encodedSchemasToInclude.get(targetNamespace);
                        if (schemaFiles == null) {
                            schemaFiles = UtilFactory.getList(5);
                            encodedSchemasToInclude.put(targetNamespace, schemaFiles);
                        }
                        schemaFiles.add(fileName);
                    }
                    if (use == null || "literal".equals(use) || "*".equals(use)) {
                        List schemaFiles = (List) literalSchemasToInclude.get(targetNamespace);
                        if (schemaFiles == null) {
                            schemaFiles = UtilFactory.getList(5);
                            literalSchemasToInclude.put(targetNamespace, schemaFiles);
                        }
                        schemaFiles.add(fileName);
                    }
                }
            }
        }

        // Freezes the defaults after loading, so later additions can only go to the per-instance
        // copies.
        excludedClassesDefault = Collections.unmodifiableSet(excludedClassesDefault);
        includedClassesDefault = Collections.unmodifiableSet(includedClassesDefault);
    }

    /**
     * Builds a fresh DOM document and empty maps and reads the encoding, attachment type, nillable
     * handling and serialization ID defaults. schemaParser is still null here, so
     * setTypeMappingContextSchema does nothing. reinitialize starts true, so the first top-level
     * mapping call still runs initCompiler and replaces the context created here.
     */
    public Java2SchemaImpl() {
        serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        packageRepositoryImpl = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        schemaFactory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");

        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder: ", ex);
        }

        // generate new blank document to create elements from...
        // can be replaced by setSchemaBuilder()
        document = documentBuilder.newDocument();

        definedTypes = UtilFactory.getSet();
        definedElements = UtilFactory.getSet();
        elementUnique = 0;
        namespaceToSchemaMap = UtilFactory.getMap();
        namespaceToPrefixMap = UtilFactory.getMap();
        namespaceToImportsMap = UtilFactory.getMap();
        namespaceToDefinitionSchema = UtilFactory.getMap();
        namespaceToSchemaLocation = UtilFactory.getMap();
        inheritanceMapping = UtilFactory.getMap();
        packageNamespaceMap = UtilFactory.getMap();

        javaMappingExtension = true;
        // Each instance starts with sets holding the static defaults.
        excludedClasses = UtilFactory.getSet(excludedClassesDefault);
        includedClasses = UtilFactory.getSet(includedClassesDefault);

        referencedSchemas = UtilFactory.getSet();
        insertedSchemas = UtilFactory.getSet();
        schemaParser = null;

        enableStructures = true;
        sortingFields = true;
        soapEncoding = DefaultValuesHelper.getInstance().getDefaultEncodingStyle();
        multidimArrays = true;
        attachmentType = DefaultValuesHelper.getInstance().getDefaultAttachmentType();
        useNillable = DefaultValuesHelper.getInstance().isDefaultUseNillable();
        this.serializationID = packageRepositoryImpl.getDefaultSerializationID();
        encodingURI = null;
        // A first context built with a null encodingURI; initCompiler builds it again with
        // whatever encoding and serialization ID the setters chose.
        typeMappingContext = typeMappingContext = serializationRepository.createTypeMappingContext(this.serializationID, encodingURI, "java");
        setTypeMappingContextSchema();
        processing = null;
        verbose = 0;
    }

    /**
     * Starts a new mapping run by dropping emitted types, elements, schema elements, prefixes and
     * imports, and forces initCompiler to rebuild the context and parser on the next top-level
     * call. Package, inheritance, definition-schema and schema-location maps survive, as do the
     * options.
     */
    public void resetCompiler() {
        reinitialize = true;
        definedTypes = UtilFactory.getSet();
        definedElements = UtilFactory.getSet();
        elementUnique = 0;
        namespaceToSchemaMap = UtilFactory.getMap();
        namespaceToPrefixMap = UtilFactory.getMap();
        namespaceToImportsMap = UtilFactory.getMap();
    }

    /**
     * Maps the Java type described by <code>typeClass</code> to its
     * XML Schema counterpart. It might create additional types or
     * elements in WSDL schema. Returned value is QName of the created
     * type.
     *
     * @param typeClass Java class
     * @return QName of mapped type in schema
     */
    public QName mapJavaType(Class typeClass) {
        // Passing toplevel true makes the private overload run initCompiler before mapping; no
        // schema set collects the schema elements touched.
        return mapJavaType(typeClass, true, null);
    }

    public QName mapJavaType(Class typeClass, Set schemaSet) {
        // Every schema element that receives a definition during this call is added to schemaSet.
        return mapJavaType(typeClass, true, schemaSet);
    }

    /**
     * Map the given Java type to the specified XML Schema type.
     * Creates an element of that type in the schema types namespace
     * and returns the QName of the new element.
     *
     * @param typeClass   Java class of mapped type or null
     * @param elementName elementName of new element
     * @param typeName    Name of mapped type
     * @return QName of mapped element in schema
     */
    public QName mapSchemaType(Class typeClass, QName elementName, QName typeName) {
        // Passes topLevel true so initCompiler runs first; no schema set is collected.
        return mapSchemaType(typeClass, elementName, typeName, null, true);
    }

    public QName mapSchemaType(Class typeClass, QName elementName, QName typeName, Set schemaSet) {
        return mapSchemaType(typeClass, elementName, typeName, schemaSet, true);
    }

    /**
     * Sets Schema Builder (WSDL document builder or generic DOM
     * Document). This Document is used to create all <i>schema</i>
     * elements defined by JWSDL instance during execution.
     *
     * @param schemaDocument WSDL or other document element builder
     */
    public void setSchemaBuilder(Document schemaDocument) {
        // Elements made afterwards come from this document; those already created stay in the
        // previous one.
        document = schemaDocument;
    }

    /**
     * Returns schema builder document.
     *
     * @return w3c DOM document
     */
    public Document getSchemaBuilder() {
        return document;
    }

    /**
     * Returns Map of all XSD definitions created by mapping of Java
     * types to XML Schema type. Returned Map maps namespaces (String)
     * to <code>schema</code> element (Element) with such
     * namespace. Each such schema element is the one used as an input
     * element of mapping function.
     *
     * @return Map of <code>namespace</code> to <code>schema</code> element.
     */
    public Map getAllSchemas() {
        // Returns the map field itself, so later mapping calls appear in it, while resetCompiler
        // installs a new map instead of clearing this one.
        return namespaceToSchemaMap;
    }

    /**
     * Returns set of all <code>import</code> elements defined in the
     * schema with the specified targetNamespace
     *
     * @param targetNamespace importer's namespace
     * @return Set of <code>import</code> elements of specified namespace.
     */
    public Set getImportReferences(String targetNamespace) {
        // imported namespaces mapped to their <import> elements
        Map crossRef = (Map) namespaceToImportsMap.get(targetNamespace);

        // A namespace that imports nothing yields an empty set rather than null.
        if (crossRef == null) {
            return UtilFactory.getSet();
        } else {
            return UtilFactory.getSet(crossRef.values());
        }
    }

    /**
     * Returns Map of all packages (java.lang.String) to namespaces (java.lang.String)
     * [package -> namespace]
     *
     * @return Map of packages to namespaces
     */

    public Map getPackageMapping() {
        return packageNamespaceMap;
    }

    public void setPackageMapping(Map packageNamespaceMap) {
        // getTargetNamespace both reads this map and adds default namespaces for packages it does
        // not contain.
        this.packageNamespaceMap = packageNamespaceMap;
    }

    // MODE_INTERFACE_TO_STRUCTURE = structure mapping, MODE_INTERFACE_TO_REMOTE_REF = object mapping
    public int getInterfaceMappingMode() {
        // MODE_INTERFACE_TO_STRUCTURE maps only java.rmi.Remote types as interrefs;
        // MODE_INTERFACE_TO_REMOTE_REF maps every interface as an interref (see mapJavaTypeInterref).
        return (enableStructures) ? MODE_INTERFACE_TO_STRUCTURE : MODE_INTERFACE_TO_REMOTE_REF;
    }

    /**
     * Any value other than the two mode constants is rejected with a RuntimeException, leaving the
     * current mode unchanged.
     */
    public void setInterfaceMappingMode(int mode) {
        if (mode == MODE_INTERFACE_TO_STRUCTURE) {
            enableStructures = true;
        } else if (mode == MODE_INTERFACE_TO_REMOTE_REF) {
            enableStructures = false;
        } else {
            throw new RuntimeException("Unsupported InterfaceMappingMode: " + mode);
        }
    }

    public TypeMappingContext getTypeMappingContext() {
        return typeMappingContext;
    }

    public void setTypeMappingContext(TypeMappingContext typeMappingContext) {
        // Only flags reinitialization: the next top-level call runs initCompiler, which builds a
        // new context and replaces this one.
        this.reinitialize = true;
        this.typeMappingContext = typeMappingContext;
    }

    public Map getInheritanceMapping() {
        return inheritanceMapping;
    }

    public boolean isJavaMappingExtension() {
        return javaMappingExtension;
    }

    public void setJavaMappingExtension(boolean javaMappingExtension) {
        this.javaMappingExtension = javaMappingExtension;
    }

    public void setInheritanceMapping(Map inheritanceMapping) {
        this.inheritanceMapping = inheritanceMapping;
    }

    /**
     * Returns Set of class patterns that are not allowed to be mapped
     * to XML Schema. The item of the set is a java.lang.String which represents
     * a class name or a package pattern. Each class whose name matches an excluded class
     * pattern is not mapped (e.g., class "a.b.c.AnyClass" is mapped when
     * no excluded class pattern available, but when an excluded class
     * pattern "a.b.c.*" then class is not mapped.
     *
     * @return Set of excluded class pattern as java.lang.String objects
     */
    public Set getExcludedClasses() {
        return excludedClasses;
    }

    public Set getIncludedClasses() {
        return includedClasses;
    }

    /**
     * Sets mapping schemas that should be used during mapping. All
     * schemas are used as <b>read-only</b> type repositories. They are
     * parsed when the compiler is initialized next time.
     *
     * @param referencedSchemas Set of Strings (file name or URL
     *                          of mapping XML Schema or WSDL)
     * @param insertedSchemas   Set of Strings (file name or URL
     *                          of mapping XML Schema or WSDL)
     */
    public void setMappingSchemas(Set referencedSchemas, Set insertedSchemas) {
        // Flags reinitialization; the files are parsed only by the next initCompiler run, and
        // their types then stay loaded until another setter raises the flag again.
        this.reinitialize = true;
        this.referencedSchemas = UtilFactory.getSet(referencedSchemas);
        this.insertedSchemas = UtilFactory.getSet(insertedSchemas);
    }

    /**
     * Returns <code>true</code> if specified classname (or package) can be
     * mapped to XML Schema.
     *
     * @param className name of mapped class
     * @return true if the class can be mapped
     */
    public boolean testClassInclusion(String className) {

        // An exact included name overrides every exclusion. Otherwise only the exact name and the
        // pattern for the class's own package are checked: with "a.b.*" excluded, "a.b.C" is
        // rejected but "a.b.c.D" is accepted, since its pattern is "a.b.c.*".
        if (includedClasses.contains(className))
            return true;

        String classPackage = ClassHelper.getPackage(className) + ".*";

        if (excludedClasses.contains(className) || excludedClasses.contains(classPackage))
            return false;

        return true;
    }

    public boolean isSortingFields() {
        return sortingFields;
    }

    public void setSortingFields(boolean sortingFields) {
        this.sortingFields = sortingFields;
    }

    public int getSOAPEncoding() {
        return soapEncoding;
    }

    public void setSOAPEncoding(int soapEncoding) {
        // The encoding URI feeds the type mapping context and the namespace location map, hence
        // the reinitialize flag; SOAP_USE_ENCODED sets the SOAP encoding namespace, and any other
        // value leaves the URI null.
        this.reinitialize = true;
        this.soapEncoding = soapEncoding;
        this.encodingURI = (soapEncoding == SOAP_USE_ENCODED) ? "http://schemas.xmlsoap.org/soap/encoding/" : null;
    }

    public boolean isMultidimArrays() {
        return multidimArrays;
    }

    public void setMultidimArrays(boolean multidimArrays) {
        this.multidimArrays = multidimArrays;
    }

    public void setDDProcessing(Processing processing) {
        // A non-null processing makes initCompiler build a DDTypeMappingContext instead of asking
        // the serialization repository for a context.
        this.reinitialize = true;
        this.processing = processing;
    }

    public Processing getDDProcessing() {
        return processing;
    }

    public void setVerbose(boolean verbose) {
        // True selects the default truncation length through setVerbose(0); false turns output
        // off.
        if (verbose)
            setVerbose(0);
        else
            this.verbose = 0;
    }

    public void setVerbose(int verbosity) {
        // Negative values turn output off, zero picks a fixed default length, and a positive value
        // is used as the truncation length itself.
        if (verbosity < 0)
            this.verbose = 0;
        else if (verbosity == 0)
            this.verbose = 0x8E;
        else
            this.verbose = verbosity;
    }

    public boolean isVerbose() {
        return (verbose > 0);
    }

    public String getSerializationID() {
        return serializationID;
    }

    public void setSerializationID(String serializationID) {
        // The serialization ID selects both the repository context and the namespace location map,
        // so reinitialization is flagged.
        this.reinitialize = true;
        this.serializationID = serializationID;
    }

    /** The WS-I swaRef type of attachments referenced from the SOAP body. */
    private static final QName WSI_SWAREF_TYPE = new QName("http://ws-i.org/profiles/basic/1.1/xsd", "swaRef");

    /** Attachments (other than DIME) are mapped to WS-I swaRef. */
    private boolean mapAttachmentToWsiSwaRef;

    public void setMapAttachmentToWsiSwaRef(boolean mapAttachmentToWsiSwaRef) {
        // When set, non-DIME attachment classes map to the WS-I swaRef type instead of byte[].
        this.mapAttachmentToWsiSwaRef = mapAttachmentToWsiSwaRef;
    }

    public void setAttachmentType(String type) {
        // Compared with "application/dime" in mapJavaTypeAttachment; any other value leads to
        // swaRef or byte[] mapping.
        this.attachmentType = type;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public boolean defineSchema(String namespace) {
        // Returns true when a schema element for the namespace is already present; otherwise
        // defineXSD tries to load one and reports whether it did.
        if (namespaceToSchemaMap.get(namespace) != null) {
            return true;
        } else {
            return defineXSD(namespace);
        }
    }

    public void addNamespaceToSchemaLocation(String namespace, Schema schema) {
        // The first location registered for a namespace is kept; null arguments and later
        // registrations are ignored.
        if (namespace!=null && schema!=null && !namespaceToSchemaLocation.containsKey(namespace)) {
            namespaceToSchemaLocation.put(namespace, schema);
        }
    }

    public Map getNamespaceToDefinitionSchema() {
        return namespaceToDefinitionSchema;
    }

    public void setNamespaceToDefinitionSchema(Map namespaceToDefinitionSchema) {
        this.namespaceToDefinitionSchema = namespaceToDefinitionSchema;
    }

    public void setNamespaceToSchemaLocation(Map namespaceToSchemaLocation) {
        this.namespaceToSchemaLocation = namespaceToSchemaLocation;
    }

    // create and initializes a new schema parser
    private SchemaParser createSchemaParser() {
        // The parser resolves schema locations through the namespace location map of the current
        // serialization ID and encoding, which is why a new parser is made on each
        // reinitialization.
        SchemaParser schemaParser = schemaFactory.newSchemaParser();
        schemaParser.setNamespaceLocationMap(serializationRepository.getNamespaceLocationMap(serializationID, encodingURI));
        return schemaParser;
    }

    // updates the type mapping context with schema
    private void setTypeMappingContextSchema() {
        // Resolves everything parsed so far and installs the combined schema into
        // typeMappingContext; schema errors surface as RuntimeWrappedException. Nothing happens
        // before initCompiler has created a parser.
        try {
            if (schemaParser != null) {
                schemaParser.resolve();
                typeMappingContext.setSchema(schemaParser.getSchema(), true);
            }
        } catch (SchemaException schemaException) {
            throw new RuntimeWrappedException("Exception occured while parsing schemas", schemaException);
        }
    }

    /**
     * Loads one mapping document into schemaParser, trying WSDL first and plain XML Schema only
     * when reading it as WSDL fails. It throws only when both attempts fail, quoting both errors
     * in the message.
     */
    private void parseMappingSchema(String schemaURI) {
        Exception schemaException = null;
        Exception wsdlException = null;

        // A name without a colon is treated as a file path, so "types.xsd" becomes
        // "file:types.xsd".
        if (schemaURI.indexOf(':') < 0) {
            schemaURI = "file:" + schemaURI;
        }

        // first try parsing WSDL
        try {
            XMLSchemaUtil.parseTypes(WSDLUtil.readWSDL((String) null, schemaURI), schemaParser);
        } catch (Exception ex) {
            wsdlException = ex;
        }

        // now, try parsing XSD document
        try {
            // Only attempted after the WSDL attempt failed, so a document read as WSDL is not
            // parsed twice.
            if (wsdlException != null) {
                schemaParser.parse(new Endpoint(schemaURI));
            }
        } catch (Exception ex) {
            schemaException = ex;
        }

        // and now check
        if ((wsdlException != null) && (schemaException != null)) {
            throw new RuntimeException("Referenced file is not XML Schema nor WSDL: "
                    + "\nException (1) Parsing XML Schema: " + schemaException
                    + "\nException (2) Parsing WSDL: " + wsdlException);
        }
        // parse ok, schemaParser has everything
    }

    /**
     * Returns target namespace for the package of a given Class
     * <code>typeClass</code>. A namespace from the package mapping is
     * used first; otherwise the default namespace of the package is
     * created and stored in the package mapping.
     */
    private String getTargetNamespace(Class typeClass) {
        return getTargetNamespace(typeClass.getName());
    }

    private String getTargetNamespace(String className) {
        // Classes without a package use the key "default". A namespace computed by ClassHelper for
        // an unmapped package is stored back, so later lookups and getPackageMapping return the
        // same value.
        String packageName = ClassHelper.getPackage(className);

        if ((packageName == null) || (packageName.length() == 0))
            packageName = "default";

        // search in the package mapping
        String namespace = (String) packageNamespaceMap.get(packageName);
        if (namespace == null) {
            namespace = ClassHelper.getDefaultTargetNamespace(packageName);
            packageNamespaceMap.put(packageName, namespace);
        }
        return namespace;
    }

    private Element getSchemaElement(Class typeClass) {
        return getSchemaElement(typeClass.getName());
    }

    private Element getSchemaElement(String className) {
        String targetNamespace = getTargetNamespace(className);
        return getSchemaElementTNS(targetNamespace);
    }

    /**
     * Returns the single schema element for a namespace, creating it on first use. Encoded mode
     * makes local elements unqualified and literal mode qualified. The getNamespacePrefix call
     * right after declaring xsd and tns fills the prefix cache from these declarations before any
     * other content is added.
     */
    private Element getSchemaElementTNS(String targetNamespace) {
        Element schemaElement;

        schemaElement = (Element) namespaceToSchemaMap.get(targetNamespace);
        if (schemaElement == null) {
            schemaElement = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
            schemaElement.setAttribute("targetNamespace", targetNamespace);
            if (soapEncoding == SOAP_USE_ENCODED) {
                schemaElement.setAttribute("elementFormDefault", "unqualified");
            } else {
                schemaElement.setAttribute("elementFormDefault", "qualified");
            }
            schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tns", targetNamespace);
            // Primes the prefix cache for this schema; the returned prefix is not needed here.
            getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");

            namespaceToSchemaMap.put(targetNamespace, schemaElement);
        }

        return schemaElement;
    }

    private String getSchemaNamespace(Element schemaElement) {
        String targetNamespace = schemaElement.getAttribute("targetNamespace");

        if (targetNamespace == null) {
            return "";
        } else {
            return targetNamespace;
        }
    }

    /**
     * Returns the prefix plus colon under which the schema declares namespaceURI, adding a
     * declaration when needed. On the first call for a schema it records every namespace
     * declaration under "tns & uri" and a marker under "tns &&". An unknown namespace gets its
     * well-known prefix unless that prefix is already declared, otherwise a generated "xnsN" with
     * N starting at the current attribute count; with five attributes and xns5 taken, it picks
     * xns6.
     */
    private String getNamespacePrefix(Element schemaElement, String namespaceURI) {
        String targetNamespace = getSchemaNamespace(schemaElement);

        // ensure that we have prefix mapping for schema element
        if (namespaceToPrefixMap.get(targetNamespace + " &&") == null) {
            NamedNodeMap nodeMap = schemaElement.getAttributes();

            for (int i = 0; i < nodeMap.getLength(); i++) {
                Attr attr = (Attr) nodeMap.item(i);
                String name = attr.getName();
                String value = attr.getValue();
                int index;

                // Only namespace declarations are recorded; other attributes are ignored.
                if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                    if ((index = name.indexOf(':')) >= 0) {
                        name = name.substring(index + 1);
                    }
                    namespaceToPrefixMap.put(targetNamespace + " & " + value, name);
                }
            }

            // mark the prefixes of this schema as collected
            namespaceToPrefixMap.put(targetNamespace + " &&", schemaElement);
        }

        // look up the prefix mapping
        String prefix = (String) namespaceToPrefixMap.get(targetNamespace + " & " + namespaceURI);

        if (prefix != null) {
            // A cached empty prefix yields an unprefixed name, so no colon is added.
            return (prefix + ((prefix.length() > 0) ? ":" : ""));
        }

        prefix = (String) Namespaces.wellKnownNS.get(namespaceURI);
        // A well-known prefix that is already declared on this schema is not reused; the generated
        // prefix below is used instead.
        if ((prefix == null) || schemaElement.hasAttribute("xmlns:" + prefix))
            prefix = null;
        else {
            schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaceURI);
        }

        if (prefix == null) {
            // fall back to generated prefixes
            int nsIndex = schemaElement.getAttributes().getLength();

            while (schemaElement.hasAttribute("xmlns:xns" + nsIndex))
                nsIndex++;

            prefix = "xns" + nsIndex;
            schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaceURI);
        }

        // Caching the choice lets the next lookup for this namespace return it without inspecting
        // the schema element again.
        namespaceToPrefixMap.put(targetNamespace + " & " + namespaceURI, prefix);
        return (prefix + ((prefix.length() > 0) ? ":" : ""));
    }

    // defines necessary namespace <import> in <schema>
    private void defineImports(Element schemaElement, String targetNamespace) {
        // Adds one xsd:import for targetNamespace unless the namespace is null or is the schema's
        // own. defineXSD runs before the XML Schema namespace is skipped, so a packaged or located
        // schema for the namespace is loaded even when no import is written. namespaceToImportsMap
        // records each importer and imported pair, so repeated references produce a single import.
        if (targetNamespace == null)
            return;

        String schemaTNS = getSchemaNamespace(schemaElement);

        if (targetNamespace.equals(schemaTNS))
            return;

        defineXSD(targetNamespace);

        if ("http://www.w3.org/2001/XMLSchema".equals(targetNamespace))
            return;

        Map imported = (Map) namespaceToImportsMap.get(schemaTNS);

        if (imported == null) {
            imported = UtilFactory.getMap();
            namespaceToImportsMap.put(schemaTNS, imported);
        }

        if (imported.get(targetNamespace) != null)
            return;

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element importEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "import");

        importEl.setAttribute("namespace", targetNamespace);
        // Inserted as the first child because XML Schema requires import elements to precede the
        // schema's other top-level definitions.
        schemaElement.insertBefore(importEl, schemaElement.getFirstChild());
        imported.put(targetNamespace, importEl);
    }

    // defines internal XSD definitions for given namespace that cannot
    // be mapped from java2 type (e.g. Schema Types)
    private boolean defineXSD(String namespace) {

        // Supplies a schema element for an unknown namespace from three sources in turn: a schema
        // of the WSDL definitions, a registered location fetched by URL, and packaged resources
        // for the current encoding. A successful location fetch returns true at once; a failed one
        // is logged and the packaged files are tried. Parsed documents are stored under their own
        // targetNamespace. Returns false for null or already known namespaces and when no packaged
        // list exists.
        if (namespace != null && namespaceToSchemaMap.get(namespace) == null) {

            // namespace is not defined, look up in packaged XSD files
            List resourceList = null;

            // first check WSDL document
            if (namespaceToDefinitionSchema.containsKey(namespace)) {
                // Stored without returning, so a located or packaged schema with the same
                // targetNamespace can still replace it below.
                namespaceToSchemaMap.put(namespace, namespaceToDefinitionSchema.get(namespace));
            }

            // try to get namespace location
            if (namespaceToSchemaLocation.containsKey(namespace)) {
                try {
                    URL schemaUrl = new URL(((Schema) namespaceToSchemaLocation.get(namespace)).getLocation());
                    InputStream inputStream = schemaUrl.openStream();
                    Document xsd = documentBuilder.parse(inputStream);

                    // Errors while closing are ignored because the document has already been
                    // parsed.
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }

                    Element docElement = xsd.getDocumentElement();
                    namespaceToSchemaMap.put(getSchemaNamespace(docElement), docElement);

                    debugging("NOTE: XSD file '" + schemaUrl.toExternalForm() +
                            "' was imported due to target namespace '" + namespace + "' definition.");

                    return true;
                } catch (Exception ex) {
                    log.error("Can't load schema file:", ex);
                }
            }

            // Any encoding value other than the two constants leaves resourceList null, so the
            // method returns false.
            if (soapEncoding == SOAP_USE_ENCODED) {
                resourceList = (List) encodedSchemasToInclude.get(namespace);
            } else if (soapEncoding == SOAP_USE_LITERAL) {
                resourceList = (List) literalSchemasToInclude.get(namespace);
            }

            if (resourceList == null)
                return false;

            Iterator resourceIter = resourceList.iterator();

            while (resourceIter.hasNext()) {
                String resource = (String) resourceIter.next();

                try {
                    // Resources are resolved through this class's loader; every file listed for
                    // the namespace is parsed and stored, and any failure aborts with a
                    // RuntimeException naming the resource.
                    URL resourceURL = this.getClass().getClassLoader().getResource(resource);
                    InputStream inputStream = resourceURL.openStream();
                    Document xsd = documentBuilder.parse(inputStream);
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }

                    Element docElement = xsd.getDocumentElement();
                    namespaceToSchemaMap.put(getSchemaNamespace(docElement), docElement);

                    debugging("NOTE: XSD file '" + resourceURL.toExternalForm() +
                            "' was imported due to target namespace '" + namespace + "' definition.");
                } catch (Exception ex) {
                    throw new RuntimeException("Can't parse internal XSD '" + resource + "': " + ex.getMessage());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Does its work only when reinitialize is set: wraps the static include maps read-only,
     * creates a new schema parser, replaces the type mapping context, parses the referenced and
     * inserted schemas into the parser and finally installs the parsed schema into the context.
     * Every top-level mapping call invokes it, so setter changes take effect on the next call.
     */
    public void initCompiler() {
        if (!reinitialize)
            return;

        // Make them unmodifiables
        encodedSchemasToInclude = Collections.unmodifiableMap(encodedSchemasToInclude);
        literalSchemasToInclude = Collections.unmodifiableMap(literalSchemasToInclude);

        reinitialize = false;
        // create the parser for the mapping schemas
        this.schemaParser = createSchemaParser();

        if (processing != null) {
            try {
                // A PublishException from building the descriptor context is rethrown unchecked.
                typeMappingContext = new DDTypeMappingContext(processing, null, encodingURI);
            } catch (PublishException ex) {
                throw new RuntimeWrappedException(ex);
            }
        } else {
            typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI, "java");
        }


        try {
            // Referenced and inserted schemas are parsed the same way; any failure aborts
            // initialization as a RuntimeWrappedException.
            Iterator schemaIterator = referencedSchemas.iterator();

            while (schemaIterator.hasNext()) {
                parseMappingSchema((String) schemaIterator.next());
            }

            schemaIterator = insertedSchemas.iterator();

            while (schemaIterator.hasNext()) {
                parseMappingSchema((String) schemaIterator.next());
            }
        } catch (Exception schemaException) {
            throw new RuntimeWrappedException("Exception occured while parsing schemas", schemaException);
        }

        setTypeMappingContextSchema();
    }

    /**
     * Tries each strategy in order until one returns a QName, each returning null for classes it
     * does not handle. A known mapping from the type mapping context ends the search at once and
     * skips array wrapping. Otherwise the result is wrapped in one array layer per dimension the
     * tokenizer reports, by the literal or encoded builders. Nested calls pass toplevel false, so
     * initCompiler runs once per public call.
     */
    private QName mapJavaType(Class typeClass, boolean toplevel, Set schemaSet) {
        // first check if we know about type? If so, return QName of already
        // known type. Else continue in mapping process

        if (toplevel) {
            initCompiler();
        }

        debugging(">>> Mapping Java type '" + typeClass + "'");

        QName typeQName;

        if ((typeQName = getJavaType(typeClass)) != null)
            return typeQName;

        ClassTypeTokenizer classTypeTokenizer;

        try {
            classTypeTokenizer = new ClassTypeTokenizer(typeClass, typeMappingContext);
        } catch (SchemaException ex) {
            throw new RuntimeWrappedException(ex);
        }

        typeQName = classTypeTokenizer.getQName();

        // A QName known to the tokenizer may belong to a packaged schema, so its namespace is
        // loaded before use.
        if (typeQName != null) {
            defineXSD(typeQName.getNamespaceURI());
        }

        if (typeQName == null) {
            typeQName = mapJavaTypeAny(classTypeTokenizer.getTypeClass(), schemaSet);
        }

        if (typeQName == null) {
            typeQName = mapJavaTypeAttachment(classTypeTokenizer.getTypeClass(), schemaSet);
        }

        if (typeQName == null) {
            typeQName = mapJavaTypeEnumeration(classTypeTokenizer.getTypeClass(), schemaSet);
        }

        if (typeQName == null) {
            typeQName = mapJavaTypeChoice(classTypeTokenizer, schemaSet);
        }

        // When nothing matched, the interface and Remote rules decide; an earlier result in the
        // interref namespace is normalised to the interref QName, loading the schema for the
        // current encoding.
        if (typeQName == null) {
            typeQName = mapJavaTypeInterref(classTypeTokenizer);
        } else if (Constants.IREF_TYPE_QNAME.getNamespaceURI().equals(typeQName.getNamespaceURI())) {
            typeQName = mapJavaTypeInterref(null);
        }

        if (typeQName == null) {
            typeQName = createJavaTypeException(classTypeTokenizer, schemaSet);
        }

        if (typeQName == null) {
            typeQName = createJavaType(classTypeTokenizer, schemaSet);
        }

        // Runs for every tokenizer result; both array builders return the QName unchanged when the
        // dimension count is zero or less.
        if (soapEncoding == SOAP_USE_LITERAL) {
            typeQName = createLiteralJavaTypeArray(typeQName, classTypeTokenizer, schemaSet);
        } else {
            if (multidimArrays) {
                typeQName = createEncodedJavaTypeMultiArray(typeQName, classTypeTokenizer, schemaSet);
            } else {
                typeQName = createEncodedJavaTypeSingleArray(typeQName, classTypeTokenizer, schemaSet);
            }
        }

        return typeQName;
    }

    /**
     * Declares a global element in a fixed schema-types namespace, ignoring elementQName's own
     * namespace. When the local name is taken by the same type with the same nillability, the
     * existing element is returned; otherwise the name gets a numeric suffix. For example, "id"
     * already typed xsd:string and now requested as xsd:int, with elementUnique at 0, becomes
     * "id_1".
     */
    private QName mapSchemaType(Class typeClass, QName elementQName,
                                QName typeQName, Set schemaSet, boolean topLevel) {
        if (topLevel) {
            initCompiler();
        }


        String targetNamespace = "http://ixretia.com/xsd/SchemaTypes/";

        elementQName = new QName(targetNamespace, elementQName.getLocalPart());

        Element schemaEl = getSchemaElementTNS(targetNamespace);

        if (schemaSet != null)
            schemaSet.add(schemaEl);

        // A null typeClass counts as nillable; only primitives make the element required.
        boolean isNillable = ((typeClass == null) || (!typeClass.isPrimitive()));
        String nillable = isNillable ? " # [nillable]" : "";

        if (definedElements.contains(elementQName)) {
            // if mapping is exactly the same, accept it without rename
            if (definedElements.contains(elementQName + " & " + typeQName + nillable)) {
                return elementQName;
            }

            // Pre-increment makes suffixes start at 1, and the loop skips any suffixed name that
            // is already defined.
            do {
                elementQName = new QName(targetNamespace, elementQName.getLocalPart() + "_" + (++elementUnique));
            } while (definedElements.contains(elementQName));
        }
        // element is not already defined, let's define it

        definedElements.add(elementQName);
        definedElements.add(elementQName + " & " + typeQName + nillable);

        // The type's namespace must be imported into this schema before the type attribute can
        // refer to it.
        defineImports(schemaEl, typeQName.getNamespaceURI());

        Document schemaDoc = schemaEl.getOwnerDocument();
        String xsdPrefix = getNamespacePrefix(schemaEl, "http://www.w3.org/2001/XMLSchema");
        Element elemDef = schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");

        elemDef.setAttribute("name", elementQName.getLocalPart());

        String xmlns = getNamespacePrefix(schemaEl, typeQName.getNamespaceURI());

        elemDef.setAttribute("type", xmlns + typeQName.getLocalPart());

        // Nillable elements get either nillable="true" or an optional single occurrence, depending
        // on useNillable.
        if (isNillable) {
            if (useNillable) {
                elemDef.setAttribute("nillable", "true");
            } else {
                elemDef.setAttribute("minOccurs", "0");
                elemDef.setAttribute("maxOccurs", "1");
            }
        }
        schemaEl.appendChild(elemDef);

        debugging(">>> Mapping Schema type: '" + typeQName + "' -> element '"
                + elementQName + "'");

        return elementQName;
    }

    public QName mapSchemaTypeRight(Class typeClass, QName elementQName, QName typeQName) {
        return mapSchemaTypeRight(typeClass, elementQName, typeQName, null, true);
    }

    /**
     * Works like mapSchemaType except that the element lives in elementQName's own namespace, and
     * in literal mode an xsd:anyType element is written without a type attribute, which XML Schema
     * treats as anyType anyway.
     */
    private QName mapSchemaTypeRight(Class typeClass, QName elementQName,
                                     QName typeQName, Set schemaSet, boolean topLevel) {
        if (topLevel) {
            initCompiler();
        }

        String targetNamespace = elementQName.getNamespaceURI();

        elementQName = new QName(targetNamespace, elementQName.getLocalPart());

        Element schemaEl = getSchemaElementTNS(targetNamespace);

        if (schemaSet != null)
            schemaSet.add(schemaEl);

        boolean isNillable = ((typeClass == null) || (!typeClass.isPrimitive()));
        String nillable = isNillable ? " # [nillable]" : "";

        if (definedElements.contains(elementQName)) {
            // if mapping is exactly the same, accept it without rename
            if (definedElements.contains(elementQName + " & " + typeQName + nillable)) {
                return elementQName;
            }

            do {
                elementQName = new QName(targetNamespace, elementQName.getLocalPart() + "_" + (++elementUnique));
            } while (definedElements.contains(elementQName));
        }

        // element is not already defined, let's define it
        definedElements.add(elementQName);
        definedElements.add(elementQName + " & " + typeQName + nillable);

        defineImports(schemaEl, typeQName.getNamespaceURI());

        Document schemaDoc = schemaEl.getOwnerDocument();
        String xsdPrefix = getNamespacePrefix(schemaEl, "http://www.w3.org/2001/XMLSchema");
        Element elemDef = schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");

        elemDef.setAttribute("name", elementQName.getLocalPart());

        // The condition is false only for literal mode with xsd:anyType, and then the type
        // attribute is left out.
        if ((soapEncoding != SOAP_USE_LITERAL) || !"http://www.w3.org/2001/XMLSchema".equals(typeQName.getNamespaceURI()) || !"anyType".equals(typeQName.getLocalPart())) {
            String xmlns = getNamespacePrefix(schemaEl, typeQName.getNamespaceURI());

            elemDef.setAttribute("type", xmlns + typeQName.getLocalPart());
        }

        if (isNillable) {
            if (useNillable) {
                elemDef.setAttribute("nillable", "true");
            } else {
                elemDef.setAttribute("minOccurs", "0");
                elemDef.setAttribute("maxOccurs", "1");
            }
        }
        schemaEl.appendChild(elemDef);

        debugging(">>> Mapping Schema type: '" + typeQName + "' -> element '"
                + elementQName + "'");

        return elementQName;
    }

    /**
     * Class objects resolved on first use through classForName and cached for later calls.
     */
    private static Class nodeClass = null;
    private static Class elementClass = null;

    /**
     * Maps DOM node classes to a complexType holding a sequence with one xsd:any. Non-Element
     * nodes also get mixed="true" so character content is allowed. Returns null for any other
     * class so the next strategy runs.
     */
    private QName mapJavaTypeAny(Class typeClass, Set schemaSet) {
        if (!(nodeClass == null ? (nodeClass = classForName("org.w3c.dom.Node")) : nodeClass).isAssignableFrom(typeClass)) {
            return null;
        }

        boolean isElement = (elementClass == null ? (elementClass = classForName("org.w3c.dom.Element")) : elementClass).isAssignableFrom(typeClass);

        String typeTNS = getTargetNamespace(typeClass);
        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null)
            schemaSet.add(schemaElement);

        // '$' cannot appear in an XML name, so a nested class name such as Outer$Inner becomes
        // Outer_Inner.
        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass).replace('$', '_'));

        if (definedTypes.contains(typeQName)) {
            return typeQName;
        }

        definedTypes.add(typeQName);

        debugging("    Creating W3C DOM type '" + typeQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

        newType.setAttribute("name", typeQName.getLocalPart());

        if (!isElement) {
            newType.setAttribute("mixed", "true");
        }

        schemaElement.appendChild(newType);

        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        Element elemSeq = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        newType.appendChild(elemSeq);

        Element elemAny = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "any");

        elemSeq.appendChild(elemAny);

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        return typeQName;
    }

    private static Class byteArrayClass = null;

    /**
     * Handles classes for which the type mapping context reports an attachment MIME type. With
     * attachmentType "application/dime" it emits a ReferencedBinary type once in a fixed
     * attachments namespace; otherwise it returns the WS-I swaRef type when that option is set, or
     * maps the class as byte[]. Returns null for classes without an attachment MIME type.
     */
    private QName mapJavaTypeAttachment(Class typeClass, Set schemaSet) {
        // map all MessageAttachment (PlainBinary and ReferencedBinary)
        if (typeMappingContext.getAttachmentMimeType(typeClass.getName()) != null) {
            // class has attachment, change type for byte[]

            debugging("    Mapping MessageAttachment class");

            // now check what type of attachment we are creating
            if ("application/dime".equals(attachmentType)) {
                // Referenced.
                // <xsd:complexType name="ReferencedBinary">
                // <xsd:simpleContent>
                //   <xsd:extension base="xsd:base64Binary">
                //     <xsd:annotation>
                //       <xsd:appinfo>
                //         <content:mediaType value="application/octetstream"/>
                //       </xsd:appinfo>
                //     </xsd:annotation>
                //     <xsd:attribute ref="ref:location" use="optional"/>
                //   </xsd:extension>
                // </xsd:simpleContent>
                // </xsd:complexType>

                defineXSD("http://schemas.xmlsoap.org/ws/2002/04/reference/");

                // Every DIME attachment class shares this one namespace and type name.
                String typeNS = "http://ixretia.com/attachments";
                Element schemaElement = getSchemaElementTNS(typeNS);

                if (schemaSet != null)
                    schemaSet.add(schemaElement);

                QName typeQName = new QName(typeNS, "ReferencedBinary");

                // Returned before building when an earlier call in this run already emitted
                // ReferencedBinary.
                if (definedTypes.contains(typeQName))
                    return typeQName;

                definedTypes.add(typeQName);

                debugging("    Creating W3C DOM type '" + typeQName + "'");

                String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
                // Declares the reference and content-type prefixes on this schema so the attribute
                // reference and the mediaType element below resolve.
                String refPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/ws/2002/04/reference/");
                String contentPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/ws/2002/04/content-type/");
                Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

                newType.setAttribute("name", typeQName.getLocalPart());
                schemaElement.appendChild(newType);

                Element simpleContent = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "simpleContent");
                newType.appendChild(simpleContent);

                // ---- Encoded ---- soap encoding

                if (soapEncoding == SOAP_USE_ENCODED) {
                    // The encoded form extends the SOAP-encoding base64Binary and adds the
                    // SOAP-encoding common attribute group; the literal form below extends
                    // xsd:base64Binary and adds an optional location attribute from the reference
                    // namespace instead.
                    String soapEncPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/soap/encoding/");

                    Element extension = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "extension");
                    extension.setAttribute("base", soapEncPrefix + "base64Binary");
                    simpleContent.appendChild(extension);

                    Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
                    extension.appendChild(annotation);

                    Element appinfo = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "appinfo");
                    annotation.appendChild(appinfo);

                    Element content = document.createElementNS("http://www.w3.org/2001/XMLSchema", contentPrefix + "mediaType");
                    content.setAttribute("value", "application/octetstream");
                    appinfo.appendChild(content);

                    Element attributeGroup = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "attributeGroup");
                    attributeGroup.setAttribute("ref", soapEncPrefix + "commonAttributes");
                    extension.appendChild(attributeGroup);
                } else {

                    // ---- Literal ----

                    Element extension = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "extension");
                    extension.setAttribute("base", xsdPrefix + "base64Binary");
                    simpleContent.appendChild(extension);

                    Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
                    extension.appendChild(annotation);

                    Element appinfo = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "appinfo");
                    annotation.appendChild(appinfo);

                    Element content = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                            contentPrefix + "mediaType");
                    content.setAttribute("value", "application/octetstream");
                    appinfo.appendChild(content);

                    Element attribute = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "attribute");
                    attribute.setAttribute("ref", refPrefix + "location");
                    attribute.setAttribute("use", "optional");
                    extension.appendChild(attribute);
                }
                return typeQName;
            } else if (mapAttachmentToWsiSwaRef) {
                // WS-I: a reference to a MIME part
                defineXSD(WSI_SWAREF_TYPE.getNamespaceURI());
                // defineXSD above loads the swaRef namespace so schemas using the type can import
                // it.
                return WSI_SWAREF_TYPE;
            } else {
                // Plain. Just map as byte[].
                return mapJavaType(byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, false, schemaSet);
            }

        }

        return null;
    }

    /**
     * Recognizes typesafe enum classes: not an array, interface or primitive; every declared
     * constructor private; every field that is neither private nor protected is public static
     * final; and at least one such field has the class's own type. A class with a private
     * constructor and public static final Color fields RED and GREEN becomes a simpleType
     * restricting xsd:string with one value per field. A package-private or non-final public field
     * disqualifies the class.
     */
    private QName mapJavaTypeEnumeration(Class typeClass, Set schemaSet) {
        if ((typeClass.isArray()) || (typeClass.isInterface())
                || (typeClass.isPrimitive())) {
            return null;
        }

        // check that class has no constructors or has private constructors only
        // the check is done to check that this class is not an interface or
        // usual structure that has some constants. But there is possibility of
        // cheating If interface's constant has the same type as interface itself
        // and there are not constructors!

        Constructor[] arr = typeClass.getDeclaredConstructors();
        int modifiers;

        for (int i = 0; i < arr.length; i++) {
            modifiers = arr[i].getModifiers();
            // A single non-private constructor disqualifies the class.
            if (!Modifier.isPrivate(modifiers)) {
                return null; // no a typesafe enum
            }
        }

        // now, check fields

        String typeTNS;
        Element schemaElement;

        Field typeFields[] = typeClass.getDeclaredFields();
        boolean hasEnums = false;

        // check that all non-private, non-protected fields are public static
        // final and mark classes that have such a field of their own type.
        // It clearly separated Java bean-like POJO classes and Java typesafe
        // enum classes.
        for (int i = 0; i < typeFields.length; i++) {
            modifiers = typeFields[i].getModifiers();

            if (Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers)) {
                continue; // ignore private and protected ones
            }

            if (!(Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier
                    .isFinal(modifiers))) {
                return null; // some field is non-constant
            }

            // A constant of the class's own type is what marks the class as an enum rather than a
            // class with ordinary constants.
            if (typeFields[i].getType().equals(typeClass)) {
                hasEnums = true; // has enum (the field is of the
                // same class as the class itself)
            }
        }

        if (!hasEnums)
            return null;

        // class is a typesafe enum
        typeTNS = getTargetNamespace(typeClass);
        schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null) {
            schemaSet.add(schemaElement);
        }

        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass));

        if (definedTypes.contains(typeQName)) {
            return typeQName;
        }

        // Added before the values are read so a failing field does not cause the type to be
        // rebuilt on a later call.
        definedTypes.add(typeQName);

        // now, call the mapping
        debugging("    Creating enumeration type '" + typeQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        String javaPrefix = getNamespacePrefix(schemaElement, "http://ixretia.com/mapping/");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "simpleType");

        newType.setAttribute("name", typeQName.getLocalPart());

        schemaElement.appendChild(newType);

        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        Element elemRestr = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "restriction");

        elemRestr.setAttribute("base", xsdPrefix + "string");
        newType.appendChild(elemRestr);

        for (int i = 0; i < typeFields.length; i++) {
            modifiers = typeFields[i].getModifiers();

            // Only public static final fields of the class's own type become enumeration values;
            // other constants are skipped.
            if (!(Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && Modifier.isFinal(modifiers))
                    || !typeFields[i].getType().equals(typeClass)) {
                continue;
            }

            // let's look for the value
            String enumName = null;
            String enumValue = null;
            try {
                // The field is static, so get(null) reads it; a field that cannot be read or has
                // no value is logged and skipped instead of aborting the type.
                Object enumObject = typeFields[i].get(null);
                enumName = typeFields[i].getName();
                enumValue = EnumHelper.getEnumValue(enumObject);
                if (enumValue == null)
                    enumValue = enumName;

            } catch (Exception ex) {
                debugging("    Failed to introspect field " +
                        typeClass.getName() + "." + typeFields[i].getName() + ", ignoring...");
                continue;
            }

            // append
            Element typeEnum = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "enumeration");

            typeEnum.setAttribute("value", enumValue);

            // When the XML value differs from the Java field name, a java-field attribute in the
            // mapping namespace keeps the field name, e.g. value "red" for field RED.
            if (!enumName.equals(enumValue)) {
                typeEnum.setAttributeNS("http://ixretia.com/mapping/", javaPrefix + "java-field", enumName);
            }

            elemRestr.appendChild(typeEnum);
        }

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        return typeQName;
    }

    /**
     * ChoiceHelper.decomposeChoice fills four parallel lists, the XML names, Java field names,
     * getters and parent classes, with one entry per alternative at the same index; classes it
     * does not recognize return null. The result is a complexType holding an xsd:choice with one
     * element per alternative, typed from the getter's return type, placed inside an extension of
     * the mapped superclass when inheritance is allowed.
     */
    private QName mapJavaTypeChoice(ClassTypeTokenizer tokenizer, Set schemaSet) {
        Class typeClass = tokenizer.getTypeClass();
        List choiceValues = new ArrayList(); // String
        List choiceFields = new ArrayList(); // String
        List choiceGetters = new ArrayList(); // Method
        List choiceParents = new ArrayList(); // Class

        if (!ChoiceHelper.decomposeChoice(typeClass, choiceValues, choiceFields, choiceGetters, choiceParents)) {
            return null;
        }

        // If canBeEmpty throws, the choice is treated as required.
        boolean choiceCanBeEmpty = false;
        try {
            choiceCanBeEmpty = ChoiceHelper.canBeEmpty(typeClass);
        } catch (Exception ex) {
        }

        // class is a choice
        String typeTNS = getTargetNamespace(typeClass);
        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null) {
            schemaSet.add(schemaElement);
        }

        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass).replace('$', '_'));

        if (definedTypes.contains(typeQName)) {
            return typeQName;
        }

        definedTypes.add(typeQName);

        // now, call the mapping
        debugging("    Creating choice type '" + typeQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

        newType.setAttribute("name", typeQName.getLocalPart());

        schemaElement.appendChild(newType);

        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        Element toAppend = newType;

        // handle inheritance
        Class inheritClass = ClassHelper.getSuperClass(typeClass, inheritanceMapping);

        // ClassHelper picks the superclass using inheritanceMapping; testClassInclusion can still
        // veto it, and the type is then emitted without a base.
        if (inheritClass != null) {
            debugging("    Inheritance used: " + tokenizer.getClassName() + " -> " + inheritClass.getName());

            if (testClassInclusion(inheritClass.getName())) {
                // class inheritance needed to mapped

                Element complexContentEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexContent");

                newType.appendChild(complexContentEl);

                debugging("    { Mapping super class {");

                // The base type is mapped before this type's members are appended, and its
                // namespace imported, so the extension base resolves.
                QName btQName = mapJavaType(inheritClass, false, schemaSet);

                debugging("    }}");

                String prefix = getNamespacePrefix(schemaElement, btQName.getNamespaceURI());
                defineImports(schemaElement, btQName.getNamespaceURI());

                Element extensionEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "extension");

                extensionEl.setAttribute("base", prefix + btQName.getLocalPart());

                complexContentEl.appendChild(extensionEl);

                toAppend = extensionEl;
            } else {
                // inheritance was forbidden by includeClassPattern
                debugging("    Super class '" + inheritClass.getName() + "' is forbidden");
            }
        }

        Element elemChoice = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "choice");

        // minOccurs 0 lets an instance carry none of the alternatives.
        if (choiceCanBeEmpty) {
            elemChoice.setAttribute("minOccurs", "0");
        }

        toAppend.appendChild(elemChoice);

        for (int i = 0; i < choiceValues.size(); i++) {
            Method method = (Method) choiceGetters.get(i);
            String name = (String) choiceValues.get(i);
            String field = (String) choiceFields.get(i);

            Class choiceClass = method.getReturnType();

            // Alternatives are mapped as nested types into the caller's schema set, and their
            // namespaces are imported into this schema.
            QName choiceSchemaType = mapJavaType(choiceClass, false, schemaSet);
            defineImports(schemaElement, choiceSchemaType.getNamespaceURI());

            String xmlns = getNamespacePrefix(schemaElement, choiceSchemaType.getNamespaceURI());
            String javans = getNamespacePrefix(schemaElement, "http://ixretia.com/mapping/");

            Element element = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");

            element.setAttribute("name", name);
            element.setAttribute("type", xmlns + choiceSchemaType.getLocalPart());

            // A java-field attribute records the Java field only when it differs from the XML
            // element name.
            if (!name.equals(field)) {
                element.setAttributeNS("http://ixretia.com/mapping/", javans + "java-field", field);
            }

            elemChoice.appendChild(element);
        }

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        return typeQName;
    }

    /**
     * Looks up the class in the type mapping context by its converted signature name. Types in the
     * interref namespace are routed to mapJavaTypeInterref(null); other found types have their
     * namespace loaded by defineXSD. A SchemaException is rethrown unchecked, and null means the
     * class is not known.
     */
    private QName getJavaType(Class typeClass) {
        QName typeQName;

        try {
            typeQName = typeMappingContext.getSchemaType(SignatureHelper.convertName(typeClass));

            if (typeQName != null &&
                    Constants.IREF_TYPE_QNAME.getNamespaceURI().equals(typeQName.getNamespaceURI()))
                return mapJavaTypeInterref(null);

            if (typeQName != null) {
                defineXSD(typeQName.getNamespaceURI());
            }

            return typeQName;
        } catch (SchemaException se) {
            throw new RuntimeWrappedException(se);
        }
    }

    private static Class remoteClass = null;

    /**
     * A null tokenizer means the type is already known to be an interref. Otherwise
     * MODE_INTERFACE_TO_REMOTE_REF treats every interface as an interref and
     * MODE_INTERFACE_TO_STRUCTURE only Remote types. The schema loaded depends on the encoding, but
     * the QName returned is always the interref one.
     */
    private QName mapJavaTypeInterref(ClassTypeTokenizer classTypeTokenizer) {
        /* look at the type, if it is Remote, it is an interref */
        boolean isIref;

        // isAssignableFrom lets interfaces and classes that extend or implement java.rmi.Remote
        // qualify in structure mode.
        if (classTypeTokenizer != null) {
            Class typeClass = classTypeTokenizer.getTypeClass();

            if (!enableStructures)
                isIref = typeClass.isInterface();
            else
                isIref = (remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass).isAssignableFrom(typeClass);
        } else
            isIref = true;

        if (isIref) {
            if (classTypeTokenizer != null)
                debugging("    Class '" + classTypeTokenizer.getTypeClass() + "' is interref");

            /* now just return the corresponding type */
            if (soapEncoding == SOAP_USE_ENCODED) {
                defineXSD(Constants.IREF_TYPE_QNAME.getNamespaceURI());
            } else {
                defineXSD(Constants.IREF_LITERAL_TYPE_QNAME.getNamespaceURI());
            }

            return Constants.IREF_TYPE_QNAME;
        }

        return null;
    }

    /**
     * Fallback that emits a complexType with a sequence of elements, one per property returned by
     * WaspSerializationHelper, skipping properties the superclass already provides. Field and bean
     * properties are both used, and a bean property missing a getter or setter is still mapped but
     * logged. If introspection throws, the type is emitted with an empty sequence.
     */
    private QName createJavaType(ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        if (classTypeTokenizer == null) {
            return null;
        }

        Class typeClass = classTypeTokenizer.getTypeClass();

        String typeTNS = getTargetNamespace(typeClass);
        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null) {
            schemaSet.add(schemaElement);
        }

        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass).replace('$', '_'));

        if (definedTypes.contains(typeQName)) {
            return typeQName;
        }

        definedTypes.add(typeQName);

        debugging("    Creating structure type '" + typeQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement,
                "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "complexType");

        newType.setAttribute("name", typeQName.getLocalPart());
        schemaElement.appendChild(newType);

        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        Element toAppend = newType;

        // handle inheritance
        Class inheritClass = ClassHelper.getSuperClass(typeClass,
                inheritanceMapping);

        if (inheritClass != null) {
            debugging("    Inheritance used: " + classTypeTokenizer.getClassName() + " -> " + inheritClass.getName());

            if (testClassInclusion(inheritClass.getName())) {
                // class inheritance needed to mapped

                Element complexContentEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexContent");

                newType.appendChild(complexContentEl);

                debugging("    { Mapping super class {");

                QName btQName = mapJavaType(inheritClass, false, schemaSet);

                debugging("    }}");

                String prefix = getNamespacePrefix(schemaElement, btQName.getNamespaceURI());
                defineImports(schemaElement, btQName.getNamespaceURI());

                Element extensionEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "extension");

                extensionEl.setAttribute("base", prefix + btQName.getLocalPart());

                complexContentEl.appendChild(extensionEl);

                toAppend = extensionEl;
            } else {
                // inheritance was forbidden by includeClassPattern
                debugging("    Super class '" + inheritClass.getName() + "' is forbidden");
            }
        }

        Element newTypeSQ = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        toAppend.appendChild(newTypeSQ);

        Map mappedProps = Collections.EMPTY_MAP;
        Map inheritProps = Collections.EMPTY_MAP;
        try {
            if (typeClass.isInterface())
                mappedProps = WaspSerializationHelper.getProperties(typeClass, true);
            else
                mappedProps = WaspSerializationHelper.getProperties(typeClass, false);
        } catch (Exception ex) {
        }

        try {
            if (inheritClass != null)
                inheritProps = WaspSerializationHelper.getProperties(inheritClass);
        } catch (Exception ex) {
        }

        Iterator iterator = null;
        // Sorting with FieldComparator gives a stable element order; otherwise the map's own
        // iteration order is used.
        if (sortingFields) {
            TreeSet sortedSet = new TreeSet(FieldComparator.newInstance());
            sortedSet.addAll(mappedProps.keySet());
            iterator = sortedSet.iterator();
        } else {
            iterator = mappedProps.keySet().iterator();
        }

        while (iterator.hasNext()) {
            String propName = (String) iterator.next();

            // Inherited properties are already described by the base type that this type extends,
            // so repeating them here would duplicate elements.
            if (inheritProps.containsKey(propName)) // skip this property
                // since it is mapped
                // as inheritance
                continue;

            Object property = mappedProps.get(propName);
            Class propType = null;

            if (property == null)
                continue;

            if (property instanceof Field) {
                propType = ((Field) property).getType();
            } else if (property instanceof PropertyDescriptor) {
                PropertyDescriptor pd = (PropertyDescriptor) property;

                if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                    log.warn("Property '" + pd.getName() + "' in the class '" + typeClass.getName() + "' has no corresponding" +
                            ((pd.getReadMethod() == null) ? " read ('getter')" : " write ('setter')") + " method! " + "Class should follow the JavaBeans pattern to prevent the problems during (de)serialization.");
                }

                propType = pd.getPropertyType();
            }

            if (propType == null)
                continue;

            debugging("    { Mapping property {");

            // Property types are mapped recursively into the same schema set; a property of this
            // very type stops at definedTypes.
            QName propQName = mapJavaType(propType, false, schemaSet);

            debugging("    }}");

            defineImports(schemaElement, propQName.getNamespaceURI());

            Element propEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
            propEl.setAttribute("name", propName);

            // In literal mode an xsd:anyType property is written without a type attribute; every
            // other case writes the prefixed type.
            if ((soapEncoding != SOAP_USE_LITERAL) || !"http://www.w3.org/2001/XMLSchema".equals(propQName.getNamespaceURI()) || !"anyType".equals(propQName.getLocalPart())) {
                String prefix = getNamespacePrefix(schemaElement, propQName.getNamespaceURI());

                propEl.setAttribute("type", prefix + propQName.getLocalPart());
            }

            if ((propType == null) || (!propType.isPrimitive())) {
                if (useNillable) {
                    propEl.setAttribute("nillable", "true");
                } else {
                    propEl.setAttribute("minOccurs", "0");
                    propEl.setAttribute("maxOccurs", "1");
                }
            }

            newTypeSQ.appendChild(propEl);
        }

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        return typeQName;
    }

    private static Class throwableClass = null;
    private static Class exceptionClass = null;

    /**
     * Maps Throwable subclasses. Classes in java., javax. and com.sun. packages, and classes with
     * a readable property whose type is a Throwable, map to xsd:anyType instead of a structure.
     * Otherwise a complexType is emitted as in createJavaType, but from bean properties only, with
     * field properties skipped. Returns null for classes that are not Throwable.
     */
    private QName createJavaTypeException(ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        if (classTypeTokenizer == null) {
            return null;
        }

        Class typeClass = classTypeTokenizer.getTypeClass();
        // check if the class is Throwable
        if (!(throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass).isAssignableFrom(typeClass)) {
            return null;
        }

        // ignore system exceptions "java.", "javax.", "com.sun."
        String typeName = typeClass.getName();

        if (typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.startsWith("com.sun.")) {
            debugging("     Mapping to " + XSD_ANY_TYPE + " (standard Java exception)");
            return XSD_ANY_TYPE;
        }

        Class inheritClass = ClassHelper.getSuperClass(typeClass, inheritanceMapping);

        Map mappedProps = Collections.EMPTY_MAP;
        try {
            mappedProps = WaspSerializationHelper.getProperties(typeClass, false);
        } catch (Exception ex) {
        }

        Map inheritProps = Collections.EMPTY_MAP;
        try {
            if (inheritClass != null)
                inheritProps = WaspSerializationHelper.getProperties(inheritClass);
        } catch (Exception ex) {
        }

        Iterator mappedPropsIt = mappedProps.keySet().iterator();
        while (mappedPropsIt.hasNext()) {
            String propertyName = (String) mappedPropsIt.next();

            if (inheritProps.containsKey(propertyName)) // skip this property
                // since it is mapped
                // as inheritance
                continue;

            Object property = mappedProps.get(propertyName);

            if (property == null)
                continue;

            if (property instanceof PropertyDescriptor) {
                PropertyDescriptor pDesc = (PropertyDescriptor) property;

                // only properties with a getter are checked
                if (pDesc.getReadMethod() == null)
                    continue;

                Class propType = pDesc.getPropertyType();
                if (propType != null && (throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass).isAssignableFrom(propType)) {
                    debugging("     Mapping to " + XSD_ANY_TYPE + " (contains nested throwable accessible by getter " + pDesc.getReadMethod().getName() + ")");
                    return XSD_ANY_TYPE;
                }
            }
        }

        String typeTNS = getTargetNamespace(typeClass);
        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass).replace('$', '_'));

        // Checked before the schema element is fetched, so a type emitted earlier in the run is
        // returned without adding to schemaSet.
        if (definedTypes.contains(typeQName)) {
            return typeQName;
        }

        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null) {
            schemaSet.add(schemaElement);
        }

        definedTypes.add(typeQName);

        debugging("    Creating structure type '" + typeQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

        newType.setAttribute("name", typeQName.getLocalPart());

        schemaElement.appendChild(newType);

        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        Element toAppend = newType;

        if (inheritClass != null) {
            debugging("    Inheritance used: " + classTypeTokenizer.getClassName() + " -> " + inheritClass.getName());

            if (testClassInclusion(inheritClass.getName())) {
                // class inheritance needed to mapped

                Element complexContentEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexContent");

                newType.appendChild(complexContentEl);

                debugging("    { Mapping super class {");

                QName btQName = mapJavaType(inheritClass, false, schemaSet);

                debugging("    }}");

                String prefix = getNamespacePrefix(schemaElement, btQName.getNamespaceURI());
                defineImports(schemaElement, btQName.getNamespaceURI());

                Element extensionEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "extension");

                extensionEl.setAttribute("base", prefix + btQName.getLocalPart());

                complexContentEl.appendChild(extensionEl);

                toAppend = extensionEl;
            } else {
                // inheritance was forbidden by includeClassPattern
                debugging("    Super class '" + inheritClass.getName() + "' is forbidden");
            }
        }

        Element newTypeSQ = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        toAppend.appendChild(newTypeSQ);

        Iterator iterator = null;
        if (sortingFields) {
            TreeSet sortedSet = new TreeSet(FieldComparator.newInstance());
            sortedSet.addAll(mappedProps.keySet());
            iterator = sortedSet.iterator();
        } else {
            iterator = mappedProps.keySet().iterator();
        }

        // When the superclass chosen through inheritanceMapping is exactly java.lang.Exception, a
        // string element named message is placed first in the sequence, nillable or optional
        // according to useNillable.
        if ((exceptionClass == null ? (exceptionClass = classForName("java.lang.Exception")) : exceptionClass).equals(inheritClass)) {
            // direct subclasses of Exception get a message element
            Element propEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
            propEl.setAttribute("name", "message");
            propEl.setAttribute("type", "xsd:string");

            if (useNillable) {
                propEl.setAttribute("nillable", "true");
            } else {
                propEl.setAttribute("minOccurs", "0");
                propEl.setAttribute("maxOccurs", "1");
            }

            newTypeSQ.appendChild(propEl);
        }

        while (iterator.hasNext()) {
            String propName = (String) iterator.next();

            if (inheritProps.containsKey(propName)) // skip this property
                // since it is mapped
                // as inheritance
                continue;

            Object property = mappedProps.get(propName);
            Class propType = null;

            if (property == null)
                continue;

            if (property instanceof Field)
                continue; // fields are skipped!

            if (property instanceof PropertyDescriptor) {
                PropertyDescriptor pDesc = (PropertyDescriptor) property;
                propType = pDesc.getPropertyType();
            }

            if (propType == null)
                continue;

            debugging("    { Mapping property {");

            QName propQName = mapJavaType(propType, false, schemaSet);

            debugging("    }}");

            defineImports(schemaElement, propQName.getNamespaceURI());

            Element propEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
            propEl.setAttribute("name", propName);

            if ((soapEncoding != SOAP_USE_LITERAL) || !"http://www.w3.org/2001/XMLSchema".equals(propQName.getNamespaceURI()) || !"anyType".equals(propQName.getLocalPart())) {
                String prefix = getNamespacePrefix(schemaElement, propQName.getNamespaceURI());

                propEl.setAttribute("type", prefix + propQName.getLocalPart());
            }

            if ((propType == null) || (!propType.isPrimitive())) {
                if (useNillable) {
                    propEl.setAttribute("nillable", "true");
                } else {
                    propEl.setAttribute("minOccurs", "0");
                    propEl.setAttribute("maxOccurs", "1");
                }
            }

            newTypeSQ.appendChild(propEl);
        }

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        return typeQName;
    }


    /**
     * Appends an appinfo with a java-type element whose name attribute is className, declaring the
     * mapping namespace prefix on the schema when needed; elements come from the annotation's own
     * document.
     */
    private void createJavaTypeAppInfo(Element schema, Element annotation, String xsdPrefix, String className) {
        Element appInfo = annotation.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "appinfo");
        String javaPrefix = getNamespacePrefix(schema, "http://ixretia.com/mapping/");
        Element javaType = annotation.getOwnerDocument().createElementNS("http://ixretia.com/mapping/", javaPrefix + "java-type");
        javaType.setAttribute("name", className);
        appInfo.appendChild(javaType);
        annotation.appendChild(appInfo);
    }

    /**
     * Wraps the element type in one ArrayOf layer per dimension, each named after the previous
     * layer, in the schema of the component class. For int[][] mapped to xsd:int, dimension 1
     * gives ArrayOfint with int items and dimension 2 gives ArrayOfArrayOfint with ArrayOfint
     * items. Layers already in definedTypes are reused instead of being rebuilt.
     */
    private QName createLiteralJavaTypeArray(QName elementQName,
                                             ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) {
            return elementQName;
        }

        Class typeClass = classTypeTokenizer.getTypeClass();

        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null)
            schemaSet.add(schemaElement);

        QName arrayQName = elementQName;
        QName newArrayQName;
        String targetNamespace = null;

        targetNamespace = getSchemaNamespace(schemaElement);

        for (int dims = 1; dims <= classTypeTokenizer.getArrayDimensionsCount(); dims++) {
            newArrayQName = new QName(targetNamespace, "ArrayOf" + arrayQName.getLocalPart());

            if (definedTypes.contains(newArrayQName)) {
                arrayQName = newArrayQName;
            } else {
                definedTypes.add(newArrayQName);

                debugging("    Creating array type: '" + newArrayQName + "'");

                createLiteralSchemaArrayType(typeClass, arrayQName, schemaElement, newArrayQName, dims);
                arrayQName = newArrayQName;
            }
        }

        return arrayQName;
    }

    /**
     * Builds a complexType whose sequence holds one optional, unbounded element named after
     * elementQName's local part. The Java annotation adds one '[' per extra dimension to the
     * one-dimension array class name, so int with numberOfDim 2 yields "[[I".
     */
    private void createLiteralSchemaArrayType(Class typeClass, QName elementQName,
                                              Element schemaElem, QName newTypeQName, int numberOfDim) {
        String xsdPrefix = getNamespacePrefix(schemaElem, "http://www.w3.org/2001/XMLSchema");
        Element complexType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

        complexType.setAttribute("name", newTypeQName.getLocalPart());
        schemaElem.appendChild(complexType);

        if (javaMappingExtension) {
            StringBuffer annotatedType = new StringBuffer();
            for (int i = 1; i < numberOfDim; i++)
                annotatedType.append('[');

            annotatedType.append(Array.newInstance(typeClass, 0).getClass().getName());

            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "annotation");
            createJavaTypeAppInfo(schemaElem, annotation, xsdPrefix, annotatedType.toString());
            complexType.appendChild(annotation);
        }

        Element sequence = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");
        complexType.appendChild(sequence);

        Element element = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
        element.setAttribute("minOccurs", "0");
        element.setAttribute("maxOccurs", "unbounded");
        element.setAttribute("name", elementQName.getLocalPart());

        if ((soapEncoding != SOAP_USE_LITERAL) || !"http://www.w3.org/2001/XMLSchema".equals(elementQName.getNamespaceURI()) || !"anyType".equals(elementQName.getLocalPart())) {
            String prefix = getNamespacePrefix(schemaElem, elementQName.getNamespaceURI());

            element.setAttribute("type", prefix + elementQName.getLocalPart());
        }

        // array items stay optional and unbounded
        if ((typeClass == null) || (!typeClass.isPrimitive())) {
            // Nothing is added when useNillable is false, because minOccurs 0 already lets items
            // be omitted.
            if (useNillable)
                element.setAttribute("nillable", "true");
        }

        sequence.appendChild(element);

        debugging("newType: '" + complexType.toString() + "' name='"
                + complexType.getAttribute("name") + "'");
    }

    /**
     * Builds an encoded SOAP array covering all dimensions in one type, named with the tokenizer's
     * arrayOf prefix plus the element's local part. The type restricts soapenc:Array with a
     * sequence of optional, unbounded item elements, and its arrayType lists the dimensions with
     * commas, so three dimensions of xsd:int give "xsd:int[,,]".
     */
    private QName createEncodedJavaTypeMultiArray(QName elementQName,
                                                  ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) {
            return elementQName;
        }

        // create array of specific dimension
        Class typeClass = classTypeTokenizer.getTypeClass();
        Element schemaElement = getSchemaElement(typeClass);

        if (schemaSet != null)
            schemaSet.add(schemaElement);

        int arrayDimensionsCount = classTypeTokenizer.getArrayDimensionsCount();
        String arrayOfPrefix = classTypeTokenizer.getArrayOfPrefix();
        QName arrayQName;
        String arrayTNS = getSchemaNamespace(schemaElement);

        arrayQName = new QName(arrayTNS, arrayOfPrefix + elementQName.getLocalPart());

        // Already emitted in this run, so its QName is returned without touching the schema again.
        if (definedTypes.contains(arrayQName)) {
            return arrayQName;
        }

        definedTypes.add(arrayQName);

        debugging("    Creating multi-array type: '" + elementQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement,
                "http://www.w3.org/2001/XMLSchema");
        String wsdlPrefix = getNamespacePrefix(schemaElement,
                "http://schemas.xmlsoap.org/wsdl/");
        String soapEncPrefix = getNamespacePrefix(schemaElement,
                "http://schemas.xmlsoap.org/soap/encoding/");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "complexType");

        newType.setAttribute("name", arrayQName.getLocalPart());
        schemaElement.appendChild(newType);

        Element newTypeCC = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "complexContent");

        newType.appendChild(newTypeCC);

        Element newTypeRE = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "restriction");

        newTypeRE.setAttribute("base", soapEncPrefix + "Array");
        newTypeCC.appendChild(newTypeRE);

        Element newTypeSQ = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "sequence");

        newTypeRE.appendChild(newTypeSQ);

        String prefix = getNamespacePrefix(schemaElement, elementQName.getNamespaceURI());
        Element elEl = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "element");

        elEl.setAttribute("name", "item");
        elEl.setAttribute("type", prefix + elementQName.getLocalPart());
        // Items of a non-primitive or null class are nillable regardless of useNillable.
        if ((typeClass == null) || (!typeClass.isPrimitive())) {
            elEl.setAttribute("nillable", "true");
        }
        elEl.setAttribute("minOccurs", "0");
        elEl.setAttribute("maxOccurs", "unbounded");
        newTypeSQ.appendChild(elEl);

        Element attrEl = document.createElementNS("http://www.w3.org/2001/XMLSchema",
                xsdPrefix + "attribute");

        attrEl.setAttribute("ref", soapEncPrefix + "arrayType");

        StringBuffer arrayType = new StringBuffer();

        arrayType.append("" + prefix + elementQName.getLocalPart() + "[");
        for (int aa = 0; aa < arrayDimensionsCount - 1; aa++) {
            arrayType.append(",");
        }
        arrayType.append("]");
        attrEl.setAttributeNS("http://schemas.xmlsoap.org/wsdl/", wsdlPrefix + "arrayType",
                arrayType.toString());
        newTypeRE.appendChild(attrEl);

        debugging("    newType: '" + newType.toString() + "' name='"
                + newType.getAttribute("name") + "'");

        return arrayQName;
    }

    /**
     * Builds encoded arrays as nested one-dimension types: the recursive helper makes ArrayOfX for
     * dimension 1, then ArrayOfArrayOfX with ArrayOfX items, and so on up to the tokenizer's
     * dimension count, returning the outermost QName.
     */
    private QName createEncodedJavaTypeSingleArray(QName elementQName,
                                                   ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) {
            return elementQName;
        }

        // create array of specific dimension
        Class typeClass = classTypeTokenizer.getTypeClass();
        Element schemaElement = getSchemaElement(typeClass);

        String arrayTNS = getSchemaNamespace(schemaElement);

        if (schemaSet != null)
            schemaSet.add(schemaElement);

        return createEncodedJavaTypeSingleArray0(elementQName, typeClass, schemaElement, arrayTNS,
                1, classTypeTokenizer.getArrayDimensionsCount());
    }

    /**
     * dimension runs from 1 to arrayDimension. Outer layers receive a null typeClass, so their
     * items are always nillable. A layer already emitted is not rebuilt, but the recursion still
     * goes on to the outer layers.
     */
    private QName createEncodedJavaTypeSingleArray0(QName elementQName, Class typeClass,
                                                    Element schemaElement, String arrayTNS, int dimension, int arrayDimension) {
        QName arrayQName = new QName(arrayTNS, "ArrayOf" + elementQName.getLocalPart());

        if (definedTypes.contains(arrayQName)) {
            if (dimension < arrayDimension) {
                return createEncodedJavaTypeSingleArray0(arrayQName, null, schemaElement, arrayTNS, dimension + 1, arrayDimension);
            } else {
                return arrayQName;
            }
        }

        definedTypes.add(arrayQName);

        debugging("    Creating single-array type: '" + elementQName + "'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        String wsdlPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/wsdl/");
        String soapEncPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/soap/encoding/");
        Element newType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");

        newType.setAttribute("name", arrayQName.getLocalPart());
        schemaElement.appendChild(newType);

        Element newTypeCC = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexContent");

        newType.appendChild(newTypeCC);

        Element newTypeRE = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "restriction");

        newTypeRE.setAttribute("base", soapEncPrefix + "Array");
        newTypeCC.appendChild(newTypeRE);

        Element newTypeSQ = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        newTypeRE.appendChild(newTypeSQ);

        String prefix = getNamespacePrefix(schemaElement, elementQName.getNamespaceURI());
        Element elEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");

        elEl.setAttribute("name", "item");
        elEl.setAttribute("type", prefix + elementQName.getLocalPart());
        if ((typeClass == null) || (!typeClass.isPrimitive())) {
            elEl.setAttribute("nillable", "true");
        }
        elEl.setAttribute("minOccurs", "0");
        elEl.setAttribute("maxOccurs", "unbounded");
        newTypeSQ.appendChild(elEl);

        Element attrEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "attribute");

        attrEl.setAttribute("ref", soapEncPrefix + "arrayType");
        // Each layer describes a single dimension, e.g. "tns:ArrayOfint[]" for the outer layer of
        // int[][].
        attrEl.setAttributeNS("http://schemas.xmlsoap.org/wsdl/", wsdlPrefix + "arrayType", prefix + elementQName.getLocalPart() + "[]");
        newTypeRE.appendChild(attrEl);

        debugging("    newType: '" + newType.toString() + "' name='" + newType.getAttribute("name") + "'");

        if (dimension < arrayDimension) {
            return createEncodedJavaTypeSingleArray0(arrayQName, null, schemaElement, arrayTNS, dimension + 1, arrayDimension);
        } else {
            return arrayQName;
        }
    }

    /**
     * Builds a wrapper element for a request that holds every parameter except output-only ones
     * (direction 2), and except attachments when includeAttachments is false. It does not check
     * for name clashes with elements already defined.
     */
    public QName createRequestWrapper(QName qname, MethodInfo methodInfo, boolean includeAttachments) {
        String targetNamespace = qname.getNamespaceURI();
        Element schemaElement = getSchemaElementTNS(targetNamespace);
        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");

        Element wrapper = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
        wrapper.setAttribute("name", qname.getLocalPart());
        Element complexType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");
        Element sequence = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        for (int i = 0; i < methodInfo.getParameterTypes().length; i++) {
            // skip output-only parameters (PARAM_OUT)
            if (methodInfo.getParameterDirection(i) != MethodInfo.PARAM_OUT && (includeAttachments || !methodInfo.isMultipart(i))) {
                // Uses the public overload, so each parameter mapping checks initCompiler again;
                // parameter types, names and directions are read at the same index.
                QName typeName = mapJavaType(methodInfo.getParameterTypes()[i]);
                Element el = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
                String ns = getNamespacePrefix(schemaElement, typeName.getNamespaceURI());

                el.setAttribute("name", methodInfo.getParameterNames()[i]);
                el.setAttribute("type", ns + typeName.getLocalPart());
                boolean isNillable = ((methodInfo.getParameterTypes()[i] == null) || !methodInfo.getParameterTypes()[i].isPrimitive());

                if (isNillable) {
                    if (useNillable) {
                        el.setAttribute("nillable", "true");
                    } else {
                        el.setAttribute("minOccurs", "0");
                        el.setAttribute("maxOccurs", "1");
                    }
                }
                sequence.appendChild(el);
            }
        }
        // The wrapper is appended only after every parameter is mapped, so types created meanwhile
        // in this schema come before it.
        wrapper.appendChild(complexType);
        complexType.appendChild(sequence);
        schemaElement.appendChild(wrapper);

        // Built from the wrapper's name attribute, which equals qname's local part.
        return new QName(qname.getNamespaceURI(), wrapper.getAttribute("name"));
    }

    /**
     * Builds a response wrapper with a "response" element for non-void returns, followed by every
     * parameter except input-only ones; attachments are left out when includeAttachments is
     * false. Out parameters always get nillable, ignoring useNillable.
     */
    public QName createResponseWrapper(QName qname, MethodInfo methodInfo, boolean includeAttachments) {
        String targetNamespace = qname.getNamespaceURI();
        Element schemaElement = getSchemaElementTNS(targetNamespace);
        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element wrapper = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
        wrapper.setAttribute("name", qname.getLocalPart());
        Element complexType = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "complexType");
        Element sequence = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "sequence");

        // The response element is left out for void methods and, when attachments are excluded,
        // for methods whose response has a MIME type.
        if (methodInfo.getReturnValueType() != void.class && (includeAttachments || methodInfo.getResponseMimeType() == null)) {
            QName typeName = mapJavaType(methodInfo.getReturnValueType());
            Element el = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
            String ns = getNamespacePrefix(schemaElement, typeName.getNamespaceURI());

            el.setAttribute("name", "response");
            el.setAttribute("type", ns + typeName.getLocalPart());
            boolean isNillable = ((methodInfo.getReturnValueType() == null) || !methodInfo.getReturnValueType().isPrimitive());

            if (isNillable) {
                if (useNillable) {
                    el.setAttribute("nillable", "true");
                } else {
                    el.setAttribute("minOccurs", "0");
                    el.setAttribute("maxOccurs", "1");
                }
            }
            sequence.appendChild(el);
        }

        for (int i = 0; i < methodInfo.getParameterTypes().length; i++) {
            // skip input-only parameters (PARAM_IN)
            if (methodInfo.getParameterDirection(i) != MethodInfo.PARAM_IN && (includeAttachments || !methodInfo.isMultipart(i))) {
                // Parameters that are not input-only follow the response element, in declaration
                // order.
                QName typeName = mapJavaType(methodInfo.getParameterTypes()[i]);
                Element el = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix + "element");
                String ns = getNamespacePrefix(schemaElement, typeName.getNamespaceURI());

                el.setAttribute("name", methodInfo.getParameterNames()[i]);
                el.setAttribute("type", ns + typeName.getLocalPart());
                boolean isNillable = ((methodInfo.getParameterTypes()[i] == null) || !methodInfo.getParameterTypes()[i].isPrimitive());

                if (isNillable) {
                    el.setAttribute("nillable", "true");
                }
                sequence.appendChild(el);
            }
        }
        wrapper.appendChild(complexType);
        complexType.appendChild(sequence);
        schemaElement.appendChild(wrapper);

        return new QName(qname.getNamespaceURI(), wrapper.getAttribute("name"));
    }

    /**
     * Writes to System.err only when verbose is positive, cutting messages at verbose characters:
     * with verbose 10, a 25-character message prints its first 10 characters plus "...". A message
     * exactly verbose characters long is also cut.
     */
    private final void debugging(String text) {
        if (verbose > 0) {
            if (text.length() >= verbose)
                text = text.substring(0, verbose) + "...";
            System.err.println(text);
        }
    }

    public void setUseNillable(boolean b) {
        this.useNillable = b;
    }

    public boolean isUseNillable() {
        return useNillable;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the lazy Class lookups in static and
     * instance code need no checked exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Caches for the classForName lookups made in the static block.
     */
    static Class configuratorClass;
    static Class java2TypeConfigClass;
}
