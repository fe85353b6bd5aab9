/*
 * Orders reflected methods by name, then by the signature string SignatureHelper builds, then by
 * declaring class name. Each later key is consulted only on a tie in the earlier ones.
 */
package com.garnetor.wasp.tools.common.util;

import com.garnetor.util.SignatureHelper;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders methods by name, then by signature, then by declaring class.
 */
public final class MethodComparator implements Comparator {

    private MethodComparator() {
    }

    public static Comparator newInstance() {
        return new MethodComparator();
    }

    public int compare(Object o1, Object o2) {
        Method m1 = (Method) o1;
        Method m2 = (Method) o2;
        int ret = m1.getName().compareTo(m2.getName());
        if (ret == 0) {
            ret = SignatureHelper.getSignature(m1).compareTo(SignatureHelper.getSignature(m2));
        }
        if (ret == 0) {
            // An override in another class has the same name and signature. Comparing declaring
            // classes keeps such methods apart instead of returning 0, which a sorted set would
            // treat as a duplicate.
            ret = m1.getDeclaringClass().getName().compareTo(m2.getDeclaringClass().getName());
        }
        return ret;
    }
}
