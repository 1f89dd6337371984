/*
 * STAND-IN for the Solspark switch, which can't be had here.
 * It keeps each card's account at the switch (balance and whether the card is active there), opened from
 * card_funds and cards the first time it sees the card, and applies every call to it. State is kept per
 * database, so that separate databases (one per test) don't share switch accounts. The switch charges
 * no fee of its own.
 */
package com.i2c.solspark;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SolsparkHandler {

    private static final Map<String, Map<String, Account>> accounts = new HashMap<>();
    private static final AtomicLong transIds = new AtomicLong(700000);
    private final Connection dbConn;

    private static class Account {
        BigDecimal balance;
        boolean active;
    }

    public SolsparkHandler(Connection dbConn) {
        this.dbConn = dbConn;
    }

    public SolsparkResponseObj activateCard(String switchId, String cardNo) throws SQLException {
        synchronized (accounts) {
            Account account = account(switchId, cardNo);
            if (account == null) {
                return answer("14", "Invalid card number", null);
            }
            account.active = true;
            return answer("00", "Card activated", account.balance);
        }
    }

    /**
     * Credits a positive amount to the card, debits a negative one.
     */
    public SolsparkResponseObj addCardFunds(String switchId, String amount, String cardNo, String accountNo) throws SQLException {
        synchronized (accounts) {
            Account account = account(switchId, cardNo);
            if (account == null) {
                return answer("14", "Invalid card number", null);
            }
            if (!account.active) {
                return answer("62", "Card is not active", account.balance);
            }
            BigDecimal change = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
            if (change.signum() < 0 && account.balance.add(change).signum() < 0) {
                return answer("51", "Insufficient funds", account.balance);
            }
            account.balance = account.balance.add(change);
            return answer("00", "Approved", account.balance);
        }
    }

    /**
     * The card's account at this switch; null when the switch doesn't hold the card.
     */
    private Account account(String switchId, String cardNo) throws SQLException {
        Map<String, Account> cards = accounts.computeIfAbsent(dbConn.getMetaData().getURL(), k -> new HashMap<>());
        if (!cards.containsKey(cardNo)) {
            try (PreparedStatement pstmt = dbConn.prepareStatement("select coalesce((select card_balance from card_funds f"
                    + " where f.card_no=c.card_no), 0), c.is_active from cards c, card_programs p"
                    + " where c.card_prg_id=p.card_prg_id and c.card_no=? and p.switch_id=?")) {
                pstmt.setString(1, cardNo);
                pstmt.setString(2, switchId);
                ResultSet rs = pstmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                Account account = new Account();
                account.balance = rs.getBigDecimal(1).setScale(2, RoundingMode.HALF_UP);
                account.active = "Y".equals(rs.getString(2));
                cards.put(cardNo, account);
            }
        }
        return cards.get(cardNo);
    }

    private static SolsparkResponseObj answer(String code, String desc, BigDecimal balance) {
        SolsparkResponseObj ret = new SolsparkResponseObj();
        ret.setRespCode(code);
        ret.setRespDesc(desc);
        if (balance != null) {
            ret.setBalance(balance.toPlainString());
        }
        if (code.equals("00")) {
            ret.setTransID(String.valueOf(transIds.incrementAndGet()));
            ret.setFeeAmount("0");
        }
        return ret;
    }
}
