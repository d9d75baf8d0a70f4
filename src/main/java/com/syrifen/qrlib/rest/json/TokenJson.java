/*
 * Request body for Service2.getToken; total is its only int field.
 */
package com.syrifen.qrlib.rest.json;

public class TokenJson {
    public String accountId;
    public String devId;
    public String randStr;
    public String sign;
    public String timestamp;
    public int total;
    public String userId;
}
