/*
 * STAND-IN for the card database's stored procedures, which an Informix server would run.
 * Each public method is registered as an H2 alias of its own name (CardDbDriver) and answers one row,
 * its columns in the order TransferAPI reads them. Money moves in card_funds; outcomes are kept in
 * transfer_reqs and transfer_achs; fees come from the card program's services (card_program1s).
 * Response codes are ISO 8583's: 00 approved, 12 invalid transaction, 13 invalid amount, 14 invalid card,
 * 51 insufficient funds, 57 service not allowed, 62 card not active.
 */
package com.i2c.carddb;

import com.i2c.transferapi.util.TransferConstants;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import org.h2.tools.SimpleResultSet;

public class Procedures {

    /** Card-to-card transfer fee service of the card programs */
    static final String CTC_SERVICE = "CTC";

    public static ResultSet ACTIVATE_CARD(Connection c, String cardNo) throws SQLException {
        return CONFIRM_ACTIVATE_CARD(c, cardNo, null);
    }

    public static ResultSet CHECK_ACTIVATE_CARD(Connection c, String cardNo) throws SQLException {
        SimpleResultSet rs = columns("result");
        if (describing(c)) {
            return rs;
        }
        String refusal = activationRefusal(c, cardNo);
        return answer(rs, refusal == null ? "Y" : refusal);
    }

    /**
     * Activates the card, keeping the switch balance of a switch card.
     */
    public static ResultSet CONFIRM_ACTIVATE_CARD(Connection c, String cardNo, String switchBalance) throws SQLException {
        SimpleResultSet rs = columns("result");
        if (describing(c)) {
            return rs;
        }
        String refusal = activationRefusal(c, cardNo);
        if (refusal == null) {
            exec(c, "update cards set is_active='Y' where card_no=?", cardNo);
            if (switchBalance != null) {
                setBalance(c, cardNo, dec(switchBalance));
            }
        }
        return answer(rs, refusal == null ? "Y" : refusal);
    }

    public static ResultSet CHECK_CARD(Connection c, String cardNo, String amount) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc", "debit_fee");
        if (describing(c)) {
            return rs;
        }
        String[] refusal = cardRefusal(c, cardNo);
        if (refusal == null && dec(amount).signum() <= 0) {
            refusal = new String[]{"13", "Invalid amount"};
        }
        // the switch charges no fee of its own, so there is no debit fee to make up for
        return refusal != null ? answer(rs, refusal[0], refusal[1], BigDecimal.ZERO) : answer(rs, "00", "Approved", BigDecimal.ZERO);
    }

    public static ResultSet CAL_SERVICE_FEE(Connection c, String cardNo, String amount, String serviceId) throws SQLException {
        SimpleResultSet rs = columns("total", "resp_code", "resp_desc");
        if (describing(c)) {
            return rs;
        }
        BigDecimal fee = serviceFee(c, cardNo, serviceId);
        if (fee == null) {
            return answer(rs, BigDecimal.ZERO, "57", "Service not allowed for this card");
        }
        BigDecimal total = dec(amount).add(fee);
        if (!onSwitch(c, cardNo) && balance(c, cardNo).compareTo(total) < 0) {
            return answer(rs, BigDecimal.ZERO, "51", "Insufficient funds");
        }
        return answer(rs, total, "00", "Approved");
    }

    public static ResultSet CONFIRM_DEBIT(Connection c, String cardNo, String switchTransId, String serviceId, String amount,
            String balance, String flag, String description) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc");
        if (describing(c)) {
            return rs;
        }
        if (switchTransId == null) { // OLTP card: the amount and the service fee are deducted here
            BigDecimal total = dec(amount).add(fee(c, cardNo, serviceId));
            BigDecimal current = balance(c, cardNo);
            if (current.compareTo(total) < 0) {
                return answer(rs, "51", "Insufficient funds");
            }
            setBalance(c, cardNo, current.subtract(total));
        } else { // switch card: the switch moved the money, its balance is kept
            setBalance(c, cardNo, dec(balance));
        }
        return answer(rs, "00", "Approved");
    }

    public static ResultSet CAL_FEE(Connection c, String cardPrgId, String serviceId) throws SQLException {
        SimpleResultSet rs = columns("fee");
        if (describing(c)) {
            return rs;
        }
        BigDecimal fee = dec(value(c, "select fee from card_program1s where card_prg_id=? and service_id=?", cardPrgId, serviceId));
        return answer(rs, fee != null ? fee : BigDecimal.ZERO);
    }

    public static ResultSet GETACHINFO(Connection c, String cardNo, String accountNo) throws SQLException {
        SimpleResultSet rs = columns("status", "ach_type", "account_type", "routing_no", "account_title", "bank_name");
        if (describing(c)) {
            return rs;
        }
        String[] account = row(c, "select status, ach_type, account_type, routing_no, account_title, bank_name"
                + " from card_ach_accounts where card_no=? and account_no=?", cardNo, accountNo);
        return account != null ? answer(rs, (Object[]) account) : rs;
    }

    public static ResultSet get_cardno(Connection c, String cardNo) throws SQLException {
        SimpleResultSet rs = columns("card_no");
        if (describing(c)) {
            return rs;
        }
        int n = cardNo.length();
        return answer(rs, n > 10 ? cardNo.substring(0, 6) + "*".repeat(n - 10) + cardNo.substring(n - 4) : "*".repeat(n));
    }

    /**
     * The OLTP card-to-card transfer. The transfer fee is charged to the sending card; no fee is defined for the
     * receiving card, whose flag is taken and left unused.
     */
    public static ResultSet CTC_TRANS(Connection c, String transId, String applyFee, String applyReceiverFee) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc", "from_balance", "to_balance", "trans_id", "fee");
        if (describing(c)) {
            return rs;
        }
        String[] check = ctcCheck(c, transId, true, "1".equals(applyFee));
        String[] req = ctcRequest(c, transId);
        if (check[0].equals("00")) {
            BigDecimal amount = dec(req[2]);
            setBalance(c, req[0], balance(c, req[0]).subtract(amount).subtract(dec(check[2])));
            setBalance(c, req[1], balance(c, req[1]).add(amount));
            record(c, "transfer_reqs", transId, "C", "Transfer completed");
            check[1] = "Transfer completed";
        } else {
            record(c, "transfer_reqs", transId, "F", check[1]);
        }
        return answer(rs, check[0], check[1], req == null ? null : balance(c, req[0]), req == null ? null : balance(c, req[1]),
                transId, dec(check[2]));
    }

    public static ResultSet CHECK_CTC_TRANS(Connection c, String transId, String checkBalance, String applyFee) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc", "debit_fee", "credit_fee", "ctc_fee");
        if (describing(c)) {
            return rs;
        }
        String[] check = ctcCheck(c, transId, "1".equals(checkBalance), "1".equals(applyFee));
        // the switch charges no fee of its own, so there are no debit and credit fees to make up for
        return answer(rs, check[0], check[1], BigDecimal.ZERO, BigDecimal.ZERO, dec(check[2]));
    }

    /**
     * Records a card-to-card transfer that went through the switch: status 1 done, 2 debit refused, 3 credit refused.
     * A side that the switch moved keeps the switch balance; the money of a side that it did not (the OLTP card of
     * a batch credit or batch debit) moves here.
     */
    public static ResultSet CONFIRM_CTC_TRANS(Connection c, String transId, String status, String fromFee, String fromBalance,
            String fromRef, String toFee, String toBalance, String toRef, String ctcFee, String errorCode, String errorDesc,
            String applyFee) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc", "trans_id", "from_balance", "to_balance");
        if (describing(c)) {
            return rs;
        }
        String[] req = ctcRequest(c, transId);
        if (req == null) {
            return answer(rs, "12", "Invalid transfer request", transId, null, null);
        }
        String code = errorCode;
        String desc = errorDesc;
        if ("1".equals(status)) {
            BigDecimal amount = dec(req[2]);
            setBalance(c, req[0], fromBalance != null ? dec(fromBalance) : balance(c, req[0]).subtract(amount).subtract(dec(ctcFee)));
            setBalance(c, req[1], toBalance != null ? dec(toBalance) : balance(c, req[1]).add(amount));
            code = "00";
            desc = "Transfer completed";
            record(c, "transfer_reqs", transId, "C", desc);
        } else {
            record(c, "transfer_reqs", transId, "F", desc);
        }
        return answer(rs, code, desc, transId, balance(c, req[0]), balance(c, req[1]));
    }

    public static ResultSet CHECK_ACH_TRANS(Connection c, String transId, String checkBalance, String applyFee) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc");
        if (describing(c)) {
            return rs;
        }
        String[] req = achRequest(c, transId);
        String[] refusal = req == null ? new String[]{"12", "Invalid transfer request"}
                : !"S".equals(req[3]) ? new String[]{"12", "Transfer request is not pending"} : cardRefusal(c, req[0]);
        if (refusal == null && dec(req[2]).signum() <= 0) {
            refusal = new String[]{"13", "Invalid amount"};
        }
        if (refusal == null && "2".equals(req[1]) && "1".equals(checkBalance)
                && balance(c, req[0]).compareTo(withdrawal(c, req, applyFee)) < 0) {
            refusal = new String[]{"51", "Insufficient funds"};
        }
        return refusal != null ? answer(rs, refusal[0], refusal[1]) : answer(rs, "00", "Approved");
    }

    /**
     * Records the outcome of an ACH request and answers it: a refused request is marked failed and its code answered,
     * an approved one is sent to the bank (P), an OLTP withdrawal being deducted here and a switch card keeping
     * the switch balances (the employer's too, where the fee went to the employer's card).
     */
    public static ResultSet CONFIRM_ACH_TRANS(Connection c, String transId, String respCode, String respDesc, String applyFee,
            String orgRef, String feeRef, String orgSwitchBal, String feeSwitchBal, String deviceType) throws SQLException {
        SimpleResultSet rs = columns("resp_code", "resp_desc", "balance", "trans_id");
        if (describing(c)) {
            return rs;
        }
        String[] req = achRequest(c, transId);
        if (req == null) {
            return answer(rs, "12", "Invalid transfer request", null, transId);
        }
        exec(c, "update transfer_achs set device_type=? where trans_id=?", deviceType, transId);
        if (!"00".equals(respCode)) {
            record(c, "transfer_achs", transId, "F", respDesc);
            return answer(rs, respCode, respDesc, balance(c, req[0]), transId);
        } else if (onSwitch(c, req[0])) {
            if (orgSwitchBal != null) {
                setBalance(c, req[0], dec(orgSwitchBal));
            }
            if (feeSwitchBal != null) {
                setBalance(c, value(c, "select f.card_no from funds_load_batchs f, transfer_achs a"
                        + " where f.funds_batch_no=a.funds_batch_no and a.trans_id=?", transId), dec(feeSwitchBal));
            }
            record(c, "transfer_achs", transId, "P", respDesc);
        } else if ("2".equals(req[1]) && balance(c, req[0]).compareTo(withdrawal(c, req, applyFee)) < 0) {
            record(c, "transfer_achs", transId, "F", "Insufficient funds");
            return answer(rs, "51", "Insufficient funds", balance(c, req[0]), transId);
        } else {
            if ("2".equals(req[1])) {
                setBalance(c, req[0], balance(c, req[0]).subtract(withdrawal(c, req, applyFee)));
            }
            record(c, "transfer_achs", transId, "P", respDesc);
        }
        return answer(rs, "00", respDesc, balance(c, req[0]), transId);
    }

    /**
     * The bank's answer to an ACH transfer sent to it: R00 settles it, another return code (R01 for insufficient
     * funds) returns it. For an OLTP card the money and the fees move here; a switch card's moved at the switch.
     */
    public static ResultSet ACH_CONFIRM(Connection c, String transId, String respCode, String switchTransId, String applyFee,
            String feeTransId) throws SQLException {
        SimpleResultSet rs = columns("status", "comments", "balance");
        if (describing(c)) {
            return rs;
        }
        String[] req = achRequest(c, transId);
        if (req == null || !"P".equals(req[3])) {
            return answer(rs, "F", "Transfer is not awaiting confirmation", req == null ? null : balance(c, req[0]));
        }
        boolean settled = "R00".equals(respCode);
        if (!onSwitch(c, req[0])) {
            boolean apply = "1".equals(applyFee);
            BigDecimal amount = dec(req[2]);
            BigDecimal returnFee = !apply || settled ? BigDecimal.ZERO : fee(c, req[0],
                    TransferConstants.NSF_RET_CODE.equalsIgnoreCase(respCode) ? TransferConstants.ACH_DEBIT_NSF : TransferConstants.ACH_BOUNCE);
            BigDecimal change;
            if ("1".equals(req[1])) { // deposit: credited when settled; the load fee is charged either way
                BigDecimal loadFee = apply ? fee(c, req[0], "ACH_USE") : BigDecimal.ZERO;
                change = settled ? amount.subtract(loadFee).subtract(apply ? fee(c, req[0], TransferConstants.WEB_DEPOSIT) : BigDecimal.ZERO)
                        : returnFee.add(loadFee).negate();
            } else { // withdrawal: deducted when sent, given back when returned
                change = settled ? BigDecimal.ZERO : amount.subtract(returnFee);
            }
            setBalance(c, req[0], balance(c, req[0]).add(change));
        }
        String status = settled ? "C" : "R";
        String comments = settled ? "ACH transfer settled" : "ACH transfer returned (" + respCode + ")";
        record(c, "transfer_achs", transId, status, comments);
        return answer(rs, status, comments, balance(c, req[0]));
    }

    /**
     * DBINFO('sqlca.sqlerrd1'): the last serial inserted on this connection.
     */
    public static String DBINFO(Connection c, String what) throws SQLException {
        // The argument is ignored in this stub: every call gives the last identity inserted on
        // this connection. Informix's DBINFO reads its option, so other options give other values;
        // 'sqlca.sqlerrd2', for one, gives the number of rows the last statement processed.
        return value(c, "select identity()");
    }

    private static String[] ctcRequest(Connection c, String transId) throws SQLException {
        return row(c, "select card_no_from, card_no_to, amount, status_id from transfer_reqs where trans_id=?", transId);
    }

    /**
     * Checks a card-to-card request: {code, description, transfer fee}.
     */
    private static String[] ctcCheck(Connection c, String transId, boolean checkBalance, boolean applyFee) throws SQLException {
        String[] req = ctcRequest(c, transId);
        if (req == null) {
            return new String[]{"12", "Invalid transfer request", "0"};
        }
        if (!"S".equals(req[3])) {
            return new String[]{"12", "Transfer request is not pending", "0"};
        }
        for (int i = 0; i < 2; i++) {
            String[] refusal = cardRefusal(c, req[i]);
            if (refusal != null) {
                return new String[]{refusal[0], refusal[1] + (i == 0 ? " (sending card)" : " (receiving card)"), "0"};
            }
        }
        BigDecimal amount = dec(req[2]);
        if (amount.signum() <= 0) {
            return new String[]{"13", "Invalid amount", "0"};
        }
        BigDecimal fee = applyFee ? fee(c, req[0], CTC_SERVICE) : BigDecimal.ZERO;
        if (checkBalance && balance(c, req[0]).compareTo(amount.add(fee)) < 0) {
            return new String[]{"51", "Insufficient funds", "0"};
        }
        return new String[]{"00", "Approved", fee.toPlainString()};
    }

    private static String[] achRequest(Connection c, String transId) throws SQLException {
        return row(c, "select card_no, ach_type, amount, status_id from transfer_achs where trans_id=?", transId);
    }

    /** An ACH withdrawal's amount with its fee */
    private static BigDecimal withdrawal(Connection c, String[] req, String applyFee) throws SQLException {
        return dec(req[2]).add("1".equals(applyFee) ? fee(c, req[0], "ACH_WITHD") : BigDecimal.ZERO);
    }

    private static String activationRefusal(Connection c, String cardNo) throws SQLException {
        String active = value(c, "select is_active from cards where card_no=?", cardNo);
        return active == null ? "Invalid card number" : active.equals("Y") ? "Card is already active" : null;
    }

    /** {code, description} when the card may not be used, else null */
    private static String[] cardRefusal(Connection c, String cardNo) throws SQLException {
        String active = value(c, "select is_active from cards where card_no=?", cardNo);
        return active == null ? new String[]{"14", "Invalid card number"} : !active.equals("Y") ? new String[]{"62", "Card is not active"} : null;
    }

    private static boolean onSwitch(Connection c, String cardNo) throws SQLException {
        return "Y".equals(value(c, "select s.bat_trans_allowed from iso_switches s, card_programs p, cards c"
                + " where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no=?", cardNo));
    }

    /** The fee of a service that the card's program offers; null when it doesn't offer it */
    private static BigDecimal serviceFee(Connection c, String cardNo, String serviceId) throws SQLException {
        return dec(value(c, "select s.fee from card_program1s s, cards c where s.card_prg_id=c.card_prg_id"
                + " and c.card_no=? and s.service_id=?", cardNo, serviceId));
    }

    private static BigDecimal fee(Connection c, String cardNo, String serviceId) throws SQLException {
        BigDecimal fee = serviceFee(c, cardNo, serviceId);
        return fee != null ? fee : BigDecimal.ZERO;
    }

    private static BigDecimal balance(Connection c, String cardNo) throws SQLException {
        BigDecimal balance = dec(value(c, "select card_balance from card_funds where card_no=?", cardNo));
        return balance != null ? balance : BigDecimal.ZERO;
    }

    private static void setBalance(Connection c, String cardNo, BigDecimal balance) throws SQLException {
        if (exec(c, "update card_funds set card_balance=? where card_no=?", balance, cardNo) == 0) {
            exec(c, "insert into card_funds (card_no, card_balance) values (?, ?)", cardNo, balance);
        }
    }

    private static void record(Connection c, String table, String transId, String status, String comments) throws SQLException {
        exec(c, "update " + table + " set status_id=?, comments=? where trans_id=?", status, comments, transId);
    }

    private static BigDecimal dec(String value) {
        return value == null ? null : new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static String value(Connection c, String sql, Object... args) throws SQLException {
        String[] row = row(c, sql, args);
        return row == null ? null : row[0];
    }

    private static String[] row(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement pstmt = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String[] row = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getString(i + 1);
            }
            return row;
        }
    }

    private static int exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement pstmt = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            return pstmt.executeUpdate();
        }
    }

    private static SimpleResultSet columns(String... names) {
        SimpleResultSet rs = new SimpleResultSet();
        for (String name : names) {
            rs.addColumn(name, Types.VARCHAR, 255, 0);
        }
        return rs;
    }

    /** H2 first calls a procedure with this connection only to learn its columns */
    private static boolean describing(Connection c) throws SQLException {
        return c.getMetaData().getURL().equals("jdbc:columnlist:connection");
    }

    private static ResultSet answer(SimpleResultSet rs, Object... values) {
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = values[i] instanceof BigDecimal ? ((BigDecimal) values[i]).toPlainString() : values[i];
        }
        rs.addRow(row);
        return rs;
    }
}
