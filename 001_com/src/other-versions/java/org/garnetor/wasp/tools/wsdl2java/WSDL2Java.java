package org.garnetor.wasp.tools.wsdl2java;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * The configuration and entry point for the WSDL compiler. Setters prepare a run and process()
 * performs it. setDefinition and setEndpoint are alternative ways to supply the WSDL definition.
 * The int constants form three separate groups: protocol values for setProtocol, WSDL modes for
 * setMode, and types modes for setTypesGeneratingMode. All three groups reuse 0, 1 and 2. For
 * example, PROTOCOL_SOAP11, MODE_FROM_SERVICE and MODE_TYPES_AS_STRUCTURES are all 0. The type
 * system therefore does not catch a constant passed to the wrong setter, and the receiving setter
 * alone decides its meaning. The MODE_TYPES_* values are the same numbers as in Schema2Java, so
 * one types mode value reads the same in both compilers. If either copy is renumbered, both must
 * change together.
 */
public interface WSDL2Java {
    /**
     * SOAP protocol over HTTP will be used for communication
     */
    public static final int PROTOCOL_SOAP11 = 0;

    /**
     * Value for setProtocol, read back by getProtocol. The three protocol constants take 0 to 2,
     * so a further protocol needs a value that is not yet used, such as 3.
     */
    public static final int PROTOCOL_SOAP12 = 1;

    /**
     * HTTP GET protocol will be used
     */
    public static final int PROTOCOL_HTTPGET = 2;

    /**
     * Values for setMode, read back by getMode. They reuse the numbers 0 to 2 from the protocol
     * and types constants, so these ints must not be passed to setProtocol or
     * setTypesGeneratingMode.
     */
    public static final int MODE_FROM_SERVICE  = 0;
    public static final int MODE_FROM_BINDING  = 1;
    /**
     * MODE_FROM_PORTTYPE is 2, the same value as PROTOCOL_HTTPGET and MODE_TYPES_AS_JAVABEANS.
     * Only the setter that receives it gives it a meaning.
     */
    public static final int MODE_FROM_PORTTYPE = 2;

    /**
     * Type will be generated as structures. In this case objects will
     * be passed in chained structure, where first field in next structure
     * is target reference.
     */
    public static final int MODE_TYPES_AS_STRUCTURES = 0;
    /**
     * Complex type and element will be generated as interface, which inherits
     * PolymorphicType and PolymorphicTag.
     */
    public static final int MODE_TYPES_AS_INTERFACES = 1;
    /**
     * Complex type will be generated as classes, which inherits
     * PolymorphicType.Default and interface with same name, implementedy reflexive by target.
     * Elements will be generated only as empty tags, which inherit
     * PolymorphicTag.Default and last field in next object is target of previous tag.
     * Also demands full inheritance
     */
    public static final int MODE_TYPES_AS_JAVABEANS  = 2;


    /**
     * Sets definition of WSDL document to process.
     * WSDL document is obtained from an Endpoint.
     *
     * @param def definition of WSDL document to process
     * @see WSDL2Java#setEndpoint(Endpoint)
     */
    public void setDefinition(Definition def);

    /**
     * Gets a definition of WSDL to process.
     *
     * @return a definition of WSDL to process
     */
    public Definition getDefinition();


    /**
     * Sets an endpoint which will be used to obtain a definition
     * of WSDL document to process.
     * @param endpoint endpoint which will be used to obtain a definition
     * of WSDL document to process
     * @see WSDL2Java#setDefinition(Definition)
     */
    public void setEndpoint(Endpoint endpoint);


    /**
     * Gets an endpoint which will be used to obtain a definition
     * of WSDL document to process.
     * @return endpoint which will be used to obtain a definition
     * of WSDL document to process
     * @see WSDL2Java#setDefinition(Definition)
     */
    public Endpoint getEndpoint();


    /**
     * Sets compiler's output interface.
     *
     * @param compilerIO Compiler's output interface.
     */
    public void setCompilerIO(CompilerIO compilerIO);


    /**
     * Returns compiler's output interface.
     *
     * @return Compiler's output interface.
     */
    public CompilerIO getCompilerIO();


    /**
     * Sets a names of output backends separated by commas e.g.:
     * <p>
     * setOutputBackends("sourceall");
     * <p>
     * or
     * <p>
     * setOutputBackends("sourceall,doc,server");
     *
     * @param outputBackends names of output backends separated by commas
     */
    public void setOutputBackends(String outputBackends);


    /**
     * Returns a names of all available backends.
     *
     * @return a names of all available backends.
     */
    public String [] getAvailableBackends();


    /**
     * Sets a verbosity level.
     *
     * @param level Verbosity level.
     */
    public void setVerbosityLevel(int level);


    /**
     * Returns a current verbosity level.
     *
     * @return Verbosity level.
     */
    public int getVerbosityLevel();

    /**
     * Sets the mode in which WSDL will be processed.
     * <ul>
     * <li> mode MODE_FROM_SERVICE will generate a port for each service port
     * token in the WSDL.
     * <li> mode MODE_FROM_BINDING will generate port for each binding token
     * in the WSDL.
     *
     * <li> mode MODE_FROM_PORTTYPE will generate port for each port type token
     * in the WSDL.
     *
     * </ul>
     *
     * @param mode the mode in which WSDL will be processed
     */
    public void setMode(int mode);


    /**
     * Gets the mode in which WSDL will be processed.
     *
     * @return the mode in which WSDL will be processed.
     */
    public int getMode();


    /**
     * Sets the wasp deployment descriptor processing.
     *
     * @param processing wasp deployment descriptor processing
     */
    public void setDDProcessing(Processing processing);

    /**
     * Returns the wasp deployment descriptor processing.
     *
     * @return wasp deployment descriptor processing
     */
    public Processing getDDProcessing();


    /**
     * Sets the generation mode to generate all types in the schema.
     * First try to parse search all complexTypes and element in all
     * includes and imports. Then while generating this fake port,
     * all these types and elements will be generated.
     * Then in generated wasp application, complex types will be mapped
     * to that types. It will also generate totally same WSDL as original.
     *
     * @param generatingAllTypes boolean expression
     */
    public void setGeneratingAllTypes(boolean generatingAllTypes);

    /**
     * Returns true if types are generation mode.
     * In this mode factory classes and all typed will be generated.
     * In other words stubs, skeletons and implementations will not
     * be generated.
     *
     * @return generating types mode
     */
    public boolean isGeneratingAllTypes();


    /**
     * Sets a package where to place generated <code>interfaces</code>.
     * These are generated from <code>portTypes</code> which are included in WSDL
     * from <code>&lt;wsdl:types&gt;</code> section.
     * The declaration <code>&lt;package &gt;x.y.z&lt;/package&gt;</code>
     * in WSDL produces the equivalent of setting <code>-iface x.y.z</code>.
     *
     * Setting given package in this way overrides package definitions in WSDL file,
     * this is mainly useful when generating clients.
     *
     * @param ifacesPackage interfaces package
     */
    public void setIfacesPackage(String ifacesPackage);


    /**
     * Gets a package where to place generated <code>interfaces</code>.
     * @return interfaces package
     */
    public String getIfacesPackage();

    /**
     * Sets a package where to place generated <code>types</code>.
     * These are generated from <code>complexTypes</code> which are included in WSDL
     * from <code>&lt;wsdl:types&gt;</code> section.
     * The declaration <code>&lt;package &gt;x.y.z&lt;/package&gt;</code>
     * in WSDL produces the equivalent of setting <code>-types x.y.z</code>.
     *
     * Setting given package in this way overrides package definitions in WSDL file,
     * this is mainly useful when generating clients.
     *
     * @param typesPackage types package
     */
    public void setTypesPackage(String typesPackage);


    /**
     * Gets a package where to place generated <code>types</code>.
     * @return types package
     */
    public String getTypesPackage();


    /**
     * Returns the mode in types will be generated.
     *
     * @return generating mode
     */
    public int getTypesGeneratingMode();

    /**
     *  Sets the mode in types will be generated.
     *
     * @param generatingMode generating mode
     */
    public void setTypesGeneratingMode(int generatingMode);


    /**
     * Sets a generating mode for type as DOM. If this switch is set
     * then all types in document/literal will be generated as DOM.
     *
     * @param generatingLiteralAsDOM boolean expression
     */
    public void setGeneratingLiteralAsDOM(boolean generatingLiteralAsDOM);


    /**
     * Returns true if document/literal style will be mapped into DOM.
     *
     * @return literal as DOM mode
     */
    public boolean getGeneratingLiteralAsDOM();

    /**
     * Sets a service name to be generated. If this property is set then
     * just one service will be generated.
     *
     * @param service the name of a service to be generated
     */
    public void setGeneratedService(QName service);

    /**
     * Sets a port to be generated. This property is used only
     * when a service is set by <code>setGeneratedService</code>
     * method.
     *
     * @param port name of a port
     */
    public void setGeneratedPort(String port);

    /**
     * Sets a port type to be generated. If this property is set then
     * just one port will be generated.
     *
     * @param portTypeName the name of a port type to be generated
     */
    public void setGeneratedPortType(QName portTypeName);


    /**
     *  Returns true if generated code should be beautify.
     *
     *  @return beautify generated code
     */
    public boolean isBeautifyingOutputStructures();


    /**
     *  Sets the indication, that output structure should be beautified.
     * (this slows down compiler)
     *
     * @param beatify boolean expression
     */
    public void setBeautifyingOutputStructures(boolean beatify);


    /**
     * Gets a mapping from a XML Schema to a Java language.
     *
     * @return Mapping from a XML Schema to a Java Language.
     */
    public Map getSchema2JavaMapping();


    /**
     * Sets a mapping from XML Schemas to a Java Language.
     *
     * @param map Mapping from a XML Schema to a Java Language.
     */
    public void setSchema2JavaMapping(Map map);


    /**
     * Sets the map that helps to convert WSDL namespaces to package names.
     * Useful for wsdl:import.
     *
     * @param packages namespace to package mappings (namespace names are trimed url without suffix ".wsdl", ".xsd")
     */
    void setNamespace2PackageMapping(Map packages);

    /**
     * Gets the map that helps to convert WSDL namespaces to package names.
     *
     * @return namespace to package mappings  (namespace names are trimed url without suffix ".wsdl", ".xsd")
     */
    Map getNamespace2PackageMapping();


    /**
     * Gets a type mapping which holds a mapping between WSDL types
     * and mapped Java classes, registrations information about serializers/deserializers,
     * and mapping from Java classes to XML Schema. Type mapping of WSDL2Java is build
     * from merged type mappings specified by -typemapping command line option
     * and by type mapping obtained from WSDL <code>&lt;type-mapping&gt;</code>
     * extension element.
     * <p>
     * This type mapping is used by Schema2Java to generate types and it is
     * serialized to generated application as wasp application dd extension.
     *
     * @return a type mapping
     */
    public TypeMapping getTypeMapping();


    /**
     * Performs processing.
     *
     * @exception WSDL2JavaException Thrown
     * when some error occurs.
     */
    public void process() throws WSDL2JavaException;


    /**
     * Returns true if there was not generated any code.
     *
     * @return true if there was not generated any code
     */
    boolean isNothingGenerated();


    /**
     * Sets the nothingGenerated property.
     *
     * @param nothingGenerated see description
     */
    void setNothingGenerated(boolean nothingGenerated);

    /**
     * Sets the communication protocol which will be used by client
     *
     * @param protocol communication protocol
     */

    public void setProtocol(int protocol);

    /**
     * Gets the communication protocol which will be used by client
     *
     * @return protocol communication protocol
     */
    public int getProtocol();

    /**
     * Set if the input and output type should be unwrapped
     * @param unwrap  unwrap
     */
    void setUnwrap(boolean unwrap);

    /**
     * @return if the input and output type should be unwrapped
     */
    boolean isUnwrap();

}
