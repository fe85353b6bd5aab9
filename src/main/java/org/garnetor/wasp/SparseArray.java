package org.garnetor.wasp;

import java.util.Iterator;

/**
 * Interface for sparse multidimensional arrays. Classes implementing this
 * interface are expected to store no values when a position is not explicitly
 * specified with {@link #setItem(int[] position, Object value)} method.
 */
public interface SparseArray {
    /**
     * Get the value of the array at specified position.
     * 
     * @param position position in an array. Must be of dimensionality
     * specified to a constructor of the implementing class.
     * 
     * @return Object or null if no value has been previously specified at
     *  this position with {@link #setItem(int[], Object)} function.
     */
    public Object getItem(int[] position);
    
    /**
     * Get the value of the array which is 1-dimensional at specified position.
     * This method is intended as an optimized variant of {@link #getItem(int[])}
     * which avoids constructing an array every time when 1D position is
     * specified
     * 
     * The implementing class must check if dimensionality is 1 and must throw
     * an exception if it is not.
     *
     * @param position position in a 1D array
     * 
     * @return Object or null if no value has been previously specified at
     *  this position with {@link #setItem(int[], Object)} function.
     */
    public Object getItem(int position);

    /**
     * Set the value of the array at specified position.
     * 
     * @param position position in an array. Must be of dimensionality
     * specified to a constructor of the implementing class.
     * 
     * @param value value at specified position.
     */
    public void setItem(int[] position, Object value);
    
    /**
     * Set the value of the array which is 1-dimensional at specified position.
     * This method is intended as an optimized variant of {@link #setItem(int[],
     * Object)} which avoids constructing an array every time when 1D position
     * is specified.
     * 
     * The implementing class must check if dimensionality is 1 and must throw
     * an exception if it is not.
     *
     * @param position position in a 1D array
     * 
     * @param value value at specified position.
     */
    public void setItem(int position, Object value);
    
    /**
     * Returns an iterator over all the positions already populated with
     * value.
     *
     * @return An iterator.
     */
    public Iterator getPositions();

    /**
     * Returns the size of each dimension of this array.
     * 
     * @return Array's size in each dimension.
     */
    public int[] getDimensions();
}
