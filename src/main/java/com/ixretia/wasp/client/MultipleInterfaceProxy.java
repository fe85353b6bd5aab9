package com.ixretia.wasp.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Proxy which recognizes exact interface over set of intefaces - this type of proxy allows using
 * one Wasp URL belongs to interface which consists of all interface from array of intefaces.
 */
public class MultipleInterfaceProxy implements InvocationHandler {
    /**
     * Maps each interface, and every superinterface except java.rmi.Remote, to the proxy of the
     * first client that brought it in.
     */
    protected Map ifaceToProxy;

    private ServiceClient[] clients;

    /**
     * Creates proxy for more interfaces
     *
     * @param confs       ServiceClient instances which are used for communication with remote
     *                    endpoints
     * @param ifaces      Java-based interfaces which can used for referencing services on remote endpoints
     *                    (such as SOAP-based service)
     */

    public MultipleInterfaceProxy(ServiceClient[] confs, Class[] ifaces) {
        clients = confs;
        // confs and ifaces are paired by index, so ifaces must be at least as long as confs. Null
        // interfaces are skipped, and a repeated interface keeps its first proxy.
        ifaceToProxy = new HashMap(confs.length);
        for (int i = 0; i < confs.length; i++) {
            ServiceClient serviceClient = confs[i];
            Class iface = ifaces[i];
            if (iface != null && !ifaceToProxy.containsKey(iface)) {
                Object proxy = null;
                try {
                    proxy = serviceClient.createProxy(iface);
                } catch (LookupException e) {
                    // A lookup failure aborts construction as an unchecked
                    // RuntimeWrappedException.
                    throw new RuntimeWrappedException(e.getMessage(), e);
                }
                addProxy(iface, proxy);
            }
        }
    }

    private void addProxy(Class iface, Object proxy) {
        ifaceToProxy.put(iface, proxy);
        Class[] ifaces = iface.getInterfaces();
        for (int i = 0; i < ifaces.length; i++) {
            // Recursion stops at interfaces already mapped. A superinterface shared by two clients
            // resolves to the first one registered.
            if (!ifaceToProxy.containsKey(ifaces[i]) && !ifaces[i].equals(remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass)) {
                addProxy(ifaces[i], proxy);
            }
        }
    }

    static Class remoteClass;
    static Class objectClass;

    public ServiceClient[] getClients() {
        return clients;
    }

    public Object invoke(Object proxy, Method method,
                         Object[] args) throws Throwable {
        // find correct interface using Java reflection
        Class iface = method.getDeclaringClass();
        Object properProxy;
        if (iface.equals(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
            // methods of Object go to the first proxy whose interface declares them, otherwise to this handler
            properProxy = this;
            // HashMap iteration order is unspecified, so when several interfaces declare the
            // method, the chosen proxy is not fixed.
            Iterator i = ifaceToProxy.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                if (ClientProxy.hasDeclaredMethod((Class) entry.getKey(), method)) {
                    properProxy = entry.getValue();
                    break;
                }
            }
        } else {
            // Lookup uses the exact declaring interface. addProxy registered inherited
            // superinterfaces as well.
            properProxy = ifaceToProxy.get(iface);
            if (properProxy == null) {
                throw new Exception("Proxy was not found for " + iface);
            }
        }

        // Exceptions thrown by the target are unwrapped from InvocationTargetException and
        // rethrown as they were thrown.
        try {
            return method.invoke(properProxy, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
