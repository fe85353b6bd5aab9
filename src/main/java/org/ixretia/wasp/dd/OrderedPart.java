package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Part that may specify the precedence (processing order) against other parts .
 */
public interface OrderedPart {

    /**
     * Shared zero-length array, so it cannot be altered through this constant. It is distinct from
     * null, which the accessors below treat as processing first or last if possible.
     */
    QName[] ALL_PARTS = new QName[0];

    /**
     * Returns array of parts that shall be processed before this part in arbitrary
     * chain of same parts.
     * Null value means that the part is processed first, if possible.
     *
     * @return List of parts.
     */
    QName[] getPrecedingParts();

    /**
     * Sets array of parts that shall be processed before this part in arbitrary
     * chain of same parts.
     * Null value means that the part is processed first, if possible.
     *
     * @param parts List of services to be processed before.
     */
    void setPrecedingParts(QName[] parts);


    /**
     * Returns array of parts that shall be processed after this part in arbitrary
     * chain of same parts.
     * Null value means that the part is processed last, if possible.
     *
     * @return List of parts.
     */
    QName[] getFollowingParts();

    /**
     * Sets array of parts that shall be processed after this part in arbitrary
     * chain of same parts.
     * Null value means that the part is processed last, if possible.
     *
     * @param parts List of services to be processed thereafter.
     */
    void setFollowingParts(QName[] parts);


}
