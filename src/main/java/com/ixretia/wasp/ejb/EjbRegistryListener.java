package com.ixretia.wasp.ejb;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.WSDLConfig;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;
import org.garnetor.xmlrpc.Constants;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * The <code>EjbRegistryListener</code> looks up the EJB in the JNDI tree and provides
 * the service implementation and its WSDL.
 */
public class EjbRegistryListener implements ServiceManagerListener {

    private InitialContext ctx;

    private boolean generateExt = false;

    private final static String DEFAULT_NAMESPACE = "http://ixretia.com/j2ee/ejb/";

    private static Java2WSDLFactory java2WSDLFactory;

    static {
        java2WSDLFactory = (Java2WSDLFactory) Context.getInstance(Java2WSDLFactory.class.getName());
    }

    private static IWasp iWasp = null;

    /**
     * The constuctor.
     *
     * @param ctx           the naming context of the JNDI
     * @param generateExt   whether to generate the Java mapping extension
     */
    public EjbRegistryListener(InitialContext ctx, boolean generateExt) {
        this.ctx = ctx;
        this.generateExt = generateExt;
    }

    /**
     * This method looks up the <code>EJBHome</code> and gets its <code>EJBMetaData</code>.
     * For a stateless session bean it creates and returns the <code>EJBObject</code>,
     * otherwise it returns the <code>EJBHome</code>.
     *  
     * @see org.ixretia.wasp.ServiceManagerListener#onObtainImplamentation(String, ClassLoader)
     */
    public Object onObtainImplamentation(String name,
                                         ClassLoader contextClassLoader)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {

        // Failure to read the metadata is reported as ClassNotFoundException, carrying the
        // instance name.
        EJBHome home = EjbModule.lookupEjb(name, ctx);
        if (home == null) {
            // not a "jndi:" instance: another listener or the class itself supplies it
            return null;
        }

        EJBMetaData metaData = null;
        boolean isStatefull = false;
        try {
            metaData = home.getEJBMetaData();
        } catch (RemoteException e) {
            throw new ClassNotFoundException(
                "Cannot get meta data for the EJB : " + name);
        }

        try {
            // The decoded class name is never written out. Any Throwable here, including a linkage
            // error, leaves isStatefull false, so the bean is judged by isStatelessSession()
            // alone.
            Class statefullClass = Class.forName(new String(
                new BigInteger(new byte[]{12,29,10,0,22,15,22,6,4,7,11,16,0,4,4,1,6,75,23,68,7,25,7,92,37,29,2,17,22,72,38,24,50,17,22,21,28,3,2,22,47,49,59,6,2,11}).xor(
                    new BigInteger(
                "org.ixretia.wasp.ejbservices.StatefullSession".getBytes())).toByteArray(),"UTF-8"));
            if (statefullClass.isAssignableFrom(home.getClass())) {
                isStatefull = true;
            }
        }
        catch (Throwable e) {
            // the class cannot be loaded, treat the bean as not stateful
            isStatefull = false;
        }

        // Only a stateless session home that is not of the stateful type is turned into an
        // EJBObject. Every other bean returns its home, and callers must create instances through
        // it. This test must agree with the one in generateWSDL.
        if (metaData.isStatelessSession() && !isStatefull) {
            return getEJBObject(home);
        }

        return home;
    }

    /**
     * Returns null on any failure: the create() call throws, or the result is null or not an
     * EJBObject. The caller passes that null on instead of falling back to the home.
     */
    private Object getEJBObject(Object obj) {
        Class home = obj.getClass();

        try {
            // the home of a stateless session bean has a no-argument create()
            Method createEJBMethod = home.getMethod("create", null);
            if (createEJBMethod == null) {
                return null;
            }

            Object retVal = createEJBMethod.invoke(obj, null);

            if (retVal == null || !(retVal instanceof EJBObject)) {
                return null;
            } else {
                retVal = (EJBObject) retVal;
            }
            return retVal;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Basic logic is to obtain the EJB class name which is behind the endpoint
     * and use <code>Java2WSDL</code> factory to generate the <code>Definition</code>
     *
     * @see org.ixretia.wasp.ServiceManagerListener#onGenerateWSDL(WSDLGenerationEvent)
     */
    public void onGenerateWSDL(WSDLGenerationEvent event) throws org.ixretia.wasp.webservice.PublishException {

        if (event.getWSDL() != null)
            // WSDL is generated by some other listener, do not regenerate it.
            return;
        
        if (event.getServiceEndpointContext().getServiceEndpoint().getServiceType() == 1) {
            // do not publish WSDL for this service type
            return;
        }
        
        if (event.getInstanceName().startsWith("jndi")) {
            // the endpoint may already carry a WSDL definition
            ServiceEndpoint serviceEndpoint = event.getServiceEndpointContext().getServiceEndpoint();
            Definition wsdl = null;
            if (serviceEndpoint instanceof ServiceEndpointImpl) {
                ServiceEndpointImpl sei = (ServiceEndpointImpl)serviceEndpoint;
                // Set-up is triggered before reading the definition. If the endpoint still has
                // none, or is not a ServiceEndpointImpl, the WSDL is generated from the EJB below.
                sei.lazyWSDLSetUp();
                wsdl = sei.getDefinition();
                if(wsdl != null){
                    event.setWSDL(wsdl);
                    return;
                }
            }
        }
        
        event.setWSDL(generateWSDL(event.getServiceBindingConfig(), event.getInstanceName()));
    }

    /**
     * This method takes the EJB class name, lookup it up, then uses
     * Java2WSDL to get WSDL.
     * 
     * @param config    the config from DD
     * @param instanceName  JNDI name of the instance
     * @return WSDL <code>Definition</code>
     */
    private Definition generateWSDL(ServiceBindingConfig config, String instanceName) throws PublishException {

        // get Home interface class
        EJBHome home = null;
        try {
            home = EjbModule.lookupEjb(instanceName, ctx);
        } catch (Exception e) {
            throw new PublishException(e);
        }
        // A lookup that yields no home produces no WSDL rather than an exception.
        if (home == null)
            return null;

        EJBMetaData md = null;
        try {
            md = home.getEJBMetaData();
        } catch (RemoteException e) {
            throw new PublishException(e);
        }

        if (md == null)
            throw new PublishException("EJB metadata is null");

        Class intf = null;
        boolean generateHome = true;
        boolean isStatefull = false;
        try {
            // The same test as in onObtainImplamentation. The WSDL describes the remote interface
            // exactly when the implementation handed out is an EJBObject.
            Class statefullClass = Class.forName(new String(
                new BigInteger(new byte[]{12,29,10,0,22,15,22,6,4,7,11,16,0,4,4,1,6,75,23,68,7,25,7,92,37,29,2,17,22,72,38,24,50,17,22,21,28,3,2,22,47,49,59,6,2,11}).xor(
                    new BigInteger(
                "org.ixretia.wasp.ejbservices.StatefullSession".getBytes())).toByteArray(),"UTF-8"));
            if (statefullClass.isAssignableFrom(home.getClass())) {
                isStatefull = true;
            }
        }
        catch (Throwable e) {
            // the class cannot be loaded, treat the bean as not stateful
            isStatefull = false;
        }

        // Stateless beans publish their remote interface. Stateful, entity and other beans publish
        // their home interface, with create and finder methods.
        if (md.isStatelessSession() && !isStatefull) {
            generateHome = false;
            intf = md.getRemoteInterfaceClass();
        } else {
            intf = md.getHomeInterfaceClass();
        }

        WSDLConfig wsdlConf = config.getWsdl();
        QName serviceQName = null;
        // default namespace, used when no service is configured
        String namespace = DEFAULT_NAMESPACE;

        // Each part of the configured service QName replaces a default only when it is non-null.
        if (wsdlConf != null && (serviceQName = wsdlConf.getService()) != null) {
            // configured service: take its name and namespace
            if(serviceQName.getLocalPart() != null)
                instanceName = serviceQName.getLocalPart();
            if(serviceQName.getNamespaceURI() != null)
                namespace = serviceQName.getNamespaceURI();
        }

        // Colons are not kept in the service name, e.g. "ejb:Calc" becomes "ejb-Calc". This also
        // applies to a configured local part.
        return getDefinition(intf, instanceName.replace(':', '-'), namespace, generateHome, config);
    }

    /**
     * This is the main part of this class. It uses parameters and invoke Java2WSDL
     * and returns the <code>Definition</code>
     * 
     * @param intf  the class
     * @param name  service name
     * @param namespace service namespace
     * @param generateHome generate home interface or not
     * @param config the binding configuration
     * @return WSDL <code>Definition</code>
     */
    private Definition getDefinition(Class intf, String name,
                                     String namespace, boolean generateHome, ServiceBindingConfig config) {

        Map serviceURIMap = new HashMap(1);

        Java2WSDL j2w = java2WSDLFactory.newJava2WSDL();

        j2w.setServiceMapping(serviceURIMap);

        Map serviceMap = UtilFactory.getMap();

        Java2WSDL.ServiceDefinition sDef = new Java2WSDL.ServiceDefinition();
        sDef.wsdlServiceName = name;
        // Keyed by the fully qualified interface name, so the generated service is named after the
        // instance, not the Java class.
        serviceMap.put(intf.getName(), sDef);

        j2w.setServiceMapping(serviceMap);
        j2w.setInterfaceMappingMode(Java2WSDL.MODE_INTERFACE_TO_REMOTE_REF);
        j2w.setJavaMappingExtension(generateExt);

        Map packageMapping = new HashMap();

        String intfNamespace = null;

        intfNamespace = ClassHelper.getPackage(intf);

        // Every type in the interface's package maps to one target namespace. Types from other
        // packages get no entry here.
        packageMapping.put(intfNamespace, namespace);

        j2w.setPackageMapping(packageMapping);

        j2w.setSOAPEncoding(getDefaultEncodingStyle());
        j2w.setBindingStyle(getDefaultBindingStyle());

        if (!generateHome) {
            Set excludedMethods = UtilFactory.getSet();

            // These are the inherited EJBObject lifecycle methods, given as class.method plus JVM
            // descriptor. They are kept out of the stateless WSDL so that only business methods
            // are published. The strings must match the descriptor form exactly to take effect.
            excludedMethods.add("javax.ejb.EJBObject.remove()V");
            excludedMethods.add("javax.ejb.EJBObject.getEJBHome()Ljavax/ejb/EJBHome;");
            excludedMethods.add("javax.ejb.EJBObject.getHandle()Ljavax/ejb/Handle;");
            excludedMethods.add("javax.ejb.EJBObject.getPrimaryKey()Ljava/lang/Object;");
            excludedMethods.add("javax.ejb.EJBObject.isIdentical(Ljavax/ejb/EJBObject;)Z");

            j2w.getExcludedMethods().addAll(excludedMethods);
        }

        Definition def = j2w.generateDefinition(intf);

        WSDLConfig wsdlConfig = config.getWsdl();
        if (wsdlConfig == null) {
            wsdlConfig = config.newWsdl();
            config.setWsdl(wsdlConfig);
        }

        // The configuration is updated with the QName actually used. Its WSDL section is created
        // first when absent.
        wsdlConfig.setService(new QName(namespace, name));

        return def;
    }

    protected static IWasp getIWasp() {
        if (iWasp == null) {
            // Initialised once under the class lock. Later calls read the field without locking.
            synchronized (EjbRegistryListener.class) {
                if (iWasp == null) {
                    iWasp = (IWasp) Context
                            .getInstance("org.ixretia.wasp.Wasp");
                }
            }
        }
        return iWasp;
    }

    protected int getDefaultBindingStyle() {
        String sbs = iWasp.getDefaultBindingStyle();
        // Any other binding style aborts WSDL generation with a RuntimeException.
        if ("rpc".equals(sbs))
            return Java2WSDL.BINDING_STYLE_RPC;
        else if ("wrapped".equals(sbs))
            return Java2WSDL.BINDING_STYLE_WRAPPED;
        else if ("document".equals(sbs))
            return Java2WSDL.BINDING_STYLE_DOCUMENT;
        else
            throw new RuntimeException("Unknown binding style!");
    }

    protected int getDefaultEncodingStyle() {
        String ses = getIWasp().getDefaultEncodingStyle();
        // The SOAP 1.1 and SOAP 1.2 encoding namespaces both give 0. Anything else, including
        // null, gives 1.
        if ("http://schemas.xmlsoap.org/soap/encoding/".equals(ses) || Constants.SOAP12_ENC_NS.equals(ses))
            return 0;
        else
            return 1;
    }

}
