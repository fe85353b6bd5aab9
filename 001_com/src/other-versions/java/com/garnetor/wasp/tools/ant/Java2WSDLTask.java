/*
 * Ant task that generates WSDL from Java classes by configuring a Java2WSDL generator and running
 * it over classes loaded from a user classpath. Attribute setters parse their strings at once into
 * the final maps and sets, while nested elements are queued in Vectors. processWaspTool merges
 * those Vectors into the same maps and sets, builds per-class service definitions, resolves the
 * classpath and loads the listed classes and extra types. It then pushes every option into the
 * generator and calls process last. Ant must finish calling setters and adders before
 * processWaspTool runs, because that method reads all of this shared state once.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.common.util.DDUtil;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.java2wsdl.Java2WSDLImpl;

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
 * Ant task that generates WSDL definitions from Java classes.
 */
public class Java2WSDLTask extends Template {

    /**
     * Processing-mode codes passed to setMode; the mode starts as MODE_TO_SERVICE and only
     * setDisableBindings switches it.
     */
    private static final int MODE_TO_SERVICE = 0x100;
    private static final int MODE_TO_BINDING = 0x101;
    private static final int MODE_TO_PORTTYPE = 0x102;

    private String destinationDir;

    /**
     * Filled with Class objects in processWaspTool, one per name in classNames and in the same
     * order.
     */
    private List classList = UtilFactory.getList();

    private Map packageNamespaceMap = UtilFactory.getMap();
    private Map serviceMap = UtilFactory.getMap();
    private Map namespaceFileNameMap = UtilFactory.getMap();
    private Map class2ServiceMap = UtilFactory.getMap();
    private Set multipartMethods = UtilFactory.getSet();
    private Set onewayMethods = UtilFactory.getSet();
    private Map inheritanceMap = UtilFactory.getMap();
    private Set referencedSchemas = UtilFactory.getSet();
    private Set insertedSchemas = UtilFactory.getSet();

    private boolean javaMappingExtension = true;
    private Set extraTypes = UtilFactory.getSet();

    /**
     * Defaults to generating the full service; disableBindings="true" lowers it to port types
     * only.
     */
    private int processingMode = MODE_TO_SERVICE;

    private boolean reuseTypes = false;
    private boolean singledimArrays = false;
    private Set includedClasses = UtilFactory.getSet();
    private Set excludedClasses = UtilFactory.getSet();
    private Set includedMethods = UtilFactory.getSet();
    private Set excludedMethods = UtilFactory.getSet();


    /****
     * Ant specific members
     ***/

    private String classpath = null;
    /**
     * Holds a mix of NameElement objects from nested class elements and plain strings from the
     * class attribute, until processWaspTool converts them all to strings.
     */
    private Vector classNames = new Vector();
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
     * Bit mask built up by setProtocol; 0 means no protocol keyword matched, so the generator
     * keeps its own default.
     */
    private int soapProtocol = 0;
    private String attachmentType = null;
    /**
     * -1 in this field and the next means the attribute was not given, so the matching generator
     * setter is skipped.
     */
    private int soapBindingStyle = -1;
    private int soapEncodingStyle = -1;

    private boolean setInAttachment = false;


    private String deploymentDescriptorFile = null;
    private String deploymentDescriptorProcessing = null;

    private boolean force = false;
    private boolean verbose = false;
    /**
     * Boxed so that null can mean the attribute was never set, leaving the generator's default
     * alone.
     */
    private Boolean useNillable = null;


    /**
     * Builds a new loader on each call, with the loader that loaded this task as parent and the
     * resolved classpath string as its search path. A malformed classpath entry surfaces as an
     * unchecked RuntimeException rather than a BuildException.
     */
    public ClassLoader getCustomClassLoader() {
        try {
            return UtilFactory.createURLClassLoader(Java2WSDLTask.class.getClassLoader(), classpath);
        } catch (MalformedURLException e) {
            throw new RuntimeException("ERROR: cannot create URLClassLoader : " + e.toString());
        }
    }


    void processWaspTool() throws BuildException {

        // The output directory is the only required attribute; the check runs before any class
        // loading or generator setup.
        if (destinationDir == null)
            throw new BuildException("dir attribute must be specified!");

        // map definitions
        mapElement2Map(packageNamespace, packageNamespaceMap);
        // Nested namespace2Definition and namespace2File elements share one Vector, so both end up
        // in namespaceFileNameMap.
        mapElement2Map(namespaceFileName, namespaceFileNameMap);



        // Each nested class2Endpoint element replaces any earlier definition for that class,
        // including one made by the class2Endpoint attribute. It becomes a new definition whose
        // service name and endpoint URI both take the element's target value.
        for (int i = 0; i < services.size(); i++) {
            MapElement me = (MapElement) services.get(i);
            Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
            serviceDef.wsdlServiceName = serviceDef.endpointURI = me.mapTo;
            serviceMap.remove(me.name);
            serviceMap.put(me.name, serviceDef);
        }

        String clsName = null;
        String serviceName = null;
        mapElement2Map(class2Service, class2ServiceMap);
        // The class-to-service-name map holds the class2ServiceName attribute and element
        // entries. An existing service definition keeps its endpoint URI and gets only a new
        // service name.
        Iterator it = class2ServiceMap.keySet().iterator();
        // Runs after the endpoint loop, so a class2ServiceName entry overrides the service name
        // that loop copied from the endpoint value. For example, endpoint "/calc" then service
        // name "CalcService" leaves endpoint "/calc" with name "CalcService".
        while (it.hasNext()) {
            clsName = (String) it.next();
            serviceName = (String) class2ServiceMap.get(clsName);
            Java2WSDL.ServiceDefinition serviceDef = (Java2WSDL.ServiceDefinition) serviceMap.get(clsName);
            if (serviceDef == null)
                serviceDef = new Java2WSDL.ServiceDefinition();
            serviceDef.wsdlServiceName = serviceName;
            serviceMap.put(clsName, serviceDef);
        }

        mapElement2Map(inheritance, inheritanceMap);
        // map sets
        classNames = (Vector) nameElements2Strings(classNames);
        // extraTypes first holds NameElements and strings from addAddType and setAddType. Here it
        // becomes a set of class-name strings, and further down a set of Class objects.
        extraTypes = UtilFactory.getSet(nameElements2Strings(extraTypes));
        // Each nested-element Vector is merged into the set that the matching attribute setter
        // already filled, so attribute and element values combine.
        nameElement2Set(multipart, multipartMethods);
        nameElement2Set(oneway, onewayMethods);
        nameElement2Set(includedc, includedClasses);
        nameElement2Set(excludedc, excludedClasses);
        nameElement2Set(includedm, includedMethods);
        nameElement2Set(excludedm, excludedMethods);
        nameElement2Set(referenceds, referencedSchemas);
        nameElement2Set(inserteds, insertedSchemas);


        // create classpath for our task
        if (path != null) {
            if (pathRef != null) {
                path.append(pathRef);
            }
            classpath = path.toString();
        } else if (pathRef != null) {
            classpath = pathRef.toString();
        }

        // load classes to be processed
        ClassLoader classLoader = getCustomClassLoader();
        for (int i = 0; i < classNames.size(); i++) {
            try {
                classList.add(classLoader.loadClass((String) classNames.get(i)));
            } catch (Exception e) {
                throw new BuildException("ERROR: Loading class '" + classNames.get(i) + "': " + e.toString());
            }
        }
        // and load xtra types
        if (extraTypes.size() > 0) {
            // The set of names is moved aside and extraTypes is refilled with the loaded Class
            // objects, so its element type changes here. A failure is reported as a
            // RuntimeException.
            Set tempExtraTypes = extraTypes;
            extraTypes = UtilFactory.getSet();
            String className = null;
            for (Iterator extraIter = tempExtraTypes.iterator(); extraIter.hasNext();) {
                try {
                    className = (String) extraIter.next();
                    extraTypes.add(classLoader.loadClass(className));
                } catch (Exception e) {
                    throw new RuntimeException("ERROR: Loading class '" + className + "' : " + e.toString());
                }
            }//for
        }//if

        // run tool
        Java2WSDL java2WSDL = Java2WSDLFactory.newJava2WSDL();
        // Generated files are written under destinationDir, and the force flag is passed through
        // to the file writer.
        CompilerIO compilerIO = new CarefulFileCompilerIO(new File(destinationDir), force);

        Class[] classArray = (Class[]) classList.toArray(new Class[0]);

        java2WSDL.setPackageMapping(packageNamespaceMap);
        java2WSDL.setMappingSchemas(referencedSchemas, insertedSchemas);
        java2WSDL.setNamespaceMapping(namespaceFileNameMap);
        java2WSDL.setServiceMapping(serviceMap);
        java2WSDL.setMultipartMethods(multipartMethods);
        java2WSDL.setOneWayMethods(onewayMethods);
        // Inheritance mapping and extra types are passed only when non-empty, so otherwise the
        // generator's own defaults stay in place.
        if (inheritanceMap.size() > 0) java2WSDL.setInheritanceMapping(inheritanceMap);
        if (extraTypes.size() > 0) java2WSDL.setExtraTypes(extraTypes);
        java2WSDL.setJavaMappingExtension(javaMappingExtension);

        java2WSDL.setMode(processingMode);
        java2WSDL.setReusingTypes(reuseTypes);
        // Protocol, binding style, encoding style, attachment type, classpath and nillable
        // handling are applied only when their attribute was given. Each uses its own "unset"
        // marker: 0, -1 or null.
        if (soapProtocol != 0) java2WSDL.setProtocol(soapProtocol);
        // Class and method filters are added into the generator's own sets through its getters,
        // not handed over as new sets.
        java2WSDL.getIncludedClasses().addAll(includedClasses);
        java2WSDL.getExcludedClasses().addAll(excludedClasses);
        java2WSDL.getIncludedMethods().addAll(includedMethods);
        java2WSDL.getExcludedMethods().addAll(excludedMethods);

        // attachments mapping mode codes
        if (setInAttachment) {
            java2WSDL.setAttachmentsMappingMode(289);
        } else {
            java2WSDL.setAttachmentsMappingMode(288);
        }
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

        // Multidimensional arrays stay enabled unless singledimArrays="true".
        java2WSDL.setMultidimArrays(!singledimArrays);

        try {
            if (deploymentDescriptorFile != null) {
                // The descriptor is parsed with the chosen Processing name. The result is set
                // through a cast to Java2WSDLImpl, which fails with a ClassCastException if the
                // factory returns another implementation. A DeploymentException from parsing is
                // rethrown as a BuildException.
                org.ixretia.wasp.dd.Processing pr = DDUtil.parseDDFile(deploymentDescriptorFile,
                        deploymentDescriptorProcessing, "by Processing attribute");
                ((Java2WSDLImpl) java2WSDL).setDDProcessing(pr);
            }
        } catch (DeploymentException e) {
            throw new BuildException(e);
        }
        
        if (useNillable != null){
            java2WSDL.setUseNillable(useNillable);
        }
        
        // Runs only after every option above has been applied, since the generator reads its
        // configuration when processing starts.
        java2WSDL.process(classArray);
    }


    /*
    * ANT NOTATION PROCESSING
    */

    /**
     * For Ant notation
     */
    public void addClass(NameElement ce) {
        this.classNames.add(ce);
    }

    /**
     * The parsed class names are appended to the same Vector as nested class elements, so the
     * attribute and elements can be combined.
     */
    public void setClass(String strClasses) {
        classNames.addAll(Template.parseList(strClasses));
    }

    /**
     * For Ant notation
     */
    public void addReference(NameElement ce) {
        this.referenceds.add(ce);
    }

    /**
     * Unlike the nested reference element, this attribute writes straight into the final set
     * without going through the Vector.
     */
    public void setReference(String strRefs) {
        referencedSchemas.addAll(Template.parseList(strRefs));
    }

    /**
     * For Ant notation
     */
    public void addInsert(NameElement ce) {
        this.inserteds.add(ce);
    }

    public void setInsert(String strIns) {
        insertedSchemas.addAll(Template.parseList(strIns));
    }

    /**
     * For Ant notation
     */
    public void addAddType(NameElement ne) {
        // The NameElement goes straight into extraTypes itself; processWaspTool converts it to a
        // name later.
        this.extraTypes.add(ne);
    }

    public void setAddType(String strAddTypes) {
        extraTypes.addAll(Template.parseList(strAddTypes));
    }

    /**
     * For Ant notation
     */
    public void addPackage2TargetNamespace(MapPackage2NamespaceElement mapEl) {
        this.packageNamespace.add(mapEl);
    }

    /**
     * For Ant notation
     */
    public void addPackage2TargetNs(MapPackage2NamespaceElement mapEl) {
        // Alias of package2TargetNamespace; both element names feed the same Vector.
        this.packageNamespace.add(mapEl);
    }

    public void setPackage2TargetNamespace(String strPackageMappings) {
        packageNamespaceMap.putAll(Template.parseMapping(strPackageMappings));
    }

    public void setPackage2TargetNs(String strPackageMappings) {
        // Alias of package2TargetNamespace; both attributes merge into packageNamespaceMap.
        packageNamespaceMap.putAll(Template.parseMapping(strPackageMappings));
    }

    public void addClass2ServiceName(MapClass2ServiceNameElement el) {
        this.class2Service.add(el);
    }

    public void setClass2ServiceName(String mappings) {
        class2ServiceMap.putAll(Template.parseMapping(mappings));
    }

    /**
     * For Ant notation
     */
    public void setNamespace2Definition(String strNamespaceMappings) {
        namespaceFileNameMap.putAll(Template.parseMapping(strNamespaceMappings));
    }

    public void setNamespace2File(String strNamespaceMappings) {
        namespaceFileNameMap.putAll(Template.parseMapping(strNamespaceMappings));
    }

    /**
     * For Ant notation
     */
    public void addNamespace2Definition(MapMapElement mapEl) {
        this.namespaceFileName.add(mapEl);
    }

    /**
     * For Ant notation
     */
    public void addNamespace2File(MapNamespace2FileElement mapEl) {
        this.namespaceFileName.add(mapEl);
    }

    /**
     * For Ant notation
     */
    public void addClass2Endpoint(Template.ClassMapElement mapEl) {
        this.services.add(mapEl);
    }

    /**
     * Each class gets a definition with only its endpoint URI set, and entries for the same class
     * replace earlier ones. A later class2ServiceName entry adds the service name, while a nested
     * class2Endpoint element for that class replaces the definition outright.
     */
    public void setClass2Endpoint(String strServiceMappings) {
        Map tmpMap = Template.parseMapping(strServiceMappings);
        Map newMap = new HashMap();
        Set keySet = tmpMap.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String strKey = (String) iterator.next();
            String value = (String) tmpMap.get(strKey);
            Java2WSDL.ServiceDefinition serviceDef = new Java2WSDL.ServiceDefinition();
            serviceDef.endpointURI = value;
            newMap.put(strKey, serviceDef);
        }//while
        serviceMap.putAll(newMap);
    }

    /**
     * For Ant notation
     */
    public void addAttachment(NameElement ne) {
        this.multipart.add(ne);
    }

    public void setAttachment(String strAttachment) {
        // Uses the comma-list parser, while the other list attributes use parseList.
        multipartMethods.addAll(Template.parseCommaList(strAttachment));
    }

    /**
     * For Ant notation
     */
    public void addOneWayMethod(NameElement ne) {
        this.oneway.add(ne);
    }

    public void setOneWayMethod(String strOneWayMethods) {
        onewayMethods.addAll(Template.parseList(strOneWayMethods));
    }

    /**
     * For Ant notation
     */
    public void addInheritance(InheritMapElement mapEl) {
        this.inheritance.add(mapEl);
    }

    public void setInheritance(String strInheritance) {
        inheritanceMap.putAll(Template.parseMapping(strInheritance));
    }

    /**
     * General setups
     */

    public void setJavaMappingExtension(boolean flag) {
        javaMappingExtension = flag;
    }

    /**
     * Only true has an effect; false leaves the mode as it is.
     */
    public void setDisableBindings(boolean flag) {
        if (flag)
            processingMode = MODE_TO_PORTTYPE;
    }

    public void setInAttachments(boolean flag) {
        setInAttachment = flag;
    }

    public void setReuseTypes(boolean flag) {
        reuseTypes = flag;
    }

    public void setDir(String strDir) {
        destinationDir = strDir;
    }


    /** ANT specific methods */

    public Path createClasspath() {
        // Each call replaces the previous Path, so only the last nested classpath element is used.
        path = new Path(project);
        return path;
    }

    public void setClasspathRef(Reference ref) {
        // The reference is wrapped in its own Path, so processWaspTool can append it to a nested
        // classpath or convert it to a string.
        pathRef = new Path(project);
        pathRef.setRefid(ref);
    }

    /**
     * The match ignores case, so "RPC" and "rpc" both give code 272. Any other value, including
     * null, fails the build at once.
     */
    public void setSoapBindingStyle(String bs) {
        if ("rpc".equalsIgnoreCase(bs)) soapBindingStyle = 272;
        else if ("document".equalsIgnoreCase(bs)) soapBindingStyle = 273;
        else if ("wrapped".equalsIgnoreCase(bs)) soapBindingStyle = 274;
        else throw new BuildException("Unknown soap-binding-style: " + bs);
    }

    public void setSoapEncodingStyle(String es) {
        // Matching ignores case; literal maps to 1 and encoded to 0, and anything else fails the
        // build.
        if ("literal".equalsIgnoreCase(es)) soapEncodingStyle = 1;
        else if ("encoded".equalsIgnoreCase(es)) soapEncodingStyle = 0;
        else throw new BuildException("Unknown soap-encoding-style: " + es);
    }

    public void setAttachmentType(String bs) {
        // The short names are turned into MIME content types, and anything else fails the build.
        if ("mime".equalsIgnoreCase(bs))
            attachmentType = "multipart/related";
        else if ("dime".equalsIgnoreCase(bs))
            attachmentType = "application/dime";
        else
            throw new BuildException("Unknown attachment type ('mime' or 'dime' required): " + bs);
    }

    public void setIncludeClass(String strIncludedClasses) {
        includedClasses.addAll(Template.parseList(strIncludedClasses));
    }

    public void addIncludeClass(NameElement ne) {
        includedc.add(ne);
    }

    public void setExcludeClass(String strExcludedClasses) {
        excludedClasses.addAll(Template.parseList(strExcludedClasses));
    }

    public void addExcludeClass(NameElement ne) {
        excludedc.add(ne);
    }

    public void setExcludeMethod(String strExcludeMethod) {
        excludedMethods.addAll(Template.parseList(strExcludeMethod));
    }

    public void addExcludeMethod(NameElement ne) {
        excludedm.add(ne);
    }

    public void setIncludeMethod(String strIncludeMethod) {
        includedMethods.addAll(Template.parseList(strIncludeMethod));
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
        this.singledimArrays = flag;
    }

    public void setProtocol(String protocol) {
        // Matching is by substring and the bits accumulate with OR. So "soap11,soap12" gives
        // 0x131|0x132 = 0x133, and adding "httpget" gives 0x137. A value with none of the keywords
        // leaves the mask unchanged.
        if (protocol.indexOf("soap11") != -1) soapProtocol |= 0x131;
        if (protocol.indexOf("soap12") != -1) soapProtocol |= 0x132;
        if (protocol.indexOf("httpget") != -1) soapProtocol |= 0x134;
    }

    public void setForce(boolean flag) {
        force = flag;
    }//setForce

    public void setVerbose(boolean flag) {
        verbose = flag;
    }

    public void setUseNillable(boolean flag) {
        // Stores a non-null Boolean so processWaspTool can tell that the attribute was set, even
        // when it is false.
        useNillable  = (flag) ? Boolean.TRUE : Boolean.FALSE;        
    }        
}
