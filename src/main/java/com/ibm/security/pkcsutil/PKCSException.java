/*
 * Carries a message, and optionally the exception that caused the failure; the cause is the first
 * argument.
 */
package com.ibm.security.pkcsutil;

/**
 * Thrown when a PKCS operation cannot be carried out.
 */
public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(Exception cause, String message) {
        super(message, cause);
    }
}
