/*
 * Represents a Kerberos principal as a GSS-API mechanism name. A name is built from text plus a
 * name-type OID, from exported bytes, or from an existing PrincipalName. Text goes through
 * initName, which checks the type and calls resolvePrincipal to add a realm and, for host-based
 * services, to qualify the host by DNS lookups in qualifyHostName. export writes the principal as
 * a 4-byte big-endian length followed by its encoded text, and parseExportedName reads that layout
 * back. Default realms come from the Kerberos Config, and message text comes from stringTable,
 * which must be built before the static block reads its last entry.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosGssName implements GSSNameSpi {
    /**
     * Set once by a constructor; equals, export, toString, getRealm and getStringNameType read it
     * and treat null as having no name.
     */
    private PrincipalName principal = null;

    private Debug debug = new Debug();

    private Oid nameType = null;

    static private Oid principalNameOid;

    /**
     * Used only by export to encode the principal text; the static block assigns it from a charset
     * name decoded at class load.
     */
    private static Charset charset;

    /**
     * The OIDs that initName accepts; any type not in this list is rejected with BAD_NAMETYPE.
     */
    private static final Oid[] supportedNameTypes;

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    /**
     * True only when the argument is a KerberosGssName, neither side reports itself anonymous, and
     * both principals are non-null and compare equal under PrincipalName.equals; a null argument
     * or another implementation yields false.
     */
    public boolean equals(GSSNameSpi name) throws GSSException {
        KerberosGssName krb5Name = null;

        boolean equals = false;

        if (name != null && (name instanceof KerberosGssName) && !isAnonymousName() && !name.isAnonymousName()) {
            krb5Name = (KerberosGssName) name;

            if (this.principal != null && krb5Name.principal != null) {
                equals = this.principal.equals(krb5Name.principal);
            }
        }

        return equals;
    }

    public byte[] export() throws GSSException {

        byte[] mname = null;

        // Return empty byte array if principal is null
        if (this.principal == null) {
            mname = new byte[0];
        } else {
            try {
                // Principal string encoded with the configured charset
                byte[] names = this.principal.toString().getBytes(charset);

                int length = names.length;

                // ---------------------------------------------------------------------
                // Exported name object has the following format -
                //
                // Length = 4 bytes (big endian) - length of the name
                // Name = var length - Principal Name bytes
                // ---------------------------------------------------------------------

                // convert the length into 4 octets (big endian) ..
                byte[] lengthb = new byte[4];

                // Each unsigned shift followed by masking with 0xFF keeps one octet per slot. For
                // a 300-byte name the four bytes are 0x00, 0x00, 0x01, 0x2C.
                lengthb[0] = (byte) ((length >>> 24) & 0xFF);
                lengthb[1] = (byte) ((length >>> 16) & 0xFF);
                lengthb[2] = (byte) ((length >>> 8) & 0xFF);
                lengthb[3] = (byte) ((length >>> 0) & 0xFF);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                bos.write(lengthb[0]);
                bos.write(lengthb[1]);
                bos.write(lengthb[2]);
                bos.write(lengthb[3]);

                // The name bytes follow the prefix directly, so the result is length + 4 bytes
                // long; parseExportedName expects exactly this layout.
                bos.write(names, 0, length);

                mname = bos.toByteArray();
            } catch (Exception e) {
                // Any encoding or stream error is reported as a BAD_NAME GSSException that carries
                // the original exception text.
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[1], new String[] { e.toString() });
            }
        }

        return mname;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }

    public String toString() {
        String result = null;

        if (this.principal != null) {
            result = this.principal.toString();
        }

        return result;
    }

    public boolean isAnonymousName() {
        if (nameType != null && nameType.equals(GSSName.NT_ANONYMOUS))
            return true;
        return false;
    }

    static Oid[] getSupportedNameTypes() {
        return supportedNameTypes;
    }

    /**
     * Reverses export: reads a 4-byte big-endian length, copies that many bytes, decodes them as
     * text and parses a PrincipalName from them. Bytes after the declared length are ignored.
     */
    private PrincipalName parseExportedName(byte[] name) throws GSSException {
        int pos = 0;

        // Fewer than four bytes cannot hold the length prefix, so the name is rejected with
        // BAD_NAME before any indexing.
        if (name.length < pos + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[11], new Integer[] { name.length });
        }

        // Example: the bytes 00 00 00 05 give a length of 5, so the array must be at least 9 bytes
        // long.
        int length = (((name[pos] & 0xFF) << 24) + ((name[pos + 1] & 0xFF) << 16) + ((name[pos + 2] & 0xFF) << 8)
                + ((name[pos + 3] & 0xFF) << 0));

        pos += 4;

        // A first byte of 0x80 or above makes the int negative. Both that case and a length longer
        // than the remaining bytes are rejected here; arraycopy would otherwise throw.
        if (length < 0 || name.length - pos < length) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[11], new Integer[] { name.length });
        }

        byte[] names = new byte[length];
        System.arraycopy(name, pos, names, 0, length);

        String pName = null;

        // If the charset named by stringTable[12] is not available, the platform default charset
        // is used instead.
        try {
            pName = new String(names, stringTable[12]);
        } catch (Exception e) {
            pName = new String(names);
        }

        debug.out(5, stringTable[9] + pName);

        PrincipalName princ = null;

        // Unlike the text path, no name type is passed and no default realm is appended, so the
        // exported text must already be a complete principal.
        try {
            princ = new PrincipalName(pName);
        } catch (KrbException ke) {
            // A Kerberos parse error keeps its return code as the minor status of the BAD_NAME
            // exception.
            I18NException.throwGSSException(GSSException.BAD_NAME, ke.returnCode(), stringTable[10],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[13], new String[] { e.toString() });
        }

        return princ;
    }

    /**
     * Common entry for textual names. It rejects null text, defaults a null type to NT_USER_NAME,
     * rejects types outside supportedNameTypes, and then hands off to resolvePrincipal.
     */
    private void initName(String name, Oid nameType) throws GSSException {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[14]);
        }

        Oid type = nameType;

        if (type == null) {
            type = GSSName.NT_USER_NAME;
        } else if (!type.containedIn(getSupportedNameTypes())) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, stringTable[15], new String[] { nameType
                    .toString() });
        }

        resolvePrincipal(name, type);
    }

    KerberosGssName(String name, Oid nameType) throws GSSException {
        initName(name, nameType);
    }

    /**
     * Exported bytes bypass initName and are parsed directly. Any other type, including null, is
     * decoded to text with the stringTable[12] charset, or the platform default if that charset is
     * unavailable, and is then treated like a textual name.
     */
    KerberosGssName(byte[] nameBytes, Oid nameType) throws GSSException {
        if (nameBytes == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[14]);
        }

        if ((nameType != null) && (nameType.equals(GSSName.NT_EXPORT_NAME))) {
            this.principal = parseExportedName(nameBytes);
        } else {
            String name = null;

            try {
                name = new String(nameBytes, stringTable[12]);
            } catch (UnsupportedEncodingException uee) {
                name = new String(nameBytes);
            }

            initName(name, nameType);
        }
    }

    /**
     * Wraps an existing principal as it is, with no type check and no realm handling; only null is
     * rejected.
     */
    KerberosGssName(PrincipalName princ) throws GSSException {
        if (princ == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[14]);
        }

        this.principal = princ;
    }

    /**
     * Turns checked text into a PrincipalName. Host-based services become service/host@REALM, user
     * names without a realm get the default realm appended, and other accepted types pass through
     * unchanged; nameTypeOf supplies the Kerberos name type.
     */
    private void resolvePrincipal(String name, Oid nameType) throws GSSException {
        String pName = name;

        /* work out the qualified name from the textual name */
        if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            debug.out(5, stringTable[26] + pName);

            // Qualify the service name
            pName = qualifyHostName(pName);

            debug.out(5, stringTable[28] + pName);

            // name should be of the form "service<at>host"
            int index = pName.indexOf('@');
            if (index == -1) {
                String at = stringTable[22];
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[23], new String[] { at,
                        pName });
            }

            // Get the host qualified name by replacing '@' by '/'
            String svcName = pName.replace('@', '/');
            String hostName = svcName.substring(index + 1);
            debug.out(5, stringTable[27] + hostName);

            String realm = getDefaultRealm();

            if (realm == null) {
                // Derive the realm as the dns domainname in upper case

                String hostDomain = null;

                debug.out(5, stringTable[29]);

                index = hostName.indexOf('.');
                if (index != -1) {
                    hostDomain = hostName.substring(index);
                }

                if (hostDomain != null) {
                    debug.out(5, stringTable[20] + hostDomain);

                    if (realm == null) {
                        debug.out(5, stringTable[21]);
                        realm = hostDomain.substring(1).toUpperCase();
                    }
                }
            }

            if (realm == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[24],
                        new String[] { svcName });
            }

            debug.out(5, stringTable[25] + realm);

            pName = svcName + "@" + realm;
        } else if (nameType.equals(GSSName.NT_USER_NAME)) {
            String realm = getDefaultRealm();

            // If realm not specified, provide default realm
            if (pName.indexOf('@') == -1) {
                // A name that already contains '@' keeps its own realm, and a missing default is
                // then no error. Example: alice with default realm R becomes alice@R.
                if (realm == null) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[24], new String[] { pName });
                }
                pName += "@" + realm;
            }
        }

        // Determine type
        int principalType = nameTypeOf(nameType);

        // Instantiate principal
        try {
            // The Kerberos type is passed in, for example KRB_NT_SRV_HST for host-based services,
            // and getStringNameType later reads it back from the principal.
            this.principal = new PrincipalName(pName, principalType);
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.BAD_NAME, ke.returnCode(), stringTable[10],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[13], new String[] { e.toString() });
        }

        debug.out(5, stringTable[19] + this.principal.toString());
    }

    // Get the string name type for the name
    public Oid getStringNameType() {
        Oid type = null;

        if (this.principal != null) {
            try {
                // Kerberos types other than those oidForNameType maps make it throw; that
                // exception is swallowed and null is returned. Because nameTypeOf maps the UID and
                // anonymous OIDs to KRB_NT_UNKNOWN, such names report NT_USER_NAME here.
                int ntype = principal.getNameType();
                debug.out(5, stringTable[0] + ntype);
                type = oidForNameType(ntype);
            } catch (Exception e) {
                // unknown name type: no string name type
            }
        }

        return type;
    }

    private static Oid oidForNameType(int ntype) throws GSSException {
        Oid type = null;

        // Kerberos name types: 0 unknown, 1 principal, 3 host based service
        switch (ntype) {
            case KerberosPrincipal.KRB_NT_UNKNOWN:
            case KerberosPrincipal.KRB_NT_PRINCIPAL:
                type = GSSName.NT_USER_NAME;
                break;

            case KerberosPrincipal.KRB_NT_SRV_HST:
                type = GSSName.NT_HOSTBASED_SERVICE;
                break;

            default:
                // Any other Kerberos type raises BAD_NAMETYPE, with the number in the message.
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, stringTable[2], new Integer[] { ntype });
        }
        return type;
    }

    /**
     * User name and the principal-name OID give KRB_NT_PRINCIPAL, both host-based service OIDs
     * give KRB_NT_SRV_HST, and every other OID gives KRB_NT_UNKNOWN.
     */
    private static int nameTypeOf(Oid nameType) throws GSSException {
        int nametype = KerberosPrincipal.KRB_NT_PRINCIPAL;

        if (nameType.equals(GSSName.NT_USER_NAME) || nameType.equals(principalNameOid)) {
            nametype = KerberosPrincipal.KRB_NT_PRINCIPAL;
        } else if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            nametype = KerberosPrincipal.KRB_NT_SRV_HST;
        } else {
            nametype = KerberosPrincipal.KRB_NT_UNKNOWN;
        }

        return nametype;
    }

    /**
     * Normalises service or service@host into service@host with a resolved, lower-case host. A
     * bare service uses the local host's name; the host is then resolved to an address and looked
     * up again by address, and the original host text is kept if that fails.
     */
    private String qualifyHostName(String name) throws GSSException {
        String result = null;

        try {
            String at = "@";

            String serviceName = null;
            String hostName = null;

            // name should be of following form(s) -
            //
            // serviceName
            // serviceName@hostName
            //
            // Thus, there should be either a single '@' or none ..

            int index = name.indexOf('@');
            if (index == -1) {
                // The 'service' form .. so get hostname by querying system
                InetAddress me = InetAddress.getLocalHost();
                hostName = me.getHostName();

                serviceName = name;
            } else {
                // Rejecting a leading '@' also keeps index at least 1, so the charAt(index - 1)
                // check below stays in range.
                if (name.startsWith(at) || name.endsWith(at)) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[3], new String[] { name,
                            at });
                }

                // An '@' preceded by a backslash is rejected with its own message.
                if (name.charAt(index - 1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[8], new String[] { name,
                            at });
                }

                if (name.indexOf('@', index + 1) != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, stringTable[4], new String[] { name,
                            at });
                }

                // Everything seems to be ok ..
                hostName = name.substring(index + 1);
                serviceName = name.substring(0, index);
            }

            // Qualify host name ..
            String qHostName = null;

            // Get qualified host-name i.e., foo.bar etc
            try {
                InetAddress addr = InetAddress.getByName(hostName);

                // Reverse lookup of the address to get the canonical host name
                String qhost = addr.getHostAddress();

                // getByName on numeric address text yields an address without a stored name, so
                // getHostName must do a reverse lookup. If that finds nothing, the numeric text
                // comes back and becomes the host part.
                addr = InetAddress.getByName(qhost);
                qHostName = addr.getHostName();

                debug.out(5, stringTable[6] + qHostName);
            } catch (Exception e) {
                // Lookup failures are only logged, and the unqualified host name is used.
                debug.out(5, stringTable[7]);
            }

            if (qHostName != null) {
                hostName = qHostName;
            }

            // lowercase the host name and re-construct the name
            hostName = hostName.toLowerCase();

            result = serviceName + at + hostName;
        } catch (GSSException ge) {
            // GSSExceptions from the format checks pass through unchanged, so they stay BAD_NAME.
            // Anything else, such as an unresolvable local host, becomes FAILURE.
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[5], new String[] { e.toString() });
        }

        return result;
    }

    /**
     * Prefers the principal's own realm and falls back to the configured default, so the result
     * can still be null.
     */
    String getRealm() {
        String realm = null;

        if (this.principal != null) {
            realm = this.principal.getRealmString();
        }

        if (realm == null) {
            realm = getDefaultRealm();
        }

        return realm;
    }

    PrincipalName getPrincipal() {
        return this.principal;
    }

    static String getHostServiceNameString(String name) throws GSSException {
        PrincipalName princ = toHostServicePrincipal(name);
        return princ.toString();
    }

    /**
     * Builds a host-based service principal through the full text path, including host
     * qualification and realm lookup. A null name is replaced by the default service name in
     * stringTable[16].
     */
    static PrincipalName toHostServicePrincipal(String name) throws GSSException {
        String svcName = name;

        // If no name specified, get suitable default
        if (svcName == null) {
            svcName = stringTable[16];
        }

        // Create name of Service with principal form
        KerberosGssName krb5Name = new KerberosGssName(svcName, GSSName.NT_HOSTBASED_SERVICE);

        return krb5Name.getPrincipal();
    }

    /**
     * Tries an explicit setting first, read with config.getDefault using keys from stringTable,
     * then Config.getDefaultRealm. Any KrbException, including failure to load the configuration,
     * yields null, which callers treat as no realm.
     */
    static String getDefaultRealm() {
        String result = null;

        Config config = null;

        try {
            config = Config.getInstance();
        } catch (KrbException ke) {
            return result;
        }

        // Retrieve the default realm
        result = config.getDefault(stringTable[17], stringTable[18]);

        if (result == null) {
            try {
                result = config.getDefaultRealm();
            } catch (KrbException ke) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Static initialisers run in textual order, so this table must stay above the static block
     * that reads entry 30; moved below it, the table would still be null when read.
     */
    private static String[] stringTable = new String[] {
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")),
            decodeString(scrambleChars("")) };

    static {
        // Charset.forName throws an unchecked exception for an unknown or invalid name, so a bad
        // name here fails class initialisation.
        charset = Charset.forName(decodeString(scrambleChars("")));

        // Determine principal name oid ..
        try {
            // If the OID text fails to parse, the error is only logged and principalNameOid stays
            // null.
            principalNameOid = new Oid(stringTable[30]);
        } catch (Exception e) {
            new Debug().out(5, decodeString(scrambleChars("")) + e);
        }

        supportedNameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
                GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME,
                GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, principalNameOid };
    }

    // XOR each character with a key chosen by its position
    private static String decodeString(char[] input) {
        for (int i = 0; i < input.length; i++) {
            // The key repeats every five positions: 64, 1, 1, 75, 65 for positions 0 to 4. XOR is
            // its own inverse, and the input array is changed in place; interning lets equal
            // results share one String instance.
            input[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 65 : 75 : 1 : 1 : 64;
        }

        return new String(input).intern();
    }

    // A single character gets an extra XOR
    private static char[] scrambleChars(String s) {
        char[] input = s.toCharArray();
        if (input.length == 1) {
            // Net effect for a single character is 65 here and then 64 at position 0 in
            // decodeString, which is an XOR with 1 overall.
            input[0] ^= 65;
        }

        return input;
    }
}
