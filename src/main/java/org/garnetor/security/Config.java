package org.garnetor.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Security settings (such as pstore.provider and pstore.source). Until init is called they are
 * read from the properties file named by the system property "garnetor.security.config"; a
 * setting found in neither falls back to the system property of the same name.
 */
public final class Config {

    public static final String CONFIG_FILE_PROPERTY = "garnetor.security.config";

    private static Properties properties;
    private static ClassLoader classLoader;

    private Config() {
    }

    /**
     * Sets the security settings and the class loader that loads the classes they name.
     */
    public static synchronized void init(Properties props, ClassLoader loader) {
        // A null props makes the next getProperty read the config file again.
        properties = props;
        classLoader = loader;
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperties().getProperty(name);
        if (value == null) {
            // Order is settings, then the system property, then the default; an empty value in the
            // settings still wins.
            value = System.getProperty(name, defaultValue);
        }
        return value;
    }

    /** Loads a class named by a setting. */
    public static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = classLoader;
        if (loader == null) {
            // Without init, or with a null loader, classes come from the loader of Config itself.
            loader = Config.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    /**
     * Read once on first use; a read failure leaves properties null, so every later call retries
     * and throws again.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            Properties props = new Properties();
            String file = System.getProperty(CONFIG_FILE_PROPERTY);
            // If no file is named, the settings are empty and every lookup falls back to system
            // properties.
            if (file != null) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        props.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read security config " + file + ": " + e.getMessage());
                }
            }
            properties = props;
        }
        return properties;
    }
}
