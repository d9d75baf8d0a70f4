/*
 * Issues and checks signed, time-limited QR tokens for one user and device. load() opens
 * SharedPreferences and restores the device id, the user id and a per-install key; the setters
 * normalise the ids to 16 characters and write changes back, so load must run before any setter.
 * getQRToken takes an unused, unexpired TokenTable row with the fewest shows and decrypts its
 * server-issued token and secret. It appends the device id, the remaining lifetime and the show
 * count, signs that body with the row's own key and returns the framed bytes as Base64, refilling
 * the store in the background when few rows remain. verifyToken parses the same frame and checks
 * the server signature against a built-in public key, then the device signature against the key
 * carried inside the token, then the expiry.
 */
package com.syrifen.qrlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syrifen.qrlib.rest.RestUtil;
import com.syrifen.qrlib.table.TokenTable;
import com.syrifen.qrlib.util.CommonUtil;
import com.syrifen.qrlib.util.CryptoHelper;
import com.syrifen.qrlib.util.Executor;
import com.syrifen.qrlib.util.LogUtil;
import com.syrifen.sm.SM2Utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import okio.Buffer;
import okio.ByteString;

import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class TokenManage {
    private static final String TAG = "TokenManage";
    private static final boolean BASE64EN = true;
    /**
     * Seconds per minute: the 32-bit time field in a token is multiplied by this before it is
     * compared with epoch seconds, so that field counts minutes; getQRToken also holds this many
     * seconds back from the remaining lifetime.
     */
    public static final int EXP_TIME = 60;
    /**
     * Extra seconds of margin that getQRToken subtracts, together with EXP_TIME, when it computes
     * how long a shown code may still be accepted.
     */
    public static final int ERR_TIME = 10;

    private static final String MK_HEX = "000102030405060708090a0b0c0d0e0f";
    /**
     * secp256k1
     */
    private static final String PUBKEY_HEX = "04" + "aca0068c12466893591bde12c2024c1009332e0004d07381e570b6c38d5e2803" + "335fcc60a6a9d1aeb2285a519d67d3911a7da03d69cc6cccf2ff58446e72595b";
    /**
     * SM2
     */
    private static final String SM2PUBKEY_HEX = "04" + "11103671B603F35F1339A6DB574DFC2EDD67C4010D17E65AFF85C7108553E6D1" + "1D24B2C216D6BAAE5F824CED41865FE686A739D76E7A676BE449D436072791C6";

    /**
     * Normalised device-id length in characters; getQRToken decodes it as hex, so 16 characters
     * become 8 bytes at the start of the token body.
     */
    public static final int DEV_ID_LEN = 16;
    private static final int USER_ID_LEN = 16;

    /**
     * Eager singleton; every caller shares the same preferences, ids and lastCode.
     */
    private static TokenManage instance = new TokenManage();
    private SharedPreferences mSharedPreferences;
    private String mImei = null;
    private String userId = null;
    private String m3DesKey;
    private String mDeviceId = null;
    /**
     * Last result code from a refill or a hit count limit, for callers to read through
     * getLastCode.
     */
    private int lastCode = QRSdk.UNKNOW;
    private String accountId;
    /**
     * Algorithm ids as they appear in the token header: byte 4 names the server signature's curve
     * and byte 7 names the device key's curve.
     */
    private static byte ALG_SECP192K1 = 3;
    private static byte ALG_SECP256K1 = 1;
    private static byte ALG_SM2 = 2;

    private TokenManage() {

    }

    public static TokenManage getInstance() {
        return instance;
    }

    public void load(Context context) {
        // Mode 0 is MODE_PRIVATE; the file is named after this class, and every later setter
        // writes into it.
        mSharedPreferences = context.getSharedPreferences(getClass().getName(), 0);
        String imei = mSharedPreferences.getString("imie", "");
        setImei(imei);
        String user = mSharedPreferences.getString("userId", "");
        setUserId(user);
        // a random key per install, kept with the app's own data
        m3DesKey = mSharedPreferences.getString("3desKey", "");
        if (TextUtils.isEmpty(m3DesKey)) {
            // Twelve random bytes become a 24-character hex string; get3DesKey never returns it
            // directly, only as a hash mixed with the user id.
            byte[] key = new byte[12];
            new SecureRandom().nextBytes(key);
            m3DesKey = ByteString.of(key).hex();
            mSharedPreferences.edit().putString("3desKey", m3DesKey).apply();
        }
    }

    public static String getDateFormatYYMMDDHHMMSS(long time) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date d1 = new Date(time);
        return df.format(d1);
    }

    public static String getDateFormatYMDHMS(long time) {
        // The ten zeros are literal text, since digits are not pattern letters, so the output is
        // 14 date digits followed by ten zeros, 24 characters in all.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss0000000000", Locale.getDefault());
        Date d1 = new Date(time);
        return df.format(d1);
    }

    public void setImei(String imei) {
        // Only a non-empty value that differs from the current one is written, which avoids an
        // extra preferences write on every load.
        if (!TextUtils.isEmpty(imei)) {
            if (!imei.equals(mImei)) {
                mSharedPreferences.edit().putString("imie", imei).apply();
            }
        }
        mImei = imei;
        // An empty value clears mImei but leaves mDeviceId as it was.
        if (TextUtils.isEmpty(mImei)) {
            return;
        }
        // Space padding is removed again by the trim in checkDeviceId, which left-pads with zeros
        // instead: "12345" becomes "0000000000012345".
        if (mImei.length() < DEV_ID_LEN) {
            StringBuilder stringBuilder = new StringBuilder(DEV_ID_LEN);
            stringBuilder.append(mImei);
            for (int i = 0; i < DEV_ID_LEN - mImei.length(); i++) {
                stringBuilder.append(" ");
            }
            mImei = stringBuilder.toString();
        }
        mDeviceId = checkDeviceId(mImei);
        Log.v(TAG, "setDeviceId " + mDeviceId);
    }

    public String getDeviceId() {
        // Lazy fill: the first read pulls the id from the device; if that read is empty too, the
        // previous mDeviceId is returned.
        if (TextUtils.isEmpty(mDeviceId)) {
            setImei(CommonUtil.readImei(QRSdk.getContext()));
        }
        return mDeviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        // A missing id is replaced by the current millisecond count; its 13 digits get three
        // leading zeros from checkUserId to reach 16 characters.
        if (TextUtils.isEmpty(userId)) {
            userId = System.currentTimeMillis() + "";
            userId = checkUserId(userId);
        }
        if (!TextUtils.isEmpty(userId)) {
            if (!userId.equals(this.userId)) {
                mSharedPreferences.edit().putString("userId", userId).apply();
            }
        }
        this.userId = userId;
        Log.v(TAG, "setUserId " + userId);
    }

    public String get3DesKey() {
        // SHA-1 over the stored random key followed by the user id, giving 40 hex characters, so
        // the derived key changes whenever the user id changes.
        return ByteString.encodeUtf8(m3DesKey + userId).sha1().hex();
    }

    public String getQRToken(final long t, int countLimit) {

        // Selects rows for the current user that are unused, issued no more than 180 s after t,
        // and still inside their window of (exp+1) minutes. A row stamped 1000 with exp 5 matches
        // until t/1000 reaches 1360. The least-shown rows come first, with at most 100 returned.
        List<TokenTable> list = TokenTable.find(TokenTable.class,
                "user_Id = ? and used = 0 and timestamp <= " + (180 + t / 1000) + " and  (timestamp + (exp+1)*60) > " + (t / 1000),
                new String[]{String.valueOf(getUserId())}, "", " show_count asc ", "100");
        Log.i(TAG, "found " + list.size() + " now t = " + t);
        // Returns null when no row matches, and also after the loop when every row was skipped or
        // failed.
        if (list.isEmpty()) {
            return null;
        }
        int index = 0;
        int len = list.size();
        do {
            TokenTable table = list.get(index++);
            try {
                Log.i(TAG, "token count  = " + table.getCount() + " / " + table.getTokenId() + " countLimit=" + countLimit);
                // A row shown countLimit times or more is skipped but kept, and lastCode records
                // why.
                if (table.getCount() >= countLimit) {
                    Log.w(TAG, "token count big than " + countLimit);
                    setLastCode(QRSdk.CODE_TOKEN_COUNT_LIMIT);
                    continue;
                }
                // The count is raised and saved before the code is built, so the byte written into
                // the body below is the new count.
                table.addCount();
                table.update();

                CryptoHelper cryptoHelper = CryptoHelper.getInstance();
                byte[] token = cryptoHelper.decrypt(table.getToken());
                byte[] secret = cryptoHelper.decrypt(table.getSecret());

                Buffer result = new Buffer();
                result.writeByte('T');
                result.writeByte('K');
                result.writeByte(0);
                result.writeByte(1);
                Buffer tokenBody = new Buffer();
                String deviceId = getDeviceId();
                // Only the last 16 characters are kept; after hex decoding they become 8 bytes
                // placed ahead of the server body.
                if (deviceId.length() > DEV_ID_LEN) {
                    deviceId = deviceId.substring(deviceId.length() - DEV_ID_LEN, deviceId.length());
                }
                tokenBody.write(ByteString.decodeHex(deviceId).toByteArray());
                // The token's first 8 bytes are its header; they are written separately into the
                // frame below, so only the rest goes into the body.
                tokenBody.write(token, 8, token.length - 8);
                // pad the body to a multiple of 4 bytes
                int s = (int) (tokenBody.size() % 4);
                // Example: 8 id bytes plus 61 token bytes give 69, so s is 1, three 0xff bytes are
                // added and the body becomes 72 bytes.
                if (s > 0) {
                    s = 4 - s;
                    for (int i = 0; i < s; i++) {
                        tokenBody.writeByte(0xff);
                    }
                }
                // Byte 0 holds the header length; the little-endian minute count that follows the
                // header is turned into expiry seconds.
                int hlen = token[0];
                long expTime = EXP_TIME * getLong(token, hlen);

                if (LogUtil.isEnable()) {
                    Log.i(TAG, "token " + ByteString.of(token).hex());
                }

                // Seconds this code may still be accepted, less 70 s of reserve: an expiry of
                // t/1000 + 300 gives 230. A negative value skips the row without deleting it.
                long time = expTime - ((t / 1000) + EXP_TIME + ERR_TIME); // s

                Log.i(TAG, "t=" + t + " expTime=" + expTime + " " + time);
                if (time < 0) {
                    Log.w(TAG, "out of time");
                    continue;
                }
                // Trailer of 8 bytes: remaining seconds as a 24-bit little-endian value, the show
                // count, then four zero bytes. verifyToken reads the seconds back from 8 bytes
                // before the end of its second message; values above 0xFFFFFF keep only their low
                // 24 bits.
                tokenBody.writeShortLe((int) (0Xffff & time));
                tokenBody.writeByte((byte) (time >> 16));
                tokenBody.writeByte((byte) table.getCount());
                tokenBody.writeIntLe(0);
                // Byte 3 is the server signature length; the device public key sits just before
                // that signature at the end of the token, 25 bytes for secp192k1 and 33 bytes for
                // the other two curves.
                int sigLen = token[3];
                if (token[7] == ALG_SECP192K1) {
                    ECKeyParameters keyParameters = CryptoHelper.getECPrivateKey("secp192k1", secret);
                    // Signs the SHA-1 of the body; the check against the embedded public key is
                    // only logged, and the signature is appended either way.
                    byte[] sha1 = tokenBody.sha1().toByteArray();
                    byte[] signature = CryptoHelper.ECDSAGenerateSignature(sha1, false, keyParameters);

                    byte[] pub2 = new byte[25];
                    System.arraycopy(token, token.length - sigLen - pub2.length, pub2, 0, pub2.length);
                    keyParameters = CryptoHelper.getECPubKey("secp192k1", pub2);
                    boolean ret = CryptoHelper.ECDSAVerifySignature(sha1, signature, false, keyParameters);
                    Log.i(TAG, "secp192k1 Verify2:" + ret);
                    tokenBody.write(signature);

                    token[6] = (byte) signature.length; // sign2BodyLen
                } else if (token[7] == ALG_SM2) {
                    ECKeyParameters keyParameters = CryptoHelper.getECPrivateKey("SM2", secret);
                    // SM2 signs the raw body, and readByteArray drains the buffer, so the body is
                    // written back before the signature is appended.
                    byte[] msg = tokenBody.readByteArray();
                    BigInteger[] sm2Sign = SM2Utils.Sm2Sign(msg, (ECPrivateKeyParameters) keyParameters);
                    byte[] signature = CryptoHelper.bigIntegersToBytes(32, sm2Sign);

                    byte[] pub2 = new byte[33];
                    System.arraycopy(token, token.length - sigLen - pub2.length, pub2, 0, pub2.length);
                    keyParameters = CryptoHelper.getECPubKey("SM2", pub2);
                    boolean ret = SM2Utils.Sm2verify(msg, signature, (ECPublicKeyParameters) keyParameters);
                    Log.i(TAG, "SM2 Verify2:" + ret);
                    tokenBody.write(msg);

                    tokenBody.write(signature);
                    token[6] = (byte) signature.length; // sign2BodyLen
                } else if (token[7] == ALG_SECP256K1) {
                    ECKeyParameters keyParameters = CryptoHelper.getECPrivateKey("secp256k1", secret);
                    byte[] sha1 = tokenBody.sha1().toByteArray();
                    byte[] signature = CryptoHelper.ECDSAGenerateSignature(sha1, false, keyParameters);

                    byte[] pub2 = new byte[33];
                    System.arraycopy(token, token.length - sigLen - pub2.length, pub2, 0, pub2.length);
                    keyParameters = CryptoHelper.getECPubKey("secp256k1", pub2);
                    boolean ret = CryptoHelper.ECDSAVerifySignature(sha1, signature, false, keyParameters);
                    Log.i(TAG, "secp256k1 Verify2:" + ret);
                    tokenBody.write(signature);

                    token[6] = (byte) signature.length; // sign2BodyLen
                } else {
                    // An unknown curve leaves the body unsigned and marks the second signature
                    // length as zero.
                    token[6] = 0; // sign2BodyLen
                }

                // Byte 5 is set to 8, the size of the trailer written above; verifyToken reads it
                // as the length of the second body block.
                token[5] = 8;

                // Frame layout: the four magic bytes, the modified 8-byte header, then the signed
                // body.
                result.write(token, 0, 8);
                byte[] tokenData = tokenBody.readByteArray();
                result.write(tokenData);

                if (LogUtil.isEnable()) {
                    // Logging-only self-check of the server signature against the built-in public
                    // key; exceptions are caught here, so a failed check cannot drop an otherwise
                    // good token.
                    try {
                        Log.v(TAG, "secret key  " + ByteString.of(secret).hex().substring(0, 4) + "... " + result.size());

                        Log.i(TAG, "QR tokenData:" + ByteString.of(tokenData).hex());
                        if (token[4] == ALG_SECP256K1) {
                            //test -- verify
                            byte[] msg = new byte[token[2]];
                            byte[] sign = new byte[token[3]];
                            System.arraycopy(tokenData, 0, msg, 0, msg.length);
                            System.arraycopy(tokenData, token[2], sign, 0, sign.length);
                            ECPublicKeyParameters pk2 = CryptoHelper.getECPubKey("secp256k1", ByteString.decodeHex(PUBKEY_HEX).toByteArray());
                            ByteString byteString = ByteString.of(msg).sha1();
                            byte[] msgsha1 = byteString.toByteArray();
                            boolean ret = CryptoHelper.ECDSAVerifySignature(msgsha1, sign, false, pk2);
                            Log.i(TAG, "secp256k1 msg1 sha1:" + byteString.hex() + " sign:" + ByteString.of(sign).hex() + " Verify1:" + ret);
                        } else if (token[4] == ALG_SM2) {
                            //test -- verify
                            byte[] msg = new byte[token[2]];
                            byte[] sign = new byte[token[3]];
                            System.arraycopy(tokenData, 0, msg, 0, msg.length);
                            System.arraycopy(tokenData, token[2], sign, 0, sign.length);
                            ECPublicKeyParameters pk2 = CryptoHelper.getECPubKey("SM2", ByteString.decodeHex(SM2PUBKEY_HEX).toByteArray());
                            boolean ret = SM2Utils.Sm2verify(msg, sign, pk2);
                            Log.i(TAG, "SM2 Verify1:" + ret);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ByteString byteString = result.readByteString();
                Log.w(TAG, "size=" + byteString.size());
                // The whole frame is returned as standard Base64, the same form
                // verifyToken(String) accepts.
                String ret = byteString.base64();
                if (LogUtil.isEnable()) {
                    Log.i(TAG, ret);
                }
                // Recounts live rows without the 180-second issue bound; with one row or none
                // left, counting the one just shown, 12 new tokens are requested on the Executor
                // so that this call does not wait on the network.
                List<TokenTable> list2 = TokenTable.find(TokenTable.class,
                        "user_Id = ? and used = 0  and  (timestamp + (exp+1)*60) > " + (t / 1000),
                        new String[]{String.valueOf(getUserId())}, "", " show_count asc ", "100");
                if (list2 == null || list2.size() <= 1) {
                    Executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //sync token
                                handleActionGetToken(false, 12);
                            } catch (Exception e) {
                                Log.e(TAG, "handleActionGetToken err", e);
                            }
                        }
                    });
                }
                return ret;
            } catch (Exception e) {
                // Any failure while building, such as a bad decrypt or key, deletes the row so it
                // is not tried again, and the loop moves on to the next candidate.
                Log.w(TAG, "get QRcode Token err", e);
                table.delete();
            }

        } while (index < len);
        return null;
    }

    private static long getStartTime() {
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart.getTime().getTime();
    }

    private static long getEndTime() {
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.set(Calendar.HOUR, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 999);
        return todayEnd.getTime().getTime();
    }

    /**
     * Process-wide counter; getSnID returns 1, 2, 3 and so on, and stays consistent across threads
     * because of AtomicInteger.
     */
    private static AtomicInteger sNId = new AtomicInteger(0);

    private static int getSnID() {
        return sNId.addAndGet(1);
    }

    private static String checkUserId(String id) {
        if (TextUtils.isEmpty(id)) {
            return id;
        }
        // Trims, then left-pads with zeros to 16 characters or keeps the first 16: "abc" becomes
        // thirteen zeros followed by "abc".
        id = id.trim();
        if (id.length() < USER_ID_LEN) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0, len = USER_ID_LEN - id.length(); i < len; i++) {
                stringBuilder.append("0");
            }
            stringBuilder.append(id);
            id = stringBuilder.toString();
        } else if (id.length() > USER_ID_LEN) {
            id = id.substring(0, USER_ID_LEN);
        }

        return id;
    }

    private static String checkDeviceId(String id) {
        if (TextUtils.isEmpty(id)) {
            return id;
        }
        // Same rule for device ids: trim, then left-pad with zeros to 16 characters or cut down to
        // the first 16.
        id = id.trim();
        if (id.length() < DEV_ID_LEN) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0, len = DEV_ID_LEN - id.length(); i < len; i++) {
                stringBuilder.append("0");
            }
            stringBuilder.append(id);
            id = stringBuilder.toString();
        } else if (id.length() > DEV_ID_LEN) {
            id = id.substring(0, DEV_ID_LEN);
        }

        return id;
    }

    /**
     * 3DES加密
     *
     * @param datasource
     * @param key
     * @param padding    是否需要填充以确保为8的倍数 否则输入数据长度必须是8的倍数
     * @return
     */
    public static byte[] encrypt3Des(byte[] datasource, byte[] key, boolean padding) {
        try {
            if (padding) {
                int len = datasource.length;
                //内容补齐到有8的整数倍 每个8 bytes 就是64 bits
                int paddinglen = ((len - 1) / 8 + 1) * 8;
                byte[] data = new byte[paddinglen];
                Arrays.fill(data, (byte) 0);
                System.arraycopy(datasource, 0, data, 0, len);
                datasource = data;
            }
            // DESedeKeySpec needs at least 24 key bytes; a shorter key throws, and the catch below
            // turns that into a null result.
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey deskey = keyfactory.generateSecret(spec);
            // ECB without padding needs input whose length is a multiple of 8, so unpadded input
            // of any other length fails and null is returned.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            return cipher.doFinal(datasource);
        } catch (Exception ex) {
            Log.w(TAG, ex.getLocalizedMessage(), ex);
        }
        return null;
    }

    public int handleActionGetToken(boolean force, int total) {
        // One retry when the first request reports a low account balance; any other code is
        // returned at once, and the final code is stored in lastCode.
        int ret = RestUtil.getInstance().getToken(accountId, total);
        if (QRSdk.CODE_ACCOUNT_BAL_LOW == ret) {
            ret = RestUtil.getInstance().getToken(accountId, total);
        }
        setLastCode(ret);
        return ret;
    }

    public void deleteAllToken() {
        TokenTable.deleteAll(TokenTable.class);
        Log.v(TAG, "delete all token");
    }

    public void deleteToken(String tokenId) {
        // Deletes every row whose token_Id matches; a null id is turned into the string "null" by
        // String.valueOf.
        TokenTable.deleteAll(TokenTable.class, "token_Id = ?", String.valueOf(tokenId));
        Log.v(TAG, "delete token " + tokenId);
    }

    public int getLastCode() {
        return lastCode;
    }

    public void setLastCode(int lastCode) {
        this.lastCode = lastCode;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public static int verifyToken(String base64) {
        // Returns -1 for text that is not Base64, otherwise the result of the byte check: 0 valid,
        // 1 a failed signature or expiry, -1 a bad frame.
        ByteString token = ByteString.decodeBase64(base64);
        return token == null ? -1 : verifyToken(token.toByteArray());
    }

    public static int verifyToken(byte[] token) {
        // With a positive offset from RestUtil, the clock is that offset plus elapsedRealtime,
        // which does not follow changes to the wall clock; otherwise the system time is used. Both
        // are reduced to seconds.
        long now = RestUtil.getInstance().getDeltaElapsedTime();
        if (now > 0) {
            now = now + SystemClock.elapsedRealtime();
        } else {
            now = System.currentTimeMillis();
        }
        now = now / 1000;

        Buffer buffer = new Buffer();
        buffer.write(token);

        byte[] id = new byte[4];
        byte[] ID = {'T', 'K', 0, 1}; // 4;
        buffer.read(id);
        // Rejects anything that does not start with the 'T','K',0,1 magic.
        if (!Arrays.equals(id, ID)) {
            return -1;
        }

        byte[] data = new byte[token.length - 4];
        buffer.read(data);
        Log.i(TAG, "data: " + ByteString.of(data).hex());
        try {
            // Header fields: the lengths are masked with 0xff so that values above 127 stay
            // positive; the two algorithm bytes are compared as they are.
            int hlen = data[0];
            int body1len = data[2] & 0xff;
            int sig1len = data[3] & 0xff;
            int alg1 = data[4];

            int body2len = data[5] & 0xff;
            int sig2len = data[6] & 0xff;
            int alg2 = data[7];

            byte[] msg = new byte[body1len];
            byte[] sign = new byte[sig1len];
            // The first message starts right after the header, and its server signature follows it
            // directly.
            System.arraycopy(data, hlen, msg, 0, msg.length);
            System.arraycopy(data, hlen + body1len, sign, 0, sign.length);

            // The device public key is the last 25 or 33 bytes of the first message, depending on
            // the second algorithm byte.
            byte[] pub2 = new byte[alg2 == ALG_SECP192K1 ? 25 : 33];
            System.arraycopy(msg, msg.length - pub2.length, pub2, 0, pub2.length);
            // Expiry in epoch seconds, from the minute count 8 bytes into the first message.
            long T = getLong(msg, 8) * EXP_TIME;

            boolean ret = false;

            // secp256k1 checks the signature over SHA-1 of the message, while SM2 checks over the
            // raw message; any other id fails the token.
            if (alg1 == ALG_SECP256K1) {
                ECPublicKeyParameters pk2 = CryptoHelper.getECPubKey("secp256k1", ByteString.decodeHex(PUBKEY_HEX).toByteArray());
                ByteString byteString = ByteString.of(msg).sha1();
                byte[] msgsha1 = byteString.toByteArray();
                Log.i(TAG, "msg1 sha1:" + byteString.hex() + " sign:" + ByteString.of(sign).hex());
                ret = CryptoHelper.ECDSAVerifySignature(msgsha1, sign, false, pk2);
            } else if (alg1 == ALG_SM2) {
                ECPublicKeyParameters pk2 = CryptoHelper.getECPubKey("SM2", ByteString.decodeHex(SM2PUBKEY_HEX).toByteArray());
                ret = SM2Utils.Sm2verify(msg, sign, pk2);
            } else {
                ret = false;
            }
            Log.i(TAG, "Verify:" + ret + " " + alg1);
            if (ret) {
                // The second message covers the first body, the server signature and the second
                // body as one contiguous run, and its signature follows.
                byte[] msg2 = new byte[body1len + sig1len + body2len];
                byte[] sign2 = new byte[sig2len];
                Log.i(TAG, "msg2 len:" + body1len + " + " + sig1len + "  + " + body2len + " = " + msg2.length);
                System.arraycopy(data, hlen, msg2, 0, msg2.length);
                System.arraycopy(data, hlen + body1len + sig1len + body2len, sign2, 0, sign2.length);

                // Remaining seconds that getQRToken wrote as a 24-bit little-endian value at the
                // start of the 8-byte trailer.
                int t = (msg2[msg2.length - 8] & 0xff) + ((msg2[msg2.length - 7] & 0xff) << 8) +
                        ((msg2[msg2.length - 6] & 0xff) << 16);


                if (alg2 == ALG_SECP192K1) {
                    ByteString byteString = ByteString.of(msg2).sha1();
                    byte[] msgsha2 = byteString.toByteArray();
                    Log.i(TAG, "msg2 sha1:" + byteString.hex() + " sign2:" + ByteString.of(sign2).hex());
                    ECPublicKeyParameters pk3 = CryptoHelper.getECPubKey("secp192k1", pub2);
                    ret = CryptoHelper.ECDSAVerifySignature(msgsha2, sign2, false, pk3);
                } else if (alg2 == ALG_SECP256K1) {
                    ByteString byteString = ByteString.of(msg2).sha1();
                    byte[] msgsha2 = byteString.toByteArray();
                    Log.i(TAG, "msg2 sha1:" + byteString.hex() + " sign2:" + ByteString.of(sign2).hex());
                    ECPublicKeyParameters pk3 = CryptoHelper.getECPubKey("secp256k1", pub2);
                    ret = CryptoHelper.ECDSAVerifySignature(msgsha2, sign2, false, pk3);
                } else if (alg2 == ALG_SM2) {
                    ECPublicKeyParameters pk3 = CryptoHelper.getECPubKey("SM2", pub2);
                    ret = SM2Utils.Sm2verify(msg2, sign2, pk3);
                } else {
                    ret = false;
                }
                Log.i(TAG, "VerifySignature2  :" + ret + " " + alg2);
                if (ret) {
                    // Rejects once the clock passes the expiry minus the remaining seconds: with T
                    // = 10000 and t = 230 the token holds until now reaches 9770.
                    if (now > T - t) {
                        ret = false;
                    }
                    Log.i(TAG, "T=" + T + " t=" + t + " c=" + now + " " + ret);
                }
            }
            Log.i(TAG, "verifyToken:" + ret);
            // 0 means both signatures and the time passed; 1 means a check failed; -1, below,
            // means the bytes could not be parsed.
            return ret ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // reads a little-endian unsigned 32-bit value
    public static long getLong(byte[] bytes, int index) {
        // Little-endian unsigned 32-bit read: bytes 2C 01 00 00 give 300. index + 3 must lie
        // inside the array, or an ArrayIndexOutOfBoundsException is thrown.
        long value = 0;
        value |= bytes[index + 3] & 0xff;
        value <<= 8;

        value |= bytes[index + 2] & 0xff;
        value <<= 8;

        value |= bytes[index + 1] & 0xff;
        value <<= 8;
        value |= bytes[index] & 0xff;
        return value;
    }
}
