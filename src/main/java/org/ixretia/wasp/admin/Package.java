/*
 * Identifies a package by context, target namespace and name, all public and serializable. The
 * context compares without regard to case, the other two exactly, and hashCode follows the same
 * rule so packages can serve as map keys.
 */
package org.ixretia.wasp.admin;

import java.io.Serializable;

public class Package implements Serializable {
    
    public String context;
    public String targetNamespace;
    public String name;
    
    public Package() {
    }
    
    public Package(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }

    public int hashCode() {
        // Context is lowercased before hashing so contexts differing only in case, which equals
        // treats as equal, hash the same; the three hashes are summed with null as 0.
        return ((context == null)?0:context.toLowerCase().hashCode())+((targetNamespace == null)?0:targetNamespace.hashCode())+((name == null)?0:name.hashCode());
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (this == object) return true;
        
        if (object instanceof Package) {
            Package pckg = (Package)object;
            // Each field matches when both are null or equal; ("Ctx", "urn:a", "p") equals ("ctx",
            // "urn:a", "p").
            return (((pckg.context != null && pckg.context.equalsIgnoreCase(context))|| (pckg.context==null && context==null))&&
                    ((pckg.targetNamespace != null && pckg.targetNamespace.equals(targetNamespace)) || (pckg.targetNamespace==null && targetNamespace==null))&&
                    ((pckg.name != null && pckg.name.equals(name)) || (pckg.name==null && name==null)));
        }
        return false;
    }

    public String toString() {
        return "["+context+"]["+targetNamespace+"]["+name+"]";
    }
}
