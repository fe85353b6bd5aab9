/*
 * Describes a named store with a salt, a key store, a user store, a list of administrator names,
 * and realm provider and realm client configs. The key store holds records, each with an alias, a
 * list of certificates and one key. The user store holds user records, each with an alias and a
 * list of key-value properties. Each nested part has a new... factory alongside its getter and
 * setter.
 */
package com.garnetor.wasp.config;

public interface PStoreConfig {

    public String getName();

    public void setName(String name);

    public byte[] getSalt();

    public void setSalt(byte[] salt);


    public KeyStoreConfig getKeyStore();

    public KeyStoreConfig newKeyStore();

    public void setKeyStore(KeyStoreConfig keyStore);

    public UserStoreConfig getUserStore();

    public UserStoreConfig newUserStore();

    public void setUserStore(UserStoreConfig userStore);


    /**
     * Administrators are listed as plain name strings.
     */
    public String[] getAdministrators();

    public void setAdministrators(String[] admins);


    public RealmProviderConfig getRealmConfig();

    public RealmProviderConfig newRealmConfig();

    public void setRealmConfig(RealmProviderConfig realmProviderConfig);


    public RealmClientConfig getClientConfig();

    public RealmClientConfig newClientConfig();

    public void setClientConfig(RealmClientConfig realmClientConfig);


    public static interface KeyStoreConfig {

        public Record[] getRecords();

        public void setRecords(Record[] records);

        public Record newRecord();
    }

    public static interface Record {

        public String getAlias();

        public void setAlias(String alias);


        public Cert[] getCertificates();

        public void setCertificates(Cert[] certificates);

        public Cert newCertificate();

        public Key getKey();

        public void setKey(Key key);

        public Key newKey();

        /**
         * Every key field, including algorithm and format, is a raw byte array, and each key
         * carries its own salt besides the store salt.
         */
        public static interface Key {

            public byte[] getAlgorithm();

            public void setAlgorithm(byte[] algorithm);


            public byte[] getFormat();

            public void setFormat(byte[] format);


            public byte[] getEncoded();

            public void setEncoded(byte[] encoded);


            public byte[] getSalt();

            public void setSalt(byte[] salt);


        }

        /**
         * A certificate is a type string with its encoded bytes.
         */
        public static interface Cert {

            public String getType();

            public void setType(String type);


            public byte[] getEncoded();

            public void setEncoded(byte[] encoded);


        }

    }


    public static interface UserStoreConfig {

        public UserRecord[] getUserRecords();

        public void setUserRecords(UserRecord[] userRecords);

        public UserRecord newUserRecord();
    }

    public static interface UserRecord {

        public String getAlias();

        public void setAlias(String alias);


        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();

        /**
         * This nested Property has a byte array value and a key field, unlike the package-level
         * Property, whose value is a String.
         */
        public static interface Property {

            public String getKey();

            public void setKey(String key);


            public byte[] getValue();

            public void setValue(byte[] data);


        }

    }


}
