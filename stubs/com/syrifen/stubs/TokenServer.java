/*
 * A stand-in for the token server, which can't be had here: a small HTTP server on 127.0.0.1
 * that registers devices, reports balances, issues tokens and lists the tokens that a point of
 * sale has taken, from its own state. Its issuer key is its own, so the SDK's check of a token's
 * first signature, made against the real issuer's key, refuses the tokens that it issues.
 */
package com.syrifen.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrifen.qrlib.QRSdk;
import com.syrifen.qrlib.util.CryptoHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;

import io.jsonwebtoken.Jwts;
import okio.Buffer;
import okio.ByteString;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;

public class TokenServer {

    /** How long a token stays valid, in minutes. */
    private static final int EXP_MINUTES = 24 * 60;

    private final HttpServer server;
    private final String secretKey;
    private final Set<String> activationCodes;
    private final Map<String, Integer> balances;
    private final SecureRandom random = new SecureRandom();
    private final ECPrivateKeyParameters issuerKey = (ECPrivateKeyParameters) CryptoHelper.generateECKeyPair("secp256k1").getPrivate();
    private final Map<String, PublicKey> deviceKeys = new HashMap<>();
    private final Map<String, String> userDevices = new HashMap<>();
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Set<String> taken = new HashSet<>();
    private String curve = "secp256k1";
    private int serial = 0;

    /**
     * Listens on 127.0.0.1 at port, or a free port for 0. secretKey is what the SDK's requests are
     * signed under; balances maps account ids to their balances.
     */
    public TokenServer(int port, String secretKey, Set<String> activationCodes, Map<String, Integer> balances) throws IOException {
        this.secretKey = secretKey;
        this.activationCodes = activationCodes;
        this.balances = balances;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[]{"/api/v1/synctime", "/api/v1/register", "/api/v1/checkBalances", "/api/v1/issue", "/api/token/list"}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The curve of the per-token keys of the tokens issued from now on: secp256k1, secp192k1 or SM2.
     */
    public synchronized void setCurve(String curve) {
        this.curve = curve;
    }

    /**
     * The point of sale's part: the token has been taken.
     */
    public synchronized void take(String tokenId) {
        taken.add(tokenId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            synchronized (this) {
                reply = reply(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = code(QRSdk.CODE_IRQ_FAIL);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject reply(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/v1/synctime")) {
            return code(QRSdk.CODE_SUCCESS).fluentPut("time", System.currentTimeMillis());
        }
        String devId;
        try {
            devId = Jwts.parser().setSigningKey(secretKey.getBytes()).parseClaimsJws(exchange.getRequestHeaders().getFirst("Authorization")).getBody().get("dev", String.class);
        } catch (Exception e) {
            return code(QRSdk.CODE_IRQ_FAIL);
        }
        if (path.equals("/api/token/list")) {
            String query = exchange.getRequestURI().getQuery();
            String tokenId = query != null && query.startsWith("tokenId=") ? query.substring("tokenId=".length()) : null;
            JSONArray list = new JSONArray();
            for (String id : taken) {
                if (devId.equals(userDevices.get(tokenUsers.get(id))) && (tokenId == null || tokenId.equals(id))) {
                    list.add(new JSONObject().fluentPut("tokenId", id).fluentPut("verify_result", 1));
                }
            }
            return code(QRSdk.CODE_SUCCESS).fluentPut("list", list);
        }
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!sign(body).equals(body.getString("sign"))) {
            return code(QRSdk.CODE_IRQ_FAIL);
        }
        if (path.equals("/api/v1/register")) {
            if (!activationCodes.contains(body.getString("token"))) {
                return code(QRSdk.CODE_IRQ_TOKEN_EXP);
            }
            byte[] encoded = ByteString.decodeBase64(body.getString("pubKey")).toByteArray();
            deviceKeys.put(body.getString("devId"), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
            String userId = String.valueOf(1_000_000_000_000_000L + (random.nextLong() & Long.MAX_VALUE) % 9_000_000_000_000_000L);
            userDevices.put(userId, body.getString("devId"));
            return code(QRSdk.CODE_SUCCESS).fluentPut("userId", userId);
        }
        if (path.equals("/api/v1/issue") && !body.getString("devId").equals(userDevices.get(body.getString("userId")))) {
            return code(QRSdk.CODE_DEVICE_INACTIVE);
        }
        Integer balance = balances.get(body.getString("accountId"));
        if (balance == null) {
            return code(QRSdk.CODE_ACCOUNT_INACTIVE);
        }
        if (balance < 1000) {
            return code(QRSdk.CODE_ACCOUNT_BAL_LOW).fluentPut("balance", balance);
        }
        if (path.equals("/api/v1/checkBalances")) {
            return code(QRSdk.CODE_SUCCESS).fluentPut("balance", balance);
        }
        JSONArray tokens = new JSONArray();
        for (int i = 0; i < body.getIntValue("total"); i++) {
            tokens.add(issue(body.getString("devId"), body.getString("userId")));
        }
        return code(QRSdk.CODE_SUCCESS).fluentPut("time", System.currentTimeMillis()).fluentPut("tokens", tokens);
    }

    /**
     * The 8-byte header, body 1 (expiry in minutes, a 3-byte serial, the per-token public key)
     * and the issuer's signature over the device id and body 1.
     */
    private JSONObject issue(String devId, String userId) throws Exception {
        String tokenId = String.valueOf(++serial);
        byte alg = (byte) (curve.equals("SM2") ? 2 : curve.equals("secp192k1") ? 3 : 1);
        AsymmetricCipherKeyPair keyPair = CryptoHelper.generateECKeyPair(curve.equals("SM2") ? "sm2p256v1" : curve);
        long now = System.currentTimeMillis() / 1000;

        Buffer body = new Buffer();
        body.writeIntLe((int) (now / 60 + EXP_MINUTES));
        body.writeShortLe(serial);
        body.writeByte(serial >> 16);
        body.write(((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(true));

        ECDSASigner signer = new ECDSASigner();
        signer.init(true, issuerKey);
        BigInteger[] rs = signer.generateSignature(new Buffer().write(ByteString.decodeHex(devId)).write(body.snapshot()).sha1().toByteArray());
        Buffer signature = new Buffer();
        signature.write(BigIntegers.asUnsignedByteArray(32, rs[0]));
        signature.write(BigIntegers.asUnsignedByteArray(32, rs[1]));

        Buffer token = new Buffer();
        token.write(new byte[]{8, 0, (byte) (8 + body.size()), (byte) signature.size(), 1, 0, 0, alg});
        token.writeAll(body);
        token.writeAll(signature);
        tokenUsers.put(tokenId, userId);
        return new JSONObject().fluentPut("tokenId", tokenId)
                .fluentPut("token", encrypt(devId, token.readByteArray()))
                .fluentPut("secret", encrypt(devId, BigIntegers.asUnsignedByteArray(((ECPrivateKeyParameters) keyPair.getPrivate()).getD())))
                .fluentPut("timestamp", now)
                .fluentPut("exp", EXP_MINUTES)
                .fluentPut("type", alg);
    }

    /**
     * RSA/ECB/PKCS1Padding under the device's registered key, base64-encoded.
     */
    private String encrypt(String devId, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKeys.get(devId));
        return ByteString.of(cipher.doFinal(data)).base64();
    }

    /**
     * HMAC-SHA256 under the secret key of the body's other fields as "name=value", sorted by name
     * and joined with "&".
     */
    private String sign(JSONObject body) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> field : new TreeMap<>(body).entrySet()) {
            if (!field.getKey().equals("sign")) {
                text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        return ByteString.encodeUtf8(text.toString()).hmacSha256(ByteString.encodeUtf8(secretKey)).hex();
    }

    private static JSONObject code(int code) {
        return new JSONObject().fluentPut("code", code);
    }
}
