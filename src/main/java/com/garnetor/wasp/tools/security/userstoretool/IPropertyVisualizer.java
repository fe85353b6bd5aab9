/*
 * Names a property and supplies its icon and an editor component.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import javax.swing.Icon;

public interface IPropertyVisualizer
{

  String getPropertyName();

  Icon getPropertyIcon();

  IVisualizerComponent getVizualizerComponent();
}
