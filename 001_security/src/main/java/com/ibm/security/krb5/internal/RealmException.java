/*
 * Converts a JDK Kerberos exception, keeping its return code, message and cause.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that is invalid or cannot be worked out.
 */
public class RealmException extends KrbException {

    public RealmException(sun.security.krb5.KrbException e) {
        super(e);
    }
}
