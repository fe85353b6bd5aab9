/*
 * Checked exception through which the security tools report a failed step, with an optional
 * message.
 */
package com.garnetor.wasp.tools.security;

/**
 * Exception for security tools.
 */
public class SecurityToolException extends Exception  {

        public SecurityToolException() {
            super();
        }

        public SecurityToolException(String mess)  {
            super(mess);
        }

}
