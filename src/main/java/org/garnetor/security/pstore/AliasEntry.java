/*
 * Serializable pair of a key store alias and its entry type, with a no-argument constructor and
 * setters for filling it field by field. toString returns just the alias, so a list of these shows
 * as alias names.
 */
package org.garnetor.security.pstore;

import java.io.Serializable;

/**
 * An alias of a key store and the type of its entry.
 */
public class AliasEntry implements Serializable {

    /**
     * Codes for entryType; an entry built with the no-argument constructor holds 0, which is
     * neither.
     */
    public static final int KEY_ENTRY = 1;
    public static final int TRUSTED_CERTIFICATE_ENTRY = 2;

    private String alias;
    private int entryType;

    public AliasEntry() {
    }

    public AliasEntry(String alias, int entryType) {
        this.alias = alias;
        this.entryType = entryType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** KEY_ENTRY or TRUSTED_CERTIFICATE_ENTRY. */
    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public String toString() {
        return alias;
    }
}
