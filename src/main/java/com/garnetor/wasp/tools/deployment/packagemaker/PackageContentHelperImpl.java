/*
 * Assembles a deployable package content (class resources, generated WSDL definitions and a
 * deployment descriptor) from one or more service descriptions. The many preparePackageContent
 * overloads only fill in defaults and funnel into the nine-argument variant. Defaults include the
 * service name taken from the simple class name, a package name in the default namespace, and
 * styles, protocol and attachment type from DefaultValuesHelper. That variant reuses or creates
 * the descriptor, reads the services already declared in it, generates WSDLs, updates the
 * descriptor, and finally adds definitions and classes to the content. The ServiceInfoHolder
 * objects in the input map are mutated on the way: WSDL generation stores the definition, WSDL
 * service name and URI on them, and updateDD and addDefsToContent then read those values, so
 * generation must run first.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ClassResourceContentItemImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.DefinitionContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageContentFactoryImpl;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.ExtensiblePart;
import org.ixretia.wasp.dd.ImplementablePart;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageContentHelperImpl implements PackageContentHelper {
    private static final String INSTANCE_POSTFIX = "_inst" ;
    private static final String PROCESSING_POSTFIX = "_processing" ;
    private static final String WSDL_EXTENSION = ".wsdl" ;
    private static final String DEF_PACK_TNS = "http://my.org";
    private static final String DEF_VERSION = "1.0";
    private static final String DEF_PACK_NAME = "MyPackage";
    /**
     * Lazily created shared instance returned by create(); the constructor is private, so this is
     * the only way callers obtain the helper.
     */
    private static PackageContentHelper instance ;
    /**
     * One namespace-aware, non-validating parser factory whose builder is created once in the
     * static block and reused by addNewServiceToDD to create the DOM documents for validation
     * elements.
     */
    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private static DocumentBuilder documentBuilder;
    private static final String VALIDATION_NS = "http://ixretia.com/wasp/package/validation/1.0";
    private static final String VALIDATION_EL_NAME = "validation";

    static {
        // Both settings must be applied before newDocumentBuilder, because a builder takes its
        // configuration from the factory at creation time.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setValidating(false);
        try{
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }catch (ParserConfigurationException e){
            // Wrapping in an unchecked exception makes class initialization fail, so no instance
            // can ever run with a null documentBuilder.
            throw new RuntimeWrappedException(e);
        }
    }


    /**
     * Carries a loaded service class together with its generator settings; loadServiceClasses
     * builds these and generateWSDLs consumes them in list order. A value of -1 for the styles, 0
     * for protocol or null for attachment type means the DefaultValuesHelper default is used
     * instead.
     */
    static class Java2WSDLPropertiesHolder{
        Class clazz;
        int bidStyle;
        int encStyle;
        int protocol;
        String attachmentType ;

        public Java2WSDLPropertiesHolder(Class clazz, int bidStyle, int encStyle,int protocol,String attachmentType) {
            this.clazz = clazz;
            this.bidStyle = bidStyle;
            this.encStyle = encStyle;
            this.protocol = protocol;
            this.attachmentType = attachmentType ;
        }
    }
    private PackageContentHelperImpl(){};

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static PackageContentHelper create(){
        if (instance == null){
            instance = new PackageContentHelperImpl();
        }
        return instance ;
    }
    
    /**
     * Wraps one service description in a map keyed by its service name. When the holder has no
     * name, the simple class name is used, e.g. "com.acme.Calc" gives "Calc", and a name without a
     * dot is used unchanged. A null package name becomes a QName with the default namespace and
     * that service name as local part.
     */
    public PackageContent preparePackageContent(ServiceInfoHolder serviceInfo,ClassLoader loader,QName packageName) throws PackageContentException{
        HashMap hm = new HashMap();
        String serviceName = serviceInfo.getServiceName() ;
        if (serviceName == null) {
            serviceName = serviceInfo.getServiceClass() ;
            if ( serviceName.lastIndexOf(".") > -1)
                serviceName = serviceName.substring(serviceName.lastIndexOf(".") + 1);
        }
        hm.put(serviceName,serviceInfo);
        if (packageName == null ){
            QName def_packageName = new QName(DEF_PACK_TNS,serviceName);
            return preparePackageContent(hm,loader,def_packageName);
        }else
            return preparePackageContent(hm,loader,packageName);
    }

    /**
     * Starts from an empty package content, so no deployment descriptor exists yet and the main
     * variant will create one.
     */
    public PackageContent preparePackageContent(Map serviceInfos, ClassLoader loader,QName packageName)throws PackageContentException {
        PackageContent pcont =PackageContentFactoryImpl.instance().create();
        return preparePackageContent(pcont,serviceInfos,loader,packageName);
    }

    /**
     * The single class is both the only class resource and the service class; with no URI the
     * endpoint later defaults to the simple class name.
     */
    public PackageContent preparePackageContent(String className, ClassLoader loader) throws PackageContentException {
        return preparePackageContent(new String[]{className},className,null,loader);
    }

    public PackageContent preparePackageContent(String className,String uri, ClassLoader loader) throws PackageContentException {
        return preparePackageContent(new String[]{className},className,uri, loader);
    }

    public PackageContent preparePackageContent(String className,String uri, ClassLoader loader,int bidStyle, int encStyle) throws PackageContentException {
        return preparePackageContent(new String[]{className},className,uri, loader,bidStyle,encStyle);
    }

    public PackageContent preparePackageContent(String[] classNames,String serviceClassName, ClassLoader loader) throws PackageContentException {
        return preparePackageContent(classNames,serviceClassName,null,loader);
    }

    public PackageContent preparePackageContent(String[] classNames, String serviceClassName,String uri,  ClassLoader loader) throws PackageContentException {
        // Binding and encoding styles are taken from DefaultValuesHelper at call time, not fixed
        // in this class.
        return preparePackageContent(classNames,serviceClassName,uri, loader, DefaultValuesHelper.getInstance().getDefaultBindingStyle(),
                                    DefaultValuesHelper.getInstance().getDefaultEncodingStyle());
    }

    /**
     * Derives the package name from the service class, e.g. "a.b.Echo" gives local part "Echo" in
     * the default namespace, then delegates.
     */
    public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader, int bidStyle, int encStyle) throws PackageContentException {

        if (serviceClassName == null)
            throw new PackageContentException("ServiceClassName is null.");
        String serviceName = serviceClassName ;

        if (serviceName.lastIndexOf(".") > -1)
            serviceName = serviceName.substring(serviceName.lastIndexOf(".") + 1);
        QName packageName = new QName(DEF_PACK_TNS,serviceName);
        return preparePackageContent(classNames,serviceClassName,uri,loader,packageName,bidStyle,encStyle);
    }

    public PackageContent preparePackageContent(String className, String uri, ClassLoader loader, QName packageName) throws PackageContentException {
        return preparePackageContent(new String[]{className},className,uri,loader,packageName);
    }

    public PackageContent preparePackageContent(String[] classNames, String serviceClassName,String uri,  ClassLoader loader,QName packageName) throws PackageContentException {
        return preparePackageContent(classNames,serviceClassName,uri,loader,packageName,
                                    DefaultValuesHelper.getInstance().getDefaultBindingStyle(),
                                    DefaultValuesHelper.getInstance().getDefaultEncodingStyle());
    }

    /**
     * Builds a single ServiceInfoHolder from the arguments and adds every listed class as a class
     * resource before handing over to the main variant. The map key is the simple service class
     * name. With a null URI the endpoint is that same name, e.g. "a.b.Echo" gives endpoint "Echo";
     * a null package name is defaulted the same way.
     */
    public PackageContent preparePackageContent(String[] classNames, String serviceClassName, String uri, ClassLoader loader, QName packageName, int bidStyle, int encStyle) throws PackageContentException {

        PackageContent pcont =PackageContentFactoryImpl.instance().create();
        ServiceInfoHolder sih = new ServiceInfoHolder();
        sih.setServiceClass(serviceClassName);

        if (serviceClassName == null)
            throw new PackageContentException("serviceClassName has to be specified");
        if (classNames == null)
            throw new PackageContentException("class array has to be specified");
        String serviceName = serviceClassName ;
        if (serviceName.lastIndexOf(".") > -1)
            serviceName = serviceName.substring(serviceName.lastIndexOf(".") + 1);
        // endpoint:
        if (uri == null)
            sih.setEndpoint(serviceName);
        else
            sih.setEndpoint(uri);
        //binding style:
        sih.setBindingStyle(bidStyle);
         //encoding style:
        sih.setEncodingStyle(encStyle);

        Map serviceInfos = new HashMap();
        serviceInfos.put(serviceName,sih);
        // classes:
        for (int i = 0;i < classNames.length;i += 1) {
            // Each class is wrapped as a resource item loaded through the given loader; the
            // service class itself is also added again later by addClassesToContent.
            pcont.addClass(new ClassResourceContentItemImpl(classNames[i],null,loader));
        }
        QName pcgName = packageName ;
        if (pcgName == null)
            pcgName = new QName(DEF_PACK_TNS,serviceName);

        return preparePackageContent(pcont,serviceInfos,loader,pcgName);
    }

    public PackageContent preparePackageContent(String className, String uri, ClassLoader loader, QName packageName, int bidStyle, int encStyle) throws PackageContentException {
        return preparePackageContent(new String[]{className},className,uri,loader,packageName,bidStyle,encStyle);
    }

    public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader) throws PackageContentException {
        return preparePackageContent(pcontent,serviceInfos,loader,false);
    }

    /**
     * When the content already carries a descriptor, its target namespace and name become the
     * package name; otherwise the default namespace with DEF_PACK_NAME is used. A null content is
     * replaced by a fresh one first.
     */
    public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, boolean generateWSDL) throws PackageContentException {
        PackageContent pc = pcontent;

        if (pc == null)
            pc = PackageContentFactoryImpl.instance().create();
        DeploymentDescriptor dd = pc.getDeploymentDescriptor();
        if (dd != null) {
            QName packageName = new QName(dd.getTargetNamespace(),dd.getName());

            if (packageName == null)
                throw new PackageContentException("Package name isn't specified");
            return preparePackageContent(pc,serviceInfos,loader,packageName,generateWSDL);
        } else {
            return preparePackageContent(pc,serviceInfos,loader,new QName(DEF_PACK_TNS,DEF_PACK_NAME),generateWSDL);
        }

    }

    public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, QName packageName) throws PackageContentException {
        return preparePackageContent(pcontent,serviceInfos,loader,packageName,false);
    }

    /**
     * Creates an empty descriptor whose name is the package name's local part and whose target
     * namespace is its namespace URI. Builder creation failures are rethrown as
     * PackageContentException with only the message kept.
     */
    private DeploymentDescriptor createNewDeploymentDescriptor(QName packageName,String version) throws PackageContentException{
        Builder builder = null;

        if (packageName == null )
            throw new PackageContentException("Package name has to be specified");
        try{
            builder = new BuilderImpl.BuilderFactoryImpl().createBuilder();
        }catch (DeploymentException e){
            throw new PackageContentException("Unable to create new deployment descriptor:" + e.getMessage());
        }
        DeploymentDescriptor dd = builder.create(packageName.getLocalPart(),packageName.getNamespaceURI(),version);
        ((DeploymentDescriptorImpl)dd).setCanSetLocation(true);
        dd.setLocation(null);
        return dd ;
    }

    /**
     * Fills in the default binding and encoding styles and then continues through the
     * seven-argument variant, which adds the default protocol and attachment type.
     */
    public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, QName packageName, boolean generateWSDL) throws PackageContentException {
        return preparePackageContent(pcontent,serviceInfos,loader,packageName,generateWSDL,
                                    DefaultValuesHelper.getInstance().getDefaultBindingStyle(),
                                    DefaultValuesHelper.getInstance().getDefaultEncodingStyle());
    }

    /**
     * Creates packages content from supplied serviceInfo - here the main method. Method goes through serviceInfos structure and creates wsdl file,
     * and new definitions. Then it assembles content of new deployment descriptor. It ads all the classes and wsdl's to the package
     * content and then returns completely created package content, including new deployment descriptor.
     */
    public PackageContent preparePackageContent(PackageContent pcontent,
                                                Map serviceInfos,
                                                ClassLoader loader,
                                                QName packageName,
                                                boolean generateWSDL,
                                                int bidStyle,
                                                int encStyle,
                                                int protocol,
                                                String attachmentType)
            throws PackageContentException {
        // A null content is replaced by a new empty one, so the returned content is always
        // non-null on success.
        PackageContent pcont;
        if (pcontent == null)
            pcont = PackageContentFactoryImpl.instance().create();
        else
            pcont = pcontent ;
        DeploymentDescriptor dd;
        if (serviceInfos == null)
            throw new PackageContentException("Map of service infos is null");
        dd = pcont.getDeploymentDescriptor();
        // A missing descriptor is created from packageName; an existing one keeps its name unless
        // it has none, in which case packageName supplies it, so packageName must be non-null in
        // both of those cases.
        if (dd == null) {
            dd = createNewDeploymentDescriptor(packageName,DEF_VERSION);
            pcont.setDeploymentDescriptor(dd);
        } else if (dd.getName() == null )
            dd.setName(packageName.getLocalPart());

        // Converts every endpoint already declared in the descriptor into a ServiceInfoHolder
        // keyed by endpoint name, using the styles, protocol and attachment type passed to this
        // method.
        Map ddServices = getServiceInfosFromDD(dd,bidStyle,encStyle,protocol,attachmentType);

        // Only when WSDL generation is requested and the descriptor already declares services:
        // those services get fresh definitions (force set), and their endpoints' WSDL sections are
        // updated. Because every name already exists in the descriptor, updateDD takes its update
        // path for each of them, and the definitions are then added to the content.
        if (ddServices.keySet().size() > 0 && generateWSDL) {
            generateWSDLs(ddServices,loader,true);
            updateDD(ddServices,dd,false);
            addDefsToContent(ddServices,pcont);
        }
        // Generates definitions only for the new services whose holders request WSDL creation;
        // holders that do not keep whatever WSDL name and URI they already carry.
        generateWSDLs(serviceInfos,loader,false);

        // When the descriptor already had services, new instance and processing names receive a
        // random four-character infix, e.g. "Echo" becomes "Echo4821_inst", so they do not clash
        // with names already present.
        if (ddServices.size() > 0)
            updateDD(serviceInfos,dd,true);
        else
            updateDD(serviceInfos,dd,false);

        addDefsToContent(serviceInfos,pcont);
        // Classes are added last, after the descriptor is complete; JNDI-prefixed service classes
        // are left out there.
        addClassesToContent(serviceInfos,pcont,loader);
        return pcont ;
    }

    public PackageContent preparePackageContent(PackageContent pcontent, Map serviceInfos, ClassLoader loader, QName packageName, boolean generateWSDL, int bidStyle, int encStyle) throws PackageContentException {
        return preparePackageContent(pcontent,serviceInfos,loader,packageName,generateWSDL,bidStyle,encStyle,
                                    DefaultValuesHelper.getInstance().getDefaultProtocol(),
                                    DefaultValuesHelper.getInstance().getDefaultAttachmentType());
    }

    /**
     * Adds each service's implementation class as a class resource unless its name carries the
     * "jndi:" prefix, which names a lookup rather than a loadable class.
     */
    private void addClassesToContent(Map serviceInfos,PackageContent pcont,ClassLoader loader){
        Iterator it = serviceInfos.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            ServiceInfoHolder sih = (ServiceInfoHolder) serviceInfos.get(key);
            if (!isJndiClass(sih.getServiceClass()))
                pcont.addClass(new ClassResourceContentItemImpl(sih.getServiceClass(),null,loader));
        }
    }

    /**
     * Turns each endpoint of the descriptor into a ServiceInfoHolder that keeps the endpoint's
     * WSDL service QName and URI and takes its implementation class from the endpoint's service
     * instance. An endpoint without a service instance aborts the whole call with an exception.
     */
    private Map getServiceInfosFromDD(DeploymentDescriptor dd,int bidStyle,int encStyle, int protocol, String attachmentType) throws PackageContentException{

        Map services = dd.getServiceEndpoints();
        Map retServices = new HashMap();
        String serviceClass = null;
        for (Iterator it = services.keySet().iterator();it.hasNext();) {
            String serviceName = (String) it.next();
            ServiceEndpoint service = (ServiceEndpoint) services.get(serviceName);
            QName wsdlServiceName = service.getWsdlServiceQName();
            String wsdlURI = service.getWsdlURI();
            ServiceInstance serviceInstance = service.getServiceInstance();

            if (serviceInstance == null)
                throw new PackageContentException("Unable to get service instance for service " + serviceName + " from supplied deployment " +
                                                  "descriptor.");

            // The cast requires the descriptor's service instance to implement ImplementablePart;
            // otherwise a ClassCastException escapes.
            serviceClass = ((ImplementablePart) serviceInstance).getImplementationClass();

            ServiceInfoHolder sih = new ServiceInfoHolder(serviceName,serviceClass,null,null,null,null,wsdlServiceName,wsdlURI,true,protocol,attachmentType);
            sih.setBindingStyle(bidStyle);
            sih.setEncodingStyle(encStyle);
            retServices.put(serviceName,sih);
        }

        return retServices;
    }

    /**
     * Uses one generator for all classes: type reuse is turned off and source introspection is
     * turned on once, and the per-service settings are reassigned for every class. All four
     * settings are set on each iteration, so no value leaks from one class to the next. The
     * definitions are then paired back to their holders by addDefinitionsToServices.
     */
    private void generateWSDLs(Map serviceInfos,ClassLoader loader,boolean force) throws PackageContentException{

        Java2WSDL java2wsdl = Java2WSDLFactory.newJava2WSDL();
        java2wsdl.setReusingTypes(false);
        java2wsdl.setIntrospectingSources(true);

        if (loader != null)
            java2wsdl.setClassloader(loader);


        // Only holders that request WSDL creation produce an entry, so defs can be shorter than
        // the map.
        Java2WSDLPropertiesHolder[] java2wsdlProps = loadServiceClasses(serviceInfos,loader);
        Definition[] defs = new Definition[java2wsdlProps.length];

        for (int i = 0;i < java2wsdlProps.length;i += 1) {

            // The sentinels are checked here: -1 for the styles and 0 for protocol mean fall back
            // to the defaults, e.g. a holder with binding style -1 gets DefaultValuesHelper's
            // default binding style.
            if (java2wsdlProps[i].bidStyle != -1)
                java2wsdl.setBindingStyle(java2wsdlProps[i].bidStyle);
            else
                java2wsdl.setBindingStyle(DefaultValuesHelper.getInstance().getDefaultBindingStyle());

            if (java2wsdlProps[i].encStyle != -1)
                java2wsdl.setSOAPEncoding(java2wsdlProps[i].encStyle);
            else
                java2wsdl.setSOAPEncoding(DefaultValuesHelper.getInstance().getDefaultEncodingStyle());

            if (java2wsdlProps[i].protocol != 0)
                java2wsdl.setProtocol(java2wsdlProps[i].protocol);
            else
                java2wsdl.setProtocol(DefaultValuesHelper.getInstance().getDefaultProtocol());

            if (java2wsdlProps[i].attachmentType != null)
                java2wsdl.setAttachmentType(java2wsdlProps[i].attachmentType);
            else
                java2wsdl.setAttachmentType(DefaultValuesHelper.getInstance().getDefaultAttachmentType());

            defs[i] = java2wsdl.generateDefinition(java2wsdlProps[i].clazz);
        }

        // Pairing relies on the map's key view and value view iterating in the same order, as they
        // do for an unmodified HashMap, because loadServiceClasses walks values and
        // addDefinitionsToServices walks keys.
        addDefinitionsToServices(serviceInfos,defs,force);

    }

    /**
     * Applies each holder to the descriptor by name: existing endpoints only get their WSDL
     * service QName and URI replaced, while unknown names get a new instance, endpoint and
     * processing entry. Required descriptor defaults are set before any service is touched.
     */
    private void updateDD(Map serviceInfos,DeploymentDescriptor dd,boolean duplicateCheck) throws PackageContentException{
        Map services = dd.getServiceEndpoints();

        setAllRequiredParams(dd);
        for (Iterator it =  serviceInfos.keySet().iterator();it.hasNext();) {
            String serviceName = (String) it.next();
            ServiceInfoHolder sih = (ServiceInfoHolder) serviceInfos.get(serviceName);
            if (services.containsKey(serviceName)) {
                ServiceEndpoint se = (ServiceEndpoint) services.get(serviceName);
                updateWSDLSection(sih,se);
            } else {
                addNewServiceToDD(serviceName,sih,dd,duplicateCheck);
            }

        }
    }

    private void setAllRequiredParams(DeploymentDescriptor dd) throws PackageContentException{
        try {
            // A namespace that is blank after trimming is treated like a missing one and replaced
            // by the default.
            if (dd.getTargetNamespace() == null || dd.getTargetNamespace().trim().length() == 0)
                dd.setTargetNamespace(DEF_PACK_TNS);
            if (dd.getVersion() == null)
                dd.setVersion(DEF_VERSION);
        }catch (Exception e) {
            // Any failure from the descriptor setters is rethrown as PackageContentException with
            // only its message kept.
            throw new PackageContentException("Exception while setting default params:" + e.getMessage());
        }
    }

    private void updateWSDLSection(ServiceInfoHolder sih,ServiceEndpoint service) {
        service.setWsdlServiceQName(sih.getWsdlServiceName());
        service.setWsdlURI(sih.getWsdlURI());
    }

    /**
     * Returns the four characters after "0." in the text of a random double, e.g. 0.73519... gives
     * "7351".
     */
    private String generateRandomString() {
        double random = Math.random();
        String retString = String.valueOf(random);
        retString = retString.substring(2,6);
        return retString ;
    }

    /**
     * Registers a new service in a fixed order: first the service instance, then the endpoint that
     * references it, an optional validation extension, a processing entry linked to the endpoint,
     * and finally the WSDL service QName and URI. Names are serviceName plus "_inst" or
     * "_processing", with a random infix when duplicateCheck is set.
     */
    private void addNewServiceToDD(String serviceName,ServiceInfoHolder sih,DeploymentDescriptor dd,boolean duplicateCheck) throws PackageContentException {
        ServiceInstance si;

        try {
            if (duplicateCheck)
                si = dd.addServiceInstance(serviceName + generateRandomString() + INSTANCE_POSTFIX,sih.getServiceClass());
            else
                si = dd.addServiceInstance(serviceName + INSTANCE_POSTFIX,sih.getServiceClass());
        } catch (DuplicatedNameException e) {
            throw new PackageContentException("Unable to create service instance element in deployment descriptor:" + e.getMessage());
        }
        ServiceEndpoint service;
        // The endpoint URI is checked only after the instance has been added, so a failure here
        // leaves that instance in the descriptor.
        if (sih.getEndpoint() == null)
            throw new PackageContentException("Service " + sih.getServiceName() + " has null as endpoint uri");
        try {
            service = dd.addServiceEndpoint(serviceName,sih.getEndpoint(),si);
            // validation
            String direction = null;
            // A non-null validate-messages value adds a validation element to the endpoint, with
            // that value written to its direction attribute.
            if ((direction = sih.getValidateMessages()) != null){
                Document doc = documentBuilder.newDocument();
                Element element = doc.createElementNS(VALIDATION_NS,VALIDATION_EL_NAME);
                // Namespace is also written as a plain xmlns attribute, so the element carries its
                // own default namespace declaration when serialized.
                element.setAttribute("xmlns",VALIDATION_NS);
                element.setAttribute("direction",direction);
                ((ExtensiblePart)service).addElement(element);
            }
        } catch (DuplicatedNameException e) {
            throw new PackageContentException("Unable to create service element in deployment descriptor:" + e.getMessage());
        }
        Processing sp;
        try {
            if (duplicateCheck)
                sp = dd.addProcessing(serviceName + generateRandomString() + PROCESSING_POSTFIX );
            else
                sp = dd.addProcessing(serviceName + PROCESSING_POSTFIX);
        } catch (DuplicatedNameException e) {
            throw new PackageContentException("Unable to create service processing element in deployment descriptor:" + e.getMessage());
        }

        service.setProcessing(sp);
        service.setWsdlServiceQName(sih.getWsdlServiceName());
        service.setWsdlURI(sih.getWsdlURI());
    }

    /**
     * Loads, without initializing it, the class of every holder that requests WSDL creation, and
     * packs it with that holder's settings. The loader is only required when at least one holder
     * requests WSDL; a missing class aborts with PackageContentException.
     */
    private Java2WSDLPropertiesHolder[] loadServiceClasses(Map serviceInfos,ClassLoader loader) throws PackageContentException{

        List retList = new ArrayList();
        for (Iterator i =  serviceInfos.values().iterator();i.hasNext();) {
            ServiceInfoHolder sih = (ServiceInfoHolder) i.next();
            if (sih.isCreateWSDL()) {
                if (loader == null )
                    throw new PackageContentException("Classloader is null.");
                String serviceClass = sih.getServiceClass();
                Class loadedClass;
                try {
                    loadedClass = Class.forName(serviceClass,false,loader);
                }catch (ClassNotFoundException e) {
                    throw new PackageContentException("Exception while creating wsdl files." +
                                            "Class not found: " + e.getMessage());
                }
                retList.add(new Java2WSDLPropertiesHolder(loadedClass,sih.getBindingStyle(),
                                                            sih.getEncodingStyle(),sih.getProtocol(),sih.getAttachmentType()));
            }
        }

        return (Java2WSDLPropertiesHolder[]) retList.toArray(new Java2WSDLPropertiesHolder[0]);
    }

    /**
     * Walks the map keys with counter j, which advances only for holders that request WSDL or when
     * force is set, so the j-th definition goes to the j-th such holder. Each gets the definition,
     * the QName of its first WSDL service and the URI serviceName plus ".wsdl", e.g. "Echo" gives
     * "Echo.wsdl".
     */
    private void addDefinitionsToServices(Map serviceInfos, Definition[] defs,boolean force) {
        int j = 0;
        for (Iterator i = serviceInfos.keySet().iterator();i.hasNext();) {
            String serviceName = (String) i.next();
            ServiceInfoHolder sih = (ServiceInfoHolder) serviceInfos.get(serviceName);
            if (sih.isCreateWSDL() || force) {
                sih.setWsdl(defs[j]);
                WSDLInfoHolder wih = getFirstServiceName(defs[j]);
                sih.setWsdlServiceName(new QName(wih.serviceName.getNamespaceURI(),wih.serviceName.getLocalPart()));
                sih.setWsdlURI(serviceName + WSDL_EXTENSION);
                j += 1;
            }
        }
    }

    /**
     * Adds a definition item for every holder that requests WSDL, named by its WSDL URI and passed
     * an empty string as first argument.
     */
    private void addDefsToContent(Map serviceInfos, PackageContent content) {
        DefinitionContentItem id;
        for (Iterator i = serviceInfos.values().iterator();i.hasNext();) {
            ServiceInfoHolder sih = (ServiceInfoHolder) i.next();
            if (sih.isCreateWSDL()){
                id = DefinitionContentItemFactoryImpl.instance().create("",sih.getWsdl(),sih.getWsdlURI());
                content.addWSDL(id);
            }
        }
    }
    /**
     * Carries only a WSDL service QName; the two-argument constructor stores the QName and does
     * not keep the port name.
     */
    class WSDLInfoHolder{
        QName serviceName;

        public WSDLInfoHolder(){}

        public WSDLInfoHolder(QName serviceName, String portName) {
            this.serviceName = serviceName;
        }
    }

    /**
     * Picks whichever service the definition's service map yields first, so with several services
     * the choice follows that map's iteration order. A definition with no services makes next()
     * throw NoSuchElementException.
     */
    private WSDLInfoHolder getFirstServiceName(Definition def){

        Service service;
        Map services = def.getServices();
        service = (Service) services.values().iterator().next();
        WSDLInfoHolder wih = new WSDLInfoHolder();
        wih.serviceName = service.getQName();

        return wih ;

    }

    final static String CLASS_PREFIX_JNDI = "jndi:";
    /**
     * Null yields false; otherwise it is a plain prefix test, e.g. "jndi:ejb/Calc" yields true and
     * "com.acme.Calc" yields false.
     */
    static boolean isJndiClass(String className) {
        if (className != null)
            return className.startsWith(CLASS_PREFIX_JNDI);
        return false;
    }    
}
