/*
 * Wraps either a JDK ticket, from which the client and all ticket getters are read, or a client
 * with service keys and no ticket. The static acquire methods and renew convert JDK results
 * through of, which maps null to null. They also turn JDK KrbExceptions into this package's
 * KrbException. Service keys are a separate mutable field that setServiceKeys can also set on
 * ticket-based credentials.
 */
package com.ibm.security.krb5;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Kerberos credentials: a ticket with its session key, which the JDK's
 * classes acquire and renew, and the service keys of the client. Credentials
 * made from a principal and keys hold the service keys only.
 */
public class Credentials {

    private final sun.security.krb5.Credentials ticket;
    private final PrincipalName client;
    private EncryptionKey[] serviceKeys;

    Credentials(sun.security.krb5.Credentials ticket) {
        this.ticket = ticket;
        // The client is taken from the ticket once, at construction.
        this.client = new PrincipalName(ticket.getClient());
    }

    public Credentials(PrincipalName client, EncryptionKey[] serviceKeys) {
        this.ticket = null;
        this.client = client;
        this.serviceKeys = serviceKeys;
    }

    public Credentials(PrincipalName client, EncryptionKey serviceKey) {
        this(client, new EncryptionKey[] { serviceKey });
    }

    private static Credentials of(sun.security.krb5.Credentials ticket) {
        // A missing ticket yields null rather than a wrapper, so callers of the acquire methods
        // must test for null.
        return ticket == null ? null : new Credentials(ticket);
    }

    /** The TGT of the client (any, when null) from the named cache, else the default cache. */
    public static Credentials acquireTGTFromCache(PrincipalName client, String cacheName)
        throws KrbException, IOException {
        try {
            return of(sun.security.krb5.Credentials.acquireTGTFromCache(
                client == null ? null : client.toJdk(), cacheName));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** The TGT of the client from a credentials cache in the ccache file format. */
    public static Credentials acquireTGTFromCache(PrincipalName client, InputStream cache)
        throws KrbException, IOException {
        // The stream is spooled to a temporary file because the cache is read by name; the finally
        // block deletes the file even when acquisition throws.
        Path file = Files.createTempFile("krb5cc", null);
        try {
            // createTempFile has already made the file, so without REPLACE_EXISTING the copy would
            // fail.
            Files.copy(cache, file, StandardCopyOption.REPLACE_EXISTING);
            return acquireTGTFromCache(client, "FILE:" + file);
        } finally {
            Files.delete(file);
        }
    }

    /** The JDK's default credentials: the default cache, else the native one. */
    public static Credentials getDefaultNativeCreds() {
        return of(sun.security.krb5.Credentials.acquireDefaultCreds());
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return new PrincipalName(ticket.getServer());
    }

    public byte[] getEncoded() {
        return ticket.getEncoded();
    }

    public EncryptionKey getSessionKey() {
        // Each call wraps the ticket's session key in a new EncryptionKey.
        return new EncryptionKey(ticket.getSessionKey());
    }

    public boolean[] getFlags() {
        return ticket.getFlags();
    }

    public Date getAuthTime() {
        return ticket.getAuthTime();
    }

    public Date getStartTime() {
        return ticket.getStartTime();
    }

    public Date getEndTime() {
        return ticket.getEndTime();
    }

    public Date getRenewTill() {
        return ticket.getRenewTill();
    }

    public InetAddress[] getClientAddresses() {
        return ticket.getClientAddresses();
    }

    public boolean isRenewable() {
        return ticket.isRenewable();
    }

    /** Renews the ticket with the KDC. */
    public Credentials renew() throws KrbException, IOException {
        try {
            // The renewed Credentials are a new object built from the ticket alone, so service
            // keys set on this one are not carried over.
            return of(ticket.renew());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }
}
