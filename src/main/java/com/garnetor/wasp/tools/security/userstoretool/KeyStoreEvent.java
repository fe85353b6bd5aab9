/*
 * Event that names a key store, the alias concerned and what happened, using one of the three type
 * codes below. The source is the store that fired it.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.util.EventObject;

public class KeyStoreEvent
extends EventObject {

    public static final int ENTRY_ADDED   = 0;
    public static final int ENTRY_REMOVED = 1;
    public static final int ENTRY_CHANGED = 2;

    private int type;
    private String alias;
    
    public KeyStoreEvent(IKeyStore keyStore, int type, String alias) {
        super(keyStore);
        this.type = type;
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public IKeyStore getKeyStore() {
        return (IKeyStore)getSource();
    }

    public String getAlias() {
      return alias;
    }

}
