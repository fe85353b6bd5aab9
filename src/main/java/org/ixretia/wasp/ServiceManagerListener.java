package org.ixretia.wasp;

import com.garnetor.wasp.server.config.ServiceBindingConfig;

import javax.wsdl.Definition;

import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Callback interface through which service management delegates creation of implementation objects
 * and WSDL generation.
 */
public interface ServiceManagerListener {


  /**
   * Invoked to obtain a new instance of the implementation class.
   * @param implClass the full path name of implementation
   * @param defaultClassLoader classloader that can be used to load the implemetation class.
   * @return an instance of the implementation class
   * @throws InstantiationException 
   * @throws IllegalAccessException
   */
  Object onObtainImplamentation(String implClass, ClassLoader defaultClassLoader) throws InstantiationException, IllegalAccessException, ClassNotFoundException;
                                
  /**
   * The event carries mutable state. A listener may replace the WSDL, the binding config or the
   * class loader through its setters.
   */
  void onGenerateWSDL(WSDLGenerationEvent event) throws PublishException;

  /**
   * Data exchanged during WSDL generation. Each getter is paired with a setter so a listener can
   * change the result.
   */
  public static interface WSDLGenerationEvent {
    public ServiceBindingConfig getServiceBindingConfig();

    public void setServiceBindingConfig(ServiceBindingConfig config);

    public String getInstanceName();

    public void setInstanceName(String instanceName);

    public Definition getWSDL();

    public void setWSDL(Definition wsdl);

    public ClassLoader getClassLoader();

    public void setClassLoader(ClassLoader classLoader);

    public ServiceEndpointContext getServiceEndpointContext();

    public void setServiceEndpointContext(ServiceEndpointContext endpointContext);
    
    public boolean isAllHeaders();
  }
}
