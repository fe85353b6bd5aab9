package com.garnetor.wasp.interceptor;

import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;

/**
 * A repository of {@link Interceptor Interceptors} and {@link InterceptorChain
 * Chains}.
 * Stores named Interceptors and InterceptorChains for later use.
 */
public interface InterceptorRepository {

   /**
    * Gets all registered names of interceptor chains.
    */
   public Set getChainNames();

   /**
    * Gets interceptor chain with given name.
    * @param name name of interceptor chain
    * @return interceptor chain
    */
   public InterceptorChain getChain(String name);

   /**
    * Stores interceptor chain and assigns name to that chain.
    * @param name name to assign
    * @param chain interceptor chain to store
    */
   public void addChain(String name, InterceptorChain chain);

   /**
    * Creates a named InterceptorChain from configuration data. The created
    * chain is also stored in this repository.
    * @param configurable configuration data
    * @return interceptor chain created
    */
   public InterceptorChain addChain(Configurable configurable);

   /**
    * Removes an InterceptorChain from this repository.
    * @param name name of chain to remove
    * @return chain removed (if it existed)
    */
   public InterceptorChain removeChain(String name);

   /**
    * Gets names of all registered interceptors.
    */
   public Set getInterceptorNames();

   /**
    * Gets interceptor tagged by assigned name.
    * @param name name of interceptor
    * @return interceptor instance
    */
   public Interceptor getInterceptor(String name);

   /**
    * Stores interceptor and assigns name to that interceptor.
    * @param name name to assign
    * @param interceptor an Interceptor to store
    */
   public void addInterceptor(String name, Interceptor interceptor);

   /**
    * Creates a named Interceptor from configuration description. The created 
    * interceptor is also stored in this repository.
    * @param configurable configuration data
    */
   public void addInterceptor(Configurable configurable);

   /**
    * Removes an Interceptor from the repository.
    * @param name name of Interceptor to remove
    * @return Interceptor removed (if it existed)
    */
   public Interceptor removeInterceptor(String name);

}
