package com.garnetor.wasp.tools.security.userstoretool;

import org.garnetor.security.pstore.AliasEntry;

/**
 * Application context for the <code>UserStoreTool</code>
 * 
 */
public class MainTool {
	/**
	 * Created on first call to getPStoreProvider and shared afterwards; the lazy check is
	 * unsynchronized, so it is meant for use from one thread.
	 */
	private static PStoreProvider pStoreProvider = null;

	
	private static IPropertyVisualizerRegistry propertyVisualizerRegistry = null;
	private static IPropertyVisualizerRegistry keyStoreEntryVisualizerRegistry = null;
	
	public static PStoreProvider getPStoreProvider() {
		if (pStoreProvider == null) {
			pStoreProvider = new PStoreProvider();
		}		
		return pStoreProvider;		
	}
	
	/**
	 * Return a singleton instance of <code>IPropertyVisualizerRegistry</code>
	 * @return a singleton instance of <code>IPropertyVisualizerRegistry</code>
	 */
	public static IPropertyVisualizerRegistry getPropertyVisualizerRegistry() {
		if (propertyVisualizerRegistry == null) {
			propertyVisualizerRegistry = new PropertyVisualizerRegistryImpl();
		}
		return propertyVisualizerRegistry;
	}

	/**
	 * Return a singleton registry of key store entry visualizers
	 * @return a singleton registry of key store entry visualizers
	 */	
	public static IPropertyVisualizerRegistry getKeyStoreEntryVisualizerRegistry() {
		if (keyStoreEntryVisualizerRegistry == null) {
			keyStoreEntryVisualizerRegistry = new KeyStoreEntryVisualizerRegistryImpl();
		}
		return keyStoreEntryVisualizerRegistry;
	}
	
	/**
	 * Codes match getEntryTypeForName: 1 is KEY_ENTRY and 2 is TRUSTED_CERTIFICATE_ENTRY. Any
	 * other code returns the literal text "null", never a null reference.
	 */
	public static String getNameForEntryType(int entryType) {
		switch (entryType) {
			case AliasEntry.TRUSTED_CERTIFICATE_ENTRY:
				return "TRUSTED_CERTIFICATE_ENTRY";
			case AliasEntry.KEY_ENTRY:
				return "KEY_ENTRY";
			default:	
				return "null";	
		}
	}
	
	/**
	 * Inverse of getNameForEntryType. An unknown or null name returns -1.
	 */
	public static int getEntryTypeForName(String entryTypeName) {
		if ("KEY_ENTRY".equals(entryTypeName)) {
			return AliasEntry.KEY_ENTRY;
		}
		else if ("TRUSTED_CERTIFICATE_ENTRY".equals(entryTypeName)) {
			return AliasEntry.TRUSTED_CERTIFICATE_ENTRY;
		}
		else {
			return -1;
		}	
	}
}
