/*
 * Request body that both Service.bindDevice and Service2.bindDevice send; every field is a String.
 */
package com.syrifen.qrlib.rest.json;

public class BindDevice {
    public String appVersion;
    public String devId;
    public String format;
    public String osVersion;
    public String pubKey;
    public String randStr;
    public String sdkVersion;
    public String sign;
    public String timestamp;
    public String token;
}
