package com.garnetor.wasp.tools.java2wsdl;

import com.garnetor.debug.Category;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;

import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.dd.Processing;

/**
 * Common functionality for Java2WSDL implementations.
 *
 *
 * @wenu.ignore
 */
public abstract class AbstractJava2WSDL implements Java2WSDL {

    // ------------------------------------------------------------
    // Constants.
    // ------------------------------------------------------------

    private final static Category log =
        Category.getCategory("com.garnetor.wasp.tools.java2wsdl.AbstractJava2WSDL");

    protected static final String DEFAULT_NAME = "JavaService";
    protected static final String DEFAULT_URI = "urn:unknown-location-uri";
    protected static final String SCHEMATYPES_CLASS =
        "com.ixretia.types.SchemaTypes";
    protected static final String SCHEMATYPES_TARGETNAMESPACE =
        "http://ixretia.com/wsdl/SchemaTypes/";
    protected static final String SCHEMATYPES_LOCATION_URI =
        "Definition_com_ixretia_types_SchemaTypes.wsdl";

    // ------------------------------------------------------------
    // Instance variables.
    // ------------------------------------------------------------

    protected CompilerIO compilerIO;

    /**
     * Set through setInterfaceMappingMode; cleared by runtime mode.
     */
    protected boolean enableStructures;

    /**
     * Set through setAttachmentsMappingMode.
     */
    protected boolean inOutAttachments;

    protected Map packageNamespaceMapping;

    protected Map namespaceFileNameMapping;

    protected Map serviceMapping;

    protected int processingMode;

    /**
     * Entries are class names or "pkg.*" package patterns, as tested in testClassInclusion.
     */
    protected Set excludedClasses;

    protected Set includedClasses;

    /**
     * Entries are full method signatures or "pkg.*" package patterns.
     */
    protected Set excludedMethods;

    protected Set includedMethods;

    protected Set referencedSchemas;

    protected Set insertedSchemas;

    /**
     * Keys have the form class.method plus JVM signature, built by setOneWayMethod.
     */
    protected Set oneWayMethods;

    protected Set extraTypes;

    protected boolean javaMappingExtension;

    /**
     * Zero means off; positive values are verbosity flags.
     */
    protected int verbose;

    protected Map inheritanceMapping;

    protected boolean sortingFields;

    protected String classpath;

    protected ClassLoader classLoader;

    protected boolean reuseTypes;

    protected Set multipartMethods;

    protected boolean runtimeMode;

    protected String serializationID;

    protected int soapEncoding;

    protected int bindingStyle;

    protected String runtimeEndpointURI;

    protected boolean introspectSources;

    protected boolean multidimArrays;

    protected int protocol;

    protected String attachmentType;

    protected Processing processing;

    /**
     * Null means setUseNillable was never called.
     */
    protected Boolean useNillable = null;

    // ------------------------------------------------------------
    // Methods defined in interface Java2WSDL.
    // ------------------------------------------------------------

    /** See description in Java2WSDL. */
    abstract public void process(Class[] clazzes);

    /** See description in Java2WSDL. */
    abstract public Definition[] generateDefinitions(Class[] clazzes);

    /** See description in Java2WSDL. */
    abstract public void addHeaders(Header[] headers, Schema[] typeSchemas);

    /** See description in Java2WSDL. */
    public void process(Class clazz) {
        process(new Class[] {clazz});
    }

    /** See description in Java2WSDL. */
    public Definition generateDefinition(Class clazz) {
        // Single-class generation always switches type reuse off first, and the setting stays off
        // after this returns.
        setReusingTypes(false);
        Definition[] defs = generateDefinitions(new Class[] {clazz});
        // An empty array gives null rather than an exception, so callers must check for null.
        if (defs.length > 0) {
            return defs[0];
        } else {
            return null;
        }
    }

    /** See description in Java2WSDL. */
    public Definition[] generateDefinitions(Class clazz) {
        return generateDefinitions(new Class[] {clazz});
    }

    /** See description in Java2WSDL. */
    public void setCompilerIO(CompilerIO io) {
        this.compilerIO = io;
    }

    /** See description in Java2WSDL. */
    public CompilerIO getCompilerIO() {
        return this.compilerIO;
    }

    /** See description in Java2WSDL. */
    public int getInterfaceMappingMode() {
        // MODE_INTERFACE_TO_STRUCTURE = interface mapping enabled, MODE_INTERFACE_TO_REMOTE_REF = disabled
        return enableStructures
            ? MODE_INTERFACE_TO_STRUCTURE : MODE_INTERFACE_TO_REMOTE_REF;
    }

    /** See description in Java2WSDL. */
    public void setInterfaceMappingMode(int state) {
        if (state == MODE_INTERFACE_TO_STRUCTURE) {
            enableStructures = true;
        } else if (state == MODE_INTERFACE_TO_REMOTE_REF) {
            enableStructures = false;
        } else {
            // Only these two modes are accepted; any other value fails before the flag changes, so the
            // old mode is kept.
            throw new RuntimeException("Unsupported InterfaceMappingMode: "
                                          + state);
        }
    }

    /** See description in Java2WSDL. */
    public int getAttachmentsMappingMode() {
        // MODE_ATTACHMENTS_AS_INOUT = in/out attachments, MODE_ATTACHMENTS_AS_IN = in attachments only
        return inOutAttachments
            ? MODE_ATTACHMENTS_AS_INOUT : MODE_ATTACHMENTS_AS_IN;
    }

    /** See description in Java2WSDL. */
    public void setAttachmentsMappingMode(int state) {
        if (state == MODE_ATTACHMENTS_AS_IN) {
            inOutAttachments = false;
        } else if (state == MODE_ATTACHMENTS_AS_INOUT) {
            inOutAttachments = true;
        } else {
            // Only these two modes are accepted; any other value fails and leaves the current
            // attachment mode as it was.
            throw new RuntimeException("Unsupported AttachmentsMappingMode: "
                                          + state);
        }
    }

    /** See description in Java2WSDL. */
    public Map getPackageMapping() {
        return packageNamespaceMapping;
    }

    /** See description in Java2WSDL. */
    public void setPackageMapping(Map map) {
        packageNamespaceMapping = map;
    }

    /** See description in Java2WSDL. */
    public Map getNamespaceMapping() {
        return namespaceFileNameMapping;
    }

    /** See description in Java2WSDL. */
    public void setNamespaceMapping(Map map) {
        namespaceFileNameMapping = map;
    }

    /** See description in Java2WSDL. */
    public Map getServiceMapping() {
        return serviceMapping ;
    }

    /** See description in Java2WSDL. */
    public void setServiceMapping(Map map) {
        serviceMapping = map;
    }

    /** See description in Java2WSDL. */
    public void setMode(int mode) {
        processingMode = mode;
    }

    /** See description in Java2WSDL. */
    public int getMode() {
        return processingMode;
    }

    /** See description in Java2WSDL. */
    public Set getExcludedClasses() {
        return excludedClasses;
    }

    /** See description in Java2WSDL. */
    public Set getIncludedClasses() {
        return includedClasses;
    }

    /** See description in Java2WSDL. */
    public Set getExcludedMethods() {
        return excludedMethods;
    }

    /** See description in Java2WSDL. */
    public Set getIncludedMethods() {
        return includedMethods;
    }

    /** See description in Java2WSDL. */
    public void setMappingSchemas(Set referencedSchemas, Set insertedSchemas) {
        this.referencedSchemas = UtilFactory.getSet(referencedSchemas);
        this.insertedSchemas   = UtilFactory.getSet(insertedSchemas);
    }

    /** See description in Java2WSDL. */
    public boolean testClassInclusion(String className) {
        // An explicit class inclusion wins over both a class exclusion and a package exclusion.
        if (includedClasses.contains(className)) {
            return true;
        } else {
            // Package exclusions are stored as "pkg.*". For example, "a.b.C" is checked against
            // "a.b.*". Subpackages are not matched.
            String pkgName =
                ClassHelper.getPackage(className) + ".*";

            if (excludedClasses.contains(className) ||
                excludedClasses.contains(pkgName)) {
                return false;
            }
            return true;
        }
    }

    /** See description in Java2WSDL. */
    public boolean testMethodInclusion(String methodSignature) {
        // asynchronous begin/end helper methods are never mapped
        if (ClassHelper.getMethodName(methodSignature).
            startsWith("begin") &&
            methodSignature.endsWith("Lorg/ixretia/wasp/async/AsyncConversation;")
            )
          return false;

        // End helpers are recognized by an AsyncConversation first argument, while begin helpers
        // are recognized by the signature ending with it.
        if (ClassHelper.getMethodName(methodSignature).
            startsWith("end") &&
            ClassHelper.getArgumentsAsString(methodSignature).
            startsWith("Lorg/ixretia/wasp/async/AsyncConversation;")
            )
          return false;


        // An included method skips the method exclusions but still goes through the class test
        // below. An excluded class can therefore still drop it.
        if (includedMethods.contains(methodSignature)) {
            return true;
        } else {
            if (excludedMethods.contains(methodSignature)) {
                return false;
            }

            String pkgName =
                ClassHelper.getPackage(methodSignature) + ".*";

            if (excludedMethods.contains(pkgName)) {
                return false;
            }
        }

        // Any method that passes the method rules is finally judged by its declaring class.
        String className = ClassHelper.getClassNameFromMethodSignature(methodSignature);

        return testClassInclusion(className);
    }

    /** See description in Java2WSDL. */
    public Set getOneWayMethods() {
        return oneWayMethods;
    }

    /** See description in Java2WSDL. */
    public void setOneWayMethods(Set oneWayMethods) {
        this.oneWayMethods = oneWayMethods;
    }

    /** See description in Java2WSDL. */
    public void setOneWayMethod(Method method, boolean flag) {
        if (method == null)
            throw new IllegalArgumentException("Method cannot be null!");

        // The key is the declaring class name, a dot, the method name and the JVM signature.
        // isOneWayMethod must build the same string or lookups miss.
        String sig = method.getDeclaringClass().getName() + "." +
                     method.getName() + SignatureHelper.getSignature(method);

        if (flag) {
            // This fails with NullPointerException unless setOneWayMethods has supplied a set
            // beforehand.
            oneWayMethods.add(sig);
        } else {
            oneWayMethods.remove(sig);
        }
    }

    /** See description in Java2WSDL. */
    public boolean isOneWayMethod(Method method) {
        if (method == null)
            throw new IllegalArgumentException("Method cannot be null!");

        String sig = method.getDeclaringClass().getName()+"."+method.getName() +
                     SignatureHelper.getSignature(method);
        return oneWayMethods.contains(sig);
    }

    /** See description in Java2WSDL. */
    public Set getExtraTypes() {
        return extraTypes;
    }

    /** See description in Java2WSDL. */
    public void setExtraTypes(Set setWithClasses) {
        extraTypes = setWithClasses;
    }

    /** See description in Java2WSDL. */
    public boolean isJavaMappingExtension() {
        return javaMappingExtension;
    }

    /** See description in Java2WSDL. */
    public void setJavaMappingExtension(boolean state) {
        javaMappingExtension = state;
    }

    /** See description in Java2WSDL. */
    public void setVerbose(boolean info) {
        // Passing true selects the default flags (through 0 mapping to 142); passing false turns
        // output off.
        if (info)
            setVerbose(0);
        else
            verbose = 0;
    }

    /** See description in Java2WSDL. */
    public void setVerbose(int verbose) {
        // Negative values are treated as "off". Zero is the request for the default flag set, so a
        // verbosity of exactly 0 can only be reached through setVerbose(false) or a negative
        // value.
        if (verbose < 0) {
            this.verbose = 0;
        } else {
            if (verbose == 0) {
                // default verbosity flags
                this.verbose = 142;
            } else {
                this.verbose = verbose;
            }
        }
    }

    /** See description in Java2WSDL. */
    public boolean isVerbose() {
        // Only positive values count as verbose, so both "off" paths report false.
        return verbose > 0;
    }

    /** See description in Java2WSDL. */
    public boolean isSortingFields() {
        return sortingFields;
    }

    /** See description in Java2WSDL. */
    public void setSortingFields(boolean fmod) {
        sortingFields = fmod;
    }

    /** See description in Java2WSDL. */
    public Map getInheritanceMapping() {
        return inheritanceMapping;
    }

    /** See description in Java2WSDL. */
    public void setInheritanceMapping(Map classInterfaceMap) {
        inheritanceMapping = classInterfaceMap;
    }

    /** See description in Java2WSDL. */
    public String getClasspath() {
        return classpath;
    }

    /** See description in Java2WSDL. */
    public void setClasspath(String cp) {
        classpath = cp;
        // If the classpath is malformed, the error is only logged; classpath is still updated
        // while classLoader keeps its previous value.
        try {
            classLoader =
                UtilFactory.createURLClassLoader(getClass().getClassLoader(),
                                                 cp);
        } catch (MalformedURLException e) {
          log.error("An exception while creating ClassLoader: ", e);
        }
    }

    /** See description in Java2WSDL. */
    public ClassLoader getClassloader() {
        return classLoader;
    }

    /** See description in Java2WSDL. */
    public void setClassloader(ClassLoader classloader) {
        classLoader = classloader;
    }

    /** See description in Java2WSDL. */
    public Set getMultipartMethods() {
        return multipartMethods;
    }

    /** See description in Java2WSDL. */
    public void setMultipartMethods(Set set) {
        multipartMethods = set;
    }

    /** See description in Java2WSDL. */
    public boolean isReusingTypes() {
        return reuseTypes;
    }

    /** See description in Java2WSDL. */
    public void setReusingTypes(boolean mod) {
        // Runtime mode forces reuse off regardless of the argument, so calls made after
        // setRuntimeMode cannot turn it back on.
        if (runtimeMode) {
            reuseTypes = false;
        } else {
            reuseTypes = mod;
        }
    }

    /** See description in Java2WSDL. */
    public boolean isRuntimeMode() {
        return runtimeMode;
    }

    /** See description in Java2WSDL. */
    public void setRuntimeMode(String serviceURI) {
        // Runtime mode is one-way: nothing shown resets runtimeMode to false.
        runtimeMode     = true;
        runtimeEndpointURI = serviceURI;

        // These assignments happen after the mode flag is set, so the reuse rule in
        // setReusingTypes already applies to any later call.
        enableStructures = false;
        reuseTypes = false;
        setJavaMappingExtension(false);
        setIntrospectingSources(false);
        setSortingFields(false);
    }

    /** See description in Java2WSDL. */
    public String getSerializationID() {
        return serializationID;
    }

    /** See description in Java2WSDL. */
    public void setSerializationID(String value) {
        serializationID = value;
    }

    /** See description in Java2WSDL. */
    public boolean isIntrospectingSources() {
        return introspectSources;
    }

    /** See description in Java2WSDL. */
    public void setIntrospectingSources(boolean value) {
        introspectSources = value;
    }

    /** See description in Java2WSDL. */
    public int getBindingStyle() {
        return bindingStyle;
    }

    /** See description in Java2WSDL. */
    public void setBindingStyle(int style) {
        bindingStyle = style;
    }

    /** See description in Java2WSDL. */
    public int getSOAPEncoding() {
        return soapEncoding;
    }

    /** See description in Java2WSDL. */
    public void setSOAPEncoding(int type) {
        soapEncoding = type;
    }

    /** See description in Java2WSDL. */
    public boolean isMultidimArrays() {
        return multidimArrays;
    }

    /** See description in Java2WSDL. */
    public void setMultidimArrays(boolean value) {
        multidimArrays = value;
    }

    /** See description in Java2WSDL. */
    public int getProtocol() {
        return protocol;
    }

    /** See description in Java2WSDL. */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /** See description in Java2WSDL. */
    public void setAttachmentType(String type) {
        // Only the two named MIME types are accepted, with an exact, case-sensitive match; null is
        // rejected as well.
        if (!("multipart/related".equals(type) ||
              "application/dime".equals(type)))
            throw new IllegalArgumentException("Unsupported attachments type.");

        attachmentType = type;
    }

    /** See description in Java2WSDL. */
    public String getAttachmentType() {
        return attachmentType;
    }

    /** See description in Java2WSDL. */
    public void setDDProcessing(Processing pr) {
        processing = pr;
    }

    /** See description in Java2WSDL. */
    public Processing getDDProcessing() {
        return processing;
    }

    /** See description in Java2WSDL. */
    public void setUseNillable(boolean b) {
        // useNillable starts as null meaning "not set". This stores one of the shared Boolean
        // constants so the three states stay distinct.
        useNillable = b ? Boolean.TRUE : Boolean.FALSE;
    }

}
