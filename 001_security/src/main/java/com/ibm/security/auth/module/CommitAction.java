package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Puts the principal, ticket, service keys and key table acquired by a
 * login module into its Subject.
 */
class CommitAction implements PrivilegedExceptionAction {

    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        Set<Object> credentials = subject.getPrivateCredentials();

        if (Krb5LoginModule.getKerberosPrincipal(module) != null) {
            subject.getPrincipals().add(Krb5LoginModule.getKerberosPrincipal(module));
        }

        KerberosTicket ticket = Krb5LoginModule.getKerberosTicket(module);
        if (ticket != null) {
            credentials.add(ticket);
        }

        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                credentials.add(keys[i]);
            }
        }

        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            credentials.add(keyTab);
        }
        return null;
    }
}
