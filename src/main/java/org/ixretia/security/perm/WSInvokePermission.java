/*
 * Grants invoking methods of a service binding whose id matches through NamedPermission's
 * wildcards. The method ids are kept twice: as a sorted set for checks, and as a sorted
 * comma-joined string for the actions. Because both are sorted, "b, a" and "a,b" give the same
 * actions "a,b", and so equal permissions.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Permission to invoke operations of a service binding (named by its id, see NamedPermission
 * for wildcards). The actions are the method ids (comma separated); none stands for all methods.
 */
public final class WSInvokePermission extends NamedPermission {

    private final TreeSet methods;

    public WSInvokePermission(String serviceBindingId) {
        this(serviceBindingId, new String[0]);
    }

    public WSInvokePermission(String serviceBindingId, String methods) {
        this(serviceBindingId, split(methods));
    }

    public WSInvokePermission(String serviceBindingId, String[] methods) {
        super(serviceBindingId, join(methods));
        this.methods = new TreeSet(Arrays.asList(methods));
    }

    private static String[] split(String methods) {
        StringTokenizer tokens = new StringTokenizer(methods == null ? "" : methods, ",");
        String[] result = new String[tokens.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokens.nextToken().trim();
        }
        return result;
    }

    private static String join(String[] methods) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = new TreeSet(Arrays.asList(methods)).iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    public boolean implies(Permission permission) {
        if (!super.implies(permission)) {
            return false;
        }
        // super.implies has already checked the class, so the cast holds. An empty own set covers
        // any methods; otherwise the other must name some methods, and all of them must be held
        // here. For example {a,b} implies {a} but implies neither {} nor {a,c}.
        TreeSet other = ((WSInvokePermission) permission).methods;
        return methods.isEmpty() || (!other.isEmpty() && methods.containsAll(other));
    }
}
