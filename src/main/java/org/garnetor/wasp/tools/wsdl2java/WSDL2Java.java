package org.garnetor.wasp.tools.wsdl2java;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.ixretia.wasp.dd.Processing;

/**
 * Interface for WSDL2Java tool. This tool is able to transform WSDL document
 * into interfaces and Java classes, handling RPC and Literal SOAP API's.
 */
public interface WSDL2Java {

	/**
	 * Constant for SOAP 1.1.
	 */
	public static final int PROTOCOL_SOAP11 = 0;

	/**
	 * Constant for SOAP 1.2.
	 */
	public static final int PROTOCOL_SOAP12 = 1;

	/**
	 * Constant for HTTP GET.
	 */
	public static final int PROTOCOL_HTTPGET = 2;

	/**
	 * Constant for generating mode - only service interface and service will be generated.
	 */
	public static final int MODE_FROM_SERVICE = 0;

	/**
	 * Constant for generating mode - only binding interface and binding class will
	 * be generated.
	 */
	public static final int MODE_FROM_BINDING = 1;

	/**
	 * Constant for class generating mode - only port type interface and port type class will
	 * be generated.
	 */
	public static final int MODE_FROM_PORTTYPE = 2;

	/**
	 * Constant for types generating mode - types will be generated as structures
	 * implementing neutral interface, containing static fields. One of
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
	 * Sets WSDL definition as Definition object.
	 */
	public void setDefinition (Definition defin);

	/**
	 * Returns WSDL definition as Definition object.
	 */
	public Definition getDefinition ();

	/**
	 * Sets endpoint of WSDL document.
	 */
	public void setEndpoint (Endpoint endpoint);

	/**
	 * Returns endpoint of WSDL document.
	 */
	public Endpoint getEndpoint ();

	/**
	 * Sets CompilerIO as CompilerIO containing output destinaton.
	 *
	 * @param generator CompilerIO
	 */
	public void setCompilerIO (CompilerIO generator);

	/**
	 * Returns CompilerIO object, containing output destination.
	 */
	public CompilerIO getCompilerIO ();

	/**
	 * sets backends to be used during output generating
	 *
	 * @param backends comma separated list of backends - e.g. garnetor, jak
	 */
	public void setOutputBackends(String backends);

	/**
	 * @return string array of all supported backends
	 */
	public String[] getAvailableBackends();

	/**
	 * Sets verbosity level.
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
	 * Sets generating mode.
	 *
	 * @param mode int should be one of MODE_* constants.
	 */
	public void setMode (int mode);

	/**
	 * Returns generating mode.
	 *
	 */
	public int getMode ();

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
	 * Sets flag that indicates if all types will be generated for WSDL. Even types that
	 * are not directly used in any parameter or return value will be generated.
	 *
	 * @param flag boolean flag, if true, types will be generated
	 */
	public void setGeneratingAllTypes(boolean flag);

	/**
	 * Checks flag that indicates if all types will be generated for WSDL. Even types that
	 * are not directly used in any parameter or return value will be generated.
	 */
	public boolean isGeneratingAllTypes();

	/**
	 * Sets interfaces package name.
	 *
	 * @param packageName root package name as String
	 */
	public void setIfacesPackage (String packageName);

	/**
	 * Returns optional interfaces package name.
	 *
	 */
	public String getIfacesPackage ();

	/**
	 * Sets types package name.
	 *
	 * @param packageName root package name as String
	 */
	public void setTypesPackage (String packageName);

	/**
	 * Returns optional types package name.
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
	 * Sets mode that for literal use methods will be generated as methods having
	 * Element[] as parameters and return values.
	 *
	 * @param literalAsDOM boolean as flag
	 */
	public void setGeneratingLiteralAsDOM (boolean literalAsDOM);

	/**
	 * Checks if for literal use methods will be generated as methods having
	 * Element[] as parameters and return values.
	 */
	public boolean getGeneratingLiteralAsDOM ();

	/**
	 * Sets QName of SOAP service definition to be processed. To be used in conjunction with
	 * setMode() method.
	 */
	public void setGeneratedService (QName serviceName);

	/**
	 * Sets String of SOAP port definition to be processed. To be used in conjunction with
	 * setMode() method. Name of SOAP service must be set.
	 */
	public void setGeneratedPort (String portName);

	/**
	 * Sets QName of SOAP port type definition to be processed. To be used in conjunction with
	 * setMode() method.
	 */
	public void setGeneratedPortType (QName portTypeName);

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
	 * Returns mappings between schema and java types, in form of map containing QName keys and
	 * JavaExceptionDesc values.
	 */
	public Map getSchema2JavaExceptionMapping();

	/**
	 * Sets mappings between schema and java types, in form of map containing QName keys and
	 * JavaExceptionDesc values.
	 */
	public void setSchema2JavaExceptionMapping(Map map);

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
	 * Process WSDL.
	 *
	 */
	public void process () throws WSDL2JavaException;

	/**
	 * Reports if the last processed WSDL didn't generate anything, what may happen
	 * when all types and services are disabled via DD/persistency.
	 *
	 * @return boolean true if nothing generated
	 */
	public boolean isNothingGenerated();

	/**
	 * Set the value of nothing generated flag
	 *
	 * @param b flag value
	 */
	public void setNothingGenerated(boolean b);

	/**
	 * Sets the protocol default value to be used. This value is used
	 * when in WSDL proper binding is not found or protocol cannot be parsed
	 * @param protocol protocol type as an int
	 */
	public void setProtocol(int protocol);

	/**
	 * @return protocol default
	 */
	public int getProtocol();

	/**
	 * Sets the unwrapping flag.
	 * If set to true then wrappers will be removed and methods will pass "real parameters".
	 * If set to false wrapper will be passed and returned
	 * @param unwrap unwrapping flag
	 */
	public void setUnwrap(boolean unwrap);

	/**
	 * @return unwrapping flag
	 */
	public boolean isUnwrap();


	/**
	 * Sets XMLBeans mixed to xml mapping.
	 * @param mapMixedToDom flags if mixed items will be mapped as xml (default) or directly.
	 */
	public void setMapMixedToDom(boolean mapMixedToDom);

	/**
	 * @return true if mixed type mapped to Dom, false if maped to XmlObject (default)
	 */
	public boolean isMapMixedToDom();

	/**
	 * Sets the target java version
	 * @param version java version
	 */
	public void setTargetJava(JavaVersion version);

	/**
	 * @return target Java version
	 */
	public JavaVersion getTargetJava();

	/**
	 * Inner class to provide supported java versions and prevent to use other versions
	 */
	public static class JavaVersion {

		/**
		 * Special value for Java 1.3
		 */
		public static final JavaVersion JAVA13 = new JavaVersion("1.3");

		/**
		 * Special value for Java 1.4
		 */
		public static final JavaVersion JAVA14 = new JavaVersion("1.4");

		/**
		 * Special value for Java 1.5
		 */
		public static final JavaVersion JAVA5 = new JavaVersion("5");

		/**
		 * java version name
		 */
		private String name;

		/**
		 * private constructor - aviable values has to be defined
		 * @param name of java version
		 */
		private JavaVersion(String name) {
			// The constructor is private, so JAVA13, JAVA14 and JAVA5 are the only instances that
			// can exist. valueOf hands back these shared constants and never creates new ones, so
			// versions can be compared with == even though equals is not overridden here.
			this.name = name;
		}

		/**
		 * @return String produced by toString
		 */
		public String toString() {
			// Returns the name given at construction, which is "1.3", "1.4" or "5". Each of these
			// is accepted by valueOf and maps back to the same constant.
			return name;
		}

		/**
		 * String to Java version object converion
		 * @param stringRepresentation representation of java version (1.3, 1.4, 1.5 or 5)
		 * @return Java version object
		 */
		public static JavaVersion valueOf(String stringRepresentation) {
			// Surrounding whitespace is ignored, so " 1.4 " maps to JAVA14. A null argument fails
			// here with NullPointerException rather than the IllegalArgumentException thrown
			// below.
			String sr = stringRepresentation.trim();
			// Matching is exact after trimming. Values such as "1.4.2", "1.6" or "14" match none
			// of the branches and fall through to the exception.
			if ("1.3".equals(sr)) {
				return JAVA13;
			}
			if ("1.4".equals(sr)) {
				return JAVA14;
			}
			// Both "1.5" and "5" return the same JAVA5 instance, whose name is "5". So
			// valueOf("1.5").toString() gives "5", not the text that was passed in. The round trip
			// valueOf(v.toString()) still returns the same constant for each of the three
			// versions.
			if ("1.5".equals(sr) || "5".equals(sr)) {
				return JAVA5;
			}
			// Any value not matched above is rejected. The message quotes the argument as given,
			// before trimming, so stray whitespace in the input is visible to whoever reads the
			// error.
			throw new IllegalArgumentException("Wrong Java version specification \""+
				stringRepresentation +"\". Valid values are 1.3, 1.4, 1.5 or 5.");
		}

	}
}
