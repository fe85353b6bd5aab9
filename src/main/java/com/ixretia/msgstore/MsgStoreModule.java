package com.ixretia.msgstore;

import com.garnetor.wasp.InitialReferencesRegistrar;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * Creates the message store from its module entry (implementationClass and the implementation's
 * own attributes) and registers it in the Context as "msg.store".
 */
public class MsgStoreModule implements Module {
    private MsgStoreTx store;

    public void load(Configurable config) throws WaspInternalException {
        // Built from the module's configuration entry.
        store = MsgStoreTx.createInstanceTx(config);
        // Registered only after the store was created, so a failure in createInstanceTx leaves
        // nothing registered.
        InitialReferencesRegistrar.addInitialReference(MsgStore.MSG_STORE, store);
    }

    public void init() {
    }

    public void destroy() {
        // Unregistered first, so lookups stop finding the store before it is torn down.
        InitialReferencesRegistrar.removeInitialReference(MsgStore.MSG_STORE);
        store.destroyStore();
    }
}
