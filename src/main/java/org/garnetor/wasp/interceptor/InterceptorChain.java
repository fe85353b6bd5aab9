package org.garnetor.wasp.interceptor;

import org.garnetor.config.Configurable;

/**
 * Interceptor chain.
 *
 */
public interface InterceptorChain {
    /**
     * Bit flags: INOUT is IN | OUT (1 | 2 = 3), so (direction & INTERCEPTOR_DIRECTION_IN) != 0
     * holds for both IN and INOUT.
     */
    public static final int INTERCEPTOR_DIRECTION_IN = 1;
    public static final int INTERCEPTOR_DIRECTION_OUT = 2;
    public static final int INTERCEPTOR_DIRECTION_INOUT
        = INTERCEPTOR_DIRECTION_IN | INTERCEPTOR_DIRECTION_OUT;

    /**
     * Loads the data.
     */
    void load(Configurable conf);

    /**
     * Returns the Interceptor at given index
     *
     * @param idx an index to the Interceptor vector
     */
    Interceptor get(int idx);

    /**
     * Returns the Interceptor's name at given index
     *
     * @param idx an index to the Interceptor vector
     */
    String getName(int idx);

    /**
     * Adds new Interceptor at the given position.
     *
     * @param  name interceptor name
     * @param  direction new direction
     * @param  position position in the list
     */
    void add(String name, int direction, int position);

    /**
     * Appends the interceptor at the end of the chain, unlike the positional overload.
     */
    void add(String name, int direction);

    /**
     * Removes the handler from given <I>index</I>.
     *
     * @param idx an handler index to be removed.
     */
    void remove(int idx);

    /**
     * Get the direction of given interceptor.
     *
     * <p>The direction determines if interceptor
     * is <ul>
     * <li>inbound,
     * <li>outbound,
     * <li>inbound as well as outbound.
     * </ul></p>
     *
     * @param idx
     * @return interceptor direction
     */
    int getDirection(int idx);

    /**
     * Defines new direction for interceptor.
     *
     * @param idx interceptor index
     * @param direction new direction
     */
    void setDirection(int idx, int direction);

    /**
     * Returns the size of the Interceptor's vector.
     */
    int size();

}
