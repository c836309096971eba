/*
 * Converts key-table keys from javax.security.auth.kerberos form into EncryptionKey objects for a
 * given principal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Conversions between the javax.security.auth.kerberos classes and this
 * mechanism's Kerberos classes.
 */
public class Krb5Util {

    /** The keys of the principal in the key table. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // The principal is looked up by its string form; when no key matches, KeyTab returns an
        // empty array, and so does this method.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each key keeps its bytes, type and version number; the version is boxed because
            // EncryptionKey takes a nullable Integer.
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(),
                                          Integer.valueOf(keys[i].getVersionNumber()));
        }
        return result;
    }
}
