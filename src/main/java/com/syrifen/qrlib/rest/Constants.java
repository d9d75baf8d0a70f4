/*
 * Holds process-wide endpoint settings in mutable public statics: setHostType and setHost rewrite
 * HOST_NAME and HOST, so any code reading HOST sees whichever call ran last. Java runs the field
 * initializers before the static block, so HOST first gets an http form and the block then
 * replaces it with the https form for the test host before any caller can read it.
 */
package com.syrifen.qrlib.rest;

public class Constants {

    public final static String LOCAL_FRONT_HOST_NAME = "127.0.0.1:20023";
    public final static String XM_FRONT_DEV_HOST_NAME = "front-dev.example";
    public final static String XM_FRONT_TEST_HOST_NAME = "203.0.113.10:8089";
    public static String HOST_NAME = XM_FRONT_TEST_HOST_NAME;
    public static String HOST = "http://" + HOST_NAME + "/";
    public static String secretKey = "secret";

    public static final int HOST_TYPE_XM_FRONT_TEST = 1;
    public static final int HOST_TYPE_XM_FRONT_DEVL = 2;
    public static final int HOST_TYPE_LOCAL_FRONT = 3;
    /**
     * Last code passed to setHostType, or -1 after setHost; it is private, so only those two
     * methods change it.
     */
    private static int HOST_TYPE = HOST_TYPE_XM_FRONT_TEST;

    static {
        setHostType(HOST_TYPE_XM_FRONT_TEST);
    }

    /**
     * A known code picks a host constant and a scheme: https for the test and dev hosts, http for
     * the local one. Any other code is still stored in HOST_TYPE but leaves HOST_NAME and HOST
     * unchanged.
     */
    public static void setHostType(int type) {
        HOST_TYPE = type;
        switch (HOST_TYPE) {
            case HOST_TYPE_XM_FRONT_TEST:
                HOST_NAME = XM_FRONT_TEST_HOST_NAME;
                HOST = "https://" + HOST_NAME + "/";
                break;
            case HOST_TYPE_XM_FRONT_DEVL:
                HOST_NAME = XM_FRONT_DEV_HOST_NAME;
                HOST = "https://" + HOST_NAME + "/";
                break;
            case HOST_TYPE_LOCAL_FRONT:
                HOST_NAME = LOCAL_FRONT_HOST_NAME;
                HOST = "http://" + HOST_NAME + "/";
                break;
        }
    }

    public static void setHost(boolean https, String host, int port) {
        HOST_NAME = host + ":" + port;
        HOST = (https ? "https://" : "http://") + HOST_NAME + "/";
        HOST_TYPE = -1;
    }
}
