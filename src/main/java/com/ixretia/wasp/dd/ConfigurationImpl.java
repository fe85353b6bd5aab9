/*
 * Holds the configuration part of a deployment descriptor: a parameters map sorted by key and an
 * ordered list of config blocks. Each block collects raw DOM elements and an override value. The
 * blocks are tied to the descriptor the part was created with. addConfig() creates and appends a
 * block in one step, while createConfigImpl builds one that the caller fills and then appends with
 * addConfig(ConfigImpl).
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.w3c.dom.Element;

/**
 * Wasp package configuration part.
 */
public class ConfigurationImpl
extends DeploymentPartDImpl
    implements Configuration
{
    /**
     * Config implementation.
     */
    public class ConfigImpl
        implements Config
    {
        /**
         * DOM elements kept in the order they were added.
         */
        private List elements = new ArrayList();
        private int override;
        /**
         * The descriptor inherited by the enclosing part when the block was created.
         */
        public DeploymentDescriptor dd;

        public ConfigImpl(DeploymentDescriptor _dd){
            dd = _dd;
        }

        public void addElement(Element element){
            elements.add(element);
        }
        public List getElements(){
            return elements;
        }
        public int getOverride(){
            return override;
        }
        public void setOverride(int override){
            this.override = override;
        }
    }

    /**
     * A TreeMap keeps parameter names sorted until setParameters replaces it with the caller's
     * map.
     */
    private Map parameters = new TreeMap();
    private List configs = new ArrayList();

    public ConfigurationImpl(DeploymentDescriptor dd){
        super(dd);
    }
    public Map getParameters(){
        return parameters;
    }
    public Config addConfig(){
        ConfigImpl ci = new ConfigImpl(dd);
        configs.add(ci);
        return ci;
    }
    public List getConfigs(){
        return configs;
    }
    public void addConfig(ConfigImpl ci){
        configs.add(ci);
    }
    public void setParameters(Map parameters){
        this.parameters = parameters;
    }

    /**
     * Not added to the list; pass it to addConfig(ConfigImpl) to keep it.
     */
    public ConfigImpl createConfigImpl(){
        return new ConfigImpl(dd);
    }
}
