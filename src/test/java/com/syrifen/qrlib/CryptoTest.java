/*
 * Checks the signing and key helpers. An SM2 signature verifies, then fails once the message
 * changes. The device RSA key made through the key-store provider encrypts and decrypts a message.
 * bigIntegersToBytes pads each number on the left to a fixed width, and ECDSA signatures over
 * secp256k1 keep verifying across many runs.
 */
package com.syrifen.qrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syrifen.qrlib.util.CryptoHelper;
import com.syrifen.sm.SM2Utils;
import com.syrifen.stubs.AndroidKeyStoreProvider;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void sm2SignatureVerifiesAndFailsOnAChangedMessage() throws Exception {
        AsymmetricCipherKeyPair pair = CryptoHelper.generateECKeyPair("sm2p256v1");
        byte[] msg = ByteString.encodeUtf8("token body").toByteArray();
        // Sm2Sign gives r and s as numbers; 32 bytes each makes the r||s form that Sm2verify
        // takes.
        byte[] signature = CryptoHelper.bigIntegersToBytes(32, SM2Utils.Sm2Sign(msg, (ECPrivateKeyParameters) pair.getPrivate()));

        assertTrue(SM2Utils.Sm2verify(msg, signature, (ECPublicKeyParameters) pair.getPublic()));
        // Flipping the lowest bit of the first byte is enough to make verification fail.
        msg[0] ^= 1;
        assertFalse(SM2Utils.Sm2verify(msg, signature, (ECPublicKeyParameters) pair.getPublic()));
    }

    @Test
    public void deviceKeyEncryptsAndDecryptsTheMessage() {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        CryptoHelper helper = CryptoHelper.getInstance(app);
        // No key exists before generateRSAKey, so getPublicKey is null.
        assertNull(helper.getPublicKey());
        assertTrue(helper.generateRSAKey(app));
        assertNotNull(helper.getPublicKey());

        helper.setMessage("account 6222");
        helper.encrypt();
        assertNotEquals("account 6222", helper.getMessage());
        helper.decrypt();
        // The decrypted text is checked through the first log entry under the tag
        // AuthenticationSucceeded.
        assertEquals("account 6222", ShadowLog.getLogsForTag("AuthenticationSucceeded").get(0).msg);
    }

    @Test
    public void shortValuesFillTheRightEndOfTheirSlot() {
        // Width 4: 1 becomes 00 00 00 01 and 0x102 becomes 00 00 01 02, laid end to end.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 1, 2},
                CryptoHelper.bigIntegersToBytes(4, new BigInteger[]{BigInteger.ONE, BigInteger.valueOf(0x102)}));

        // about one signature in 128 has an r or s shorter than 32 bytes
        AsymmetricCipherKeyPair pair = CryptoHelper.generateECKeyPair("secp256k1");
        byte[] sha1 = ByteString.encodeUtf8("token body").sha1().toByteArray();
        // At about 1 in 128 per signature, the odds that 1500 runs contain no short r or s are
        // (127/128)^1500, under 1 in 100,000.
        for (int i = 0; i < 1500; i++) {
            byte[] signature = CryptoHelper.ECDSAGenerateSignature(sha1, false, (ECPrivateKeyParameters) pair.getPrivate());
            assertTrue(CryptoHelper.ECDSAVerifySignature(sha1, signature, false, (ECPublicKeyParameters) pair.getPublic()));
        }
    }
}
