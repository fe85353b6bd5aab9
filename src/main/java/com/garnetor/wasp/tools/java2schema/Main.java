/*
 * Command-line entry of Java2Schema: it parses the arguments into Java2SchemaOptions, builds a
 * class loader over the requested classpath and hands both to Java2SchemaTool, which does the
 * generation. A run without class names prints the usage text and exits with status 1. A
 * FileExistsException from the tool also exits with status 1, after its message goes to standard
 * error. Any other exception propagates out of main.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.wasp.tools.common.util.UtilFactory;

import org.garnetor.wasp.tools.common.FileExistsException;
import org.ixretia.wasp.Version;

/**
 * Java2Schema command line: generates XML Schema from Java classes.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Java2SchemaOptions options = Java2SchemaOptionsCmdLine.parseOptions(args);
        // A null and an empty class list are treated alike. System.exit ends the JVM here, so the
        // tool never runs without classes.
        if (options.getClassNames() == null || options.getClassNames().length == 0) {
            printHelpMessage();
            System.exit(1);
        }
        // The user's classes are loaded by a new loader whose parent is this tool's own loader, so
        // the tool's classes stay reachable from them.
        ClassLoader classLoader = UtilFactory.createURLClassLoader(Main.class.getClassLoader(), options.getClasspath());
        try {
            new Java2SchemaTool(options).doMain(classLoader);
        } catch (FileExistsException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    static void printVersionMessage() {
        System.out.println();
        System.out.println("Java2Schema is part of " + Version.getVersionDescription());
        System.out.println();
        System.out.println(Version.getCopyright());
        System.out.println();
    }

    static void printHelpMessage() {
        System.out.println(
            "Usage: Java2Schema [options] class...\n" +
            "Generates XML Schema for the given Java classes.\n" +
            "  -d, --output-directory DIR      directory of the output file (default .)\n" +
            "  -f, --output-filename NAME      output file (default Schema_definition.wsdl)\n" +
            "  -w, --generate-wsdl             write the schemas in a WSDL document\n" +
            "  -p, --package-mapping PKG=NS    map a Java package to a target namespace\n" +
            "  -y, --include-class CLASS       map this class\n" +
            "  -x, --exclude-class CLASS       do not map this class\n" +
            "      --add-type CLASS            map an extra type\n" +
            "      --inherit CLASS->SUPER      map CLASS as an extension of SUPER\n" +
            "      --reference LOCATION        use the types of a schema or WSDL\n" +
            "      --insert LOCATION           insert the schemas of a schema or WSDL\n" +
            "      --no-java-mapping-extension do not record Java class names\n" +
            "      --cp, --classpath PATH      where to load the classes from\n" +
            "      --ses, --soap-encoding-style literal|encoded\n" +
            "      --singledim-arrays          map multi-dimensional arrays to one dimension\n" +
            "      --deployment-descriptor FILE, --processing NAME\n" +
            "      --use-nillable true|false\n" +
            "      --force                     overwrite existing files\n" +
            "      --verbose[=LEVEL]\n" +
            "  -v, --version                   print version\n" +
            "  -h, --help                      print this help");
    }
}
