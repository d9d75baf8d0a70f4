/*
 * Checks that without the READ_PHONE_STATE grant the device info carries no deviceId and
 * activation stops with CODE_IMIE_FAIL. Unlike QRSdkTest, the permission and IMEI are never set.
 * The server is stopped in finally even when an assertion fails.
 */
package com.syrifen.qrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syrifen.qrlib.rest.Constants;
import com.syrifen.stubs.AndroidKeyStoreProvider;
import com.syrifen.stubs.TokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

/**
 * Runs in a JVM of its own, as TokenManage keeps a device id once read.
 */
@RunWith(RobolectricTestRunner.class)
public class NoImeiTest {

    @Test
    public void withoutThePhonePermissionThereIsNoDeviceId() throws Exception {
        TokenServer server = new TokenServer(0, Constants.secretKey, Set.of("ACTIVATE-0001"), Map.of());
        try {
            AndroidKeyStoreProvider.install();
            QRSdk.setHost(false, "127.0.0.1", server.getPort());
            assertFalse(QRSdk.getDeviceInfo(RuntimeEnvironment.getApplication()).containsKey("deviceId"));
            assertEquals(QRSdk.CODE_IMIE_FAIL, QRSdk.activeDevice("ACTIVATE-0001"));
        } finally {
            server.stop();
        }
    }
}
