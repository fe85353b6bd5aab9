package org.garnetor.wasp.tools.soapspy.export;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the export/import providers, by name. The built-in providers register themselves
 * when the registry is first used.
 */
public class ExportImportHelper
{
    private static final String[] BUILTIN_PROVIDERS = {
        "com.garnetor.wasp.tools.soapspy.export.PlainExportImportProvider"
    };

    private static ExportImportHelper instance = null;

    private Map providers = new LinkedHashMap();

    private ExportImportHelper()
    {
    }

    public static synchronized ExportImportHelper getInstance()
    {
        if (instance == null)
        {
            // The instance is assigned before the providers are loaded. A provider constructor
            // that calls getInstance then reenters the same monitor on the same thread and gets
            // this object instead of creating another.
            instance = new ExportImportHelper();
            for (int i = 0; i < BUILTIN_PROVIDERS.length; i++)
            {
                try
                {
                    // The new object is discarded. Only what its constructor does, such as
                    // registering itself, has any effect.
                    Class.forName(BUILTIN_PROVIDERS[i]).newInstance();
                }
                catch (Exception e)
                {
                    // a provider that cannot be loaded is not offered
                }
            }
        }
        return instance;
    }

    /** A provider registered under an existing name replaces the old one. */
    public synchronized void registerProvider(ExportImportProvider provider)
    {
        // Because the map is a LinkedHashMap, replacing a name keeps that name in its first
        // position in getProviders.
        providers.put(provider.getName(), provider);
    }

    /** Names of the registered providers, in order of registration. */
    public synchronized String[] getProviders()
    {
        return (String[]) providers.keySet().toArray(new String[providers.size()]);
    }

    /** The provider of that name, or null. */
    public synchronized ExportImportProvider getProvider(String name)
    {
        return (ExportImportProvider) providers.get(name);
    }
}
