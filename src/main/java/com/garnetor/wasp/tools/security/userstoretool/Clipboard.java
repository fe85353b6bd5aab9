package com.garnetor.wasp.tools.security.userstoretool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Single shared clipboard for the tool; listeners get a DATA change event whenever setData is
 * called.
 */
public class Clipboard
{

  public static final String DATA = "DATA";

  private ClipboardData data = null;
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

  private static final Clipboard instance = new Clipboard();
  
  
  private Clipboard() {}
  

  public static Clipboard getInstance()
  {
    return instance;
  }

  /**
   *Adds a propertyChangeListener to the buffer.
   */
  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    propertyChangeSupport.addPropertyChangeListener( listener );
  }

  /**
   * Removes a propertyChangeListener from the buffer.
   */
  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    propertyChangeSupport.removePropertyChangeListener( listener );
  }

  public void setData( ClipboardData data )
  {
    ClipboardData oldValue = this.data;
    this.data = data;
    // Per PropertyChangeSupport, setting the same non-null data again fires no event.
    firePropertyChange( DATA, oldValue, data );
  }
  
  public ClipboardData getData()
  {
    return data;
  }

  /**
   * Reports a bound property update to any registered listeners. No event is
   * fired if old and new are equal and non-null.
   */
  public void firePropertyChange( String propertyName, Object oldValue, Object newValue )
  {
    propertyChangeSupport.firePropertyChange( propertyName, oldValue, newValue );
  }
}
