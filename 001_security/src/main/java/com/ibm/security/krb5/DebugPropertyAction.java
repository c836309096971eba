/*
 * Returns the debug-level property's value, or null when it is unset, for running under
 * AccessController.doPrivileged.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the system property that sets the levels of the Kerberos debug logger.
 */
class DebugPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
