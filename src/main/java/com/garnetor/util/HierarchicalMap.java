package com.garnetor.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Map that can be composed of data stored locally, and a 'delegator' map
  * It provides the functions of a normal map.
  */
public class HierarchicalMap implements Map
{
    /**
     * Holds values set on this map; these always win over the delegate for the same key, including
     * mappings to null.
     */
    private HashMap ownMap;
    /**
     * Keys of ownMap marked invalid by setOwnDataAsInvalid; put, putAll and remove take a key out
     * of this set again.
     */
    private Set invalidKeyOwnMap = new HashSet();
    /**
     * May be null; then the map behaves like a plain HashMap over ownMap.
     */
    private Map delegateMap;
    /**
     * Delegate entries hidden from this view by remove or clear; the delegate itself is never
     * modified, and removeInvalidOwnData makes them visible again.
     */
    private Map temporaryRemoved = new HashMap();

    /**
     * Create a hierarchical map, which has a ownMap and a delegateMap. This delegateMap
     * can also be a hierarchical map.
     *
     * @param delegateMap   Map used as delegate for data not in the ownMap
     */
    public HierarchicalMap( Map delegateMap )
    {
        super();
        ownMap = new HashMap();
        this.delegateMap = delegateMap;
    }

    /** Create a hierarchical map, which has a ownMap and a delegateMap. This delegateMap*/
    public HierarchicalMap( int initialCapacity, float loadFactor, Map delegateMap )
    {
        ownMap = new HashMap( initialCapacity, loadFactor );
        this.delegateMap = delegateMap;
    }

    /** Create a hierarchical map, which has a ownMap and a delegateMap. This delegateMap*/
    public HierarchicalMap( int initialCapacity, Map delegateMap )
    {
        ownMap = new HashMap( initialCapacity );
        this.delegateMap = delegateMap;
    }

    /** Create the hierarchcial set with a given ownMap */
    public HierarchicalMap( Map m, Map delegateMap )
    {
        // Copies m, so later changes to m do not show through ownMap.
        ownMap = new HashMap( m );
        this.delegateMap = delegateMap;
    }

    /** Create a HierarchicalMap with an ownMap that is partially invalid,
      *  which are read when initilizing the class
      */
    public HierarchicalMap( Map m, Map delegateMap, Set invalidKeyOwnMap )
    {
        ownMap = new HashMap( m );
        this.delegateMap = delegateMap;
        // Copied so the caller's set is not changed by put or remove here.
        this.invalidKeyOwnMap = new HashSet( invalidKeyOwnMap );
    }

    /** Return true if there are no own-values stored, and the delegator
      * map is empty (if available) */
    public boolean isEmpty()
    {
        boolean res = true;
        // Hidden delegate entries are taken into account through size().
        if ( ownMap.isEmpty() )
        {
            if ( delegateMap != null )
                res = size() == 0;
            else
                res = true;
        }
        else
            res = false;
        return res;
    }

    /** Return true if an key is available in the ownMap or delegateMap (if available) */
    public boolean containsKey( Object key )
    {
        boolean res = false;
        // A key set locally always shows, even if the same key is hidden in the delegate.
        if ( ownMap.containsKey( key ) )  // Check in ownMap
            res = true;
        else        // Check also in the delegator
            if ( delegateMap != null )
            if (  temporaryRemoved.containsKey(key) )   // Check in temporaryRemoved map
                res = false;
            else
                res = delegateMap.containsKey( key );
        return res;
    }

    /**
     * Counts matches in the delegate against matches among hidden entries: with two delegate keys
     * mapping to "x" and one of them hidden, 2 > 1 gives true. Values are compared null-safely, and
     * keys overridden in ownMap are counted in neither.
     */
    private boolean containsValueInternal( Object value )
    {
        int tempCounter = 0;
        Collection tempRemoved = temporaryRemoved.entrySet();
        Iterator iterator = tempRemoved.iterator();
        while ( iterator.hasNext() )
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object o = entry.getValue();
            if ( !ownMap.containsKey( entry.getKey() ) && ( o == null ? value == null : o.equals( value ) ) )
                tempCounter++;
        }
        int counter = 0;
        if ( delegateMap != null )
        {
            Collection delegateValues = delegateMap.entrySet();
            iterator = delegateValues.iterator();
            while ( iterator.hasNext() )
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object o = entry.getValue();
                if ( !ownMap.containsKey( entry.getKey() ) && ( o == null ? value == null : o.equals( value ) ) )
                    counter++;
            }
        }
        return counter > tempCounter;
    }

    /** Return true if an value is available in the ownMap or delegateMap (if available) */
    public boolean containsValue( Object value )
    {
        boolean res = false;
        if ( ownMap.containsValue( value ) )  // Check in ownMap
            res = true;
        else        // Check also in the delegator
            if ( delegateMap != null )
            res = containsValueInternal( value );
        return res;
    }

    /** Return the value of an object with the given key, search also in
      *  the delegator map
      * @param   key     Key to search for
      * @return  Object with given key, null if not found
      */
    public Object get( Object key )
    {
        Object o = ownMap.get( key );
        // The containsKey check lets a key explicitly mapped to null locally hide the delegate's
        // value for that key.
        if ( o != null || ownMap.containsKey( key ) )
            return o;
        else
            if ( delegateMap != null )
        {
            if ( temporaryRemoved.containsKey(key) )   // Check in temporaryRemoved map
                return null;
            else
                return delegateMap.get( key );
        }
        else
            return null;
    }

    /** Put key/object into ownMap */
    public Object put( Object key, Object value )
    {
        // Writing a key makes it valid again, so removeInvalidOwnData keeps it.
        invalidKeyOwnMap.remove( key );
        // The key stays in temporaryRemoved if it was hidden before; the local value still shows
        // because ownMap is checked first.
        return ownMap.put( key, value );
    }

    /** Put all entries from the given map into the ownMap */
    public void putAll( Map t )
    {
        // Every key of t becomes valid again, as with put.
        invalidKeyOwnMap.removeAll( t.keySet() );
        ownMap.putAll( t );
    }

    /** Remove an object from the ownMap and if there is a detgator map,
      * and that delegate map contains the same key, remove that one toemporarily */
    public Object remove( Object key )
    {
        Object o, odel = null;
        // The delegate entry is hidden even when the key was also present locally, so the delegate
        // value does not reappear once the local one is gone.
        o = ownMap.remove( key );
        invalidKeyOwnMap.remove( key );
        if ( delegateMap != null )
        {
            odel = delegateMap.get( key );
        }
        // A delegate key mapped to null is not hidden, since get cannot tell it from an absent
        // key.
        if ( odel != null )
        {
            temporaryRemoved.put( key, odel );
        }
        // Returns the local value if there was one, otherwise the delegate's; both can be null.
        return o != null ? o : odel;
    }

    /** Remove all data from this map and if there is a delegator map,
        also add all entries to the temporaryRemoved set */
    public void clear()
    {
        ownMap.clear();
        invalidKeyOwnMap.clear();
        // Hides every current delegate entry; keys the delegate gains later are not hidden and
        // will show.
        if ( delegateMap != null )
            temporaryRemoved.putAll( delegateMap );
    }

    /** Remove all invalid own data from this map */
    public void removeInvalidOwnData()
    {
        // Equal sizes are taken to mean every own key is invalid, which holds only while
        // invalidKeyOwnMap is a subset of ownMap's keys.
        if ( ownMap.size() == invalidKeyOwnMap.size() )
            ownMap.clear();
        else
        {
            Iterator iterator = invalidKeyOwnMap.iterator();
            while ( iterator.hasNext() )
            {
                Object key = iterator.next();
                ownMap.remove( key );
            }
        }
        invalidKeyOwnMap.clear();
        // Also un-hides every delegate entry removed or cleared earlier.
        temporaryRemoved.clear();
    }

    /** Mark all current own map data as invalid data */
    public void setOwnDataAsInvalid()
    {
        invalidKeyOwnMap.addAll( ownMap.keySet() );
    }

    /** Return ownMap */
    public Map getOwnMap()
    {
        // The live map is returned, so writes through it skip the invalid-key bookkeeping.
        return ownMap;
    }

    public Map getDelegateMap()
    {
        return delegateMap;
    }

    /**
     * Counts the union of own and visible delegate keys, so a key in both counts once. Each call
     * rebuilds the union in the shared tmpSet, so calls from several threads must not overlap.
     */
    public int size()
    {
        if ( tmpSet == null )
            tmpSet = new HashSet();
        else
            tmpSet.clear();
        tmpSet.addAll( ownMap.keySet() );
        if ( delegateMap != null )
        {
            tmpSet.addAll( delegateMap.keySet() );
            tmpSet.removeAll( temporaryRemoved.keySet() );
        }
        return tmpSet.size();
    }

    protected Set keySet;
    protected Set entrySet;
    protected Collection values;

    public Set keySet()
    {
        return ( keySet != null ? keySet : (keySet = new KeySet(this)) );
    }

    public Set entrySet()
    {
        return ( entrySet != null ? entrySet : (entrySet = new EntrySet(this)) );
    }

    public Collection values()
    {
        return ( values != null ? values : (values = new Values(this)) );
    }

    /**
     * The delegate is shared rather than copied, and the clone keeps the delegate entries hidden
     * here.
     */
    public Object clone()
    {
        HierarchicalMap map = new HierarchicalMap( (HashMap)ownMap.clone(), this.delegateMap, this.invalidKeyOwnMap );
        map.temporaryRemoved.putAll( temporaryRemoved );
        return map;
    }

    /**
     * Linear scan that compares keys with equals; a null key in the map throws
     * NullPointerException. It returns the map's own entry, so setValue on it writes straight
     * through.
     */
    private Map.Entry getEntryInternal( Map map, Object key )
    {
        Set set = map.entrySet();
        Iterator iterator = set.iterator();
        while ( iterator.hasNext() )
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            if ( entry.getKey().equals( key ) )
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same lookup order as get, but a key mapped to null locally is found here too because its
     * entry exists.
     */
    Map.Entry getEntry( Object key )
    {
        Map.Entry entry;
        entry = getEntryInternal( ownMap, key );
        if ( entry != null )
            return entry;
        else
            if ( delegateMap != null )
        {
            if ( temporaryRemoved.containsKey(key) )   // Check in temporaryRemoved map
                return null;
            else
                return getEntryInternal( delegateMap, key );
        }
        else
            return null;
    }

    Iterator newKeyIterator()
    {
        return new KeyIterator();
    }

    Iterator newEntryIterator()
    {
        return new EntryIterator();
    }

    Iterator newValueIterator()
    {
        return new ValueIterator();
    }

    protected static class KeySet extends AbstractSet
    {
        private final HierarchicalMap outer;
        protected KeySet(HierarchicalMap outer)
        {
            this.outer = outer;
        }

        public Iterator iterator()
        {
            return outer.newKeyIterator();
        }
        public int size()
        {
            return outer.size();
        }
        public boolean contains(Object o)
        {
            return outer.containsKey(o);
        }
        public boolean remove(Object o)
        {
            // Reports false when the removed key was mapped to null, even though it is now gone.
            return outer.remove(o) != null;
        }
        public void clear()
        {
            outer.clear();
        }
    }

    protected static class EntrySet extends AbstractSet
    {
        private final HierarchicalMap outer;

        protected EntrySet(HierarchicalMap outer)
        {
            this.outer = outer;
        }

        public Iterator iterator()
        {
            return outer.newEntryIterator();
        }

        public boolean contains(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            Map.Entry candidate = outer.getEntry(e.getKey());
            // Compared with Map.Entry equality, so key and value must both match.
            return candidate != null && candidate.equals(e);
        }

        public boolean remove(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            Map.Entry candidate = outer.getEntry(e.getKey());
            if ( candidate != null && candidate.equals(e) )
            {
                Object tmp = outer.remove(e.getKey());
                if ( tmp != null )
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
        public int size() {
            return outer.size();
        }
        public void clear() {
            outer.clear();
        }
    }

    protected static class Values extends AbstractCollection
    {
        private final HierarchicalMap outer;

        protected Values(HierarchicalMap outer)
        {
            this.outer = outer;
        }
        public Iterator iterator()
        {
            return outer.newValueIterator();
        }
        public int size()
        {
            return outer.size();
        }
        public boolean contains(Object o)
        {
            return outer.containsValue(o);
        }
        public void clear()
        {
            outer.clear();
        }
    }

    private class KeyIterator implements Iterator
    {
        /**
         * Snapshot of the visible keys taken when the iterator is created; later changes to the
         * map do not affect it and never cause ConcurrentModificationException.
         */
        Set keySet = new HashSet();
        Iterator iterator;
        Object current;

        public KeyIterator()
        {
            keySet.addAll( ownMap.keySet() );
            if (  delegateMap != null )
            {
                keySet.addAll( delegateMap.keySet() );
                keySet.removeAll( temporaryRemoved.keySet() );
            }
            iterator = keySet.iterator();
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            current = iterator.next();
            return current;
        }

        public void remove()
        {
            // Calling remove twice in a row passes a null key to the map's remove.
            HierarchicalMap.this.remove( current );
            current = null;
        }
    }

    private class EntryIterator implements Iterator
    {
        /**
         * Walks the key snapshot and looks each entry up again, so each step scans the maps
         * linearly.
         */
        Set set = keySet();
        Iterator iterator = set.iterator();
        Object current;

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            Object key = iterator.next();
            // Can return null if the key was hidden or removed after the snapshot was taken.
            current = HierarchicalMap.this.getEntry( key );
            return current;
        }

        public void remove()
        {
            HierarchicalMap.this.remove( ((Map.Entry)current).getKey() );
            current = null;
        }
    }

    private class ValueIterator implements Iterator
    {
        /**
         * Goes through entrySet, so each value costs one entry lookup.
         */
        Set set = entrySet();
        Iterator iterator = set.iterator();
        Object current;

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            current = iterator.next();
            return ((Map.Entry)current).getValue();
        }

        public void remove()
        {
            HierarchicalMap.this.remove( ((Map.Entry)current).getKey() );
            current = null;
        }
    }
    /**
     * Reused by size() to avoid allocating a new set on every call.
     */
    private Set tmpSet;

}
