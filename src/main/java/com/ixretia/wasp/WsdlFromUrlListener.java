package com.ixretia.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.config.WSDLConfig;

import java.net.MalformedURLException;
import java.net.URL;

import javax.wsdl.Definition;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.IServiceManager;
import org.ixretia.wasp.ServiceManagerListener;
import org.ixretia.wasp.webservice.PublishException;

/**<p>
 * A module which helps in associating static WSDL with a Web Service.
 * It listens to <code>onGenerateWSDL</code> notifications and, when the
 * service's WSDL config names a file given as a URL, supplies the WSDL
 * definition for it from the WSDL repository.
 * </p>
 */

public class WsdlFromUrlListener implements Module, ServiceManagerListener
{
	/**
	 * Logging category for this module.
	 */
	private static final Category cat =
		Category.getCategory(WsdlFromUrlListener.class.getName());

	public static final String MODULE_NAME = "WsdlFromUrl";

	/**
	 * Set during init and cleared by destroy; onGenerateWSDL depends on it.
	 */
	private WSDLRepository wsdlRepository;

	/**
	 * Loads the module.
	 */
	public void load(Configurable conf) throws WaspInternalException
	{
	}

	/**
	 * Initializes the module.
	 */
	public void init() throws WaspInternalException
	{
		// Missing services make init throw, which refuses to load the module.
		IServiceManager serviceManager =
			(IServiceManager)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
		if (null == serviceManager)
		{
			// deny the module
			throw new WaspInternalException("Unable to initialize '"+MODULE_NAME+"' module, no Service Manager!");
		}
		// try to get WSDLRepository from Context
		this.wsdlRepository = (WSDLRepository)Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");
		if(null == this.wsdlRepository)
		{
			// deny the module
			throw new WaspInternalException("Unable to initialize '"+MODULE_NAME+"' module, no WSDL Repository!");
		}

		// register with the IServiceManager
		serviceManager.addServiceManagerListener(this);
	}

	/**
	 * Destroys the module.
	 */
	public void destroy()
	{
		IServiceManager serviceManager =
			(IServiceManager)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
		// Missing manager during destroy is only logged, and the repository reference is then left
		// set.
		if (null == serviceManager)
		{
			cat.info("Unable to remove "+MODULE_NAME+" from the Service Manager, no manager available.");
			return;
		}

		// remove from IServiceManager
		serviceManager.removeServiceManagerListener(this);
		
		this.wsdlRepository = null;
	}

	public Object onObtainImplamentation(String serviceName, ClassLoader classLoader) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// We are not instantiating any service implementations. Do nothing.
		return null;
	}

	/**
	 * Acts only when no WSDL exists yet and a file path is configured; any earlier supplier's WSDL
	 * is kept.
	 */
	public void onGenerateWSDL(WSDLGenerationEvent evnt) throws PublishException
	{
			
		// if the event already has a WSDL generated 
		if(null != evnt.getWSDL())
		{
			// do nothing
			return;
		}
		
		// Check if ServiceBindingConfig is available
		if(null == evnt.getServiceBindingConfig())
		{
			// we need it to proceed
			return;
		}
		
		// get the WSDLConfig descriptor, if any
		WSDLConfig wsdlConfig = evnt.getServiceBindingConfig().getWsdl();
		if(null == wsdlConfig)
		{
			// no WSDLConfig descriptor defined in the webserviceDescription
			// do nothing
			return;
		}

		/* The WSDL is taken unchanged from the configured location,
		 * without any further lookup or conversion. */ 
		String wsdlFilePath  = wsdlConfig.getFile();
		if(null == wsdlFilePath)
		{
			// no WSDL external config file location defined
			// do nothing
			return;
		}
		
		// process the WSDL
		try
		{
			if( wsdlFilePath.startsWith( "WASP-INF/wsdl/" ) )
				wsdlFilePath = wsdlFilePath.substring( "WASP-INF/wsdl/".length() );
			
			// instantiate URL to test for correctness
			new URL( wsdlFilePath );
			
			// Reached only for strings that parse as URLs; a relative file path stops at the
			// MalformedURLException below.
			Definition definition = wsdlRepository.getDefinition(wsdlFilePath);
			
			// use the definition
			evnt.setWSDL(definition);
		}
		catch(MalformedURLException ex)
		{
			// not a URL, do nothing
		}
		catch (Exception ex)
		{
			// Loading failures are logged rather than rethrown, so WSDL generation continues
			// without a definition.
			cat.warn("Unable to load the '"+wsdlFilePath+"' WSDL file!", ex);
		}
	}
}
