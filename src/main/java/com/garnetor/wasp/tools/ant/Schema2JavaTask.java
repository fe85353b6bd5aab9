/*
 * Runs the Schema2Java generator as an Ant task, producing Java classes from XML Schema documents.
 * Schema locations come from the xmlSchemaURL attribute and from nested xmlSchema elements, kept
 * together in one list. processWaspTool requires at least one location and parses the optional
 * deployment descriptor first. It then configures one generator from the stored flags and mapping
 * elements and hands it all locations in insertion order.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.wsdl2java.java.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.schema2java.Schema2Java;
import org.garnetor.wasp.tools.schema2java.Schema2JavaException;
import org.garnetor.wasp.tools.schema2java.Schema2JavaFactory;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * The <code>Schema2JavaTask</code> class allows to execute Schema2Java tool as
 * an ANT task. It is used to generate Java classes from XML Schema documents..
 */

public class Schema2JavaTask extends Template {

	/**
	 * Passed unchanged to the generator as its verbosity level.
	 */
	private int verbose = 0;

	/**
	 * Defaults to the current directory when no outputDirectory attribute is given.
	 */
	private String outputDirectory = ".";

	private String structurePackage = null;

	private boolean generateJavaBeans = false;

	private boolean generateInterfaces = false;

	private String deploymentDescriptor = null;

	private String processing = null;

	private boolean strictSchema = false;

	private boolean force = false;
  /**
   * null means not set, and the generator is then left at its own default.
   */
  private Boolean mixedToDom = null;

	Vector schema2JavaMapping = new Vector();

	Vector ns2PackageMapping = new Vector();

	private String outputBackends = null;

	/**
	 * Holds String entries from the attribute and XmlSchema entries from nested elements.
	 */
	private List schemaURLs = new ArrayList();

	void processWaspTool() throws BuildException {

		// An empty list stops the build before any descriptor parsing or generation.
		if (schemaURLs.size() == 0) {
			throw new BuildException("One or more XML Schema files must be specified.");
		}
		Processing ddProcessing = null;
		try {
			if (deploymentDescriptor != null) {
				// A descriptor parse failure is rethrown as a BuildException.
				ddProcessing = DDUtil.parseDDFile(deploymentDescriptor, processing, "by Processing attribute");
			}
		} catch (DeploymentException e) {
			throw new BuildException(e);
		}
			Schema2Java schema2Java = Schema2JavaFactory.newInstance();
			schema2Java.setVerbosityLevel(verbose);
			schema2Java.setCompilerIO(new CarefulFileCompilerIO(new File(outputDirectory), force));
			schema2Java.setTypesPackage(structurePackage);
			// JavaBeans take priority over interfaces, and with neither flag set, structures are
			// generated.
			if (generateJavaBeans) {
				schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_JAVABEANS);
			} else if (generateInterfaces) {
				schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_INTERFACES);
			} else {
				schema2Java.setTypesGeneratingMode(Schema2Java.MODE_TYPES_AS_STRUCTURES);
			}
			schema2Java.setDDProcessing(ddProcessing);
			// Output beautifying is on unless strictSchema is true.
			schema2Java.setBeautifyingOutputStructures(!strictSchema);
			schema2Java.setSchema2JavaMapping(createMapFromElement(schema2JavaMapping));
			schema2Java.setNamespace2PackageMapping(createNS2PackageMapFromElement(ns2PackageMapping));
			if (mixedToDom != null) schema2Java.setMapMixedToDom(mixedToDom.booleanValue());
			if (outputBackends != null) {
				schema2Java.setOutputBackends(outputBackends);
			}
			String[] urls = new String[schemaURLs.size()];
			for ( int i = 0; i < urls.length; i++ ) {
				// Each entry is read by its runtime type, either a plain String or the url of a
				// nested element. Each resolved location is printed to standard error.
				if (schemaURLs.get(i) instanceof String) {
					urls[i] = (String) schemaURLs.get(i);
				} else {
					urls[i] = ((XmlSchema) schemaURLs.get(i)).url;
				}
				System.err.println(urls[i]);
			}
			try {
				schema2Java.process(urls);
			} catch ( Schema2JavaException e ) {
				throw new BuildException(e);
			}

	}

/**
 * Converts a Vector of MapSchema2JavaType elements to a Map of
 * schema QName to Java type.
 */
protected Map createMapFromElement(Vector vect) {
	Map map = new HashMap();
	for (int i =0; i< vect.size(); i++) {
		MapSchema2JavaType mapSchema2JavaType = (MapSchema2JavaType) vect.elementAt(i);
		map.put(Helper.parseQName(mapSchema2JavaType.name), mapSchema2JavaType.mapTo);
	}
	return map;
}

	public void setVerbose(int verbose) {
		this.verbose = verbose;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setStructurePackage(String structurePackage) {
		this.structurePackage = structurePackage;
	}

	public void setGenerateJavaBeans(boolean generateJavaBeans) {
		this.generateJavaBeans = generateJavaBeans;
	}

	public void setGenerateInterfaces(boolean generateInterfaces) {
		this.generateInterfaces = generateInterfaces;
	}

	public void setDeploymentDescriptor(String deploymentDescriptor) {
		this.deploymentDescriptor = deploymentDescriptor;
	}

	public void setProcessing(String ddProcessing) {
		this.processing = ddProcessing;
	}

	public void setStrictSchema(boolean strictSchema) {
		this.strictSchema = strictSchema;
	}

	/**
	 * Each use appends to the same list as addXmlSchema, keeping insertion order.
	 */
	public void setXmlSchemaURL(String xmlSchemaURL) {
		schemaURLs.add(xmlSchemaURL);
	}

	public void addXmlSchema(XmlSchema xmlSchema) {
		schemaURLs.add(xmlSchema);
	}

 	public void addSchema2Java(MapSchema2JavaType el) {
 		schema2JavaMapping.add(el);
	}

 	public void addNamespace2Package(MapNamespace2Package el) {
 		ns2PackageMapping.add(el);
 	}
 	
 	public void setOutputLanguage(String language) {
 		outputBackends = language;
 	}
 	
 	public void setMixedToDom(boolean val){
 		mixedToDom = val ? Boolean.TRUE : Boolean.FALSE;
 	}

	/**
	 * Nested element that carries one schema location in its url field.
	 */
	public static class XmlSchema extends Task {
	    public String url = null;
    
			public void setUrl(String url) {
				this.url = url;
			}
	}
}
