/*
 * Work that Template runs inside a transaction; its result becomes invoke's return value, and any
 * exception rolls back.
 */
package org.ixretia.wasp.transaction;

public interface Worker {
    public Object work() throws Exception;
}
