package com.garnetor.wasp.tools.ant;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Ant task to perform wasp deploy operation.
 * It is equivalent to the following command-line operation<br>
 * <tt>DeployTool --deploy --target=&lt;targetURL&gt; &lt;<i>jarFile</i>&gt;</tt>
 *
 */
public class DeployTask extends Template {
    /**
     * Ant task that turns its attributes into deploy-tool arguments and runs the deployment in the
     * same JVM.
     */
    private static final Category log =
            Category.getCategory(DeployTask.class.getName());

    public Path pathRef = null;
    public Path path = null;
    public String targetURL = null;
    public String jar = null;
    public String servicePackage = null;
    public String className = null;
    public String classpath = null;
    public String servicePath = null;
    public String serviceName = null;
    public String context = null;
    public String username = null;
    public String password = null;
    public String securityProvider = null;
    public String sbs = null;	// soap binding style
    public String ses = null;	// soap encoding style
    public String protocol = null;
    public String attachmentType = null;
    public boolean generateWsdl = true;
    public boolean disabled = false;
    public boolean redeploy = false;
    public boolean force = false;
    private boolean validate = true;
    private String verbose = null;

    protected void processWaspTool() throws BuildException {

        log.debug("DeployTask.processWaspTool start");

        try {
            // Sets a JVM-wide system property that stays in effect after the task returns.
            System.setProperty("wasp.dontMaskPassword", "true");
            if (this.targetURL == null) {
                System.err.println("Using default server URL: 'http://localhost:6060'");
            }

            // The jar branch runs whenever a jar is given or no class is given; the class branch,
            // taken only without a jar, requires a service path.
            if (this.jar != null || className == null) {
                if (this.jar == null && className == null) {
                    throw new BuildException(
                            "Classname or jar file must be specified");
                }
                // These assignments apply the current fields to themselves; toArgs builds the
                // classpath from them afterwards.
                classpathRef(pathRef);
                classpath(path);
                String[] toArgsArr = this.toArgs();
                String line = "";
                for (int i = 0; i < toArgsArr.length; ++i ) {
                    // keep the password out of the log
                    if (i > 0 && "--password".equals(toArgsArr[i - 1])) {
                        line = line + "****";
                    } else {
                        line = line + toArgsArr[i];
                    }
                    line = line + " ";
                }
                log.debug("toArgs: " + line);
                CmdDeployTool.processArguments(toArgsArr);
            } else {

                if (null == servicePath) {
                    throw new BuildException(
                            "Service path must be specified");
                }
                classpathRef(pathRef);
                classpath(path);
                String[] toArgsArr = this.toArgs();
                String line = "";
                for (int i = 0; i < toArgsArr.length; ++i ) {
                    // keep the password out of the log
                    if (i > 0 && "--password".equals(toArgsArr[i - 1])) {
                        line = line + "****";
                    } else {
                        line = line + toArgsArr[i];
                    }
                    line = line + " ";
                }
                log.debug("toArgs: " + line);
                CmdDeployTool.processArguments(toArgsArr);
            }

        }
        catch (Exception e) {
            // The message is printed only when present; the stack trace follows only for a verbose
            // level above 1 or a missing message.
            if (e.getMessage() != null) {
                System.err.println("Exception:\n" +e.getMessage());
            }
            if (verbose != null) {
                // A non-numeric verbose value throws NumberFormatException here, replacing the
                // original failure.
                int verbose = Integer.parseInt(this.verbose);
                if (verbose > 1 || e.getMessage() == null) {
                    System.err.println("Stack trace:");
                    e.printStackTrace();
                }
            }
            throw new BuildException( e );
        }
        log.debug("DeployTask.processWaspTool finish");
    }

    /**
     * Sets target to deploy to.
     *
     * @param targetURL deploy target URL
     */
    public void setTarget(String targetURL) {
        this.targetURL = targetURL;
    }

    /**
     * Sets the disabled flag.
     *
     * @param flag flag to set it.
     */
    public void setDisabled(boolean flag) {
        this.disabled = flag;
    }

    /**
     * Sets the generateWsdl flag.
     *
     * @param flag flag to set generation.
     */
    public void setGenerateWsdl(boolean flag) {
        this.generateWsdl = flag;
    }

    /**
     * Sets jar file to deploy.
     *
     * @param jar jar file with services to deploy.
     */
    public void setJarFile(String jar) {
        this.jar = jar;
    }

    /**
     * Sets class to deploy.
     *
     * @param className class name to deploy.
     */
    public void setClass(String className) {
        this.className = className;
    }

    /**
     * Sets service name.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Sets security provider
     *
     * @param provider security provider name
     */
    public void setSecurityProvider(String provider) {
        this.securityProvider = provider;
    }

    /**
     * Sets context for new service
     *
     * @param context preferred context to set for new service
     */
    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Sets user name for the deployment if needed
     *
     * @param username user name
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets user password for the deployment if needed
     *
     * @param password user password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * -sbs      --soap-binding-style              soap binding style
     * should be 'rpc' or 'document'
     *
     * @param style binding style (rpc or document / wrapped)
     */
    public void setSoapBindingStyle(String style) {
        // "wrapped" is accepted too, although the error message lists only rpc and document.
        if (!( "rpc".equalsIgnoreCase(style)
                || "document".equalsIgnoreCase(style)
                || "wrapped".equalsIgnoreCase(style))) {
            throw new BuildException("Soap binding style must be either rpc or document");
        }
        this.sbs = style;
    }

    /**
     * -att      --attachment-type   mime or dime   MIME (or DIME)
     * should be 'mime' or 'dime'
     *
     * @param type attachment type
     */
    public void setAttachmentType(String type) {
        if (!( "mime".equalsIgnoreCase(type)
                || "dime".equalsIgnoreCase(type))) {
            // The message speaks of the binding style although this checks the attachment type.
            throw new BuildException("Soap binding style must be either mime or dime");
        }
        this.attachmentType = type;
    }

    /**
     * -ses      --soap-encoding-style             soap encoding style
     *                              should be 'encoded' or 'literal'
     *
     * @param style encoding style (encoded or literal)
     */
    public void setSoapEncodingStyle(String style) {
        if (!( "literal".equalsIgnoreCase(style)
                || "encoded".equalsIgnoreCase(style))) {
            throw new BuildException("Soap encoding style must be either encoded or literal");
        }
        this.ses = style;
    }

    /**
     * Sets protocol for the deployment
     *
     * @param protocol protocol to use in deployment
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Sets package name to assign to deployed service.
     *
     * @param servicePackage servicePackage to assign to deployed service.
     */
    public void setPackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }


    /**
     * Set redeploy flag. If set to <i>true</i>, the service is redeployed.
     *
     * @param flag flag to set redeployment
     */
    public void setRedeploy(boolean flag) {
        log.debug("redeploy " + flag);
        this.redeploy = flag;
    }

    /**
     * Set the force flag. If set to <i>true</i> force the deployment if possible.
     *
     * @param flag flag to set force
     */
    public void setForce(boolean flag) {
        this.force = flag;
    }

    /**
     * Transform the parameter on the task into a arg array appropriate for the tool
     *
     * @return arguments to start the tool
     */
    public String[] toArgs() {
        Vector retVal = new Vector();

        retVal.add("--deploy");

        retVal.add("--target");
        if (this.targetURL != null) {
            retVal.add(this.targetURL);
        } else {
            // Without a target the default URL is used, matching the message printed in
            // processWaspTool.
            retVal.add("http://localhost:6060");
        }

        if (this.context != null) {
            retVal.add("--context");
            retVal.add(this.context);
        }

        if (this.redeploy) {
            retVal.add("--redeploy");
        }

        if (this.force) {
            retVal.add("--force");
        }

        // Validation is passed only when turned off, leaving the tool's default otherwise.
        if (!this.validate) {
            retVal.add("--validate");
            retVal.add("false");
        }

        if (this.verbose != null) {
            retVal.add("--verbose");
            retVal.add(this.verbose);
        }

        if (this.sbs != null) {
            retVal.add("--soap-binding-style");
            retVal.add(this.sbs);
        }

        if (this.ses != null) {
            retVal.add("--soap-encoding-style");
            retVal.add(this.ses);
        }

        if (this.protocol != null) {
            retVal.add("--protocol");
            retVal.add(this.protocol);
        }

        if (this.attachmentType != null) {
            retVal.add("--attachment-type");
            retVal.add(this.attachmentType);
        }

        if (this.disabled) {
            retVal.add("--disabled");
        }

        if (this.username != null) {
            retVal.add("--username");
            retVal.add(this.username);
        }

        if (this.password != null) {
            retVal.add("--password");
            retVal.add(this.password);
        }

        if (this.securityProvider != null) {
            retVal.add("--security-provider");
            retVal.add(this.securityProvider);
        }

        if (this.servicePackage != null) {
            retVal.add("--package");
            retVal.add(this.servicePackage);
        }

        if (this.serviceName != null) {
            retVal.add("--service-name");
            retVal.add(this.serviceName);
        }

        if (this.className != null) {
            retVal.add("--class");
            retVal.add(this.className);
            // the URI is passed only together with --class, when one was given
            if (this.servicePath != null) {
                retVal.add("--uri");
                retVal.add(this.servicePath);
            }
        }

        // Appends nested classpath entries to any classpath reference, so both sources end up in
        // the one --classpath value.
        if (this.path != null) {
            if (pathRef != null) {
                Path merged = new Path(this.project);
                merged.append(pathRef);
                merged.append(this.path);
                pathRef = merged;
            } else {
                pathRef = this.path;
            }
        }

        if (pathRef != null) {
            String classpath = pathRef.toString();
            retVal.add("--classpath");
            retVal.add(classpath);
        }

        if (jar != null) {
            retVal.add(jar);
        }

        String[] retArray = (String[]) retVal.toArray(new String[0]);

        return retArray;
    }

    /**
     * set the servicePath from the a uri
     *
     * @param servicePath servicePath from the a uri
     */
    public void setURI(String servicePath) {
        this.servicePath = servicePath;
    }

    /**
     * sets the classpath using a reference to an existing classpath
     *
     * @param ref ref for existing classpath
     */
    public void setClasspathRef(Reference ref) {
        // Replaces any classpath reference set earlier; only the last setClasspathRef counts.
        pathRef = new Path(this.project);
        pathRef.setRefid(ref);
    }

    public String toString() {
        return "DeployTask: targetURL=" + this.targetURL +
                " jar=" + this.jar +
                " className=" + this.className +
                " servicePath=" + this.servicePath;
    }

    private void classpathRef(Path path) {
        this.pathRef = path;
    }

    private void classpath(Path path) {
        this.path = path;
    }

    /**
     * Nested classpath elements replace any earlier one, since each call makes a new Path.
     */
    public Path createClasspath() {
        this.path = new Path(project);
        return this.path;
    }

    public void setValidate(boolean flag) {
        validate = flag;
    }

    public void setVerbose(String level) {
        verbose = level;
    }
}
