package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.java2wsdl.Java2WSDLImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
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
 * Convert Java classes to WSDL and XML Schema.
 */
public class Java2WSDLTask extends Template {

  private static final int MODE_TO_SERVICE	= 256;
  private static final int MODE_TO_BINDING	= 257;
  private static final int MODE_TO_PORTTYPE	= 258;

  private String					destinationDir;
  private java.util.List	     		classList		    = UtilFactory.getList();
  private java.util.Map	            packageNamespaceMap = UtilFactory.getMap();
  private java.util.Map	            serviceMap		    = UtilFactory.getMap();
  private java.util.Map	            namespaceFileNameMap= UtilFactory.getMap();
  private java.util.Map	            class2ServiceMap	= UtilFactory.getMap();

  private java.util.Set		        multipartMethods	= UtilFactory.getSet();
  private java.util.Set		        onewayMethods	    = UtilFactory.getSet();
  private java.util.Map		        inheritanceMap		= UtilFactory.getMap();


  private java.util.Set             referencedSchemas   = UtilFactory.getSet();
  private java.util.Set             insertedSchemas     = UtilFactory.getSet();

  private boolean                   javaMappingExtension = true;
  private java.util.Set             extraTypes          = UtilFactory.getSet();

  private int                       processingMode      = MODE_TO_SERVICE;
  private boolean                   reuseTypes          = false;
  private boolean                   singledimArrays     = false;

  private java.util.Set             includedClasses     = UtilFactory.getSet();
  private java.util.Set             excludedClasses     = UtilFactory.getSet();
  private java.util.Set             includedMethods     = UtilFactory.getSet();
  private java.util.Set             excludedMethods     = UtilFactory.getSet();

  private String			        classpath           = null;

  private Vector classNames               = new Vector();
  private Vector packageNamespace         = new Vector();
  private Vector namespaceFileName        = new Vector();
  private Vector services                 = new Vector();
  private Vector inheritance              = new Vector();
  private Vector multipart                = new Vector();
  private Vector oneway                   = new Vector();
  private Vector includedc                = new Vector();
  private Vector includedm                = new Vector();
  private Vector excludedc                = new Vector();
  private Vector excludedm                = new Vector();
  private Vector inserteds                = new Vector();
  private Vector referenceds              = new Vector();
  private Vector class2Service            = new Vector();

  private Path pathRef                    = null;
  private Path path                       = null;

  private int soapProtocol                = 0;

  private String attachmentType           = null;
  private int soapBindingStyle            = -1;
  private int soapEncodingStyle           = -1;

  private boolean setInAttachment           = false;

  private String deploymentDescriptorFile         = null;
  private String deploymentDescriptorProcessing   = null;

  private boolean force                     = false;
  private boolean verbose                   = false;
  private Boolean useNillable  = null;

  public ClassLoader getCustomClassLoader() {
    try {
      // The loader's parent is the loader of this task class, so classes on the task's own
      // classpath stay visible. A MalformedURLException from the classpath string becomes an
      // unchecked exception.
      return UtilFactory.createURLClassLoader((java2WSDLTaskClass == null ? (java2WSDLTaskClass = classForName("com.garnetor.wasp.tools.ant.Java2WSDLTask")) : java2WSDLTaskClass).getClassLoader(), classpath);
    } catch ( MalformedURLException e ){
      throw new RuntimeException(  "ERROR: cannot create URLClassLoader : "+e.toString() );
    }
  }

  void processWaspTool() throws BuildException {
    // Precondition: the output directory must be set before any mapping or class loading starts.
    if (destinationDir == null) {
      throw new BuildException("dir attribute must be specified!");
    }

    mapElement2Map(packageNamespace, packageNamespaceMap);
    mapElement2Map(namespaceFileName, namespaceFileNameMap);
    // Each nested endpoint element yields a definition whose endpoint URI and WSDL service name
    // are both the mapped value. Removing the key first makes this entry replace one set by the
    // class2Endpoint attribute for the same class.
    for( int i = 0; i < services.size(); i++ ) {
      Template.MapElement me = (Template.MapElement)services.get(i);
      Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
      serviceDef.endpointURI = serviceDef.wsdlServiceName = me.mapTo;
      serviceMap.remove(me.name);
      serviceMap.put(me.name, serviceDef);
    }
    //map class to service name
    String clsName    = null;
    String serviceName = null;
    //map elements
    mapElement2Map(class2Service, class2ServiceMap);
    // At this point the map holds the class2ServiceName attribute and element mappings. An existing
    // definition keeps its endpoint URI and only gets its service name replaced; a class without
    // one gets a definition with just the service name.
    Iterator it = class2ServiceMap.keySet().iterator();
    while( it.hasNext() ) {
      clsName = (String)it.next();
      serviceName = (String)class2ServiceMap.get(clsName);
      Java2WSDL.ServiceDefinition serviceDef = (Java2WSDL.ServiceDefinition) serviceMap.get(clsName);
      if( serviceDef == null) {
        serviceDef = new Java2WSDL.ServiceDefinition();
      }
      serviceDef.wsdlServiceName = serviceName;
      serviceMap.put(clsName, serviceDef);
    }

    mapElement2Map(inheritance, inheritanceMap);
    // Make strings out of name elements
    classNames      = (Vector) nameElements2Strings(classNames);
    extraTypes      = UtilFactory.getSet( nameElements2Strings(extraTypes) );

    // Add the names of name elements to the sets
    nameElement2Set(multipart, multipartMethods);
    nameElement2Set(oneway, onewayMethods);
    nameElement2Set(includedc, includedClasses);
    nameElement2Set(excludedc, excludedClasses);
    nameElement2Set(includedm, includedMethods);
    nameElement2Set(excludedm, excludedMethods);
    nameElement2Set(referenceds, referencedSchemas);
    nameElement2Set(inserteds, insertedSchemas);
    // The nested classpath and the classpath reference are merged, nested entries first. With
    // neither given, classpath stays null and no classpath is passed to the generator.
    if (path != null) {
        if (pathRef != null) path.append(pathRef);
        classpath = path.toString();
    } else if (pathRef != null) {
        classpath = pathRef.toString();
    }

    // Classes are loaded from the merged classpath, so they need not be on the task's own
    // classpath.
    final ClassLoader classLoader = getCustomClassLoader();

    // Loading stops at the first class that cannot be loaded, and the build fails with that class
    // name. classList keeps the order of classNames.
    for( int i=0; i<classNames.size(); i++ ) {
      try {
        classList.add(classLoader.loadClass((String)classNames.get(i)));
      } catch( Exception e ) {
        throw new BuildException( "ERROR: Loading class '"+classNames.get(i)+"': "+e.toString() );
      }
    }

    // Before this block extraTypes holds class names; afterwards it holds Class objects loaded
    // through the same loader. An empty set is left as it is.
    if( extraTypes.size() > 0 ) {
      final Set tempExtraTypes = extraTypes;
      extraTypes = UtilFactory.getSet();
      String className = null;
      Iterator extraIter = tempExtraTypes.iterator();
      while (extraIter.hasNext()) {
        try {
          className = (String)extraIter.next();
          extraTypes.add(classLoader.loadClass(className));
        } catch( Exception e ) {
          throw new RuntimeException( "ERROR: Loading class '"+className+"' : "+e.toString() );
        }
      }
    }

    final Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
    CompilerIO compilerIO = new CarefulFileCompilerIO( new File(destinationDir), force );

    // The Class array keeps the declaration order of the classes.
    Class[] classArray = (Class[])classList.toArray( new Class[0] );

    java2WSDL.setPackageMapping( packageNamespaceMap );
    java2WSDL.setMappingSchemas(referencedSchemas, insertedSchemas);
    java2WSDL.setNamespaceMapping( namespaceFileNameMap );
    java2WSDL.setServiceMapping( serviceMap );
    java2WSDL.setMultipartMethods( multipartMethods );
    java2WSDL.setOneWayMethods( onewayMethods );

    // The inheritance mapping and extra types are passed only when non-empty, so the generator
    // keeps its own defaults otherwise.
    if( inheritanceMap.size() > 0 ) java2WSDL.setInheritanceMapping( inheritanceMap );
    if( extraTypes.size() > 0 ) java2WSDL.setExtraTypes( extraTypes );

    java2WSDL.setJavaMappingExtension( javaMappingExtension );

    java2WSDL.setMode( processingMode );

    java2WSDL.setReusingTypes( reuseTypes );

    // Zero means no protocol attribute was given.
    if (soapProtocol != 0) java2WSDL.setProtocol ( soapProtocol );

    java2WSDL.getIncludedClasses().addAll(includedClasses);
    java2WSDL.getExcludedClasses().addAll(excludedClasses);
    java2WSDL.getIncludedMethods().addAll(includedMethods);
    java2WSDL.getExcludedMethods().addAll(excludedMethods);
    // Which of the two mode values is passed depends only on the inAttachments flag.
    if( setInAttachment ) {
      java2WSDL.setAttachmentsMappingMode(289);
    } else {
      java2WSDL.setAttachmentsMappingMode(288);
    }

    java2WSDL.setVerbose(verbose);
    java2WSDL.setCompilerIO(compilerIO);

    if (classpath != null) {
      java2WSDL.setClasspath(classpath);
    }

    // -1 means the attribute was not given; setSoapBindingStyle never stores -1.
    if (soapBindingStyle != -1) { // Not set
      java2WSDL.setBindingStyle(soapBindingStyle);
    }

    // -1 means the attribute was not given; only 0 and 1 are ever stored.
    if (soapEncodingStyle != -1) {
      java2WSDL.setSOAPEncoding(soapEncodingStyle);
    }

    if (attachmentType != null) {
      java2WSDL.setAttachmentType(attachmentType);
    }

    // The singledimArrays attribute is the inverse of the generator's multidimensional array
    // setting, so it defaults to multidimensional arrays.
    java2WSDL.setMultidimArrays(!singledimArrays);

    try {
      // The descriptor is parsed only when a file is given; the processing id may be null. The
      // cast requires the factory to return a Java2WSDLImpl and throws ClassCastException
      // otherwise.
      if (deploymentDescriptorFile != null) {
        Processing pr = DDUtil.parseDDFile(deploymentDescriptorFile, deploymentDescriptorProcessing, "by Processing attribute");
        ((Java2WSDLImpl) java2WSDL).setDDProcessing(pr);
    }
    } catch (DeploymentException e) {
      throw new BuildException(e);
    }

    // Null means the attribute was not given, so the generator's own default is kept.
    if ( useNillable != null ) {
        java2WSDL.setUseNillable( useNillable.booleanValue() );
    }

    // Generation runs only after every setting above is applied; output goes through compilerIO
    // into destinationDir, honouring the force flag.
    java2WSDL.process( classArray );
  }


  /**
  * Adds a class name element; the classes are used to generate WSDL.
  * @param ce class element
  */
  public void addClass( final NameElement ce ) {
    classNames.add(ce);
  }

  /**
   * Names from the attribute and from nested elements collect in the same vector; duplicates are
   * not removed.
   */
  public void setClass( final String strClasses ) { classNames.addAll( parseList(strClasses) ); }

  /**
  * Add a schema reference to WSDL file to the list.
  * @param ce element
  */
  public void addReference( NameElement ce ) {
    referenceds.add(ce);
  }
  public void setReference( String strRefs ) { referencedSchemas.addAll( parseList(strRefs) ); }

  /**
  * Add a schema to be embedded in WSDL types part.
  * @param ce element
  */
  public void addInsert( NameElement ce ) {
    inserteds.add(ce);
  }
  public void setInsert( String strIns ) { insertedSchemas.addAll( parseList(strIns) ); }

  /**
  * Add class name under 'add-type'.
  * @param ne element
  */
  public void addAddType( NameElement ne ) {
    extraTypes.add(ne);
  }
  public void setAddType( String strAddTypes ) { extraTypes.addAll( parseList(strAddTypes) ); }

  /**
  * Add package to namespace mapping by 'element'.
  * @param mapEl element
  */
  public void addPackage2TargetNamespace( MapPackage2NamespaceElement mapEl ) {
    packageNamespace.add(mapEl);
  }
  /**
  * Add package to namespace mapping by 'element'.
  * @param mapEl element
  */
  public void addPackage2TargetNs( MapPackage2NamespaceElement mapEl ) {
    packageNamespace.add(mapEl);
  }
  /**
  * Add package to namespace mapping by attribute.
  * @param strPackageMappings string
  */
  public void setPackage2TargetNamespace( String strPackageMappings ) {
    packageNamespaceMap.putAll(parseMapping(strPackageMappings));
  }
  /**
  * Add package to namespace mapping by attribute.
  * @param strPackageMappings string
  */
  public void setPackage2TargetNs( String strPackageMappings ) {
    packageNamespaceMap.putAll(parseMapping(strPackageMappings));
  }

  /**
  * Add class to service mapping by 'element'.
  * @param el element
  */
  public void addClass2ServiceName( MapClass2ServiceNameElement el ){
      class2Service.add(el);
  }

  /**
  * Add class to service mapping by attribute.
  * @param mappings string
  */
  public void setClass2ServiceName(String mappings){
      class2ServiceMap.putAll(parseMapping(mappings));
  }


  /**
  * Add namespace to WSDL mapping by attribute.
  * @param strNamespaceMappings string
  */
  public void setNamespace2Definition( String strNamespaceMappings ) {
    namespaceFileNameMap.putAll(parseMapping(strNamespaceMappings));
  }
  /**
  * Add namespace to WSDL mapping by attribute.
  * @param strNamespaceMappings string
  */
  public void setNamespace2File( String strNamespaceMappings ) {
    namespaceFileNameMap.putAll(parseMapping(strNamespaceMappings));
  }
  /**
  * Add namespace to WSDL mapping by 'element'.
  * @param mapEl element
  */
  public void addNamespace2Definition( MapMapElement mapEl ) {
    namespaceFileName.add(mapEl);
  }
  /**
  * Add namespace to WSDL mapping by 'element'.
  * @param mapEl element
  */
  public void addNamespace2File( MapNamespace2FileElement mapEl ) {
    namespaceFileName.add(mapEl);
  }
  /**
  * Map a class to an endpoint by 'element'.
  * @param mapEl element
  */
  public void addClass2Endpoint( ClassMapElement mapEl ) {
    services.add(mapEl);
  }
  /**
   * Map a class to an endpoint by attribute.
   * @param strServiceMappings string
   */
  public void setClass2Endpoint(String strServiceMappings) {
    // Attribute mappings set only the endpoint URI, not a service name. A later call for the same
    // class replaces the earlier definition.
    Map tmpMap = parseMapping(strServiceMappings);

    Map newMap = new HashMap();
    Set keySet = tmpMap.keySet();
    Iterator iterator = keySet.iterator();
    while(iterator.hasNext()){
      String strKey = (String) iterator.next();
      String value = (String) tmpMap.get(strKey);
      Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
      serviceDef.endpointURI = value;
      newMap.put(strKey,serviceDef);
    }
    serviceMap.putAll(newMap);
  }

  /**
  * Add a multipart method name into list.
  * @param ne element
  */
  public void addAttachment( NameElement ne ) {
    multipart.add(ne);
  }
  /**
   * Unlike the other list attributes, this one is split with parseCommaList.
   */
  public void setAttachment( String strAttachment ) { multipartMethods.addAll( parseCommaList(strAttachment) ); }

  /**
  * Add a method name into list.
  * @param ne element
  */
  public void addOneWayMethod( NameElement ne ) {
    oneway.add(ne);
  }
  public void setOneWayMethod( String strOneWayMethods ) { onewayMethods.addAll( parseList(strOneWayMethods) ); }

  /**
  * Add inheritance mapping by 'element'.
  * @param mapEl element
  */
  public void addInheritance( InheritMapElement mapEl ) {
    inheritance.add(mapEl);
  }
  /**
  * Add inheritance mapping by attribute.
  * @param strInheritance string
  */
  public void setInheritance( String strInheritance ) {
    inheritanceMap.putAll(parseMapping(strInheritance));
  }

  public void setJavaMappingExtension( boolean flag ) {
    javaMappingExtension = flag;
  }

  public void setDisableBindings( boolean flag ) {
    processingMode = flag ? MODE_TO_PORTTYPE : MODE_TO_SERVICE;
  }

  public void setInAttachments( boolean flag ) {
    setInAttachment = flag;
  }

  public void setReuseTypes( boolean flag ) {
    reuseTypes = flag;
  }

  public void setDir( String strDir ) { destinationDir = strDir; }

  public Path createClasspath() {
      path = new Path(project);
      return path;
  }

  public void setClasspathRef(Reference ref) {
        pathRef = new Path(project);
        pathRef.setRefid(ref);
  }

  /**
   * Matching is case-insensitive; any other value fails the build at once.
   */
  public void setSoapBindingStyle( String bs) {
     if ("rpc".equalsIgnoreCase( bs) ) {
         this.soapBindingStyle = 272;
     } else if ("document".equalsIgnoreCase(bs) ) {
         this.soapBindingStyle = 273;
     } else if ("wrapped".equalsIgnoreCase(bs) ) {
         this.soapBindingStyle = 274;
     } else {
       throw new BuildException("Unknown soap-encoding-style: " + bs );
     }
  }

  /**
   * Matching is case-insensitive; any other value fails the build.
   */
  public void setSoapEncodingStyle( String es) {
      if ("literal".equalsIgnoreCase(es) ) {
          this.soapEncodingStyle = 1;
      } else if ("encoded".equalsIgnoreCase( es ) ) {
          this.soapEncodingStyle = 0;
      } else {
        throw new BuildException("Unknown soap-encoding-style: " + es );
      }
  }

  /**
   * The short names are stored as MIME content types, e.g. "dime" becomes "application/dime".
   */
  public void setAttachmentType( String bs ) {
    if ( "mime".equalsIgnoreCase(bs)) {
      this.attachmentType = "multipart/related";
    } else if ("dime".equalsIgnoreCase(bs)) {
      this.attachmentType = "application/dime";
    } else {
      throw new BuildException("Unknown attachment type ('mime' or 'dime' required): " + bs);
    }
  }

  /**
   * Set a comma separated list of classes to include.
   *
   * @param strIncludedClasses   a comma separated list of classes to include.
   */
  public void setIncludeClass(String strIncludedClasses) {
    includedClasses.addAll(parseList(strIncludedClasses));
  }

  /**
   * Add a new name of class to include
   *
   * @param ne   a new name of class to include
   */
  public void addIncludeClass(NameElement ne) {
    includedc.add(ne);
  }

  /**
   * Set a comma separated list of classes to exclude.
   *
   * @param strExcludedClasses  a comma separated list of classes to exclude.
   */
  public void setExcludeClass(String strExcludedClasses) {
    excludedClasses.addAll(parseList(strExcludedClasses));
  }

  /**
   * Add a new name of class to exclude
   *
   * @param ne   a new name of class to exclude
   */
  public void addExcludeClass(NameElement ne) {
    excludedc.add(ne);
  }

 /**
  * Set a comma separated list of methods to exclude.
  *
  * @param strExcludeMethod a comma separated list of methods to exclude.
  */
  public void setExcludeMethod(String strExcludeMethod) {
    excludedMethods.addAll(parseList(strExcludeMethod));
  }

  /**
   * Add a new name of method to exclude.
   *
   * @param ne   a new name of method to exclude
   */
  public void addExcludeMethod(NameElement ne) {
    excludedm.add(ne);
  }

  /**
   * Set a comma separated list of methods to include.
   *
   * @param strIncludeMethod   a comma separated list of methods to include.
   */
  public void setIncludeMethod(String strIncludeMethod) {
    includedMethods.addAll(parseList(strIncludeMethod));
  }

  /**
   * Add a new name of method to include
   *
   * @param ne   a new name of method to include
   */
  public void addIncludeMethod(NameElement ne) {
    includedm.add(ne);
  }

  /**
   * Path to the deployment descriptor file that contains configuration
   * of Java2WSDL.
   *
   * @param deploymentDescriptorFile
   */
  public void setDeploymentDescriptor(String deploymentDescriptorFile) {
    this.deploymentDescriptorFile = deploymentDescriptorFile;
  }

  /**
   * Id of processing from the deployment descriptor file.
   *
   * @param deploymentDescriptorProcessing
   */
  public void setProcessing(String deploymentDescriptorProcessing) {
    this.deploymentDescriptorProcessing = deploymentDescriptorProcessing;
  }


  public void setSingledimArrays(boolean flag) {
    singledimArrays = flag;
  }

  public void setProtocol(String protocol) {
   // Matching is by substring, so one value such as "soap11,soap12" sets several bits. Repeated
   // calls OR into the value and never clear bits.
   if (protocol.indexOf("soap11") != -1) this.soapProtocol |= 0x131;
   if (protocol.indexOf("soap12") != -1) this.soapProtocol |= 0x132;
   if (protocol.indexOf("httpget") != -1) this.soapProtocol |= 0x134;
  }

  public void setForce(boolean flag) {
    this.force = flag;
  }

  public void setVerbose(boolean flag) {
    this.verbose = flag;
  }

    /**
     * Kept as a Boolean so that "not set" (null) differs from false.
     */
    public void setUseNillable(boolean flag){
        useNillable = flag ? Boolean.TRUE : Boolean.FALSE;
    }


    static Class java2WSDLTaskClass; /*synthetic*/
    /**
     * A missing class is rethrown as NoClassDefFoundError, keeping the original message.
     */
    static Class classForName(String className)  /*synthetic*/
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
// end Java2WSDLTask
