/*
 * Describes a named class space: its class path URLs, its child class spaces and its parent class
 * spaces.
 */
package com.garnetor.wasp.config;

public interface ClassSpaceConfig {

    public ClassPath[] getClassPaths();

    public void setClassPaths(ClassPath[] classPaths);

    public ClassPath newClassPath();

    public String getName();

    public void setName(String name);

    public ClassSpaceConfig[] getChildClassSpaces();

    public void setChildClassSpaces(ClassSpaceConfig[] classSpaces);

    public ClassSpaceConfig newChildClassSpace(boolean addToParent);

    /**
     * Parents come back as plain name strings, while children are full ClassSpaceConfig objects
     * that can nest further.
     */
    public String[] getParentClassSpaces();

    public void setParentClassSpaces(String[] parents);

    public static interface ClassPath {
        public String getUrl();

        public void setUrl(String url);
    }

}
