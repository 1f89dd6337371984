/*
 * Carries the six text fields of a card's ACH account record (status, ACH type, account type,
 * routing number, account title and bank name) from the lookup to its callers. It is a plain bean
 * with no checks, so any field that is never set stays null.
 */
package com.i2c.transferapi;

/**
 * A card's registered ACH (bank) account, as GETACHINFO answers it.
 */
public class AchObject {

    private String status;
    private String achType;
    private String accountType;
    /**
     * readsAchAccount expects this to be null when the account number is not registered for the
     * card; getAchInfo still returns an object rather than null.
     */
    private String routingNo;
    private String accountTitle;
    private String bankName;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAchType() {
        return achType;
    }

    public void setAchType(String achType) {
        this.achType = achType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getRoutingNo() {
        return routingNo;
    }

    public void setRoutingNo(String routingNo) {
        this.routingNo = routingNo;
    }

    public String getAccountTitle() {
        return accountTitle;
    }

    public void setAccountTitle(String accountTitle) {
        this.accountTitle = accountTitle;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
