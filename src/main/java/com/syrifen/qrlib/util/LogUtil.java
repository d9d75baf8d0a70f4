/*
 * A static switch, off by default, that gates the hex and key dumps in the crypto helpers.
 */
package com.syrifen.qrlib.util;

public class LogUtil {

    private static boolean enable = false;

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean enable) {
        LogUtil.enable = enable;
    }
}
