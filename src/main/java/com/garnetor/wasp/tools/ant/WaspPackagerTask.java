/*
 * Ant task that builds a package by turning its settings into command-line arguments for
 * CmdPackageTool. Plain attributes are stored directly, and list-valued ones are passed through
 * parseList into string vectors when they are set. Nested class-directory and library elements are
 * merged into those vectors only when processWaspTool runs. toArgs then checks the nested service,
 * other-file and depends elements and emits their option groups in a fixed order. Any failure is
 * printed to standard error and rethrown as a BuildException.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *  Task to make wasp package
 */
public class WaspPackagerTask extends Template  {
    private static final Category log =
        Category.getCategory("com.garnetor.wasp.tools.ant.WaspPackagerTask");
    /**
     * Nested service elements added by Ant; each one becomes one group of --service-name, --uri,
     * --class and related options.
     */
    private Vector serviceElements = new Vector();
    private String servicePackage = null;
    private String outputFile = null;

    /**
     * sources and libraries hold strings from attributes. srcs and libs hold the matching nested
     * NameElements until processWaspTool merges them into the string vectors.
     */
    private Vector sources = new Vector();
    private Vector srcs = new Vector();
    private Vector libraries = new Vector();
    private Vector libs = new Vector();
    private Vector otherFiles = new Vector();
    private Vector dependsElements = new Vector();

    private String descriptor = null;
    private boolean isLibrary = false;
    private String targetNamespace = null;
    private String packageVersion = null;
    private String license = null;
    private boolean clientPackage = false;
    private boolean generateWsdlDd = false;
    /**
     * wsdlFiles holds names from the wsdlFile attribute, and wsdlFilesElements holds nested
     * elements appended to it in toArgs.
     */
    private Vector wsdlFiles = new Vector();
    private Vector wsdlFilesElements = new Vector();
    private String protocol = null;
    private boolean force = false;
    private Vector excluded = new Vector();
    private Vector included = new Vector();
    /**
     * Validation is on by default; only turning it off emits an option.
     */
    private boolean validate = true;
    private String verbose = null;
    private String validateMessages = null;

    /**
     * Builds the argument list for CmdPackageTool. The order is: mode and output options, then
     * service groups, then classpath, exclude, include, lib and add/prefix pairs. After those come
     * the descriptor and flags, then the WSDL files, the depends groups, and finally validate and
     * verbose.
     */
    String[] toArgs() {
        Vector cmdLine = new Vector();
        // A package name is needed unless a descriptor is given; in client mode this check still
        // applies.
        if (descriptor == null && servicePackage == null) {
            throw new BuildException("servicePackage attribute must be specified!");
        }
        // Client mode needs an output file and never emits --package or the task-level
        // --validate-messages. For example, client plus force plus jarfile "c.jar" starts with
        // --client --force --output c.jar.
        if (clientPackage) {
            cmdLine.add("--client");
            if (outputFile == null) {
                throw new BuildException("Output file name is required");
            }
            if (force) {
                cmdLine.add("--force");
            }
            addArg("--output", outputFile, cmdLine);
        } else {
            if (servicePackage != null) {
                addArg("--package", servicePackage, cmdLine);
            }
            if (force) {
                cmdLine.add("--force");
            }
            addArg("--output", outputFile, cmdLine);
            if (validateMessages != null) {
                addArg("--validate-messages", validateMessages, cmdLine);
            }
        }

        // Name, path and class are required for each service, and the first one missing any of
        // them stops the build. wsdlFile and wsdlService are passed to addArg even when they are
        // null, while the other four options are added only when set.
        for (int i = 0; i < serviceElements.size(); ++i) {
            ServiceElement se = (ServiceElement)serviceElements.get(i);
            if (se.name == null || se.path == null || se.className == null) {
                throw new  BuildException("Name, path and class attributes are compulsory");
            }

            String className = se.className;
            String name = se.name;
            String path = se.path;
            String wsdlService = se.wsdlService;
            String wsdlFile = se.wsdlFile;
            addArg("--service-name", name, cmdLine);
            addArg("--uri", path, cmdLine);
            addArg("--class", className, cmdLine);
            addArg("--wsdl-file", wsdlFile, cmdLine);
            addArg("--wsdl-service", wsdlService, cmdLine);
            if (se.sbs != null) {
                addArg("--soap-binding-style", se.sbs, cmdLine);
            }
            if (se.ses != null) {
                addArg("--soap-encoding-style", se.ses, cmdLine);
            }
            if(se.soapProtocol != null) {
                addArg("--protocol", se.soapProtocol, cmdLine);
            }
            if (se.attachmentType != null) {
                addArg("--attachment-type", se.attachmentType, cmdLine);
            }
            if (se.validateMessages != null) {
                addArg("--validate-messages", se.validateMessages, cmdLine);
            }
        }
        for (int i = 0; i < sources.size(); ++i) {
            String source = (String)sources.get(i);
            addArg("--classpath", source, cmdLine);
        }
        for (int i = 0; i < excluded.size(); ++i) {
            String excludeMask = (String)excluded.get(i);
            addArg("--exclude", excludeMask, cmdLine);
        }
        for (int i = 0; i < included.size(); ++i) {
            String includeMask = (String)included.get(i);
            addArg("--include", includeMask, cmdLine);
        }
        for (int i = 0; i < libraries.size(); ++i) {
            String lib = (String)libraries.get(i);
            addArg("--lib", lib, cmdLine);
        }
        // Each extra file contributes an --add option with its name followed by a --prefix option
        // with its context.
        for (int i = 0; i < otherFiles.size(); ++i) {
            OtherFileElement ofe = (OtherFileElement)otherFiles.get(i);
            if (ofe.name == null) {
                throw new BuildException("Other file element must contain name attribute");
            }
            addArg("--add", ofe.name, cmdLine);
            addArg("--prefix", ofe.context, cmdLine);
        }
        addArg("--dd", descriptor, cmdLine);
        if (generateWsdlDd) {
            cmdLine.add("--generate-wsdl-dd");
        }
        if (isLibrary) {
            cmdLine.add("--library");
        }
        addArg("--tns", targetNamespace, cmdLine);
        addArg("--package-version", packageVersion, cmdLine);
        addArg("--license", license, cmdLine);
        if (protocol != null) {
            addArg("--protocol", protocol, cmdLine);
        }
        // Nested wsdl-file elements are added after the attribute values, so their --wsdl-file
        // options come after those from the wsdlFile attribute.
        wsdlFiles.addAll(nameElements2Strings(wsdlFilesElements));
        for (int i = 0; i < wsdlFiles.size(); ++i) {
            addArg("--wsdl-file", (String)wsdlFiles.get(i), cmdLine);
        }

        for (int i = 0; i < dependsElements.size(); ++i) {
            DependsElement de = (DependsElement)dependsElements.get(i);
            // Each depends element appends its own four arguments and throws if its package name
            // or minimum version is missing.
            de.toArgs(cmdLine);
        }

        if (!validate) {
            addArg("--validate", "false", cmdLine);
        }
        if (verbose != null) {
            addArg("--verbose", verbose, cmdLine);
        }
        return (String[])cmdLine.toArray(new String[0]);
    }

    void processWaspTool() throws BuildException {
        log.debug("WaspPackagerTask.processWaspTool start");
        // The nested elements are merged here, before toArgs reads libraries and sources. Without
        // this step, nested library and class-directory elements would produce no --lib or
        // --classpath options.
        addNameElements(libs, libraries);
        addNameElements(srcs, sources);

        try {
            String[] toArgsArr = toArgs();
            // The arguments are joined with spaces only for the debug log; CmdPackageTool receives
            // the array itself.
            String line="";
            for(int i=0;i<toArgsArr.length;i++){
                line+=toArgsArr[i];
                line+=" ";
            }
            log.debug("toArgs: "+line);
            CmdPackageTool.processArguments(toArgsArr);
        } catch (Exception e) {
            // Example: with verbose "2" both the message and the stack trace are printed. With
            // verbose "1" only the message is printed, unless it is null, in which case the trace
            // is printed instead.
            if(e.getMessage()!=null){
                System.err.println("Exception:\n"+e.getMessage());
            }
            if(verbose!=null) {
                int verbose=Integer.parseInt(this.verbose);
                if(verbose>1 || e.getMessage()==null) {
                    System.err.println("Stack trace:");
                    e.printStackTrace();
                }
            }

            throw new BuildException(e);
        }
        log.debug("WaspPackagerTask.processWaspTool finish");
    }

    public void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }
    public void setClientPackage(boolean flag) {
        clientPackage = flag;
    }
    public void setForce(boolean flag) {
        log.debug("force ="+flag);
        force = flag;
    }
    public void setJarfile(String outputFile) {
        this.outputFile = outputFile;
    }
    /**
     * Shortcut for jarfile plus force: it sets the output file and turns on overwriting.
     */
    public void setForcefile(String outputFile) {
        this.outputFile = outputFile;
        force=true;
    }
    public void addService(ServiceElement se) {
        this.serviceElements.add(se);
    }

    /**
     * The direction is normalized by parseDirection, so "none" or "" sets validateMessages to
     * null, which drops the option.
     */
    public void setValidateMessages(String direction) {
        if(direction!=null) {
            this.validateMessages = parseDirection(direction);
        }
    }
    /**
     * The classDirectory and classPath attributes feed the same sources list, and both become
     * --classpath options.
     */
    public void setClassDirectory(String dirs) {
        this.sources.addAll(parseList(dirs));
    }

    public void setClassPath(String dirs) {
        this.sources.addAll(parseList(dirs));
    }

    public void setExclude(String masks) {
        this.excluded.addAll(parseList(masks));
    }

    public void setInclude(String masks) {
        this.included.addAll(parseList(masks));
    }

    public void addClassDirectory(NameElement ne) {
        this.srcs.add(ne);
    }

    public void setLibrary(String libs) {
        this.libraries.addAll(parseList(libs));
    }

    public void addLibrary(NameElement ne) {
        this.libs.add(ne);
    }

    public void addOtherFile(OtherFileElement ofe) {
        this.otherFiles.add(ofe);
    }

    public void setDescriptor(String desc) {
        this.descriptor = desc;
    }
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    public void setIsLibrary(boolean flag) {
        isLibrary = flag;
    }
    public void setValidate(boolean flag) {
        validate = flag;
    }
    public void setVerbose(String level) {
        verbose = level;
    }
    public void setTargetNamespace(String tns) {
        this.targetNamespace = tns;
    }

    public void setGenerateWsdl(boolean generateWSDL) {
        generateWsdlDd = generateWSDL;
    }
    public void setWsdlFile(String wsdlFile) {
        this.wsdlFiles.addAll(parseList(wsdlFile));
    }

    /**
     * Ant calls this creator for each nested wsdl-file element. The element is recorded before Ant
     * sets its attributes, and those values are read later in toArgs.
     */
    public NameElement createWsdlFile() {
        NameElement ne = new NameElement();
        wsdlFilesElements.add(ne);
        return ne;
    }

    public DependsElement createDepends() {
        DependsElement de = new DependsElement();
        dependsElements.add(de);
        return de;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * Nested service definition. Its setters check the style, attachment and validation values at
     * the moment Ant sets them, while toArgs checks the required name, path and class.
     */
    public static class ServiceElement extends Task {
        String name = null;
        String className = null;
        String path = null;
        String wsdlFile = null;
        String wsdlService = null;
        String sbs = null;
        String ses = null;
        String soapProtocol = null;
        String attachmentType = null;
        String validateMessages = null;
        boolean generateWSDL = true;
        public ServiceElement() {
            super();
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setClass(String className) {
            this.className = className;
        }
        public void setPath(String path) {
            this.path = path;
        }
        public void setWsdlFile(String wsdlFile) {
            this.wsdlFile = wsdlFile;
        }
        public void setService(String port) {
            this.wsdlService = port;
        }

        public void setSoapBindingstyle(String style) {
            // Accepts exactly "rpc", "document" or "wrapped", compared with case.
            if (!(style.equals("rpc") || style.equals("document") ||style.equals("wrapped")))
                throw new BuildException("SOAP binding style must be either 'rpc' or 'document'");
            this.sbs=style;
        }
        public void setAttachmentType(String type) {
            // Accepts "mime" or "dime" in any case, and stores the value as written.
            if (!("mime".equalsIgnoreCase(type) || "dime".equalsIgnoreCase(type)))
                throw new BuildException("SOAP attachment type must be either 'mime' or 'dime'");
            this.attachmentType=type;
        }

        public void setValidateMessages(String direction) {
            if(direction!=null) {
                this.validateMessages = WaspPackagerTask.parseDirection(direction);
            }
        }

        public void setSoapEncodingstyle(String ses) {
            // Accepts exactly "literal" or "encoded", compared with case.
            if (!(ses.equals("literal") || ses.equals("encoded")))
                throw new BuildException("SOAP encoding style must be either 'literal' or 'encoded'");
            this.ses=ses;
        }
        public void setProtocol(String protocol) {
            this.soapProtocol = protocol;
        }
        public void setGenerateWSDL(boolean flag) {
            generateWSDL = flag;
        }
    }
    /**
     * Extra file to add to the package; context becomes the --prefix value that goes with its
     * name.
     */
    public static class OtherFileElement extends NameElement {
        String context = null;
        public OtherFileElement() {
            super();
        }
        public void setContext(String context) {
            this.context = context;
        }
    }
    public static class DependsElement {
        String pqName = null;
        String minVersion = null;
        public void setPackageQName(String pqName) {
            this.pqName = pqName;
        }
        public void setMinVersion(String minVersion) {
            this.minVersion = minVersion;
        }
        /**
         * Emits --depends followed by the package name, then --min-version followed by the
         * version. For example, name "p" and version "1" give --depends p --min-version 1.
         */
        private void toArgs(Vector cmdLine) {
            if (minVersion == null || pqName == null) {
                throw new BuildException("PackageQName and MinVersion must be specified in Depends element");
            }

            cmdLine.add("--depends");
            cmdLine.add(pqName);
            cmdLine.add("--min-version");
            cmdLine.add(minVersion);
        }
    }

    /**
     * Normalizes a validation direction string. For example, "in out" and "inout" both give
     * "inout", "in" and "out" are returned unchanged, and "none" or "" give null. Anything else,
     * including different case, throws a BuildException.
     */
    private static String parseDirection(String direction) {
        if("in out".equals(direction)) {
            return "inout";
        } else  if("inout".equals(direction)) {
            return "inout";
        } else  if("in".equals(direction)) {
            return "in";
        } else  if("out".equals(direction)) {
            return "out";
        } else  if("none".equals(direction) || "".equals(direction)) {
            return null;
        } else {
            throw new BuildException("Incorrect value for attribute 'validateMessages': must be 'none', 'inout', 'in' or 'out'. It is: "+direction);
        }
    }
}
