package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.security.pstore.ConfigPStoreSource;
import com.ixretia.wasp.bc.SysServices;

import java.io.IOException;
import java.security.NoSuchProviderException;

import javax.swing.JOptionPane;

import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;
import org.ixretia.wasp.webservice.LookupException;

/**
 * Provides <code>PStore</code> instances for the <code>UserStoreTool</code>
 * 
 */
public class PStoreProvider {
	 
	private static final String PSTORE_FILE_PROP = "pstore.source.config.file";

	/**
	 * Return the current PStore instance.
	 * @return a current PStore instance
	 * @throws BadPasswordException	thrown when the passed password is not valid
	 */
	public IPStore getPStoreCurrent() throws BadPasswordException {
		// Called only for its side effect before PStore.getInstance; its return value is
		// discarded.
		Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");

		PStore pstore = null;
		pstore = PStore.getInstance(null);
		return new PStoreImpl(pstore);
	}
	
	/**
	 * Return a PStore instance read from a configuration file.
	 * @param filename		the name of the file containing the properties
	 * @return a PStore instance read from the file
	 */
	public PStore getPStoreFromFileInternal(String filename) throws BadPasswordException{	
		// The file name is passed to ConfigPStoreSource through a system property. It is removed
		// once the store is built so later sources do not see it. If construction throws, the
		// property is left set.
		System.setProperty(PSTORE_FILE_PROP, filename);
		ConfigPStoreSource psSource = new ConfigPStoreSource();
		PStore pstore = new com.garnetor.security.pstore.PStoreImpl(null, psSource, psSource);
		System.getProperties().remove(PSTORE_FILE_PROP);
		return pstore;
	}
	
	/**
	 * Same steps as getPStoreFromFileInternal, but the result is wrapped in the tool's IPStore.
	 */
	public IPStore getPStoreFromFile(String filename) throws BadPasswordException{	
		System.setProperty(PSTORE_FILE_PROP, filename);
		ConfigPStoreSource psSource = new ConfigPStoreSource();
		org.garnetor.security.pstore.PStore pstore = new com.garnetor.security.pstore.PStoreImpl(null, psSource, psSource);
		System.getProperties().remove(PSTORE_FILE_PROP);
		return new PStoreImpl(pstore);
	}

	/**
	 * Passes the file name directly to ConfigPStoreSource, so no system property is set or cleared
	 * here.
	 */
	public IPStore getPStoreFromFile(String fileName, boolean defaultFile) throws IOException, BadPasswordException {
		ConfigPStoreSource psSource = new ConfigPStoreSource(fileName, defaultFile);
		org.garnetor.security.pstore.PStore pstore = new com.garnetor.security.pstore.PStoreImpl(null, psSource, psSource);
		return new PStoreImpl(pstore);
	}
	
	/**
	 * The same stub serves as the key store and backs the user store proxy.
	 */
	public IPStore getPStoreRemote(PStoreService serviceStub) {
		UserStoreProxy userStrore = new UserStoreProxy(serviceStub);
		return new PStoreImpl(serviceStub, userStrore);	
	}
	
	/**
	 * Looks up the "PStore" service at the endpoint with the version string "4.6".
	 */
	protected PStoreService createSecureService(String endpoint) throws LookupException, NoSuchProviderException {	
		Object service = SysServices.lookup(endpoint, "PStore", "4.6");
		return (PStoreService) service;
	}

	/**
	 * A provider that cannot be set is only printed; the credentials stay set and the stub is
	 * still used.
	 */
	private void configureStub(Object stub, Credentials creds[], String providerid) {
		SysServices.setCredentials(stub, creds);
		try {
			SysServices.setInitiatingProvider(stub, providerid);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every message gets the prefix "Login was not successful. " in a modal error dialog.
	 */
	private void showError(String message ){
		JOptionPane.showMessageDialog(null, "Login was not successful. " + message, "Login", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Return a secure PStore instance located at given endpoint.
	 * @param endpoint the PStore endpoint URL
	 * @param username
	 * @param password
	 * @param providerID is the providerid used to authenticate against pstore. Can be null
	 * @return a secure PStore instance located at given endpoint
	 */
	public IPStore getPStoreRemote(String endpoint, String username, String password, String providerID) 
			throws BadPasswordException, LookupException, NoSuchProviderException {
					
		// If no provider is given or detected, creds stay null and the stub is used without
		// credentials.
		Credentials creds = null;
		if (providerID == null) {
			try {
				// Only the first provider the endpoint requires is used.
				String[] providers = SysServices.getAnRequirementsForEndpoint(endpoint, "PStore");
				if (providers != null && providers.length > 0) {
					providerID = providers[0];
				}
			} catch (WebServiceLookupException we) {
				// A lookup failure is reported in a dialog and returns null instead of throwing.
				showError("Can't autodetect security requirements. " + we.toString()); 
				return null;
			}
		}
		if (providerID != null) {
			creds = WaspSecurity.acquireClientCredentials(username, password, providerID);
			if (creds == null) {
				// Rejected credentials also return null after the dialog, so callers must check
				// for null.
				showError("Invalid login or password. "); 
				return null;
			}
		}
				
		PStoreService pstoreStub = createSecureService(endpoint);
		// Credentials are attached only when a provider is known; creds is non-null at this point.
		if(providerID != null)	{
			configureStub(pstoreStub, new Credentials[] {creds}, providerID);	
		}
		return getPStoreRemote(pstoreStub);	
	}
}
