/*
 * Resolves message keys to text through one shared instance; getFormattedString formats the key
 * itself with MessageFormat.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The texts of the messages. No message file ships with this source, so a
 * key is its own text.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        // Single quotes in a key act as MessageFormat quoting, so "can't {0}" formats as "cant
        // {0}", losing the apostrophe and the substitution.
        return MessageFormat.format(getString(key), args);
    }
}
