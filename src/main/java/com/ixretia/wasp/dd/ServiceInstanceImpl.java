/*
 * Holds a service instance's lifecycle settings as plain properties: an optional maximum instance
 * count, a preload flag, an optional time to live, an instantiation method code and attributes.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.Attributes;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Class for representation of service instance deployment description.
 */
public class ServiceInstanceImpl extends DeploymentPartDNCIImpl implements ServiceInstance {

    /**
     * maxInstances and ttl are Integer so that null can mean not set. preload starts false and
     * instantiationMethod starts at 0.
     */
    private Integer maxInstances = null;
    private boolean preload = false;
    private Integer ttl = null;
    private int instantiationMethod = 0;

    private Attributes attributes;



    public ServiceInstanceImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceInstanceImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public Integer getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(Integer maxInstances) {
        this.maxInstances = maxInstances;
    }


    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public Integer getTTL() {
        return ttl;
    }

    public void setTTL(Integer ttl) {
        this.ttl = ttl;
    }

    public int getInstantiationMethod() {
        return instantiationMethod;
    }

    public void setInstantiationMethod(int instantiationMethod) {
        this.instantiationMethod = instantiationMethod;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Creates attributes bound to the same descriptor but does not keep them; pass the result to
     * setAttributes to attach it.
     */
    public Attributes newAttributes() {
        return new AttributesImpl(dd);
    }

}
