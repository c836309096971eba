/*
 * Holds unwrapped application data; getData returns the constructor's array itself, not a copy.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * An unwrapped per-message token: the application's data.
 */
class MessageToken {

    private final byte[] data;

    MessageToken(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }
}
