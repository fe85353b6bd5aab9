/*
 * Describes a WSDL extensibility element that records a DIME message layout, set and read as one
 * of the two layout URI constants.
 */
package javax.wsdl.extensions.dime;

import java.io.Serializable;

import javax.wsdl.extensions.ExtensibilityElement;

public interface DIMEMessage
  extends ExtensibilityElement, Serializable
{  
  /**
   * Layout open
   */
     
  public static final String LAYOUT_OPEN = 
    "http://schemas.xmlsoap.org/ws/2002/04/dime/open-layout";
 
  /**
   * Layout closed
   */
     
  public static final String LAYOUT_CLOSED = 
    "http://schemas.xmlsoap.org/ws/2002/04/dime/closed-layout";

  /**
   * Set the layout
   */
  
  public void setLayout(String layout);

  /**
   * Get the layout
   */
  
  public String getLayout();

}
