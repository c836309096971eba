/*
 * Tests that KerberosStreamToken unwraps RFC 4121 wrap tokens read from a stream, and that it
 * rejects the wrong token type, a null stream, a body too short to hold cipher text, and tampered
 * or mismatched bodies. Each case builds a 16-byte header with wrapHeader, makes the body with
 * seal and hands both to unwrap. seal encrypts with a sun.security.krb5 key made from the same KEY
 * bytes and type as sessionKey, so the token's key can decrypt what seal produced. The flags
 * follow RFC 4121: 0x01 marks a token sent by the acceptor and 0x02 a sealed one.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

import sun.security.krb5.EncryptedData;

class KerberosStreamTokenTest {

    private static final int AES256 = 18;
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "wrapped application data".getBytes(StandardCharsets.US_ASCII);

    private final EncryptionKey sessionKey = new EncryptionKey(KEY, AES256, null);

    // RFC 4121 wrap token header: TOK_ID 05 04, flags, filler, EC, RRC, SND_SEQ
    private static byte[] wrapHeader(int flags, int ec, int rrc) {
        // EC and RRC take only their low octets, so both must stay below 128; the final 7 is the
        // low octet of a big-endian sequence number.
        return new byte[] { 0x05, 0x04, (byte) flags, (byte) 0xFF, 0, (byte) ec, 0, (byte) rrc, 0, 0, 0, 0, 0, 0, 0, 7 };
    }

    // encrypts data, EC filler octets and the header copy (RRC 0), then rotates the result right by RRC
    private static byte[] seal(byte[] header, int usage) throws Exception {
        int ec = header[5];
        // DATA is 24 bytes, so with EC 4 the plain text is 24 + 4 + 16 = 44 bytes, and the EC
        // filler octets stay zero.
        byte[] plain = new byte[DATA.length + ec + 16];
        System.arraycopy(DATA, 0, plain, 0, DATA.length);
        System.arraycopy(header, 0, plain, DATA.length + ec, 16);
        // These are header octets 6 and 7, the RRC field, which is zero in the encrypted copy of
        // the header whatever the outer header says.
        plain[plain.length - 10] = 0;
        plain[plain.length - 9] = 0;
        byte[] cipher = new EncryptedData(new sun.security.krb5.EncryptionKey(KEY, AES256, null), plain, usage).getBytes();
        byte[] rotated = new byte[cipher.length];
        for (int i = 0; i < cipher.length; i++) {
            // This rotates right by RRC: with RRC 28 the first cipher byte lands at index 28, and
            // the last 28 bytes wrap to the front.
            rotated[(i + header[7]) % cipher.length] = cipher[i];
        }
        return rotated;
    }

    private MessageToken unwrap(byte[] header, byte[] body, MessageProp prop) throws GSSException {
        return new KerberosStreamToken(1, header, new ByteArrayInputStream(body), prop, 0, false, sessionKey)
            .unwrapFromStream();
    }

    @Test
    void sealedWrapTokenUnwrapsToItsPlainText() throws Exception {
        // sent by the acceptor (key usage 22), with filler and rotation
        byte[] header = wrapHeader(0x03, 4, 28);
        MessageProp prop = new MessageProp(0, false);
        assertArrayEquals(DATA, unwrap(header, seal(header, 22), prop).getData());
        // The token writes its privacy state into the MessageProp it was given, so a sealed token
        // turns privacy on.
        assertTrue(prop.getPrivacy());

        // sent by the initiator (key usage 24)
        header = wrapHeader(0x02, 0, 0);
        assertArrayEquals(DATA, unwrap(header, seal(header, 24), new MessageProp(0, false)).getData());

        // a body that arrives in two parts: the stream has only the first available at the start
        byte[] body = seal(header, 24);
        // SequenceInputStream reports only the current part's 10 bytes as available, so this
        // passes only if the token reads on past them to the end of the body.
        SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(body, 10)),
            new ByteArrayInputStream(Arrays.copyOfRange(body, 10, body.length)));
        assertArrayEquals(DATA, new KerberosStreamToken(1, header, parts, new MessageProp(0, false), 0, false, sessionKey)
            .unwrapFromStream().getData());
    }

    @Test
    void tokensItCannotTakeThrowGSSException() throws Exception {
        // TOK_ID 04 04 is an RFC 4121 MIC token, not a wrap token, so unwrapping must fail.
        byte[] micHeader = { 0x04, 0x04, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                             0, 0, 0, 0, 0, 0, 0, 7 };
        assertThrows(GSSException.class, () -> unwrap(micHeader, new byte[32], new MessageProp(0, false)));

        byte[] header = wrapHeader(0x03, 0, 0);
        assertThrows(GSSException.class,
            () -> new KerberosStreamToken(1, header, null, new MessageProp(0, false), 0, false, sessionKey));

        // a body shorter than the cipher text's confounder and checksum
        assertThrows(GSSException.class, () -> unwrap(header, new byte[10], new MessageProp(0, false)));

        byte[] body = seal(header, 22);
        // With RRC 0 no bytes are rotated, so this flips one bit inside the cipher text and the
        // integrity check must report BAD_MIC.
        body[5] ^= 0x01;
        GSSException e = assertThrows(GSSException.class, () -> unwrap(header, body, new MessageProp(0, false)));
        assertEquals(GSSException.BAD_MIC, e.getMajor());

        // a header whose sequence number is not the one sealed inside
        byte[] otherHeader = wrapHeader(0x03, 0, 0);
        // The sealed copy holds sequence 7 while this outer header says 8, so the header
        // comparison after decryption must fail even though the cipher text is intact.
        otherHeader[15] = 8;
        GSSException copy = assertThrows(GSSException.class,
            () -> unwrap(otherHeader, seal(header, 22), new MessageProp(0, false)));
        assertEquals(GSSException.BAD_MIC, copy.getMajor());
    }
}
