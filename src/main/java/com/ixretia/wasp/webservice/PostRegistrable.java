/*
 * Callback that hands the chain key to an object once registered.
 */
package com.ixretia.wasp.webservice;

/**
 * @see InterceptorsImpl#postRegistrate
 *
 *
 */
public interface PostRegistrable {

    void postRegistrate(String interceptorsID);
}
