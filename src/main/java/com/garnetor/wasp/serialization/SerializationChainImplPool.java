/*
 * Hands out SerializationChainImpl instances from one static ObjectPool whose factory creates
 * empty chains, and takes them back through releaseSerializationChain.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

public class SerializationChainImplPool {

    static Pool pool = new ObjectPool();

    static {
        pool.init(new SerializationChainFactory(), 10);
    }

    public static SerializationChainImpl getSerializationChain() {
        return (SerializationChainImpl) pool.get();
    }

    public static void releaseSerializationChain(SerializationChainImpl chain) {
        pool.release(chain);
    }

    static class SerializationChainFactory implements Pool.Factory {
    
	/**
	 * Called by the pool when it needs another chain.
	 */
	public Object getNewInstance() {
            return new SerializationChainImpl();
	}
    
    }

}
