/*
 * Carries one configuration file event: a type constant from below, the file's URL, and its path
 * relative to the application root, which may be null; all fields are set only by the constructor.
 */
package com.garnetor.config.accessor;

import java.net.URL;

public class ConfigAccessorEvent {
    private int type;
    private URL configURL;
    private String appRelativePath;

    public final static int CONFIG_ADDED = 1;
    public final static int CONFIG_CHANGED = 2;
    public final static int CONFIG_REMOVED = 3;

    public ConfigAccessorEvent(int type, URL configURL, String appRelativePath) {
        this.type = type;
        this.configURL = configURL;
        this.appRelativePath = appRelativePath;
    }

    public int getType() {
        return type;
    }

    public URL getConfigURL() {
        return configURL;
    }

    public String getAppRelativePath() {
        return appRelativePath;
    }
}
