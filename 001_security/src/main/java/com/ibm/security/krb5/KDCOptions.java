/*
 * Collects ticket-request flags in one JDK KDCOptions; toJdk hands out that same instance, so
 * later set calls still affect a builder that was given it.
 */
package com.ibm.security.krb5;

/**
 * The options of a ticket request (forwardable 1, proxiable 3, renewable 8, ...).
 */
public class KDCOptions {

    private final sun.security.krb5.internal.KDCOptions options = new sun.security.krb5.internal.KDCOptions();

    public void set(int option, boolean value) {
        options.set(option, value);
    }

    sun.security.krb5.internal.KDCOptions toJdk() {
        return options;
    }
}
