/*
 * Declares what a mechanism's name element answers: its provider, mechanism Oid, string name type,
 * exported form, anonymity, and comparison with another element.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS name.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi name) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    String toString();

    boolean isAnonymousName();

    Oid getStringNameType();
}
