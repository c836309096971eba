/*
 * Wraps the JDK Kerberos configuration. getInstance makes a new wrapper around the JDK's
 * configuration on each call, and refresh asks the JDK to reread it. Lookups pass straight
 * through, with JDK KrbExceptions rethrown as this package's KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration, read by the JDK from the file that
 * java.security.krb5.conf names, else from the system's krb5.conf.
 */
public class Config {

    private final sun.security.krb5.Config config;

    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        try {
            return new Config(sun.security.krb5.Config.getInstance());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** Reads the configuration again. */
    public static void refresh() throws KrbException {
        try {
            sun.security.krb5.Config.refresh();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** The encryption types that the named libdefaults setting lists. */
    public int[] defaultEtype(String name) throws KrbException {
        // Returns the configured types as etype numbers; EncryptionKey takes element 0 as its
        // default.
        try {
            return config.defaultEtype(name);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** The value of the setting name in section, or null. */
    public String getDefault(String name, String section) {
        // The JDK's get takes the section first, so the two arguments are swapped here, as in
        // getDefault("default_realm", "libdefaults").
        return config.get(section, name);
    }

    public String getDefaultRealm() throws KrbException {
        try {
            return config.getDefaultRealm();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }
}
