package com.garnetor.wasp.config;

/**
 * The provider side of a realm: its name, a secret shared among clients, member clients, trusted
 * realms, and the clients permitted to trust them.
 */
public interface RealmProviderConfig {

    public String getRealmName();

    public void setRealmName(String realmName);

    /**
     * secret shared among all clients within this realm
     */
    public byte[] getIdentitySecret();

    public void setIdentitySecret(byte[] identitySecret);

    /**
     * clients that belong to local realm
     */
    public Clients getClients();

    public void setClients(Clients clients);

    /**
     * Both newClients and newPermittedToTrust return the same Clients type.
     */
    public Clients newClients();


    /**
     * realm names of trusted realms
     */
    public TrustedRealms getTrustedRealms();

    public void setTrustedRealms(TrustedRealms trustedRealms);

    public TrustedRealms newTrustedRealms();


    /**
     * clients that are permitted to trust remote realms.
     */
    public Clients getPermittedToTrust();

    public void setPermittedToTrust(Clients clients);

    public Clients newPermittedToTrust();


    /**
     * Holds the trusted realms as an array of Realm entries.
     */
    public static interface TrustedRealms {

        public Realm[] getRealms();

        public void setRealms(Realm[] realms);

        public Realm newRealm();
    }

    /**
     * A remote realm is identified by name and may list several URLs.
     */
    public static interface Realm {

        public String getName();

        public void setName(String name);


        public String[] getUrls();

        public void setUrls(String[] urls);


    }

    /**
     * A plain list of client names. It serves both for members and for clients permitted to trust.
     */
    public static interface Clients {

        public String[] getNames();

        public void setNames(String[] names);


    }

}
