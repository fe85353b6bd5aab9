/*
 * Makes a HierarchicalMap usable from several threads: each overridden operation runs the
 * inherited version inside a block locked on the map itself. The key, entry and value views are
 * built lazily, once, and wrapped in the Collections synchronized wrappers.
 */
package com.garnetor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SynchronizedHierarchicalMap extends HierarchicalMap
{
    /**
     * Because the lock is this, callers can group several calls into one atomic step by
     * synchronizing on the map object themselves.
     */
    private Object mutex = this;

    public SynchronizedHierarchicalMap(Map delegateMap)
    {
        super(delegateMap);
    }

    public SynchronizedHierarchicalMap(int initialCapacity, float loadFactor, Map delegateMap)
    {
        super(initialCapacity, loadFactor, delegateMap);
    }

    public SynchronizedHierarchicalMap(int initialCapacity, Map delegateMap)
    {
        super(initialCapacity, delegateMap);
    }

    public SynchronizedHierarchicalMap(Map m, Map delegateMap)
    {
        super(m, delegateMap);
    }

    public boolean isEmpty()
    {
        synchronized (mutex)
        {
            return super.isEmpty();
        }
    }

    public boolean containsKey(Object key)
    {
        synchronized (mutex)
        {
            return super.containsKey(key);
        }
    }

    public boolean containsValue(Object value)
    {
        synchronized (mutex)
        {
            return super.containsValue(value);
        }
    }

    public Object get(Object key)
    {
        synchronized (mutex)
        {
            return super.get(key);
        }
    }

    public Object put(Object key, Object value)
    {
        synchronized (mutex)
        {
            return super.put(key, value);
        }
    }

    public void putAll(Map t)
    {
        synchronized (mutex)
        {
            super.putAll(t);
        }
    }

    public Object remove(Object key)
    {
        synchronized (mutex)
        {
            return super.remove(key);
        }
    }

    public void clear()
    {
        synchronized (mutex)
        {
            super.clear();
        }
    }

    public void removeInvalidOwnData()
    {
        synchronized (mutex)
        {
            super.removeInvalidOwnData();
        }
    }

    public void setOwnDataAsInvalid()
    {
        synchronized (mutex)
        {
            super.setOwnDataAsInvalid();
        }
    }

    /**
     * Only fetching the map is locked; any later use of the returned map happens outside this
     * lock.
     */
    public Map getOwnMap()
    {
        synchronized (mutex)
        {
            return super.getOwnMap();
        }
    }

    public int size()
    {
        synchronized (mutex)
        {
            return super.size();
        }
    }

    /**
     * Collections.synchronizedSet locks on the wrapper it returns, not on this map, so calls
     * through the view are serialized with each other but not with direct map calls.
     */
    public Set keySet()
    {
        synchronized (mutex)
        {
            // The wrapper is stored in the inherited field, so every later call returns the same
            // view object.
            return (keySet != null ? keySet : (keySet = Collections.synchronizedSet(new KeySet(this))));
        }
    }

    public Set entrySet()
    {
        synchronized (mutex)
        {
            return (entrySet != null ? entrySet : (entrySet = Collections.synchronizedSet(new EntrySet(this))));
        }
    }

    public Collection values()
    {
        synchronized (mutex)
        {
            return (values != null ? values : (values = Collections.synchronizedCollection(new Values(this))));
        }
    }

    public Object clone()
    {
        synchronized (mutex)
        {
            return super.clone();
        }
    }
}
