package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.java2schema.Java2SchemaOptions;
import com.garnetor.wasp.tools.java2schema.Java2SchemaTool;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Ant task that gathers attributes and nested elements and runs Java2SchemaTool with them; the
 * comma-separated attribute values and the nested elements are merged together only in
 * processWaspTool.
 */
public class Java2SchemaTask extends Template {
  private String destinationDir = ".";

  private Map packageNamespaceMap = UtilFactory.getMap();

  private Map inheritanceMap = UtilFactory.getMap();

  private Set extraTypes = UtilFactory.getSet();

  private Set referencedSchemas = UtilFactory.getSet();

  private Set insertedSchemas = UtilFactory.getSet();

  private boolean noJavaMappingExtension = false;

  private String outputFileName = "Schema_definition.wsdl";

  private Set includedClasses = UtilFactory.getSet();

  private Set excludedClasses = UtilFactory.getSet();

  private String classpath;

  private boolean generateWSDL = false;

  // 1 = literal, 0 = encoded
  private int soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;

  private Vector classNames = new Vector();

  private String deploymentDescriptorFile = null;

  private String deploymentDescriptorProcessing = null;

  private boolean singledimArrays = false;

  private boolean force = false;

  /**
   * Left null unless useNillable is set, so the tool can tell "not given" apart from an explicit
   * false.
   */
  private Boolean useNillable = null;

  private Vector extra = new Vector();

  private Vector packageNamespace = new Vector();

  private Vector inheritance = new Vector();

  private Vector include = new Vector();

  private Vector exclude = new Vector();

  private Vector inserteds = new Vector();

  private Vector referenceds = new Vector();

  private Path path = null;

  private Path pathRef = null;

  public void addReference(NameElement ce) {
    referenceds.add(ce);
  }

  /**
   * Set the references
   * 
   * @param strRefs The new references value
   */
  public void setReference(String strRefs) {
    // Attribute values are added to the set at once, while nested reference elements wait in
    // referenceds until processWaspTool, so both sources end up in the same set.
    referencedSchemas.addAll(parseList(strRefs));
  }

  /**
   * Add a new insert to the Java2Schema target
   * 
   * @param ce The feature to be added to the Insert attribute
   */
  public void addInsert(NameElement ce) {
    inserteds.add(ce);
  }

  /**
   * Set the inserts
   * 
   * @param strIns The new insert value
   */
  public void setInsert(String strIns) {
    insertedSchemas.addAll(parseList(strIns));
  }

  /**
   * Add an extra type element.
   * 
   * @param ne The feature to be added to the AddType attribute
   */
  public void addAddType(NameElement ne) {
    extra.add(ne);
  }

  /**
   * Add extra types. Use cslist of multiple types.
   * 
   * @param strAddTypes The new addType value
   */
  public void setAddType(String strAddTypes) {
    extraTypes.addAll(parseList(strAddTypes));
  }

  /**
   * Add package->namespace mappings
   * 
   * @param mapEl The feature to be added to the Package2TargetNamespace attribute
   */
  public void addPackage2TargetNamespace(MapElement mapEl) {
    packageNamespace.add(mapEl);
  }

  /**
   * Add package->namespace mappings
   * 
   * @param mapEl The feature to be added to the Package2TargetNamespace attribute
   */
  public void addPackage2TargetNs(MapElement mapEl) {
    // Short alias of addPackage2TargetNamespace; both feed the same list.
    packageNamespace.add(mapEl);
  }

  /**
   * Set package->namespace mapppings. Use cslist of multiple mappings.
   * 
   * @param strPackageMappings The new package2TargetNamespace value
   */
  public void setPackage2TargetNamespace(String strPackageMappings) {
    // Repeated attributes accumulate; a package that appears again overwrites its earlier
    // namespace in the map.
    packageNamespaceMap.putAll(parseMapping(strPackageMappings));
  }

  /**
   * Set package->namespace mapppings. Use cslist of multiple mappings.
   * 
   * @param strPackageMappings The new package2TargetNamespace value
   */
  public void setPackage2TargetNs(String strPackageMappings) {
    packageNamespaceMap.putAll(parseMapping(strPackageMappings));
  }

  /**
   * Adds a feature to the Inheritance attribute of the Java2Schema object
   * 
   * @param mapEl The feature to be added to the Inheritance attribute
   */
  public void addInheritance(MapElement mapEl) {
    inheritance.add(mapEl);
  }

  /**
   * Set class interface->extends mapppings. Use cslist of multiple mappings.
   * 
   * @param strInheritance The new inheritance value
   */
  public void setInheritance(String strInheritance) {
    inheritanceMap.putAll(parseMapping(strInheritance));
  }

  /**
   * Set destination directory of WSDL file.
   * 
   * @param strDir destination directory
   */
  public void setDir(String strDir) {
    this.destinationDir = strDir;
  }

  /**
   * Classppath used as custom classloader.
   * 
   * @return the classpath element
   */
  public Path createClasspath() {
    // Each nested classpath replaces the one before, so only the last nested element takes effect.
    path = new Path(project);
    return path;
  }

  /**
   * Reference to a classpath used by the custom classloader.
   * 
   * @param ref the classpath reference
   */
  public void setClasspathRef(Reference ref) {
    // A classpath reference given this way is appended to a nested classpath in
    // getCustomClassLoader.
    pathRef = new Path(project);
    pathRef.setRefid(ref);
  }

  /**
   * Should we use document-literal or rpc-encoded style of SOAP ? Default is document-literal.
   * 
   * @param es the style
   */
  public void setSoapEncodingStyle(String es) {
    if ("literal".equalsIgnoreCase(es)) {
      this.soapEncodingStyle = Java2Schema.SOAP_USE_LITERAL;
    } else if ("encoded".equalsIgnoreCase(es)) {
      this.soapEncodingStyle = Java2Schema.SOAP_USE_ENCODED;
    } else {
      // Matching is case-insensitive; any other value, including null, fails the build.
      throw new BuildException("Unknown soap-encoding-style: " + es);
    }
  }

  /**
   * Specifies name of file with generated schema. Default value is Schema_definition.wsdl.
   * 
   * @param name Name of output file
   */
  public void setOutputFileName(String name) {
    outputFileName = name;
  }

  /**
   * Add element class
   * 
   * @param ce Element class
   */
  public void addClass(NameElement ce) {
    classNames.add(ce);
  }

  /**
   * Add multiple class names. Use cslist.
   * 
   * @param strClasses multiple class names
   */
  public void setClass(String strClasses) {
    // classNames may hold both plain strings from this attribute and NameElement objects from
    // addClass until processWaspTool turns them all into strings.
    classNames.addAll(parseList(strClasses));
  }

  /**
   * Include the class.
   * 
   * @param strIncludedClasses included class
   */
  public void setIncludeClass(String strIncludedClasses) {
    includedClasses.addAll(parseList(strIncludedClasses));

  }

  /**
   * Include the class.
   * 
   * @param ne included class
   */
  public void addIncludeClass(NameElement ne) {
    include.add(ne);
  }

  /**
   * Exclude interfaces or classes which match pattern
   * 
   * @param strExcludedClasses excluded classes
   */
  public void setExcludeClass(String strExcludedClasses) {
    excludedClasses.addAll(parseList(strExcludedClasses));
  }

  /**
   * Exclude interfaces or classes which match pattern
   * 
   * @param ne excluded class
   */
  public void addExcludeClass(NameElement ne) {
    exclude.add(ne);
  }

  /**
   * Name of deployment descriptor file for use in processing.
   * 
   * @param deploymentDescriptorFile The new deployment descriptor
   */
  public void setDeploymentDescriptor(String deploymentDescriptorFile) {
    this.deploymentDescriptorFile = deploymentDescriptorFile;
  }

  /**
   * Deployment Descriptor processing.
   * 
   * @param deploymentDescriptorProcessing The new processing
   */
  public void setProcessing(String deploymentDescriptorProcessing) {
    this.deploymentDescriptorProcessing = deploymentDescriptorProcessing;
  }

  /**
   * Suppress the java mapping extension. Java mapping is for Java &lt; -&gt; XML binding.
   * 
   * @param flag Value true/false.
   */
  public void setNoJavaMappingExtension(boolean flag) {
    noJavaMappingExtension = flag;
  }

  /**
   * Single dimension arrays. I.e. complex multi-dim arrays translate to single dimension ones.
   * 
   * @param flag Value true/false.
   */
  public void setSingledimArrays(boolean flag) {
    singledimArrays = flag;
  }

  /**
   * Should the result be written in the WSDL format
   * 
   * @param flag true/false
   */
  public void setGenerateWSDL(boolean flag) {
    generateWSDL = flag;
  }

  /**
   * Force rewrite output file if exist.
   * 
   * @param flag Value true/false.
   */
  public void setForce(boolean flag) {
    force = flag;
  }

  /**
   * Force use of nillable, or no nillable
   * 
   * @param flag true/false
   */
  public void setUseNillable(boolean flag) {
    useNillable = flag ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Adapter handing the task's fields to the tool; it reads the live fields, so values changed in
   * processWaspTool before doMain are the ones it sees.
   */
  private class Java2SchemaOptionsAntTask implements Java2SchemaOptions {
    public String getDestinationDir() {
      return destinationDir;
    }

    public Map getPackageNamespaceMap() {
      return packageNamespaceMap;
    }

    public Map getInheritanceMap() {
      return inheritanceMap;
    }

    public boolean isJavaMappingExtension() {
      // The Ant attribute is negated, so the extension is on unless it is suppressed.
      return !noJavaMappingExtension;
    }

    public Set getExtraTypes() {
      return extraTypes;
    }

    public Set getReferencedSchemas() {
      return referencedSchemas;
    }

    public Set getInsertedSchemas() {
      return insertedSchemas;
    }

    public String getOutputFileName() {
      return outputFileName;
    }

    public Set getIncludedClasses() {
      return includedClasses;
    }

    public Set getExcludedClasses() {
      return excludedClasses;
    }

    public String getClasspath() {
      return classpath;
    }

    public int getSoapEncodingStyle() {
      return soapEncodingStyle;
    }

    public boolean isMultidimArrays() {
      // Multidimensional arrays are kept unless singledimArrays is set.
      return !singledimArrays;
    }

    public String getDeploymentDescriptor() {
      return deploymentDescriptorFile;
    }

    public String getProcessing() {
      return deploymentDescriptorProcessing;
    }

    public boolean isGenerateWSDL() {
      return generateWSDL;
    }

    public int getVerbose() {
      // The Ant task always passes -1 as the verbosity level.
      return -1;
    }

    public boolean isForce() {
      return force;
    }

    public Boolean getUseNillable() {
      return useNillable;
    }

    public String[] getClassNames() {
      // Correct only after processWaspTool has turned classNames into strings; any other element
      // type would make this array store fail.
      return (String[]) classNames.toArray(new String[classNames.size()]);
    }
  }

  void processWaspTool() throws BuildException {
    // Nested elements must be merged into the sets and maps before the options adapter is built
    // and doMain runs, or they would be ignored.
    nameElement2Set(extra, extraTypes);
    mapElement2Map(packageNamespace, packageNamespaceMap);
    mapElement2Map(inheritance, inheritanceMap);

    nameElement2Set(include, includedClasses);
    nameElement2Set(exclude, excludedClasses);
    nameElement2Set(referenceds, referencedSchemas);
    nameElement2Set(inserteds, insertedSchemas);

    // Replaces the mixed list of strings and NameElements with plain strings, as getClassNames
    // expects.
    classNames = new Vector(nameElements2Strings(classNames));

    // Also fills the classpath field that getClasspath reports, so this must run before the tool
    // is started.
    ClassLoader classLoader = getCustomClassLoader();

    Java2SchemaTool java2schemaTool = new Java2SchemaTool(new Java2SchemaOptionsAntTask());

    try {
      java2schemaTool.doMain(classLoader);
    } catch (DeploymentException e) {
      // Checked tool failures are wrapped so that Ant reports a failed build.
      throw new BuildException(e);
    } catch (FileExistsException e) {
      throw new BuildException(e);
    }
  }

  private ClassLoader getCustomClassLoader() {
    try {
      if (path != null) {
        if (pathRef != null) {
          // When both are given, the referenced path is added after the nested classpath.
          path.append(pathRef);
        }
        classpath = path.toString();
      } else if (pathRef != null) {
        classpath = pathRef.toString();
      }
      // With neither a classpath nor a reference, classpath stays null and the result depends on
      // how UtilFactory treats null.
      return UtilFactory.createURLClassLoader(Java2WSDLTask.class.getClassLoader(), classpath);
    } catch (MalformedURLException e) {
      throw new RuntimeException("ERROR: cannot create URLClassLoader : " + e.toString());
    }
  }
}
