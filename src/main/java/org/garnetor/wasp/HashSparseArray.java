package org.garnetor.wasp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A Sparse Array implementation suitable for large multidimensional arrays.
 * An unspecified position yields null and the entire array takes only
 * as much memory as explicitly specified items.
 */
public class HashSparseArray implements SparseArray {
    private HashMap array = new HashMap();
    private int dimensions;
    private int[] dimSize;
    /**
     * Map key holding a position; hashCode and equals go by the contents of the int array, so two
     * arrays with equal values find the same item.
     */
    private static class Pos {
        int[] pos;
        Pos() {}
        Pos(int[] pos) {
            this.pos = pos;
        }
        public int hashCode() {
            int hc = 0;
            for (int i = 0; i < pos.length; i++) {
                // Each earlier coordinate is shifted left by one more bit, so {1,2} gives (1<<1)^2
                // = 0, while {2,1} gives (2<<1)^1 = 5.
                hc = (hc << 1) ^ pos[i];
            }
            // Integer.MIN_VALUE stays negative after negation; HashMap accepts negative hash
            // codes, so this does not affect lookups.
            if (hc < 0) hc = -hc;
            return hc;
        }
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Pos)) return false;
            int[] otherPos = ((Pos)other).pos;
            if (otherPos.length != pos.length) return false;
            int l = pos.length;
            for (int i = 0; i < l; i++) {
                if (pos[i] != otherPos[i]) return false;
            }
            return true;
        }
    }
    /**
     * Reused lookup keys avoid allocating on every get, which makes get calls on one instance
     * unsafe to run from several threads at once.
     */
    private Pos posHolder = new Pos();
    private Pos oneDimPosHolder = new Pos(new int[1]);

    /**
     * Initialize the array to hold the element of specified number of
     * dimensions.
     *
     * @param dimensions number of dimensions of the array to be created.
     * 1 - a 1D array, 2 - 2D array, etc.
     */
    public HashSparseArray(int dimensions) {
        this.dimensions = dimensions;
        dimSize = new int[dimensions];
    }

    /**
     * Get the value of the array at specified position.
     * 
     * @param position A multidimensional position. Must be of dimensionality
     * <code>dimensions</code> parameter passed to the constructor
     * of this class.
     * 
     * @return Object or null if no value has been previously specified at
     *  this position with {@link #setItem(int[], Object)} function.
     */
    public Object getItem(int[] position) {
        // The caller's array is only borrowed for the lookup, so a wrongly sized position just
        // finds nothing instead of throwing.
        posHolder.pos = position;
        return array.get(posHolder);
    }
    
    /**
     * Get the value of the array which is 1-dimensional at specified position.
     * <code>dimension</code> parameter of the constructor must be 1 to call
     * this function.
     *
     * @param position A multidimensional position. Must be >= 0.
     * 
     * @return Object or null if no value has been previously specified at
     *  this position with {@link #setItem(int[], Object)} function.
     */
    public Object getItem(int position) {
        // Unlike setItem(int, Object), this does not check that the array is 1-dimensional; on a
        // multi-dimensional array it simply returns null.
        oneDimPosHolder.pos[0] = position;
        return array.get(oneDimPosHolder);
    }
    
    /**
     * Set the value of the array at specified position.
     * 
     * @param position A multidimensional position. Must be of dimensionality
     * <code>dimensions</code> parameter passed to the constructor
     * of this class. Each dimension must be >= 0.
     * 
     * @param value value at specified position.
     */
    public void setItem(int[] position, Object value) {
        if (position.length != dimensions) {
            throw new IllegalArgumentException("Wrong size of position. Required "+dimensions);
        }
        for (int i = 0; i < dimensions; i++) {
            // Dimension sizes only grow: one past the largest index ever set, so setting {4,0}
            // then {2,7} gives {5,8}.
            if (position[i] >= dimSize[i]) {
                dimSize[i] = position[i]+1;
            }
        }

        // The position is copied so later changes to the caller's array cannot alter a stored key
        // and break its hash.
        int[] pos = new int[dimensions];
        System.arraycopy(position, 0, pos, 0, dimensions);

        array.put(new Pos(pos), value);
    }

    /**
     * Set the value of the array which is 1-dimensional at specified position.
     * <code>dimension</code> parameter of the constructor must be 1 to call
     * this function.
     *
     * @param position A multidimensional position. Must be >= 0.
     * 
     * @param value value at specified position.
     */
    public void setItem(int position, Object value) {
        if (dimensions != 1) {
            throw new IllegalArgumentException("Wrong size of position. Required "+dimensions);
        }
        if (position >= dimSize[0]) {
            dimSize[0] = position+1;
        }
        array.put(new Pos(new int[] {position}), value);
    }

    /**
     * Returns an iterator over all the positions already populated with
     * value.
     *
     * @return An iterator. remove method is not supported and will throw
     * UnsupportedOperationException.
     */
    public Iterator getPositions() {
        // Returns the internal int arrays of the keys; changing one would corrupt that key in the
        // map.
        return new PositionIterator(array.keySet().iterator());
    }

    /**
     * Returns the size of each dimension of this array.
     * 
     * @return Array's size in each dimension.
     */
    public int[] getDimensions() {
        int[] pos = new int[dimensions];
        System.arraycopy(dimSize, 0, pos, 0, dimensions);
        return pos;
    }
    
    private static class PositionIterator implements java.util.Iterator {
        Iterator internal;
        PositionIterator(Iterator internal) {
            this.internal = internal;
        }      
        public Object next() throws NoSuchElementException {
            return ((Pos)internal.next()).pos;
        }
        public boolean hasNext() {
            return internal.hasNext();
        }
        public void remove() {
            throw new UnsupportedOperationException("remove is not supported");
        }
    }
}
