package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import java.util.Iterator;
import java.util.Vector;

/**
 *
 * Helper class for building filters from filter strings.
 * It uses register of factories.
 *
 */
public class FileFilterBuilder {

    private static Vector factories  = new Vector();

    static{ //init
        addFactory(SimpleExtensionFilterFactoryImpl.instance());
    }

    /**
     * Factories are queried in registration order, so earlier ones take precedence; the extension
     * factory is registered first at class load.
     */
    public static void addFactory(FileFilterFactory factory) {
        factories.add(factory);
    }

    public static void removeFactory(FileFilterFactory factory){
        factories.remove(factory);
    }

    public static void resetFactories(){
        factories.clear();
    }

    /**
     * will try to obtain filter from registered factories
     * @param filter
     * @return FileFilter if can obtain or null otherwise
     */
    public static FileFilter getFileFilter(String filter) {
        FileFilter ff = null;
        FileFilterFactory factory = null;
        for (Iterator iter = factories.iterator(); iter.hasNext();) {
            factory = (FileFilterFactory)iter.next();
            ff = factory.getFilter(filter);
            if (ff != null)
                return ff;
        }
        return null;
    }


}
