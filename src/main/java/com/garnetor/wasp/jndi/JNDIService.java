package com.garnetor.wasp.jndi;

/**
 * The JNDI connector web service: looks names up in the server's JNDI tree and narrows the
 * objects found there.
 */
public interface JNDIService {

    /**
     * Returns the object bound under the name in the server's JNDI.
     */
    Object lookup(String name) throws JNDIServiceException;

    /**
     * Narrows the object to the class of the given name.
     */
    Object narrow(Object o, String className) throws JNDIServiceException;
}
