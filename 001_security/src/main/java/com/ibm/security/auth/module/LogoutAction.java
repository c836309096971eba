package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Takes the principal, ticket, service keys and key table that the commit
 * put into the login module's Subject out of it again.
 */
class LogoutAction implements PrivilegedAction {

    private final Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        Set<Object> credentials = subject.getPrivateCredentials();

        // the Subject's sets take no null
        if (Krb5LoginModule.getKerberosPrincipal(module) != null) {
            subject.getPrincipals().remove(Krb5LoginModule.getKerberosPrincipal(module));
        }
        if (Krb5LoginModule.getKerberosTicket(module) != null) {
            credentials.remove(Krb5LoginModule.getKerberosTicket(module));
        }
        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            credentials.removeAll(Arrays.asList(keys));
        }
        if (Krb5LoginModule.getKeyTab(module) != null) {
            credentials.remove(Krb5LoginModule.getKeyTab(module));
        }
        return Boolean.TRUE;
    }
}
