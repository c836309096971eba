/*
 * Gives static access to one shared Provider and one mechanism Oid, both made at class load, and
 * creates a new KerberosGssName for each name-element request, from a string or from bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos v5 mechanism: its provider, its Oid, and the factory of its
 * name elements.
 */
public final class Krb5MechFactory {

    /**
     * Provider's constructors are protected, so an empty anonymous subclass is needed to
     * instantiate it.
     */
    private static final Provider provider =
        new Provider("Krb5Mech", "1.0", "Kerberos v5 GSS-API mechanism") { };

    private static final Oid krb5MechOid;

    static {
        try {
            krb5MechOid = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            // Oid's constructor throws a checked GSSException, which a static initializer cannot
            // throw, so it is rethrown as an error that fails class loading.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Provider getKrb5Provider() {
        return provider;
    }

    public static Oid getKrb5MechOid() {
        return krb5MechOid;
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new KerberosGssName(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new KerberosGssName(name, nameType);
    }
}
