/*
 * Order record extending SugarRecord2, with device, station, token, balance, result and time
 * fields, mostly exposed through plain getters and setters. The no-arg constructor keeps the field
 * initializers: the device, station, SN and type strings start empty and state starts at 0, while
 * userId, tokenId and the other token strings start null. The byte-array constructor reads fixed
 * offsets from a buffer but assigns no field, so an instance built that way holds the same initial
 * values. ord_id carries @Unique, which that annotation documents as unique values only.
 */
package com.syrifen.qrlib.table;

import com.syrifen.qrlib.orm2.SugarRecord2;
import com.syrifen.qrlib.orm2.dsl.Unique;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OrderBean extends SugarRecord2 {
    private String deviceNo = "";
    private String deviceType = "";
    private String stationNo = "";
    private String SN = "";
    private int txm;
    private String userId;
    private String type = "";
    private int state = 0;
    private String tokenId;
    private String usedToken;
    private String posDeviceToken;
    private String useToken;
    private int bal;
    private boolean result;
    private long timeStamp;
    @Unique
    private String ord_id;
    private String update_time;

    public String getOrd_id() {
        return ord_id;
    }

    public void setOrd_id(String ord_id) {
        this.ord_id = ord_id;
    }


    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public OrderBean() {
    }

    /**
     * The input array must hold at least 23 bytes, because the last read ends at index 22.
     */
    public OrderBean(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Byte order affects only multi-byte reads such as getInt; the single-byte and bulk byte
        // reads below return the same result under either order.
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The absolute get reads index 9 without moving the position and sign-extends the byte, so
        // 0xFF becomes -1. An array shorter than 10 bytes throws IndexOutOfBoundsException here.
        int t = buffer.get(9);
        switch (t) {
            default:
                // reads the blocks at offsets 10, 16 and 20; the values are not kept
                byte[] bytes2 = new byte[6];
                // The three bulk reads cover indexes 10 to 15, 16 to 19 and 20 to 22 back to back.
                // If the array ends before any block is complete, the read throws
                // BufferUnderflowException.
                buffer.position(10);
                buffer.get(bytes2, 0, bytes2.length);

                byte[] bytes4 = new byte[4];
                buffer.position(16);
                buffer.get(bytes4, 0, bytes4.length);

                byte[] bytes5 = new byte[3];
                buffer.position(20);
                buffer.get(bytes5, 0, bytes5.length);
                break;
        }
    }


    public void setUseToken(String useToken) {
        this.useToken = useToken;
    }

    public void setPosDeviceToken(String posDeviceToken) {
        this.posDeviceToken = posDeviceToken;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isResult() {
        return result;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public String getStationNo() {
        return stationNo;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getSN() {
        return SN;
    }

    public void setTxm(int txm) {
        this.txm = txm;
    }

    public int getTxm() {
        return txm;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the same field as isResult.
     */
    public boolean getResult() {
        return result;
    }

    public int getBal() {
        return bal;
    }

    public void setBal(int bal) {
        this.bal = bal;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
