/*
 * Seals and opens messages with the session ciphers set by initSessionCiphers, which live in
 * OpenAccess static state. plainBytes encodes a SessionMessage and strips the fixed header to give
 * the body bytes that encryptMessage takes. The test checks the round trip twice in a row, then
 * that flipping one byte of the sealed message is refused, and finally that sealing fails once the
 * ciphers are cleared.
 */
package com.lantevex.inf.oa;

import static org.junit.Assert.*;

import com.lantevex.inf.utl.StructuredSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** OpenAccess.encryptMessage / decryptMessage: RC4 with a SHA-1 MAC over sequence and challenge. */
public class EncryptionTest {

    static final int SERVICE = 77;

    static byte[] plainBytes(StructuredSet set) throws Exception {
        Message message = new Message(new SessionMessage(2, SERVICE, 1, 0, false, set), 0, null);
        message.encode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.write(new DataOutputStream(bytes));
        byte[] all = bytes.toByteArray();
        // Only the bytes after Message.HEADER_LENGTH are passed to encryptMessage.
        byte[] body = new byte[all.length - Message.HEADER_LENGTH];
        System.arraycopy(all, Message.HEADER_LENGTH, body, 0, body.length);
        return body;
    }

    @Test
    public void roundTripAndBadMacRefused() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        OpenAccess.initSessionCiphers(key, key, "challenge".getBytes());
        StructuredSet set = new StructuredSet();
        set.add("MESSAGE_TYPE", "SECRET");
        set.add("AMOUNT", Double.valueOf(99.5));

        // Two passes in a row check that the second message, sealed and opened after the first,
        // still decrypts and passes its MAC check.
        for (int i = 0; i < 2; ++i) {
            StructuredSet sealed = OpenAccess.encryptMessage(plainBytes(set), SERVICE);
            assertFalse(new String((byte[]) sealed.get("MESSAGE")).contains("SECRET"));
            StructuredSet opened = OpenAccess.decryptMessage(sealed, 2, 64, 1, SERVICE);
            assertEquals(set.toString(), opened.toString());
        }

        StructuredSet sealed = OpenAccess.encryptMessage(plainBytes(set), SERVICE);
        ((byte[]) sealed.get("MESSAGE"))[25] ^= 1;
        try {
            OpenAccess.decryptMessage(sealed, 2, 64, 1, SERVICE);
            fail("a message with a bad MAC must be refused");
        } catch (EncryptionException expected) {
            assertTrue(expected.getMessage().contains("invalid MAC"));
        }

        OpenAccess.clearSessionCiphers();
        try {
            OpenAccess.encryptMessage(plainBytes(set), SERVICE);
            fail("no keys, no encryption");
        } catch (EncryptionException expected) {
        }
    }
}
