/*
 * Wraps one JDK key, made from a password and salt by string-to-key, built from raw bytes, or
 * passed in; all getters read that key.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

/**
 * A Kerberos key with its encryption type and key version number.
 */
public class EncryptionKey {

    private final sun.security.krb5.EncryptionKey key;

    /** Derives the key of the given encryption type from a password (string-to-key). */
    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        try {
            key = sun.security.krb5.EncryptionKey.acquireSecretKey(password.toCharArray(), salt, etype, null);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** Derives the key of the first of the configuration's default_tkt_enctypes. */
    public EncryptionKey(String password, String salt) throws KrbException {
        // Only the first configured type is used; a KrbException from reading the configuration
        // propagates to the caller.
        this(password, salt, Config.getInstance().defaultEtype("default_tkt_enctypes")[0]);
    }

    /**
     * A null version number is accepted and passed through as is.
     */
    public EncryptionKey(byte[] keyBytes, int etype, Integer keyVersionNumber) {
        key = new sun.security.krb5.EncryptionKey(keyBytes, etype, keyVersionNumber);
    }

    EncryptionKey(sun.security.krb5.EncryptionKey key) {
        this.key = key;
    }

    public byte[] getBytes() {
        return key.getBytes();
    }

    public int getEType() {
        return key.getEType();
    }

    public Integer getKeyVersionNumber() {
        return key.getKeyVersionNumber();
    }
}
