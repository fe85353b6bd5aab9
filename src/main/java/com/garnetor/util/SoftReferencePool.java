/*
 * Pools objects through soft references, so the garbage collector may reclaim idle ones. get pops
 * references until one still holds an object, and falls back to the factory when the stack runs
 * out.
 */
package com.garnetor.util;

import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public class SoftReferencePool implements Pool
{
    private SoftReference[] objects;
    private int size;
    private WeakHashMap references;
    private int top;
    private Pool.Factory factory;

    public void init(Pool.Factory fact, int size)
    {
        objects = new SoftReference[size];
        references = new WeakHashMap();
        top = -1;
        this.size = size;
        factory = fact;
    }

    public synchronized Object get()
    {
        Object retval;
        do
        {
            if (top >= 0)
            {
                retval = objects[top].get();

                objects[top] = null;
                top--;
            }
            else
            {
                return factory.getNewInstance();
            }
        }
        while (retval == null);

        return retval;
    }

    public synchronized void release(Object obj)
    {
        if (top < size - 1)
        {
            top++;
            // Each object's SoftReference is cached in a weak-keyed map and reused. The identity
            // check builds a new one when the cached reference was cleared or belongs to an equal
            // but different object.
            SoftReference ref = (SoftReference)references.get(obj);
            if (ref == null || ref.get() != obj)
            {
                ref = new SoftReference(obj);
                references.put(obj, ref);
            }
            objects[top] = ref;
        }
    }
}
