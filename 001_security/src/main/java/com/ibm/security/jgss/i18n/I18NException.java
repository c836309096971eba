/*
 * Turns a message key plus optional arguments into text through PropertyResource and throws the
 * chosen exception type with it; the overloads without arguments pass null.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is the text of a message key.
 */
public class I18NException {

    private static String text(String key, Object[] args) {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        // Null args uses the key's text as it is; otherwise MessageFormat fills the placeholders,
        // so key "no key for {0}" with args {"h"} gives "no key for h".
        return args == null ? resource.getString(key) : resource.getFormattedString(key, args);
    }

    /**
     * None of these methods returns normally, but they are declared void, so a caller still needs
     * a return or throw after the call wherever a value or definite assignment is required.
     */
    public static void throwLoginException(String key) throws LoginException {
        throwLoginException(key, null);
    }

    public static void throwLoginException(String key, Object[] args) throws LoginException {
        throw new LoginException(text(key, args));
    }

    public static void throwFailedLoginException(String key) throws FailedLoginException {
        throwFailedLoginException(key, null);
    }

    public static void throwFailedLoginException(String key, Object[] args) throws FailedLoginException {
        throw new FailedLoginException(text(key, args));
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, text(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(text(key, null));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }
}
