/*
 * Declares a configuration descriptor holding one module, whose event-listener configuration can
 * be read and replaced.
 */
package com.ixretia.wasp.monitoring.config;

/**
 * Interface definition of Descriptor
 *
 */
public interface DescriptorConfig {
    public Module getModule();

    public void setModule(Module module);

    public interface Module {
        public EventListenersConfig getEventListeners();

        public void setEventListeners(EventListenersConfig ec);
    }
}
