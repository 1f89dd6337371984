/*
 * Holds the outcome of one transfer as strings: a status code, a comment, both cards' balances,
 * the transaction and request ids, and the fee. The transfer methods fill it through the setters,
 * and cloneObj copies part of it into the switch's response type for callers that answer with that
 * type.
 */
package com.i2c.transferapi;

import com.i2c.solspark.SolsparkResponseObj;

/**
 * Outcome of a card-to-card or ACH request, as the stored procedures and the switch answer it.
 */
public class CardToCard {

    private String status;
    private String comments;
    private String fromCardBalance;
    private String toCardbalance;
    private String transId;
    private String transferId;
    private String feeAmount;

    public CardToCard() {
    }

    /**
     * Sets only the request id; every other field stays null until the transfer fills it in.
     */
    public CardToCard(String transferId) {
        this.transferId = transferId;
    }

    /**
     * Maps status to response code, comments to description and the sending card's balance to
     * balance. The receiving card's balance and the request id are not carried over.
     */
    public SolsparkResponseObj cloneObj() {
        SolsparkResponseObj ret = new SolsparkResponseObj();
        ret.setRespCode(status);
        ret.setRespDesc(comments);
        ret.setTransID(transId);
        ret.setBalance(fromCardBalance);
        ret.setFeeAmount(feeAmount);
        return ret;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getFromCardBalance() {
        return fromCardBalance;
    }

    public void setFromCardBalance(String fromCardBalance) {
        this.fromCardBalance = fromCardBalance;
    }

    public String getToCardbalance() {
        return toCardbalance;
    }

    public void setToCardbalance(String toCardbalance) {
        this.toCardbalance = toCardbalance;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }
}
