/*
 * Request body for Service2.checkBalances; all of its fields are public Strings.
 */
package com.syrifen.qrlib.rest.json;

public class CheckBalances {
    public String accountId;
    public String randStr;
    public String sign;
    public String timestamp;
    public String userId;
}
