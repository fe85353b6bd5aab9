package org.garnetor.wasp.tools.schema2java;

import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.xml.schema.Schema;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Element;

/**
 * The main entry points for the schema 2 java compiler
 *
 */
public interface Schema2Java {
    /**
     * Type will be generated as structures. In this case objects will
     * be passed in chained structure, where first field in next structure
     * is target reference.
     */
    public static final int MODE_TYPES_AS_STRUCTURES = 0;
    /**
     * Complex type and element will be generated as interface, which inherits
     * PolymorphicType.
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
     * Process XML Schema definitions.
     * 
     * @param filename Local filename of XML Schema.
     * 
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */    
    public void process(String filename) throws Schema2JavaException;
    
    
    /**
     * Process XML Schemas definitions.
     * 
     * @param filename Local filenames of XML Schemas.
     * 
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */    
    public void process(String[] filename) throws Schema2JavaException;
    
    
    
    /**
     * Process XML Schema. For Schema2Java used XML Schema from the Definition
     * of Endpoint.
     * 
     * @param endpoint Endpoint which holds XML Schema.
     * 
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */
    public void process(Endpoint endpoint) throws Schema2JavaException;
    
    
    /**
     * Process XML Schemas. For Schema2Java used XML Schemas from the Definition
     * of Endpoints.
     * 
     * @param endpoints Endpoints which hold XML Schemas.
     * 
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */
    public void process(Endpoint[] endpoints) throws Schema2JavaException;

    /**
     * Process DOM XML Schema.
     *
     * @param schemaElem DOM Element with XML Schema.
     * @param uri        Document URI for error messages.
     *
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */
    public void process(Element schemaElem, String uri) throws Schema2JavaException;

    /**
     * Process DOM XML Schemas.
     *
     * @param schemaElems DOM Elements with XML Schemas.
     * @param uri         Document URI for error messages.
     *
     * @exception Schema2JavaException Thrown
     * when some error occurs.
     */
    public void process(Element[] schemaElems, String uri) throws Schema2JavaException;

    /**
     * Process <code>Schema</code> already parsed schema
     *
     * @param schema
     * @throws Schema2JavaException
     */
    public void process(Schema schema) throws Schema2JavaException;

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
     * @param map namespace to package mappings (namespace names are trimed url without suffix ".wsdl", ".xsd")
     */
    void setNamespace2PackageMapping(Map map);

    /**
     * Gets the map that helps to convert WSDL namespaces to package names.
     *
     * @return namespace to package mappings  (namespace names are trimed url without suffix ".wsdl", ".xsd")
     */
    Map getNamespace2PackageMapping();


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


    
}
