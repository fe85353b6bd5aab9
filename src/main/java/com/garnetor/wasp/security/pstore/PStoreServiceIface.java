/*
 * Declares the operations of a protected-store service: a diagnostic ping, add, remove and list
 * calls for administrators, clients and principals permitted to trust, key-store entries addressed
 * by alias, and user-store records addressed by user id. Key entries are read and written with a
 * password, and getKey may throw BadPasswordException. PStoreServiceImpl in this document
 * implements it and checks a permission before each key-store and user-store call.
 */
package com.garnetor.wasp.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.UserStoreException;

public interface PStoreServiceIface {

	       public int ping ( int i);
	
		/**
		 * PStoreServiceImpl throws SecurityException from all nine administrator, client and
		 * permitted-to-trust methods, so its callers never get a result from them.
		 */
		public String[] getAdministrators(); 
		public void addAdministrator(String a); 
		public void removeAdministrator(String a);
		public String[] getClients(); 
		public void addClient(String a); 
		public void removeClient(String a);
		public String[] getPermittedToTrust(); 
		public void addPermittedToTrust(String a); 
		public void removePermittedToTrust(String a);


		/* ************************************************************************ */
		/*   KeyStore
		/* ************************************************************************ */

		public boolean containsAlias(String alias);
	
		public void deleteEntry(String alias);
	
		public Certificate[] getCertificateChain(
						String alias
						);
		public String getAlias(Certificate chain);
	
		public String[] getAliases();

		/**
		 * PStoreServiceImpl builds this list by keeping each alias from the key store for which
		 * isKeyEntry is false.
		 */
		public String[] getCertificateEntries();
	
		public Key getKey(
						  String alias,
						  String password) throws BadPasswordException;
		public boolean isKeyEntry(String alias);
	
		public void setCertificateEntry(
									String alias,
									Certificate[] certificateChain
									) ;

		public void setKeyEntry(
						String alias,
						String password,
						Key key,
						Certificate[] certificateChain
						);

		/* ************************************************************************ */
		/*  User store
		/* ************************************************************************ */
		
		public void insertUser(String userId, X509Certificate[] certs);

		/** Deletes user.
		* @param 	userId	user id
		*/

		public void deleteUser(String userId) ;

		public String[] getUsers();
		
		/**
		 * Unlike insertUser, the implementation appends certs to any chain the user already has.
		 */
		public void addCertificates(String userId, X509Certificate[] certs);

		/** Checks user identity - searches for specified and valid certificate of the user.
		* @param 	userId 	user id
		* @param	cert		certificate to check.
		*/
		public boolean checkUser(String userId, X509Certificate cert);
		
		public X509Certificate[] getCertificates(String userId) ;

		public Map getUserProperties(String userId) throws UserStoreException;

		public boolean hasUser(String userId, Map filter);

		public Object getUserProperty(String userId, String propertyName) throws UserStoreException;

}
