/*
 * An Ant task that collects attributes and nested elements into fields and turns them into one
 * argument array for CmdPackageTool.processArguments. List-valued attributes are split by
 * parseList and appended to Vectors, while nested elements are kept in separate Vectors.
 * processWaspTool first merges nested class directories and libraries into the string lists, then
 * calls toArgs, which checks required values and emits options in a fixed order. Any failure is
 * reported on stderr, with a stack trace depending on the verbose level, and rethrown as a
 * BuildException.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Packager Ant task
 */
public class WaspPackagerTask extends Template {
    /**
     * Used only for debug tracing: start and finish of processWaspTool, the force flag, and the
     * joined argument line.
     */
    private static final Category log = Category.getCategory("com.garnetor.wasp.tools.ant.WaspPackagerTask");

    /**
     * Nested service elements in the order they were added; each one becomes its own group of
     * arguments in toArgs.
     */
    private Vector serviceElements = new Vector();
    private String servicePackage = null;
    private String outputFile = null;
    /**
     * String entries from the classDirectory and classPath attributes; processWaspTool appends the
     * nested classDirectory names from srcs before toArgs reads this list.
     */
    private Vector sources = new Vector();
    private Vector srcs = new Vector();
    /**
     * String entries from the library attribute; processWaspTool adds the nested library names
     * from libs here.
     */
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
     * Names from the wsdlFile attribute; toArgs appends the names of nested wsdlFile elements from
     * wsdlFilesElements to this same list.
     */
    private Vector wsdlFiles = new Vector();
    private Vector wsdlFilesElements = new Vector();
    private String protocol = null;
    private boolean force = false;
    private Vector excluded = new Vector();
    private Vector included = new Vector();
    /**
     * Defaults to true; only a false value produces an argument.
     */
    private boolean validate = true;
    /**
     * Kept as a string and passed through as given; it is parsed as an int only when processing
     * fails.
     */
    private String verbose = null;
    /**
     * Holds the normalized direction from parseDirection, or null when the value was 'none' or
     * empty.
     */
    private String validateMessages = null;

    /**
     * Transform task parameters into args format which will be used by the package tool
     *
     * @return Args
     */
    String[] toArgs() {
        // Options are emitted in a fixed order: mode options, per-service groups, classpath,
        // exclude, include, lib, other files, descriptor, flags, namespace, version, license,
        // protocol, WSDL files, depends, validate, verbose.
        Vector cmdLine = new Vector();

        // A servicePackage is needed only when no descriptor is given; a task with just a
        // descriptor passes this check.
        if ((this.descriptor == null) && (this.servicePackage == null)) {
            throw new BuildException("servicePackage attribute must be specified!");
        }

        // Client mode puts --client first and requires an output file; the task-level
        // validateMessages is emitted only in the non-client branch.
        if (this.clientPackage) {
            cmdLine.add("--client");
            if (this.outputFile == null) {
                throw new BuildException("Output file name is required");
            }
            if (this.force) {
                cmdLine.add("--force");
            }
            addArg("--output", this.outputFile, cmdLine);
        } else {
            if (servicePackage != null) {
                addArg("--package", this.servicePackage, cmdLine);
            }

            if (this.force) {
                cmdLine.add("--force");
            }

            // Here outputFile is not checked and may still be null when it reaches addArg.
            addArg("--output", this.outputFile, cmdLine);

            if (this.validateMessages != null) {
                addArg("--validate-messages", this.validateMessages, cmdLine);
            }
        }

        for (int i = 0; i < serviceElements.size(); i++) {
            ServiceElement se = ((ServiceElement) serviceElements.get(i));
            // All three attributes are checked before any argument of this service is added.
            if ((se.name == null) ||
                (se.path == null) ||
                (se.className == null)) {
                throw new BuildException("Name, path and class attributes are compulsory");
            }
            String className = se.className;
            String name = se.name;
            String path = se.path;
            String wsdlService = se.wsdlService;
            String wsdlFile = se.wsdlFile;

            addArg("--service-name", name, cmdLine);
            addArg("--uri", path, cmdLine);
            addArg("--class", className, cmdLine);
            // The WSDL file and service go to addArg without a null check, unlike the optional
            // style, protocol, attachment and validation values below.
            addArg("--wsdl-file", wsdlFile, cmdLine);
            addArg("--wsdl-service", wsdlService, cmdLine);
            if (se.sbs != null) {
                addArg("--soap-binding-style", se.sbs, cmdLine);
            }
            if (se.ses != null) {
                addArg("--soap-encoding-style", se.ses, cmdLine);
            }
            if (se.soapProtocol != null) {
                // Uses the same --protocol option that the task-level protocol emits later.
                addArg("--protocol", se.soapProtocol, cmdLine);
            }
            if (se.attachmentType != null) {
                addArg("--attachment-type", se.attachmentType, cmdLine);
            }
            if (se.validateMessages != null) {
                addArg("--validate-messages", se.validateMessages, cmdLine);
            }


        }

        // Add classdirectory
        for (int i = 0; i < sources.size(); i++) {
            String source = (String) sources.get(i);
            addArg("--classpath", source, cmdLine);
        }

        // Add exclude
        for (int i = 0; i < excluded.size(); i++) {
            String excludeMask = (String) excluded.get(i);
            addArg("--exclude", excludeMask, cmdLine);
        }
        // Add include
        for (int i = 0; i < included.size(); i++) {
            String includeMask = (String) included.get(i);
            addArg("--include", includeMask, cmdLine);
        }
        // Add library
        for (int i = 0; i < libraries.size(); i++) {
            String lib = (String) libraries.get(i);
            addArg("--lib", lib, cmdLine);
        }

        // Add otherFiles
        for (int i = 0; i < otherFiles.size(); i++) {
            OtherFileElement ofe = (OtherFileElement) otherFiles.get(i);
            // Each other file emits --add followed by --prefix with its context, which may be
            // null.
            if (ofe.name == null) {
                throw new BuildException("Other file element must contain name attribute");
            }
            addArg("--add", ofe.name, cmdLine);
            addArg("--prefix", ofe.context, cmdLine);
        }
        addArg("--dd", this.descriptor, cmdLine);

        if (this.generateWsdlDd) {
            cmdLine.add("--generate-wsdl-dd");
        }

        if (isLibrary) {
            cmdLine.add("--library");
        }
        addArg("--tns", this.targetNamespace, cmdLine);
        addArg("--package-version", this.packageVersion, cmdLine);
        addArg("--license", this.license, cmdLine);

        if (this.protocol != null) {
            addArg("--protocol", this.protocol, cmdLine);
        }

        // This appends to the field itself, so nested wsdlFile names come after any names from the
        // wsdlFile attribute.
        wsdlFiles.addAll(nameElements2Strings(wsdlFilesElements));

        for (int i = 0; i < wsdlFiles.size(); i++) {
            addArg("--wsdl-file", (String) wsdlFiles.get(i), cmdLine);
        }

        // Each depends element appends its own four tokens or throws if it is incomplete.
        for (int i = 0; i < dependsElements.size(); i++) {
            ((DependsElement) dependsElements.get(i)).toArgs(cmdLine);
        }

        // Only the disabled state is passed on; the enabled default emits nothing.
        if (!this.validate) {
            addArg("--validate", "false", cmdLine);
        }

        if (this.verbose != null) {
            addArg("--verbose", this.verbose, cmdLine);
        }

        return (String[]) cmdLine.toArray(new String[0]);
    }

    /**
     * Nested name elements must be merged before toArgs runs, because toArgs reads only the
     * sources and libraries lists.
     */
    void processWaspTool() throws BuildException {
        log.debug("WaspPackagerTask.processWaspTool start");

        // Add libraries
        addNameElements(libs, libraries);


        // Add classdirectories
        addNameElements(srcs, sources);

        try {
            String[] toArgsArr = toArgs();

            // The joined line exists only for the debug log and ends with a trailing space.
            String line = "";

            for (int i = 0; i < toArgsArr.length; i++) {
                line += toArgsArr[i];
                line += " ";
            }

            log.debug("toArgs: " + line);

            // Any Exception is caught, including a BuildException raised by toArgs during
            // validation.
            CmdPackageTool.processArguments(toArgsArr);
        } catch (Exception e) {

            if (e.getMessage() != null) {
                System.err.println("Exception:\n" + e.getMessage());
            }

            // verbose is parsed with Integer.parseInt here, so a non-numeric value raises
            // NumberFormatException from inside the catch block.
            if (verbose != null) {
                int verboseLevel = Integer.parseInt(verbose);

                // With verbose "2" the trace is always printed; with "1" it is printed only when
                // the exception has no message.
                if ((verboseLevel > 1) || (e.getMessage() == null)) {
                    System.err.println("Stack trace:");
                    e.printStackTrace();
                }
            }

            // Wrapping the exception makes Ant report the failure as a build error.
            throw new BuildException(e);
        }

        log.debug("WaspPackagerTask.processWaspTool finish");
    }

    /**
     * @param servicePackage The servicePackage to set.
     */
    public void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    /**
     * @param flag The clientPackage to set.
     */
    public void setClientPackage(boolean flag) {
        this.clientPackage = flag;
    }

    /**
     * @param flag The force to set.
     */
    public void setForce(boolean flag) {
        log.debug("force =" + flag);
        this.force = flag;
    }


    /**
     * @param outputFile The outputFile to set.
     */
    public void setJarfile(String outputFile) {
        // Sets the output file without touching force; calling it after setForcefile leaves force
        // on.
        this.outputFile = outputFile;
    }

    /**
     * @param outputFile The outputFile to set; also turns on force.
     */
    public void setForcefile(String outputFile) {
        // Like setJarfile, but also turns on force, so the tool gets --force.
        this.outputFile = outputFile;
        this.force = true;
    }


    public void addService(ServiceElement se) {
        this.serviceElements.add(se);
    }

    /**
     * A null direction is ignored, while 'none' or an empty value stores null and clears an
     * earlier setting.
     */
    public void setValidateMessages(String direction) {
        if (direction != null) {
            this.validateMessages = parseDirection(direction);
        }
    }

    /**
     * @param dirs The classDirectory to set.
     */
    public void setClassDirectory(String dirs) {
        // Both the classDirectory and classPath attributes append to the same sources list, so
        // using both accumulates their entries.
        sources.addAll(parseList(dirs));
    }

    /**
     * @param dirs The classDirectory to set.
     */
    public void setClassPath(String dirs) {
        sources.addAll(parseList(dirs));
    }

    /**
     * @param masks The excluded masks to set.
     */
    public void setExclude(String masks) {
        // Masks are appended, and each one later becomes its own --exclude argument.
        excluded.addAll(parseList(masks));
    }

    /**
     * @param masks The included masks to set.
     */
    public void setInclude(String masks) {
        included.addAll(parseList(masks));
    }

    /**
     * Nested classDirectory elements are kept apart from the attribute values until
     * processWaspTool merges them.
     */
    public void addClassDirectory(NameElement ne) {
        srcs.add(ne);
    }

    /**
     * @param libs The libraries to set.
     */
    public void setLibrary(String libs) {
        libraries.addAll(parseList(libs));
    }

    /**
     * Nested library elements are merged into libraries by processWaspTool.
     */
    public void addLibrary(NameElement ne) {
        libs.add(ne);
    }

    /**
     * @param ofe The other file to add.
     */
    public void addOtherFile(OtherFileElement ofe) {
        this.otherFiles.add(ofe);
    }

    /**
     * @param desc The descriptor to set.
     */
    public void setDescriptor(String desc) {
        this.descriptor = desc;
    }

    /**
     * The task-level protocol is emitted after all service groups.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @param flag The isLibrary to set.
     */
    public void setIsLibrary(boolean flag) {
        this.isLibrary = flag;
    }

    public void setValidate(boolean flag) {
        this.validate = flag;
    }

    public void setVerbose(String level) {
        this.verbose = level;
    }

    public void setTargetNamespace(String tns) {
        this.targetNamespace = tns;
    }

    /**
     * The generateWsdl attribute controls the --generate-wsdl-dd flag.
     */
    public void setGenerateWsdl(boolean generateWSDL) {
        this.generateWsdlDd = generateWSDL;
    }

    public void setWsdlFile(String wsdlFile) {
        wsdlFiles.addAll(parseList(wsdlFile));
    }

    /**
     * @return NameElement
     */
    public NameElement createWsdlFile() {
        // Ant configures the returned element after this call, so its name is read later in toArgs
        // and not here.
        NameElement ne = new NameElement();

        this.wsdlFilesElements.add(ne);

        return ne;
    }

    /**
     * @return DependsElement
     */
    public DependsElement createDepends() {
        // The returned element is registered before Ant sets its attributes; it is checked for
        // completeness only in toArgs.
        DependsElement de = new DependsElement();

        this.dependsElements.add(de);

        return de;
    }


    /**
     * @param packageVersion The packageVersion to set.
     */
    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    /**
     * @param license The license to set.
     */
    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * Holds one service's attributes; the enclosing toArgs reads its package-private fields
     * directly.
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

        /**
         * The value is stored as wsdlService and emitted as --wsdl-service.
         */
        public void setService(String port) {
            this.wsdlService = port;
        }


        public void setSoapBindingstyle(String style) {
            // The comparison is case-sensitive, and a null style raises NullPointerException from
            // equals.
            if (style.equals("rpc") || style.equals("document") || style.equals("wrapped")) {
                sbs = style;
            } else {
                throw new BuildException("SOAP binding style must be either 'rpc' or 'document'");
            }
        }

        public void setAttachmentType(String type) {
            // The comparison ignores case, but the value is stored in its original case, so "MIME"
            // is passed on as "MIME".
            if ("mime".equalsIgnoreCase(type) || "dime".equalsIgnoreCase(type)) {
                this.attachmentType = type;
            } else {
                throw new BuildException("SOAP attachment type must be either 'mime' or 'dime'");
            }
        }

        /**
         * Uses the same mapping as the task-level attribute and overrides it for this service
         * only.
         */
        public void setValidateMessages(String direction) {
            if (direction != null) {
                this.validateMessages = parseDirection(direction);
            }
        }

        public void setSoapEncodingstyle(String ses) {
            // Only the exact lowercase values are accepted, and a null value raises
            // NullPointerException.
            if (ses.equals("literal") || ses.equals("encoded")) {
                this.ses = ses;
            } else {
                throw new BuildException("SOAP encoding style must be either 'literal' or 'encoded'");
            }
        }

        public void setProtocol(String protocol) {
            this.soapProtocol = protocol;
        }

        public void setGenerateWSDL(boolean flag) {
            generateWSDL = flag;
        }
    }

    /**
     * The name comes from NameElement, and context becomes the --prefix that follows the file's
     * --add.
     */
    public static class OtherFileElement extends NameElement {
        String context = null;

        public void setContext(String context) {
            this.context = context;
        }
    }

    /**
     * One required package dependency, turned into a --depends and --min-version pair.
     */
    public static class DependsElement {
        String pqName = null;
        String minVersion = null;

        public void setPackageQName(String pqName) {
            this.pqName = pqName;
        }

        public void setMinVersion(String minVersion) {
            this.minVersion = minVersion;
        }

        private void toArgs(Vector cmdLine) {
            // Both values are required; otherwise the four tokens are appended in a fixed order.
            if ((this.minVersion == null) || (this.pqName == null)) {
                throw new BuildException("PackageQName and MinVersion must be specified in Depends element");
            } else {
                cmdLine.add("--depends");
                cmdLine.add(pqName);
                cmdLine.add("--min-version");
                cmdLine.add(minVersion);
            }
        }
    } // Depends element end.

/*  Utility methods */

    /**
     * Maps a validateMessages attribute value to the tool's direction argument.
     *
     * @param direction
     * @return String, or null for 'none' or an empty value
     */
    private static String parseDirection(String direction) {
        // Matching is exact and case-sensitive: "in out" and "inout" both give "inout", while "IN"
        // or "in  out" throws.
        if ("in out".equals(direction)) {
            return "inout";
        } else if ("inout".equals(direction)) {
            return "inout";
        } else if ("in".equals(direction)) {
            return "in";
        } else if ("out".equals(direction)) {
            return "out";
        } else if ("none".equals(direction) || ("".equals(direction))) {
            // Returning null means no validation option is emitted for this level.
            return null;
        } else {
            throw new BuildException("Incorrect value for attribute 'validateMessages': must be 'none', 'inout', 'in' or 'out'. It is: " + direction);
        }
    }
}
