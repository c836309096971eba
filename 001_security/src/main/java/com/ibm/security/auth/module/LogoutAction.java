/*
 * Runs as a privileged action at logout, removing exactly the objects that
 * CommitAction.privateCredentialsOf names, so what commit adds and what logout removes stay in
 * step; run always returns TRUE.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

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
        if (Krb5LoginModule.getKerberosPrincipal(module) != null) {
            subject.getPrincipals().remove(Krb5LoginModule.getKerberosPrincipal(module));
        }
        // removeAll ignores elements that are absent from the set.
        subject.getPrivateCredentials().removeAll(CommitAction.privateCredentialsOf(module));
        return Boolean.TRUE;
    }
}
