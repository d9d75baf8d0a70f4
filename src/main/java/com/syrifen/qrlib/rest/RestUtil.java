/*
 * Sends each request to the token server through Retrofit with fastjson conversion and turns every
 * reply or failure into a JSONObject whose "code" the callers return. Each signed request fills
 * its body, then adds a random string, a timestamp and an HMAC sign over the other fields, and
 * carries an Authorization header from JsonWebToken.gen. The single instance holds the server time
 * offset from getTime, the last balance from checkBalances, and the Retrofit client, which is
 * rebuilt when Constants.HOST changes. The user id and stored tokens go to TokenManage and
 * TokenTable.
 */
package com.syrifen.qrlib.rest;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.syrifen.qrlib.QRSdk;
import com.syrifen.qrlib.TokenManage;
import com.syrifen.qrlib.rest.json.BindDevice;
import com.syrifen.qrlib.rest.json.CheckBalances;
import com.syrifen.qrlib.rest.json.TokenJson;
import com.syrifen.qrlib.rest.json.VerifyToken;
import com.syrifen.qrlib.table.TokenTable;
import com.syrifen.qrlib.util.JsonWebToken;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okio.ByteString;
import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * The client of the token server. Replies are {"code": n, ...}.
 */
public class RestUtil {

    private static final String TAG = "RestUtil";
    private static RestUtil instance = new RestUtil();

    private Retrofit retrofit;
    /**
     * Server time minus SystemClock.elapsedRealtime() at the last successful getTime; 0 means not
     * yet known.
     */
    private long deltaElapsedTime = 0;
    /**
     * Last balance from a successful checkBalances; a failed call keeps the previous value.
     */
    private int balance = 0;
    private SecureRandom random = new SecureRandom();

    public static RestUtil getInstance() {
        return instance;
    }

    private synchronized Retrofit getRetrofit() {
        // Compares the built base URL with Constants.HOST, so a new host set through QRSdk.setHost
        // takes effect on the next request.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(Constants.HOST)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.HOST)
                    .addConverterFactory(new Retrofit2ConverterFactory())
                    .build();
        }
        return retrofit;
    }

    private Service2 getService2() {
        return getRetrofit().create(Service2.class);
    }

    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", JsonWebToken.gen(TAG, TokenManage.getInstance().getDeviceId(), Constants.secretKey));
        return headers;
    }

    /**
     * Server time where known, else the device's, in ms.
     */
    private String getTimestamp() {
        // Example: getTime got 1,000,000 while elapsedRealtime was 400, so the offset is 999,600;
        // when elapsedRealtime reaches 1,400 the timestamp is 1,001,000, unaffected by later
        // changes to the device clock.
        return String.valueOf(deltaElapsedTime > 0 ? SystemClock.elapsedRealtime() + deltaElapsedTime : System.currentTimeMillis());
    }

    private String getRandStr() {
        // A random 64-bit value in hex without leading zeros, so 1 to 16 characters.
        return Long.toHexString(random.nextLong());
    }

    /**
     * HMAC-SHA256 under the secret key of "name=value" pairs of every other field that is set,
     * sorted by name and joined with "&".
     */
    private static String sign(Object body) {
        StringBuilder text = new StringBuilder();
        // fastjson turns the body into a map keyed by field name and the TreeMap sorts the keys.
        // Example: randStr "a1", timestamp "5", userId "u" and a null accountId give
        // randStr=a1&timestamp=5&userId=u. Every other field must be set before this call, as the
        // sign covers only what is set then.
        for (Map.Entry<String, Object> field : new TreeMap<>((JSONObject) JSON.toJSON(body)).entrySet()) {
            if (field.getValue() != null && !field.getKey().equals("sign")) {
                text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        // The key is the UTF-8 bytes of Constants.secretKey and the result is lower-case hex.
        return ByteString.encodeUtf8(text.toString()).hmacSha256(ByteString.encodeUtf8(Constants.secretKey)).hex();
    }

    private static JSONObject execute(Call<JSONObject> call) {
        // Stays CODE_IRQ_FAIL when the call returns without a body, as Retrofit gives for a
        // non-2xx reply.
        int code = QRSdk.CODE_IRQ_FAIL;
        try {
            JSONObject json = call.execute().body();
            if (json != null) {
                return json;
            }
        } catch (SocketTimeoutException e) {
            code = QRSdk.CODE_NET_TIMEOUT;
        } catch (IOException e) {
            Log.w(TAG, "request err", e);
            code = QRSdk.CODE_NET_DISCONNECTED;
        }
        JSONObject json = new JSONObject();
        json.put("code", code);
        return json;
    }

    public int getTime() {
        JSONObject json = execute(getService2().getTime());
        if (json.getIntValue("code") == QRSdk.CODE_SUCCESS) {
            // The offset changes only on success, so a failed call keeps the earlier one.
            deltaElapsedTime = json.getLongValue("time") - SystemClock.elapsedRealtime();
        }
        return json.getIntValue("code");
    }

    public long getDeltaElapsedTime() {
        return deltaElapsedTime;
    }

    public int getBalance() {
        return balance;
    }

    public int bindDevice(String token, Certificate certificate) {
        String deviceId = TokenManage.getInstance().getDeviceId();
        // With no device id the call returns CODE_IMIE_FAIL without any request.
        if (TextUtils.isEmpty(deviceId)) {
            return QRSdk.CODE_IMIE_FAIL;
        }
        PublicKey publicKey = certificate.getPublicKey();
        BindDevice device = new BindDevice();
        device.token = token;
        device.devId = deviceId;
        // The public key is sent as Base64 of its encoded form, with the encoding format name
        // alongside.
        device.pubKey = ByteString.of(publicKey.getEncoded()).base64();
        device.format = publicKey.getFormat();
        try {
            device.appVersion = QRSdk.getContext().getPackageManager().getPackageInfo(QRSdk.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w(TAG, "appVersion err", e);
        }
        device.osVersion = Build.VERSION.RELEASE;
        device.sdkVersion = QRSdk.SDK_VERSION;
        device.randStr = getRandStr();
        device.timestamp = getTimestamp();
        device.sign = sign(device);
        JSONObject json = execute(getService2().bindDevice(getHeaders(), device));
        if (json.getIntValue("code") == QRSdk.CODE_SUCCESS) {
            // The server-assigned user id is kept in TokenManage and sent later by checkBalances
            // and getToken.
            TokenManage.getInstance().setUserId(json.getString("userId"));
        }
        return json.getIntValue("code");
    }

    /**
     * An empty accountId means the account set earlier.
     */
    public int checkBalances(String accountId) {
        CheckBalances checkBalances = new CheckBalances();
        checkBalances.accountId = TextUtils.isEmpty(accountId) ? TokenManage.getInstance().getAccountId() : accountId;
        checkBalances.userId = TokenManage.getInstance().getUserId();
        checkBalances.randStr = getRandStr();
        checkBalances.timestamp = getTimestamp();
        checkBalances.sign = sign(checkBalances);
        JSONObject json = execute(getService2().checkBalances(getHeaders(), checkBalances));
        if (json.getIntValue("code") == QRSdk.CODE_SUCCESS) {
            balance = json.getIntValue("balance");
        }
        return json.getIntValue("code");
    }

    /**
     * Saves each token that the server issues for the current user.
     */
    public int getToken(String accountId, int total) {
        TokenManage manage = TokenManage.getInstance();
        TokenJson tokenJson = new TokenJson();
        tokenJson.accountId = accountId;
        tokenJson.devId = manage.getDeviceId();
        tokenJson.total = total;
        tokenJson.userId = manage.getUserId();
        tokenJson.randStr = getRandStr();
        tokenJson.timestamp = getTimestamp();
        tokenJson.sign = sign(tokenJson);
        JSONObject json = execute(getService2().getToken(getHeaders(), tokenJson));
        if (json.getIntValue("code") == QRSdk.CODE_SUCCESS) {
            JSONArray tokens = json.getJSONArray("tokens");
            for (int i = 0; i < tokens.size(); i++) {
                JSONObject token = tokens.getJSONObject(i);
                TokenTable table = new TokenTable();
                table.setTokenId(token.getString("tokenId"));
                table.setToken(token.getString("token"));
                table.setSecret(token.getString("secret"));
                table.setTimestamp(token.getLongValue("timestamp"));
                table.setExp(token.getIntValue("exp"));
                table.setType(token.getIntValue("type"));
                // Every token of one reply gets the reply's top-level server time, together with
                // the local clock and elapsed real time at saving.
                table.setServerTime(json.getLongValue("time"));
                table.setLocalTime(System.currentTimeMillis());
                table.setElapsedRealtime(SystemClock.elapsedRealtime());
                table.setUserId(manage.getUserId());
                table.setUsed(false);
                table.save();
            }
        }
        return json.getIntValue("code");
    }

    /**
     * Deletes from the local store each token that a point of sale has taken; a null tokenId asks
     * for all of the user's.
     */
    public int getTokenList(String tokenId) {
        // Goes through the Service interface rather than Service2 and sends no signed body, only
        // the header and tokenId.
        JSONObject json = execute(getRetrofit().create(Service.class).getTokenList(getHeaders(), tokenId));
        if (json.getIntValue("code") == QRSdk.CODE_SUCCESS) {
            for (VerifyToken verifyToken : json.getJSONArray("list").toJavaList(VerifyToken.class)) {
                TokenManage.getInstance().deleteToken(verifyToken.getTokenId());
            }
        }
        return json.getIntValue("code");
    }
}
