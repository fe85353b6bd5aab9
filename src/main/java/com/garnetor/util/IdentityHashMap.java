package com.garnetor.util;

/**
 * A map that compares its keys by identity.
 */
public class IdentityHashMap extends java.util.IdentityHashMap {
}
