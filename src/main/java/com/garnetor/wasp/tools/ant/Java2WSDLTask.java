/*
 * Runs the Java2WSDL generator as an Ant task, producing WSDL from the Java classes it is given.
 * Attribute setters write straight into maps and sets. Nested-element adders only queue elements
 * in Vectors. processWaspTool merges those queues into the same maps and sets and works out the
 * classpath. It then loads the classes through a class loader built on that classpath, passes
 * every collected option to one Java2WSDL instance and finally calls process. All setters must run
 * before processWaspTool, which rewrites several fields in place.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.UtilFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * The <code>Java2WSDLTask</code> class allows to execute Java2WSDL tool as
 * an ANT task. It is used to generate WSDL from java interfaces.
 */
public class Java2WSDLTask extends Template {

	/**
	 * Default processing mode (classes and services)
	 */
	private static final int MODE_TO_SERVICE = 256;

	/**
	 * Processing mode producing only portType (without binding and service)
	 */
	private static final int MODE_TO_PORTTYPE = MODE_TO_SERVICE | 2;

	// Attributes

	/**
	 * Output directory for generated files
	 */
	private String destinationDir;

	/**
	 * List of classes loaded for processing
	 */
	private List classList = UtilFactory.getList();

	/**
	 * Package-to-namespace pairs: the attribute form is merged at once, nested elements only in
	 * processWaspTool.
	 */
	private Map packageNamespaceMap = UtilFactory.getMap();

	/**
	 * Class name to Java2WSDL.ServiceDefinition, built from class2Endpoint and then refined by
	 * class2ServiceName entries.
	 */
	private Map serviceMap = UtilFactory.getMap();

	private Map namespaceFileNameMap = UtilFactory.getMap();

	// Map of String, String
	// mapping of interface to wdsl service name
	private Map class2ServiceMap = UtilFactory.getMap();

	/**
	 * Set of String. Set of method long names, multipart/attachment is switched on for input method parameters
	 */
	private Set multipartMethods = UtilFactory.getSet();

	private Set onewayMethods = UtilFactory.getSet();

	private Map inheritanceMap = UtilFactory.getMap();

	private Set referencedSchemas = UtilFactory.getSet();

	private Set insertedSchemas = UtilFactory.getSet();

	private boolean javaMappingExtension = true;

	private Set extraTypes = UtilFactory.getSet();

	private Set additionalExceptions = UtilFactory.getSet();//Set of Template.AddMethodAndAdditionalException

	/**
	 * Switched between the two mode constants by setDisableBindings.
	 */
	private int processingMode = MODE_TO_SERVICE;
	
	private boolean reuseTypes = false;
	
	private boolean singledimArrays = false;
	
	private Set includedClasses = UtilFactory.getSet();

	private Set excludedClasses = UtilFactory.getSet();

	private Set includedMethods = UtilFactory.getSet();

	private Set excludedMethods = UtilFactory.getSet();
	/**
	 * Classpath for user classes
	 */
	private String classpath = null;
	
	/**
	 * List of classes to be processed
	 */
	private Vector classNames = new Vector();
	
	/**
	 * The Vectors from here down only queue nested elements; each is merged into its matching map
	 * or set in processWaspTool.
	 */
	private Vector packageNamespace = new Vector();

	private Vector namespaceFileName = new Vector();

	private Vector services = new Vector();

	private Vector inheritance = new Vector();

	private Vector multipart = new Vector();
	
	private Vector oneway = new Vector();
	
	private Vector includedc = new Vector();

	private Vector includedm = new Vector();

	private Vector excludedc = new Vector();

	private Vector excludedm = new Vector();

	private Vector inserteds = new Vector();
	
	private Vector referenceds = new Vector();
	
	private Vector class2Service = new Vector();

	private Path pathRef = null;

	private Path path = null;

	/**
	 * Bit flags ORed together by setProtocol; 0 means no protocol was named, so setProtocol is
	 * never called on the generator.
	 */
	private int soapProtocol = 0;
	
	private String attachmentType = null;
	
	/**
	 * -1 means unset, and the generator is then left at its own binding style; the same holds for
	 * soapEncodingStyle.
	 */
	private int soapBindingStyle = -1;
	
	private int soapEncodingStyle = -1;
	
	private boolean setInAttachment = false;
	
	private String deploymentDescriptorFile = null;
	
	private String deploymentDescriptorProcessing = null;

	private boolean force = false;

	private boolean verbose = false;
	
	/**
	 * A null Boolean here and below means the attribute was never given, so the matching generator
	 * setter is skipped.
	 */
	private Boolean useNillable = null;
	
	private Boolean wsiAttachments = null;
	
	private Boolean alwaysUseSwaRef = null;

	/**
	 * Builds a URL class loader over the current classpath string, with this task class's loader
	 * as parent. The Class is looked up once and cached in the static field. Call it only after
	 * processWaspTool has computed classpath, or user classes will not be visible.
	 */
	public ClassLoader getCustomClassLoader() {
		try {
			return UtilFactory.createURLClassLoader(
					(java2WSDLTaskClass == null? java2WSDLTaskClass = loadClassForName("com.garnetor.wasp.tools.ant.Java2WSDLTask") : java2WSDLTaskClass).getClassLoader(), classpath);
		} catch (MalformedURLException e) {
			// MalformedURLException is checked, so it is rethrown unchecked with its text.
			throw new RuntimeException("ERROR: cannot create URLClassLoader : "
					+ e.toString());
		}
	}

	/**
	 * Starts java2wsdl process
	 * 
	 * @throws BuildException
	 *             if any error occur.
	 */
	void processWaspTool() throws BuildException {

		// Fails before any class is loaded or file is written.
		if (destinationDir == null) {
			throw new BuildException("dir attribute must be specified!");
		}
		mapElement2Map(packageNamespace, packageNamespaceMap);
		mapElement2Map(namespaceFileName, namespaceFileNameMap);
		// Each class2Endpoint element gets a fresh definition whose endpoint URI and WSDL service
		// name both equal mapTo. This replaces any definition that setClass2Endpoint stored for
		// the same class.
		for (int i = 0; i < services.size(); i++) {
			MapElement me = (MapElement) services.get(i);
			Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
			serviceDef.endpointURI = serviceDef.wsdlServiceName = me.mapTo;
			serviceMap.remove(me.name);
			serviceMap.put(me.name, serviceDef);
		}
		mapElement2Map(class2Service, class2ServiceMap);
		String clsName = null;
		String serviceName = null;
		// Runs after the endpoint loop, so a service name only overrides wsdlServiceName and keeps
		// an existing endpointURI. Example: class2Endpoint maps a.B to "Ep" and class2ServiceName
		// maps a.B to "Svc", giving endpointURI "Ep" and wsdlServiceName "Svc".
		for (Iterator it = class2ServiceMap.keySet().iterator(); it.hasNext();) {
			clsName = (String) it.next();
			serviceName = (String) class2ServiceMap.get(clsName);
			Java2WSDL.ServiceDefinition serviceDef = (Java2WSDL.ServiceDefinition) serviceMap
					.get(clsName);
			if (serviceDef == null) {
				serviceDef = new Java2WSDL.ServiceDefinition();
			}
			serviceDef.wsdlServiceName = serviceName;
			serviceMap.put(clsName, serviceDef);
		}
		mapElement2Map(inheritance, inheritanceMap);
		// From here classNames holds names only. extraTypes holds names until the loading step
		// below swaps them for Class objects.
		classNames = (Vector) nameElements2Strings(classNames);
		extraTypes = UtilFactory.getSet(nameElements2Strings(extraTypes));

		nameElement2Set(multipart, multipartMethods);
		nameElement2Set(oneway, onewayMethods);
		nameElement2Set(includedc, includedClasses);
		nameElement2Set(excludedc, excludedClasses);
		nameElement2Set(includedm, includedMethods);
		nameElement2Set(excludedm, excludedMethods);
		nameElement2Set(referenceds, referencedSchemas);
		nameElement2Set(inserteds, insertedSchemas);

		// A nested classpath wins and has the classpath reference appended to it. A reference
		// alone is used as is. With neither set, classpath stays null.
		if (path != null) // is set inner path
		{
			if (pathRef != null) // is set also reference to path
			{
				path.append(pathRef);
			}
			classpath = path.toString();
		} else if (pathRef != null) // is set only reference to path
		{
			classpath = pathRef.toString();
		}

		// Must follow the classpath step above, because the loader reads the classpath field.
		ClassLoader classLoader = getCustomClassLoader();

		// Load classes for processing
		for (int i = 0, limit = classNames.size(); i < limit; i++) {
			try {
				classList.add(classLoader.loadClass((String) classNames
						.get(i)));
			} catch (Exception e) {
				// The first class that fails to load aborts the whole build.
				throw new BuildException("ERROR: Loading class '"
						+ classNames.get(i) + "': " + e.toString());
			}
		}

		// Load classes for extra processing
		if (extraTypes.size() > 0) {
			// Swaps the set of names for a fresh set of loaded Class objects. A failure here
			// surfaces as a RuntimeException, not a BuildException.
			Set tempExtraTypes = extraTypes;
			extraTypes = UtilFactory.getSet();
			String className = null;
			for (Iterator extraIter = tempExtraTypes.iterator(); extraIter
					.hasNext();) {
				try {
					className = (String) extraIter.next();
					extraTypes.add(classLoader.loadClass(className));
				} catch (Exception e) {
					throw new RuntimeException("ERROR: Loading class '"
							+ className + "' : " + e.toString());
				}
			}
		}
		
		
		Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
		// The force flag is handed to the file writer for the output directory.
		CompilerIO compilerIO = new CarefulFileCompilerIO(new File(destinationDir), force);
		
		
		Class[] classArray = (Class[]) classList.toArray(new Class[0]);
		java2WSDL.setPackageMapping(packageNamespaceMap);
		java2WSDL.setMappingSchemas(referencedSchemas, insertedSchemas);
		java2WSDL.setNamespaceMapping(namespaceFileNameMap);
		java2WSDL.setServiceMapping(serviceMap);
		java2WSDL.setMultipartMethods(multipartMethods);
		java2WSDL.setOneWayMethods(onewayMethods);
		// Inheritance mapping and extra types are passed only when non-empty.
		if (inheritanceMap.size() > 0) {
			java2WSDL.setInheritanceMapping(inheritanceMap);
		}
		if (extraTypes.size() > 0) {
			java2WSDL.setExtraTypes(extraTypes);
		}
		java2WSDL.setJavaMappingExtension(javaMappingExtension);
		java2WSDL.setMode(processingMode);
		java2WSDL.setReusingTypes(reuseTypes);
		if (soapProtocol != 0) {
			java2WSDL.setProtocol(soapProtocol);
		}
		// Class and method filters are added into the generator's own sets, not replacing them.
		java2WSDL.getIncludedClasses().addAll(includedClasses);
		java2WSDL.getExcludedClasses().addAll(excludedClasses);
		java2WSDL.getIncludedMethods().addAll(includedMethods);
		java2WSDL.getExcludedMethods().addAll(excludedMethods);
		
		// Chooses between the generator's in-only and in/out attachment mapping modes.
		if (setInAttachment) {
			java2WSDL.setAttachmentsMappingMode(Java2WSDL.MODE_ATTACHMENTS_AS_IN);
		} else {
			java2WSDL.setAttachmentsMappingMode(Java2WSDL.MODE_ATTACHMENTS_AS_INOUT);
		}
		java2WSDL.setAdditionalExceptions(processAdditionalExceptions());
		
		java2WSDL.setVerbose(verbose);
		java2WSDL.setCompilerIO(compilerIO);
		if (classpath != null) {
			java2WSDL.setClasspath(classpath);
		}
		if (soapBindingStyle != -1) {
			java2WSDL.setBindingStyle(soapBindingStyle);
		}
		if (soapEncodingStyle != -1) {
			java2WSDL.setSOAPEncoding(soapEncodingStyle);
		}
		if (attachmentType != null) {
			java2WSDL.setAttachmentType(attachmentType);
		}
		// The task flag is inverted, so multidimensional arrays stay on unless singledimArrays is
		// true.
		java2WSDL.setMultidimArrays(!singledimArrays);
		try {
			// The deployment descriptor is parsed only when a file was named. Parse errors become
			// a BuildException.
			if (deploymentDescriptorFile != null) {
				Processing pr = DDUtil.parseDDFile(deploymentDescriptorFile, deploymentDescriptorProcessing, "by Processing attribute");
				java2WSDL.setDDProcessing(pr);
			}
		} catch (DeploymentException e) {
			throw new BuildException(e);
		}
		if (useNillable != null) {
			java2WSDL.setUseNillable(useNillable.booleanValue());
		}
		if (wsiAttachments != null) {
			java2WSDL.setUseWsiMimeAttachments(wsiAttachments.booleanValue());
		}
		if (alwaysUseSwaRef != null) {
			java2WSDL.setAlwaysUseWsiSwaref(alwaysUseSwaRef.booleanValue());
		}
		// Runs last, once every option has been set on the generator.
		java2WSDL.process(classArray);
	}
	
	/**
	 * Adds java class for processing.
	 */
	public void addClass(NameElement ce) {
		classNames.add(ce);
	}

	/**
	 * Attribute and nested forms both append, so class names from both are processed.
	 */
	public void setClass(String strClasses) {
		classNames.addAll(parseList(strClasses));
	}

	public void addReference(NameElement ce) {
		referenceds.add(ce);
	}

	/**
	 * The attribute form fills referencedSchemas directly, while addReference goes through the
	 * referenceds queue; the insert pair works the same way.
	 */
	public void setReference(String strRefs) {
		referencedSchemas.addAll(parseList(strRefs));
	}

	public void addInsert(NameElement ce) {
		inserteds.add(ce);
	}

	public void setInsert(String strIns) {
		insertedSchemas.addAll(parseList(strIns));
	}

	public void addAddType(NameElement ne) {
		extraTypes.add(ne);
	}

	public void setAddType(String strAddTypes) {
		extraTypes.addAll(parseList(strAddTypes));
	}
	
	/**
	 * Both the method and the exception of each element are checked only in
	 * processAdditionalExceptions.
	 */
	public void addAddFault(AddMethodAndAdditionalException additionalEx) {
		additionalExceptions.add(additionalEx);
	}
	
	/**
	 * @return Map of method to Set of additional exceptions
	 */
	private Map processAdditionalExceptions() {		
		Map result = new HashMap();
		Iterator addExcIt = additionalExceptions.iterator();
		while(addExcIt.hasNext()) {
			AddMethodAndAdditionalException additionalEx = (AddMethodAndAdditionalException)addExcIt.next();
			if(additionalEx.exception == null || additionalEx.method == null) {
				throw new BuildException("Incorrect addFault subelement; both method and exception must be set");				
			}
			Set methods = (Set) result.get(additionalEx.method);
			if (methods == null) {
				methods = UtilFactory.getSet();
				result.put(additionalEx.method, methods);
			}
			methods.add(additionalEx.exception);
		}
		return result;
	}

	public void addPackage2TargetNamespace(MapPackage2NamespaceElement mapEl) {
		packageNamespace.add(mapEl);
	}

	/**
	 * Alias of addPackage2TargetNamespace; both queue into the same Vector, as the two attribute
	 * forms below share one map.
	 */
	public void addPackage2TargetNs(MapPackage2NamespaceElement mapEl) {
		packageNamespace.add(mapEl);
	}
	
	public void setPackage2TargetNamespace(String strPackageMappings) {
		packageNamespaceMap.putAll(parseMapping(strPackageMappings));
	}

	public void setPackage2TargetNs(String strPackageMappings) {
		packageNamespaceMap.putAll(parseMapping(strPackageMappings));
	}
	
	public void addClass2ServiceName(MapClass2ServiceNameElement el) {
		class2Service.add(el);
	}

	public void setClass2ServiceName(String mappings) {
		class2ServiceMap.putAll(parseMapping(mappings));
	}

	public void setNamespace2Definition(String strNamespaceMappings) {
		namespaceFileNameMap.putAll(parseMapping(strNamespaceMappings));
	}

	public void setNamespace2File(String strNamespaceMappings) {
		namespaceFileNameMap.putAll(parseMapping(strNamespaceMappings));
	}

	public void addNamespace2Definition(MapMapElement mapEl) {
		namespaceFileName.add(mapEl);
	}

	public void addNamespace2File(MapNamespace2FileElement mapEl) {
		namespaceFileName.add(mapEl);
	}

	public void addClass2Endpoint(ClassMapElement mapEl) {
		services.add(mapEl);
	}

	/**
	 * Each pair gets a definition with only endpointURI set. It replaces any earlier definition
	 * for the same class, and a class2ServiceName entry can later add the service name.
	 */
	public void setClass2Endpoint(String strServiceMappings) {
		Map tmpMap = parseMapping(strServiceMappings);
		Map newMap = new HashMap();
		Set keySet = tmpMap.keySet();
		for(Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			String strKey = (String) iterator.next();
			String value = (String) tmpMap.get(strKey);
			Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
			serviceDef.endpointURI = value;
			newMap.put(strKey, serviceDef);
		}
		serviceMap.putAll(newMap);
	}

	public void addAttachment(NameElement ne) {
		multipart.add(ne);
	}

	public void setAttachment(String strAttachment) {
		// Uses parseCommaList, unlike the other list attributes, which use parseList.
		multipartMethods.addAll(parseCommaList(strAttachment));
	}

	public void addOneWayMethod(NameElement ne) {
		oneway.add(ne);
	}

	public void setOneWayMethod(String strOneWayMethods) {
		onewayMethods.addAll(parseList(strOneWayMethods));
	}

	public void addInheritance(InheritMapElement mapEl) {
		inheritance.add(mapEl);
	}

	public void setInheritance(String strInheritance) {
		inheritanceMap.putAll(parseMapping(strInheritance));
	}
	
	public void setJavaMappingExtension(boolean flag) {
		javaMappingExtension = flag;
	}
	
	/**
	 * True switches to portType-only output, false keeps the full output.
	 */
	public void setDisableBindings(boolean flag) {
		// true gives mode 258 (portType only), false the default 256.
		processingMode = flag ? MODE_TO_PORTTYPE : MODE_TO_SERVICE;
	}

	public void setInAttachments(boolean flag) {
		setInAttachment = flag;
	}

	public void setReuseTypes(boolean flag) {
		reuseTypes = flag;
	}

	// properties
	/**
	 * Output directory for generated files.
	 */
	public void setDir(String strDir) {
		destinationDir = strDir;
	}

	/**
	 * Path to the folder where input java interfaces are located
	 */
	public Path createClasspath() {
		// Each call replaces any earlier nested classpath with a new empty Path.
		path = new Path(project);
		return path;
	}

	/**
	 * Reference on path defined elsewhere.
	 */
	public void setClasspathRef(Reference ref) {
		// Wraps the reference in a Path so processWaspTool can append it or read it as a string.
		pathRef = new Path(project);
		pathRef.setRefid(ref);
	}
	
	public void setSoapBindingStyle(String bs) {
		// Matching ignores case. An unknown value fails when the attribute is set, not when the
		// task runs.
		if ("rpc".equalsIgnoreCase(bs)) {
			soapBindingStyle = Java2WSDL.BINDING_STYLE_RPC;
		} else if ("document".equalsIgnoreCase(bs)) {
			soapBindingStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
		} else if ("wrapped".equalsIgnoreCase(bs)) {
			soapBindingStyle = Java2WSDL.BINDING_STYLE_WRAPPED;
		} else {
			throw new BuildException("Unknown soap-binding-style: " + bs);
		}
	}

	public void setSoapEncodingStyle(String es) {
		if ("literal".equalsIgnoreCase(es)) {
			soapEncodingStyle = Java2WSDL.SOAP_USE_LITERAL;
		} else if ("encoded".equalsIgnoreCase(es)) {
			soapEncodingStyle = Java2WSDL.SOAP_USE_ENCODED;
		} else {
			throw new BuildException("Unknown soap-encoding-style: " + es);
		}
	}

	public void setAttachmentType(String bs) {
		if ("mime".equalsIgnoreCase(bs)) {
			// Maps the short names to content-type strings that are passed to the generator
			// unchanged.
			attachmentType = "multipart/related";
		} else if ("dime".equalsIgnoreCase(bs)) {
			attachmentType = "application/dime";
		} else {
			throw new BuildException("Unknown attachment type ('mime' or 'dime' required): " + bs);
		}
	}

	public void setIncludeClass(String strIncludedClasses) {
		includedClasses.addAll(parseList(strIncludedClasses));
	}

	public void addIncludeClass(NameElement ne) {
		includedc.add(ne);
	}

	public void setExcludeClass(String strExcludedClasses) {
		excludedClasses.addAll(parseList(strExcludedClasses));
	}

	public void addExcludeClass(NameElement ne) {
		excludedc.add(ne);
	}

	public void setExcludeMethod(String strExcludeMethod) {		
		excludedMethods.addAll(parseList(strExcludeMethod));
	}

	public void addExcludeMethod(NameElement ne) {
		excludedm.add(ne);
	}

	public void setIncludeMethod(String strIncludeMethod) {		
		includedMethods.addAll(parseList(strIncludeMethod));
	}

	public void addIncludeMethod(NameElement ne) {
		includedm.add(ne);
	}
	
	public void setDeploymentDescriptor(String deploymentDescriptorFile) {
		this.deploymentDescriptorFile = deploymentDescriptorFile;
	}
	
	public void setProcessing(String deploymentDescriptorProcessing) {
		this.deploymentDescriptorProcessing = deploymentDescriptorProcessing;
	}

	public void setSingledimArrays(boolean flag) {
		singledimArrays = flag;
	}

	public void setProtocol(String protocol) {
		// Matches substrings and ORs bits, so "soap11,httpget" sets two flags. Repeated calls add
		// to the flags, and text matching nothing adds none.
		if (protocol.indexOf("soap11") != -1) {
			soapProtocol |= Java2WSDL.PROTOCOL_SOAP11;
		}
		if (protocol.indexOf("soap12") != -1) {
			soapProtocol |= Java2WSDL.PROTOCOL_SOAP12;
		}
		if (protocol.indexOf("httpget") != -1) {
			soapProtocol |= Java2WSDL.PROTOCOL_HTTPGET;
		}
	}
	
	/**
	 * Force file overwrite.
	 */
	public void setForce(boolean flag) {
		force = flag;
	}

	/**
	 * Output messages describing the progress of the java2wsdl task.
	 */
	public void setVerbose(boolean flag) {
		verbose = flag;
	}
	
	public void setUseNillable(boolean flag) 
	{
		useNillable = valueOf(flag);
	}
	
	public void setWsiAttachments(boolean flag)
	{
		wsiAttachments = valueOf(flag);
	}
	
	public void setAlwaysUseSwaRef(boolean flag)
	{
		alwaysUseSwaRef = valueOf(flag);
	}
	
	/**
	 * Returns the shared Boolean constants rather than new objects.
	 */
	private static Boolean valueOf(boolean value) {
		return value?  Boolean.TRUE : Boolean.FALSE; 
	}
	
	// Cached class of this task, its class loader is the parent of the custom one
	static Class java2WSDLTaskClass;
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the caller needs no
	 * try block.
	 */
	static Class loadClassForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
