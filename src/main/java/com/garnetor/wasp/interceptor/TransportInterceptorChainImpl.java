/*
 * Holds an ordered list of interceptor instance names, each with a direction bit mask, and runs
 * them against a Connection, fetching each interceptor from the repository at call time. load
 * fills the list from an InterceptorChainConfig and registers the referenced interceptor configs
 * with the repository. The copy constructor builds a list from another chain, optionally with a
 * default chain in front. The list is wrapped in a synchronized view, while the plain LinkedList
 * is kept for cloning.
 */
package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.InterceptorChainConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;

public class TransportInterceptorChainImpl implements TransportInterceptorChain {

  private static final Category log =
          Category.getCategory("com.garnetor.wasp.interceptor.TransportInterceptorChainImpl");

  /**
   * interceptorList is a synchronized view over interceptorListUnsynchronized; edits go through
   * the view, and the raw list is used directly only in the copy constructor.
   */
  protected List interceptorList;
  private LinkedList interceptorListUnsynchronized;
  private String name;

  private InterceptorRepository repository;

  public TransportInterceptorChainImpl() {
    // The repository is fetched from Context once here and used for every later lookup.
    repository = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
    interceptorListUnsynchronized = new LinkedList();
    interceptorList = Collections.synchronizedList(interceptorListUnsynchronized);
  }
  
  public TransportInterceptorChainImpl(String name) {
  	this();
  	this.name=name;
  }
  
  /**
   * @param name	The new name of the chain
   * @param def	Default chain (as a list)
   * @param orig	source chain (as a list)
   */
  public TransportInterceptorChainImpl(String name, TransportInterceptorChainImpl def, TransportInterceptorChainImpl orig) {
	this.repository = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
	// LinkedList.clone is shallow, so the new chain shares InterceptorRecord objects with orig and
	// def, and setDirection on a shared entry changes each chain holding it. The default entries
	// are inserted at index 0 so they run before the source's. orig must not be null.
	interceptorListUnsynchronized = (LinkedList)orig.interceptorListUnsynchronized.clone();
	if(def!=null) interceptorListUnsynchronized.addAll( 0, def.interceptorListUnsynchronized);
    interceptorList = Collections.synchronizedList(interceptorListUnsynchronized);
	this.name = name;
  }
  
  /**
   * Replaces the name with the config's and appends one record per configured interceptor after
   * any existing entries.
   */
  public void load(Configurable c) {
    name = c.getName();
    Configurator configurator =
            (Configurator) Context.getInstance("org.garnetor.config.Configurator");

    InterceptorChainConfig config = (InterceptorChainConfig) c.narrow(interceptorChainConfigClass == null ?
    	 interceptorChainConfigClass = loadClass("com.garnetor.wasp.config.InterceptorChainConfig")
    : interceptorChainConfigClass);
    InterceptorChainConfig.InterceptorConfig[] configs = config.getInterceptors();
    for (int i = 0; i < configs.length; i++) {
      // An interceptor whose in or out flag can't be read gets that direction off; with both off
      // it stays in the list with direction 0 and sees neither message.
      boolean in = false;
      boolean out = false;

      // a flag that can't be read stays false
      try{
        in = configs[i].getIn();
      }catch(Exception e){
        //nothing to do
      }
      try{
        out =  configs[i].getOut();
      }catch(Exception e){
        //nothing to do
      }

      Configurable interceptorConfig = Configurator.getConfigurable("interceptor",
                                                        configs[i].getInstanceName());
      // Entries whose interceptor config is missing are logged and left out, so positions only
      // count interceptors that were found.
      if (interceptorConfig == null) {
        log.warn("Interceptor with instance name " +
                configs[i].getInstanceName() + " wasn't found");
      } else {
        repository.addInterceptor(interceptorConfig);
        int direction = 0;
        // Example: in true and out false give INTERCEPTOR_DIRECTION_IN alone, so intercept hides
        // the output message from that interceptor.
        if (in) direction |= INTERCEPTOR_DIRECTION_IN;
        if (out) direction |= INTERCEPTOR_DIRECTION_OUT;
        interceptorList.add(new InterceptorRecord(configs[i].getInstanceName(), direction));
      }
    }
  }

  /**
   * The instance is resolved through the repository, so it is null when the interceptor can't be
   * created; a position out of range throws from the list.
   */
  public Interceptor get(int position) {
    InterceptorRecord record = (InterceptorRecord) interceptorList.get(position);
    return repository.getInterceptor(record.name);
  }

  public String getName(int position) {
    InterceptorRecord record = (InterceptorRecord) interceptorList.get(position);
    return record.name;
  }

  public void add(String name, int position, int direction) {
    interceptorList.add(position, new InterceptorRecord(name, direction));
  }

  public void add(String name, int direction) {
    add(name, interceptorList.size(), direction);
  }

  public void remove(int position) {
    InterceptorRecord record = (InterceptorRecord) interceptorList.remove(position);
  }

  public int getDirection(int position) {
    InterceptorRecord record = (InterceptorRecord) interceptorList.get(position);
    return record.direction;
  }

  public void setDirection(int position, int direction) {
    InterceptorRecord record = (InterceptorRecord) interceptorList.get(position);
    record.direction = direction;
  }

  public int size() {
    return interceptorList.size();
  }
  
  /**
   * Runs each entry in order and re-reads the size on every pass, so entries added or removed by
   * an interceptor during the walk are taken into account. Entries the repository can't resolve
   * are logged and skipped. With a null connection the interceptors are resolved but none is
   * called. Each resolved interceptor is cast to TransportInterceptor and receives this chain and
   * its own index.
   */
  public void intercept(Connection connection) throws IOException, StopProcessingException  {

	  for (int i = 0; i < interceptorList.size(); i++) {
		  InterceptorRecord record = (InterceptorRecord) interceptorList.get(i);

		  Interceptor interceptor = repository.getInterceptor(record.name);
		  if (interceptor == null) {
			  log.warn("Interceptor with instance name " + record.name +
					  " wasn't found in the repository");
			  continue;
		  }

		  if (connection != null) {
			  // Other threads that synchronize on the connection can't see it while its messages
			  // are hidden.
			  synchronized (connection) {
				  // hide the message of a direction the interceptor isn't registered for
				  // (bit 1 = in, bit 2 = out) and restore it afterwards

				  InputMessage in=null;
				  OutputMessage out=null;
				  if ((record.direction & INTERCEPTOR_DIRECTION_IN) == 0) {
					  in=connection.getInputMessage();
					  connection.setInputMessage(null);
				  }
				  if ((record.direction & INTERCEPTOR_DIRECTION_OUT) == 0) {
					  out=connection.getOutputMessage();
					  connection.setOutputMessage(null);
				  }
				  try {
					  ((TransportInterceptor)interceptor).intercept(connection, this, i);
				  } finally {
					  // Only saved messages are put back, so a restored message overwrites
					  // whatever the interceptor set in that direction, while a direction whose
					  // message was already null stays as the interceptor left it.
					  if (in != null) {
						  connection.setInputMessage(in);
					  }
					  if (out != null) {
						  connection.setOutputMessage(out);
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * Per-entry data, the repository instance name and its direction bit mask, shared between chains
   * copied from one another.
   */
  class InterceptorRecord {

    public String name;
    public int    direction;

    public InterceptorRecord(String name, int direction) {
      this.name = name;
      this.direction = direction;
    }
  }
     // ****************************************************************************
      //    class lookup helpers
     // ****************************************************************************
    static Class interceptorChainConfigClass;
    /**
     * Loads a class by name for the lazily cached interceptorChainConfigClass; a missing class is
     * rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
