/*
 * Pairs an exception message with a Kerberos return code; the converting constructor copies the
 * code and message from the JDK exception and records it as the cause.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure with its protocol return code.
 */
public class KrbException extends Exception {

    private final int returnCode;

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /** Converts a failure of the JDK's Kerberos classes, keeping its code. */
    public KrbException(sun.security.krb5.KrbException e) {
        this(e.returnCode(), e.getMessage());
        initCause(e);
    }

    public int returnCode() {
        return returnCode;
    }
}
