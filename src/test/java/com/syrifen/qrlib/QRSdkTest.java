/*
 * Drives QRSdk against a local TokenServer with three accounts: ACCOUNT with a balance of 1550,
 * LOW with 900 and EDGE with 1000. Each test starts from an activated device, because setUp grants
 * the phone permission, sets the IMEI, points the SDK at the server and activates with CODE;
 * tearDown stops the server. The tests read stored tokens directly through TokenTable and check
 * codes, balances and the tokens left after use, disabling, deactivation and server or network
 * failures.
 */
package com.syrifen.qrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.syrifen.qrlib.rest.Constants;
import com.syrifen.qrlib.rest.RestUtil;
import com.syrifen.qrlib.table.TokenTable;
import com.syrifen.qrlib.util.CryptoHelper;
import com.syrifen.sm.SM2Utils;
import com.syrifen.stubs.AndroidKeyStoreProvider;
import com.syrifen.stubs.TokenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class QRSdkTest {

    private static final String CODE = "ACTIVATE-0001";
    private static final String ACCOUNT = "6222000011112222";
    private TokenServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new TokenServer(0, Constants.secretKey, Set.of(CODE),
                Map.of(ACCOUNT, 1550, "LOW", 900, "EDGE", 1000));
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("861234567890123");
        QRSdk.setHost(false, "127.0.0.1", server.getPort());
        // The expected device id is the IMEI with a "0" in front.
        assertEquals("0861234567890123", QRSdk.getDeviceInfo(app).get("deviceId"));
        assertEquals(QRSdk.CODE_SUCCESS, QRSdk.activeDevice(CODE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<TokenTable> tokens() {
        // All stored token rows, with no filter, order or limit.
        return TokenTable.find(TokenTable.class, null, null, null, null, null);
    }

    private static String qrCode(String accountId) {
        Map<String, Object> map = QRSdk.getQRCode(accountId);
        assertEquals(QRSdk.CODE_SUCCESS, map.get("ret"));
        return (String) map.get("qrcode");
    }

    /**
     * The code's second signature, over body 1, signature 1 and body 2, by the per-token key.
     */
    private static boolean secondSignatureVerifies(String code) {
        byte[] data = ByteString.decodeBase64(code).toByteArray();
        // Header bytes 6, 7 and 9 give the lengths of body 1, signature 1 and body 2, which follow
        // one another from byte 12; their sum is the signed length. Example: lengths 100, 64 and
        // 20 give msg as bytes 12 to 195.
        int signed = data[4 + 2] + data[4 + 3] + data[4 + 5];
        byte[] msg = Arrays.copyOfRange(data, 12, 12 + signed);
        // Signature 2 follows right after the signed part, its length taken from byte 10.
        byte[] sign = Arrays.copyOfRange(data, 12 + signed, 12 + signed + data[4 + 6]);
        // The per-token public key ends body 1: 25 bytes when byte 11 is 3, else 33.
        byte[] pub = Arrays.copyOfRange(msg, data[4 + 2] - (data[4 + 7] == 3 ? 25 : 33), data[4 + 2]);
        // Byte 11 picks the scheme: 2 is SM2 over the raw message, 3 is ECDSA over secp192k1 and
        // any other value ECDSA over secp256k1, both ECDSA cases on the SHA-1 of the message.
        if (data[4 + 7] == 2) {
            return SM2Utils.Sm2verify(msg, sign, CryptoHelper.getECPubKey("SM2", pub));
        }
        String curve = data[4 + 7] == 3 ? "secp192k1" : "secp256k1";
        return CryptoHelper.ECDSAVerifySignature(ByteString.of(msg).sha1().toByteArray(), sign, false, CryptoHelper.getECPubKey(curve, pub));
    }

    /**
     * Sets a stored token's own expiry to 0 minutes, encrypted to the device key as the server does.
     */
    private static void expire(TokenTable table) throws Exception {
        byte[] token = CryptoHelper.getInstance().decrypt(table.getToken());
        // The first byte of the decrypted token gives where four bytes begin, and those four are
        // zeroed.
        Arrays.fill(token, token[0], token[0] + 4, (byte) 0);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, CryptoHelper.getInstance().getPublicKey());
        table.setToken(ByteString.of(cipher.doFinal(token)).base64());
        // Re-encrypted with the device public key under PKCS#1 padding; update keeps the id, so
        // the same row is replaced.
        table.update();
    }

    @Test
    public void makesCodesSignedByTheTokenKeyOnEachCurve() {
        for (String curve : new String[]{"secp256k1", "secp192k1", "SM2"}) {
            server.setCurve(curve);
            // Clearing the stored tokens first makes the next code use tokens issued under the
            // newly set curve.
            QRSdk.disableToken();
            String code = qrCode(ACCOUNT);
            assertTrue(curve, secondSignatureVerifies(code));
            // the stand-in's issuer key is not the real issuer's
            assertEquals(1, TokenManage.verifyToken(code));
        }
        // -1 both for bytes that do not form a code and for text that is not Base64.
        assertEquals(-1, TokenManage.verifyToken(ByteString.encodeUtf8("not a code").toByteArray()));
        assertEquals(-1, TokenManage.verifyToken("not base64!"));
    }

    @Test
    public void usedDisabledAndInactiveDevicesLeaveNoTokens() {
        qrCode(ACCOUNT);
        // One code leaves 12 tokens stored, and the later counts start from there.
        assertEquals(12, tokens().size());
        String tokenId = tokens().get(0).getTokenId();
        QRSdk.usedToken(tokenId);
        assertEquals(11, tokens().size());
        assertTrue(tokens().stream().noneMatch(t -> t.getTokenId().equals(tokenId)));
        QRSdk.disableToken();
        assertTrue(tokens().isEmpty());

        qrCode(ACCOUNT);
        // Deactivation returns 0 and deletes the tokens just fetched; later codes fail with
        // CODE_DEVICE_INACTIVE.
        assertEquals(0, QRSdk.inactiveDevice());
        assertTrue(tokens().isEmpty());
        assertEquals(QRSdk.CODE_DEVICE_INACTIVE, QRSdk.getQRCode(ACCOUNT).get("ret"));
    }

    @Test
    public void takenTokensAreDeletedByTheTokenList() {
        qrCode(ACCOUNT);
        String tokenId = tokens().get(3).getTokenId();
        // The server marks the token as taken, so getTokenList(null) lists it and its row is
        // deleted.
        server.take(tokenId);
        assertEquals(QRSdk.CODE_SUCCESS, RestUtil.getInstance().getTokenList(null));
        assertEquals(11, tokens().size());
        assertTrue(tokens().stream().noneMatch(t -> t.getTokenId().equals(tokenId)));
    }

    @Test
    public void offlineCodesComeFromStoredTokens() throws Exception {
        qrCode(ACCOUNT);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // With no active network the next code has to come from the stored tokens.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertNotNull(qrCode(""));
        // tokens past their own expiry are passed over for the next
        for (TokenTable table : tokens()) {
            // Expires only tokens whose count is still 0, leaving those already counted.
            if (table.getCount() == 0) {
                expire(table);
            }
        }
        assertNotNull(qrCode(""));
        QRSdk.disableToken();
        // With no stored tokens and no network the result is CODE_NET_DISCONNECTED.
        assertEquals(QRSdk.CODE_NET_DISCONNECTED, QRSdk.getQRCode("").get("ret"));
    }

    @Test
    public void balanceRulesAndAccountErrors() {
        // An account the server does not know gives CODE_ACCOUNT_INACTIVE.
        assertEquals(QRSdk.CODE_ACCOUNT_INACTIVE, QRSdk.getQRCode("UNKNOWN").get("ret"));
        // a balance of 1000 allows no code
        assertEquals(QRSdk.CODE_TOKEN_COUNT_LIMIT, QRSdk.getQRCode("EDGE").get("ret"));
        // The balance is still recorded even though no code was made.
        assertEquals(1000, RestUtil.getInstance().getBalance());

        qrCode(ACCOUNT);
        assertEquals(1550, RestUtil.getInstance().getBalance());
        assertEquals(QRSdk.CODE_ACCOUNT_BAL_LOW, QRSdk.getQRCode("LOW").get("ret"));
        // Expects the LOW reply to leave no stored tokens, including those fetched for ACCOUNT.
        assertTrue(tokens().isEmpty());
    }

    @Test
    public void serverAndNetworkErrors() throws Exception {
        // An activation code the server does not accept gives CODE_IRQ_TOKEN_EXP.
        assertEquals(QRSdk.CODE_IRQ_TOKEN_EXP, QRSdk.activeDevice("WRONG"));
        String secretKey = Constants.secretKey;
        // A wrong key changes both the request sign and the header; it is restored in finally
        // because Constants.secretKey is shared by every test.
        Constants.secretKey = "not the server's";
        try {
            assertEquals(QRSdk.CODE_IRQ_FAIL, QRSdk.activeDevice(CODE));
        } finally {
            Constants.secretKey = secretKey;
        }

        // A socket that is bound but never accepts or answers leaves the request waiting until the
        // read times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            QRSdk.setHost(false, "127.0.0.1", silent.getLocalPort());
            assertEquals(QRSdk.CODE_NET_TIMEOUT, QRSdk.activeDevice(CODE));
        }
        int closed;
        // Opening and closing a socket yields a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        QRSdk.setHost(false, "127.0.0.1", closed);
        assertEquals(QRSdk.CODE_NET_DISCONNECTED, QRSdk.activeDevice(CODE));
    }
}
