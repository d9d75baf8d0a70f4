/*
 * Static entry point for a QR token SDK, reporting results as the integer codes declared at the
 * top of the class. getDeviceInfo must run first: it stores the Context, calls SugarContext.init,
 * creates an RSA key when there is no certificate, loads TokenManage state and starts a background
 * time sync. getQRCode derives a current time from the server delta or the wall clock, refreshes
 * the balance, turns it into a token limit, and asks TokenManage for a token, fetching more from
 * the server when none is returned. The other methods bind or unbind the device and delete locally
 * held tokens.
 */
package com.syrifen.qrlib;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syrifen.qrlib.orm2.SugarContext;
import com.syrifen.qrlib.rest.Constants;
import com.syrifen.qrlib.rest.RestUtil;
import com.syrifen.qrlib.util.CommonUtil;
import com.syrifen.qrlib.util.CryptoHelper;
import com.syrifen.qrlib.util.Executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class QRSdk {

    private static final String TAG = "QRSdk";
    public static final String SDK_VERSION = "1.0.3";
    public static final int CODE_SUCCESS = 0;

    //ERR CODE
    public static final int CODE_IMIE_FAIL = 101;
    public static final int CODE_NET_DISCONNECTED = 102; //网络不可用
    public static final int CODE_NET_TIMEOUT = 103;
    public static final int CODE_TOKEN_COUNT_LIMIT = 104; //当前时间段的二维码已接近最大可用数，不能生成
    public static final int CODE_IRQ_FAIL = 201;
    public static final int CODE_IRQ_TIMEOUT = 202;
    public static final int CODE_IRQ_TOKEN_EXP = 203;
    public static final int CODE_ACCOUNT_INACTIVE = 204;
    public static final int CODE_DEVICE_INACTIVE = 205;
    public static final int CODE_ACCOUNT_BAL_LOW = 206;
    public static final int CODE_ACCOUNT_LIMIT = 207;
    public static final int CODE_ACCOUNT_STOP = 208;
    public static final int UNKNOW = -1;

    /**
     * Set only by getDeviceInfo and read through getContext, so it stays null until getDeviceInfo
     * has run.
     */
    private static Context sContext;
    private static final AtomicBoolean sTokenListPending = new AtomicBoolean(false);

    public static Context getContext() {
        if(sContext == null) {
            // Failing here makes every method that needs a context stop at once when getDeviceInfo
            // was never called.
            throw new NullPointerException("Must call getDeviceInfo(Context context)  on Application onCreate() first");
        }
        return sContext;
    }

    public static Map<String,String> getDeviceInfo(Context context) {
        sContext = context;
        SugarContext.init(context);
        CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);

        // Initialized devices configuration
        if(cryptoHelper.getCertificate() == null) {
            // A key pair is generated only when no certificate exists, so repeated init calls keep
            // the existing key.
            cryptoHelper.generateRSAKey(context);
        }

        TokenManage manage = TokenManage.getInstance();
        manage.load(context);
        String id = manage.getDeviceId();

        Map<String,String> map = new HashMap<>();
        // The deviceId entry is left out when TokenManage has none loaded, while sdkVersion is
        // always present.
        if(id != null) {
            map.put("deviceId", id);
        }
        map.put("sdkVersion", SDK_VERSION);

        // The time sync runs off the caller's thread and is not awaited; getQRCode later reads the
        // delta it leaves behind.
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                RestUtil.getInstance().getTime();
            }
        });

        return map;
    }

    public static void setHost(boolean https, String host, int port) {
        Constants.setHost(https, host, port);
    }

    public static int activeDevice(String token) {
        CryptoHelper cryptoHelper = CryptoHelper.getInstance(getContext());
        // The result is whatever code bindDevice returns for this token and the current
        // certificate.
        return RestUtil.getInstance().bindDevice(token,cryptoHelper.getCertificate());
    }

    /**
     * Deletes all tokens, generates a fresh key pair and resets the user id to "0"; it returns 0
     * whatever those steps do.
     */
    public static int inactiveDevice() {
        disableToken();

        CryptoHelper cryptoHelper = CryptoHelper.getInstance(getContext());
        cryptoHelper.generateRSAKey(getContext());

        TokenManage manage = TokenManage.getInstance();
        manage.setUserId("0");

        return 0;
    }

   public static void usedToken(String tokenId) {
        // Removes one token by its id through TokenManage.
        TokenManage.getInstance().deleteToken(tokenId);
    }

    public static Map<String,Object> getQRCode(String accountId) {
        // This default is always replaced by the balance calculation further down.
        int countLimit = 10;
        boolean net = CommonUtil.isNetworkConnected(getContext());
        TokenManage manage = TokenManage.getInstance();

        if(!TextUtils.isEmpty(accountId)) {
            manage.setAccountId(accountId);
        }
        // A positive delta means a time sync has succeeded; adding it to elapsedRealtime gives the
        // time passed to getQRToken.
        long t = RestUtil.getInstance().getDeltaElapsedTime();
        if(t > 0) {
            t = SystemClock.elapsedRealtime() + t;
        }else {
            if(net) {
                final Object waitObj = new Object();
                // The lock is held before the task is queued, so its notify cannot fire before
                // wait starts; after at most 10 s the delta is read again whether or not the sync
                // finished.
                synchronized (waitObj) {
                    Executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            RestUtil.getInstance().getTime();
                            synchronized (waitObj) {
                                waitObj.notify();
                            }
                        }
                    });
                    try {
                        waitObj.wait(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            t = RestUtil.getInstance().getDeltaElapsedTime();
            if(t > 0) {
                t = SystemClock.elapsedRealtime() + t;
            }else {
                // With no positive delta even after the sync attempt, the device wall clock is
                // used instead.
                t = System.currentTimeMillis();
            }
        }

        if(net) {
            final Object waitObj = new Object();
            // Same wait pattern, capped at 10 s; when the balance check returns
            // CODE_ACCOUNT_BAL_LOW, every local token is deleted before the limit is computed.
            synchronized (waitObj) {
                Executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int ret = RestUtil.getInstance().checkBalances(accountId);
                        if(CODE_ACCOUNT_BAL_LOW == ret) {
                            disableToken();
                        }
                        synchronized (waitObj) {
                            waitObj.notify();
                        }
                    }
                });
                try {
                    waitObj.wait(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Examples: balance 1050 gives 50, which is inside (0,100), so the limit becomes 1; 1250
        // gives 250/100 = 2; exactly 1000 gives 0/100 = 0; anything below 1000 gives 0.
        if(RestUtil.getInstance().getBalance() >= 1000) {
            int bal = RestUtil.getInstance().getBalance();
            countLimit = bal - 1000;
            if(countLimit < 100 && countLimit > 0) {
                countLimit = 1; //避免临近1000时，用户不能生成一个二维码的情况
            }else {
                countLimit /= 100;
            }
        }else {
            countLimit = 0;
        }
        // Resetting the last code keeps a code left by an earlier call from being reported as this
        // call's error.
        manage.setLastCode(UNKNOW);

        String token = manage.getQRToken(t, countLimit);
        // On a miss while online, more tokens are requested and the wait is capped at 30 s; the
        // time is then recomputed because that wait may have been long.
        if(token == null && net) {
            final Object waitObj = new Object();
            synchronized (waitObj) {
                Executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TokenManage.getInstance().handleActionGetToken(false, 12);
                        } catch (Exception e) {
                            Log.e(TAG, "handleActionGetToken err", e);
                        }
                        synchronized (waitObj) {
                            waitObj.notify();
                        }
                    }
                });
                try {
                    waitObj.wait(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            t = RestUtil.getInstance().getDeltaElapsedTime();
            if(t > 0) {
                t = SystemClock.elapsedRealtime() + t;
            }else {
                t = System.currentTimeMillis();
            }
            token = manage.getQRToken(t, countLimit);
        }

        Map<String,Object> map = new HashMap<>();
        // A token means success even when offline. With no token, an offline call returns
        // CODE_NET_DISCONNECTED, and an online call returns TokenManage's last code, or UNKNOW if
        // that code is CODE_SUCCESS.
        int ret = net? UNKNOW: CODE_NET_DISCONNECTED;
        if(!TextUtils.isEmpty(token)) {
            ret = CODE_SUCCESS;
            map.put("qrcode", token);
        }else if(net) {
            if(manage.getLastCode() != CODE_SUCCESS) {
                ret = manage.getLastCode();
            }
        }

        map.put("ret", ret);
        // The same expiry constant from TokenManage is returned with every result, including
        // failures.
        map.put("exp", TokenManage.EXP_TIME); //60s
        Log.i(TAG, "ret=" + ret);

        // sTokenListPending allows only one pending token-list refresh, 50 s after a success. It is
        // cleared when that run ends, even if it throws.
        if(ret == CODE_SUCCESS && sTokenListPending.compareAndSet(false, true)) {
            Executor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        RestUtil.getInstance().getTokenList(null);
                    } catch (Exception e) {
                        Log.w(TAG, "getTokenList err", e);
                    }
                    sTokenListPending.set(false);
                }
            }, 50, TimeUnit.SECONDS);

        }
        return map;
    }

    public static void disableToken() {
        // Used directly by callers, by inactiveDevice, and by getQRCode when the balance is
        // reported low.
        TokenManage manage = TokenManage.getInstance();
        manage.deleteAllToken();
        Log.i(TAG, "delete token");
    }



}
