package org.garnetor.wasp.tools.java2wsdl;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;

import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.dd.Processing;

/**
 * Generates WSDL file from a Java interface
 */
public interface Java2WSDL
{
    /**
     * Using these constans you can set the mode in which the
     * java2wsdl translator will operate.
     */

    /** Generates WSDL only for the service defined by the interface. */
    public static final int MODE_TO_SERVICE  = 0x0100;
    /** Generates WSDL only for binding defined by the interface. */
    public static final int MODE_TO_BINDING  = 0x0101;
    /** Generates WSDL only for portType defined by the interface. */
    public static final int MODE_TO_PORTTYPE = 0x0102;


    /**
     * Values for setBindingStyle; getBindingStyle returns one of these.
     */
    public static final int BINDING_STYLE_RPC      = 0x0110;
    public static final int BINDING_STYLE_DOCUMENT = 0x0111;
    public static final int BINDING_STYLE_WRAPPED  = 0x0112;


    /**
     * Values for setSOAPEncoding, numerically equal to Java2Schema's SOAP_USE_* constants.
     */
    public static final int SOAP_USE_ENCODED = 0;
    public static final int SOAP_USE_LITERAL = 1;

    /**
     * Values for setInterfaceMappingMode, equal to the Java2Schema constants of the same names.
     */
    public static final int MODE_INTERFACE_TO_STRUCTURE = 0x10;
    public static final int MODE_INTERFACE_TO_REMOTE_REF = 0x11;

    /**
     * Values for setAttachmentsMappingMode; its comment describes how IN differs from INOUT.
     */
    public static final int MODE_ATTACHMENTS_AS_INOUT = 0x0120;
    public static final int MODE_ATTACHMENTS_AS_IN    = 0x0121;

    /**
     * Values for setProtocol. PROTOCOL_SOAP11_SOAP12 (0x0133) equals PROTOCOL_SOAP11 |
     * PROTOCOL_SOAP12 (0x0131 | 0x0132), and PROTOCOL_HTTPGET (0x0134) sets bit 0x4, which none of
     * the others use.
     */
    public static final int PROTOCOL_SOAP11         = 0x0131;
    public static final int PROTOCOL_SOAP12         = 0x0132;
    public static final int PROTOCOL_HTTPGET        = 0x0134;
    public static final int PROTOCOL_SOAP11_SOAP12  = 0x0133;

    /**
     * Content types accepted by setAttachmentType: DIME or MIME multipart/related.
     */
    public static final String ATTACHMENT_TYPE_DIME = "application/dime";
    public static final String ATTACHMENT_TYPE_MIME = "multipart/related";


    /**
     * Processes a single interface class.
     */
    public void process(Class ifc);

    /**
     * Array form of process; each element is an interface class.
     */
    public void process(Class[] ifcs);

    public Definition generateDefinition(Class ifc);

    /**
     * Returns an array, so one interface may yield several Definitions.
     */
    public Definition[] generateDefinitions(Class ifc);

    public Definition[] generateDefinitions(Class[] ifc);


    /**
     * set CompilerIO instance to define the output
     * @param c
     */
    public void setCompilerIO(CompilerIO c);

    public CompilerIO getCompilerIO();

    /**
     * get interface mapping mode
     * @return
     */
    public int getInterfaceMappingMode();

    /**
     * Set interface mapping mode
     */
    public void setInterfaceMappingMode(int mode);

    /**
     * Returns mode in which attachments should processed
     * @return
     */
    public int getAttachmentsMappingMode();

    /**
     * Sets attachment mapping mode. If MODE_ATTACHMENTS_AS_INOUT is used attachments
     * are transferred in in and out direction. When MODE_ATTACHMENTS_AS_IN is used
     * response attachments has to be pushed back to the service using ResponseMessageAttachment class
     * @see org.garnetor.wasp.types.ResponseMessageAttachment
     * @param mode
     */
    public void setAttachmentsMappingMode(int mode);
    /**
     * get package to namespace mapping  of types
     * @return
     */
    public Map getPackageMapping();


    /**
     * set package to namespace mapping of types
     * @param mapping
     */
    public void setPackageMapping(Map mapping);

    /**
     * Gets service to namespace mapping of types
     * @return
     */
    public Map getNamespaceMapping();


    /**
     * Sets service to namespace mapping of types
     * @param mapping
     */
    public void setNamespaceMapping(Map mapping);

    /**
     * Gets service to package mapping of types
     * @return
     */
    public Map getServiceMapping();

    /**
     * Sets service to package mapping of types
     * @param mapping
     */
    public void setServiceMapping(Map mapping);

    /**
     * Takes one of MODE_TO_SERVICE, MODE_TO_BINDING or MODE_TO_PORTTYPE.
     */
    public void setMode(int mode);

    /**
     * Gets compilation mode
     * @return
     */
    public int getMode();

    /**
     * Gets black-list of classes.
     */
    public Set getExcludedClasses();

    /**
     * Gets white-list of classes
     */
    public Set getIncludedClasses();

    /**
     * gets black list of methods.
     */
    public Set getExcludedMethods();

    /**
     * gets white list of methods.
     */
    public Set getIncludedMethods();

    /**
     * Sets list of classes to include & exclude.
     * @param includedClasses
     * @param excludedClasses black-list has precedence over white-list. If a class is not in
     * black-list or it is in white-list when white-list is not empty then it is considered
     * as included.
     */
    public void setMappingSchemas(Set includedClasses
                                  ,Set excludedClasses);

    /**
     * Test if class should be included in compilation of schemas. At first it is tested
     * presence of classname in black-list, if it is present false is returned. Otherwise
     * is tested presence of classname in white-list, if it is present true is returned.
     * Otherwise true is returned.
     * @param classname classname to test
     * @return boolean
     */
    public boolean testClassInclusion(String classname);


    /**
     * Test if method should be included in traslation from Java to WSDL. At first it
     * is tested if method is present in black-list, if it is present false is return.
     * Otherwise it is tested if method is present in white-list, if it is present
     * true is returned. Otherwise is returned true.
     * @param methodname
     * @return
     */
    public boolean testMethodInclusion(String methodname);
    /**
     * Get list of method signatures for which should be diferent mapping of methods
     * .|null is returned if no such methods exits
     * @return
     */
    public Set getOneWayMethods();

    /**
     * Sets list of method signatures for which mappings should different
     * @see #isOneWayMethod
     * @param methods
     */
    public void setOneWayMethods(Set methods);

    /**
     * Sets if method should use different mapping of methods
     * @param m method
     * @param is_oneway if method should be invoked in a one-way manner
     */
    public void setOneWayMethod(java.lang.reflect.Method m, boolean is_oneway);

    /**
     * Test if method should be invoked in a one-way manner
     * @param m
     * @return
     */
    public boolean isOneWayMethod(java.lang.reflect.Method m);

    /**
     * get a set of classes that should be included among the Java2Schema generated schemas
     * (if they are not analyzed from the classes/interfaces analyzed with java2wsdl)
     * @return
     */
    public Set getExtraTypes();

    /**
     * sets a set of classes that must be included among the Java2Schema generated schemas
     * @param extraTypes
     */
    public void setExtraTypes(Set extraTypes);

    /**
     * Check if using java mapping extension.
     * @see #setJavaMappingExtension
     * @return
     */
    public boolean isJavaMappingExtension();

    /**
     * Enables/Disables mapping extension. When enabled Java type information is added to types.
     * @param javaMappingExtensions
     */
    public void setJavaMappingExtension(boolean javaMappingExtensions);

    /**
     * Set if additional information about types should be written in
     * generated WSDL.
     * @param v
     */
    public void setVerbose(boolean v);

    /**
     * Set if additional information is required among the final WSDL
     * @param v
     */
    public void setVerbose(int v);

    /**
     * Set if additional information about types should be
     * written in generated WSDL.
     * @return boolean
     */
    public boolean isVerbose();


    /**
     * Test if complex types fields must be sorted.
     * @return boolean
     */
    public boolean isSortingFields();

    /**
     * Set if complex types fields must be sorted.
     * @param sortingFields boolean
     */
    public void setSortingFields(boolean sortingFields);

    /**
     * Gets inheritance mapping.
     * @return
     */
    public Map getInheritanceMapping();

    /**
     * Sets inheritance mapping. Maps from classname to superclassname.
     */
    public void setInheritanceMapping(Map imap);

    /**
     * gets classpath
     * @return
     */
    public String getClasspath();


    /**
     * Set classpath.
     */
    public void setClasspath(String classpath);

    /**
     * Get classloader.
     * @return
     */
    public ClassLoader getClassloader();


    /**
     * Set classloader.
     */
    public void setClassloader(ClassLoader classloader);

    /**
     * Get a Set of methods marked as multipart
     * @see #setMultipartMethods
     * @return
     */
    public Set getMultipartMethods();

    /**
     * Set multi-part methods
     * @param methods
     */
    public void setMultipartMethods(Set methods);


    /**
     * Test if Java2WSDl should reuse types for returned by different methods
     * @see setReusingTypes
     * @return true if yes
     */
    public boolean isReusingTypes();

    /**
     * 1) If reuse-types is not set all types are generated with output parameter names
     * 2) If reusing is set then if several methods have parameters of the same name 
     * then only the first one is considered.
     * @param reuseTypes
     */
    public void setReusingTypes(boolean reuseTypes); 

    public boolean isRuntimeMode();

    /**
     * The setter takes a compatibility mode as a String, while isRuntimeMode reports only a
     * boolean.
     */
    public void setRuntimeMode(String compatibilityMode);

    /**
     * Gets Serialization ID
     * @return
     */
    public String getSerializationID();


    /**
     * Sets Serialization ID
     * @param serializationID
     */
    public void setSerializationID(String serializationID);

    /**
     * Gets information if Java2WSDL is called from reverse tool
     * @return
     */
    public boolean isIntrospectingSources();

    /**
     * Sets information if Java2WSDL is called from reverse tool
     */
    public void setIntrospectingSources(boolean introspectingSources);


    /**
     * Gets binding style
     * @return one of BINDING_STYLE_* 
     * @see #BINDING_STYLE_DOCUMENT
     * @see #BINDING_STYLE_RPC
     * @see #BINDING_STYLE_WRAPPED
     */
    public int getBindingStyle();

    /**
     * Sets binding style
     * @param bindingStyle
     */
    public void setBindingStyle(int bindingStyle);

    /**
     * Gets desired SOAP encoding.
     * @return
     */
    public int getSOAPEncoding();

    /**
     * Sets desired SOAP encoding.
     * @param encoding
     */
    public void setSOAPEncoding(int encoding);

    /**
     * Check whenever multi-dimensional arrays are allowed
     * @return
     */
    public boolean isMultidimArrays();

    /**
     * Sets if multi-dimensional arrays should be used
     * @param b
     */
    public void setMultidimArrays(boolean b);

    /**
     * Gets protocol bindings
     * @return
     */
    public int getProtocol();

    /**
     *  Set protocol bindings
     */

    public void setProtocol(int protocol) ;

    /**
     * Adds headers
     * @param headers
     * @param schemas
     */
    public void addHeaders(Header[] headers, Schema[] schemas);

    /**
     * Sets attachment type
     * @param attachmentType
     */
    public void setAttachmentType(String attachmentType);


    /**
     * Gets attachment type property
     * @return String
     */

    public String getAttachmentType();
    /**
     * Sets deployment descriptor processing object
     * @param processing
     */
    public void setDDProcessing(Processing processing);

    /**
     * Gets deployment descriptor processing object
     */
    public Processing getDDProcessing();

    /**
     * Supports defining service mapping.
     */
    public class ServiceDefinition {
        /**
         * ServiceDefinition is declared in an interface, so it is implicitly static and can be
         * created without a Java2WSDL instance. Its public fields are null until assigned.
         */
        public String wsdlServiceName;
        public String endpointURI;
    }

    /**
     * Sets if the nillable attribute should be generated
     * @param useNillable
     */
    public void setUseNillable(boolean useNillable);

    /**
     * Sets exceptions declared in WSDL in addition to those the methods throw.
     * @param additionalExceptions maps Method to Class[] of exceptions
     */
    public void setAdditionalExceptions(Map additionalExceptions);

    /**
     * Sets if multipart/related attachments are described the WS-I way.
     */
    public void setUseWsiMimeAttachments(boolean useWsiMimeAttachments);

    /**
     * Sets if WS-I attachments are always mapped to swaRef; needs WS-I attachments.
     */
    public void setAlwaysUseWsiSwaref(boolean alwaysUseWsiSwaref);
}
