/*
 * Runs as a privileged action during commit. run reads the module's Subject and values through
 * Krb5LoginModule's static getters and adds them. privateCredentialsOf builds the credential list
 * that LogoutAction also removes, so commit and logout handle the same objects.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Puts the principal, ticket, service keys and key table acquired by a
 * login module into its Subject.
 */
class CommitAction implements PrivilegedExceptionAction {

    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    /** The module's ticket, service keys and key table, those it holds (the Subject's sets take no null). */
    static List<Object> privateCredentialsOf(Krb5LoginModule module) {
        List<Object> credentials = new ArrayList<Object>();
        if (Krb5LoginModule.getKerberosTicket(module) != null) {
            credentials.add(Krb5LoginModule.getKerberosTicket(module));
        }
        if (Krb5LoginModule.getServiceKeys(module) != null) {
            // Each service key becomes its own credential entry rather than one array entry.
            credentials.addAll(Arrays.asList(Krb5LoginModule.getServiceKeys(module)));
        }
        if (Krb5LoginModule.getKeyTab(module) != null) {
            credentials.add(Krb5LoginModule.getKeyTab(module));
        }
        return credentials;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        if (Krb5LoginModule.getKerberosPrincipal(module) != null) {
            // The principal is added only when non-null; adding one that is already present leaves
            // the set unchanged.
            subject.getPrincipals().add(Krb5LoginModule.getKerberosPrincipal(module));
        }
        subject.getPrivateCredentials().addAll(privateCredentialsOf(module));
        return null;
    }
}
