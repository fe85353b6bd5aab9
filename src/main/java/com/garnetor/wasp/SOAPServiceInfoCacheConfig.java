/*
 * Describes configuration for preprocessed WSDLs, held as repositories of items, where each item
 * pairs a URL with raw byte data.
 */
package com.garnetor.wasp;

public interface SOAPServiceInfoCacheConfig {

	public Repository newPreprocessedWsdls();

	public Repository getPreprocessedWsdls();

	public void addPreprocessedWsdls(Repository value);

	public static interface Repository {

		public Repository.Item newWsdl();

		public Repository.Item[] getWsdl();

		public void setWsdl(Repository.Item[] value);

		public void addWsdl(Repository.Item value);

		public static interface Item {
			public String getUrl();

			public void setUrl(String value);


			public byte[] getData();
			
			public void setData(byte[] value);
		}

	}
}
