package com.ixretia.wasp.mtom.config;

/**
 * The "xmlmime" configuration entry: the xmlmime namespaces and the names of their
 * annotation (expected content types) and description (content type) attributes.
 */
public interface XMLMimeConfig {

    /**
     * One entry per xmlmime namespace, each naming the two attributes to read in that namespace.
     */
    public Resolve[] getResolve();

    public static interface Resolve {

        public String getNamespace();

        public String getAnnotationAttribute();

        public String getDescriptionAttribute();
    }
}
