/*
 * Ant task that runs a sequence of deploy and undeploy operations by turning each one into
 * command-line arguments and passing them to CmdDeployTool.main. Ant builds each nested deploy or
 * undeploy element through createDeploy or createUndeploy, which queue it in the shared tasks
 * list. Classpath settings on the outer element are kept in pathRef and path. processWaspTool then
 * walks the list in order, and processDeploy or processUndeploy checks each item, copies the outer
 * classpaths into it and converts it with toArgs. Any failure surfaces as a BuildException.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class DeployToolTask extends Template {

    /**
     * Holds DeployTask and UndeployTask items in the order their elements were created;
     * processWaspTool runs them in that order.
     */
    protected Vector tasks = new Vector();
    /**
     * Classpath built from the classpathRef attribute by setClasspathRef; stays null when the
     * attribute is absent.
     */
    protected Path pathRef = null;
    /**
     * Nested classpath from createClasspath; a later nested classpath replaces an earlier one
     * because each call makes a new Path.
     */
    protected Path path = null;
    protected String soapProtocol = null;

    /**
     * One nested deploy element: Ant sets its attributes through the setters, and processDeploy
     * reads its public fields and calls toArgs to get the command line.
     */
    public static class DeployTask extends Task {

        /**
         * Enclosing task, used only for its project when two classpaths must be merged into a new
         * Path.
         */
        private final DeployToolTask owner;

        public DeployTask(DeployToolTask owner) {
            this.owner = owner;
            serverURL = null;
            jarFile = null;
            className = null;
            servicePath = null;
            packageContext = null;
            password = null;
            username = null;
            classpath = null;
            securityProvider = null;
            pathRef = null;
            path = null;
            servicePackage = null;
            disabled = false;
            sbs = null;
            ses = null;
            soapProtocol = null;
        }

        public void setServerurl(String serverURL) {
            this.serverURL = serverURL;
        }

        public void setDisabled(boolean flag) {
            disabled = flag;
        }

        public void setJarfile(String jarFile) {
            this.jarFile = jarFile;
        }

        public void setServiceclass(String className) {
            this.className = className;
        }

        public void setSecurityProvider(String provider) {
            securityProvider = provider;
        }

        public void setPackageContext(String packageContext) {
            this.packageContext = packageContext;
        }

        /**
         * Private, but the enclosing DeployToolTask may still call it because Java grants private
         * access within the same top-level class; processDeploy uses it to pass the outer
         * classpath reference in before toArgs.
         */
        private void classpathRef(Path path) {
            pathRef = path;
        }

        private void classpath(Path path) {
            this.path = path;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setSoapBindingStyle(String sbs) {
            // Matching is exact and case-sensitive, so a value such as "RPC" fails here, when the
            // attribute is set, not later in the deploy tool.
            if (!sbs.equals("rpc") && !sbs.equals("document")) {
                throw new BuildException("Soap binding style must be either rpc or document");
            } else {
                this.sbs = sbs;
                return;
            }
        }

        public void setSoapEncodingStyle(String ses) {
            if (!ses.equals("literal") && !ses.equals("encoded")) {
                throw new BuildException("Soap encoding style must be either encoded or literal");
            }
            this.ses = ses;
        }
        
        public void setProtocol(String protocol) {
            // Only the two exact names are accepted; the stored value is the string that toArgs
            // passes after --protocol.
            if (protocol.equals("soap11")) {
                soapProtocol = "soap11";
            } else if (protocol.equals("soap12")) {
                soapProtocol = "soap12";
            } else {
                throw new BuildException("Protocol name must be either soap11 or soap12");
            }
        }

        /**
         * The summary shows only server URL, jar file, class name and service path; credentials,
         * package and classpath are left out.
         */
        public String toString() {
            return (new StringBuffer()).append("Deploy task: serviceURL=").append(serverURL).append(" jarFile=").append(jarFile).append(" className=").append(className).append(" servicePath=").append(servicePath).toString();
        }

        public void setServicepackage(String servicePackage) {
            this.servicePackage = servicePackage;
        }

        /**
         * Builds the argument array in a fixed order: the mode flag and -t with the server URL
         * come first, then each optional pair only when its field is set. For example, serverURL
         * S, jarFile a.jar and disabled true give --deploy, -t, S, --disabled, -j, a.jar.
         * serverURL is added even when null, so callers check it first, as processDeploy does.
         */
        public String[] toArgs() {
            Vector retVal = new Vector();
            retVal.add("--deploy");
            retVal.add("-t");
            retVal.add(serverURL);
            String classpath;
            if (servicePackage != null) {
                retVal.add("-p");
                retVal.add(servicePackage);
            }
            if (packageContext != null) {
                retVal.add("-C");
                retVal.add(packageContext);
            }
            if (sbs != null) {
                retVal.add("--sbs");
                retVal.add(sbs);
            }
            if (ses != null) {
                retVal.add("--ses");
                retVal.add(ses);
            }
            if (soapProtocol != null) {
                retVal.add("--protocol");
                retVal.add(soapProtocol);
            }
            if (disabled) {
                retVal.add("--disabled");
            }
            if (username != null) {
                retVal.add("--username");
                retVal.add(username);
            }
            if (password != null) {
                retVal.add("--password");
                retVal.add(password);
            }
            if (jarFile != null) {
                retVal.add("-j");
                retVal.add(jarFile);
            }
            // A class-based deploy also passes -u with the service path when one is set.
            // processDeploy checks that the path is present when no jar file is given.
            if (className != null) {
                retVal.add("-c");
                retVal.add(className);
                if (servicePath != null) {
                    retVal.add("-u");
                    retVal.add(servicePath);
                }
            }
            // When both a reference and a nested classpath exist, both are appended to a new
            // Path. A single --classpath then carries both.
            if (path != null)
                if (pathRef != null) {
                    // The owner's project backs the new Path; pathRef is replaced by the merged
                    // path, with the reference entries placed before the nested ones.
                    Path merged = new Path(owner.project);
                    merged.append(pathRef);
                    merged.append(path);
                    pathRef = merged;
                } else {
                    pathRef = path;
                }
            if (pathRef != null) {
                // Path.toString gives all entries as a single string joined by the platform path
                // separator, so one --classpath argument carries them all.
                classpath = pathRef.toString();
                retVal.add("--classpath");
                retVal.add(classpath);
            }
            if (securityProvider != null) {
                retVal.add("--secprovider");
                retVal.add(securityProvider);
            }
            if (soapProtocol != null) {
                retVal.add("--protocol");
                retVal.add(soapProtocol);
            }
            return (String[]) retVal.toArray(new String[0]);
        }

        public void setServicepath(String servicePath) {
            this.servicePath = servicePath;
        }
        /**
         * Public so processDeploy can check required values directly; all start null, and disabled
         * false, until Ant calls the matching setters.
         */
        public String serverURL;
        public String jarFile;
        public String className;
        public String servicePath;
        public String packageContext;
        public String password;
        public String username;
        public String classpath;
        public String securityProvider;
        public Path pathRef;
        public Path path;
        public String servicePackage;
        public boolean disabled;
        public String sbs;
        public String ses;
        public String soapProtocol;
    }

    /**
     * One nested undeploy element; it names its target by service package or jar file rather than
     * by class, and its force flag is passed as -f.
     */
    public static class UndeployTask extends Task {

        public UndeployTask(DeployToolTask owner) {
            this.owner = owner;
            serverURL = null;
            servicePackage = null;
            force = false;
            jarFile = null;
            password = null;
            username = null;
            securityProvider = null;
            packageContext = null;
        }

        public void setPackageContext(String packageContext) {
            this.packageContext = packageContext;
        }

        public void setServerurl(String serverURL) {
            this.serverURL = serverURL;
        }

        public void setSecurityProvider(String provider) {
            securityProvider = provider;
        }

        public String toString() {
            return (new StringBuffer()).append("Undeploy task: serverURL=").append(serverURL).append(" servicePackage=").append(servicePackage).append(" force=").append(force).append(" jarFile=").append(jarFile).toString();
        }

        public void setServicepackage(String servicePackage) {
            this.servicePackage = servicePackage;
        }

        private void classpathRef(Path ref) {
            pathRef = ref;
        }

        private void classpath(Path path) {
            this.path = path;
        }

        /**
         * Same layout as DeployTask.toArgs but with --undeploy and a different set of options, and
         * -C placed last. For example, serverURL S, servicePackage p and force true give
         * --undeploy, -t, S, -p, p, -f.
         */
        public String[] toArgs() {
            Vector retVal = new Vector();
            retVal.add("--undeploy");
            retVal.add("-t");
            retVal.add(serverURL);
            String classpath;
            if (servicePackage != null) {
                retVal.add("-p");
                retVal.add(servicePackage);
            }
            if (jarFile != null) {
                retVal.add("-j");
                retVal.add(jarFile);
            }
            if (force) {
                retVal.add("-f");
            }
            if (username != null) {
                retVal.add("--username");
                retVal.add(username);
            }
            if (password != null) {
                retVal.add("--password");
                retVal.add(password);
            }
            // Same classpath merge as in DeployTask: the reference and the nested path go into a new Path.
            if (path != null) {
                if (pathRef != null) {
                    Path merged = new Path(owner.project);
                    merged.append(pathRef);
                    merged.append(path);
                    pathRef = merged;
                } else {
                    pathRef = path;
                }
            }
            if (pathRef != null) {
                classpath = pathRef.toString();
                retVal.add("--classpath");
                retVal.add(classpath);
            }
            if (securityProvider != null) {
                retVal.add("--secprovider");
                retVal.add(securityProvider);
            }
            if (packageContext != null) {
                retVal.add("-C");
                retVal.add(packageContext);
            }
            return (String[]) retVal.toArray(new String[0]);
        }

        public void setJarfile(String jarFile) {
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
        public String serverURL;
        public String servicePackage;
        public boolean force;
        public String jarFile;
        public String password;
        public String username;
        public String securityProvider;
        public String packageContext;
        public Path pathRef;
        public Path path;
        private final DeployToolTask owner;
    }

    public DeployToolTask() {
    }

    /**
     * Prints a notice to standard error and sets the wasp.dontMaskPassword system property to true
     * for the whole JVM, then runs every queued item in order. A failing item throws, so the items
     * after it are not run.
     */
    public void processWaspTool()
            throws BuildException {
        System.err.println("This class is deprecated. Please use DeployTask and UndeployTask instead.");
        System.setProperty("wasp.dontMaskPassword", "true");
        int taskNum = tasks.size();
        Object task = null;
        for (int i = 0; i < taskNum; i++) {
            task = tasks.get(i);
            // The two instanceof checks are independent; since the list only receives these two
            // nested types, each entry matches exactly one of them.
            if (task instanceof DeployTask) {
                processDeploy((DeployTask) task);
            }
            if (task instanceof UndeployTask) {
                processUndeploy((UndeployTask) task);
            }
        }

    }

    protected void processDeploy(DeployTask task)
            throws BuildException {
        try {
            // Parsed as (no jar and no class) or no URL. With jarFile a.jar and no serverURL the
            // check throws; with className C, a URL and no jar it passes on to the service path
            // check below.
            if (task.jarFile == null && task.className == null || task.serverURL == null) {
                throw new BuildException("URL of the server and a classname or jar file must be specified");
            }
            if (task.jarFile != null) {
                // The outer classpaths are copied in just before toArgs, which merges them into a
                // single --classpath value.
                task.classpathRef(pathRef);
                task.classpath(path);
                CmdDeployTool.main(task.toArgs());
            } else {
                // A class-based deploy needs a service path, which toArgs sends with -u.
                if (task.servicePath == null) {
                    throw new BuildException("Service path must be specified");
                }
                task.classpathRef(pathRef);
                task.classpath(path);
                CmdDeployTool.main(task.toArgs());
            }
        } catch (Exception e) {
            // Every exception, including the BuildExceptions thrown above, is wrapped in a new
            // BuildException with the original as its cause.
            throw new BuildException(e);
        }
    }

    protected void processUndeploy(UndeployTask task)
            throws BuildException {
        try {
            // Parsed as (no jar and no package) or no URL, so a server URL plus either a jar file
            // or a service package is required.
            if (task.jarFile == null && task.servicePackage == null || task.serverURL == null) {
                throw new BuildException("URL of the server and a package or jar file must be specified");
            }
            if (task.jarFile != null) {
                task.classpathRef(pathRef);
                task.classpath(path);
                CmdDeployTool.main(task.toArgs());
            } else if (task.servicePackage != null) {
                task.classpathRef(pathRef);
                task.classpath(path);
                CmdDeployTool.main(task.toArgs());
            }
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    /**
     * Ant calls this for each nested deploy element and then sets attributes on the returned
     * object, so the item is queued before it is configured.
     */
    public Object createDeploy() {
        DeployTask task = new DeployTask(this);
        tasks.add(task);
        return task;
    }

    public Object createUndeploy() {
        UndeployTask task = new UndeployTask(this);
        tasks.add(task);
        return task;
    }

    /**
     * Wraps the reference in a new Path, which Ant resolves through the project when the path is
     * read; a second call replaces the first.
     */
    public void setClasspathRef(Reference ref) {
        pathRef = new Path(project);
        pathRef.setRefid(ref);
    }

    public Path createClasspath() {
        path = new Path(project);
        return path;
    }
}
