/*
 * Builds small jars and a class directory holding this test's own class file, then loads that
 * class through WaspClassLoader with chosen parent loaders. The tests check which loader defines a
 * class, that a parent wins when it can see the class, that nothing loads after
 * releaseAllResources, and that paths containing a space work.
 */
package com.garnetor.wasp.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class WaspClassLoaderTest {

    /** A jar holding this test class, under its own name. */
    private static URL jarWithThisClass() throws Exception {
        return jarWithThisClass(null);
    }

    /**
     * A null dir puts the jar in the default temporary directory; the class bytes come from the
     * loader that loaded this test, under the slash path also used as the entry name.
     */
    private static URL jarWithThisClass(File dir) throws Exception {
        String name = WaspClassLoaderTest.class.getName().replace('.', '/') + ".class";
        File jar = File.createTempFile("waspcl", ".jar", dir);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(name));
        InputStream in = WaspClassLoaderTest.class.getClassLoader().getResourceAsStream(name);
        out.write(in.readAllBytes());
        in.close();
        out.close();
        return jar.toURI().toURL();
    }

    @Test
    public void loadsFromItsJarWhatParentsLackAndNothingAfterRelease() throws Exception {
        String name = WaspClassLoaderTest.class.getName();
        // The platform loader cannot see test classes, so the class must come from the jar and be
        // defined by this loader, giving a Class object distinct from the one already loaded.
        WaspClassLoader loader = new WaspClassLoader(new URL[] {jarWithThisClass()},
            new ClassLoader[] {ClassLoader.getPlatformClassLoader()});
        Class c = loader.loadClass(name);
        assertEquals(loader, c.getClassLoader());
        assertTrue(c != WaspClassLoaderTest.class);
        // Core classes still come from the parent.
        assertEquals(String.class, loader.loadClass("java.lang.String"));
        assertNotNull(loader.getResource(name.replace('.', '/') + ".class"));

        // the same name from a loader whose parent has it comes from the parent
        WaspClassLoader child = new WaspClassLoader(new URL[] {jarWithThisClass()},
            new ClassLoader[] {getClass().getClassLoader()});
        assertEquals(WaspClassLoaderTest.class, child.loadClass(name));

        WaspClassLoader released = new WaspClassLoader(new URL[] {jarWithThisClass()},
            new ClassLoader[] {ClassLoader.getPlatformClassLoader()});
        // After release, a name that only the jar could supply is no longer found.
        released.releaseAllResources();
        try {
            released.loadClass(name);
            fail("loaded after release");
        } catch (ClassNotFoundException e) {
            // expected
        }
    }

    @Test
    public void loadsFromJarAndDirectoryWhosePathHasASpace() throws Exception {
        // The space in the temporary directory name, and in the classes directory below, puts a
        // space in both URLs; File.toURI encodes it as %20.
        File dir = File.createTempFile("wasp cl", "");
        dir.delete();
        dir.mkdir();
        URL jar = jarWithThisClass(dir);
        File classes = new File(dir, "classes dir");
        String name = WaspClassLoaderTest.class.getName();
        File classFile = new File(classes, name.replace('.', '/') + ".class");
        classFile.getParentFile().mkdirs();
        InputStream in = WaspClassLoaderTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        FileOutputStream out = new FileOutputStream(classFile);
        out.write(in.readAllBytes());
        in.close();
        out.close();
        URL[] urls = {jar, classes.toURI().toURL()};
        for (int i = 0; i < urls.length; i++) {
            WaspClassLoader loader = new WaspClassLoader(new URL[] {urls[i]},
                new ClassLoader[] {ClassLoader.getPlatformClassLoader()});
            // The URL serves as the failure message, naming which of the two sources failed.
            assertEquals(urls[i].toString(), loader, loader.loadClass(name).getClassLoader());
        }
    }
}
