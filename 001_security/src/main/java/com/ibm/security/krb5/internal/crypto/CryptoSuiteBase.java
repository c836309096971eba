/*
 * Declares the per-type constants and the encrypt, decrypt and checksum operations that a suite
 * must supply. The decrypt methods return nothing, so callers read the plain text afterwards with
 * decryptedData, and decrypt must run first. Each encrypt and decrypt comes with and without an IV
 * and a key usage, and decrypt declares KrbApErrException besides KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The contract of a Kerberos encryption type's crypto suite (RFC 3961):
 * its sizes and types, and encryption and decryption under a key usage.
 */
public abstract class CryptoSuiteBase {

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] calculateChecksum(byte[] plainText, int keyUsage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int keyUsage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int keyUsage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int keyUsage)
        throws KrbApErrException, KrbCryptoException;

    /** The plain text of the last decryption. */
    public abstract byte[] decryptedData(byte[] encrypted);
}
