/*
 * Token record extending SugarRecord2, holding the token text, a secret, expiry data, a usage
 * flag, a type and three separate time readings. tokenId carries @Unique, which that annotation
 * documents as unique values only. showCount has no setter: it starts at 0 on a new instance and
 * changes only through addCount.
 */
package com.syrifen.qrlib.table;

import com.syrifen.qrlib.orm2.SugarRecord2;
import com.syrifen.qrlib.orm2.dsl.Unique;

public class TokenTable extends SugarRecord2 {
    private String token;
    private String secret;
    private long timestamp;
    private int exp;
    private boolean used;
    private int type;
    private int showCount;
    private long serverTime;
    private long localTime;
    private long elapsedRealtime;
    private String userId;
    @Unique
    private String tokenId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Adds one per call, so three calls on a new instance make getCount return 3; past
     * Integer.MAX_VALUE the int wraps to a negative value.
     */
    public void addCount() {
        this.showCount++;
    }

    public int getCount() {
        return this.showCount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTokenId() {
        return this.tokenId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * serverTime, localTime and elapsedRealtime are each stored on their own; no method here
     * derives one from another.
     */
    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public long getLocalTime() {
        return localTime;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    public void setElapsedRealtime(long elapsedRealtime) {
        this.elapsedRealtime = elapsedRealtime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
