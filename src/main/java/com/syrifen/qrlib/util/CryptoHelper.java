/*
 * Wraps RSA encryption of a held message string using a key-store key, plus static helpers for
 * two-key triple-DES key derivation, elliptic-curve key encoding and ECDSA signing and
 * verification. The instance methods all delegate to one LocalAndroidKeyStore, so generateRSAKey
 * must have created the entry under LocalAndroidKeyStore.keyName before encrypt, decrypt or the
 * key getters can return anything useful. encrypt and the no-argument decrypt read the message
 * field, so setMessage comes first. The static methods share no state. Signatures move between a
 * raw fixed-width r-then-s layout and DER through the private encode and decode helpers.
 */
package com.syrifen.qrlib.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.syrifen.sm.SM2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import okio.ByteString;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class CryptoHelper {


    /**
     * Shared instance. It is null until getInstance(Context) or setInstance runs, and every
     * getInstance(Context) call replaces it.
     */
    static private CryptoHelper instance = null;
    private LocalAndroidKeyStore mLocalAndroidKeyStore = new LocalAndroidKeyStore();
    private String message;

    /**
     * The context argument is not stored anywhere.
     */
    CryptoHelper(Context context) {


    }


    public static CryptoHelper getInstance(Context context) {
        // Builds a new helper, and so a new LocalAndroidKeyStore, on each call instead of reusing
        // the current instance.
        instance = new CryptoHelper(context);
        return instance;
    }

    public static CryptoHelper getInstance() {
        return instance;
    }

    public static void setInstance(CryptoHelper instance) {
        CryptoHelper.instance = instance;
    }

    public boolean generateRSAKey(Context context) {
        // Creates the RSA pair under the shared alias without requiring user authentication.
        // Returns false on any failure, or when the API level is below 19.
        return mLocalAndroidKeyStore.generateRSAKey(context, LocalAndroidKeyStore.keyName, false);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Encrypts message with the key-store public key and replaces message with the Base64 result.
     * If a padding or block-size error occurs, message is left unchanged.
     */
    public void encrypt() {

        String encrypt = "";

        try {
            Cipher cipher = mLocalAndroidKeyStore.getCryptoCipher(Cipher.ENCRYPT_MODE, null);

            byte[] ret = cipher.doFinal(message.getBytes());

            byte[] IV = cipher.getIV();

            // URL_SAFE on its own keeps Android's default line wrapping and trailing newline in
            // the output.
            encrypt = Base64.encodeToString(ret, Base64.URL_SAFE);

            // An RSA/ECB cipher has no IV, so with the RSA transformation only the ciphertext is
            // kept.
            if (IV != null) {
                encrypt += Base64.encodeToString(IV, Base64.URL_SAFE);
            }
            message = encrypt;

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decrypts message with the private key and only logs the plaintext. The message field itself
     * is not changed. Null or empty input returns at once.
     */
    public void decrypt() {

        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {


            Cipher cipher = mLocalAndroidKeyStore.getCryptoCipher(Cipher.DECRYPT_MODE, null);

            byte[] ret = cipher.doFinal(Base64.decode(message, Base64.URL_SAFE));

            Log.i("AuthenticationSucceeded", new String(ret));

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }


    public PublicKey getPublicKey() {
        return mLocalAndroidKeyStore.getPublicKey(LocalAndroidKeyStore.keyName);
    }

    public Certificate getCertificate() {
        return mLocalAndroidKeyStore.getCertificate(LocalAndroidKeyStore.keyName);
    }


    /**
     * Decodes Base64 with okio, decrypts with the key-store private key and returns the plaintext
     * bytes. Returns null for empty input or on padding or block-size errors.
     */
    public byte[] decrypt(String message) {

        if (TextUtils.isEmpty(message)) {
            return null;
        }

        try {

            Cipher cipher = mLocalAndroidKeyStore.getCryptoCipher(Cipher.DECRYPT_MODE, null);


            byte[] encrypted = ByteString.decodeBase64(message).toByteArray();
            // The hex dump of the ciphertext appears only when LogUtil is enabled. The length log
            // below is unconditional.
            if(LogUtil.isEnable()) {
                Log.i("decrypt", "encrypted = " + ByteString.of(encrypted).hex());
            }
            byte[] ret = cipher.doFinal(encrypted);
            Log.i("decrypt", "ret length = " + ret.length);
            return ret;

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            if(LogUtil.isEnable()) {
                Log.w("decrypt", "bad = " + message);
            }
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Derives a 16-byte key from an 8-byte block x and at least 16 key bytes. Both x and its
     * bitwise complement are encrypted with triple-DES, and the two 8-byte results are joined.
     * Wrong lengths or null input return null.
     */
    public static byte[] genUserSecretKey(byte[] x, byte[] key) {

        if (x == null || x.length != 8 || key ==null || key.length < 16) {
            return null;
        }

        // Builds a 24-byte K1,K2,K1 key: bytes 0-15 are copied as they are, then bytes 0-7 are
        // repeated at positions 16-23.
        byte[] mk = new byte[24];
        System.arraycopy(key, 0, mk, 0, 16);
        System.arraycopy(key, 0, mk, 16, 8);

        byte[] out1 = encrypt3Des(x, mk);

        // Flips x in place, so the caller's array holds the complement afterwards. For example,
        // 0x12 becomes 0xED.
        for (int i=0; i<x.length; i++) {
            x[i] ^= 0xff;
        }
        byte[] out2= encrypt3Des(x, mk);

        // The first half comes from x and the second half from its complement.
        byte[] out = new byte[16];
        System.arraycopy(out1, 0, out, 0, 8);
        System.arraycopy(out2, 0, out, 8, 8);
        return out;

    }

    /**
     * Uses ECB with no padding, so the length of datasource must be a multiple of 8. DESedeKeySpec
     * needs at least 24 key bytes. Any failure is logged and yields null.
     */
    public static byte[] encrypt3Des(byte[] datasource, byte[] key) {

        try{
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey deskey = keyfactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            return cipher.doFinal(datasource);
        }catch (Exception e) {
            Log.w("", e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Inverse of encrypt3Des, with the same rules on length and key size; any failure returns
     * null.
     */
    public static byte[] decrypt3Des(byte[] datasource, byte[] key){
        try{
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey deskey = keyfactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            return cipher.doFinal(datasource);
        }
        catch (Throwable e) {
            Log.w("Exception", e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Looks up a named curve in Bouncy Castle's custom curve table and generates a fresh pair from
     * a new SecureRandom. For an unknown name, getByName returns null and the call throws
     * NullPointerException.
     */
    public static AsymmetricCipherKeyPair generateECKeyPair(String type) {
        ECKeyPairGenerator eCKeyPairGenerator = new ECKeyPairGenerator();
        X9ECParameters x9ECParameters =  CustomNamedCurves.getByName(type);
        eCKeyPairGenerator.init(new ECKeyGenerationParameters(new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN()), new SecureRandom()));
        return eCKeyPairGenerator.generateKeyPair();
    }

    /**
     * A public key becomes a compressed point: on a 256-bit curve that is 33 bytes, a 0x02 or 0x03
     * prefix followed by x. A private key becomes the two's-complement bytes of d, which can be
     * shorter than the field or carry a leading zero. Any other type gives null.
     */
    public static byte[] ecckeyEncode(ECKeyParameters ecKeyParameters) {
        if (ecKeyParameters instanceof ECPublicKeyParameters) {
            ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) ecKeyParameters;
            return publicKeyParameters.getQ().getEncoded(true);
        } else if (ecKeyParameters instanceof ECPrivateKeyParameters) {
            ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters) ecKeyParameters;
            return privateKeyParameters.getD().toByteArray();
        }
        return null;
    }

    /**
     * Reverses the private branch of ecckeyEncode. The name "SM2" takes its domain from the SM2
     * class; any other name comes from the custom curve table.
     */
    public static ECPrivateKeyParameters getECPrivateKey(String name, byte[] encode) {
        ECDomainParameters ecDomainParameters = null;
        if(name.equals("SM2")) {
            ecDomainParameters = SM2.Instance().getDomainParameters();
        }else {
            X9ECParameters x9ECParameters =  CustomNamedCurves.getByName(name);
            ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN());
        }
        int len = encode.length;
        // When the top bit is set, a zero byte is prepended so BigInteger reads the value as
        // positive. For example, {0x80} becomes {0x00,0x80}, which is 128 instead of -128. An
        // empty array throws at encode[0].
        if ((encode[0] & 0X80) != 0){
            len += 1;
        }
        byte[] bytes = new byte[len];
        System.arraycopy(encode, 0, bytes, len - encode.length, encode.length);

        BigInteger d = new BigInteger(bytes);
        return new ECPrivateKeyParameters(d, ecDomainParameters);
    }

    /**
     * Decodes a compressed or uncompressed point on the chosen curve. decodePoint throws on bytes
     * that are not a valid point encoding.
     */
    public static ECPublicKeyParameters getECPubKey(String name, byte[] encode) {
        ECDomainParameters ecDomainParameters = null;
        ECCurve curve = null;
        if(name.equals("SM2")) {
            ecDomainParameters = SM2.Instance().getDomainParameters();
            curve = ecDomainParameters.getCurve();
        }else {
            X9ECParameters x9ECParameters =  CustomNamedCurves.getByName(name);
            curve = x9ECParameters.getCurve();

            ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN());
        }

        ECPoint Q = curve.decodePoint(encode);
        return new ECPublicKeyParameters(Q, ecDomainParameters);
    }

    /**
     * Signs msg as passed in, with no hashing here. With der true the result is a DER sequence;
     * otherwise it is r then s, each in a fixed-width slot. Returns null only if DER encoding
     * throws.
     */
    public static byte[] ECDSAGenerateSignature(byte[]msg, boolean der, ECKeyParameters key) {
        ECDSASigner ecdsaSigner = new ECDSASigner();
        ecdsaSigner.init(true, key);
        BigInteger []bigIntegers = ecdsaSigner.generateSignature(msg);
        try {
            if(der) {
                return derEncode(bigIntegers[0], bigIntegers[1]);
            }else{
                // The slot width is the order's bit length divided by 8. For a 256-bit order that
                // gives 32 bytes per slot and a 64-byte signature.
                int len = key.getParameters().getN().bitLength()/8;
                byte[] bytes = new byte[bigIntegers.length*len];
                int index = 0;
                for (BigInteger b : bigIntegers) {
                    byte[] bb = b.toByteArray();
                    // toByteArray can add a sign byte (33 bytes for a 32-byte value whose top bit
                    // is set) or return fewer bytes. The last len1 bytes are copied right-aligned,
                    // so a 31-byte value starts at offset 1 of its slot and the slot's first byte
                    // stays zero.
                    int len1 = Math.min(len, bb.length);
                    int offset = bb.length-len1;
                    System.arraycopy(bb, offset, bytes, index + len - len1, len1);
                    index += len;
                    Log.v("test",""+offset+" "+len1+" "+ByteString.of(bb).hex()+"/"+b.toString(16));
                }
                return bytes;
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Packs the integers the same right-aligned, fixed-width way as the raw branch of
     * ECDSAGenerateSignature, with the slot width given by the caller.
     */
    public static byte[] bigIntegersToBytes(int N_LEN, BigInteger []bigIntegers) {
        byte []bytes = new byte[bigIntegers.length*N_LEN];
        int index = 0;
        for (BigInteger b : bigIntegers) {
            byte[] bb = b.toByteArray();
            int len = Math.min(N_LEN, bb.length);
            int offset   = bb.length-len;
            System.arraycopy(bb, offset, bytes, index + N_LEN - len, len);
            index += N_LEN;
            Log.v("test",""+offset+" "+len+" "+ByteString.of(bb).hex()+"/"+b.toString(16));
        }
        return bytes;
    }

    /**
     * Reads a DER sequence of two integers. Input with a different structure throws
     * ClassCastException, which is not an IOException.
     */
    private static BigInteger [] derDecode(byte[] encoding) throws IOException {
        ASN1Sequence s = (ASN1Sequence) ASN1Primitive.fromByteArray(encoding);
        return new BigInteger[]{
                ((ASN1Integer) s.getObjectAt(0)).getValue(),
                ((ASN1Integer) s.getObjectAt(1)).getValue()
        };
    }

    /**
     * Produces SEQUENCE { INTEGER r, INTEGER s }, the usual DER form of an ECDSA signature.
     */
    private static byte[] derEncode(BigInteger r, BigInteger s)
            throws IOException {
        ASN1Integer[] asn1 = {new ASN1Integer(r), new ASN1Integer(s)};
        return new DERSequence(asn1).getEncoded("DER");
    }



    /**
     * Recovers r and s from either DER or two fixed-width halves, then checks them against data
     * with the public key. A DER parse IOException returns false.
     */
    public static boolean ECDSAVerifySignature(byte[]data, byte[]signature, boolean der, ECKeyParameters key) {

        ECDSASigner ecdsaSigner = new ECDSASigner();
        ecdsaSigner.init(false, key);
        int len = key.getParameters().getN().bitLength()/8;
        BigInteger r = null;
        BigInteger s = null;
        try {
            if(der) {
                BigInteger []bigIntegers = derDecode(signature);
                r = bigIntegers[0];
                s = bigIntegers[1];
            }else{
                byte[]buf_r = new byte[len+1]; // leading zero byte keeps the value positive
                byte[]buf_s = new byte[len+1];
                // The raw layout must be exactly r then s, each len bytes long. For a 256-bit
                // order, r is read from bytes 0-31 and s from bytes 32-63; shorter input throws.
                System.arraycopy(signature, 0, buf_r, 1, len);
                System.arraycopy(signature, len, buf_s, 1, len);
                r = new BigInteger(buf_r);
                s = new BigInteger(buf_s);
            }
        }catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        Log.v("test","len =" + len + " "+ r.toString(16)+" "+s.toString(16));

        return ecdsaSigner.verifySignature(data, r, s);
    }


}
