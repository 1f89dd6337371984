/*
 * STAND-IN: part of the replacement for the Solspark switch, which can't be had here.
 * The switch's answer to a call: response code, description, trans id, balance and fee.
 */
package com.i2c.solspark;

public class SolsparkResponseObj {

    private String respCode;
    private String respDesc;
    private String transID;
    private String balance;
    private String feeAmount;

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    public String getTransID() {
        return transID;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }
}
