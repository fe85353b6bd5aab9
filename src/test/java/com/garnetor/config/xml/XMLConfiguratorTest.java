/*
 * Tests an XML-file configurator that reads a small configuration from a temporary directory,
 * hands out entries by kind and name, and returns typed views of them through narrow. Each test
 * writes conf/wasp.xml under a new directory and opens it through open, or through init with no
 * arguments. The first test changes entries, flushes, and reopens the file to check that the
 * changes were kept. It then registers the reopened configurator as an initial reference, so that
 * the static Configurator facade serves that configurator's entries. The other tests check a
 * rename, an update from a malformed stream, and a runtime entry layered over defaults.
 */
package com.garnetor.config.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnetor.config.XMLConfiguratorConfig;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.ClassSpaceConfig;
import com.garnetor.wasp.config.ModuleConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.junit.Test;

public class XMLConfiguratorTest {

    /**
     * Builds the two init arguments: the absolute directory and the relative path "conf/wasp.xml".
     * Every test writes its file at that same path under the directory.
     */
    private static XMLConfigurator open(File location) {
        Map args = new HashMap();
        args.put("wasp.location", location.getAbsolutePath());
        args.put("wasp.config.location", "conf/wasp.xml");
        XMLConfigurator configurator = new XMLConfigurator();
        configurator.init(args);
        return configurator;
    }

    @Test
    public void readsChangesSavesAndReadsBack() throws Exception {
        // The temporary file is created and then deleted only to get a unique path, which is then
        // made into a directory.
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        // Matches the workDirectory='work' preference written into the file below.
        new File(location, "work").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        // Writes a root class space with two class paths and a nested 'services' class space that
        // names root as its parent, plus one module on root.
        out.write(("<config name='main'><preferences name='main' workDirectory='work'/>"
                + "<classSpace name='root'><classPath url='lib/a.jar'/><classPath url='lib/b.jar'/>"
                + "<classSpace name='services'><parentClassSpace>root</parentClassSpace></classSpace></classSpace>"
                + "<module name='m1' loader='x.Loader' classSpace='root'/></config>").getBytes("UTF-8"));
        out.close();

        XMLConfigurator configurator = open(location);
        XMLConfiguratorConfig main = (XMLConfiguratorConfig)
                configurator.getConfigurable("config", "main").narrow(XMLConfiguratorConfig.class);
        assertEquals("work", main.getPreferences().getWorkDirectory());
        // Only the root class space counts as a top entry; the nested 'services' class space is
        // reached through its parent.
        assertEquals(1, configurator.getTopEntries("classSpace").length);
        ClassSpaceConfig root = (ClassSpaceConfig)
                configurator.getConfigurable("classSpace", "root").narrow(ClassSpaceConfig.class);
        assertEquals(2, root.getClassPaths().length);
        assertEquals("lib/b.jar", root.getClassPaths()[1].getUrl());
        // The first child of root is 'services', and its first parent name is "root".
        assertEquals("root", root.getChildClassSpaces()[0].getParentClassSpaces()[0]);

        // a set value and a new nested entry
        ModuleConfig module = (ModuleConfig)
                configurator.getConfigurable("module", "m1").narrow(ModuleConfig.class);
        module.setLoader("y.Loader");
        ClassSpaceConfig.ClassPath path = root.newClassPath();
        path.setUrl("lib/c.jar");
        // The new path is set by passing the whole array again, with the two existing paths first
        // and the new one third, so that index 2 holds "lib/c.jar" after the reread.
        root.setClassPaths(new ClassSpaceConfig.ClassPath[]{root.getClassPaths()[0], root.getClassPaths()[1], path});
        // Writes the changed loader and the added class path to the file, and the fresh
        // configurator opened next reads them back.
        configurator.flush();

        XMLConfigurator reread = open(location);
        root = (ClassSpaceConfig) reread.getConfigurable("classSpace", "root").narrow(ClassSpaceConfig.class);
        assertEquals(3, root.getClassPaths().length);
        assertEquals("lib/c.jar", root.getClassPaths()[2].getUrl());

        // the static facade over the registered configurator
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        // Resets the context and registers the reread configurator under the configurator
        // interface name; the static calls below then return its entries, including the loader set
        // on the first configurator.
        Context.destroy();
        Context.doInitialization(false);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", reread);
        module = (ModuleConfig) Configurator.getConfigurable("module", "m1").narrow(ModuleConfig.class);
        assertEquals("y.Loader", module.getLoader());
        assertEquals(1, Configurator.getTopEntries("module").length);
    }

    @Test
    public void renamedEntryIsListedOnceUnderItsNewName() throws Exception {
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        out.write("<config name='main'><module name='m1' loader='x.Loader'/></config>".getBytes("UTF-8"));
        out.close();
        XMLConfigurator configurator = open(location);
        ((ModuleConfig) configurator.getConfigurable("module", "m1").narrow(ModuleConfig.class)).setName("m2");
        // After the rename the module is listed once, under "m2" only, and not also under "m1".
        Configurable[] top = configurator.getTopEntries("module");
        assertEquals(1, top.length);
        assertEquals("m2", top[0].getName());
    }

    @Test
    public void malformedStreamUpdateFails() throws Exception {
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        out.write("<config name='main'/>".getBytes("UTF-8"));
        out.close();
        XMLConfigurator configurator = open(location);
        try {
            // The stream stops inside a tag. The update must throw a RuntimeException rather than
            // apply part of it.
            configurator.update(new ByteArrayInputStream("<config name='pkg'><module".getBytes("UTF-8")),
                    location.toURI().toString());
            fail("malformed configuration applied");
        } catch (RuntimeException e) {
            // expected
        }
    }

    @Test
    public void runtimeValuesOverrideBuiltinDefaults() {
        XMLConfigurator configurator = new XMLConfigurator();
        // Init gets no location arguments, so the 'root' class space read below does not come from
        // any file this test writes.
        configurator.init(new HashMap(), false);
        Wasp.destroy();
        Context.destroy();
        Context.doInitialization(false);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", configurator);
        Configurable defaults = Configurator.getConfigurable("classSpace", "root");
        // Layers the 'root' defaults under an empty runtime entry. The merged entry reads its name
        // from the defaults until its own name is set, and setting it leaves the defaults at
        // "root".
        ClassSpaceConfig merged = (ClassSpaceConfig) Configurator.setDefaultsOnConfigurable(
                Configurator.newRuntimeConfigurable(), defaults).narrow(ClassSpaceConfig.class);
        assertEquals("root", merged.getName());
        merged.setName("mine");
        assertEquals("mine", merged.getName());
        assertEquals("root", ((ClassSpaceConfig) defaults.narrow(ClassSpaceConfig.class)).getName());
    }
}
