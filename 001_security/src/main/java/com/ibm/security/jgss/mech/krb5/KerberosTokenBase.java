/*
 * Validates a 16-octet per-message token header, keeps a copy of it, and unwraps sealed wrap-token
 * bodies against it. The constructor fixes tokenId from the first two octets. createMessageToken
 * then reads the flags, EC and RRC from the stored header, rotates and decrypts the body with the
 * session key, and compares the trailing header copy. Finally it records privacy on the caller's
 * MessageProp. Subclasses supply unwrapFromStream.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import sun.security.krb5.EncryptedData;

/**
 * The base of the Kerberos per-message tokens of RFC 4121. A token starts
 * with a 16-octet header: TOK_ID (04 04 for a MIC token, 05 04 for a wrap
 * token), flags, filler, EC and RRC (wrap tokens), and the sequence number.
 */
abstract class KerberosTokenBase {

    private static final int HEADER_LENGTH = 16;

    // flags of the header
    private static final int SENT_BY_ACCEPTOR = 0x01;
    private static final int SEALED = 0x02;

    // key usages of the sealed wrap token, RFC 4121 section 2
    private static final int ACCEPTOR_SEAL = 22;
    private static final int INITIATOR_SEAL = 24;

    // 1 for a MIC token, 2 for a wrap token
    int tokenId;

    /**
     * A private copy of the first 16 octets, so later changes to the caller's array do not alter
     * the checks.
     */
    private final byte[] header;

    private final MessageProp msgProp;

    private final EncryptionKey sessionKey;

    // The sender is read from the header's own flags; the context id,
    // direction and expectMIC are the caller's.
    KerberosTokenBase(int contextId, byte[] header, MessageProp msgProp, int direction,
            boolean expectMIC, EncryptionKey sessionKey) throws GSSException {
        // Rejects null or short input before any octet index is read.
        if (header == null || header.length < HEADER_LENGTH) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "token header shorter than 16 octets");
        }
        if (header[0] == 0x04 && header[1] == 0x04) {
            tokenId = 1;
        } else if (header[0] == 0x05 && header[1] == 0x04) {
            tokenId = 2;
        } else {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "unknown token id");
        }
        this.header = Arrays.copyOf(header, HEADER_LENGTH);
        this.msgProp = msgProp;
        this.sessionKey = sessionKey;
    }

    abstract MessageToken unwrapFromStream() throws GSSException;

    /**
     * Unwraps the body of a sealed wrap token: undoes the RRC rotation,
     * decrypts it with the session key, checks the copy of the header at
     * its end, and returns the plain text without the EC filler.
     */
    MessageToken createMessageToken(byte[] data) throws GSSException {
        if (tokenId != 2 || (header[2] & SEALED) == 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not a sealed wrap token");
        }
        if (data == null || data.length == 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "empty token body");
        }
        int ec = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        // Reduced modulo the body length so that both copies below stay in bounds; an RRC of 28 on
        // a 20-octet body acts as 8.
        int rrc = ((header[6] & 0xFF) << 8 | (header[7] & 0xFF)) % data.length;

        // the sender rotated the body right by RRC octets
        byte[] body = new byte[data.length];
        // Rotates left by RRC to undo the sender's right rotation: a body c d a b with RRC 2
        // becomes a b c d.
        System.arraycopy(data, rrc, body, 0, data.length - rrc);
        System.arraycopy(data, 0, body, data.length - rrc, rrc);

        // The flags octet says who sent the token, and decryption must use that side's seal usage
        // for the integrity check to pass.
        int usage = (header[2] & SENT_BY_ACCEPTOR) != 0 ? ACCEPTOR_SEAL : INITIATOR_SEAL;
        byte[] plain = null;
        try {
            sun.security.krb5.EncryptionKey key = new sun.security.krb5.EncryptionKey(
                sessionKey.getBytes(), sessionKey.getEType(), null);
            plain = new EncryptedData(sessionKey.getEType(), null, body).decrypt(key, usage);
        } catch (sun.security.krb5.KrbException e) {
            // the JDK reports a failed integrity check as a KrbCryptoException
            throw new GSSException(GSSException.BAD_MIC, 0, e.getMessage());
        } catch (IllegalArgumentException e) {
            // the JDK rejects a body shorter than the confounder and checksum
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }

        // the encrypted header copy carries an RRC of zero
        byte[] expected = header.clone();
        expected[6] = 0;
        expected[7] = 0;
        // The plain text is the data, then EC filler octets, then the header copy, so 50 octets
        // with EC 4 leave 30 octets of data; a negative length means the token is malformed.
        int dataLength = plain.length - ec - HEADER_LENGTH;
        if (dataLength < 0
                || !Arrays.equals(expected, Arrays.copyOfRange(plain, plain.length - HEADER_LENGTH, plain.length))) {
            throw new GSSException(GSSException.BAD_MIC, 0, "token header does not match its encrypted copy");
        }

        msgProp.setPrivacy(true);
        // The copy keeps only the first dataLength octets, dropping the filler and the header
        // copy.
        return new MessageToken(Arrays.copyOf(plain, dataLength));
    }
}
