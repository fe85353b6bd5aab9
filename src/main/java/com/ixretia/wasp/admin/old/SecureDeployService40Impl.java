/*
 * Subclasses SecureDeployService only to call setDDVersion with a fixed package namespace once the
 * superclass constructor has run.
 */
package com.ixretia.wasp.admin.old;

import com.ixretia.wasp.admin.SecureDeployService;

/**
 * Admin Secure Deploy Service
 *
 */
public class SecureDeployService40Impl extends SecureDeployService {

    public SecureDeployService40Impl() {
        super();

        setDDVersion("http://ixretia.com/wasp/package/1.0");
    }
}
