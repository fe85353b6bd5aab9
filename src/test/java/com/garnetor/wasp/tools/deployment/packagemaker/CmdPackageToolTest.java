/*
 * Tests the package maker's command line from start to finish, and tests the content item that
 * adds one class file. The first test sets the configuration include property, finds the compiled
 * class folder of the Greeter test class and runs processArguments. It then opens the jar the tool
 * wrote and checks the descriptor text and the class entry. The second test builds a content item
 * from the same folder and class name and expands it into new collections. Wasp.destroy runs after
 * each test.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.JavaFileContentItemFactoryImpl;

import org.ixretia.wasp.Wasp;
import org.junit.After;
import org.junit.Test;

/**
 * The package maker's command line builds a package jar from a class folder.
 */
public class CmdPackageToolTest {

    @After
    public void destroyWasp() {
        Wasp.destroy();
    }

    @Test
    public void buildsPackageJarWithDescriptorFromClassFolder() throws Exception {
        // The property is set before the tool runs, and the absolute path keeps it from depending
        // on the working directory.
        System.setProperty("wasp.config.include", new File("src/test/resources/com/garnetor/wasp/tools/tools-modules.xml").getAbsolutePath());
        // The code source location of the test class is its classpath root, and going through
        // toURI turns escaped characters such as spaces back into a usable file path.
        File classes = new File(Greeter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // createTempFile only reserves a unique name, and deleting the empty file frees that path
        // for the tool's output jar.
        File jar = File.createTempFile("greeter", ".jar");
        jar.delete();

        CmdPackageTool.processArguments(new String[] {
            "-p", "GreeterPackage", "--tns=urn:test:greeter", "-s", classes.getPath(),
            "-n", "Greeter", "-c", Greeter.class.getName(), "-u", "/greeter", "-o", jar.getPath()});

        JarFile packageJar = new JarFile(jar);
        try {
            // Checking the entry first makes a missing descriptor fail here, instead of as a null
            // passed to getInputStream.
            assertNotNull(packageJar.getEntry("WASP-INF/package.xml"));
            InputStream in = packageJar.getInputStream(packageJar.getEntry("WASP-INF/package.xml"));
            String descriptor = new String(in.readAllBytes(), "UTF-8");
            in.close();
            assertTrue(descriptor, descriptor.indexOf("GreeterPackage") >= 0);
            assertTrue(descriptor, descriptor.indexOf("urn:test:greeter") >= 0);
            assertTrue(descriptor, descriptor.indexOf(Greeter.class.getName()) >= 0);
            assertTrue(descriptor, descriptor.indexOf("/greeter") >= 0);
            // The class is expected under WASP-INF/classes with dots turned into slashes, so a
            // class a.b.Greeter must appear as WASP-INF/classes/a/b/Greeter.class.
            assertNotNull(packageJar.getEntry("WASP-INF/classes/" + Greeter.class.getName().replace('.', '/') + ".class"));
        } finally {
            // The jar is closed before the file is deleted, and both steps run even when an
            // assertion fails.
            packageJar.close();
            jar.delete();
        }
    }

    @Test
    public void javaFileItemOfRootAndClassNameExpandsToTheClassFile() throws Exception {
        File classes = new File(Greeter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ContentItem item = (ContentItem) JavaFileContentItemFactoryImpl.instance().create(classes.getPath(), Greeter.class.getName());
        Vector entries = new Vector();
        Set paths = new HashSet();
        // expand fills both collections, and the test expects exactly one entry plus the class
        // path relative to the root, such as a/b/Greeter.class.
        item.expand(entries, paths);
        assertEquals(1, entries.size());
        assertTrue(paths.toString(), paths.contains(Greeter.class.getName().replace('.', '/') + ".class"));
    }
}
