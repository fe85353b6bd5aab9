package com.garnetor.wasp;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the interfaces of a service class that are exported as WSDL port types.
 */
public class InterfaceIntrospector {

    /**
     * The interfaces the class and its superclasses implement, each once, without those of the
     * java.* packages (Serializable, Cloneable, Remote, ...).
     */
    public static Class[] getExportInterfaces(Class clazz) {
        List ret = new ArrayList();
        // Walks the superclasses too, so the class's own interfaces come first; interfaces that
        // the interfaces extend are not collected.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            Class[] ifaces = c.getInterfaces();
            for (int i = 0; i < ifaces.length; i++) {
                // Only the "java." prefix is excluded, so javax.* interfaces are kept.
                if (!ifaces[i].getName().startsWith("java.") && !ret.contains(ifaces[i])) {
                    ret.add(ifaces[i]);
                }
            }
        }
        return (Class[]) ret.toArray(new Class[ret.size()]);
    }
}
