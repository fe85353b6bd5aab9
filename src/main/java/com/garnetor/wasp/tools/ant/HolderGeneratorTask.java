package com.garnetor.wasp.tools.ant;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.holder.HolderGenerator;
import org.garnetor.wasp.tools.holder.HolderGeneratorFactory;

/**
 *   This Ant task generates holders for user-defined types
 */

public class HolderGeneratorTask extends Template {

    /**
     * Messages are loaded once per class, using the JVM's default locale.
     */
    private static ResourceBundle bundles =
            ResourceBundle.getBundle("com/garnetor/wasp/tools/holder/res/MessagesBundle",  // NOI18N
            Locale.getDefault());
    private String className = "";                                                     // NOI18N
    private String directory = ".";                                                    // NOI18N
    private String valueType = null;
    private String packageName = "";                                                   // NOI18N
    // 0 = inout holder, 1 = out holder
    private int holderType = 0;
    private boolean force = false;

    public HolderGeneratorTask() {
    }

    /**
     * Splits a qualified name at the last dot. For example, "a.b.Foo" gives packageName "package
     * a.b;\n\n"; className keeps the whole name, which the holder generator splits into its
     * package and class. A name with no dot gets an empty package line, and a name ending in a
     * dot is rejected.
     */
    public void setClassName(String className) {
        int index = className.lastIndexOf('.');
        if (index == className.length() - 1) {
            throw new BuildException("Bad class name was specified");                  // NOI18N
        }

        if (index == -1) {
            packageName = "";                                                          // NOI18N
            this.className = className;
        } else {
            packageName = new StringBuffer().append("package ").append(className.substring(0, index)).append(";\n\n").toString(); // NOI18N
            this.className = className;
        }
    }

    /**
     * Makes sure the directory ends with the separator. For example, "gen" becomes "gen/" on Unix,
     * while "gen/" is kept as it is.
     */
    public void setDir(String dir) {
        final String separator = File.separator;
        directory = dir.endsWith(separator) ? dir : new StringBuffer().append(dir).append(
                separator).toString();
    }

    public void setValuetype(String valueType) {
        this.valueType = valueType;
    }

    public void setHolderType(String ht) {
        // The check is case-sensitive, so only "inout" and "out" get through to the mapping. inout
        // maps to 0 and out maps to 1.
        if (!ht.equals("inout") && !ht.equals("out")) {                                // NOI18N
            throw new BuildException("holderType must be either inout or out");        // NOI18N
        } else {
            if ("inout".equalsIgnoreCase(ht)) {                                        // NOI18N
                holderType = 0;
            } else if ("out".equalsIgnoreCase(ht)) {                                   // NOI18N
                holderType = 1;
            }
            return;
        }
    }

    /**
     * A value type is required before anything is generated.
     */
    void processWaspTool()
            throws BuildException {
        if (valueType == null) {
            throw new BuildException("Value type must be specified");                  // NOI18N
        } else {
            generateHolder(valueType);
            return;
        }
    }

    public void generateHolder(String valueType) {
        HolderGenerator holderGenerator = HolderGeneratorFactory.newHolderGenerator();
        //first check is valueType is JAX-RPC holder
        String jaxrpcHolder = holderGenerator.getJAXRPCHolder(valueType);
        // If the type already has a standard JAX-RPC holder, a message naming it is printed
        // instead of generating a new one.
        if (jaxrpcHolder != null) {
            System.out.println(
                    MessageFormat.format(
                    bundles.getString("holdergenerator.jaxrpc.holder"),                // NOI18N
                    jaxrpcHolder));
            return;
        }
        holderGenerator.setClassName(className);
        holderGenerator.setHolderType(holderType);
        // The output directory and the force flag are passed to the compiler IO, which writes the
        // generated file.
        holderGenerator.setCompilerIO(new CarefulFileCompilerIO(new File(directory), force));
        String holderName = holderGenerator.generateHolder(valueType);
        System.out.println(                                                            // NOI18N
                new StringBuffer()
                .append("Holder has been succesfully generated: ").append(holderName) // NOI18N
                .toString());
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
