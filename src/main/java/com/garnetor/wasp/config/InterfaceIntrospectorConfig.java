/*
 * Configures a named interface introspector with a list of excluded class names and a list of
 * remaps, each remap pairing a from-class name with a to-class name.
 */
package com.garnetor.wasp.config;

public interface InterfaceIntrospectorConfig {

    public String getName();

    public void setName(String name);

    public ClassName[] getExcludes();

    public void setExcludes(ClassName[] classNames);

    public void addExclude(ClassName className);

    /**
     * newExclude and newRemap return entries of the types that addExclude and addRemap take; both
     * lists can also be replaced whole through their setters.
     */
    public ClassName newExclude();

    public InterfaceMapping[] getRemaps();

    public void setRemaps(InterfaceMapping[] mappings);

    public void addRemap(InterfaceMapping mappings);

    public InterfaceMapping newRemap();

    public static interface ClassName {
        public String getClassName();

        public void setClassName(String className);
    }

    public static interface InterfaceMapping {
        public String getFromClassName();

        public void setFromClassName(String className);

        public String getToClassName();

        public void setToClassName(String className);
    }

    /**
     * The factory has both add and set methods for introspector configs, but its getter returns a
     * single config.
     */
    public static interface InterfaceIntrospectorConfigFactory {
        public InterfaceIntrospectorConfig newInterfaceIntrospectorConfig();

        public void addInterfaceIntrospectorConfig(InterfaceIntrospectorConfig iic);

        public InterfaceIntrospectorConfig getInterfaceIntrospectorConfig();

        public void setInterfaceIntrospectorConfig(InterfaceIntrospectorConfig iic);
    }

}
