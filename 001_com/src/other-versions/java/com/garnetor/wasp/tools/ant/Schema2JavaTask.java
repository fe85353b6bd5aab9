/*
 * Ant task that turns XML Schema documents into Java types using a Schema2Java generator. Schema
 * locations come from the xmlSchemaURL attribute as strings or from nested xmlSchema elements.
 * Type and namespace mapping elements are collected in Vectors. processWaspTool checks that at
 * least one schema was given and optionally parses a deployment descriptor. It then configures the
 * generator from the collected options and processes all schema URLs in one call.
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

public class Schema2JavaTask extends Template {

    private int verbose = 0;
    /**
     * Defaults to the current working directory when no output directory is set.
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
     * The nested mapping elements are kept here until processWaspTool turns them into maps.
     */
    Vector schema2JavaMapping = new Vector();
    Vector ns2PackageMapping = new Vector();
        // /vectors of MapSchema2JavaType, MapNamespace2Package

    private String outputBackends = null;
    /**
     * Mixes String entries from the attribute with XmlSchema objects from nested elements, in the
     * order Ant supplied them.
     */
    private List schemaURLs = new ArrayList();

    void processWaspTool() throws BuildException {

        if (schemaURLs.size() == 0)
            throw new BuildException("One or more XML Schema files must be specified.");

        // Stays null when no deployment descriptor is given, and is still passed to the generator
        // as null.
        Processing ddProcessing = null;
        try {
            if (deploymentDescriptor != null) {
                ddProcessing = DDUtil.parseDDFile(deploymentDescriptor, processing,
                        "by Processing attribute");
            }
        } catch (DeploymentException e) {
            throw new BuildException(e);
        }

        Schema2Java schema2Java = Schema2JavaFactory.newInstance();
        schema2Java.setVerbosityLevel(verbose);
        schema2Java.setCompilerIO(new CarefulFileCompilerIO(new File(outputDirectory), force));
        schema2Java.setTypesPackage(structurePackage);
        // types generating mode: 2 = java beans, 1 = interfaces, 0 = default
        if (generateJavaBeans) {
            // Java beans take precedence when both generateJavaBeans and generateInterfaces are
            // true.
            schema2Java.setTypesGeneratingMode(2);
        } else if (generateInterfaces) {
            schema2Java.setTypesGeneratingMode(1);
        } else {
            schema2Java.setTypesGeneratingMode(0);
        }
        schema2Java.setDDProcessing(ddProcessing);
        // strictSchema="true" turns off the generator's output-structure beautifying.
        schema2Java.setBeautifyingOutputStructures(!strictSchema);
        schema2Java.setSchema2JavaMapping(createMapFromElement(schema2JavaMapping));
        schema2Java.setNamespace2PackageMapping(createNS2PackageMapFromElement(ns2PackageMapping));
        if (outputBackends != null)
            schema2Java.setOutputBackends(outputBackends);
        String[] urls = new String[schemaURLs.size()];
        for (int i = 0; i < urls.length; i++) {
            // String entries are used as they are, and XmlSchema entries give their url field. A
            // nested element without a url attribute therefore yields a null entry.
            if (schemaURLs.get(i) instanceof String) {
                urls[i] = (String) schemaURLs.get(i);
            } else {
                urls[i] = ((XmlSchema) schemaURLs.get(i)).url;
            }
            // Every resolved URL is echoed to standard error before processing starts.
            System.err.println(urls[i]);
        }
        try {
            schema2Java.process(urls);
        } catch (Schema2JavaException e) {
            // Generator failures are rethrown as a BuildException so Ant reports them as build
            // errors.
            throw new BuildException(e);
        }
    }

    /**
     * Keys are QNames parsed from each element's name and values are its target type. If two
     * elements parse to the same QName, the later one wins.
     */
    protected Map createMapFromElement(Vector vect) {
        Map map = new HashMap();
        for (int i = 0; i < vect.size(); i++) {
            MapSchema2JavaType mapSchema2JavaType = (MapSchema2JavaType) vect.elementAt(i);
            map.put(Helper.parseQName(((MapElement) mapSchema2JavaType).name), ((MapElement) mapSchema2JavaType).mapTo);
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
     * Each use adds one more URL, so attribute and nested xmlSchema entries end up in the same
     * list.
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

    /**
     * Nested element that only carries a schema location; processWaspTool reads its url field
     * directly.
     */
    public static class XmlSchema extends Task {
        public String url = null;

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
