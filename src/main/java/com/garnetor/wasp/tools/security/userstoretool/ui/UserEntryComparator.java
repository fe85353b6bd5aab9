/*
 * Orders String entries alphabetically without regard to case; equals treats only the same
 * instance as equal.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.util.Comparator;

class UserEntryComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        String entry1 = (String) o1;
        String entry2 = (String) o2;        
        return entry1.compareToIgnoreCase(entry2);
    }
    
    public boolean equals(Object obj) {
        return this == obj;
    }
}
