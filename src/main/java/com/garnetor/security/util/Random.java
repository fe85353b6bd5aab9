package com.garnetor.security.util;

import java.security.SecureRandom;

/**
 * The secure random generator the security classes share.
 */
public final class Random {

    /**
     * Created once when the class loads and shared for key generation, serials and signing.
     */
    private static final SecureRandom random = new SecureRandom();

    private Random() {
    }

    public static SecureRandom getRandom() {
        return random;
    }
}
