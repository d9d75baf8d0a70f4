/*
 * Manages one RSA key pair in the Android key store and hands out ciphers for it. generateRSAKey
 * creates the pair, using KeyGenParameterSpec on API 23 and above and KeyPairGeneratorSpec on API
 * 19 to 22. getCryptoCipher then reloads the store and picks the public key for encryption or the
 * private key for any other mode. mAlgorithm holds the cipher transformation and decides which key
 * lookup runs. The dump overloads write key material and parameters to the log.
 */
package com.syrifen.qrlib.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public class LocalAndroidKeyStore {

    /**
     * A single alias shared by key generation, cipher lookup and CryptoHelper's key getters.
     */
    public static final String keyName = "key";
    private String mAlgorithm = null;
    private String AES_ALGORITHM = "AES/CBC/PKCS7Padding";
    private String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Must be loaded with load(null) before use; generateRSAKey and getCryptoCipher each do this.
     * It stays null if getInstance fails in the constructor.
     */
    private KeyStore mStore;

    LocalAndroidKeyStore(){
        try {
            mStore = KeyStore.getInstance("AndroidKeyStore");
            mAlgorithm = RSA_ALGORITHM;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dump(byte[] sign) {
        if(sign == null) {
            Log.i("dump", "null");
            return;
        }
        Log.i("dump", "len="+sign.length+" "+Arrays.toString(sign));
    }


    /**
     * Returns true on API 19 and above when no exception occurs. Returns false below API 19, where
     * nothing is generated, or on any exception.
     */
    boolean generateRSAKey(Context context, String keyAlias, boolean userAuthRequired){
        try {

            mStore.load(null);
            if (Build.VERSION.SDK_INT >= 23) {
                // The pair may be used to encrypt, decrypt and sign. PKCS1Padding must be among
                // the encryption paddings because getCryptoCipher uses RSA/ECB/PKCS1Padding.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                        .setDigests("SHA-1","SHA-256","SHA-512")
                        .setSignaturePaddings("PSS")
                        .setEncryptionPaddings("OAEPPadding", "PKCS1Padding")
                        .setUserAuthenticationRequired(userAuthRequired)
                        .build();
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                keyPairGenerator.initialize(spec);

                KeyPair keyPair = keyPairGenerator.generateKeyPair();

                dump(keyPair);

                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                signature.initSign(keyPair.getPrivate());
                mAlgorithm = RSA_ALGORITHM;

            }else if(Build.VERSION.SDK_INT >= 19) {
                SecureRandom sr;
                String SHA1PRNG = "SHA1PRNG";
                if (Build.VERSION.SDK_INT >= 17) {
                    sr = SecureRandom.getInstance(SHA1PRNG, "Crypto");
                } else {
                    sr = SecureRandom.getInstance(SHA1PRNG);
                }
                sr.setSeed(sr.nextLong());

                // The legacy spec needs a Context and the certificate fields below; the pair is
                // 2048-bit RSA.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        // You'll use the alias later to retrieve the key.  It's a key for the key!
                        .setAlias(keyAlias)
                        .setKeyType("RSA")

                        .setKeySize(2048)
                        // The subject used for the self-signed certificate of the generated pair
                        .setSubject(new X500Principal("CN=test"))
                        // The serial number used for the self-signed certificate of the
                        // generated pair.
                        .setSerialNumber(BigInteger.ONE)
                        // Date range of validity for the generated pair.
                        .setStartDate(new Date())
                        .setEndDate(new Date(System.currentTimeMillis() + 31449600000l))
                        .build();

                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                keyPairGenerator.initialize(spec);

                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                dump(keyPair);
                mAlgorithm = RSA_ALGORITHM;
            }
            return Build.VERSION.SDK_INT >= 19;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Logs both keys, then the public parameters. For RSA these are the modulus and exponent; for
     * EC they are the curve, cofactor, generator, order and the point's coordinates. Lookup
     * failures are only printed.
     */
    private void dump(KeyPair keyPair) {
        if(keyPair == null) {
            return;
        }
        Log.i("dump", "Private ");
        dump(keyPair.getPrivate());
        Log.i("dump", "Public ");
        dump(keyPair.getPublic());
        KeyFactory factory = null;
        if (keyPair.getPublic().getAlgorithm().startsWith("RSA")) {
            try {
                factory = KeyFactory.getInstance("RSA");
                RSAPublicKeySpec rsaPublicKeySpec = factory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
                BigInteger modulus = rsaPublicKeySpec.getModulus();
                BigInteger exponent = rsaPublicKeySpec.getPublicExponent();
                Log.i("dump", "modulus "+modulus);
                Log.i("dump", "exponent "+exponent);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }

        }else if (keyPair.getPublic().getAlgorithm().startsWith("EC")) {
            try {
                factory = KeyFactory.getInstance("EC");
                ECPublicKeySpec keySpec = factory.getKeySpec(keyPair.getPublic(), ECPublicKeySpec.class);
                Log.i("dump", "getCurve " + keySpec.getParams().getCurve());
                Log.i("dump", "getCofactor " + keySpec.getParams().getCofactor());
                Log.i("dump", "getGenerator " + keySpec.getParams().getGenerator());
                Log.i("dump", "getOrder " + keySpec.getParams().getOrder());
                Log.i("dump", "getAffineX " + keySpec.getW().getAffineX());
                Log.i("dump", "getAffineY " + keySpec.getW().getAffineY());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Logs the algorithm, the format and the encoded bytes, printing "null" when the key exposes
     * no encoding.
     */
    private void dump(Key key) {
        if(key==null) {
            return;
        }
        Log.i("dump", key.getAlgorithm()+" "+key.getFormat()+" "+(key.getEncoded()==null?"null":"len="+key.getEncoded().length+" "+Arrays.toString(key.getEncoded())));
    }

    /**
     * Returns an initialised Cipher for mode, or null on any exception. Encryption uses the
     * certificate's public key and ignores IV. Other modes use the private key, wrapping IV in an
     * IvParameterSpec when one is given.
     */
    Cipher getCryptoCipher(int mode, byte[]IV) {
        try {

            mStore.load(null);
            Key key = null;
            // When the AES branch finds a stored key whose algorithm is RSA, it switches
            // mAlgorithm to the RSA transformation, so the RSA branch below runs in the same call.
            if(mAlgorithm.startsWith("AES")) {
                key = mStore.getKey(keyName, null);

                if (key == null) {
                    Log.w("keystore", "get SecretKey null");
                    return null;
                }
                if(LogUtil.isEnable()) {
                    dump(key);
                }
                if (key.getAlgorithm().startsWith("RSA")) {
                    mAlgorithm = RSA_ALGORITHM;

                }
            }
            if(mAlgorithm.startsWith("RSA")) {
                // The entry is read without a password. A missing alias yields null; the
                // dereference below then throws into the catch, and the method returns null.
                KeyStore.PrivateKeyEntry rsaPrivateKey = (KeyStore.PrivateKeyEntry)mStore
                        .getEntry(keyName, null);

                if (mode == Cipher.ENCRYPT_MODE) {
                    key = rsaPrivateKey.getCertificate().getPublicKey();
                } else {
                    key = rsaPrivateKey.getPrivateKey();
                }

                if(LogUtil.isEnable()) {

                    dump(key);
                }
            }

            // The transformation comes from mAlgorithm, so it must match a padding the key allowed
            // when it was generated.
            Cipher cipher = Cipher.getInstance(mAlgorithm);

            if(mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            }else{
                if(IV != null) {
                    cipher.init(mode, key, new IvParameterSpec(IV));
                }
                else {
                    cipher.init(mode, key);

                }
            }

            return cipher;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Opens its own key store instance instead of using mStore. Returns null when the alias has no
     * certificate or loading fails.
     */
    public PublicKey getPublicKey(String alias) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate cert = keyStore.getCertificate(alias);
            if (cert == null) {
                return null;
            }
            return cert.getPublicKey();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like getPublicKey, but returns the certificate itself, or null for an unknown alias or on a
     * load failure.
     */
    public Certificate getCertificate(String alias) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.getCertificate(alias);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }


}
