/*
 * Hands out ArrayList instances from one shared ObjectPool. The pool is set up at class load with
 * a factory that creates empty lists and the value 40, and callers return lists through
 * releaseArrayList.
 */
package com.garnetor.util;

import java.util.ArrayList;

abstract public class ArrayListPool {
    
    static Pool pool;

    static {
        pool = new ObjectPool();
        pool.init(new ArrayListFactory(), 40);
    }
    
    static public ArrayList getArrayList() {
        return (ArrayList) pool.get();
    }
    
    static public void releaseArrayList(ArrayList v) {
        pool.release(v);
    }

    static class ArrayListFactory implements Pool.Factory {
        public Object getNewInstance() {
            return new ArrayList();
        }
    }
}
