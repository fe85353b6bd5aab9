/*
 * Layers a required primary configuration over an optional default one and exposes the pair as
 * dynamic proxies of configuration interfaces. narrow and newProxy register the interface's
 * mapping resource with the XML configurator and return a proxy whose MergedConfProxyHandler sends
 * every call into this object's HandlersSupport, where the handler list decides how each call
 * behaves. The class also relays change events. While it has at least one listener of a kind, it
 * subscribes one weak listener to both configurations and re-fires their events to its own
 * listeners. Events from the default configuration are dropped for properties the primary one also
 * contains.
 */
package com.ixretia.wasp.config;

import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;
import com.ixretia.wasp.config.handlers.ITypeEqualsHandler;
import com.ixretia.wasp.config.handlers.ITypeHashCodeHandler;
import com.ixretia.wasp.config.handlers.ITypeMergedAddHandler;
import com.ixretia.wasp.config.handlers.ITypeMergedGetHandler;
import com.ixretia.wasp.config.handlers.ITypeMergedNewHandler;
import com.ixretia.wasp.config.handlers.ITypeMergedSetHandler;
import com.ixretia.wasp.config.handlers.ITypeToStringHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;

/**
 * Combines a primary configuration with an optional default configuration.
 * Properties of the primary configuration override the default configuration.
 */
public class MergedConfigurableImpl extends ConfigurableSupport implements InvocationTypeHandler,
        PropertyChangeListener,
        VetoableChangeListener {
    protected Configurable configuration;
    protected Configurable defaultConfiguration;
    protected HandlersSupport handlers;
    protected WeakPropertyChangeListener pcl;
    protected WeakVetoableChangeListener vcl;
    /**
     * Count of listeners registered through this object; the upstream subscription is made when
     * the count goes from zero to one and dropped when it returns to zero.
     */
    protected int numOfPCL;
    protected int numOfVCL;


    /**
     * Shared list used by the three-argument constructor; its order gives set handling priority
     * over get, new, equals, add, hashCode and toString. HandlersSupport keeps and re-reads the
     * list it is given, so changing this list affects existing instances as well as new ones.
     */
    public static List defaultTypeHandlers = new LinkedList() {{
        add(new ITypeMergedSetHandler());
        add(new ITypeMergedGetHandler());
        add(new ITypeMergedNewHandler());
        add(new ITypeEqualsHandler());
        add(new ITypeMergedAddHandler());
        add(new ITypeHashCodeHandler());
        add(new ITypeToStringHandler());
    }};

    public XMLConfigurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(XMLConfigurator configurator) {
        this.configurator = configurator;
    }

    private XMLConfigurator configurator;

    public MergedConfigurableImpl(Configurable parentConfigurable,
            Configurable configuration,
            Configurable defaultConfiguration,
            List handlers) {

        // The default configuration becomes the inherited underlying Configurable. Inherited
        // getType and getReferenceLocation therefore report the default configuration, and return
        // null when there is none; getName is overridden below to prefer the primary.
        super(parentConfigurable, defaultConfiguration);

        // Only the primary configuration is required; a null default is allowed and checked before
        // each use.
        if (configuration == null) {
            throw new NullPointerException("'configuration' parameter is NULL!");
        }

        this.configuration = configuration;
        this.defaultConfiguration = defaultConfiguration;
        this.handlers = new HandlersSupport(handlers);

        // The configurator is looked up from Context once, here; setConfigurator can replace it,
        // and narrow uses whichever one is current.
        this.configurator = getXMLConfigurator();
    }

    public MergedConfigurableImpl(Configurable parentConfigurable,
            Configurable configuration,
            Configurable defaultConfiguration) {

        this(parentConfigurable,
                configuration,
                defaultConfiguration,
                defaultTypeHandlers);
    }

    public static XMLConfigurator getXMLConfigurator() {
        return (XMLConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
    }

    /**
     * Returns a dynamic proxy of the given interface backed by this configuration.
     *
     * @param interfaceClass the interface the proxy implements
     * @return the proxy
     */
    public Object narrow(Class interfaceClass) {
        ConfigurableProxyHandler handler =
                new MergedConfProxyHandler(this, interfaceClass);


        // The resource name comes from the interface name, with dots turned into slashes and '$'
        // into '.'. For example, a.b.Outer$Inner gives "a/b/Outer.Inner.mapping". It is loaded
        // through the interface's class loader and registered again on every call.
        String mappingFile = interfaceClass.getName().replace('.', '/').replace('$', '.') + ".mapping";
        this.getConfigurator().addMapping(mappingFile, interfaceClass.getClassLoader());

        return Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class[]{interfaceClass},
                handler);
    }

    public Configurable getConfiguration() {
        return configuration;
    }

    public Configurable getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Wraps two existing objects in a new merged pair: each is passed to
     * Configurator.getConfigurable, and the results become the primary and default configurations.
     * The given objects serve directly as the handler's configuration proxies, so nothing is
     * narrowed again. This static method uses the configurator from Context, not an instance's own
     * configurator. If the primary lookup yields null, the constructor throws
     * NullPointerException.
     */
    public static Object newProxy(Configurable parentConfigurable, Object newCP, Object newDefaultCP, Class returnType) {
        Configurable configurable =
                Configurator.getConfigurable(newCP);
        Configurable defaultConfigurable = Configurator.getConfigurable(newDefaultCP);

        MergedConfigurableImpl newConfigurable =
                new MergedConfigurableImpl(parentConfigurable, configurable, defaultConfigurable);
        MergedConfProxyHandler handler =
                new MergedConfProxyHandler(newConfigurable, newCP, newDefaultCP, returnType);

        String mappingFile = returnType.getName().replace('.', '/').replace('$', '.') + ".mapping";
        getXMLConfigurator().addMapping(mappingFile, returnType.getClassLoader());

        return Proxy.newProxyInstance(
                returnType.getClassLoader(),
                new Class[]{returnType},
                handler);
    }

    public HandlersSupport getHandlers() {
        return handlers;
    }

    public Object invoke(ConfigurableProxyHandler handler,
                         Method method,
                         Object[] args,
                         Object proxy) throws Exception {
        return handlers.invoke(handler, method, args, proxy);
    }

    public boolean handleInvocationType(Method method) {
        return handlers.handleInvocationType(method);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        // The first listener triggers the subscription: one weak listener is registered with the
        // primary configuration and, if present, the default configuration.
        if (numOfPCL == 0) {
            pcl = new WeakPropertyChangeListener(this, configuration);
            configuration.addPropertyChangeListener(pcl);
            if (defaultConfiguration != null) {
                defaultConfiguration.addPropertyChangeListener(pcl);
            }
        }
        numOfPCL++;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        numOfPCL--;
        // When the last listener is removed, the weak listener is unsubscribed from both
        // configurations.
        if (numOfPCL == 0) {
            configuration.removePropertyChangeListener(pcl);
            if (defaultConfiguration != null) {
                defaultConfiguration.removePropertyChangeListener(pcl);
            }

        }
    }

    public void addVetoableChangeListener(VetoableChangeListener listener) {
        super.addVetoableChangeListener(listener);
        // The same scheme as for property listeners, using its own count and its own weak
        // listener.
        if (numOfVCL == 0) {
            vcl = new WeakVetoableChangeListener(this, configuration);
            configuration.addVetoableChangeListener(vcl);
            if (defaultConfiguration != null) {
                defaultConfiguration.addVetoableChangeListener(vcl);
            }
        }
        numOfVCL++;
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        super.removeVetoableChangeListener(listener);
        numOfVCL--;
        if (numOfVCL == 0) {
            configuration.removeVetoableChangeListener(vcl);
            if (defaultConfiguration != null) {
                defaultConfiguration.removeVetoableChangeListener(vcl);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // ignore changes of properties that the primary configuration overrides
        if (evt.getSource() != configuration) {
            if (containsProperty(configuration, evt.getPropertyName())) {
                return;
            }

        }
        // Re-fires the original event object. PropertyChangeSupport skips notification when the
        // old and new values are equal and non-null.
        propertyChangeListeners.firePropertyChange(evt);
    }

    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // ignore changes of properties that the primary configuration overrides
        if (evt.getSource() != configuration) {
            if (containsProperty(configuration, evt.getPropertyName())) {
                return;
            }
        }
        // A veto from one of this object's listeners is thrown as PropertyVetoException back to
        // the configuration that raised the event.
        vetoableChangeListeners.fireVetoableChange(evt);
    }

    public boolean isPersistent() {
        // Persistence follows only the primary configuration; the default configuration has no
        // effect on it.
        return configuration.isPersistent();
    }

    private boolean containsProperty(Configurable configuration, String propertyName) {
        // Supports three Configurable kinds; a merged configuration recurses into its own pair.
        // Any other kind throws RuntimeException, so event relaying and the public
        // containsProperty both fail for such configurations.
        if (configuration instanceof RuntimeConfigurableImpl) {
            RuntimeConfigurableImpl runtime =
                    (RuntimeConfigurableImpl) configuration;
            return runtime.containsProperty(propertyName);
        } else if (configuration instanceof MergedConfigurableImpl) {
            MergedConfigurableImpl runtime =
                    (MergedConfigurableImpl) configuration;
            return runtime.containsProperty(propertyName);
        } else if (configuration instanceof XMLConfigurable) {
            XMLConfigurable xmlConf =
                    (XMLConfigurable) configuration;
            return xmlConf.containsProperty(propertyName);
        } else {
            throw new RuntimeException("Cannot support listeners on configurable:" + configuration.getClass().getName());
        }
    }

    public boolean containsProperty(String name) {
        // The primary is checked first and the default second; true if either holds the property.
        if (configuration != null &&
                containsProperty(configuration, name)) {
            return true;
        }
        if (defaultConfiguration != null &&
                containsProperty(defaultConfiguration, name)) {
            return true;
        }

        return false;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MergedConfigurableImpl)) return false;
        if (!super.equals(o)) return false;

        final MergedConfigurableImpl mergedConfigurable = (MergedConfigurableImpl) o;

        if (configuration != null ? !configuration.equals(mergedConfigurable.configuration) : mergedConfigurable.configuration != null)
            return false;
        if (defaultConfiguration != null ? !defaultConfiguration.equals(mergedConfigurable.defaultConfiguration) : mergedConfigurable.defaultConfiguration != null)
            return false;
        if (!handlers.equals(mergedConfigurable.handlers)) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (configuration != null ? configuration.hashCode() : 0);
        result = 29 * result + (defaultConfiguration != null ? defaultConfiguration.hashCode() : 0);
        result = 29 * result + handlers.hashCode();
        return result;
    }

    public String getName() {
        // Prefers the primary's name. For example, primary null and default "base" gives "base";
        // with no default configuration the result is null.
        String name = configuration.getName();
        if (name == null) {
            return defaultConfiguration != null ? defaultConfiguration.getName() : null;
        } else {
            return name;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{MergedConfigurable=|")
                .append("configurable=").append(configuration)
                .append(",defaultConfiguration=").append(defaultConfiguration)
                .append("|}");
        return sb.toString();
    }
}
