package org.garnetor.wasp.tools.schema2java;

import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.xml.schema.Schema;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Element;

/**
 *
 * Schema2Java
 *
 * Wasp's Schema2Java interface definition.
 *
 *
 */
public interface Schema2Java {

	/**
	 * Constant for types generating mode - types will be generated as
	 * structures implementing neutral interface, containing static fields. One of
	 * fields and data access methods is provided.
	 */
	public static final int MODE_TYPES_AS_STRUCTURES = 0;

	/**
	 * Constant for types generating mode - types will be generated as interfaces
	 */
	public static final int MODE_TYPES_AS_INTERFACES = 1;

	/**
	 * Constant for types generating mode - types will be generated as javabeans.
	 * Type's interface will not be created. Implementation classes are marked as
	 * final.
	 */
	public static final int MODE_TYPES_AS_JAVABEANS = 2;

	/**
	 * Runs Schema2Java tool using URL to WSDL
	 *
	 * @param wsdlLocation wsdlLocation as String
	 */
	public void process (String wsdlLocation) throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool using schema locations (i.e. WSDL or absolute XSD locations). WSDLs
	 * will be processed as a whole - services, binding, port types and schema elements
	 * will be generated. Standalone schemas will be processed as a whole.
	 *
	 * @param schemaLocations array of String array containing schema locations
	 * @throws Schema2JavaException
	 */
	public void process (String[] schemaLocations) throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool using endpoint. Only namespaces and schemas at given endpoint will be
	 * processed.
	 *
	 * @param endpoint Endpoint
	 * @throws Schema2JavaException
	 */
	public void process (Endpoint endpoint)
		throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool using endpoints. Only namespaces and schemas at given endpoints will be
	 * processed.
	 *
	 * @param endpoint Endpoint
	 * @throws Schema2JavaException
	 */
	public void process (Endpoint[] endpoint)
		throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool using DOM schema representation. This method should be used by all other
	 * Java compilers that do not use schema2java rules.
	 */
	public void process (Element schemaElement, String baseURI)
		 throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool using DOM schemas representations. This method should be used by all other
	 * Java compilers that do not use schema2java rules.
	 */
	public void process (Element[] schemaElements, String baseURI)
		 throws Schema2JavaException;

	/**
	 * Runs Schema2Java tool usimg Schema Brick
	 */
	public void process (Schema schema) throws Schema2JavaException;

	/**
	 * Sets CompilerIO as CompilerIO conatining output destinaton.
	 *
	 * @param generator CompilerIO
	 */
	public void setCompilerIO (CompilerIO generator);

	/**
	 * Returns CompilerIO object, containing output destination.
	 */
	public CompilerIO getCompilerIO ();

	/**
	 * Sets verbosity level.
	 *
	 *
	 * @param level level as int
	 */
	public void setVerbosityLevel (int level);

	/**
	 * Returns verbosity level.
	 *
	 */
	public int getVerbosityLevel ();

	/**
	 * Sets DD processing object.
	 *
	 */
	public void setDDProcessing(Processing ddProcessing);

	/**
	 * Returns DD processing object.
	 *
	 */
	public Processing getDDProcessing();

	/**
	 * Sets types package name.
	 *
	 * @param packageName root package name as String
	 */
	public void setTypesPackage (String packageName);

	/**
	 * Returns types package name.
	 *
	 */
	public String getTypesPackage ();


	/**
	 * Sets types generating mode.
	 *
	 * @param typesGeneratingMode int Should be one of MODE_TYPES_AS_STRUCTURES,
	 * MODE_TYPES_AS_INTERFACES or MODE_TYPES_AS_JAVABEANS.
	 *
	 */
	public void setTypesGeneratingMode (int typesGeneratingMode);

	/**
	 * Returns types generating mode.
	 *
	 */
	public int getTypesGeneratingMode ();

	/**
	 * Flag that indicates if output should be beautified
	 *
	 * @return true if output should be beautified (tabulated etc.)
	 */
	public boolean isBeautifyingOutputStructures();

	/**
	 * Sets flag if output should be beautifyed
	 *
	 * @param b true if output should be beautifyed
	 */
	public void setBeautifyingOutputStructures(boolean b);

	/**
	 * Returns mappings between schema and java types, in form of map containing QName keys and
	 * JavaTypeDesc values.
	 */
	public Map getSchema2JavaMapping();

	/**
	 * Sets mappings between schema and java types, in form of map containing QName keys and
	 * JavaTypeDesc values.
	 */
	public void setSchema2JavaMapping(Map map);

	/**
	 * Sets mapping between target namespaces and Java packages.
	 * In form of map containing String values representing targetNamespaces as keys
	 * and String values representing packages as results.
	 */
	public void setNamespace2PackageMapping(Map map);

	/**
	 * Returns mapping between target namespaces and Java packages.
     */
	public Map getNamespace2PackageMapping();

	/**
	 * sets backends to be used during output generating
	 *
	 * @param backends comma separated list of backends - e.g. garnetor
	 */
	public void setOutputBackends(String backends);

	/**
	 * @return the String[] of strings of available backends,
	 */
	public String[] getAvailableBackends();

	/**
	 * Sets XMLBeans mixed to xml mapping.
	 * @param mapMixedToDom flags if mixed items will be mapped as xml (default) or directly.
	 */
	public void setMapMixedToDom(boolean mapMixedToDom);

	/**
	 * @return true if mixed type mapped to Dom, false if maped to XmlObject (default)
	 */
	public boolean isMapMixedToDom();
}
