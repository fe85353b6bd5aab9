/*
 * Serializable record describing a package: its Package key plus class loader, version, display
 * name, description, documentation URL strings and a long timestamp, set directly or through the
 * full constructor.
 */
package org.ixretia.wasp.admin;

import java.io.Serializable;

public class PackageInfo implements Serializable  {
    
    public Package pckg;
    public String classLoader;
    public String version;
    public String displayName;
    public String description;
    public String docURL;
    public long timestamp;

    public PackageInfo() {}
        
    public PackageInfo(Package pckg, String classLoader, String version, String displayName, String description, String docURL, long timestamp) {
        this.pckg = pckg;
        this.classLoader = classLoader;
        this.version = version;
        this.displayName = displayName;
        this.description = description;
        this.docURL = docURL;
        this.timestamp = timestamp;
    }
    
}
