/*
 * Keeps one process-wide list of ContentItemFactory objects, seeded with the file and Java file
 * factories. It mirrors that list in an array, which getFactories hands out. Each add or remove
 * rebuilds the array from the Vector, so the two stay in step.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import com.garnetor.wasp.tools.deployment.jarpackagerimpl.FileContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.JavaFileContentItemFactoryImpl;

import java.util.Vector;

public class ContentItemFactoryRegistry
{
    private Vector factories = new Vector();
    private static ContentItemFactoryRegistry instance = null;
    private ContentItemFactory [] factoriesArray = new ContentItemFactory[0];

    public static ContentItemFactoryRegistry instance()
    {
        if (instance == null)
        {
            instance = new ContentItemFactoryRegistry();
        }
        return instance;
    }


    private ContentItemFactoryRegistry()
    {
        factories.add(FileContentItemFactoryImpl.instance());
        factories.add(JavaFileContentItemFactoryImpl.instance());
        factoriesArray = (ContentItemFactory[])factories.toArray(factoriesArray);
    }

    public void addContentItemFactory(ContentItemFactory cif)
    {
        factories.add(cif);
        // After an add, the Vector holds one more element than the old array, so toArray allocates
        // a new array and leaves the old one untouched.
        factoriesArray = (ContentItemFactory [])factories.toArray(factoriesArray);
    }

    public ContentItemFactory[] getFactories()
    {
        return factoriesArray ;

    }

    public void removeContentItemFactory(ContentItemFactory cif)
    {
        factories.remove(cif);
        // A fresh array of exact size is passed here, since reusing the larger old array would
        // leave a trailing null slot.
        factoriesArray = (ContentItemFactory [])factories.toArray(new ContentItemFactory[factories.size()]);
    }
}
