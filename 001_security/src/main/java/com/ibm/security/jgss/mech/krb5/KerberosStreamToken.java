/*
 * Stream-backed variant of KerberosTokenBase. The header, message properties, direction and
 * session key go to the base class, and the token body is read from an InputStream only when
 * unwrapFromStream is called.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosStreamToken extends KerberosTokenBase {
    // Augment KerberosTokenBase for stream specific behaviour ..

    // Input stream to use for data
    private InputStream tokenStream;

    protected KerberosStreamToken(int contextId, byte[] header, InputStream in, MessageProp msgProp,
            int direction, boolean expectMIC, EncryptionKey sessionKey) throws GSSException {
        super(contextId, header, msgProp, direction, expectMIC, sessionKey);

        // A null stream is rejected at construction, so unwrapFromStream can read without
        // checking.
        if (in != null) {
            this.tokenStream = in;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    MessageToken unwrapFromStream() throws GSSException {
        // Only token id 2 is accepted; any other id is rejected with FAILURE, and the id goes into
        // the message.
        if (this.tokenId != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
                new Integer[] { this.tokenId });
        }

        byte[] data = null;

        try {
            // readAllBytes blocks until the end of the stream, so everything left in it becomes
            // the token body passed to createMessageToken.
            data = this.tokenStream.readAllBytes();
        } catch (IOException ie) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }

        return createMessageToken(data);
    }

    private static String[] messages = new String[] {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()) };

    // XOR each character with a key chosen by its position
    private static String decodeString(char[] input) {
        for (int i = 0; i < input.length; i++) {
            input[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 56 : 92 : 3 : 61 : 95;
        }

        return new String(input).intern();
    }
}
