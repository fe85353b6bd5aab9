/*
 * Pairs a property name with an icon that is loaded once at construction. Each subclass supplies
 * its own editor component through its factory method.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AbstractPropertyVisualizer
    implements IPropertyVisualizer
{
  private Icon icon;
  private String propertyName;
  private IVisualizerComponent visualizerComponent;

  public AbstractPropertyVisualizer(String propertyName, String iconPath)
  {
    this.propertyName = propertyName;
    icon = createIcon(iconPath);
  }

  protected Icon createIcon(String iconPath)
  {
    // The lookup goes through the class loader, so the path is relative to the classpath root and
    // has no leading slash.
    URL iconURL = getClass().getClassLoader().getResource(iconPath);
    return new ImageIcon(iconURL);
  }

  public Icon getPropertyIcon()
  {
    return icon;
  }

  protected abstract IVisualizerComponent createVizualizerComponent();

  /**
   * Builds a new component on every call through the subclass factory and keeps the latest one in
   * the field.
   */
  public IVisualizerComponent getVizualizerComponent()
  {

    visualizerComponent = createVizualizerComponent();
    return visualizerComponent;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

}
