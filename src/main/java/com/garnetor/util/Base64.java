package com.garnetor.util;

/**
 * Base64 encoder and decoder; the implementation is inherited from
 * <code>org.garnetor.util.Base64</code>.
 */

public final class Base64
        extends org.garnetor.util.Base64 {

}
