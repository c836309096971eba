/*
 * Hands out new byte arrays of the requested length, each filled from one SecureRandom shared by
 * every caller.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
