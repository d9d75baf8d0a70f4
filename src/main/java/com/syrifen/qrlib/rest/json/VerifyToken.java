/*
 * Mutable holder for token verification data. Each private field has a getter and setter named
 * after it, including snake_case accessors such as getVerify_result.
 */
package com.syrifen.qrlib.rest.json;

public class VerifyToken {

    /**
     * tokenId and token_id are separate fields with their own accessors, so setting one leaves the
     * other unchanged.
     */
    private String tokenId;
    private int money;
    private boolean verify;
    private int user_id;
    private String app_user_id;
    private String account_id;
    private String token_id;
    private int account_serial_number;
    private int verify_result;
    private int status;
    private int account_status;
    private int account_amount;
    private boolean account_refresh;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    /**
     * Returns true only when verify_result is exactly 1, so 0, 2 or a negative value gives false.
     * The flag stored by setVerify plays no part in the result.
     */
    public boolean isVerify() {
        return verify_result == 1;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getApp_user_id() {
        return app_user_id;
    }

    public void setApp_user_id(String app_user_id) {
        this.app_user_id = app_user_id;
    }

    /**
     * Declared to return Object although the field is a String, so callers must cast before
     * treating the value as text.
     */
    public Object getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getToken_id() {
        return token_id;
    }

    public void setToken_id(String token_id) {
        this.token_id = token_id;
    }

    public int getAccount_serial_number() {
        return account_serial_number;
    }

    public void setAccount_serial_number(int account_serial_number) {
        this.account_serial_number = account_serial_number;
    }

    public int getVerify_result() {
        return verify_result;
    }

    public void setVerify_result(int verify_result) {
        this.verify_result = verify_result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAccount_status() {
        return account_status;
    }

    public void setAccount_status(int account_status) {
        this.account_status = account_status;
    }

    public int getAccount_amount() {
        return account_amount;
    }

    public void setAccount_amount(int account_amount) {
        this.account_amount = account_amount;
    }

    public boolean isAccount_refresh() {
        return account_refresh;
    }

    public void setAccount_refresh(boolean account_refresh) {
        this.account_refresh = account_refresh;
    }
}
