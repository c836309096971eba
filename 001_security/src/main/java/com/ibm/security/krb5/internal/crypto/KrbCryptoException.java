/*
 * Makes a crypto failure with return code 0 whose message is either the given text or the text of
 * a message key from PropertyResource.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    /** @param plainText true when message is the text itself, not a message key */
    public KrbCryptoException(String message, boolean plainText) {
        super(0, plainText ? message : PropertyResource.getGeneralInstance().getString(message));
    }

    public KrbCryptoException(String key, Integer[] args) {
        // Formats the key with args through MessageFormat, so key "bad length {0}" with {8} gives
        // "bad length 8".
        super(0, PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }
}
