/*
 * Orders AliasEntry objects by numeric entry type first, then by alias ignoring case; "beta" and
 * "Alpha" of the same type sort with Alpha first.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.util.Comparator;

import org.garnetor.security.pstore.AliasEntry;

class AliasEntryComparator implements Comparator{
  public int compare(Object o1, Object o2){
    AliasEntry entry1 = (AliasEntry) o1;
    AliasEntry entry2 = (AliasEntry) o2;

    if (entry1.getEntryType() > entry2.getEntryType()) return 1;
    if (entry1.getEntryType() < entry2.getEntryType()) return -1;
    return entry1.getAlias().compareToIgnoreCase(entry2.getAlias());
  }

  /**
   * Two comparators count as equal only when they are the same instance.
   */
  public boolean equals(Object obj){
    return this == obj;
  }
}
