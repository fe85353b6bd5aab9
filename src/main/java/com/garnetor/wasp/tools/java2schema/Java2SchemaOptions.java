package com.garnetor.wasp.tools.java2schema;

import java.util.Map;
import java.util.Set;

/**
 * <code>Java2SchemaOptions</code> interface provides access to
 * various options of Java2Schema tool
 *
 */
public interface Java2SchemaOptions {

    /** Returns the value specified by <code>--output-directory</code>
     *  option */
    public String getDestinationDir();

    /** Returns Map instance that contains key-value pairs from all
     *  <code>--package-mapping</code> options
     */
    public Map getPackageNamespaceMap();

    /** Returns Map instance that contains key-value pairs from all
     *  <code>--inherit</code> options
     */
    public Map getInheritanceMap();

    /** Returns <code>false</code> if the <code>--no-java-mapping-extension</code>
     *  option was specified, otherwise <code>true</code> */
    public boolean isJavaMappingExtension();

    /** Returns Set instance that conatins all values from
     *  <code>--add-type</code> options
     */
    public Set getExtraTypes();

    /** Returns Set instance that conatins all values from
     *  <code>--reference</code> options
     */
    public Set getReferencedSchemas();

    /** Returns Set instance that conatins all values from
     *  <code>--insert</code> options
     */
    public Set getInsertedSchemas();

    /** Returns the value specified by <code>--output-filename</code>
     *  option */
    public String getOutputFileName();

    /** Returns Set instance that conatins all values from
     *  <code>--include-class</code> options
     */
    public Set getIncludedClasses();

    /** Returns Set instance that conatins all values from
     *  <code>--exclude-class</code> options
     */
    public Set getExcludedClasses();

    /** Returns the value specified by <code>--classpath</code>
     *  option */
    public String getClasspath();

    /** Returns the SOAP encoding style constant (1 for literal, 0 for encoded)
     *  depending on values specified  by <code>--soap-encoding-style</code>
     *  option or default value if the option was not specified  */
    public int getSoapEncodingStyle();

    /** Returns <code>true</code> unless the
     *  <code>--singledim-arrays</code> option was specified */
    public boolean isMultidimArrays();

    /** Returns the value specified by <code>--deployment-descriptor</code>
     *  option */
    public String getDeploymentDescriptor();

    /** Returns the value specified by <code>--processing</code>
     *  option */
    public String getProcessing();

    /** Returns <code>true</code> if the
     *  <code>--generate-wsdl</code> option was specified, false otherwise */
    public boolean isGenerateWSDL();

    /** Returns the value specified by <code>--verbose</code>
     *  option. If the option was not specified, returns -1 */
    public int getVerbose();

    /** Returns <code>true</code> if the
     *  <code>--force</code> option was specified, false otherwise */
    public boolean isForce();

    /** Returns the value specified by <code>--use-nillable</code> option as
     *  Boolean instance or null if the option was not specified */
    public Boolean getUseNillable();

    /** Returns the array of class names - remaining comman-line arguments
     */
    public String[] getClassNames();

}
