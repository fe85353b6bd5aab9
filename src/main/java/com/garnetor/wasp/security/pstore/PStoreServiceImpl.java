/*
 * Implements the protected-store service on top of the key store and user store that init fetches
 * from PStore, so init must run before any store method. Each key-store and user-store method
 * first passes one of four PStorePermission constants to WaspSecurity.checkPermission and then
 * forwards to the matching store call. Store failures are handled per method: some reads return
 * null, deletes ignore them, and writes rethrow them wrapped in RuntimeWrappedException. The
 * administrator, client and trust-list methods throw SecurityException without consulting either
 * store.
 */
package com.garnetor.wasp.security.pstore;

import com.garnetor.debug.Category;
import com.garnetor.security.pstore.UserStoreHelper;

import java.security.Key;
import java.security.Permission;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.security.perm.PStorePermission;

/**
 * Implementation of ProtectedStoreService. It is able to return and set
 * keystore entries.
 * 
 */

public class PStoreServiceImpl implements Initializable, PStoreServiceIface {

	private static final Category dbg = Category.getCategory("com.garnetor.wasp.security.pstore.PStoreServiceImpl");

	/**
	 * Set only by init; a key-store call made before init dereferences null once its permission
	 * check passes.
	 */
	private KeyStore keyStore;

	/**
	 * Has the same lifecycle as keyStore, so user-store methods also need init to have run.
	 */
	private UserStore userStore;
	
	/**
	 * The GET constants are built with 1 and the MODIFY ones with 2. Each method picks its own
	 * constant, and getAlias, getAliases, getUserProperties, hasUser and getUserProperty check a
	 * MODIFY constant.
	 */
	private static final PStorePermission US_GET_PERM = new PStorePermission("userstore", 1);
	private static final PStorePermission US_MODIFY_PERM = new PStorePermission("userstore", 2);
	private static final PStorePermission KS_GET_PERM = new PStorePermission("keystore", 1);
	private static final PStorePermission KS_MODIFY_PERM = new PStorePermission("keystore", 2);
	/**
	 * Method obtains references to the key store and user store.
	 */

	public void init(WebServiceContext serviceContext) {
		try {

			// A BadPasswordException raised in this block surfaces as an unchecked
			// RuntimeWrappedException, because init declares no checked exception.
			PStore pstore = PStore.getInstance(null);

			keyStore = pstore.getKeyStore();
			userStore = pstore.getUserStore();

		} catch (BadPasswordException e) {
			throw new RuntimeWrappedException("Cannot obtain reference to the protected store", e);
		} // try-catch
	}

	/**
	 * Releases resources
	 */
	public void destroy() {
	}

	/**
	 * Check if the caller has enough privileges to access given resource.
	 */
	private synchronized void checkAccess(Permission perm) {
		// Every key-store and user-store method calls this first, so any exception
		// WaspSecurity.checkPermission throws ends the call before either store is touched. The
		// method is synchronized on this instance, so concurrent checks run one at a time.
		WaspSecurity.checkPermission(perm);
	}

	/**
	 * Returns the same parameter (used for Diagnostics)
	 */
	public int ping(int i) {
		// Needs no permission and no init: ping(7) returns 7.
		return i;
	}

	/* ************************************************************************ */
	/*  Permission and principal management
	/* ************************************************************************ */

	public synchronized String[]  getAdministrators() {
		// This method and the eight after it throw unconditionally, before any permission check or
		// store access.
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}
	
	public synchronized void addAdministrator(String a) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized void removeAdministrator(String a) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized String[]  getClients() {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized void addClient(String c) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized void removeClient(String c) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}
	public synchronized String[]  getPermittedToTrust() {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized void addPermittedToTrust(String c) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	public synchronized void removePermittedToTrust(String c) {
		throw new java.lang.SecurityException("The service is not able to manage centralized protected store");
	}

	/* ************************************************************************ */
	/*   KeyStore
	/* ************************************************************************ */

	public boolean containsAlias(String alias) {
		checkAccess(KS_GET_PERM);
		return keyStore.containsAlias(alias);
	}

	public void deleteEntry(String alias) {
		checkAccess(KS_MODIFY_PERM);
		
		// A KeyStoreException is discarded, so the method returns normally whether or not the
		// entry was removed.
		try {
			keyStore.deleteEntry(alias);
		} catch (KeyStoreException e) {
		} // try-catch
	}

	public Certificate[] getCertificateChain(
					String alias
					) {
		checkAccess(KS_GET_PERM);
		
		try {
			return keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			// A KeyStoreException becomes a null result instead of an exception.
			return null;
		} // try-catch
	}
	
	public String getAlias(Certificate chain ) {
	               checkAccess(KS_MODIFY_PERM);
		return keyStore.getAlias(chain);
	}
	
	public String[] getAliases( ) {
	               checkAccess(KS_MODIFY_PERM);
		return keyStore.getAliases();
	}

	public String[] getCertificateEntries( ) {
	               checkAccess(KS_GET_PERM);

		// Reads aliases and entry types straight from keyStore, so only the single KS_GET_PERM
		// check above applies, not the MODIFY check that getAliases makes.
		String [] aliases = keyStore.getAliases();
		// A null or empty alias list gives an empty array, never null.
		if (aliases == null || aliases.length == 0) {
			return new String[0];
		}

		ArrayList retval = new ArrayList(aliases.length);
		// Keeps the aliases that are not key entries, in the store's order: for aliases a, b, c
		// where only b is a key entry, the result is a, c.
		for (int i = 0; i < aliases.length; i++) {
			if (!keyStore.isKeyEntry(aliases[i])) {
				retval.add(aliases[i]);
			}
		}
		
		return (String[]) retval.toArray(new String[0]);
	}


	public Key getKey(
					  String alias,
					  String password) throws BadPasswordException {
	               checkAccess(KS_GET_PERM);

		try {
			// A KeyStoreException yields null, while BadPasswordException propagates to the caller
			// as declared.
			return keyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			return null;
		}
	}
	public boolean isKeyEntry(String alias) {
	               checkAccess(KS_GET_PERM);
		
		return keyStore.isKeyEntry(alias);
	}


	public void setCertificateEntry(
								String alias,
								Certificate[] certificateChain
								) {
               checkAccess(KS_MODIFY_PERM);
               
		// Both exceptions are rethrown wrapped, so a failed store does not return normally.
		try {

			keyStore.setCertificateEntry(alias, certificateChain);

		} catch (KeyStoreException e) {
			throw new RuntimeWrappedException("Cannot store the certificate entry", e);
		} catch (BadPasswordException e) {
			throw new RuntimeWrappedException("Cannot store the certificate entry", e);
		} // try-catch
	}

	public void setKeyEntry(
					String alias,
					String password,
					Key key,
					Certificate[] certificateChain
					) {
               checkAccess(KS_MODIFY_PERM);
               
		// Both exceptions are rethrown wrapped, so a failed store does not return normally.
		try {

			keyStore.setKeyEntry(alias, password, key, certificateChain);

		} catch (BadPasswordException e) {
			throw new RuntimeWrappedException("Cannot store the key entry", e);
		} catch (KeyStoreException e) {
			throw new RuntimeWrappedException("Cannot store the key entry", e);
		} // try-catch
	}
	
	

	

	/* ************************************************************************ */
	/*   User store
	/* ************************************************************************ */


	public void insertUser(String userId, X509Certificate[] certs) {
               checkAccess(US_MODIFY_PERM);
		
		try {
			// Writes the chain under the X509CertificateChain key, which getCertificates reads
			// back. A UserStoreException is rethrown wrapped.
			Map properties = new HashMap();
			properties.put("X509CertificateChain", certs);
			userStore.setUserProperties(userId, properties);
		} catch (UserStoreException e) {
			throw new RuntimeWrappedException("Cannot store the user", e);
		}
	}

	public void deleteUser(String userId) {
               checkAccess(US_MODIFY_PERM);
               		
		try {
			// A UserStoreException is discarded, so the method returns normally whether or not the
			// user was deleted.
			userStore.deleteUser(userId);
		} catch (UserStoreException e) {
		}
	}

	public String[] getUsers() {
               checkAccess(US_GET_PERM);
		
		ArrayList users = new ArrayList();
		// Collects ids in the iterator's order; a store with no users gives an empty array.
		UserIterator it = userStore.getUsers();
		while (it.hasNext()) {
			UserEntry ue = it.next();
			users.add(ue.getUserId());
		}
		// The array is sized exactly, so toArray fills it and returns this same array.
		String[] userIds = new String[users.size()];
		userIds = (String[]) users.toArray(userIds);
		return userIds;
	}
	public void addCertificates(String userId, X509Certificate[] certs) {
               checkAccess(US_MODIFY_PERM);
		
		try {
			// The certificates are appended to those the user already has; other properties stay.
			X509Certificate[] stored = userStore.hasUser(userId, null) ? (X509Certificate[]) userStore.getUserProperty(userId, "X509CertificateChain") : null;
			if (stored != null) {
				// Existing certificates come first: 2 stored plus 1 new give a 3-element chain
				// with the new one at index 2. certs must be non-null here because its length is
				// read.
				X509Certificate[] chain = new X509Certificate[stored.length + certs.length];
				System.arraycopy(stored, 0, chain, 0, stored.length);
				System.arraycopy(certs, 0, chain, stored.length, certs.length);
				certs = chain;
			}
			userStore.setUserProperty(userId, "X509CertificateChain", certs);
		} catch (UserStoreException e) {
			throw new RuntimeWrappedException("Cannot store the certificates", e);
		}
	}

	public boolean checkUser(String userId, X509Certificate cert) {
               checkAccess(US_GET_PERM);
		// UserStoreHelper.hasUser matches the certificate against the user store.
		return UserStoreHelper.hasUser(userStore, userId, cert);
	}
	public X509Certificate[] getCertificates(String userId) {
               checkAccess(US_GET_PERM);
		try {
			// The cast expects the X509CertificateChain property to hold an X509Certificate array,
			// as insertUser and addCertificates write it. A UserStoreException falls through to
			// the null return.
			return (X509Certificate[]) userStore.getUserProperty(userId, "X509CertificateChain");
		} catch (UserStoreException e) {
		}
		return null;
	}
	public Map getUserProperties(String userId) throws UserStoreException {
               // This method and getUserProperty declare UserStoreException and let it propagate
               // instead of returning null.
               checkAccess(US_MODIFY_PERM);
		return userStore.getUserProperties(userId);
	}

	public boolean hasUser(String userId, Map filter) {
               checkAccess(US_MODIFY_PERM);
		return userStore.hasUser(userId, filter);
	}

	public Object getUserProperty(String userId, String propertyName) throws UserStoreException {
               checkAccess(US_MODIFY_PERM);
		return userStore.getUserProperty(userId, propertyName);
	}



}
