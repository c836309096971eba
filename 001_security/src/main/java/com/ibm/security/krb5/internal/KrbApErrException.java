/*
 * Carries a Kerberos application error code. The one-argument constructor takes its message from
 * the JDK's text for that code; the other takes a message and a cause.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error, such as a failed integrity check (31).
 */
public class KrbApErrException extends KrbException {

    public KrbApErrException(int code) {
        super(code, sun.security.krb5.KrbException.errorMessage(code));
    }

    public KrbApErrException(int code, String message, Throwable cause) {
        super(code, message);
        initCause(cause);
    }
}
