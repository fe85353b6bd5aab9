/*
 * Keeps configuration in memory. narrow hands out dynamic proxies of a config interface, and the
 * proxies send every call back to invoke. invoke dispatches on the method name: get and is read
 * the properties map, set and add go through setProperty, and new creates a child configuration.
 * setProperty lets vetoable listeners reject a change before the map is updated, then notifies
 * property listeners. Map access is synchronized on this instance, while listeners are called
 * outside the lock.
 */
package com.ixretia.wasp.config;

import com.ixretia.wasp.config.handlers.ITypeEqualsHandler;
import com.ixretia.wasp.config.handlers.ITypeHashCodeHandler;
import com.ixretia.wasp.config.handlers.ITypeToStringHandler;

import java.beans.Introspector;
import java.beans.PropertyVetoException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

import org.garnetor.config.Configurable;

/**
 * Configuration kept in memory only: get/is, set, new and add methods of any config interface
 * work on a map of property values. Nothing is saved.
 */
public class RuntimeConfigurableImpl extends ConfigurableSupport {
    /**
     * These shared handlers are consulted before the name dispatch; without them, calls such as
     * equals and hashCode on a proxy would reach the last branch and be rejected as unsupported.
     */
    private static final HandlersSupport objectMethods = new HandlersSupport(Arrays.asList(
            new InvocationTypeHandler[]{new ITypeEqualsHandler(), new ITypeHashCodeHandler(), new ITypeToStringHandler()}));

    /** Property name (decapitalized, as in the interface) to value. */
    protected HashMap properties = new HashMap();

    public RuntimeConfigurableImpl() {
        this(null);
    }

    public RuntimeConfigurableImpl(Configurable parent) {
        super(parent, null);
    }

    /**
     * Each call creates a new proxy, and all proxies of one instance share its map, so a value set
     * through one is read through another.
     */
    public Object narrow(Class interfaceClass) {
        return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass},
                                      new RuntimeConfProxyHandler(this, interfaceClass));
    }

    /**
     * A name that is absent or not a String reads as null.
     */
    public String getName() {
        Object name = properties.get("name");
        return name instanceof String ? (String) name : null;
    }

    public synchronized boolean containsProperty(String property) {
        return properties.containsKey(property);
    }

    public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
        if (objectMethods.handleInvocationType(method)) {
            return objectMethods.invoke(handler, method, args, proxy);
        }
        String mName = method.getName();
        // An "is" prefix strips two characters and a "get" prefix strips three. getServiceName
        // reads "serviceName", isEnabled reads "enabled", and getURL reads "URL", because
        // decapitalize keeps names that start with two capitals. A property never set reads as
        // null.
        if (mName.startsWith("get") || mName.startsWith("is")) {
            synchronized (this) {
                return properties.get(Introspector.decapitalize(mName.substring(mName.charAt(0) == 'i' ? 2 : 3)));
            }
        } else if (mName.startsWith("set")) {
            // Only the first argument is used as the new value.
            setProperty(Introspector.decapitalize(mName.substring(3)), args[0]);
        } else if (mName.startsWith("new")) {
            // The new entry belongs to this configuration only after it is set or added.
            return new RuntimeConfigurableImpl(this).narrow(method.getReturnType());
        } else if (mName.startsWith("add")) {
            // The new array's element type comes from the add method's parameter type. For
            // example, addBinding(b) on an existing array of two copies both elements into a new
            // array of length 3 and puts b at index 2.
            String property = Introspector.decapitalize(mName.substring(3));
            Object newArr;
            synchronized (this) {
                Object arr = properties.get(property);
                int l = arr == null ? 0 : Array.getLength(arr);
                newArr = Array.newInstance(method.getParameterTypes()[0], l + 1);
                if (arr != null) {
                    System.arraycopy(arr, 0, newArr, 0, l);
                }
                Array.set(newArr, l, args[0]);
            }
            // The new array goes through setProperty, so listeners see the old and new arrays and
            // can veto the append.
            setProperty(property, newArr);
        } else {
            // Any method name without a known prefix is rejected.
            throw new RuntimeException("Unsupported call " + mName);
        }
        return null;
    }

    /**
     * A vetoed change is dropped; a null value removes the property.
     */
    private void setProperty(String property, Object value) {
        // The old value is read under the lock, but the listeners run outside it, so a listener
        // can call back into this object.
        Object oldValue;
        synchronized (this) {
            oldValue = properties.get(property);
        }
        try {
            // A veto returns before the map changes, and no change event is fired.
            vetoableChangeListeners.fireVetoableChange(property, oldValue, value);
        } catch (PropertyVetoException e) {
            return;
        }
        synchronized (this) {
            // Storing null removes the key, so containsProperty returns false afterwards.
            if (value == null) {
                properties.remove(property);
            } else {
                properties.put(property, value);
            }
        }
        // Listeners are notified only after the map has been updated.
        propertyChangeListeners.firePropertyChange(property, oldValue, value);
    }

    public String toString() {
        return "RuntimeConfigurable" + properties;
    }
}
