package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The configuration information that may be pasted into various objects described
 * by deployment descriptor. The
 * engine that understands the data may decide to use it.
 */
public interface Configuration extends DocumentablePart {

    /**
     * Returns parameters of the configuration.
     *
     * @return Property parameters
     */
    public Map getParameters();

    /**
     * Adds owned config element.
     *
     * @return Configuration sub-tree
     * @implements Config
     * @directed
     * @clientCardinality 1
     */
    public Config addConfig();

    /**
     * Returns all configs.
     *
     * @return Config list
     */
    public List getConfigs();

    /**
     * A Java Config Item role
     *
     */
    public static interface Config {

        /**
         * Value for setOverride and getOverride meaning the fragment overrides the static
         * configuration file.
         */
        public static final int OVERRIDE_ALWAYS = 1;

        /**
         * Value meaning the static configuration file wins. Other ints have no named meaning in
         * this interface.
         */
        public static final int OVERRIDE_NEVER = 2;

        /**
         * Specifies XML tree that belongs to configuration.
         *
         * @param elem DOM element
         */
        public void addElement(Element elem);

        /**
         * Returns definition elements.
         *
         * @return List of elements.
         */
        public List getElements();

        /**
         * Gets the mode the mode indicates, whether this fragment
         * is going to override the static configuration file.
         */
        public int getOverride();

        /**
         * Sets the mode the mode indicates, whether this fragment
         * is going to override the static configuration file.
         */
        public void setOverride(int override);
    }

}
