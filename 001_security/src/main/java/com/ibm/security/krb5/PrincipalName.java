/*
 * Wraps one JDK principal that all getters, equals and hashCode read, and that toJdk hands to the
 * other wrappers in this package. The string constructors let the JDK parse the name, turning its
 * RealmException into this package's RealmException. setRealm swaps in a rebuilt JDK principal.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

import sun.security.krb5.Realm;

/**
 * A Kerberos principal, name[/instance]@REALM, with its name type. The JDK
 * parses it; a name without a realm takes the configuration's.
 */
public class PrincipalName {

    /**
     * Not final because setRealm replaces it; objects holding an earlier toJdk result keep the old
     * realm.
     */
    private sun.security.krb5.PrincipalName name;

    public PrincipalName(String name) throws RealmException {
        try {
            this.name = new sun.security.krb5.PrincipalName(name);
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    public PrincipalName(String name, int nameType) throws RealmException {
        try {
            this.name = new sun.security.krb5.PrincipalName(name, nameType);
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    PrincipalName(sun.security.krb5.PrincipalName name) {
        this.name = name;
    }

    sun.security.krb5.PrincipalName toJdk() {
        return name;
    }

    public String getRealmString() {
        return name.getRealmString();
    }

    public void setRealm(String realm) throws RealmException {
        try {
            // Keeps the name type and components and changes only the realm, so HTTP/h@A becomes
            // HTTP/h@B.
            name = new sun.security.krb5.PrincipalName(name.getNameType(), name.getNameStrings(), new Realm(realm));
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    public String getSalt() {
        return name.getSalt();
    }

    public int getNameType() {
        return name.getNameType();
    }

    public boolean equals(Object other) {
        // Equality and hash both defer to the JDK principal, so they stay consistent for use in
        // sets and maps.
        return other instanceof PrincipalName && name.equals(((PrincipalName) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name.toString();
    }
}
