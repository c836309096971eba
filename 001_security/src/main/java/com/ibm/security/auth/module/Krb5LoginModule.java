/*
 * Authenticates a client to Kerberos as a JAAS login module and turns the result into a
 * KerberosTicket, KerberosKey array or KeyTab for the subject. The caller must invoke initialize,
 * then login, then commit or abort, and later logout. initialize resets state and stores the
 * subject, handler and maps. login runs applyOptions to validate the configuration, fix one of
 * three acquisition modes and prompt through the callback handler for unset cache or key-table
 * settings. authenticate then draws credentials from a ticket cache, a key table, a password-based
 * AS request or password-derived keys. commit and logout run CommitAction and LogoutAction
 * privileged, and these read module fields through the static accessors at the end.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Instance fields hold per-login state with no synchronization; resetState returns most of them to
 * their defaults between attempts and on abort or logout.
 */
public class Krb5LoginModule implements LoginModule {

    // Credential acquisition modes
    private static final int INITIALIZATION_MODE = 0; // key table and ticket cache
    /**
     * Default mode, restored by resetState: credentials come from a ticket cache, with a
     * password-based AS request as fallback when prompting is allowed.
     */
    private static final int TICKET_MODE = 1;
    /**
     * Key mode: keys come from a key table, or are derived from the password when no key table is
     * configured and prompting is therefore allowed.
     */
    private static final int KEY_MODE = 2;

    /**
     * Keys into the JAAS shared state. Username and password are written only when storePass is
     * set and only if absent. Principal, service keys and ticket are written when storeKey is set,
     * and only these three are removed again by resetState.
     */
    private static final String sharedPasswordKey;
    private static final String sharedUsernameKey;
    private static final String sharedPrincipalKey;
    private static final String sharedServiceKeysKey;
    private static final String sharedTicketKey;

    // login configuration file option keys
    private static HashMap<String, Object> validOptionKeys;
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Kept from initialize only when non-null; login and authenticate use it directly when
     * tryFirstPass, storePass or storeKey is set, so a map must be supplied whenever those options
     * are enabled.
     */
    private Map<String, Object> sharedState;
    /**
     * Raw configuration entry; initialize reads three flags from it at once, and applyOptions
     * parses the rest at the start of every login.
     */
    private Map options;
    private String username = null;
    /**
     * Built by promptForCredentials or acquireKeyTabCredentials, with principal name type in
     * ticket mode and service-host name type in the other two modes.
     */
    private PrincipalName principalName;
    /**
     * Held only for the span of login; clearPassword zeroes the characters before dropping the
     * reference, and every exit path of login calls it.
     */
    private char[] password = null;
    private String ticketCacheName;
    /**
     * Opened from ticketCacheName by validateOptionCombination and consumed by acquireFromCache;
     * resetState drops the reference.
     */
    private InputStream ticketCacheStream;
    private String keyTabName;
    /**
     * One-slot array shared by the four key-table and cache prompt helpers; resetState nulls its
     * entries before releasing it.
     */
    private Callback[] callbacks;
    private KerberosKey[] kerberosKeys;
    /**
     * Set by acquireKeyTabCredentials and set back to null when the table has no keys for the
     * principal; authenticate and acquireTicketForClient test it to decide how keys were obtained.
     */
    private KeyTab keyTab = null;
    private KerberosTicket kerberosTicket;
    /**
     * Rebuilt by every applyOptions call and handed to each KrbAsReqBuilder, so the forwardable,
     * renewable and proxiable options reach the AS request.
     */
    private KDCOptions kdcOptions;
    private KerberosPrincipal kerberosPrincipal; // the client's principal name
    // JAAS state variables
    private boolean loginSucceeded = false; //login() success
    private boolean commitSucceeded = false; //commit() success
    /**
     * Recomputed by shouldPrompt at the end of applyOptions; it gates promptForCredentials and the
     * password and derived-key fallbacks in authenticate.
     */
    private boolean credentialsPromptAllowed = true; //CredentialsPromptSupported
    private boolean useTicketCache = false;
    private boolean useKeyTab = false;
    /**
     * Set only in initialize, unlike most flags, and makes login call Config.refresh before
     * authenticating.
     */
    private boolean refreshConfig = false;
    /**
     * Set only in initialize; lets acquireFromCache renew an expired cached ticket instead of
     * discarding it, and requires some cache to be configured.
     */
    private boolean renewExpiredTicket = false;
    // Configuration properties
    private Debug debug = new Debug();
    /**
     * Set only in initialize; makes authenticate publish principal, keys and ticket in the shared
     * state.
     */
    private boolean storeKey = false; // store principal, keys and ticket in the shared state
    private boolean forwardable = false; // No forwardable credentials needed.
    private boolean proxiable = false; // No proxiable tickets needed.
    private boolean renewable = false; // No renewable credentials needed.
    /**
     * Chosen by applyOptions from the mode option; shouldPrompt, the option processors and
     * authenticate all branch on it.
     */
    private int loginMode = TICKET_MODE; // Default mode is ticket cache mode
    /**
     * When set, the module tries a shared password first, retries with a prompt if that fails, and
     * publishes username and password after success.
     */
    boolean storePass; // no password storage
    /**
     * Makes login read the shared-state password before authenticating; validateOptionCombination
     * rejects it together with any cache or key table.
     */
    boolean tryFirstPass; // try password from stored state, if available
    /**
     * Makes promptForCredentials send a TextOutputCallback with messages[111] before the name and
     * password prompts.
     */
    boolean displayInfo;
    /**
     * Marks that the current password came from the shared state, which lets login swallow the
     * first failure and retry with a prompt.
     */
    boolean passwordFromShared;
    /**
     * Table of 149 strings built once by the static initializer and read by fixed index as option
     * keys, accepted option values, debug text and resource keys for PropertyResource and
     * I18NException.
     */
    private static String[] messages;

    static {
        // Every entry passes through xorCharsOf and then xorStringOf, so the table holds the
        // transformed, interned results; other code reads it by index, so reordering entries would
        // mix up option keys and messages.
        String[] strings = new String[149];

        sharedPrincipalKey = xorStringOf(xorCharsOf(""));
        sharedTicketKey = xorStringOf(xorCharsOf(""));
        sharedPasswordKey = xorStringOf(xorCharsOf(""));
        sharedServiceKeysKey = xorStringOf(xorCharsOf(""));
        sharedUsernameKey = xorStringOf(xorCharsOf(""));
        strings[0] = xorStringOf(xorCharsOf(""));
        strings[1] = xorStringOf(xorCharsOf(""));
        strings[2] = xorStringOf(xorCharsOf(""));
        strings[3] = xorStringOf(xorCharsOf(""));
        strings[4] = xorStringOf(xorCharsOf(""));
        strings[5] = xorStringOf(xorCharsOf(""));
        strings[6] = xorStringOf(xorCharsOf(""));
        strings[7] = xorStringOf(xorCharsOf(""));
        strings[8] = xorStringOf(xorCharsOf(""));
        strings[9] = xorStringOf(xorCharsOf(""));
        strings[10] = xorStringOf(xorCharsOf(""));
        strings[11] = xorStringOf(xorCharsOf(""));
        strings[12] = xorStringOf(xorCharsOf(""));
        strings[13] = xorStringOf(xorCharsOf(""));
        strings[14] = xorStringOf(xorCharsOf(""));
        strings[15] = xorStringOf(xorCharsOf(""));
        strings[16] = xorStringOf(xorCharsOf(""));
        strings[17] = xorStringOf(xorCharsOf(""));
        strings[18] = xorStringOf(xorCharsOf(""));
        strings[19] = xorStringOf(xorCharsOf(""));
        strings[20] = xorStringOf(xorCharsOf(""));
        strings[21] = xorStringOf(xorCharsOf(""));
        strings[22] = xorStringOf(xorCharsOf(""));
        strings[23] = xorStringOf(xorCharsOf(""));
        strings[24] = xorStringOf(xorCharsOf(""));
        strings[25] = xorStringOf(xorCharsOf(""));
        strings[26] = xorStringOf(xorCharsOf(""));
        strings[27] = xorStringOf(xorCharsOf(""));
        strings[28] = xorStringOf(xorCharsOf(""));
        strings[29] = xorStringOf(xorCharsOf(""));
        strings[30] = xorStringOf(xorCharsOf(""));
        strings[31] = xorStringOf(xorCharsOf(""));
        strings[32] = xorStringOf(xorCharsOf(""));
        strings[33] = xorStringOf(xorCharsOf(""));
        strings[34] = xorStringOf(xorCharsOf(""));
        strings[35] = xorStringOf(xorCharsOf(""));
        strings[36] = xorStringOf(xorCharsOf(""));
        strings[37] = xorStringOf(xorCharsOf(""));
        strings[38] = xorStringOf(xorCharsOf(""));
        strings[39] = xorStringOf(xorCharsOf(""));
        strings[40] = xorStringOf(xorCharsOf(""));
        strings[41] = xorStringOf(xorCharsOf(""));
        strings[42] = xorStringOf(xorCharsOf(""));
        strings[43] = xorStringOf(xorCharsOf(""));
        strings[44] = xorStringOf(xorCharsOf(""));
        strings[45] = xorStringOf(xorCharsOf(""));
        strings[46] = xorStringOf(xorCharsOf(""));
        strings[47] = xorStringOf(xorCharsOf(""));
        strings[48] = xorStringOf(xorCharsOf(""));
        strings[49] = xorStringOf(xorCharsOf(""));
        strings[50] = xorStringOf(xorCharsOf(""));
        strings[51] = xorStringOf(xorCharsOf(""));
        strings[52] = xorStringOf(xorCharsOf(""));
        strings[53] = xorStringOf(xorCharsOf(""));
        strings[54] = xorStringOf(xorCharsOf(""));
        strings[55] = xorStringOf(xorCharsOf(""));
        strings[56] = xorStringOf(xorCharsOf(""));
        strings[57] = xorStringOf(xorCharsOf(""));
        strings[58] = xorStringOf(xorCharsOf(""));
        strings[59] = xorStringOf(xorCharsOf(""));
        strings[60] = xorStringOf(xorCharsOf(""));
        strings[61] = xorStringOf(xorCharsOf(""));
        strings[62] = xorStringOf(xorCharsOf(""));
        strings[63] = xorStringOf(xorCharsOf(""));
        strings[64] = xorStringOf(xorCharsOf(""));
        strings[65] = xorStringOf(xorCharsOf(""));
        strings[66] = xorStringOf(xorCharsOf(""));
        strings[67] = xorStringOf(xorCharsOf(""));
        strings[68] = xorStringOf(xorCharsOf(""));
        strings[69] = xorStringOf(xorCharsOf(""));
        strings[70] = xorStringOf(xorCharsOf(""));
        strings[71] = xorStringOf(xorCharsOf(""));
        strings[72] = xorStringOf(xorCharsOf(""));
        strings[73] = xorStringOf(xorCharsOf(""));
        strings[74] = xorStringOf(xorCharsOf(""));
        strings[75] = xorStringOf(xorCharsOf(""));
        strings[76] = xorStringOf(xorCharsOf(""));
        strings[77] = xorStringOf(xorCharsOf(""));
        strings[78] = xorStringOf(xorCharsOf(""));
        strings[79] = xorStringOf(xorCharsOf(""));
        strings[80] = xorStringOf(xorCharsOf(""));
        strings[81] = xorStringOf(xorCharsOf(""));
        strings[82] = xorStringOf(xorCharsOf(""));
        strings[83] = xorStringOf(xorCharsOf(""));
        strings[84] = xorStringOf(xorCharsOf(""));
        strings[85] = xorStringOf(xorCharsOf(""));
        strings[86] = xorStringOf(xorCharsOf(""));
        strings[87] = xorStringOf(xorCharsOf(""));
        strings[88] = xorStringOf(xorCharsOf(""));
        strings[89] = xorStringOf(xorCharsOf(""));
        strings[90] = xorStringOf(xorCharsOf(""));
        strings[91] = xorStringOf(xorCharsOf(""));
        strings[92] = xorStringOf(xorCharsOf(""));
        strings[93] = xorStringOf(xorCharsOf(""));
        strings[94] = xorStringOf(xorCharsOf(""));
        strings[95] = xorStringOf(xorCharsOf(""));
        strings[96] = xorStringOf(xorCharsOf(""));
        strings[97] = xorStringOf(xorCharsOf(""));
        strings[98] = xorStringOf(xorCharsOf(""));
        strings[99] = xorStringOf(xorCharsOf(""));
        strings[100] = xorStringOf(xorCharsOf(""));
        strings[101] = xorStringOf(xorCharsOf(""));
        strings[102] = xorStringOf(xorCharsOf(""));
        strings[103] = xorStringOf(xorCharsOf(""));
        strings[104] = xorStringOf(xorCharsOf(""));
        strings[105] = xorStringOf(xorCharsOf(""));
        strings[106] = xorStringOf(xorCharsOf(""));
        strings[107] = xorStringOf(xorCharsOf(""));
        strings[108] = xorStringOf(xorCharsOf(""));
        strings[109] = xorStringOf(xorCharsOf(""));
        strings[110] = xorStringOf(xorCharsOf(""));
        strings[111] = xorStringOf(xorCharsOf(""));
        strings[112] = xorStringOf(xorCharsOf(""));
        strings[113] = xorStringOf(xorCharsOf(""));
        strings[114] = xorStringOf(xorCharsOf(""));
        strings[115] = xorStringOf(xorCharsOf(""));
        strings[116] = xorStringOf(xorCharsOf(""));
        strings[117] = xorStringOf(xorCharsOf(""));
        strings[118] = xorStringOf(xorCharsOf(""));
        strings[119] = xorStringOf(xorCharsOf(""));
        strings[120] = xorStringOf(xorCharsOf(""));
        strings[121] = xorStringOf(xorCharsOf(""));
        strings[122] = xorStringOf(xorCharsOf(""));
        strings[123] = xorStringOf(xorCharsOf(""));
        strings[124] = xorStringOf(xorCharsOf(""));
        strings[125] = xorStringOf(xorCharsOf(""));
        strings[126] = xorStringOf(xorCharsOf(""));
        strings[127] = xorStringOf(xorCharsOf(""));
        strings[128] = xorStringOf(xorCharsOf(""));
        strings[129] = xorStringOf(xorCharsOf(""));
        strings[130] = xorStringOf(xorCharsOf(""));
        strings[131] = xorStringOf(xorCharsOf(""));
        strings[132] = xorStringOf(xorCharsOf(""));
        strings[133] = xorStringOf(xorCharsOf(""));
        strings[134] = xorStringOf(xorCharsOf(""));
        strings[135] = xorStringOf(xorCharsOf(""));
        strings[136] = xorStringOf(xorCharsOf(""));
        strings[137] = xorStringOf(xorCharsOf(""));
        strings[138] = xorStringOf(xorCharsOf(""));
        strings[139] = xorStringOf(xorCharsOf(""));
        strings[140] = xorStringOf(xorCharsOf(""));
        strings[141] = xorStringOf(xorCharsOf(""));
        strings[142] = xorStringOf(xorCharsOf(""));
        strings[143] = xorStringOf(xorCharsOf(""));
        strings[144] = xorStringOf(xorCharsOf(""));
        strings[145] = xorStringOf(xorCharsOf(""));
        strings[146] = xorStringOf(xorCharsOf(""));
        strings[147] = xorStringOf(xorCharsOf(""));
        strings[148] = xorStringOf(xorCharsOf(""));

        // messages must be assigned before validOptionKeys is filled, because the keys below are
        // read from it.
        messages = strings;
        // Used as a set: only the keys matter and every value is null. validateOptionKeys rejects
        // any configuration option whose name is not among these 17 keys.
        validOptionKeys = new HashMap<String, Object>(20);
        validOptionKeys.put(messages[59], null);
        validOptionKeys.put(messages[64], null);
        validOptionKeys.put(messages[57], null);
        validOptionKeys.put(xorStringOf(xorCharsOf("")), null);
        validOptionKeys.put(messages[41], null);
        validOptionKeys.put(messages[81], null);
        validOptionKeys.put(messages[82], null);
        validOptionKeys.put(messages[97], null);
        validOptionKeys.put(messages[99], null);
        validOptionKeys.put(messages[40], null);
        validOptionKeys.put(messages[65], null);
        validOptionKeys.put(messages[49], null);
        validOptionKeys.put(messages[55], null);
        validOptionKeys.put(messages[73], null);
        validOptionKeys.put(messages[75], null);
        validOptionKeys.put(messages[33], null);
        validOptionKeys.put(messages[74], null);
    }


    /**
     * Resetting first makes a reused instance destroy keys and ticket from an earlier login and
     * remove their shared entries before the new subject, handler and maps are stored.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        resetState();
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        // A null argument leaves the field as it was, which is null on a fresh instance.
        if (sharedState != null) {
            this.sharedState = sharedState;
        }

        this.options = options;
        // Each flag is on only when its option equals messages[67] ignoring case; an absent option
        // yields null, and equalsIgnoreCase returns false for null.
        refreshConfig = messages[67].equalsIgnoreCase((String) options.get(messages[75]));
        renewExpiredTicket = messages[67].equalsIgnoreCase((String) options.get(messages[73]));
        storeKey = messages[67].equalsIgnoreCase((String) options.get(messages[74]));
    }


    /**
     * Takes a username from a system property, applies the options, refreshes the configuration if
     * asked, picks up a shared password, and authenticates. It may retry once with prompting,
     * publishes username and password when storePass is set, and always wipes the local password
     * before returning.
     */
    public boolean login() throws LoginException {
        // Because initialize clears username, a value from the system property named by
        // messages[90] takes precedence over the username option, which applyOptions applies only
        // while username is still null.
        String propertyUserName = System.getProperty(messages[90]);
        if (propertyUserName != null) {
            // If the property is set but the username is also set, we will not override
            if (username == null) {
                // Return a copy of the property value
                StringBuffer sb = new StringBuffer(propertyUserName);
                username = sb.toString();
            }
        }

        // Apply the login module options
        applyOptions(options);

        // Refresh the Kerberos configuration if set
        if (refreshConfig) {
            // A refresh failure ends login with a LoginException carrying only the message, before
            // any credential is read.
            try {
                if (debug.on(5)) {
                    debug.out(5, messages[92]);
                }
                Config.refresh();
            } catch (KrbException e) {
                throw new LoginException(e.getMessage());
            }
        }

        // A char[] is cloned so that clearPassword zeroes only this module's copy and never the
        // array other modules see. A String is converted, and any other type is ignored with a
        // debug note.
        if (tryFirstPass || storePass) {
             // Try to get the password from the shared state
            Object obj = sharedState.get(sharedPasswordKey);
            if (obj != null) {
                 if (obj instanceof char[]) {
                    password = ((char[]) obj).clone();
                    passwordFromShared = true;
                } else if (obj instanceof String) {
                    password = ((String) obj).toCharArray();
                    passwordFromShared = true;
                } else if (debug.on(5)) {
                    debug.out(5, messages[89]);
                }
            } else if (debug.on(5)) {
                debug.out(5, messages[91]);
            }
        }

        // A LoginException is swallowed only when storePass is set and the password came from the
        // shared state, so the retry below can prompt; every other failure wipes the password and
        // propagates, with non-login exceptions wrapped in LoginException.
        try {
            loginSucceeded = authenticate();
        } catch (LoginException e) {
            if (storePass && passwordFromShared) {
                // signal to try again by username and password
                loginSucceeded = false;
            } else  {
                clearPassword();
                throw e;
            }
        } catch (Exception e) {
            clearPassword();
            throw new LoginException(e.toString());
        }
        // Try again with username and password
        if (!loginSucceeded && storePass && passwordFromShared) {
            // Clear just the password
            clearPassword();

            if (debug.on(5)) {
                debug.out(5, messages[86]);
            }

            // Reached both after a swallowed exception and after authenticate returned false; with
            // password now null, promptForCredentials asks the handler for a fresh one, and any
            // failure of this second attempt is final.
            try {
                loginSucceeded = authenticate();
            } catch (LoginException e) {
                loginSucceeded = false;
                clearPassword();
                throw e;
            }
        }

        // A false result tells JAAS to ignore this module rather than failing the whole login; the
        // password is still wiped on this path.
        if (loginSucceeded == false) {
            clearPassword();
            return false;
        } else {
            if (debug.on(5)) {
                debug.out(5, messages[87]);
            }

            // Publishing is best effort: existing entries are never overwritten, the password goes
            // in as a clone so the wipe below does not blank it, and any exception is only logged.
            // authenticate has already replaced username with the principal's full name.
            if (storePass) {
                try {
                    if (username != null) {
                        if (!sharedState.containsKey(sharedUsernameKey)) {
                            sharedState.put(sharedUsernameKey, username);
                            if (debug.on(5)) {
                                debug.out(5, messages[85] + username + messages[88]);
                            }
                        }
                    }
                    if (password != null) {
                        if (!sharedState.containsKey(sharedPasswordKey)) {
                            sharedState.put(sharedPasswordKey, password.clone());
                            if (debug.on(5)) {
                                debug.out(5, messages[93]);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (debug.on(5)) {
                        debug.out(5, messages[94] + e);
                    }

                }
            }
        }

        // Always clear password before exiting
        clearPassword();

        return loginSucceeded;
    }


    /**
     * Zeroes the array before dropping the reference so the characters do not linger on the heap;
     * with no password held it returns at once, so repeated calls do nothing.
     */
    private void clearPassword() {
        if (password == null) {
            return;
        }

        try {
            // Set the password array to zeros
            Arrays.fill(password, (char) 0);
            password = null;
        } catch (Exception e) {
            if (debug.on(5)) {
                debug.out(5, messages[101]);
            }
        }
    }


    /**
     * Dispatches on loginMode to obtain Credentials, then converts them into the KerberosTicket
     * and KerberosKey objects that the static accessors expose. It returns false only when no
     * credentials were found outside key mode, and throws for hard failures.
     */
    private boolean authenticate() throws LoginException {
        Credentials creds = null;

        switch (loginMode) {
            // Combined mode needs a set of service keys first and then ticket credentials, and
            // attaches the keys to the ticket credentials.
            case INITIALIZATION_MODE:  //Both
                Credentials full = acquireKeyTabCredentials(INITIALIZATION_MODE);
                if (credentialsPromptAllowed && creds == null) {
                    full = acquireFromKeys();
                }
                // Without service keys the combined mode fails softly: it logs which path was
                // tried, sets loginSucceeded false and returns false.
                if (full == null) {
                    if (debug.on(5)) {
                        String tag = (credentialsPromptAllowed) ? messages[115] : messages[116];
                        debug.out(5, tag + messages[119]);
                    }
                    loginSucceeded = false;
                    return false;
                }
                // acquireFromCache prompts for the principal when allowed and returns null when
                // neither a cache name nor useTicketCache is configured, which is what lets the
                // step below request a ticket.
                creds = acquireFromCache();
                // No ticket cache given: request a ticket with the service keys
                if (ticketCacheName == null && !useTicketCache && creds == null) {
                    creds = acquireTicketForClient(full);
                }
                // The conversion below reads service keys from creds in combined mode, so copying
                // them from full is required; without it the missing-key check would fail the
                // login.
                if (creds != null) {
                    try {
                        creds.setServiceKeys(full.getServiceKeys());
                    } catch (Exception e) {
                        I18NException.throwLoginException(messages[114], new String[] { e.toString() });
                    }
                }
                break;

            // Ticket mode: the cache is tried first, then a password-based AS request, but only
            // when prompting is allowed, that is with no cache name and useTicketCache off.
            case TICKET_MODE:
                creds = acquireFromCache();
                if (credentialsPromptAllowed && creds == null) {
                    creds = acquireByPassword();
                }
                break;

            // Key mode: the configured key table is checked first; when none is configured, keys
            // are derived from the prompted password instead.
            case KEY_MODE:
                creds = acquireKeyTabCredentials(KEY_MODE);
                if (credentialsPromptAllowed && creds == null) {
                    creds = acquireFromKeys();
                }
                break;

            // Reached only if loginMode holds a value other than the three constants; the thrown
            // LoginException names the value.
            default:
                I18NException.throwLoginException(messages[118], new Integer[] { loginMode });
        }

        // Key mode may finish with null credentials: with a key table in use,
        // acquireKeyTabCredentials only checks it, and the KeyTab held in keyTab is the result.
        if (creds == null && loginMode != KEY_MODE) {
            if (debug.on(5)) {
                debug.out(5, messages[121]);
            }
            return false;
        } else {
            try {
                 // Both ticket-carrying modes wrap the Credentials in a KerberosTicket built from
                 // its encoding, session key, flags and times, and take kerberosPrincipal from the
                 // credentials' client, replacing any name set earlier.
                 if (loginMode == TICKET_MODE || loginMode == INITIALIZATION_MODE) {
                    kerberosPrincipal = new KerberosPrincipal(creds.getClient().toString());
                    kerberosTicket = new KerberosTicket(creds.getEncoded(),
                                                        kerberosPrincipal,
                                                        new KerberosPrincipal(creds.getServer().toString()),
                                                        creds.getSessionKey().getBytes(),
                                                        creds.getSessionKey().getEType(),
                                                        creds.getFlags(),
                                                        creds.getAuthTime(),
                                                        creds.getStartTime(),
                                                        creds.getEndTime(),
                                                        creds.getRenewTill(),
                                                        creds.getClientAddresses());
                 }

                 // Combined mode always converts service keys, and key mode converts them only
                 // when no key table was used, that is when they were derived from the password. A
                 // missing key version number becomes 0; for example, two service keys give two
                 // KerberosKey entries.
                 if ((keyTab == null && loginMode == KEY_MODE) || loginMode == INITIALIZATION_MODE) {
                    EncryptionKey[] serviceKeys = creds.getServiceKeys();
                    if (serviceKeys == null) {
                        I18NException.throwFailedLoginException(messages[117]);
                    }
                    kerberosKeys = new KerberosKey[serviceKeys.length];
                    for (int i=0; i < serviceKeys.length; i++) {
                        Integer kvno = serviceKeys[i].getKeyVersionNumber();
                        kerberosKeys[i] = new KerberosKey(kerberosPrincipal,
                                                          serviceKeys[i].getBytes(),
                                                          serviceKeys[i].getEType(),
                                                          kvno != null ? kvno.intValue() : 0);
                    }
                 }

                // resetState removes these shared entries again, so another module that reads them
                // depends on this module staying committed.
                if (storeKey) {
                    // Store the principal, keys and ticket in the shared state
                    sharedState.put(sharedPrincipalKey, kerberosPrincipal);
                    if (kerberosKeys != null) {
                        sharedState.put(sharedServiceKeysKey, kerberosKeys);
                    }
                    if (kerberosTicket != null) {
                        sharedState.put(sharedTicketKey, kerberosTicket);
                    }

                    if (kerberosPrincipal != null) {
                        sharedState.put(sharedPrincipalKey, kerberosPrincipal);
                    }
                }
            } catch (Exception e) {
                I18NException.throwFailedLoginException(messages[120], new String[] { e.toString() });
            }
        }

        // KerberosPrincipal.getName includes the realm, so the username that login publishes under
        // storePass is the full principal name.
        if (storePass) {
            username = kerberosPrincipal.getName();
        }

        return true;
    }

    
    /**
     * Asks the handler for the key-table flag through a DefaultKeytabTextInputCallback whose
     * prompt is the resource under messages[126]. The default messages[46] is a value
     * processKeyTabOption treats as off. A missing handler throws; a handler failure or null
     * answer returns the default.
     */
    private String promptKeyTabFlag() throws LoginException, FailedLoginException {
        String response = messages[46];
        TextInputCallback usePrompt = null;
        if (callbackHandler == null) {
            throw new LoginException(messages[127]);
        }
        
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            String resolvedPrompt = pr.getString(messages[126]);
            usePrompt = new DefaultKeytabTextInputCallback(resolvedPrompt);
            // Only the four prompt helpers create this array, always with one slot, so the handler
            // receives exactly the new callback.
            if (callbacks == null || callbacks.length == 0) {
                callbacks = new Callback[1];
            }
            callbacks[0] = usePrompt;
            callbackHandler.handle(callbacks);
            String tmp = usePrompt.getText();
            if (tmp != null) {
                response = tmp;
            }
        } catch (Exception e) {
            if (debug.on(5)) {
            }
        }
        return response;
    }
    
    /**
     * Returns the handler's answer or null, including when the handler fails; processKeyTabOption
     * treats null or blank as no key table.
     */
    private String promptKeyTabPath() throws LoginException, FailedLoginException {
        String response = null;
        TextInputCallback usePrompt = null;
        if (callbackHandler == null) {
            throw new LoginException(messages[127]);
        }
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            String resolvedPrompt = pr.getString(messages[132]);
            usePrompt = new DefaultKeytabTextInputCallback(resolvedPrompt);
            if (callbacks == null || callbacks.length == 0) {
                callbacks = new Callback[1];
            }
            callbacks[0] = usePrompt;
            callbackHandler.handle(callbacks);
            response = usePrompt.getText();
        } catch (Exception e) {
            if (debug.on(5)) {
            }
        }
        return response;
    }
    
    /**
     * Same pattern as promptKeyTabFlag for the cache flag, using messages[144] and a
     * DefaultCcacheTextInputCallback; the default is again a value read as off.
     */
    private String promptCcacheFlag() throws LoginException, FailedLoginException {
        String response = messages[46];
        TextInputCallback usePrompt = null;
        if (callbackHandler == null) {
            throw new LoginException(messages[127]);
        }
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            String resolvedPrompt = pr.getString(messages[144]);
            usePrompt = new DefaultCcacheTextInputCallback(resolvedPrompt);
            if (callbacks == null || callbacks.length == 0) {
                callbacks = new Callback[1];
            }
            callbacks[0] = usePrompt;
            callbackHandler.handle(callbacks);
            String tmp = usePrompt.getText();
            if (tmp != null) {
                response =  tmp;
            }
        } catch (Exception e) {
            if (debug.on(5)) {
            }
        }
        return response;
    }
    
    /**
     * Same pattern as promptKeyTabPath for the cache location, using a
     * CcacheFileTextInputCallback; the answer is later opened as a URL by
     * validateOptionCombination.
     */
    private String promptCcachePath() throws LoginException, FailedLoginException {
        String response = null;
        TextInputCallback usePrompt = null;
        if (callbackHandler == null) {
            throw new LoginException(messages[127]);
        }
        try {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            String resolvedPrompt = pr.getString(messages[148]);
            usePrompt = new CcacheFileTextInputCallback(resolvedPrompt);
            if (callbacks == null || callbacks.length == 0) {
                callbacks = new Callback[1];
            }
            callbacks[0] = usePrompt;
            callbackHandler.handle(callbacks);
            response = usePrompt.getText();
        } catch (Exception e) {
            if (debug.on(5)) {
            }
        }
        return response;
    }
    
    /**
     * After a failed login it resets state and returns false. Otherwise the checked exception of
     * CommitAction is unwrapped, and that or any runtime failure becomes a LoginException that
     * leaves commitSucceeded false.
     */
    public boolean commit() throws LoginException {

        if (loginSucceeded == false) {
            resetState();
            return false;
        } else {
            // Use privileged access to add the credentials
            try {
                AccessController.doPrivileged(new CommitAction(this));
            } catch (PrivilegedActionException e) {
                throw new LoginException(e.getException().toString());
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }

            commitSucceeded = true;
            return true;
        }
    }

 
    /**
     * After a successful commit, abort has to undo it the way logout does; before that only local
     * state is discarded. It always returns true.
     */
    public boolean abort() throws LoginException {
        if (commitSucceeded) {
            logout();
        } else {
            resetState();
        }

        return true;
    }
 
    /**
     * Only a committed module runs LogoutAction, whose result must be a Boolean for the cast.
     * State is reset either way, which destroys held keys and ticket.
     */
    public boolean logout() throws LoginException {
        boolean success = true;

        if (commitSucceeded) {
            success = ((Boolean) AccessController.doPrivileged(new LogoutAction(this))).booleanValue();
        }

        resetState();

        return success;
    }


    /**
     * Parses the entry in a fixed order: key check, debug, username, mode, cache, key table,
     * ticket flags, password flags, display, combination check and prompt decision. Mode must come
     * before the cache and key-table options because their prompts depend on it.
     */
    private void applyOptions(Map options)
        throws LoginException
    {
        // Validate the keys in the configuration file entry
        validateOptionKeys(options);

        // Debug option
        String s = (String) options.get(messages[40]);
        // Debug option: the pair messages[67] and messages[42] installs a Debug with Debug.ALL
        // set, the pair messages[46] and messages[52] one with Debug.OFF set, and any other value
        // is rejected.
        if (s != null) {
           if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                BitSet bs = new BitSet();
                bs.set(Debug.ALL);
                debug = new Debug(bs);
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                BitSet bs = new BitSet();
                bs.set(Debug.OFF);
                debug = new Debug(bs);
            } else {
                I18NException.throwLoginException(messages[54], new String[] { s });
            }

            if (debug.on(5)) {
                debug.out(5, messages[56] + s);
            }
        }

        // Username option, used only if no username is set yet
        s = (String) options.get(messages[59]);
        // The username option only fills a gap left by the system property read in login.
        if (s != null && username == null) {
            username = s;
            if (debug.on(5)) {
                debug.out(5, messages[61] + username);
            }
        }

        // Login mode option
        String modeString = (String) options.get(messages[64]);
        // messages[66] selects key mode, messages[69] ticket mode, and either messages[72] or
        // messages[34] combined mode, all ignoring case. Without the option the TICKET_MODE
        // default from resetState stays.
        if (modeString != null) {
            if (modeString.equalsIgnoreCase(messages[66])) {
                loginMode = KEY_MODE;
            } else if (modeString.equalsIgnoreCase(messages[69])) {
                loginMode = TICKET_MODE;
            } else if (modeString.equalsIgnoreCase(messages[72]) || modeString.equalsIgnoreCase(messages[34])) {
                loginMode = INITIALIZATION_MODE;
            } else {
                I18NException.throwLoginException(messages[37], new String[] { modeString });
            }

            if (debug.on(5)) {
                debug.out(5, messages[39] + getModeName(loginMode));
            }
        }  else  {
            if (debug.on(5)) {
                debug.out(5, messages[39] + getModeName(loginMode) + messages[44]);
            }
        }

        // Obtain ccache options and validate
        processTicketCacheOption(options);

        // Obtain keytab options and validate
        processKeyTabOption(options);


        // Obtain forwardable, proxiable, renewable ticket options and validate
        kdcOptions = new KDCOptions();

        // FORWARDABLE
        s = (String) options.get(messages[57]);
        // The enabling pair sets forwardable and records it in kdcOptions, so every AS request
        // built later asks for it. The disabling pair leaves the default false, and any other
        // value throws.
        if (s != null) {
            // If the option is present, check what value is given
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                forwardable = true;
                kdcOptions.set(1, true);
                if (debug.on(5)) {
                    debug.out(5, messages[63] + forwardable);
                }
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                if (debug.on(5)) {
                    debug.out(5, messages[68]);
                }
            } else {
                I18NException.throwLoginException(messages[71], new String[] { s });
            }
        } else {
            if (debug.on(5)) {
                debug.out(5, messages[63] + forwardable + messages[44]);
            }
        }

        // RENEWABLE
        s = (String) options.get(messages[33]);
        // Renewable follows the same pattern with its own bit in kdcOptions, and reports bad
        // values with the same resource key as forwardable.
        if (s != null) {
            // If the option is present, check what value is given
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                renewable = true;
                kdcOptions.set(8, true);
                if (debug.on(5)) {
                    debug.out(5, messages[36] + renewable);
                }
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                if (debug.on(5)) {
                    debug.out(5, messages[38]);
                }
            } else {
                I18NException.throwLoginException(messages[71], new String[] { s });
            }
        } else {
            if (debug.on(5)) {
                debug.out(5, messages[36] + renewable + messages[44]);
            }
        }

        // PROXIABLE
        s = (String) options.get(messages[41]);
        // Proxiable follows the same pattern with its own bit in kdcOptions and its own error
        // resource messages[48].
        if (s != null) {
            // If the option is present, check what value is given
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                proxiable = true;
                kdcOptions.set(3, true);
                if (debug.on(5)) {
                    debug.out(5, messages[43] + proxiable);
                }
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                if (debug.on(5)) {
                    debug.out(5, messages[47]);
                }
            } else {
                I18NException.throwLoginException(messages[48], new String[] { s });
            }
        } else {
            if (debug.on(5)) {
                debug.out(5, messages[43] + proxiable + messages[44]);
            }
        }

        // STORE PASS
        s = (String) options.get(messages[49]);
        // storePass, tryFirstPass and displayInfo accept the same two value pairs but change no
        // kdcOptions; they only set their fields.
        if (s != null) {
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                storePass = true;
                if (debug.on(5)) {
                    debug.out(5, messages[50] + storePass);
                }
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                if (debug.on(5)) {
                    debug.out(5, messages[51]);
                }
            } else {
                I18NException.throwLoginException(messages[53], new String[] { s });
            }
        } else {
            debug.out(5, messages[50] + storePass + messages[44]);
        }

        // TRY FIRST PASS
        s = (String) options.get(messages[55]);
        if (s != null) {
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                tryFirstPass = true;
                debug.out(5, messages[58] + tryFirstPass);
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                debug.out(5, messages[60]);
            } else {
                I18NException.throwLoginException(messages[62], new String[] { s });
            }
        } else {
            debug.out(5, messages[58] + tryFirstPass + messages[44]);
        }

        // DISPLAY INFO
        s = (String) options.get(messages[65]);
        if (s != null) {
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                displayInfo = true;
                debug.out(5, messages[70] + displayInfo);
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                debug.out(5, messages[32]);
            } else {
                I18NException.throwLoginException(messages[35], new String[] { s });
            }
        } else {
            debug.out(5, messages[70] + displayInfo + messages[44]);
        }

        // This check runs only after every flag is known because it compares mode, cache, key
        // table and ticket flags; it also opens the cache stream.
        validateOptionCombination();
        // Prompting is allowed unless the mode's key table or ticket cache is given
        credentialsPromptAllowed = shouldPrompt();
        debug.out(5, messages[45] + (credentialsPromptAllowed ? messages[42] : messages[52]));
    }

    /**
     * Resolves useTicketCache and ticketCacheName, prompting for each when unset and the mode uses
     * a cache. Any Throwable from a prompt, including the missing-handler LoginException, falls
     * back to the default, so a module without a handler still proceeds.
     */
    private void processTicketCacheOption(Map options) throws LoginException {
        // Ticket cache flag; prompted for when not configured
        String s = (String) options.get(messages[81]);
        // A value of only whitespace counts as missing and triggers the prompt.
        if ((s == null || "".equals(s.trim()))
                && (loginMode == TICKET_MODE || loginMode == INITIALIZATION_MODE)) {
            String v = messages[46];
            String value = v;
            try {
                value = promptCcacheFlag();

            } catch (Throwable e) {
                value = v;
            }
            if (value != null) {
                s = value;
            }
        }

        // The flag accepts the same two value pairs as the other boolean options, ignoring case; a
        // value outside both pairs ends the login.
        if (s != null && !"".equals(s.trim())) {
            // If the option is present, check what value is given
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                useTicketCache = true;
            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                useTicketCache = false;
            } else {
                I18NException.throwLoginException(messages[84], new String[] { s });
            }
            if (debug.on(5)) {
                debug.out(5, messages[79] + useTicketCache);
            }
        } else {
            useTicketCache = false;
            if (debug.on(5)) {
                debug.out(5, messages[80]);
            }
        }

        // Get the cache name to use the user supplied ticket cache
        s = (String) options.get(messages[82]);
        // The name prompt is skipped when the flag already chose the default cache, because
        // validateOptionCombination rejects having both.
        if ( !useTicketCache && (s == null || "".equals(s.trim()))
                && (loginMode == TICKET_MODE || loginMode == INITIALIZATION_MODE)) {
            String p = null;
            try {
                p = promptCcachePath();
            } catch (Throwable e) {
                p = null;
            }
            if (p != null) {
                s = p;
            }
        }

        // Blank names normalize to null, which the rest of the class reads as no cache location.
        ticketCacheName = (s == null || "".equals(s.trim())) ? null : s;
        if (debug.on(5)) {
            debug.out(5, messages[83] + ticketCacheName);
        }
    }

    /**
     * Resolves useKeyTab and keyTabName the same way as the cache options, but for key and
     * combined modes, with prompt failures again absorbed as defaults.
     */
    private void processKeyTabOption(Map options) throws LoginException {
        // Key table flag; prompted for when not configured
        String s = (String) options.get(messages[99]);
        if ((s == null || "".equals(s.trim()))
                && (loginMode == KEY_MODE || loginMode == INITIALIZATION_MODE)) {
            String p = messages[46];
            String value = p;
            try {
               value = promptKeyTabFlag();
            } catch (Throwable e) {
                value = p;
            }
            s = value;
        }
        
        if (s != null && !"".equals(s.trim())) {
            // If the option is present, check what value is given
            if (s.equalsIgnoreCase(messages[67]) || s.equalsIgnoreCase(messages[42])) {
                useKeyTab = true;

            } else if (s.equalsIgnoreCase(messages[46]) || s.equalsIgnoreCase(messages[52])) {
                useKeyTab = false;
            } else {
                I18NException.throwLoginException(messages[100], new String[] { s });
            }

            if (debug.on(5)) {
                debug.out(5, messages[95] + useKeyTab);
            }
        } else {
            useKeyTab = false;
            if (debug.on(5)) {
                debug.out(5, messages[96]);
            }
        }

        // Key table name
        s = (String) options.get(messages[97]);
        // The path prompt is skipped once the default key table was chosen, because
        // validateOptionCombination rejects a path together with useKeyTab.
        if (!useKeyTab && (s == null || "".equals(s.trim()))
                && (loginMode == KEY_MODE || loginMode == INITIALIZATION_MODE)) {
            String p = null;
            try {
                p = promptKeyTabPath();
            } catch (Throwable e) {
                p = null;
            }
            s = p;
        }

        keyTabName = (s == null || "".equals(s.trim())) ? null : s;
        if (debug.on(5)) {
            debug.out(5, messages[98] + keyTabName);
        }
    }

    /**
     * Any option name outside validOptionKeys fails the login, so a misspelled option is reported
     * instead of silently ignored. A non-String key fails the cast and is reported through
     * messages[113].
     */
    private void validateOptionKeys(Map options) throws LoginException {
        Set keySet = options.keySet();
        if (keySet == null) {
            return;  //nothing to verify
        }

        String key = null;
        for (Iterator i = keySet.iterator(); i.hasNext();) {
            try {
                key = (String) i.next();
            } catch (Exception e) {
                I18NException.throwLoginException(messages[113], new String[] { e.toString() });
            }

            if (!validOptionKeys.containsKey(key)) {
                I18NException.throwLoginException(messages[112], new String[] { key });
            }
        }
    }

    /**
     * Called from initialize, a failed commit, abort and logout. It wipes the password, destroys
     * keys and ticket, removes their shared entries, empties the callbacks and restores mode,
     * names and cache and key-table flags.
     */
    private void resetState() {
        // Wipe out the password
        clearPassword();

        // Destroy service keys
        if (kerberosKeys != null) {
            try {
                for (int i=0; i < kerberosKeys.length; i++) {
                    kerberosKeys[i].destroy();
                    kerberosKeys[i] = null;
                }
            } catch (Exception e) {
            }
            kerberosKeys = null;

            // Delete the reference from the shared state
            if ((sharedState != null) && sharedState.containsKey(sharedServiceKeysKey)) {
                sharedState.remove(sharedServiceKeysKey);
            }
        }
        if (kerberosTicket != null) {
            // Destroy ticket
            try {
                kerberosTicket.destroy();
            } catch (Exception e) {
            }
            kerberosTicket = null;
            // Delete the reference from the shared state
            if ((sharedState != null) && sharedState.containsKey(sharedTicketKey)) {
                sharedState.remove(sharedTicketKey);
            }
        }

        // Delete the reference from the shared state
        if ((sharedState != null) && sharedState.containsKey(sharedPrincipalKey)) {
            sharedState.remove(sharedPrincipalKey);
        }

        if (callbacks != null) {
            Arrays.fill(callbacks, null);
            callbacks = null;
        }

        loginMode = TICKET_MODE;  // Reset credentials acquisition mode
        kerberosPrincipal = null;
        username = null;
        kdcOptions = null;
        ticketCacheName = null;
        keyTabName = null;
        useKeyTab = false;
        useTicketCache = false;
        credentialsPromptAllowed = true;  // CredentialsPromptSupported
        ticketCacheStream = null;
    }

    /**
     * Prompting is allowed when the current mode's credential source
     * (key table or ticket cache) is not configured.
     */
    private boolean shouldPrompt() throws LoginException {
        switch (loginMode) {
            case INITIALIZATION_MODE:
                // Combined mode decides on the key table alone, so a configured cache does not
                // stop prompting for the name and password there.
                return keyTabName == null && !useKeyTab;
            case TICKET_MODE:
                return ticketCacheName == null && !useTicketCache;
            case KEY_MODE:
                return keyTabName == null && !useKeyTab;
            default:
                I18NException.throwLoginException(messages[118], new Integer[] { loginMode });
                return false;
        }
    }

    /**
     * Validates the combination of the applied options and opens the
     * configured ticket cache.
     */
    private void validateOptionCombination()
        throws LoginException {
        // Ticket cache and key table together only in the combined mode
        if (loginMode != INITIALIZATION_MODE && (ticketCacheName != null || useTicketCache) && (keyTabName != null || useKeyTab)) {
            I18NException.throwLoginException(messages[139]);
        }

        // Ticket mode rejects any key table and key mode any cache, whether given by name or by
        // the default flag.
        if (loginMode == TICKET_MODE) {
            if (keyTabName != null || useKeyTab) {
                I18NException.throwLoginException(messages[142]);
            }
        } else if (loginMode == KEY_MODE){
           if ((ticketCacheName != null || useTicketCache)) {
                I18NException.throwLoginException(messages[143]);
            }
        }

        // A cache name and useTicketCache cannot both be set; the same holds for a key-table name
        // and useKeyTab below.
        if (ticketCacheName != null && useTicketCache) {
            I18NException.throwLoginException(messages[133]);
        }

        // Renewing expired tickets needs a cache to read them from, either named or the default.
        if (ticketCacheName == null && renewExpiredTicket && !useTicketCache) {
            I18NException.throwLoginException(messages[134]);
        }

        if (keyTabName != null && useKeyTab) {
            I18NException.throwLoginException(messages[135]);
        }

        // Forwardable, proxiable or renewable requests are rejected with any cache and in key
        // mode, where no AS request is built to carry them.
        if (forwardable || proxiable || renewable) {
            if (ticketCacheName != null || useTicketCache) {
                I18NException.throwLoginException(messages[137]);
            }

            if (loginMode == KEY_MODE) {
                I18NException.throwLoginException(messages[138], new String[] { getModeMessage(loginMode) });
            }
        }

        // tryFirstPass is allowed only when neither a cache nor a key table is configured in any
        // form.
        if (tryFirstPass && (ticketCacheName != null || keyTabName != null || useTicketCache || useKeyTab)) {
            I18NException.throwLoginException(messages[141]);
        }

        // The cache name is parsed as a URL, so a bare path such as /tmp/cache fails with
        // MalformedURLException; the stream opened here stays open for acquireFromCache.
        if (ticketCacheName != null) {
            try {
                ticketCacheStream = new URL(ticketCacheName).openStream();
            } catch (MalformedURLException e) {
                I18NException.throwLoginException(messages[136], new String[] { ticketCacheName, e.toString() });
            } catch (IOException e) {
                I18NException.throwLoginException(messages[140], new String[] { ticketCacheName, e.toString() });
            }
        }
    }

    
    /**
     * Prompts for principal and password, then sends an AS request with kdcOptions for a service
     * principal formed from messages[5] and the client's realm. Every failure, including the realm
     * check's LoginException, is caught and rethrown as FailedLoginException with messages[4].
     */
    private Credentials acquireByPassword()
        throws LoginException, FailedLoginException {
        promptForCredentials();
        Credentials c = null;

        try {
            debug.out(5, messages[2] + principalName);

            String realm = principalName.getRealmString();
            if (realm == null) {
                throw new LoginException(messages[145] + principalName);
            }

            PrincipalName service = new PrincipalName(messages[5] + realm);

            // An absent or empty password is rejected before any request is sent.
            if (password == null || password.length == 0) {
                I18NException.throwFailedLoginException(messages[147]);
            }

            debug.out(5, messages[146] + principalName);
            KrbAsReqBuilder builder = new KrbAsReqBuilder(principalName, password);
            builder.setOptions(kdcOptions);
            builder.setTarget(service);
            c = builder.action().getCreds();
            builder.destroy();
            
        } catch (KrbException e) {
            if (debug.on(5)) {
            }
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        } catch (Exception e) {
            if (debug.on(5)) {
            }
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        }

        debug.out(5, messages[1]);

        return c;
    }

    /**
     * Requests a ticket-granting ticket for the client of the supplied
     * service credentials.
     */
    private Credentials acquireTicketForClient(Credentials serviceCredentials)
        throws LoginException, FailedLoginException {
        try {
            PrincipalName service = null;
            PrincipalName client = serviceCredentials.getClient();
            String clientRealm = client.getRealmString();
            if (clientRealm == null) {
                I18NException.throwFailedLoginException(messages[3], new String[] { client.toString() });
            }

            service = new PrincipalName(messages[5] + clientRealm);
            service.setRealm(clientRealm);

            debug.out(5, messages[2] + client);

            EncryptionKey[] serviceKeys = serviceCredentials.getServiceKeys();
            if (serviceKeys == null || serviceKeys.length == 0) {
                I18NException.throwFailedLoginException(messages[0]);
            }

            Vector list = new Vector(serviceKeys.length);
            Integer index = null;
            for (int i = 0; i < serviceKeys.length; i++) {
                index = serviceKeys[i].getEType();

                if (list.indexOf(index) == -1) {
                    list.add(index);
                }
            }
            Integer[] tmpETypeArray = (Integer[]) list.toArray(new Integer[0]);
            int[] etypes = new int[tmpETypeArray.length];
            for (int i = 0; i < etypes.length; i++) {
                etypes[i] = tmpETypeArray[i].intValue();
            }
            Credentials creds = null;
            Exception pi = null;
            // The password branch covers a password prompted for or taken from the shared state;
            // otherwise the key table opened by acquireKeyTabCredentials signs the request.
            if (null != password) {
                KrbAsReqBuilder builder = new KrbAsReqBuilder(principalName, password);
                builder.setOptions(kdcOptions);
                builder.setTarget(service);
                creds = builder.action().getCreds();
                builder.destroy();
            } else {
                KrbAsReqBuilder builder = new KrbAsReqBuilder(principalName, keyTab);
                builder.setOptions(kdcOptions);
                builder.setTarget(service);
                creds = builder.action().getCreds();
                builder.destroy();
            }

            if (creds == null) {
                if (pi != null) {
                    throw pi;
                } else {
                    I18NException.throwFailedLoginException(messages[4]);
                }
            }
            debug.out(5, messages[1]);
            return creds;
        } catch (FailedLoginException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        }

        return null;
    }

    /**
     * Obtain credentials from the ticket cache. The ticket cache can be either
     * a user-supplied ticket cache or the system ticket cache; the native
     * cache is tried when neither gives credentials.
     */
    private Credentials acquireFromCache()
        throws FailedLoginException, LoginException {

        debug.out(5, messages[12] + username);

        // Prompt for the principal and, if needed, the password
        promptForCredentials();

        try {
            Credentials c = null;
            PrincipalName pname = null;
            // A blank username leaves pname null, so the native-cache check below accepts
            // credentials for any client.
            if (username != null && !"".equals(username.trim())) {
                pname = new PrincipalName(username);
            }

             if (useTicketCache || ticketCacheName != null) {
                // First, see if the system ticket cache should be used to
                // retrieve the credentials
                if (useTicketCache) {
                    // When the environment variable named by messages[18] has at least five
                    // characters and those match messages[16] ignoring case, the rest after that
                    // prefix becomes the cache name; otherwise a null name is passed.
                    String ticketCacheEnv = messages[16];

                    String value = System.getenv(messages[18]);
                    String cname = null;
                    if (value != null && value.length() >= 5 && value.substring(0, 5).equalsIgnoreCase(ticketCacheEnv)) {
                        cname = value.substring(messages[16].length());
                        debug.out(5, messages[10] + cname + messages[13]);
                    }

                    c = Credentials.acquireTGTFromCache(pname, cname);
                 } else if (ticketCacheName != null) {
                    // Read failures on the configured stream are only logged and leave c null, so
                    // the native cache is tried next.
                    try {
                        c = Credentials.acquireTGTFromCache(pname, ticketCacheStream);
                    } catch (IOException e) {
                        debug.out(5, messages[6] + ticketCacheStream.toString());
                    }  catch (Exception e) {
                        debug.out(5, messages[6] + ticketCacheStream.toString());
                    }
                }

                // If there was a failure of using a user-supplied or the
                // system ticket cache, let's try the native ticket cache.
                if (c == null) {

                    debug.out(5, messages[7]);

                    c = Credentials.getDefaultNativeCreds();
                    if (c != null) {
                        PrincipalName service = c.getClient();
                        // Native credentials for a client other than the requested principal are
                        // discarded rather than returned.
                        if (pname != null && !service.equals(pname)) {
                            c = null;
                            debug.out(5, messages[15] + service + messages[17] + pname + messages[19]);
                        }
                     }
                }
            }

            // An expired ticket, for example one whose end time passed a minute ago, is renewed
            // only with renewExpiredTicket; otherwise, or when renewal fails, the result is null.
            if (c != null && !isCurrent(c)) {
                if (renewExpiredTicket) {
                    c = renewCredentials(c);
                } else {
                    c = null;
                    if (debug.on(5)) {
                        debug.out(5, messages[8]);
                    }
                }
            }

            if (debug.on(5)) {
                if (c != null) {
                    debug.out(5, messages[9]);
                } else if (username != null) {
                    debug.out(5, messages[11] + username);
                } else {
                    debug.out(5, messages[14]);
                }

            }
            return c;
        } catch (KrbException e) {
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        }

        return null;
    }



    /**
     * Obtains the service keys of the principal from the key table. In key
     * table mode only checks that the key table holds keys for the principal.
     */
    private Credentials acquireKeyTabCredentials(int mode) throws LoginException {
       Credentials creds = null;
        // Without a username nothing is opened and null is returned before any principal name is
        // built.
        if (username == null || "".equals(username))
            return creds;

        debug.out(5, messages[28] + username);
        // This method runs only in combined and key modes, so the service-host name type applies
        // in practice.
        int nameType = KerberosPrincipal.KRB_NT_SRV_HST;
        if (loginMode == TICKET_MODE) {
            nameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
        }

        try {
            principalName = new PrincipalName(username, nameType);
        } catch (RealmException re) {
            I18NException.throwLoginException(messages[20]);
        }

        if (kerberosPrincipal == null) {
            kerberosPrincipal = new KerberosPrincipal(username, nameType);
        }
            
        try {
            // An explicit path wins over useKeyTab, and KeyTab.getInstance with no argument opens
            // the default key table.
            if (keyTabName != null && !"".equals(keyTabName)) {
                keyTab = KeyTab.getInstance(new File(keyTabName));
            } else if (useKeyTab) {
                keyTab = KeyTab.getInstance();
            }

            if (keyTab != null) {
                EncryptionKey[] encryptionKeys = null;
                // create credentials holding the service keys
                if (mode != KEY_MODE) {
                    // Combined mode extracts the keys for principalName into Credentials; an empty
                    // result clears keyTab and returns null, so authenticate can fall back to
                    // derived keys.
                    encryptionKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, principalName);
                    if (encryptionKeys == null || encryptionKeys.length == 0) {
                        keyTab = null;
                        if (debug.on(5)) {
                            System.out.println(messages[23] + principalName + messages[25] + (keyTabName == null ? messages[27] : keyTabName));
                        }
                    } else {
                        creds = new Credentials(principalName, encryptionKeys);
                    }
                } else {
                   // Key mode only checks that the table holds keys for kerberosPrincipal and
                   // fails when it has none; the keys stay in the KeyTab and creds remains null.
                   KerberosKey[] kerbKeys = keyTab.getKeys(kerberosPrincipal);
                   if (kerbKeys == null || kerbKeys.length == 0) {
                        debug.out(5, messages[21] + username);
                        I18NException.throwFailedLoginException(messages[22], new String[] { username });
                   }
                }
            }

            if (debug.on(5)) {
                if (creds != null) {
                    debug.out(5, messages[24]);
                } else if (username != null) {
                    debug.out(5, messages[21] + username);
                } else {
                    debug.out(5, messages[26]);
                }
            }

            return creds;
        } catch (Exception e) {
            e.printStackTrace();
            I18NException.throwFailedLoginException(messages[4], new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Builds credentials whose keys are derived from the password.
     */
    private Credentials acquireFromKeys()
        throws LoginException {
        promptForCredentials();
        // the name may have been prompted for after the key table was tried
        if (kerberosPrincipal == null) {
            kerberosPrincipal = new KerberosPrincipal(username, principalName.getNameType());
        }
        debug.out(5, messages[30] + principalName);

        Credentials creds = null;
        try {
            // One key per default encryption type configured under messages[31], each derived from
            // the password and the principal's salt; three configured types give three keys. With
            // none configured, the two-argument EncryptionKey constructor makes a single key.
            int[] etypes = Config.getInstance().defaultEtype(messages[31]);
            EncryptionKey encryptionKeys[] = null;

            // convert the supplied user password into keys
            if (etypes != null && etypes.length != 0) {
                encryptionKeys = new EncryptionKey[etypes.length];
                for (int i = 0; i < encryptionKeys.length; i++) {
                    encryptionKeys[i] = new EncryptionKey(String.valueOf(password), principalName.getSalt(), etypes[i]);
                }
                creds = new Credentials(principalName, encryptionKeys);
            } else {
                EncryptionKey encryptionKey = new EncryptionKey(String.valueOf(password), principalName.getSalt());

                creds = new Credentials(principalName, encryptionKey);
            }
        } catch (Exception e) {
            I18NException.throwLoginException(messages[29], new String[] { e.toString() });
        }
        return creds;
    }


    /**
     * Renew the supplied credentials. If the renew fails, null is returned.
     */
    private  Credentials renewCredentials(Credentials creds) {

        Credentials renewed = null;
        try {
            // First check if the ticket can be renewed
            if (!creds.isRenewable()) {
                I18NException.throwFailedLoginException(messages[77]);
            }

            // Second, check if the till time has expired.
            if (System.currentTimeMillis() > creds.getRenewTill().getTime()) {
                I18NException.throwFailedLoginException(messages[77]);
            }

            // Ticket can be renewed, so lets try to renew it
            renewed = creds.renew();
            if (debug.on(5)) {
                debug.out(5, messages[78]);
            }
        } catch (Exception e) {
            renewed = null;
            if (debug.on(5)) {
                debug.out(5, messages[76] + e.getMessage());

            }

        }

        return renewed;
    }


    /**
     * A ticket counts as current up to and including its end time in milliseconds; one without an
     * end time never expires here.
     */
    private boolean isCurrent(Credentials creds) {
        Date end = creds.getEndTime();
        if (end != null) {
            return (System.currentTimeMillis() <= end.getTime());
        } else {
            return true;
        }
    }


    /**
     * Fills username, principalName and password through the handler. Nothing happens when
     * prompting is off. The name is asked only when no username is set, and the password only when
     * none is held and no cache name or useTicketCache can supply a ticket.
     */
    private void promptForCredentials()
        throws LoginException {
        boolean noUsername = (username == null);

        // Do not continue if prompting is not allowed
        if (!credentialsPromptAllowed) {
            debug.out(5, messages[104]);

            return;
        }

        if (callbackHandler == null) {
            // A missing handler is fatal only when prompting is on; messages[107] is added to the
            // message when the name is also missing.
            throw new LoginException(messages[106] + (username == null ? messages[107] : " ") + messages[108]);
        }

        PasswordCallback pcb = null;
        Callback[] cb_array = new Callback[1];

        // Show an information message first
        if (displayInfo) {
            try {
                cb_array[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, messages[111]);
                callbackHandler.handle(cb_array);
            } catch (Exception e) {
                debug.out(5, messages[103] + e);
            }
        }

        try {

            // If we already have a name, do not prompt for it
            if (noUsername == true) {
                PropertyResource pr = PropertyResource.getGeneralInstance();
                String resolvedPrompt = pr.getString(messages[105]);
                NameCallback ncb = new NameCallback(resolvedPrompt);
                cb_array[0] = ncb;
                callbackHandler.handle(cb_array);
                // A handler that leaves the name null reaches the LoginException below.
                username = ncb.getName();
            }

            // Update the cached principal name if necessary
            if (username != null) {
                int nameType = KerberosPrincipal.KRB_NT_SRV_HST;
                if (loginMode == TICKET_MODE) {
                    nameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
                }
                principalName = new PrincipalName(username, nameType);
            } else {
                I18NException.throwLoginException(messages[109]);
            }

            if (principalName == null) {
                I18NException.throwLoginException(messages[20]);
            }

            if (password == null && ticketCacheName == null && !useTicketCache) {
                PropertyResource pr = PropertyResource.getGeneralInstance();
                String p = principalName.toString();
                String prompt;
                // Long principal names get a different prompt: a 41-character name uses
                // messages[110], a 40-character one messages[102].
                if (p.length() > 40) {
                    prompt = messages[110];
                } else {
                    prompt = messages[102];
                }
                String resolvedPrompt = pr.getFormattedString(prompt, new String[] { p });
                pcb = new PasswordCallback(resolvedPrompt, false);
                cb_array[0] = pcb;
                callbackHandler.handle(cb_array);

                char[] tmpPassword = (pcb != null) ? pcb.getPassword() : null;
                // An empty entry leaves password null; the characters are copied because
                // pcb.clearPassword in the finally block wipes the callback's own array.
                if (tmpPassword != null && tmpPassword.length > 0) {
                    password = new char[tmpPassword.length];
                    System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                }
            }

        } catch (LoginException le) {
            if (debug.on(5)) {
            }
            throw le;

        } catch (Exception e) {
            if (debug.on(5)) {
            }
            throw new LoginException(e.toString());

        } finally {
            // Clear the password held by the callback
            if (pcb != null) {
                pcb.clearPassword();
            }
        }
    }

    /**
     * Localized description of a mode for error messages; an unknown mode is formatted into the
     * messages[123] resource with its number.
     */
    private String getModeMessage(int modeValue) {
        PropertyResource pr = PropertyResource.getGeneralInstance();
        switch (modeValue) {
            case INITIALIZATION_MODE:
                return pr.getString(messages[122]);
            case TICKET_MODE:
                return pr.getString(messages[124]);
            case KEY_MODE:
                return pr.getString(messages[125]);
            default:
                return pr.getFormattedString(messages[123], new Integer[] { modeValue });
        }
    }


    /**
     * Unlocalized mode name for debug output; an unknown mode is shown as messages[129] followed
     * by its number.
     */
    private String getModeName(int modeValue) {
        switch (modeValue) {
            case INITIALIZATION_MODE:
                return messages[128];
            case TICKET_MODE:
                return messages[130];
            case KEY_MODE:
                return messages[131];
            default:
                return  messages[129] + modeValue;
        }
    }

    /**
     * Fetches the Kerberos principal generated during authentication.
     */
    static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule that) {
        return that.kerberosPrincipal;
    }

    /**
     * Fetches the subject against which the authentication occured.
     */
    static Subject getSubject(Krb5LoginModule that) {
        return that.subject;
    }

    /**
     * Fetches the debug state.
     */
    static Debug getDebug(Krb5LoginModule that) {
        return that.debug;
    }

    /**
     * Fetches the acquired Kerberos ticket.
     */
    static KerberosTicket getKerberosTicket(Krb5LoginModule that) {
        // Returns the field's object itself; resetState later destroys this ticket in place, so a
        // reference taken earlier ends up pointing at a destroyed ticket.
        return that.kerberosTicket;
    }

    /**
     * Fetches the key tab used to acquire keys.
     */
    static KeyTab getKeyTab(Krb5LoginModule that) {
        return that.keyTab;
    }

    /**
     * Fetches the service keys.
     */
    static KerberosKey[] getServiceKeys(Krb5LoginModule that) {
        // Returns the array itself; resetState destroys each key and nulls the slots of this same
        // array.
        return that.kerberosKeys;
    }

    // First decoding step of an obfuscated string constant
    private static char[] xorCharsOf(final String in) {
        // Only a single-character input is changed here, its one char XORed with 0x3C; empty and
        // longer inputs pass through, and the array goes to xorStringOf to be changed in place.
        char[] chars = in.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x3C;
        }

        return chars;
    }

    // Second decoding step of an obfuscated string constant
    private static String xorStringOf(final char[] in) {
        int n = in.length;
        // moreJobs drives the loop: each pass with it true checks whether index i is still inside
        // the array and returns when it is not; otherwise out[i] is XORed with a mask chosen by i
        // mod 5 and i advances.
        boolean moreJobs = n != 1;
        final char[] out = in;
        int i = 0;

        while (true) {
            if (moreJobs) {
                if (n > i) {
                    moreJobs = false;
                    continue;
                }

                // Interning makes equal constants share one String instance; an empty input
                // returns here on the first pass unchanged.
                return new String(out).intern();
            }

            int mask;

            // The masks repeat every five positions: a seven-char input uses cases 0, 1, 2, 3, 4,
            // 0, 1 in order. A one-char input starts with moreJobs false, so its char gets the
            // position-0 mask once before the next pass returns.
            switch (i % 5) {
            case 0:
                mask = ' ';
                break;
            case 1:
                mask = '\t';
                break;
            case 2:
                mask = 'C';
                break;
            case 3:
                mask = 'D';
                break;
            default:
                mask = '<';
                break;
            }

            out[i] ^= mask;
            i++;
            n = in.length;
            moreJobs = true;
        }
    }
}
