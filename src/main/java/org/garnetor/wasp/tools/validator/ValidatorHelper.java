package org.garnetor.wasp.tools.validator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the validator providers, by name.
 */
public class ValidatorHelper {

    private static ValidatorHelper instance = null;

    private Map providers = new LinkedHashMap();

    private ValidatorHelper() {
    }

    /**
     * Unlike ExportImportHelper, this loads no providers itself. Each provider must call
     * registerProvider before getProvider can find it.
     */
    public static synchronized ValidatorHelper getInstance() {
        if (instance == null) {
            instance = new ValidatorHelper();
        }
        return instance;
    }

    public synchronized void registerProvider(ValidatorProvider provider) {
        // A second provider with the same name replaces the first but keeps the first one's
        // position in getProviders.
        providers.put(provider.getName(), provider);
    }

    /** Names of the registered providers, in order of registration. */
    public synchronized String[] getProviders() {
        return (String[]) providers.keySet().toArray(new String[providers.size()]);
    }

    /** The provider of that name, or null. */
    public synchronized ValidatorProvider getProvider(String name) {
        return (ValidatorProvider) providers.get(name);
    }
}
