/*
 * Holds a Principal as its class name and name. toPrincipal loads the named class, verifies that
 * it implements Principal, and invokes its constructor that takes a single String. equals compares
 * both strings and treats null safely; hashCode uses the name alone.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.Principal;

import org.garnetor.util.RuntimeWrappedException;

/**
 * A principal as the 4.0 SecureService passes it: its class name and name. The class must have
 * a constructor taking the name.
 */
public class WrappedPrincipal implements Serializable {

    private String className;
    private String name;

    public WrappedPrincipal() {
    }

    public WrappedPrincipal(Principal principal) {
        className = principal.getClass().getName();
        name = principal.getName();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Principal toPrincipal() {
        try {
            // Loading by name also runs the class's static initialization at this point.
            Class principalClass = Class.forName(className);
            if (!Principal.class.isAssignableFrom(principalClass)) {
                throw new IllegalArgumentException("Class " + className + " is not a Principal");
            }
            return (Principal) principalClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {name});
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot create principal " + className + " " + name, e);
        }
    }

    public boolean equals(Object obj) {
        // String.valueOf maps null to "null", so two null names compare equal, and a null name
        // also equals the literal name "null".
        return obj instanceof WrappedPrincipal && String.valueOf(className).equals(String.valueOf(((WrappedPrincipal) obj).className))
                && String.valueOf(name).equals(String.valueOf(((WrappedPrincipal) obj).name));
    }

    /**
     * Equal objects have equal names, so they hash alike. Principals with the same name but
     * different classes share a hash and still compare unequal.
     */
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
