/*
 * Configuration view exposing application and work directory preferences and a replaceable array
 * of ignored section names.
 */
package com.garnetor.config;

public interface XMLConfiguratorConfig {

    Preferences getPreferences();

    String[] getIgnoredSections();

    void setIgnoredSections(String[] ignoredSections);

    interface Preferences {
        String getApplicationDirectory();

        void setApplicationDirectory(String directory);

        String getWorkDirectory();

        void setWorkDirectory(String directory);
    }
}
