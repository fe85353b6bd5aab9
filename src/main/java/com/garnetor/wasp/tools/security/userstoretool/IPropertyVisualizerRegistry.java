/*
 * Lists visualizers, finds one by property name and reports the property names covered.
 */
package com.garnetor.wasp.tools.security.userstoretool;

public interface IPropertyVisualizerRegistry
{

  public IPropertyVisualizer[] getPropertyVisualizers();

  public IPropertyVisualizer getPropertyVisualizer(String propertyName);
  
  public String[] getSupportedProperties();
}
