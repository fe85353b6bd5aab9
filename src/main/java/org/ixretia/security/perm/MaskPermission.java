package org.ixretia.security.perm;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * A permission on a named target with the actions get (1) and modify (2), given as a bit mask or
 * as a comma separated list (none: no action). A permission implies another of its class whose target it covers
 * and whose actions it all has.
 */
abstract class MaskPermission extends NamedPermission {

    public static final int GET = 1;
    public static final int MODIFY = 2;

    private final int mask;

    MaskPermission(String name, int mask) {
        // The mask is checked and turned into text before it is stored. For example, 3 gives
        // "get,modify" and 0 gives "".
        super(name, actionsOf(mask));
        this.mask = mask;
    }

    MaskPermission(String name, String actions) {
        this(name, maskOf(actions));
    }

    private static String actionsOf(int mask) {
        // Only bits 1 and 2 are allowed; for example, 4 or -1 throws.
        if ((mask & ~(GET | MODIFY)) != 0) {
            throw new IllegalArgumentException("Invalid actions " + mask);
        }
        if (mask == 0) {
            return "";
        }
        if (mask == GET) {
            return "get";
        }
        return mask == MODIFY ? "modify" : "get,modify";
    }

    private static int maskOf(String actions) {
        int mask = 0;
        // Tokens split on commas and spaces, and case is ignored. Null or empty gives mask 0,
        // which implies only permissions whose mask is also 0.
        StringTokenizer tokens = new StringTokenizer(actions == null ? "" : actions, ", ");
        while (tokens.hasMoreTokens()) {
            String action = tokens.nextToken();
            if (action.equalsIgnoreCase("get")) {
                mask |= GET;
            } else if (action.equalsIgnoreCase("modify")) {
                mask |= MODIFY;
            } else {
                throw new IllegalArgumentException("Invalid action " + action);
            }
        }
        return mask;
    }

    public boolean implies(Permission permission) {
        // The cast runs only after super.implies has confirmed the same class. Mask 3 implies mask
        // 1, but mask 1 does not imply mask 2.
        return super.implies(permission) && (mask & ((MaskPermission) permission).mask) == ((MaskPermission) permission).mask;
    }
}
