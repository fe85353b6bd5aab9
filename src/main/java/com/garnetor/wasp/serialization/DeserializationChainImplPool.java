/*
 * Keeps a static pool of DeserializationChainImpl objects so chains can be reused, handing them
 * out with getDeserializationChain and taking them back with releaseDeserializationChain.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

public class DeserializationChainImplPool {

    static Pool pool;

    static {
        pool = new ObjectPool();
        // Set up once when the class loads; the factory creates new chains, and the pool is
        // initialised with a size argument of 10.
        pool.init(new DeserializationChainFactory(),10);
    }

    public static DeserializationChainImpl getDeserializationChain () {
      return (DeserializationChainImpl)pool.get();
    }

    public static void releaseDeserializationChain (DeserializationChainImpl ser)  {
       pool.release(ser);
    }

    static class DeserializationChainFactory implements Pool.Factory {

        public Object getNewInstance() {
            return new DeserializationChainImpl();
        }

    }

}
