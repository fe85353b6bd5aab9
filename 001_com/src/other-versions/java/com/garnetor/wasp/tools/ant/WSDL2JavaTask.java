package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactoryImpl;
import com.garnetor.wasp.tools.wsdl2java.WSDL2JavaImpl;
import com.garnetor.wasp.tools.wsdl2java.java.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.tools.ant.BuildException;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileCompilerIO;
import org.garnetor.wasp.tools.wsdl2java.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaFactory;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

/**
 * An ant task that generates java sources from WSDL.
 *
 * <p>
 *
 * <pre>
 *   &lt;wasp:wsdl2java
 *
 *   	      WSDLFile=&quot;file name&quot;
 *    	      The wsdl file to generate the java sources from.
 *
 *   	      [wsdlURL="WSDL URL"]
 *    	      The wsdl location as URL; used when WSDLFile is not set.
 *
 *   	      [generateJavaBeans="true|false"]
 *    	      Generate full java beans for structures?
 *
 *   	      [generateInterfaces="true|false"]
 *    	      Generate interfaces for structures?
 *
 *    	      [literalAsDom="true|false"]
 *    	      Generate literal elements as DOM?
 *
 *   	      [interfacePackage="interface package"]
 *    	      The package for all emited interfaces.
 *    	      default is null
 *
 *   	      [structurePackage="java struct beans package"]
 *    	      The package for all emited structs.
 *    	      default is null
 *
 *   	      [outputDirectory=&quot;output dir&quot;]
 *    	      Output directory containing java sources into.
 *    	      default is the current directory
 *
 *   	      [generatedService="wsdl:service to generate QName"]
 *    	      Define the service to generate.
 *
 *   	      [generatedPortType="wsdl:portType to generate QName"]
 *    	      Generates <em>wsdl:portType</em> specified
 *
 *   	      [generatedPort="wsdl:port to generate"]
 *    	      See generatedPortType attribute
 *
 *   	      [strictSchema="true or false"]
 *    	      Strictly generate types from the schemas?
 *    	      default false
 *
 *   	      [force="true or false"]
 *    	      Force the overwrite of generated classes
 *
 *   	      [verbose="verbosity level 0..9"]
 *    	      the verbosity level
 *
 *   	      [unwrap="true or false"]
 *    	      enables or disables unwrapping
 *
 *        [username="username for the host in question"]
 *        Username used in HTTP basic authentication 
 *
 *        [password="password for the user which is used for the host in question"]
 *        Password used in HTTP basic authentication 
 *
 *   	      [deploymentDescriptor="deployment descriptor file"]
 *
 *   	      [processing="processing name in the deployment descriptor"]
 *
 *   	      [protocol="soap11|soap12|httpget"]
 *    	      the protocol to generate for
 *
 *   	      [outputLanguage=&quot;java|java-impl|java-async-server|java-async|javascript&quot;]
 *    	      Specifies the output java backend
 *    	      default is java-async
 *
 *   	&gt;
 *   	  &lt;schema2Java type="schema QName" class="java class"/&gt;
 *   	  &lt;namespace2Package namespace="namespace URI" package="java package"/&gt;
 *   	&lt;/wasp:wsdl2java&gt;
 * </pre>
 *
 */
public class WSDL2JavaTask extends Template {
    /**
     * Allowed values for outputLanguage; the check is exact and case-sensitive.
     */
    String[] languages = { "java-async-server", "java-impl", "java-async", "javascript", "java" };;

    String fileName = null;

    String strUrl = null;

    /**
     * Relative to the JVM's working directory, not to the project base directory.
     */
    String outputDir = ".";

    String interfacePackage = null;

    String structurePackage = null;

    /**
     * Defaults to java-async, so the null check in processWaspTool matters only if
     * setOutputLanguage is given null, which fails earlier on trim.
     */
    String language = "java-async";

    boolean generateJavaBeans = false;

    boolean literalAsDom = false;

    boolean generateInterfaces = false;

    QName generatedPortType = null;

    String generatedPort = null;

    QName generatedService = null;

    boolean strictSchema = false;

    Vector schema2JavaMapping = new Vector();

    Vector ns2PackageMapping = new Vector();

    String deploymentDescriptorFile = null;

    String deploymentDescriptorProcessing = null;

    String soapProtocol = null;

    boolean force = false;

    int verbosityLevel = 0;

    /**
     * Null means the attribute was not given, so the compiler's own default is kept.
     */
    Boolean unwrap = null;

    String username = null;

    String password = null;

    void processWaspTool() throws BuildException {
        if (language == null) { throw new BuildException("The attribute language must be set!"); }
        if (fileName == null && strUrl == null) { throw new BuildException(
                "The wsdl location must be set ( WsdlFile or WsdlURL attribute )"); }

        // The instance is discarded; only the side effect of creating it is needed before the
        // static factory call below.
        new WSDL2JavaFactoryImpl();
        WSDL2Java compiler = WSDL2JavaFactory.newWSDL2Java();
        compiler.setOutputBackends(language);

        // Set/fix manually output dir
        FileCompilerIO fileCompilerIO = new CarefulFileCompilerIO(new File(outputDir), force);
        compiler.setCompilerIO(fileCompilerIO);
        if (interfacePackage != null) {
            compiler.setIfacesPackage(interfacePackage);
        }
        if (structurePackage != null) {
            compiler.setTypesPackage(structurePackage);
        }
        // types mode: 0 = default, 1 = interfaces, 2 = java beans
        int typesMode = 0;
        // When both flags are set, interfaces win: generateJavaBeans=true, generateInterfaces=true
        // gives mode 1.
        typesMode = generateJavaBeans ? 2 : typesMode;
        typesMode = generateInterfaces ? 1 : typesMode;
        compiler.setTypesGeneratingMode(typesMode);
        compiler.setGeneratingLiteralAsDOM(literalAsDom);
        WSDLRepository wsdlRepo = (WSDLRepository) Context
                .getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

        if (generatedPortType != null) {
            compiler.setGeneratedPortType(generatedPortType);
        }
        if (generatedPort != null) {
            compiler.setGeneratedPort(generatedPort);
        }
        if (generatedService != null) {
            compiler.setGeneratedService(generatedService);
        }
        // Output structures are beautified unless strictSchema is set.
        compiler.setBeautifyingOutputStructures(!strictSchema);
        try {
            if (deploymentDescriptorFile != null) {
                // A processing name is needed only with a descriptor; without a descriptor the
                // processing attribute is ignored.
                Processing pr = DDUtil.parseDDFile(deploymentDescriptorFile,
                        deploymentDescriptorProcessing, "by Processing attribute");
                compiler.setDDProcessing(pr);
            }
        } catch (DeploymentException e) {
            throw new BuildException(e);
        }

        // protocol: 0 = soap11, 1 = soap12, 2 = httpget
        if (soapProtocol != null) {
            // Protocol names are matched ignoring case; anything else fails the build before any
            // code is generated.
            if ("soap11".equalsIgnoreCase(soapProtocol)) {
                compiler.setProtocol(0);
            } else if ("soap12".equalsIgnoreCase(soapProtocol)) {
                compiler.setProtocol(1);
            } else if ("httpget".equalsIgnoreCase(soapProtocol)) {
                compiler.setProtocol(2);
            } else { throw new BuildException("Unsupported protocol name: " + soapProtocol); }
        }

        // Schema QNames here are parsed by Helper.parseQName, while generatedService and
        // generatedPortType use Template.parseQName.
        compiler.setSchema2JavaMapping(createMapFromElement(schema2JavaMapping));
        compiler.setNamespace2PackageMapping(createNS2PackageMapFromElement(ns2PackageMapping));
        compiler.setVerbosityLevel(verbosityLevel);
        if (unwrap != null) {
            compiler.setUnwrap(unwrap.booleanValue());
        }

        ((WSDL2JavaImpl) compiler).setUsername(username);
        ((WSDL2JavaImpl) compiler).setPassword(password);

        Definition wsdl = null;
        try {
            String inputURL = null;
            // WSDLFile takes priority over wsdlURL; the file path becomes a file: URL, which is
            // also used as the endpoint.
            if (fileName != null) {
                inputURL = new File(fileName).toURL().toExternalForm();
            } else {
                inputURL = strUrl;
            }
            wsdl = wsdlRepo.getDefinition(inputURL);
            compiler.setDefinition(wsdl);
            compiler.setEndpoint(new Endpoint(inputURL));
            compiler.process();
        } catch (Exception e) {
            throw new BuildException(e);
        }

    }

    protected Map createMapFromElement(Vector vect) {
        Map map = new HashMap();
        for (int i = 0; i < vect.size(); i++) {
            Template.MapSchema2JavaType mapSchema2JavaType = (Template.MapSchema2JavaType) vect
                    .elementAt(i);
            // Parse the QName
            QName qn = Helper.parseQName(mapSchema2JavaType.name);
            map.put(qn, mapSchema2JavaType.mapTo);
        }
        return map;
    }

    // Getter/setters, etc.

    public void setOutputLanguage(String language) {
        // The value is checked after trimming but stored untrimmed, so " java" passes here and is
        // passed on with its spaces.
        if (!Arrays.asList(languages).contains(language.trim()))
                throw new BuildException("Unsupported language : " + language);
        this.language = language;
    }

    public void setWSDLFile(String fileName) {
        this.fileName = fileName;
    }

    public void setWsdlURL(String strURL) {
        this.strUrl = strURL;
    }

    /**
     * Accepted so existing build files keep parsing; the value is ignored.
     */
    public void setGenerateAllTypes(boolean genAllTypes) {
    }

    public void setInterfacePackage(String interfacePackage) {
        this.interfacePackage = interfacePackage;
    }

    public void setStructurePackage(String structurePackage) {
        this.structurePackage = structurePackage;
    }

    public void setGenerateJavaBeans(boolean flag) {
        this.generateJavaBeans = flag;
    }

    public void setLiteralAsDom(boolean flag) {
        this.literalAsDom = flag;
    }

    public void setGenerateInterfaces(boolean flag) {
        this.generateInterfaces = flag;
    }

    public void setOutputDirectory(String outputDir) {
        this.outputDir = outputDir;
    }

    public void setGeneratedService(String generatedService) {
        // A value without '{' or ':' becomes a QName with no namespace.
        this.generatedService = Template.parseQName(generatedService);
    }

    public void setGeneratedPort(String generatedPort) {
        this.generatedPort = generatedPort;
    }

    public void setGeneratedPortType(String generatedPortType) {
        this.generatedPortType = Template.parseQName(generatedPortType);
    }

    public void setStrictSchema(boolean schema) {
        this.strictSchema = schema;
    }

    public void setDeploymentDescriptor(String deploymentDescriptorFile) {
        this.deploymentDescriptorFile = deploymentDescriptorFile;
    }

    public void setProcessing(String deploymentDescriptorProcessing) {
        this.deploymentDescriptorProcessing = deploymentDescriptorProcessing;
    }

    public void setProtocol(String protocol) {
        this.soapProtocol = protocol;
    }

    public void setForce(boolean flag) {
        this.force = flag;
    }

    public void addSchema2Java(MapSchema2JavaType el) {
        this.schema2JavaMapping.add(el);
    }

    public void addNamespace2Package(MapNamespace2Package el) {
        this.ns2PackageMapping.add(el);
    }

    /**
     * A non-numeric level is only reported; the previous level, 0 by default, is kept and the
     * build goes on. The 0..9 range is not checked.
     */
    public void setVerbose(String level) {
        try {
            verbosityLevel = Integer.parseInt(level);
        } catch (NumberFormatException e) {
            System.err
                    .println("Verbosity level must be number 0..9! '" + level + "' is not a valid level!");
        }
    }

    public void setUnwrap(boolean f) {
        unwrap = f ? Boolean.TRUE : Boolean.FALSE;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
