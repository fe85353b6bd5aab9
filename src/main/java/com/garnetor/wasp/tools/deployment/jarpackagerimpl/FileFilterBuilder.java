/*
 * Keeps an ordered, static list of filter factories and returns the filter from the first factory
 * that gives a non-null result for a pattern, or null if none does.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import java.util.Iterator;
import java.util.Vector;

public class FileFilterBuilder {

    private static Vector factories = new Vector();

    static {
        // Registered when the class loads, so resetFactories removes it too, and later lookups
        // return null until a factory is added.
        addFactory(SimpleExtensionFilterFactoryImpl.instance());
    }

    public static void addFactory(FileFilterFactory factory) {
        factories.add(factory);
    }

    public static void removeFactory(FileFilterFactory factory) {
        factories.remove(factory);
    }

    public static void resetFactories() {
        factories.clear();
    }

    public static FileFilter getFileFilter(String filter) {
        FileFilter ff = null;
        Iterator iter = factories.iterator();
        while (iter.hasNext()) {
            FileFilterFactory factory = (FileFilterFactory) iter.next();
            ff = factory.getFilter(filter);
            if (ff != null) {
                return ff;
            }
        }
        return null;
    }

}
