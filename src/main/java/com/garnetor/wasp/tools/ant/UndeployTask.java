package com.garnetor.wasp.tools.ant;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * An ant task that undeploys a service.
 * <p>
 * 
 * <pre>
 *     &lt;wasp:undeploy 
 *         validate=&quot;true|false&quot;
 * 		Should validation be performed before undeploment?
 *         Default on... 
 * 		
 *         jarFile=&quot;JAR file&quot;
 * 		A jar file to undeploy.  
 *         Preferred over other versions.
 * 		
 *         package=&quot;packaged name&quot;
 * 		A packaged or import format service to undeploy.
 *         This is same as the &lt;name&gt; tag in service.xml
 * 		
 *         context=&quot;web context&quot;
 * 		The web context of the tool.
 * 		
 *         [force="true|false"]
 *         Force undeployment? 
 *         
 *         [username="username for the host in question"]
 * 		
 *         [password="password for the user which is used for the host
 * 			in question"]
 * 		
 *         [verbose="verbosity level"]
 *         Be verbose; levels above 1 also print stack traces
 * 		
 *         classpathref="reference to a classpath"
 * 		The classpath to use for the undeployer. 
 *         This is needed if the tool doesn't know where some of the
 * 		class files are located. 
 *         A nested &lt;classpath&gt; element may be used as well.
 * 		
 *         [securityProvider=&quot;security provider class&quot;] 
 *         Security provider class for SSL. 
 * 		--security-provider
 * 		
 *         target="target URL"
 * 		Target web service. 
 * 		Example: <code>http://localhost:6060</code>
 *     /&gt;
 * </pre>
 * 
 */

public class UndeployTask extends Template {
    /**
     * Logs under the DeployToolTask category name, not this class's.
     */
    private final static Category log = Category
            .getCategory("com.garnetor.wasp.tools.ant.DeployToolTask");

    public Path pathRef = null;

    public Path path = null;

    public String targetURL = null;

    public String context = null;

    public String servicePackage = null;

    public String jarFile = null;

    public String password = null;

    public String username = null;

    public String securityProvider = null;

    public boolean force = false;

    private boolean validate = true;

    private String verbose = null;

    protected void processWaspTool() throws BuildException {
        try {
            // Set before the try and never cleared here; when nested properties were given,
            // execute's restore removes it again, otherwise it stays set for the JVM.
            System.setProperty("wasp.dontMaskPassword", "true");
            // Only a warning; toArgs supplies the same default URL, so a missing target is not an
            // error.
            if (targetURL == null) {
                System.err
                        .println("Using default server URL: 'http://localhost:6060'");
            }
            // Only the package or jar is required; the message also mentions the URL, but a
            // default is used for it.
            if (jarFile == null && servicePackage == null) {
                throw new BuildException(
                        "URL of the server and a package or jar file must be specified");
            }

            // Both branches run the same calls; toArgs sends whichever of package and jar is set,
            // and both when both are set.
            if (jarFile != null) {
                // These calls assign each field to itself, so they change nothing.
                classpathRef(pathRef);
                classpath(path);
                CmdDeployTool.processArguments(toArgs());
            } else if (servicePackage != null) {
                classpathRef(pathRef);
                classpath(path);
                CmdDeployTool.processArguments(toArgs());
            }
        } catch (Exception e) {
            // Exceptions with a message print only the message unless verbose is above 1; those
            // without a message always get a stack trace when verbose is set.
            if (e.getMessage() != null) {
                System.err.println("Exception:\n" + e.getMessage());
            }
            if (verbose != null) {
                // A non-numeric verbose value throws NumberFormatException here, which replaces
                // the original exception.
                int verbose = Integer.parseInt(this.verbose);
                if (verbose > 1 || e.getMessage() == null) {
                    System.err.println("Stack trace:");
                    e.printStackTrace();
                }
            }
            throw new BuildException(e);
        }
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setTarget(String targetURL) {
        this.targetURL = targetURL;
    }

    public void setSecurityProvider(String provider) {
        this.securityProvider = provider;
    }

    public void setPackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    private void classpathRef(Path ref) {
        pathRef = ref;
    }

    private void classpath(Path path) {
        this.path = path;
    }

    /**
     * Order matters: options first, then the classpath, the package, and the jar file last as a
     * bare positional argument.
     */
    public String[] toArgs() {
        Vector retVal = new Vector();

        retVal.add("--undeploy");

        retVal.add("--target");
        if (targetURL != null) {
            retVal.add(targetURL);
        } else {
            retVal.add("http://localhost:6060");
        }

        if (context != null) {
            retVal.add("--context");
            retVal.add(context);
        }

        if (force) {
            retVal.add("--force");
        }

        // Validation is on by default, so the flag is sent only to turn it off.
        if (!validate) {
            retVal.add("--validate");
            retVal.add("false");
        }

        if (verbose != null) {
            retVal.add("--verbose");
            retVal.add(verbose);
        }

        if (username != null) {
            retVal.add("--username");
            retVal.add(username);
        }

        // The password goes to the tool in plain text as a command-line argument.
        if (password != null) {
            retVal.add("--password");
            retVal.add(password);
        }

        if (securityProvider != null) {
            retVal.add("--security-provider");
            retVal.add(securityProvider);
        }

        // Merges the classpathref path and the nested classpath into a new Path.
        if (path != null) {
            if (pathRef == null) {
                pathRef = path;
            } else {
                Path merged = new Path(project);
                merged.append(pathRef);
                merged.append(path);
                pathRef = merged;
            }
        }

        if (pathRef != null) {
            String classpath = pathRef.toString();
            retVal.add("--classpath");
            retVal.add(classpath);
        }

        if (servicePackage != null) {
            retVal.add("--package");
            retVal.add(servicePackage);
        }

        if (jarFile != null) {
            retVal.add(jarFile);
        }

        return (String[]) retVal.toArray(new String[0]);
    }

    public void setJarFile(String jarFile) {
        this.jarFile = jarFile;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Omits the context, credentials and classpath.
     */
    public String toString() {
        StringBuffer retVal = new StringBuffer();
        retVal.append("Undeploy task: ");
        retVal.append("targetURL=");
        retVal.append(targetURL);
        retVal.append(" servicePackage=");
        retVal.append(servicePackage);
        retVal.append(" force=");
        retVal.append(force);
        retVal.append(" jarFile=");
        retVal.append(jarFile);
        return retVal.toString();
    }

    // 	 Nested CP element, etc.
    public void setClasspathRef(Reference ref) {
        // Each call replaces any earlier reference.
        pathRef = new Path(project);
        pathRef.setRefid(ref);
    }

    public Path createClasspath() {
        // A second nested classpath replaces the first; only the last one is used.
        path = new Path(project);
        return path;
    }

    public void setValidate(boolean flag) {
        this.validate = flag;
    }

    public void setVerbose(String level) {
        this.verbose = level;
    }
}
