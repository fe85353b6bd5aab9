/*
 * Checked exception carrying the message for each CertTool failure.
 */
package com.garnetor.wasp.security.tools;

public class CertToolException extends Exception {
    
    public CertToolException() {
    }
    
    public CertToolException(String reason) {
        super(reason);
    }
}
