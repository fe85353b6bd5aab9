package com.garnetor.wasp.tools.security.userstoretool;

import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.ixretia.wasp.admin.security.PStoreService;

public class PStoreImpl implements IPStore {
	private IUserStore userStore = null;
	private IKeyStore keyStore = null;
	
	/**
	 * Create a new instance of <code>PStoreImpl</code> that will wrap a given <code>PStore</code>.
	 * @param pstore	the pstore to wrap
	 */
	public PStoreImpl(PStore pstore) {
		// The key store is wrapped before the user store, each from the same PStore.
		keyStore = new KeyStoreImpl(pstore.getKeyStore());
		userStore = new UserStoreImpl(pstore.getUserStore());
	}
	
	/**
	 * Builds the store from a remote PStore service and a separate user store. It is used for
	 * stores reached over the network.
	 */
	public PStoreImpl(PStoreService keyStore, UserStore userStore) {
		this.keyStore = new KeyStoreImpl(keyStore);
		this.userStore = new UserStoreImpl(userStore);
	}
	
	public IKeyStore getKeyStore() {
		return keyStore;
	} 

	public IUserStore getUserStore() {
		return userStore;
	}
}
