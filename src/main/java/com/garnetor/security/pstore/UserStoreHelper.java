/*
 * hasUser accepts a certificate only when it equals an element of the user's stored certificate
 * chain and is within its validity period now. A missing user, a missing chain, a store error or a
 * certificate outside its validity period gives false and not an exception.
 */
package com.garnetor.security.pstore;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Checks of user identities against a user store.
 */
public final class UserStoreHelper {

    private UserStoreHelper() {
    }

    /**
     * Tells whether the user's certificate chain holds the certificate and the certificate is
     * valid now.
     */
    public static boolean hasUser(UserStore userStore, String userId, X509Certificate cert) {
        if (cert == null || !userStore.hasUser(userId, null)) {
            return false;
        }
        try {
            X509Certificate[] chain = (X509Certificate[]) userStore.getUserProperty(userId, PropertySerializers.X509_CERTIFICATE_CHAIN);
            if (chain == null) {
                return false;
            }
            for (int i = 0; i < chain.length; i++) {
                if (cert.equals(chain[i])) {
                    // checkValidity throws when the certificate is expired or not yet valid, and
                    // the catch below turns that into false.
                    cert.checkValidity();
                    return true;
                }
            }
        } catch (UserStoreException e) {
            return false;
        } catch (CertificateException e) {
            return false;
        }
        return false;
    }
}
