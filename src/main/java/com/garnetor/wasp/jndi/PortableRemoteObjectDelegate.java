package com.garnetor.wasp.jndi;

import com.garnetor.debug.Category;
import com.garnetor.wasp.jndi.client.JNDIConnectorContext;
import com.garnetor.wasp.jndi.service.JNDIServiceConfig;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * <code>PortableRemoteObjectDelegate</code> is sole implementation of
 * {@link javax.rmi.CORBA.PortableRemoteObjectDelegate}
 * permitting Ixretia proxies to be narrowed
 * using central version of {@link javax.rmi.PortableRemoteObject#narrow}.
 *
 * The proxy is narrowed by checking its implemented interfaces if it is not
 * possible the proxy is passed to JNDI service for narrowing.
 *
 * ====== Usage =====
 *
 * ==== Using JVM system property ====
 * To use this you have to set the <code>wasp.jndi.portableRemoteObjectDelegate</code>
 * system property to "com.garnetor.wasp.jndi.PortableRemoteObjectDelegate"
 * before calling <code>javax.rmi.PortableRemoteAccess.narrow</code>.
 *
 * ==== Using configuration ====
 * Modify the configuration file adding the following line :
 * <pre>
 *    JNDIServiceConfig[name=main] {
 *        portableRemoteObjectDelegate=com.garnetor.wasp.jndi.PortableRemoteObjectDelegate</bref>
 *    }
 * </pre>
 * to permit Ixretia proxy narrowing.
 *
 * <pre><code>
 *      NamingContext naming = *lookup naming context*;
 *      NameComponent nc =
 *          new NameComponent("comp1", "ixretia_service");
 *      NameComponent[] path = new NameComponent[1];
 *      path[0] = nc;
 *
 *      notifyEventEmitter = (NotifyEventEmitter)
 *          PortableRemoteObject.narrow(
 *              naming.resolve(path), NotifyEventEmitter.class);
 *</code></pre>
 *
 *
 */
final public class PortableRemoteObjectDelegate implements javax.rmi.CORBA.PortableRemoteObjectDelegate {
    /**
     * The delegate this class falls back to. It is set once by init() and stays null if the
     * configured class cannot be loaded.
     */
    private static javax.rmi.CORBA.PortableRemoteObjectDelegate prod = null;


    private static final Category log =
            Category.getCategory(PortableRemoteObjectDelegate.class.getName());

    /**
     * Volatile so that double-checked locking in init() publishes prod safely to other threads.
     */
    private static volatile boolean initialized = false;

    public void exportObject(Remote remote) throws RemoteException {
        init();
        if (prod != null) {
            prod.exportObject(remote);
        } else {
            throw new RemoteException("No delegate, you may specify it by the property wasp.jndi.portableRemoteObjectDelegate");
        }
    }

    public Remote toStub(Remote remote) throws NoSuchObjectException {
        init();
        if (prod != null) {
            return prod.toStub(remote);
        } else {
            throw new NoSuchObjectException("No delegate, you may specify it by the property wasp.jndi.portableRemoteObjectDelegate");
        }
    }

    public void unexportObject(Remote remote) throws NoSuchObjectException {
        init();
        if (prod != null) {
            prod.unexportObject(remote);
        } else {
            throw new NoSuchObjectException("No delegate, you may specify it by the property wasp.jndi.portableRemoteObjectDelegate");
	}
    }

    public Object narrow(Object o, Class aClass) throws ClassCastException {
        init();
        
        Object retVal = null;
       
        // A local interface check is tried first, which avoids a remote call when the proxy
        // already implements the class.
        if (aClass.isAssignableFrom(o.getClass())) {
            retVal = o;
        }
        if (retVal == null) {
            // callNarrowWS throws ClassCastException for a non-proxy object or a proxy without a
            // stored connector. In that case the fallback delegate below is never reached; it is
            // used only when the remote narrow returns null.
            retVal = callNarrowWS(o, aClass);
        }

        if (retVal == null)
	{
            if (prod == null) {
                throw new ClassCastException("No delegate, you may specify it by the property wasp.jndi.portableRemoteObjectDelegate");
	    }
            retVal = prod.narrow(o, aClass);
	}
        return retVal;
    }

    public void connect(Remote target, Remote source) throws RemoteException {
        init();
        if (prod != null) {
            prod.connect(target, source);
        } else {
            throw new RemoteException("No delegate, you may specify it by the property wasp.jndi.portableRemoteObjectDelegate");
        }
    }

    /**
     * Call the narrowing function of Ixretia Server JNDIService
     *
     * @param o the proxy (WebServiceInvocationHandler) to narrow
     * @param clazz the targetclas
     *
     * @return the proxy object or null if the narrow fails
     *
     * @throws a ClassCastException if the cast operation failed.
     */
    private Object callNarrowWS(Object o, Class clazz)
        throws ClassCastException {

        ServiceClient proxyServiceClient = JNDIUtils.getMultipleInterfaceProxyClient(o);
        if (proxyServiceClient == null) {
            throw new ClassCastException("Unable to get service client");
        }
        // The returned credentials are not used here.
        WaspSecurity.getCredentials(proxyServiceClient);

        // This entry is put there by JNDIConnectorContext.lookup, so only proxies obtained through
        // that context can be narrowed remotely.
        JNDIService jndiService = (JNDIService)proxyServiceClient.getContext().getContextData().get(JNDIConnectorContext.CD_JNDI_CONNECTOR_PROXY);
        if (jndiService == null) {
            throw new ClassCastException("Unable to find JNDI service proxy in the client context of the proxy. The proxy wasn't created by Ixretia Server JNDI connector context.");
        }

        Object narrowedProxy = null;
        try {
            narrowedProxy = jndiService.narrow(o, clazz.getName());
        } catch (JNDIServiceException e) {
            log.info("Unable to call remote narrow method", e);
            narrowedProxy = null;
        }
        return narrowedProxy;
    }
    public static void init() {
        if (!initialized) {
            synchronized (PortableRemoteObjectDelegate.class) {
                if (!initialized) {
                    // Precedence: the system property first, then the JNDIServiceConfig "main"
                    // entry, then the built-in CORBA class name.
                    String className = System.getProperty("wasp.jndi.portableRemoteObjectDelegate");
                    if (className == null) {

                        try {
                            Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
                            Configurable configurable = Configurator.getConfigurable("JNDIServiceConfig", "main");
                            if (configurable != null) {
                                JNDIServiceConfig jndiCfg = (JNDIServiceConfig) configurable.narrow(JNDIServiceConfig.class);
                                className = jndiCfg.getPortableRemoteObjectDelegate();
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                    if (className == null) {
                        className = "com.sun.corba.se.internal.javax.rmi.PortableRemoteObject";
                    }
                    try {
                        log.debug("Trying to create delegate object : " + className);
                        Class clazz = Class.forName(className);
                        prod = (javax.rmi.CORBA.PortableRemoteObjectDelegate) clazz.newInstance();

                    } catch (Exception e) {
                        log.error("", e);
                    }
                    // The flag is set even when loading fails, so a failed delegate is never
                    // retried and later calls see prod as null.
                    initialized = true;
                }
            }
        }
    }
}
