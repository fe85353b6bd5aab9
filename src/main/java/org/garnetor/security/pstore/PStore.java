package org.garnetor.security.pstore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.garnetor.security.Config;

/**
 * A protected store: a key store and a user store kept in one source. The implementation class
 * is the security property "pstore.provider", the source class "pstore.source" (see Config).
 */
public abstract class PStore {

    public static final String PROVIDER_PROPERTY = "pstore.provider";
    public static final String SOURCE_PROPERTY = "pstore.source";

    /**
     * Used when neither the security settings nor a system property name the classes.
     */
    private static final String DEFAULT_PROVIDER = "com.garnetor.security.pstore.PStoreImpl";
    private static final String DEFAULT_SOURCE = "com.garnetor.wasp.security.pstore.ConfigPStoreSource";

    public abstract KeyStore getKeyStore();

    public abstract UserStore getUserStore();

    /**
     * Opens the configured protected store.
     *
     * @param password password of a store sealed with one, or null
     * @exception BadPasswordException if the password does not open the store
     */
    public static PStore getInstance(String password) throws BadPasswordException {
        try {
            // The source is created first through a public no-argument constructor; one object is
            // passed as both sources, so its class must implement KeyStoreSource and
            // UserStoreSource.
            Object source = Config.loadClass(Config.getProperty(SOURCE_PROPERTY, DEFAULT_SOURCE)).newInstance();
            Class provider = Config.loadClass(Config.getProperty(PROVIDER_PROPERTY, DEFAULT_PROVIDER));
            // The provider needs a public constructor taking the password, the key store source
            // and the user store source, in that order.
            Constructor constructor = provider.getConstructor(
                    new Class[] {String.class, KeyStoreSource.class, UserStoreSource.class});
            return (PStore) constructor.newInstance(new Object[] {password, source, source});
        } catch (InvocationTargetException e) {
            // A wrong password thrown by the provider's constructor reaches the caller as is, not
            // wrapped.
            if (e.getTargetException() instanceof BadPasswordException) {
                throw (BadPasswordException) e.getTargetException();
            }
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new IllegalStateException("Cannot open the protected store: " + e.getTargetException());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the protected store: " + e);
        }
    }
}
