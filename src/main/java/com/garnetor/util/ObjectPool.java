/*
 * Keeps a fixed-capacity stack of reusable objects: get pops one or asks the factory for a new
 * one, and release pushes one back or drops it when the stack is full. One daemon timer shared by
 * all pools calls shrink every 30 seconds to discard objects that stayed unused at the bottom of
 * the stack for the whole interval.
 */
package com.garnetor.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ObjectPool implements Pool
{
    private int size;
    private Pool.Factory factory;
    private Object[] objects;

    private int top;
    /**
     * Lowest top since the last shrink, with size meaning no get has run since then. At -1, as
     * after the stack was emptied, shrink discards nothing.
     */
    private int minTop;

    private static class Shrinker extends TimerTask
    {
        List pools = new LinkedList();

        Timer timer = null;

        public synchronized void run()
        {
            for (Iterator iter = pools.iterator(); iter.hasNext();)
            {
                ((ObjectPool)iter.next()).shrink();
            }
        }

        synchronized void clear()
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
                pools.clear();
            }
        }

        synchronized void addPool(ObjectPool pool)
        {
            if (timer == null)
            {
                timer = new Timer(true);
                timer.schedule(this, 30000, 30000);
            }

            pools.add(pool);
        }
    }

    private static Shrinker shrinker = new Shrinker();

    /**
     * A TimerTask can be scheduled only once, so pools created after this call get a fresh
     * Shrinker and a new timer.
     */
    public static void destroyPools()
    {
        shrinker.clear();
        shrinker = new Shrinker();
    }

    /**
     * Pools built this way need init before get or release, and shrink skips them while factory is
     * null.
     */
    public ObjectPool()
    {
        shrinker.addPool(this);
    }

    public ObjectPool(Pool.Factory fact, int size)
    {
        init(fact, size);
        shrinker.addPool(this);
    }

    public void init(Pool.Factory fact, int size)
    {
        objects = new Object[size];
        top = -1;
        minTop = size;
        this.size = size;
        factory = fact;
    }

    public Object get()
    {
        synchronized (this)
        {
            if (top >= 0)
            {
                Object retval = objects[top];

                objects[top] = null;
                
                top--;
                if (top < minTop)
                {
                    minTop = top;
                }
                
                return retval;
            }
            else
            {
                minTop = -1;
            }
        }

        // The object is created outside the lock, so a slow factory does not hold up other
        // callers.
        return factory.getNewInstance();
    }

    public synchronized void release(Object obj)
    {
        if (obj == null)
        {
            throw new RuntimeException("Pool can not contain nulls");
        }

        if (top < size - 1)
        {
            top++;

            objects[top] = obj;
        }
    }

    synchronized void shrink()
    {
        if (factory != null)
        {
            // With no get since the last shrink, every pooled object sat unused, so all of them
            // are discarded.
            if (minTop == size)
            {
                minTop = top;
            }
            
            // Example: top 5 and minTop 2 mean slots 0 to 2 were never taken, so shrinkBy is 3,
            // slots 3 to 5 move down to 0 to 2, and top becomes 2.
            int shrinkBy = minTop + 1;
            
            if (shrinkBy > 0)
            {            
                System.arraycopy(objects, shrinkBy, objects, 0, top + 1 - shrinkBy);
                
                for (int i = top + 1 - shrinkBy; i <= top; i++)
                {
                    objects[i] = null;
                }
    
                top -= shrinkBy;
            }
            
            minTop = size;
        }
    }
}
