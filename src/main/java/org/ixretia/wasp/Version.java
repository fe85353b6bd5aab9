/*
 * Holds fixed product and build identifiers plus the running JVM's Java version and OS name and
 * version, combined once at class load into strings that the static getters return unchanged.
 */
package org.ixretia.wasp;

public class Version 
{
    public static final String productName = "WASP";
    public static final String codeName = "Example Server for Java" ;
    public static final String build = "SSJ-6.5.2-20060418-2005";
    public static final String implVersion = "6.5.2";
    public static final String ifaceVersion = "6.5.2";
  
    public static final String javaVersion;
    public static final String osName;
    public static final String osVersion;
    
    static {
        // Read once at class load; an absent property gives null, which the concatenations below
        // render as "null".
        javaVersion = System.getProperty("java.version");
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
    }
    
    /**
     * Must stay below the static block, since static initializers run in textual order; placed
     * earlier, the three properties would still be null here.
     */
    private static final String version = codeName + "/" + implVersion + 
	  " (Java/" + javaVersion + "; " + osName + "/" + osVersion + "; build " + build + ")";
    private static final String description = codeName + " (build " + build + ")\n" +
       "     interface version " + ifaceVersion + "\n" +
       "     implementation version " + implVersion;
    private static final String copyright = "Copyright (c) 2001-2006 Example Corp., http://www.vendor.example/";

    public static String getVersion() 
    {
        return version;
    }
    
    public static String getVersionDescription()
    {
        return description;
    }
    
    public static String getCopyright()
    {
        return copyright;
    }
    
    /**
     * Returns the build identifier string, the same value used in both version texts.
     */
    public static String getBuildtime() 
    {
        return build;
    }
}
