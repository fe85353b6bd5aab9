/*
 * Ant task that configures a WSDL-to-Java compiler from its attributes and nested mapping
 * elements, then runs it. Ant calls the setters and add methods while reading the build file; they
 * only store values, apart from language checking and QName parsing. processWaspTool, run by
 * Template.execute between setting and restoring JVM properties, checks the inputs and creates the
 * compiler. It passes optional settings only when they were given, builds the three mapping maps,
 * loads the WSDL definition from the repository held by Context and runs the compiler.
 * Deployment-descriptor failures and any exception during loading or processing are rethrown as
 * BuildException.
 */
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
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Processing;

public class WSDL2JavaTask extends Template {

  /**
   * Values accepted by setOutputLanguage; the default, "java-async", is one of them.
   */
  String[] languages = {
    "java-async-server",
    "java-impl",
    "java-async",
    "javascript",
    "java"
  };

  // Common
  String fileName = null;
  /**
   * Used only when fileName is null; the WSDL file attribute takes precedence.
   */
  String strUrl = null;
  String outputDir = ".";
  String interfacePackage = null;
  String structurePackage = null;

  String language = "java-async";

  boolean generateJavaBeans = false;
  boolean literalAsDom = false;
  boolean generateInterfaces = false;

  /**
   * Port type and service are parsed into QNames by their setters through parseQName, while the
   * port stays a plain string.
   */
  QName generatedPortType = null;
  String generatedPort = null;
  QName generatedService = null;

  boolean strictSchema = false;

  Vector schema2JavaMapping = new Vector();
  Vector schema2JavaExceptionMapping = new Vector();
  Vector ns2PackageMapping = new Vector();

  String deploymentDescriptorFile = null;
  String deploymentDescriptorProcessing = null;

  String soapProtocol = null;

  boolean force = false;

  int verbosityLevel = 0;

  /**
   * Boolean wrappers rather than primitives, so null means the attribute was absent and the
   * compiler keeps its own default.
   */
  Boolean unwrap = null;

  String username = null;
  String password = null;
  
  String usemtom = null;

  Boolean mixedToDom = null;

  /**
   * Null unless setTargetJava was called, in which case it is passed to the compiler.
   */
  WSDL2Java.JavaVersion targetJava = null;

  void processWaspTool() throws BuildException {
    if (this.language == null) {
      throw new BuildException("The attribute language must be set!");
    }
    // At least one WSDL source is required; when both are given, fileName is used.
    if (this.fileName == null && this.strUrl == null) {
      throw new BuildException("The wsdl location must be set ( WsdlFile or WsdlURL attribute )");
    }

    new WSDL2JavaFactoryImpl();
    WSDL2Java compiler = WSDL2JavaFactoryImpl.newWSDL2Java();

    compiler.setOutputBackends(this.language);

    // Generated output is written under outputDir, which defaults to the current directory ".",
    // with the force flag passed through.
    FileCompilerIO fileCompilerIO = new CarefulFileCompilerIO(
        new File(this.outputDir), this.force);
    compiler.setCompilerIO(fileCompilerIO);

    if (this.interfacePackage != null) {
      compiler.setIfacesPackage(this.interfacePackage);
    }
    if (this.structurePackage != null) {
      compiler.setTypesPackage(this.structurePackage);
    }

    // structures unless java beans or interfaces are asked for
    int typesMode = WSDL2Java.MODE_TYPES_AS_STRUCTURES;
    // Interfaces are checked last, so when both flags are true the mode is
    // MODE_TYPES_AS_INTERFACES; with neither set, structures stay.
    typesMode = this.generateJavaBeans ? WSDL2Java.MODE_TYPES_AS_JAVABEANS : typesMode;
    typesMode = this.generateInterfaces ? WSDL2Java.MODE_TYPES_AS_INTERFACES : typesMode;
    compiler.setTypesGeneratingMode(typesMode);
    compiler.setGeneratingLiteralAsDOM(this.literalAsDom);

    WSDLRepository wsdlRepo = (WSDLRepository) Context.getInstance(WSDLRepository.class.getName());

    if (this.generatedPortType != null) {
      compiler.setGeneratedPortType(this.generatedPortType);
    }

    if (this.generatedPort != null) {
      compiler.setGeneratedPort(this.generatedPort);
    }

    if (this.generatedService != null) {
      compiler.setGeneratedService(this.generatedService);
    }

    // Inverted: strictSchema true turns off beautifying of output structures.
    compiler.setBeautifyingOutputStructures(!this.strictSchema);

    try {
      // The processing name is used only together with a descriptor file; it is ignored when no
      // file is set.
      if (this.deploymentDescriptorFile != null) {
        Processing pr = DDUtil.parseDDFile(this.deploymentDescriptorFile, this.deploymentDescriptorProcessing,
            "by Processing attribute");
        compiler.setDDProcessing(pr);
      }
    } catch (DeploymentException e) {
      throw new BuildException(e);
    }

    if (this.soapProtocol != null) {
      // Names are compared case-insensitively, so "SOAP12" works; an unknown name fails the build
      // before the WSDL is loaded.
      if ("soap11".equalsIgnoreCase(this.soapProtocol)) {
        compiler.setProtocol(WSDL2Java.PROTOCOL_SOAP11);
      } else if ("soap12".equalsIgnoreCase(this.soapProtocol)) {
        compiler.setProtocol(WSDL2Java.PROTOCOL_SOAP12);
      } else if ("httpget".equalsIgnoreCase(this.soapProtocol)) {
        compiler.setProtocol(WSDL2Java.PROTOCOL_HTTPGET);
      } else {
        throw new BuildException("Unsupported protocol name: " + this.soapProtocol);
      }
    }

    // set mapping for Schema2Java
    compiler.setSchema2JavaMapping(createMapFromElement(this.schema2JavaMapping));

    // Built like the type mapping: schema QNames map to Java exception class names.
    compiler.setSchema2JavaExceptionMapping(createMapFromElementException(this.schema2JavaExceptionMapping));

    // set namespace to package mapping
    compiler.setNamespace2PackageMapping(createNS2PackageMapFromElement(this.ns2PackageMapping));
    
    compiler.setVerbosityLevel(this.verbosityLevel);

    // Passed only when the unwrap attribute was set.
    if (unwrap != null) {
      compiler.setUnwrap(unwrap.booleanValue());
    }

    ((WSDL2JavaImpl)compiler).setUsername(username);
    ((WSDL2JavaImpl)compiler).setPassword(password);

    if (this.usemtom != null) {
      ((WSDL2JavaImpl)compiler).setUseMtom(this.usemtom);
    }
    
    if (mixedToDom != null) {
      compiler.setMapMixedToDom(mixedToDom.booleanValue());
    }

    if (targetJava != null) {
      compiler.setTargetJava(targetJava);
    }

    Definition wsdl = null;
    try {
      String inputURL;
      // A file path is converted to an external file: URL string, so the repository lookup and the
      // Endpoint both receive the same URL form.
      if (fileName != null) {
        inputURL = new File(fileName).toURL().toExternalForm();
      }
      else inputURL = strUrl;

      // Any exception here, from loading the definition through running the compiler, is wrapped
      // in a BuildException.
      wsdl = wsdlRepo.getDefinition(inputURL);
      compiler.setDefinition(wsdl);
      compiler.setEndpoint(new Endpoint(inputURL)); 
      compiler.process();
    }
    catch (Exception e) {
      throw new BuildException(e);
    }
  }


  /**
   * Every element must be a MapSchema2JavaType; keys are QNames parsed by Helper.parseQName from
   * the type attribute, values are Java class names, and a repeated type keeps its last class.
   */
  protected Map createMapFromElement(Vector vect) {
    Map map = new HashMap();
    for (int i = 0; i < vect.size(); i++) {
      Template.MapSchema2JavaType mapSchema2JavaType = (Template.MapSchema2JavaType) vect.elementAt(i);
      map.put(Helper.parseQName(mapSchema2JavaType.name), mapSchema2JavaType.mapTo);
    }
    return map;
  }

  protected Map createMapFromElementException(Vector vect) {
    // Capacity size*4/3 lets all entries fit under HashMap's default 0.75 load factor without
    // resizing, e.g. 3 elements give capacity 4 and a threshold of 3.
    Map map = new HashMap(vect.size() * 4 / 3);
    for (int i = 0, limit = vect.size(); i < limit; i++) {
      Template.MapSchema2JavaException cme = (Template.MapSchema2JavaException) vect.elementAt(i);
      map.put(Helper.parseQName(cme.name), cme.mapTo);
    }
    return map;
  }

  /*********************************************************************
    Setters for wsdl2java wrapper
    *********************************************************************/

  public void setOutputLanguage(String language) {
    // Membership is checked on the trimmed text, and an unsupported value fails the build while
    // Ant is setting attributes, before execute runs.
    if (!Arrays.asList(languages).contains(language.trim())) {
      throw new BuildException("Unsupported language : " + language);
    }
    this.language = language;
  }

  public void setWSDLFile(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Sets location of the input file with WSDL document
   *
   * @param strURL a URL
   */
  public void setWsdlURL(String strURL) {
    this.strUrl = strURL;
  }

  /**
   * The value is discarded and has no effect on generation.
   */
  public void setGenerateAllTypes(boolean genAllTypes) {
    // ignored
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
    // "{urn:svc}MyService" and "urn:svc:MyService" both give namespace "urn:svc" and local part
    // "MyService".
    this.generatedService = parseQName(generatedService);
  }

  public void setGeneratedPort(String generatedPort) {
    this.generatedPort = generatedPort;
  }

  public void setGeneratedPortType(String generatedPortType) {
    this.generatedPortType = parseQName(generatedPortType);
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

  /******************************************************************
    * Setters for mappings.
    *****************************************************************/

  public void addSchema2Java(Template.MapSchema2JavaType el) {
    // Ant calls each add method once per nested element; order is kept, so in the built map a
    // later duplicate key overrides an earlier one.
    this.schema2JavaMapping.add(el);
  }

  public void addSchema2JavaException(Template.MapSchema2JavaException el) {
    this.schema2JavaExceptionMapping.add(el);
  }

  public void addNamespace2Package(Template.MapNamespace2Package el) {
    this.ns2PackageMapping.add(el);
  }

  public void setVerbose(String level) {
    try {
      // On non-numeric text a message goes to standard error and the previous level, 0 by default,
      // is kept; the range 0..9 in the message is not enforced.
      this.verbosityLevel = Integer.parseInt(level);
    } catch (NumberFormatException e) {
      System.err.println("Verbosity level must be number 0..9! '" + level + "' is not a valid level!");
    }
  }

  public void setUnwrap(boolean f) {
    // Stored as a wrapper so processWaspTool can tell an explicit false from an absent attribute.
    this.unwrap = (f == true) ? Boolean.TRUE : Boolean.FALSE;
  }

  /******************************************************************
   * Setters for authentication
   **********************************************************************/

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /******************************************************************
   * Setters for use MTOM
   **********************************************************************/

  public void setUsemtom(String usemtom) {
    this.usemtom = usemtom;
  }

  public void setMixedToDom(boolean val) {
    this.mixedToDom = val == true ? Boolean.TRUE : Boolean.FALSE;
  }

  public void setTargetJava(String value) {
    // The text is looked up with WSDL2Java.JavaVersion.valueOf.
    this.targetJava = WSDL2Java.JavaVersion.valueOf(value);
  }

}
