/*
 * Runs the SDK's whole flow once against a TokenServer on this machine and prints each result. The
 * flow reads the device info, activates with a code and fetches a QR code for an account, then one
 * with an empty account. It then verifies the code, marks a stored token used, disables the tokens
 * and deactivates the device. The key-store provider, the phone permission and the IMEI are set
 * before getDeviceInfo, and setHost comes before any call that reaches the server.
 */
package com.syrifen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.syrifen.qrlib.QRSdk;
import com.syrifen.qrlib.TokenManage;
import com.syrifen.qrlib.rest.Constants;
import com.syrifen.qrlib.table.TokenTable;
import com.syrifen.stubs.AndroidKeyStoreProvider;
import com.syrifen.stubs.TokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

/**
 * Plays the app on Robolectric: starts the token server's stand-in, then uses the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free port, read back through getPort; it accepts one
        // activation code and knows one account with a balance of 1550.
        TokenServer server = new TokenServer(0, Constants.secretKey, Set.of("ACTIVATE-0001"), Map.of("6222000011112222", 1550));
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("861234567890123");

        QRSdk.setHost(false, "127.0.0.1", server.getPort());
        System.out.println("getDeviceInfo: " + QRSdk.getDeviceInfo(app));
        System.out.println("activeDevice: " + QRSdk.activeDevice("ACTIVATE-0001"));
        Map<String, Object> code = QRSdk.getQRCode("6222000011112222");
        System.out.println("getQRCode: " + code);
        System.out.println("getQRCode: " + QRSdk.getQRCode(""));
        System.out.println("verifyToken: " + TokenManage.verifyToken((String) code.get("qrcode")));
        // Reads the first stored token row (limit "1") straight from the local table to get an id
        // for usedToken.
        String tokenId = TokenTable.find(TokenTable.class, null, null, null, null, "1").get(0).getTokenId();
        QRSdk.usedToken(tokenId);
        System.out.println("usedToken: " + tokenId);
        QRSdk.disableToken();
        System.out.println("disableToken");
        System.out.println("inactiveDevice: " + QRSdk.inactiveDevice());
        server.stop();
    }
}
