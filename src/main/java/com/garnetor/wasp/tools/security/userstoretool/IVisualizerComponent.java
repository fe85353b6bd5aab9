/*
 * Editor for one property value that tracks whether the value was edited and lets property-change
 * listeners register for changes.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.beans.PropertyChangeListener;

public interface IVisualizerComponent
{

  public static final String PROP_VALUE_CHANGED = "PROP_VALUE_CHANGED";

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);

  void setValue(Object value);

  Object getValue();

  boolean isValueChanged();

  void setValueChanged(boolean valueChanged);
}
