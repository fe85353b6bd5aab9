/*
 * Source of configuration files under an application URL: init sets root and name patterns,
 * listeners subscribe globally or per file.
 */
package com.garnetor.config.accessor;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

public interface ConfigAccessor {
    void init(URL applicationURL, String[] configFilePatterns) throws IOException;

    void init(URL applicationURL, String[] configFilePatterns, boolean updateConfig) throws IOException;

    void addConfigAccessorListener(ConfigAccessorListener listener, URL config);
    void removeConfigAccessorListener(ConfigAccessorListener listener, URL config);

    Iterator getConfigFiles();
}
