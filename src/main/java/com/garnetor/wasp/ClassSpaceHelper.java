/*
 * Builds the tree of class spaces described by configuration and keeps it in static maps that
 * every method here reads and updates. initializeClassSpaces must run first: it recreates the
 * maps, builds the root class space, assigns the supplied loaders, and then resolves the other
 * configured class spaces in repeated passes until a pass adds nothing. addClassSpace,
 * removeClassSpace and the getClassSpace lookups later change or query the same maps, and destroy
 * releases loader resources. Class spaces whose configuration comes from a reference location
 * other than the main configuration get class path entries under that location's WASP-INF
 * directory.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.classloader.WaspClassLoader;
import com.garnetor.wasp.config.ClassSpaceConfig;
import com.garnetor.wasp.config.ClassSpaceHelperConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

public class ClassSpaceHelper {

    private final static Category log = Category.getCategory(ClassSpaceHelper.class.getName());

    /**
     * Shared table handed to every ClassSpace.init call and queried by class space name or current
     * path; recreated on each initializeClassSpaces and set to null by destroy.
     */
    private static Map knownClassSpaces;
    /**
     * Maps a configuration reference location to the current path of the class space made for it;
     * getClassSpace(String, String) uses these values as keys into knownClassSpaces.
     */
    private static Map refLocationToClassSpace;
    private static ClassSpaceHelperConfig classSpaceHelperConfig;


    /**
     * Cached Class objects passed to narrow, loaded through loadClass on first use and reused
     * after that.
     */
    static Class classSpaceHelperConfigClass;

    static  Class classSpaceConfigClass;

    /**
     * Both loaders are optional; only a non-null implementation loader makes the wasp and service
     * default class space names mandatory.
     */
    public static ClassSpace initializeClassSpaces(Configurator configurator, ClassLoader waspInterfaceClassLoader, ClassLoader waspImplementationClassLoader)
        throws ClassSpaceException, MalformedURLException {
        knownClassSpaces = new HashMap(13);
        refLocationToClassSpace = new HashMap(13);

        // Besides holding the helper settings, the reference location of this main entry separates
        // class spaces declared in the main configuration from those read from other locations.
        Configurable mainConfig = configurator.getConfigurable("config", "main");
        classSpaceHelperConfig =
            (ClassSpaceHelperConfig) mainConfig.narrow(
                classSpaceHelperConfigClass == null ? (classSpaceHelperConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceHelperConfig")) : classSpaceHelperConfigClass);
        String waspClassSpace = classSpaceHelperConfig.getWaspClassSpace();
        // These names are needed only at the lookups further down, which run only when an
        // implementation loader is given.
        if (waspImplementationClassLoader != null && waspClassSpace == null) {
            throw new ClassSpaceException("WASP class space is not mentioned in the configuration file."
                + "Please insert <waspClassSpace>...</waspClassSpace> tag into the config file.");
        }

        String serviceClassSpace = classSpaceHelperConfig.getServiceDefaultParentClassSpace();
        if (waspImplementationClassLoader != null && serviceClassSpace == null) {
            throw new ClassSpaceException("Service default class space is not mentioned in the configuration file."
                + "Please insert <serviceDefaultParentClassSpace>...</serviceDefaultParentClassSpace> tag into the config file.");
        }

        Configurable[] classSpaces = configurator.getTopEntries("classSpace");

        if (classSpaces == null || classSpaces.length == 0) {
            throw new ClassSpaceException("Must have at least one class space present");
        }

        Configurable rootConfigurable = null;
        // The root entry is set to null in the array so the resolution passes below skip it.
        for (int i = 0; i < classSpaces.length; i++) {
            if (classSpaces[i].getName().equals("root")) {
                rootConfigurable = classSpaces[i];
                classSpaces[i] = null;
                break;
            }
        }

        if (rootConfigurable == null) {
            throw new ClassSpaceException("Could not find top-level class space");
        }

        ClassSpaceConfig rootClassSpaceConfig =
            (ClassSpaceConfig) rootConfigurable.narrow(classSpaceConfigClass == null ? (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")) : classSpaceConfigClass);
        if (rootClassSpaceConfig == null) {
            throw new ClassSpaceException("internal error: need config");
        }
        ClassSpace rootClassSpace = new ClassSpace(null, rootClassSpaceConfig);

        if(waspInterfaceClassLoader != null)
        {
            rootClassSpace.setClassLoader(waspInterfaceClassLoader);
        }

        // The root is initialised with no parent path and with the shared maps before any child
        // looks up a parent.
        rootClassSpace.init(null, knownClassSpaces, refLocationToClassSpace);

        if(waspImplementationClassLoader != null)
        {
            // Both named spaces must already be in the map right after root initialisation; they
            // get the same implementation loader.
            ClassSpace waspCS = (ClassSpace)knownClassSpaces.get(waspClassSpace);
            if(waspCS == null)
            {
                throw new ClassSpaceException("Unresolved reference to waspClassLoader");
            }
            waspCS.setClassLoader(waspImplementationClassLoader);

            ClassSpace serviceCS = (ClassSpace)knownClassSpaces.get(serviceClassSpace);
            if(serviceCS == null)
            {
                throw new ClassSpaceException("Unresolved reference to serviceDeafaultClassLoader");
            }
            serviceCS.setClassLoader(waspImplementationClassLoader);
        }

        // Fixed-point loop: an entry is created only once all its named parents are known. If A's
        // parent is B and B's parent is root, with A listed first, pass 1 creates B only, pass 2
        // creates A, and pass 3 changes nothing and stops the loop.
        for (; ; ) {

            boolean changed = false;

            for (int i = 0; i < classSpaces.length; i++) {
                if (classSpaces[i] == null) {
                    continue;
                }

                ClassSpaceConfig childConfig =
                    (ClassSpaceConfig) classSpaces[i].narrow(classSpaceConfigClass == null ? (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")) : classSpaceConfigClass);

                String[] parents = childConfig.getParentClassSpaces();

                ArrayList parentList = new ArrayList();
                boolean unresolvedParents = false;

                if (parents != null) {
                    for (int j = 0; j < parents.length; j++) {
                        String parent = parents[j];
                        ClassSpace parentClassSpace = (ClassSpace) knownClassSpaces.get(parent);
                        if (parentClassSpace == null) {
                            unresolvedParents = true;
                            break;
                        } else {
                            parentList.add(parentClassSpace);
                        }
                    }
                }

                // An entry that declares no parents leaves parentList empty, so it is never
                // created and causes the exception after the loop.
                if (parentList.size() == 0 || unresolvedParents) {
                    continue;
                }

                // Entries from the main configuration get one instance per parent, each
                // initialised with that parent's current path and attached only under that parent;
                // the instance is skipped if "parentName.childName" is already known.
                if (classSpaces[i].getReferenceLocation().equals(mainConfig.getReferenceLocation())) {
                    for (int j = 0; j < parentList.size(); j++) {
                        ClassSpace parentClassSpace = (ClassSpace) parentList.get(j);
                        if (parentClassSpace == null) {
                            continue;
                        }
                        if(!knownClassSpaces.containsKey(parentClassSpace.getName() + "." + childConfig.getName()))
                        {
                            ClassSpace childClassSpace = new ClassSpace((ClassSpace[]) parentList.toArray(new ClassSpace[0]), childConfig);
                            childClassSpace.init(parentClassSpace.getCurrentPath(), knownClassSpaces, refLocationToClassSpace);
                            parentClassSpace.addChildClassSpace(childClassSpace);
                        }
                    }
                } else {
                    // Entries from other locations are created once with a null path, recorded
                    // under their location, attached to every parent and given that location's
                    // class path.
                    if(!knownClassSpaces.containsKey(childConfig.getName())) {
                        ClassSpace childClassSpace = new ClassSpace((ClassSpace[]) parentList.toArray(new ClassSpace[0]), childConfig);
                        childClassSpace.init(null, knownClassSpaces, refLocationToClassSpace);
                        refLocationToClassSpace.put(classSpaces[i].getReferenceLocation(), childClassSpace.getCurrentPath());
                        for(int j = 0; j < parentList.size(); j++) {
                            ClassSpace parent = (ClassSpace) parentList.get(j);
                            if(parent != null) {
                                parent.addChildClassSpace(childClassSpace);
                            }
                        }
                        setClassPath(childClassSpace, classSpaces[i].getReferenceLocation());
                    }
                }

                // The entry counts as done even when creation was skipped because the key already
                // existed.
                classSpaces[i] = null;
                changed = true;
            }
            if (!changed) {
                // no class space could be resolved in this pass
                break;
            }
        }

        // Any entry still pending had a parent that never resolved; the first one found is logged
        // with all known names, then initialisation fails.
        for (int i = 0; i < classSpaces.length; i++) {
            if (classSpaces[i] != null) {
                log.error("Unresolved parent of classspace " + classSpaces[i].getType()
                    + ":" + classSpaces[i].getName());
                log.error("Known class spaces: ");
                Iterator iter = knownClassSpaces.keySet().iterator();
                while (iter.hasNext()) {
                    log.error("   " + iter.next());
                }

                throw new ClassSpaceException("Error during initialization: unresolved class spaces");
            }
        }

        return rootClassSpace;
    }

    public static void destroy()
    {
        // Each known space backed by a WaspClassLoader has its resources released; an IOException
        // is only logged, so the remaining loaders are still processed.
        if(knownClassSpaces != null)
        {
            Collection classSpaces = knownClassSpaces.values();
            Iterator iterator = classSpaces.iterator();
            while(iterator.hasNext())
            {
                ClassSpace classSpace = (ClassSpace) iterator.next();
                if(classSpace != null)
                {
                    ClassLoader classLoader = classSpace.getClassLoader();
                    if(classLoader != null && classLoader instanceof WaspClassLoader)
                    {
                        try {
                            ((WaspClassLoader)classLoader).releaseAllResources();
                        }
                        catch(IOException e) {
                            ClassSpaceHelper.log.error("Error when releasing classloader resourses", e);
                        }
                    }
                }
            }
        }

        knownClassSpaces = null;
        classSpaceHelperConfig = null;
    }

    /**
     * Must follow initializeClassSpaces, because before it or after destroy the map is null; an
     * unknown id raises the unchecked ClassSpaceNotFoundException instead of returning null.
     */
    public static ClassSpace getClassSpace(String classSpaceId) {
        ClassSpace cs = (ClassSpace) knownClassSpaces.get(classSpaceId);
        if(cs == null) {
            throw new ClassSpaceNotFoundException(classSpaceId);
        }
        return cs;
    }

    /**
     * Assuming references to other classSpaces are already resolved.
     */
    public static ClassSpace addClassSpace(Configurable config)
        throws ClassSpaceException, MalformedURLException {
        ClassSpaceConfig childConfig =
            (ClassSpaceConfig) config.narrow(classSpaceConfigClass == null ? (classSpaceConfigClass = loadClass("com.garnetor.wasp.config.ClassSpaceConfig")) : classSpaceConfigClass);

        // Unlike the initialisation passes, an unknown parent fails at once. When no parents are
        // declared the service default parent is used; an empty array instead yields a class space
        // with no parents.
        String[] parents = childConfig.getParentClassSpaces();

        ArrayList parentList = new ArrayList();

        if (parents != null) {
            for (int i = 0; i < parents.length; i++) {
                ClassSpace parentClassSpace = (ClassSpace) knownClassSpaces.get(parents[i]);
                if (parentClassSpace == null) {
                    throw new ClassSpaceException("Parent class space '" + parents[i]
                        + "' for class space '" + childConfig.getName() + "' wasn't found");
                } else {
                    parentList.add(parentClassSpace);
                }
            }
        } else {
            ClassSpace parentClassSpace = getServiceDefaultParentClassSpace();
            if(parentClassSpace == null) {
                throw new ClassSpaceException("Default parent class space for service wasn't found");
            }
            parentList.add(parentClassSpace);
        }

        // Same registration steps as for non-main entries during initialisation: init, record the
        // location, attach to each parent, set the class path.
        ClassSpace childClassSpace = new ClassSpace((ClassSpace[]) parentList.toArray(new ClassSpace[0]), childConfig);
        childClassSpace.init(null, knownClassSpaces, refLocationToClassSpace);
        refLocationToClassSpace.put(config.getReferenceLocation(), childClassSpace.getCurrentPath());
        for(int i = 0; i < parentList.size(); i++) {
            ClassSpace parent = (ClassSpace) parentList.get(i);
            if(parent != null) {
                parent.addChildClassSpace(childClassSpace);
            }
        }
        setClassPath(childClassSpace, config.getReferenceLocation());
        return childClassSpace;
    }

    /**
     * Returns null for an unknown name; otherwise drops the space from both maps, empties its
     * class path and detaches it from every parent.
     */
    public static ClassSpace removeClassSpace(String name) {
        ClassSpace classSpace = (ClassSpace) knownClassSpaces.get(name);
        if(classSpace == null) {
            return null;
        }
        knownClassSpaces.remove(name);
        refLocationToClassSpace.remove(classSpace.getReferenceLocation());
        classSpace.setClassPath(new URL[0]);
        ClassSpace[] parent = classSpace.getParentClassSpaces();
        if(parent != null) {
            for(int i = 0; i < parent.length; i++) {
                ClassSpace parentClassSpace = parent[i];
                if(parentClassSpace != null) {
                    parentClassSpace.removeChildClassSpace(classSpace);
                }
            }
        }
        return classSpace;
    }

    public static ClassSpace getWaspClassSpace() {
        // Throws ClassSpaceNotFoundException when the configured name is unknown, while the method
        // below returns null in that case.
        return getClassSpace(classSpaceHelperConfig.getWaspClassSpace());
    }

    public static ClassSpace getServiceDefaultParentClassSpace() {
        return (ClassSpace) knownClassSpaces.get(classSpaceHelperConfig.getServiceDefaultParentClassSpace());
    }

    /**
     * With a null name, the class space recorded for the location is reused if it is still known.
     * If the recorded path was removed, a new child of the service default parent is created,
     * registered and given the location's class path.
     */
    public static ClassSpace getClassSpace(String classSpaceName, String referenceLocation) throws MalformedURLException {
        if(classSpaceName == null) {
            String currentPath = (String) refLocationToClassSpace.get(referenceLocation);
            ClassSpace serviceClassSpace = null;
            if(currentPath != null) {
                serviceClassSpace = (ClassSpace) knownClassSpaces.get(currentPath);
                if(serviceClassSpace != null) {
                    return serviceClassSpace;
                }
            }
            serviceClassSpace = getServiceDefaultParentClassSpace().createChildClassSpace(referenceLocation);
            serviceClassSpace.init(null, knownClassSpaces, refLocationToClassSpace);
            refLocationToClassSpace.put(referenceLocation, serviceClassSpace.getCurrentPath());
            setClassPath(serviceClassSpace, referenceLocation);
            return serviceClassSpace;
        }
        return getClassSpace(classSpaceName);
    }

    /**
     * For "file:/apps/svc" this adds "file:/apps/svc/WASP-INF/classes/" plus every .jar or .zip
     * directly in /apps/svc/WASP-INF/lib. The appended "/" keeps "svc" when the relative path is
     * resolved. Non-file locations get only the classes entry, and a missing lib directory makes
     * listFiles return null, so no jars are added.
     */
    private static void setClassPath(ClassSpace classSpace, String referenceLocation) throws MalformedURLException {
        URL classesURL = new URL(new URL(new StringBuffer().append(referenceLocation).
                                                   append("/").toString()), "WASP-INF/classes/");
        classSpace.addClassPath(classesURL);
        if(referenceLocation.startsWith("file:")) {
            File libsFile = new File(new URL(new StringBuffer().append(referenceLocation).
                                               append("/").toString()).getFile(), "WASP-INF/lib");
            File[] jars = libsFile.listFiles(new LibFilenameFilter());
            if (jars != null) {
                for (int j = 0; j < jars.length; j++) {
                    classSpace.addClassPath(jars[j].toURL());
                }
            }
        }
    }


    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so callers need not declare a checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Matches on the name suffix alone and is case-sensitive, so "LIB.JAR" is rejected.
     */
    protected static class LibFilenameFilter implements FilenameFilter  {
        public boolean accept(File dir, String name) {
          return name.endsWith(".jar") || name.endsWith(".zip");
        }
    }

}
