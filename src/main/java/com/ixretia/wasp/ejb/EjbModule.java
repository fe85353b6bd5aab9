/*
 * Connects the EJB web service support to JNDI and decides which JNDI names may be looked up. load
 * runs initModule once per class, which reads the optional ejb_webservice configuration into
 * static include/exclude sets, prefix patterns, JNDI environment properties and the java mapping
 * extension flag. load then opens an InitialContext and registers an EjbRegistryListener with the
 * service manager, and destroy removes the listener and closes the context. lookupEjb parses names
 * of the form jndi:name[:homeClass], screens them with nameCheck and narrows the JNDI object to
 * the home class; the WSDL generator also calls nameCheck.
 */
package com.ixretia.wasp.ejb;

import com.ixretia.wasp.ServiceManagerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * EJB Module - looks up EJBs in JNDI and checks which JNDI names may be looked up
 */
public class EjbModule implements Module{
	
	private ServiceManagerImpl serviceManager=null;
	public static final String JNDI_SCHEMA="jndi"; 
	private InitialContext ctx;
	private EjbRegistryListener ejbRegistryListener=null;
	
	//included names treated as exception
	// includes overides excludes
	private static boolean doCheck=false;
	/**
	 * Prefixes taken from configured entries ending in '*', with the '*' removed; entries without
	 * the '*' go to includes and excludes for exact matching.
	 */
	private static List includePatterns = new ArrayList();
	private static List excludePatterns = new ArrayList();
	private static Hashtable jndiProperties = null;
	private static Set includes = new HashSet();
	private static Set excludes = new HashSet();
  private static boolean generateExt = true;

  /**
   * Guards initModule so the static sets are filled once even when several module instances are
   * loaded; it is read and written under the EjbModule class lock.
   */
  private static boolean initialized = false;

	private static Hashtable getJndiProperties() {
		return jndiProperties;
	}

	/* (non-Javadoc)
	 * @see org.garnetor.wasp.Module#load(org.garnetor.config.Configurable)
	 */
	public void load(Configurable config) throws WaspInternalException {
		synchronized (EjbModule.class) {
			if (!initialized) {
				initModule();
				initialized = true;
			}
		}
		try {
			// With configured JNDI properties the context uses that environment, otherwise the
			// default one; if JNDI is unavailable, ctx stays null, no listener is registered and
			// destroy does nothing.
			Hashtable jndiProperties = getJndiProperties();
			if (jndiProperties != null) {
				ctx = new InitialContext(jndiProperties);
			} else {
				ctx = new InitialContext();
			}
		} catch (NamingException e) {
			// This means, no JNDI available
			ctx = null;
			return;
		}
		
		if (ctx == null) {
			return;
		}

		serviceManager=(ServiceManagerImpl)(org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.IRegistry"));
		ejbRegistryListener=new EjbRegistryListener(ctx,generateExt);		
		serviceManager.addServiceManagerListener(ejbRegistryListener);		
	}
	/* (non-Javadoc)
	 * @see org.garnetor.wasp.Module#init()
	 */
	public void init() throws WaspInternalException {
	}

	/* (non-Javadoc)
	 * @see org.garnetor.wasp.Module#destroy()
	 */
	public void destroy() {
		if (ctx == null) {
			return;
		}
		
		serviceManager.removeServiceManagerListener(ejbRegistryListener);
		try {
			ctx.close();
		} catch (NamingException e) {
			// Do nothing
		}
	}
	
	/**
	 * Returns the text after the second colon, e.g. "jndi:ejb/Calc:com.x.CalcHome" gives
	 * "com.x.CalcHome"; with fewer than two colons it returns null, and the schema is not checked
	 * here.
	 */
	public static String parseClass(String name){
		int pos=name.indexOf(':');
		if (pos==-1) return null;
		int secPos=name.indexOf(':',pos+1);
		if (secPos==-1) return null; 
		String className=name.substring(secPos+1,name.length());
		return className;	
	}
	
	
	/**
	 * Accepts only a schema equal to "jndi" ignoring case; "JNDI:ejb/Calc:com.x.CalcHome" and
	 * "jndi:ejb/Calc" both give "ejb/Calc", while "ldap:x" or a name without a colon gives null.
	 */
	public static String parseName(String name){
		int pos=name.indexOf(':');
		if (pos==-1) return null;		
		String schema=name.substring(0,pos);
		if (schema==null || !schema.equalsIgnoreCase(JNDI_SCHEMA)) return null;
		int secPos=name.indexOf(':',pos+1);
		String jndiName;
		if (secPos==-1) {
			jndiName=name.substring(pos+1,name.length());
		}
		else{
			jndiName=name.substring(pos+1,secPos);
		}
		return jndiName;
	}
	/**
	 * EJB lookup
	 * @param name in format jndi:jndi_ejb_name[:home_class_name]
	 * @param ctx JNDI context used for the lookup
	 * @return the narrowed EJB home, or null if the name has no jndi schema
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException 
	 */
	public static EJBHome lookupEjb(String name,javax.naming.Context ctx) throws ClassNotFoundException, IllegalAccessException{
		String jndiName=parseName(name);
		if (jndiName==null) return null;
		String className=parseClass(name);
		// Without a class part the result is narrowed to plain EJBHome; an unknown class name
		// raises RuntimeWrappedException instead of the declared ClassNotFoundException.
		Class ejbHome;
		if (className!=null){
			try{
				ejbHome=Class.forName(className);
			}
			catch(ClassNotFoundException e){
				throw new RuntimeWrappedException("Class '" + className + "' not found on classpath!");
			}
		}
		else{
			ejbHome=EJBHome.class;
		}
		
		if (!nameCheck(jndiName)) throw new IllegalAccessException("Server is not allowed to lookup this JNDI object!");
			
		// A NamingException is reported as ClassNotFoundException carrying the JNDI name; narrow
		// then converts the remote object to the home class.
		Object obj = null;
		try{
			obj = ctx.lookup(jndiName);
		}
		catch(NamingException e){
			throw new ClassNotFoundException("Cannot lookup EJB with name " + jndiName+ " : "+e.getMessage());
		}
		obj = PortableRemoteObject.narrow(obj, ejbHome);
		return (EJBHome)obj;
	}		
	
  public static void initModule(){
  	Configurator cfgr=(Configurator)Context.getInstance("org.garnetor.config.Configurator");
  	// Without this configuration doCheck stays false and nameCheck allows every name.
  	Configurable configurable = Configurator.getConfigurable( "EJBServiceConfig", "ejb_webservice" );
  	if (configurable != null) {
  		doCheck=true;
    	EjbModuleConfiguration jscfg= (EjbModuleConfiguration)configurable.narrow(EjbModuleConfiguration.class);
  		String includeA[] = jscfg.getIncludes();
  		if (includeA!=null && includeA.length>0){
  			for (int i=0;i<includeA.length;i++){
  				if (includeA[i].endsWith("*")) {
  					includePatterns.add(includeA[i].substring(0,includeA[i].length()-1));
  				} else {
  					includes.add(includeA[i]);
  				}
  			}
  		}
  		String excludeA[] = jscfg.getExcludes();
  		if (excludeA!=null && excludeA.length>0){
  			for (int i=0;i<excludeA.length;i++){
  				if (excludeA[i].endsWith("*")) {
  					excludePatterns.add(excludeA[i].substring(0,excludeA[i].length()-1));
  				} else {
  					excludes.add(excludeA[i]);
  				}
  			}
  		}
  		EjbModuleConfiguration.PropertyConf[] propertyConfs = jscfg.getProperties();
  		// Each property becomes one name/value entry of the JNDI environment used by load; a later
  		// duplicate name replaces the earlier value.
  		if (propertyConfs != null) {
  			jndiProperties = new Hashtable();
	  		for (int i = 0; i < propertyConfs.length; i++) {
	  			EjbModuleConfiguration.PropertyConf propertyConf = propertyConfs[i];
	  			jndiProperties.put(propertyConf.getPropertyName(), propertyConf.getPropertyValue());
	  		}
  		}

  		// If reading the flag fails for any reason, the extension stays on.
  		try {
        generateExt = jscfg.getJavaMappingExtension();
      } catch (Throwable t) {
        generateExt = true;
      }
      
  	}		
  }
  
  public static boolean nameCheck(String name){
  	if (doCheck){	
  		if (includes.contains(name)) return true;
  		if (excludes.contains(name)) return false;
	  	// check patterns
	  	Iterator includePI = includePatterns.iterator();
	  	while (includePI.hasNext()) {
	  		String pattern = (String)includePI.next();
		    if (name.startsWith(pattern)) {
		    	return true;
		    }
	  	}
	  	Iterator excludePI = excludePatterns.iterator();
	  	while (excludePI.hasNext()) {
	  		String pattern = (String)excludePI.next();
		    if (name.startsWith(pattern)) {
		    	return false;
		    }
	  	}
  	}
  	return true;
  }  

}
