/*
 * Signs and verifies with SM2 through Bouncy Castle's SM2Signer in plain encoding rather than DER.
 * Sm2Sign returns r and s as numbers, and a caller turns them into fixed-width bytes, as
 * CryptoTest does with CryptoHelper.bigIntegersToBytes(32, ...), before passing them to Sm2verify.
 */
package com.syrifen.sm;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

public class SM2Utils {

    /**
     * SM3 with the default user id; returns {r, s}.
     */
    public static BigInteger[] Sm2Sign(byte[] msg, ECPrivateKeyParameters key) throws CryptoException, IOException {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, key);
        signer.update(msg, 0, msg.length);
        // decode splits the fixed-width signature in half, sizing each part from the curve order
        // N.
        return PlainDSAEncoding.INSTANCE.decode(key.getParameters().getN(), signer.generateSignature());
    }

    /**
     * The signature is r||s, 32 bytes each.
     */
    public static boolean Sm2verify(byte[] msg, byte[] signature, ECPublicKeyParameters key) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, key);
        signer.update(msg, 0, msg.length);
        return signer.verifySignature(signature);
    }
}
