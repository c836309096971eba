/*
 * Delegates to one JDK builder. Construct it with a password or a key table, optionally set
 * options and target, call action, then read getCreds and call destroy. Each JDK KrbException is
 * rethrown as this package's KrbException with the same return code.
 */
package com.ibm.security.krb5;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * Builds and sends an AS request to the KDC that krb5.conf names, with a
 * password or with the keys of a key table; the JDK does the exchange.
 */
public final class KrbAsReqBuilder {

    private final sun.security.krb5.KrbAsReqBuilder builder;

    public KrbAsReqBuilder(PrincipalName client, char[] password) throws KrbException {
        try {
            builder = new sun.security.krb5.KrbAsReqBuilder(client.toJdk(), password);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) throws KrbException {
        try {
            builder = new sun.security.krb5.KrbAsReqBuilder(client.toJdk(), keyTab);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public void setOptions(KDCOptions options) {
        builder.setOptions(options.toJdk());
    }

    public void setTarget(PrincipalName target) {
        builder.setTarget(target.toJdk());
    }

    /** Performs the AS exchange. */
    public KrbAsReqBuilder action() throws KrbException, IOException {
        try {
            builder.action();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
        // Returning this lets action chain straight into getCreds.
        return this;
    }

    public Credentials getCreds() {
        // Each call wraps the JDK builder's credentials in a new Credentials through the ticket
        // constructor, so the result holds no service keys.
        return new Credentials(builder.getCreds());
    }

    public void destroy() {
        builder.destroy();
    }
}
