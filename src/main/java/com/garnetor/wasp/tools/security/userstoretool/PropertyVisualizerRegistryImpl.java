/*
 * Holds property visualizers keyed by the property name each one reports. The constructor fills
 * the table with four built-in visualizers, and lookup, removal and listing all go through that
 * name.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.util.Hashtable;

/**
 * Registry of property visualizers
 * 
 */
public class PropertyVisualizerRegistryImpl implements IPropertyVisualizerRegistry {
	/**
	 * This is a Hashtable, so a visualizer whose getPropertyName returns null makes put and remove
	 * throw NullPointerException.
	 */
	private Hashtable visualizersTable = new Hashtable();
	
	
	public PropertyVisualizerRegistryImpl() {
		registerPropertyVisualizers();
	}

	protected void registerPropertyVisualizers() {
		addPropertyVisualizer(new PasswordPropertyVisualizer());
		addPropertyVisualizer(new CertificatePropertyVisualizer());
		addPropertyVisualizer(new CertificateChainPropertyVisualizer());	
		addPropertyVisualizer(new ImagePropertyVisualizer());
	}
	
	/**
	 * If a visualizer with the same name is already registered, it is replaced.
	 */
	public void addPropertyVisualizer(IPropertyVisualizer propertyVisualizer) {
		visualizersTable.put(propertyVisualizer.getPropertyName(), propertyVisualizer);
	}
	
	public void removePropertyVisualizer(IPropertyVisualizer propertyVisualizer) {
		visualizersTable.remove(propertyVisualizer.getPropertyName());
	}

	public IPropertyVisualizer getPropertyVisualizer(String name) {
		return (IPropertyVisualizer) visualizersTable.get(name);
	}
	
	/**
	 * The array order follows Hashtable iteration, not the order of registration.
	 */
	public String[] getSupportedProperties() {
		return (String[]) visualizersTable.keySet().toArray(new String[visualizersTable.size()]);
	}

	public IPropertyVisualizer[] getPropertyVisualizers() {
		return (IPropertyVisualizer[]) visualizersTable.values().toArray(new IPropertyVisualizer[visualizersTable.size()]);
	}
}
