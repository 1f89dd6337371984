/*
 * Moves money between prepaid cards and bank accounts and activates cards. For each card it
 * decides whether the work is done only by stored procedures in the local database or also at an
 * external switch reached through SolsparkHandler. Public entry points first write a request row
 * (transfer_reqs for card-to-card, transfer_achs for ACH), then route it by the bat_trans_allowed
 * flag of each card's switch in iso_switches. Switch postings go through addCardFunds with signed
 * amounts, and a CONFIRM_* procedure then records the outcome; on failure, postings already made
 * at the switch are replayed with the opposite sign. Methods work on a Connection supplied by the
 * caller, and logging settings live in static TransferConstants fields shared by every instance.
 */
package com.i2c.transferapi;

import com.i2c.solspark.SolsparkHandler;
import com.i2c.solspark.SolsparkResponseObj;
import com.i2c.transferapi.util.CommonUtilities;
import com.i2c.transferapi.util.DateUtil;
import com.i2c.transferapi.util.TransferConstants;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps no per-call state, only the three SQL fragments below, which insertValues uses to find the
 * table of an insert. Stored procedure calls are prepared and executed inside synchronized(this)
 * blocks, so threads sharing one instance start those calls one at a time. Reading the returned
 * rows happens outside the lock.
 */
public class TransferAPI {

    /**
     * Marks where the column list of an insert begins; the table name is the text before the first
     * occurrence of this character.
     */
    String INSERT_QUERY_COLUMN_START_VALUE;
    /**
     * Keyword searched for, ignoring case, in an insert statement; the table name starts right
     * after its first occurrence.
     */
    String INSERT_QUERY_INTO_VALUE;
    /**
     * Prefix of the follow-up query that reads the SERIAL key generated by the last insert on the
     * session, via Informix's dbinfo('sqlca.sqlerrd1'); the table name is appended to it.
     */
    String SERIAL_QUERY;

    /**
     * Chains to this(false), so logging goes to files, then overwrites the static log path, level,
     * file count and file size. Because these fields are static, the most recently constructed
     * instance decides them for all instances.
     */
    public TransferAPI(String logPath, int logLevel, int noOfLogFiles, int logSize) {
        this(false);
        TransferConstants.LOG_FILE_PATH = logPath;
        TransferConstants.LOG_DEBUG_LEVEL = logLevel;
        TransferConstants.LOG_FILE_NO = noOfLogFiles;
        TransferConstants.LOG_FILE_SIZE = logSize;
    }

    /**
     * File logging with only the path replaced; level, file count and file size keep whatever
     * values TransferConstants already holds.
     */
    public TransferAPI(String logPath) {
        this(false);
        TransferConstants.LOG_FILE_PATH = logPath;
    }

    /**
     * Every other constructor reaches this one, so the SQL fragments are always set. True selects
     * console logging and false selects file logging; the two static flags are always set to
     * opposite values.
     */
    public TransferAPI(boolean logFlag) {
        SERIAL_QUERY = " select dbinfo('sqlca.sqlerrd1') from ";
        INSERT_QUERY_INTO_VALUE = "into";
        INSERT_QUERY_COLUMN_START_VALUE = "(";
        TransferConstants.logOnConsole = logFlag;
        TransferConstants.logOnFile = !logFlag;
    }

    /**
     * Default instance logs to the console and leaves the file settings untouched.
     */
    public TransferAPI() {
        this(true);
    }

    /**
     * Activates a card either in the database only or at its switch, returning the text result
     * produced by the chosen path.
     */
    public String activateCard(Connection dbConn, String cardNo) throws Exception {
        String query = null;
        String ret = null;
        try {
            // A card whose switch is null, blank or not flagged 'Y' is activated by the
            // ACTIVATE_CARD procedure alone; otherwise the switch activates it as well.
            String switch_id = getSwitchId(dbConn, cardNo);
            if (!isSwitchAllowed(dbConn, switch_id)) {
                ret = oltpCardActivate(dbConn, cardNo);
            } else {
                ret = solsparkActivateCard(dbConn, cardNo, switch_id);
            }
        } catch (Exception ex) {
            // Errors from either path are logged and mailed through CommonUtilities.sendEmail. The
            // connection is then rolled back, ignoring a failing rollback, and a new Exception
            // carrying the original message is thrown.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card Activation: " + ex.getMessage());
            CommonUtilities.sendEmail(dbConn, "Error in Activate Card", ex);
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in Card Activation: " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Processes an existing transfer_reqs row by choosing one of four routes from the sending and
     * receiving switches, and returns the CardToCard result of that route.
     */
    public CardToCard cardToCardTransfer(Connection dbConn, String transferId, boolean applyFee) throws Exception {
        String query = null;
        CardToCard obj = null;
        String cardNo = null;
        // Normalises the id to a plain long, so the text spliced into the queries below is only
        // digits with an optional sign. A non-numeric id throws NumberFormatException here, before
        // the try block, so no failure mark or email follows.
        transferId = asNumber(transferId);
        try {
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "-(2)->cardToCardTransfer():" + transferId);
            cardNo = getValue("select card_no_to from transfer_reqs where trans_id=" + transferId, dbConn);
            // Resolves the sender's switch through transfer_reqs, cards and card_programs; the
            // result is null when any link is missing.
            query = "select switch_id from card_programs where card_prg_id in (select card_prg_id from cards where card_no in (select card_no_from from transfer_reqs where trans_id="
                    + transferId + ") ) ";
            String switch_id_from = getValue(query, dbConn);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->SwitchFrom: " + switch_id_from);
            query = "select switch_id from card_programs where card_prg_id in (select card_prg_id from cards where card_no in (select card_no_to from transfer_reqs where trans_id="
                    + transferId + ") ) ";
            String switch_id_to = getValue(query, dbConn);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->tswitch_id: " + switch_id_to);
            // The bat_trans_allowed flags of the receiving and sending switches decide the route;
            // a null flag on either side falls through to the database-only branch.
            String tswitch_allowed = getValue("select bat_trans_allowed from iso_switches where switch_id=?", dbConn, switch_id_to);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "tswitch_allowed: " + tswitch_allowed);
            String fswitch_allowed = getValue("select bat_trans_allowed from iso_switches where switch_id=?", dbConn, switch_id_from);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->fswitch_allowed: " + fswitch_allowed);
            // Routes: from Y and to Y debit and credit at the switches; from N and to Y credit
            // only the receiver at its switch; from Y and to N debit only the sender at its
            // switch. Anything else, including nulls or other letters, runs CTC_TRANS in the
            // database.
            if (fswitch_allowed != null && tswitch_allowed != null && fswitch_allowed.equalsIgnoreCase("Y") && tswitch_allowed.equalsIgnoreCase("Y")) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Solspark Transfer in Progress");
                obj = solsparkCardToCardTransfer(dbConn, transferId, switch_id_from, switch_id_to, applyFee);
                // The raw switch response code is translated to the internal code through
                // switch_resp_codes of the sender's switch; the raw code is kept when no mapping
                // exists.
                obj.setStatus(getSwitchResponse(dbConn, obj.getStatus(), switch_id_from));
            } else if (fswitch_allowed != null && tswitch_allowed != null && fswitch_allowed.equalsIgnoreCase("N") && tswitch_allowed.equalsIgnoreCase("Y")) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Inter-switch transfer in Progress");
                obj = solsparkCardToCardBatchCredit(dbConn, transferId, switch_id_from, switch_id_to, applyFee);
                // The credit-only route maps its code through the receiving switch, because that
                // is the only switch it calls.
                obj.setStatus(getSwitchResponse(dbConn, obj.getStatus(), switch_id_to));
            } else if (fswitch_allowed != null && tswitch_allowed != null && fswitch_allowed.equalsIgnoreCase("Y") && tswitch_allowed.equalsIgnoreCase("N")) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Inter switch transfer in progress");
                obj = solsparkCardToCardBatchDebit(dbConn, transferId, switch_id_from, switch_id_to, applyFee);
                obj.setStatus(getSwitchResponse(dbConn, obj.getStatus(), switch_id_from));
            } else {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Oltp Transfer in Progress");
                // The database-only result comes straight from CTC_TRANS, so no switch code
                // mapping is applied.
                obj = oltpCardToCardTransfer(dbConn, transferId, applyFee);
            }
        } catch (Exception ex) {
            // On any failure the request is marked 'F' with '....System Malfunction' appended to
            // its comments, the error is mailed, the connection is rolled back and a new Exception
            // is thrown. The update goes through executeQuery, which logs its own errors instead
            // of throwing them.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            executeQuery("update transfer_reqs set status_id='F' , comments=(comments|| '....System Malfunction') where trans_id=" + transferId, dbConn);
            CommonUtilities.sendEmail(dbConn, "Error in Card to Card Transfer (trans_id=" + transferId + ")", ex);
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in Card to Card Fund Transfer: " + ex.getMessage());
        }
        return obj;
    }

    /**
     * Card-to-card processing with fees applied.
     */
    public CardToCard cardToCardTransfer(Connection dbConn, String transferId) throws Exception {
        return cardToCardTransfer(dbConn, transferId, true);
    }

    /**
     * Creates a transfer_reqs row and processes it in one call, returning the CardToCard result
     * converted by cloneObj. A null deviceType becomes 'W'. transferDate, the retry flag and
     * maxTries pass through untouched, so their defaults come from insertTransfer.
     */
    public SolsparkResponseObj cardToCardTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType,
            String transferDate, String retryOnFailure, String maxTries, String comments, boolean applyFee) throws Exception {
        SolsparkResponseObj ret = null;
        CardToCard ctc = null;
        long transferId = -1;
        try {
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Conn: " + dbConn);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->From Card: " + fromCard);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->To Card: " + toCard);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Amount: " + amount);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Device Type: " + deviceType);
            if (deviceType == null) {
                deviceType = "W";
            }
            transferId = insertTransfer(dbConn, fromCard, toCard, amount, deviceType, transferDate, retryOnFailure, maxTries, comments);
            ctc = cardToCardTransfer(dbConn, transferId + "", applyFee);
            ret = ctc.cloneObj();
        } catch (Exception ex) {
            // Any failure, whether from the insert or from the processing, is mailed and rethrown
            // with the prefix 'Exception in transfering funds(ctc-1): '.
            CommonUtilities.sendEmail(dbConn, "Error in Card to Card Transfer", ex);
            throw new Exception("Exception in transfering funds(ctc-1): " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Shortcut that uses today's date from DateUtil, no retry settings or comments, and applies
     * fees.
     */
    public SolsparkResponseObj cardToCardTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType) throws Exception {
        return cardToCardTransfer(dbConn, fromCard, toCard, amount, deviceType, DateUtil.getCurrentDate(), null, null, null, true);
    }

    /**
     * Decides whether fees apply to an ACH request by tracing it back to the web-service call that
     * created it.
     */
    private boolean checkApplyFeeForTrans(Connection con, String transferId)
            throws Exception {
        // Links the ACH row to its ISO message: transfer_achs.dr_trace_audit_no to
        // trans_requests.trace_audit_no to iso_finance_msgs.i_serial_no, limited to messages with
        // device_type WS_DEVICE_TYPE.
        String value = getValue("select i.i_serial_no from iso_finance_msgs i,transfer_achs a,trans_requests t "
                + "where a.dr_trace_audit_no = t.trace_audit_no and t.iso_serial_no = i.i_serial_no and a.trans_id ="
                + transferId + " and i.device_type='" + TransferConstants.WS_DEVICE_TYPE + "'", con);

        // No matching web-service message means the request did not come through the web service,
        // and fees are charged by default.
        if (value == null || value.trim().equals("")) {
            return true;
        }

        // Otherwise the logged request decides: only 'Y', in any case, gives true, while 'N', null
        // or a missing ws_req_logs row gives false.
        String applyFee = getValue("select apply_fee from ws_req_logs where i_serial_no=" + value + "", con);

        if (applyFee != null && applyFee.equalsIgnoreCase("Y")) {
            return true;
        }
        return false;
    }

    /**
     * Records the bank's answer for a pending ACH request, where 'R00' is treated as settled and
     * any other code as a return. For switch cards the net effect on the card is posted at the
     * switch, and for batch-loaded requests the fees go to the employer card. ACH_CONFIRM then
     * finalises the request unless the switch refused a posting.
     */
    public CardToCard confirmAchTransfer(Connection dbConn, String transferId, String responseCode) throws Exception {
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        double nsf_fee = 0;
        double debit_fee = 0;
        double ach_fee = 0;
        double effectiveAmount = 0; // including fees if applicable
        String cardNo = null;
        String cardPrgId = null;
        String empCardNo = null;
        SolsparkResponseObj resp = null;
        String transId = null;
        String achType = null;
        String amount = null;
        String feeTransId = null;
        String switchBal = null;
        boolean doProcess = true;
        String query = null;
        transferId = asNumber(transferId);
        try {
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->confirmAchTransfer():[" + transferId + "-" + responseCode + "]");
            cardNo = getCardNumber(dbConn, transferId);
            empCardNo = getEmployerCardNo(dbConn, transferId);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->CardNo: " + cardNo);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Employer CardNo: " + empCardNo);
            // Computed once before branching, so the fee arithmetic and the fee flag passed to
            // ACH_CONFIRM use the same answer.
            boolean applyFee = checkApplyFeeForTrans(dbConn, transferId);
            // Only cards whose switch allows switch transactions get fee arithmetic and a switch
            // posting. For other cards doProcess stays true and ACH_CONFIRM is called with null
            // switch references.
            if (isSwitchAllowed(dbConn, getSwitchId(dbConn, cardNo))) {
                cardPrgId = getCardProgId(dbConn, cardNo);
                achType = getValue("select ach_type from transfer_achs where trans_id=" + transferId, dbConn);
                amount = getValue("select amount from transfer_achs where trans_id=" + transferId, dbConn);
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Response Code: " + responseCode);
                // A withdrawal (ach_type '2') changes the switch balance only when it comes back
                // returned with fees on; a settled withdrawal leaves effectiveAmount at 0.
                if (achType.equalsIgnoreCase("2")) { // Withdrawal 
                    debit_fee = getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
                    // A returned withdrawal puts money back. effectiveAmount starts at -amount
                    // and, for a non-employer card, the return fee is added back (ach_fee is still
                    // 0 here). Example: amount 50, return fee 25 and withdrawal fee 2 give
                    // effectiveAmount -25 and debit_fee -2, and solsparkDebitOnly sends (-25 - -2)
                    // * -1 = 23 as a credit.
                    if (!responseCode.equals("R00") && applyFee) { // Bounced
                        // NSF_RET_CODE selects the ACH_DEBIT_NSF fee; every other return code
                        // selects ACH_BOUNCE.
                        nsf_fee = getFee(dbConn, cardPrgId, responseCode.equalsIgnoreCase(TransferConstants.NSF_RET_CODE) ? TransferConstants.ACH_DEBIT_NSF : TransferConstants.ACH_BOUNCE);
                        effectiveAmount = Double.parseDouble(amount) * -1;
                        if (empCardNo == null) {
                            effectiveAmount += (ach_fee - nsf_fee) * -1;
                        }
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Effective Amount : " + effectiveAmount);
                        debit_fee *= -1;
                    }
                } else if (achType.equals("1")) {
                    // Deposit (ach_type '1'): the ACH_USE load fee is looked up only when fees
                    // apply, otherwise it stays 0.
                    if (applyFee) {
                        ach_fee = getFee(dbConn, cardPrgId, "ACH_USE"); // ACH Fee (Load Fee)
                    }
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Ach Fee (Load Fee): " + ach_fee);
                    // A settled deposit credits the card. Example with no employer card: amount
                    // 100, ACH_USE fee 3 and WEB_DEPOSIT fee 1 give effectiveAmount -100 + 3 =
                    // -97, and the switch receives (-97 - 1) * -1 = 98. With an employer card
                    // effectiveAmount stays -100 and nsf_fee carries the 3 to be charged to the
                    // employer below.
                    if (responseCode.equals("R00")) { // Success
                        effectiveAmount = Double.parseDouble(amount != null ? amount : "0");
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Effective Amount : " + effectiveAmount);
                        effectiveAmount *= -1;
                        if (empCardNo == null) {
                            nsf_fee = (nsf_fee - ach_fee) * -1;
                            effectiveAmount += nsf_fee;
                        } else {
                            nsf_fee = ach_fee;
                        }
                        debit_fee = getFee(dbConn, cardPrgId, TransferConstants.WEB_DEPOSIT);
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Deposit Fee (Deposit): " + debit_fee);
                    } else if (!responseCode.equals("R00") && applyFee) { // Bounced
                        // A returned deposit charges the return fee plus the load fee. Example:
                        // bounce fee 25 and ACH_USE fee 3 give nsf_fee 28; with no employer card
                        // and a withdrawal fee of 1 the switch receives (28 - 1) * -1 = -27. With
                        // an employer card effectiveAmount stays 0, so the card posting is skipped
                        // and the 28 goes to the employer.
                        nsf_fee = getFee(dbConn, cardPrgId, responseCode.equalsIgnoreCase(TransferConstants.NSF_RET_CODE) ? TransferConstants.ACH_DEBIT_NSF : TransferConstants.ACH_BOUNCE);
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Nsf Fee (Amount): " + nsf_fee);
                        nsf_fee += ach_fee;
                        if (empCardNo == null) {
                            effectiveAmount = nsf_fee;
                        }
                        debit_fee = getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
                    }
                }
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Calling Solspark: [" + cardNo + "-(" + effectiveAmount + ")-(" + debit_fee + ")]");
                // An effectiveAmount of 0 (settled withdrawal, or fees off) gets a '00' 'Zero
                // Amount' answer from solsparkDebitOnly without contacting the switch, so
                // processing continues.
                resp = solsparkDebitOnly(dbConn, cardNo, effectiveAmount, debit_fee);
                transId = resp.getTransID();
                switchBal = resp.getBalance();
                // Only switch code '00' lets the flow go on to the employer fee and ACH_CONFIRM.
                doProcess = resp.getRespCode().equals("00");
                // The employer fee is posted only after the card posting succeeded. nsf_fee holds
                // the amount to charge, and debit_fee is reloaded as the positive WEB_WITHDRAWAL
                // fee because the withdrawal-return branch negated it.
                if (doProcess && empCardNo != null && applyFee) { // Apply Fee at employer's account
                    debit_fee = getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Calling Solspark to apply fee at Employer's Card: [" + empCardNo + "-(" + nsf_fee + ")-(" + debit_fee + ")]");
                    resp = solsparkDebitOnly(dbConn, empCardNo, nsf_fee, debit_fee);
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Response From SOLSPARK: Code -> " + resp.getRespCode() + " && Desc -> " + resp.getRespDesc());
                    feeTransId = resp.getTransID();
                    doProcess = resp.getRespCode().equals("00");
                }
                // On a switch refusal ACH_CONFIRM is skipped. The result carries the card
                // posting's trans id, status 'F' and the mapped description, and transfer_achs is
                // set to status 'R' with that description bound as a parameter.
                if (!doProcess) {
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Defferred from Solspark: " + resp.getRespCode());
                    retObj = new CardToCard(transId);
                    retObj.setStatus("F");
                    retObj.setComments(getMappedRespDesc(dbConn, getSwitchId(dbConn, cardNo), resp.getRespCode()));
                    query = "update transfer_achs set status_id='R' , comments=? where trans_id = " + transferId;
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Update transfer_req: " + query);
                    executeQuery(query, dbConn, retObj.getComments());
                }
            }
            if (doProcess) {
                synchronized (this) {
                    // transferId is a normalised long. transId and feeTransId are concatenated
                    // directly, so a missing value becomes the SQL word null; the fee flag is 1 or
                    // 0 and the response code is the only bound parameter.
                    query = "EXECUTE PROCEDURE ACH_CONFIRM(" + transferId + ",?," + transId + "," + (applyFee ? 1 : 0) + "," + feeTransId + ")";
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Calling Confirm Debit : " + query);
                    stmt = dbConn.prepareCall(query);
                    stmt.setString(1, responseCode);
                    rs = stmt.executeQuery();
                }
                // The first ACH_CONFIRM row supplies status, comments and balance; null columns
                // leave those fields unset.
                if (rs.next()) {
                    retObj = new CardToCard();
                    if (rs.getString(1) != null) {
                        retObj.setStatus(rs.getString(1));
                    }
                    if (rs.getString(2) != null) {
                        retObj.setComments(rs.getString(2));
                    }
                    if (rs.getString(3) != null) {
                        retObj.setFromCardBalance(rs.getString(3));
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged, mailed with the transfer id, rolled back and rethrown. The result
            // set and statement are closed in finally, and close errors are ignored.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in ACH Transfer Confirm: " + ex.getMessage());
            CommonUtilities.sendEmail(dbConn, "Error in ACH Confirmation (trans_id=" + transferId + ")", ex);
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e1) {
            }
            throw new Exception("Exception in ACH Transfer Confirm: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Returning Response: [" + retObj.getStatus() + " = " + retObj.getComments() + "]");
        return retObj;
    }

    /**
     * Charges a card for a service. CHECK_CARD validates the card and amount and supplies the
     * switch debit fee, CAL_SERVICE_FEE gives the amount to post, the switch is debited when the
     * card's switch allows it, and CONFIRM_DEBIT records the debit. Returns the object built from
     * the CHECK_CARD row as changed by the later steps, or null when CHECK_CARD returns no row.
     */
    public SolsparkResponseObj debitSolspark(Connection dbConn, String cardNo, String amount, String isoSerialNo, String debitServiceId, String debitServiceDescription) throws Exception {
        CallableStatement stmt = null;
        ResultSet rs = null;
        SolsparkHandler solspark = null;
        double debit_fee = 0;
        double tmp_amount = 0;
        String query = null;
        SolsparkResponseObj respObj = null;
        SolsparkResponseObj ret = null;
        try {
            synchronized (this) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Calling Procedure CHECK_CARD.........");
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CARD(?,?)");
                stmt.setString(1, cardNo);
                stmt.setString(2, amount);
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                ret = new SolsparkResponseObj();
                if (rs.getString(1) != null) {
                    ret.setRespCode(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    ret.setRespDesc(rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    debit_fee = rs.getDouble(3);
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // Stops at the first check: no row returns null, and a code other than '00' returns
            // that code and description unchanged.
            if (ret == null || !ret.getRespCode().equalsIgnoreCase("00")) {
                return ret;
            }
            synchronized (this) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Calling procedure CAL_SERVICE_FEE ...");
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CAL_SERVICE_FEE(?,?,?)");
                stmt.setString(1, cardNo);
                stmt.setString(2, amount);
                stmt.setString(3, debitServiceId);
                rs = stmt.executeQuery();
            }
            // CAL_SERVICE_FEE returns the amount to post, a code and a description. A non-'00'
            // code, or a zero amount, ends the call with that code; when no row comes back
            // tmp_amount stays 0 and the flow goes on.
            if (rs.next()) {
                tmp_amount = rs.getDouble(1);
                if (rs.getString(2) != null && !rs.getString(2).equals("00")) {
                    ret.setRespCode(rs.getString(2));
                    if (rs.getString(3) != null) {
                        ret.setRespDesc(rs.getString(3));
                    }
                    return ret;
                }
                if (tmp_amount == 0) {
                    ret.setRespCode(rs.getString(2));
                    ret.setRespDesc(rs.getString(3));
                    return ret;
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // respObj stays null when the card's switch is not allowed, and that null selects the
            // database-only confirmation below.
            String switchId = getSwitchId(dbConn, cardNo);
            if (isSwitchAllowed(dbConn, switchId)) {
                // Example: tmp_amount 20 and debit_fee 0.5 send (20 - 0.5) * -1 = -19.5 to the
                // switch.
                respObj = solsparkDebitOnly(dbConn, cardNo, tmp_amount, debit_fee);
            }
            query = "EXECUTE PROCEDURE CONFIRM_DEBIT (?,?,?,?,?,?,?)";
            // Database-only case: CONFIRM_DEBIT gets a null switch reference, the service id and
            // amount, and the balance currently in card_funds. Its first row overrides the
            // response code and description.
            if (respObj == null) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Debit Confirm Query: " + query);
                stmt = dbConn.prepareCall(query);
                stmt.setString(1, cardNo);
                stmt.setString(2, null);
                stmt.setString(3, debitServiceId);
                stmt.setString(4, amount);
                stmt.setString(5, getCardBalance(dbConn, cardNo));
                stmt.setString(6, "1");
                stmt.setString(7, debitServiceDescription);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (rs.getString(1) != null) {
                        ret.setRespCode(rs.getString(1));
                    }
                    if (rs.getString(2) != null) {
                        ret.setRespDesc(rs.getString(2));
                    }
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            } else if (respObj != null && respObj.getRespCode().equals("00")) {
                // Switch success: the switch trans id is returned to the caller and passed to
                // CONFIRM_DEBIT together with the balance reported by the switch.
                ret.setTransID(respObj.getTransID());
                synchronized (this) {
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Debit Confirm Query: " + query);
                    stmt = dbConn.prepareCall(query);
                    stmt.setString(1, cardNo);
                    stmt.setString(2, respObj.getTransID());
                    stmt.setString(3, debitServiceId);
                    stmt.setString(4, amount);
                    stmt.setString(5, respObj.getBalance());
                    stmt.setString(6, "1");
                    stmt.setString(7, debitServiceDescription);
                    rs = stmt.executeQuery();
                }
                if (rs.next()) {
                    if (rs.getString(1) != null) {
                        ret.setRespCode(rs.getString(1));
                    }
                    if (rs.getString(2) != null) {
                        ret.setRespDesc(rs.getString(2));
                    }
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            } else {
                // Switch refusal: nothing is confirmed. The switch code is translated through
                // switch_resp_codes of the card's switch, and the description is then looked up
                // with that translated code, falling back to the generic switch error text.
                String mappedCode = getMappedResponse(dbConn, respObj.getRespCode(), cardNo);
                String mappedDesc = getMappedRespDesc(dbConn, getSwitchId(dbConn, cardNo), mappedCode);
                ret.setRespCode(mappedCode);
                ret.setRespDesc(mappedDesc);
            }
        } catch (Exception ex) {
            // Errors are logged, the connection is rolled back and a new Exception with the prefix
            // 'Exception in Debit : ' is thrown.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Debit: " + ex.getMessage());
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in Debit : " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (solspark != null) {
                    solspark = null;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Runs an update with every parameter bound as a string, in order, and returns the affected
     * row count.
     */
    int executeQuery(String queryString, Connection dbConn, String... params) {
        PreparedStatement smt = null;
        int ret = -1;
        try {
            smt = dbConn.prepareStatement(queryString);
            for (int i = 0; i < params.length; i++) {
                smt.setString(i + 1, params[i]);
            }
            ret = smt.executeUpdate();
        } catch (Exception e) {
            // Any error is logged and answered with -1 instead of being thrown, so callers that
            // ignore the result carry on after a failed update.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception (executeQuery()): " + e);
        } finally {
            try {
                if (smt != null) {
                    smt.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Getting Information of Account
     *
     * @param dbConn
     * @param cardNo
     * @param accountNo
     * @return AchObject
     *
     * @throws Exception
     */
    public AchObject getAchInfo(Connection dbConn, String cardNo, String accountNo) throws Exception {
        // Calls GETACHINFO with card and account number and copies six trimmed columns into an
        // AchObject: status, ACH type, account type, routing number, title and bank. The finally
        // block replaces a null result with an empty AchObject, so a missing row returns an empty
        // object, never null. Errors roll back the connection and are rethrown.
        AchObject ret = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        String query = null;
        try {
            synchronized (this) {
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE GETACHINFO(?,?)");
                stmt.setString(1, cardNo);
                stmt.setString(2, accountNo);
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                ret = new AchObject();
                if (rs.getString(1) != null) {
                    ret.setStatus(rs.getString(1).trim());
                }
                if (rs.getString(2) != null) {
                    ret.setAchType(rs.getString(2).trim());
                }
                if (rs.getString(3) != null) {
                    ret.setAccountType(rs.getString(3).trim());
                }
                if (rs.getString(4) != null) {
                    ret.setRoutingNo(rs.getString(4).trim());
                }
                if (rs.getString(5) != null) {
                    ret.setAccountTitle(rs.getString(5).trim());
                }
                if (rs.getString(6) != null) {
                    ret.setBankName(rs.getString(6).trim());
                }
            }
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Get ACH Info: " + ex.getMessage());
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in Get ACH Info: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (ret == null) {
                    ret = new AchObject();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * This method is used to get the card balance
     *
     * @param dbConn
     * @param cardNo
     * @return Balance
     *
     * @throws java.lang.Exception
     */
    public String getCardBalance(Connection dbConn, String cardNo) throws Exception {
        // Reads the locally stored balance as text, or null when the card has no card_funds row;
        // errors are logged and rethrown unchanged.
        String query = "select card_balance from card_funds where card_no=?";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = dbConn.prepareStatement(query);
            pstmt.setString(1, cardNo);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        } catch (Exception ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception in getCardBalance -- > " + ex.getMessage());
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Card number of an ACH request, or null when transferId is null or no row exists; a
     * non-numeric id throws NumberFormatException from asNumber.
     */
    String getCardNumber(Connection dbConn, String transferId) {
        String cardNo = null;
        if (transferId != null) {
            cardNo = getValue("select card_no from transfer_achs where trans_id=" + asNumber(transferId), dbConn);
        }
        return cardNo;
    }

    /**
     * Card program of a card, or null when the card is null or unknown.
     */
    String getCardProgId(Connection dbConn, String cardNo) {
        String cardPrgId = null;
        if (cardNo != null) {
            cardPrgId = getValue("select card_prg_id from cards where card_no=?", dbConn, cardNo);
        }
        return cardPrgId;
    }

    /**
     * A request belongs to an employer's batch funds load when its transfer_achs row has both
     * funds_batch_no and sr_no. The employer card is then the card_no of that batch in
     * funds_load_batchs. A null result is what the ACH methods read as fees falling on the
     * cardholder's own card.
     */
    String getEmployerCardNo(Connection dbConn, String transferId) {
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->getEmployerCardNo(" + transferId + ")");
        String empCardNo = null;
        if (transferId != null) {
            transferId = asNumber(transferId);
            // Get Batch No to verify that request is generated from Batch funds load
            String fundsBatchNo = getValue("select funds_batch_no from transfer_achs where trans_id = " + transferId, dbConn);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Got Funds Batch No -- > " + fundsBatchNo);
            if (fundsBatchNo != null) {
                // Get Serial No of transaction on batch
                String srNo = getValue("select sr_no from transfer_achs where trans_id = " + transferId, dbConn);
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Serial No -- > " + srNo);
                if (srNo != null) { // success found
                    // Get Employer Card No of the user on respective batch
                    empCardNo = getValue("select card_no from funds_load_batchs where funds_batch_no= " + fundsBatchNo, dbConn);
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "-> Employer Card No -- > " + empCardNo);
                }
            }
        }
        return empCardNo;
    }

    /**
     * Asks CAL_FEE for the fee of a service on a card program, passing only those two values, and
     * returns the first column. The result is 0 when there is no row or a null value. Errors are
     * printed, the connection is rolled back, which also discards any uncommitted work by the
     * caller, and 0 is returned.
     */
    double getFee(Connection dbConn, String cardProgramId, String serviceId, double amount) {
        double ret = 0;
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            synchronized (this) {
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CAL_FEE(?,?)");
                stmt.setString(1, cardProgramId);
                stmt.setString(2, serviceId);
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                if (rs.getString(1) != null) {
                    ret = rs.getDouble(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Parses the amount text first; text that cannot be parsed, or is null, is logged and answered
     * with 0 without running CAL_FEE.
     */
    public double getFee(Connection dbConn, String cardProgramId, String serviceId, String amount) {
        double amt = 0;
        try {
            amt = Double.parseDouble(amount);
        } catch (Exception ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Exception in GetFee: " + ex.getMessage());
            return amt;
        }
        return getFee(dbConn, cardProgramId, serviceId, amt);
    }

    /**
     * Fee for a service with an amount of 0.
     */
    public double getFee(Connection dbConn, String cardProgramId, String serviceId) {
        return getFee(dbConn, cardProgramId, serviceId, 0);
    }

    /**
     * Looks up the description for a switch response code. A missing or empty row yields a generic
     * message; for example, switch 5 and code 51 give 'Error occurred (Error Code: 51) while
     * communicating with Switch (5)'.
     */
    String getMappedRespDesc(Connection dbConn, String switchId, String respCode) {
        String query = "select switch_resp_desc from switch_resp_codes where switch_id=? and switch_resp_code=?";
        String comments = getValue(query, dbConn, switchId, respCode);
        if (comments == null || comments.length() < 1) {
            comments = "Error occurred (Error Code: " + respCode + ") while communicating with Switch (" + switchId + ")";
        }
        return comments;
    }

    /**
     * Same lookup as getSwitchResponse, but the switch is derived from the card. A missing or
     * blank mapping keeps the switch code, so an unmapped '51' comes back as '51'.
     */
    String getMappedResponse(Connection dbConn, String switchRespCode, String cardNo) {
        String respCode = null;
        respCode = getValue("select resp_code from switch_resp_codes where switch_id=? "
                + "and switch_resp_code=?", dbConn, getSwitchId(dbConn, cardNo), switchRespCode);
        if (respCode == null || respCode.trim().length() < 1) {
            respCode = switchRespCode;
        }
        return respCode;
    }

    /**
     * Returns the first column of the first row plus one, or 1 when there is no row or the query
     * fails. The insert helpers subtract one again, so their net result is the value read, or 0 on
     * failure or no row.
     */
    long getMaxValue(String queryString, Connection dbConn) {
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "getMax: " + queryString);
        Statement smt = null;
        ResultSet rs = null;
        long seqcount = 1;
        try {
            smt = dbConn.createStatement();
            rs = smt.executeQuery(queryString);
            if (rs.next()) {
                seqcount = rs.getLong(1) + 1;
            }
        } catch (SQLException e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "SQLException in Getting Maximum Sequence Counter ----> " + e);
        } catch (Exception e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception in Getting Maximum Sequence Counter ----> " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (smt != null) {
                    smt.close();
                }
            } catch (Exception e) {
            }
        }
        return seqcount;
    }

    /**
     * Returns switch id against the card number.
     *
     * @param dbConn
     * @param cardNo
     * @return
     */
    String getSwitchId(Connection dbConn, String cardNo) {
        // Two lookups: the card's card_prg_id, then that program's switch_id. A null or unknown
        // card binds null and yields null, which isSwitchAllowed treats as not allowed.
        String retSwitchId = null;
        String query = "select switch_id from card_programs where card_prg_id in (?) ";
        retSwitchId = getValue(query, dbConn, getCardProgId(dbConn, cardNo));
        return retSwitchId;
    }

    /**
     * Translates a raw switch response code to the internal code for a given switch; a missing or
     * blank mapping returns the raw code unchanged.
     */
    String getSwitchResponse(Connection dbConn, String switchRespCode, String switchId) {
        String respCode = null;
        respCode = getValue("select resp_code from switch_resp_codes where switch_id=? "
                + "and switch_resp_code=?", dbConn, switchId, switchRespCode);
        if (respCode == null || respCode.trim().length() < 1) {
            respCode = switchRespCode;
        }
        return respCode;
    }

    /**
     * Gets the info of an ach transfer against txn id
     *
     * @param dbConn
     * @param transferId
     * @return
     */
    CardToCard getTransferAchInfo(Connection dbConn, String transferId) {
        // Reuses CardToCard as a plain holder: status holds card_no, comments holds ach_type,
        // fromCardBalance holds amount and toCardbalance holds user_id. processAchTransfer reads
        // the fields with those meanings. When no row exists or a SQLException occurs, the object
        // is returned with its fields unset.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CardToCard obj = new CardToCard();
        try {
            stmt = dbConn.prepareStatement("select card_no, ach_type, amount, user_id"
                    + "  from transfer_achs where trans_id = ?");
            stmt.setString(1, transferId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                obj.setStatus(rs.getString("card_no"));
                obj.setComments(rs.getString("ach_type"));
                obj.setFromCardBalance(rs.getString("amount"));
                obj.setToCardbalance(rs.getString("user_id"));
            }
        } catch (SQLException ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Exception (getTransferAchInfo()): " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        return obj;
    }

    /**
     * Two-argument calls resolve to this overload rather than the varargs one below, so plain SQL
     * strings run through CommonUtilities.getValue.
     */
    String getValue(String queryString, Connection dbConn) {
        return CommonUtilities.getValue(queryString, dbConn);
    }

    /**
     * Binds each parameter as a string, in order, and returns the first column of the first row.
     * No row, or any exception (which is logged), gives null, so a failed query and a missing
     * value look the same to callers.
     */
    private String getValue(String queryString, Connection dbConn, String... params) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = dbConn.prepareStatement(queryString);
            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception (getValue()): " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Trims and reparses through long, so ' 0042 ' becomes '42' and '-7' stays '-7'; null stays
     * null. Anything that is not a long, including decimals and values beyond the long range,
     * throws NumberFormatException. Used wherever an id is concatenated into SQL text.
     */
    private static String asNumber(String value) {
        return value == null ? null : String.valueOf(Long.parseLong(value.trim()));
    }

    /**
     * Runs a parameterised insert, then reads back the serial it generated, taking the text
     * between the first 'into' and the first '(' as the table. Example: 'insert into transfer_reqs
     * (...' yields ' transfer_reqs ', so the follow-up is SERIAL_QUERY plus that name. SQL errors
     * from the insert are logged and rethrown.
     */
    private long insertValues(String insertquery, Connection dbConn, String... params) throws Exception {
        CommonUtilities.log(TransferConstants.LOG_CONFIG, " Query for inseting values -->" + insertquery);
        PreparedStatement pstmt = null;
        try {
            pstmt = dbConn.prepareStatement(insertquery);
            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }
            pstmt.executeUpdate();
        } catch (SQLException e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "SQLException in storing values in database ---> " + e);
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        String lowerQuery = insertquery.toLowerCase();
        String serialQuery = SERIAL_QUERY + " "
                + insertquery.substring(lowerQuery.indexOf(INSERT_QUERY_INTO_VALUE.toLowerCase()) + INSERT_QUERY_INTO_VALUE.length(),
                lowerQuery.indexOf(INSERT_QUERY_COLUMN_START_VALUE.toLowerCase()));
        // getMaxValue adds one to what it reads, so one is subtracted here to return the serial
        // itself, or 0 when the lookup found nothing.
        return getMaxValue(serialQuery, dbConn) - 1;
    }

    /**
     * Insert ACH Transfer Request
     *
     * @param achType
     * @param cardNo
     * @param accountTitle
     * @param accountNumber
     * @param accountType
     * @param bankName
     * @param routingNumber
     * @param amount
     * @param transferDate
     * @param deviceType
     * @param retryOnFailure
     * @param maxTries
     * @param comments
     * @param dbConn
     * @return unique transaction ref for the transfer
     */
    public long insertAchTransfer(String achType, String cardNo, String accountTitle, String accountNumber, String accountType,
            String bankName, String routingNumber, double amount, String transferDate, String deviceType,
            String retryOnFailure, String maxTries, String comments, Connection dbConn) {
        StringBuffer query = null;
        long retValue = -1;
        try {
            // The owner is copied from cards.user_id; an unknown card inserts a null owner.
            String userId = getValue("select user_id from cards where card_no=?", dbConn, cardNo);
            query = new StringBuffer();
            query.append("insert into transfer_achs (user_id, device_type, ach_type, ");
            query.append("card_no, account_title, account_no, account_type, ");
            query.append("bank_name, amount, routing_no, status_id, is_recurring, ");
            query.append("continue_on_fail, nretries_done, max_retries, comments, transfer_date) values ( ");
            // ACH type, routing number and max retries pass through asNumber and are spliced in as
            // numbers, so ' 2 ' is written as 2. The amount is quoted from Java's double text, so
            // 25.5 becomes '25.5'. Rows start with status 'S', is_recurring 'N' and zero retries
            // done.
            query.append("?, ?, " + asNumber(achType) + ", ?, ");
            query.append("?, ?, ?, ?, ");
            query.append("'" + amount + "'," + asNumber(routingNumber) + ", 'S', 'N', ?, 0,"
                    + asNumber(maxTries != null ? maxTries : "2") + ", ?, ?)");
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->AchInsertQuery: " + query.toString());
            // The ten values fill the placeholders in order: user, device, card, title, account
            // number, account type, bank, retry flag (default 'N'), comments and transfer date.
            retValue = insertValues(query.toString(), dbConn, userId, deviceType, cardNo, accountTitle, accountNumber,
                    accountType, bankName, (retryOnFailure != null ? retryOnFailure : "N"), comments, transferDate);
        } catch (Exception ex) {
            // Every failure, including a NumberFormatException from asNumber, is logged and
            // answered with -1 rather than thrown.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Exception in InsertValue: " + ex.getMessage());
        }
        return retValue;
    }

    /**
     * Writes a pending card-to-card request and returns its serial trans_id. is_same_owner is 'Y'
     * only when both cards have equal, non-null user_ids. transfer_time is always Today, and
     * transfer_date is the given date, or Today when it is null or blank.
     */
    public long insertTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType,
            String transferDate, String retryOnFailure, String maxTries, String comments) throws Exception {
        StringBuffer query = null;
        String fromOwner = null;
        String toOwner = null;
        boolean isSameOwner = false;
        long retValue = -1;
        try {
            fromOwner = getValue("select user_id from cards where card_no=?", dbConn, fromCard);
            toOwner = getValue("select user_id from cards where card_no=?", dbConn, toCard);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "fromOwner: " + fromOwner);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "toOwner: " + toOwner);
            isSameOwner = (fromOwner != null && toOwner != null && fromOwner.equals(toOwner));
            boolean hasTransferDate = (transferDate != null && !transferDate.trim().equals(""));
            String retry = (retryOnFailure != null ? retryOnFailure : "N");
            query = new StringBuffer();
            query.append("insert into transfer_reqs (");
            query.append("user_id, device_type, card_no_from, card_no_to, ");
            query.append("is_same_owner, transfer_time, transfer_date, ");
            query.append("amount, status_id, is_recurring, ");
            query.append("continue_on_fail, nretries_done, max_retries,comments) values ( ");
            query.append("?,?,?,?,");
            query.append((isSameOwner ? "'Y'" : "'N'")
                    + ", Today, "
                    + (hasTransferDate ? "?" : "Today") + " , ");
            // The amount is written as Java's double text, for example 12.5. The row starts with
            // status 'S', is_recurring 'N', nretries_done '0', and max_retries taken from maxTries
            // or 2.
            query.append(amount + ", 'S', 'N', ?, '0', " + asNumber(maxTries != null ? maxTries : "2")
                    + ",? )");
            // The placeholder count depends on hasTransferDate: seven values with a date (owner,
            // device, from card, to card, date, retry, comments) and six without. The two calls
            // must keep that order.
            if (hasTransferDate) {
                retValue = insertValues(query.toString(), dbConn, fromOwner, deviceType, fromCard, toCard, transferDate, retry, comments);
            } else {
                retValue = insertValues(query.toString(), dbConn, fromOwner, deviceType, fromCard, toCard, retry, comments);
            }
        } catch (Exception ex) {
            // Failures are logged and rethrown, unlike in insertAchTransfer.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Exception in InsertValue: " + ex.getMessage());
            throw ex;
        }
        return retValue;
    }

    /**
     * Shortcut that uses today's date and no retry settings or comments.
     */
    long insertTransfer(Connection dbConn, String fromCard, String toCard, double amount, String deviceType) throws Exception {
        return insertTransfer(dbConn, fromCard, toCard, amount, deviceType, DateUtil.getCurrentDate(), null, null, null);
    }

    /**
     * This method is used to insert values
     *
     * @param insertquery
     * @param dbConn
     * @return serial no
     *
     * @throws Exception
     */
    long insertValues(String insertquery, Connection dbConn) throws Exception {
        // Plain-statement counterpart of the varargs insertValues. The serial lookup runs only
        // when the text contains 'into'; a statement without it still executes and returns -1.
        // Exceptions are logged and rethrown.
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> " + "Insert Values");
        long serialNo = -1;
        Statement smt = null;
        String serialQuery = "";
        CommonUtilities.log(TransferConstants.LOG_CONFIG, " Query for inseting values -->" + insertquery);
        try {
            smt = dbConn.createStatement();
            smt.executeUpdate(insertquery);
            smt.close();
            // The table name is the text between 'into' and the first '(', as in the varargs
            // version, and the serial is 0 when the lookup fails.
            if (insertquery.toLowerCase().indexOf(INSERT_QUERY_INTO_VALUE.toLowerCase()) > -1) {
                serialQuery = SERIAL_QUERY + " "
                        + insertquery.substring(insertquery.toLowerCase().indexOf(INSERT_QUERY_INTO_VALUE.toLowerCase())
                        + INSERT_QUERY_INTO_VALUE.length(), insertquery.toLowerCase().indexOf(INSERT_QUERY_COLUMN_START_VALUE.toLowerCase()));
                CommonUtilities.log(TransferConstants.LOG_CONFIG, " Serail Number Query --> " + serialQuery);
                serialNo = getMaxValue(serialQuery, dbConn) - 1;
            }
            CommonUtilities.log(TransferConstants.LOG_CONFIG, " Serial Number for insert record -->" + serialNo);
        } catch (SQLException e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "SQLException in storing values in database ---> " + e);
            throw e;
        } catch (Exception e) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception in storing values in database ---> " + e);
            throw e;
        } finally {
            try {
                if (smt != null) {
                    smt.close();
                }
            } catch (Exception e) {
            }
        }
        return serialNo;
    }

    /**
     *
     * @param con
     * @param cardNo
     * @param serviceId
     * @return True (If Service is allowed on the card) -- False (If Service is
     * not Allowed)
     * @throws java.lang.Exception
     */
    public boolean isServiceAllowed(Connection con, String cardNo, String serviceId) throws Exception {
        // True as soon as one row links the card's program to the service in card_program1s, false
        // when there is none; errors are logged and rethrown.
        String query = "select service_id from card_program1s s, cards c where s.card_prg_id=c.card_prg_id and c.card_no=? and s.service_id=?";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, cardNo);
            pstmt.setString(2, serviceId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception in isServiceAllowed -- > " + ex.getMessage());
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Null or blank switch ids return false without a query. Otherwise only a bat_trans_allowed of
     * 'Y', in any case, returns true, and a missing switch row counts as false.
     */
    boolean isSwitchAllowed(Connection dbConn, String switchId) {
        boolean ret = false;
        if (switchId != null && switchId.trim().length() > 0) {
            String allowed = getValue("select bat_trans_allowed from iso_switches where switch_id=?", dbConn, switchId);
            ret = (allowed != null && allowed.equalsIgnoreCase("Y"));
        }
        return ret;
    }

    /**
     * Manual runner. It connects through the Informix JDBC driver using the transferapi.db.url,
     * transferapi.db.user and transferapi.db.password system properties, with built-in defaults.
     * It logs to files under transferapi.log.path, processes card-to-card request 4884 with fees,
     * and prints the result fields.
     */
    public static void main(String arg[]) {
        Connection dbConn = null;
        try {
            Class.forName("com.informix.jdbc.IfxDriver");
            dbConn = DriverManager.getConnection(System.getProperty("transferapi.db.url", "jdbc:informix-sqli://192.168.0.226:9001/tcp:informixserver=ids_net_mcp10;database=cards;"),
                    System.getProperty("transferapi.db.user", "root"), System.getProperty("transferapi.db.password", "<db-password>"));
        } catch (SQLException sqle) {
            System.out.println("Exception in Connection " + sqle);
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Exception in Connection " + cnfe);
        }
        TransferAPI transfer = new TransferAPI(System.getProperty("transferapi.log.path", "C:\\mcp\\services\\transferapi"));
        try {
            CardToCard rep = transfer.cardToCardTransfer(dbConn, "4884", true);
            System.out.println("Code -- > " + rep.getStatus() + " && Msg -- > " + rep.getComments() + " && TransID -->" + rep.getTransId() + " && getFromCardBalance -->" + rep.getFromCardBalance() + " && getToCardbalance -->" + rep.getToCardbalance());
        } catch (Exception ex) {
            System.out.println("->Exception in Main: " + ex.getMessage());
        }
    }

    /**
     * Gets the Masked Card No
     *
     * @param con
     * @param cardNo
     * @return
     * @throws Exception
     */
    public String maskCardNo(Connection con, String cardNo) throws Exception {
        // Returns the first column of get_cardno for the card, bound through the named parameter
        // pcard_no, or null when no row comes back. Errors are logged and rethrown.
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Card No -- > " + cardNo);
        CallableStatement cstmt = null;
        ResultSet rs = null;
        try {
            String qry = "Execute procedure get_cardno(pcard_no=?)";
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Query -- > " + qry);
            cstmt = con.prepareCall(qry);
            cstmt.setString(1, cardNo);
            rs = cstmt.executeQuery();
            if (rs.next()) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Masked Card No Got -- > " + rs.getString(1));
                return rs.getString(1);
            }
        } catch (Exception ex) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "Exception -- > " + ex.getMessage());
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (cstmt != null) {
                cstmt.close();
            }
        }
        return null;
    }

    /**
     * Database-only activation through ACTIVATE_CARD; returns its first column, or null when no
     * row or a null value comes back. Errors are rethrown without a rollback here, and
     * activateCard rolls back.
     */
    String oltpCardActivate(Connection dbConn, String cardNo) throws Exception {
        String ret = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            synchronized (this) {
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE ACTIVATE_CARD(?)");
                stmt.setString(1, cardNo);
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                if (rs.getString(1) != null) {
                    ret = rs.getString(1);
                }
            }
        } catch (Exception ex) {
            // Errors are logged and rethrown with the prefix 'Exception in transfering funds: '.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            ex.printStackTrace();
            throw new Exception("Exception in transfering funds: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Database-only transfer. CTC_TRANS receives the request id and the fee flag (1 or 0) twice.
     * Its row fills status, comments, both balances, trans id and fee amount, each only when the
     * column is non-null.
     */
    CardToCard oltpCardToCardTransfer(Connection dbConn, String transferId, boolean applyFee) throws Exception {
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        StringBuffer query = new StringBuffer();
        try {
            synchronized (this) {
                query.append("EXECUTE PROCEDURE CTC_TRANS(" + asNumber(transferId) + "," + (applyFee ? 1 : 0) + "," + (applyFee ? 1 : 0) + ")");
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->OLTP C2C Transfer --- Calling CTC_TRANS DB API --->" + query);
                stmt = dbConn.prepareCall(query.toString());
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                retObj = new CardToCard();
                if (rs.getString(1) != null) {
                    retObj.setStatus(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    retObj.setComments(rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    retObj.setFromCardBalance(rs.getString(3));
                }
                if (rs.getString(4) != null) {
                    retObj.setToCardbalance(rs.getString(4));
                }
                if (rs.getString(5) != null) {
                    retObj.setTransId(rs.getString(5));
                }
                if (rs.getString(6) != null) {
                    retObj.setFeeAmount(rs.getString(6));
                }
            }
        } catch (Exception ex) {
            // Errors roll back the connection and are rethrown.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in transfering funds: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Returning Response: [" + retObj.getStatus() + " = " + retObj.getComments() + "]");
        return retObj;
    }

    /**
     * Runs a stored ACH request. CHECK_ACH_TRANS validates it; for switch cards a withdrawal is
     * debited at the switch, with the ACH fee charged to the card or to the employer card of a
     * batch load; CONFIRM_ACH_TRANS then records the outcome. Each switch posting is tracked with
     * a flag so that a later database refusal or exception can reverse it.
     */
    public CardToCard processAchTransfer(Connection dbConn, String transferId, boolean applyFee) throws Exception {
        transferId = asNumber(transferId);
        // Auto-commit is turned off for the whole flow and restored in finally, so the commit and
        // rollback calls below control the transaction and the caller's mode comes back even on
        // failure.
        boolean conAutoCommit = dbConn.getAutoCommit();
        if (dbConn.getAutoCommit()) {
            dbConn.setAutoCommit(false);
        }
        CardToCard retObj = new CardToCard(transferId);
        CallableStatement stmt = null;
        ResultSet rs = null;
        double amount = 0;
        double ach_fee = 0; // Fee at ACH Txn Initiated on Employee Card
        double debit_fee = 0;
        double effectiveAmount = 0; // including fees if applicable
        int checkBalance = 1; // Check if balance should be checked at the time of debit
        String cardNo = null;
        String empCardNo = null;
        String empTransId = null;
        String deviceType = null;
        String respCode = null;
        String respDesc = null;
        String retRefNo = null;
        String orgSwitchBal = null;
        String empSwitchBal = null;
        SolsparkResponseObj resp = null;
        boolean doneTransAtSolspark = false;
        boolean doneFeeTransAtSolspark = false;
        String query = null;
        String switchId = null;
        try {
            cardNo = getValue("select card_no from transfer_achs where trans_id=" + transferId, dbConn);
            deviceType = getValue("select device_type from transfer_achs where trans_id=" + transferId, dbConn);
            switchId = getSwitchId(dbConn, cardNo);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Switch Id -- > " + switchId);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->processAchTransfer(): " + transferId);
            empCardNo = getEmployerCardNo(dbConn, transferId); // get employer Card No to check balance also to distribute fees
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->CardNo: " + cardNo);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->EmpCardNo: " + empCardNo);
            synchronized (this) {
                // For switch cards CHECK_ACH_TRANS does not check the local balance; the switch's
                // answer to the debit below decides instead.
                if (isSwitchAllowed(dbConn, switchId)) {
                    checkBalance = 0; // Don't check balance for solspark
                }
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Check Balance Value passing to CHECK_ACH_TRANS -- > " + checkBalance);
                query = "EXECUTE PROCEDURE CHECK_ACH_TRANS(ptrans_id=" + transferId + "," + "pcheck_bal=" + checkBalance + "," + "papply_fee=" + (applyFee ? 1 : 0) + ")";
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->" + query);
                stmt = dbConn.prepareCall(query);
                rs = stmt.executeQuery();
            }
            // The code and description from CHECK_ACH_TRANS become the provisional result. A code
            // other than '00' skips the switch block and goes straight to CONFIRM_ACH_TRANS with
            // that code.
            if (rs.next()) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from CHECK_ACH_TRANS :: Code -- > " + rs.getString(1) + " && Desc -- > " + rs.getString(2));
                if (rs.getString(1) != null) {
                    respCode = rs.getString(1);
                    retObj.setStatus(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    respDesc = rs.getString(2);
                    retObj.setComments(rs.getString(2));
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // Read as a holder: getStatus is the card number, getComments the ACH type and
            // getFromCardBalance the amount.
            CardToCard tran = getTransferAchInfo(dbConn, transferId);
            // Only approved requests on switch-enabled cards touch the switch, and of those only
            // withdrawals (ach_type '2'); deposits are left to CONFIRM_ACH_TRANS.
            if (isSwitchAllowed(dbConn, switchId) && respCode != null && respCode.trim().equalsIgnoreCase("00")) {
                String cardPrgId = getCardProgId(dbConn, tran.getStatus());
                String achType = tran.getComments();
                amount = Double.parseDouble(tran.getFromCardBalance());
                effectiveAmount = amount;
                // The WEB_WITHDRAWAL fee is passed to solsparkDebitOnly for every posting below,
                // including reversals.
                debit_fee = getFee(dbConn, cardPrgId, TransferConstants.WEB_WITHDRAWAL);
                if (achType.equalsIgnoreCase("2")) { // Withdrawal Case
                    if (applyFee) { // Apply Fee
                        if (empCardNo == null) { // If ACH Txn of Employee Card then apply ACH Transaction Fee on Employee Card
                            ach_fee = getFee(dbConn, cardPrgId, "ACH_WITHD");
                            effectiveAmount = ach_fee + amount;
                        } else { // As the ACH request is done on employer card on his own so checking fee on employer card
                            String empCardPrgId = getCardProgId(dbConn, empCardNo); // get employer card prg id
                            ach_fee = getFee(dbConn, empCardPrgId, "ACH_WITHD"); // applying fees at employer's card. So retriving employer card
                        }
                    }
                    // Example without an employer card: amount 100, ACH_WITHD fee 2 and
                    // WEB_WITHDRAWAL fee 1 give effectiveAmount 102, and the switch receives (102
                    // - 1) * -1 = -101. With an employer card the card is charged only the amount,
                    // and the 2 goes to the employer below.
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Calling Solspark: [" + cardNo + "-(" + effectiveAmount + ")-(" + debit_fee + ")]");
                    resp = solsparkDebitOnly(dbConn, tran.getStatus(), effectiveAmount, debit_fee);
                    // doneTransAtSolspark records that the card was actually debited, so later
                    // failures know a reversal is owed.
                    if (resp.getRespCode() != null && resp.getRespCode().trim().equalsIgnoreCase("00")) {
                        doneTransAtSolspark = true;
                    }
                    retRefNo = resp.getTransID();
                    respCode = resp.getRespCode();
                    respDesc = resp.getRespDesc();
                    orgSwitchBal = resp.getBalance();
                    retObj.setFeeAmount(ach_fee + "");
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK:: Code -- > " + resp.getRespCode() + " && Desc -- > " + resp.getRespDesc());
                    // The employer fee posting runs whenever an employer card exists and the
                    // switch returned a reference, charging ach_fee with the same debit_fee.
                    if (empCardNo != null && retRefNo != null) {
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Calling SOLSPARK to apply Fee at Employer's Card: [" + empCardNo + "-(" + ach_fee + ")-(" + debit_fee + ")]");
                        resp = solsparkDebitOnly(dbConn, empCardNo, ach_fee, debit_fee);
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK after applying Fee at Employer's Card :: Code -- > " + resp.getRespCode() + " && Desc -- > " + resp.getRespDesc());
                        if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) { // Error Occured while applying Fees at Employer's Card.
                            respCode = resp.getRespCode();
                            respDesc = resp.getRespDesc();
                            // In case of Fee failure, we will go to revert back the amount from card
                            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Going to revert back the amount deducted from card::  Card No -- > " + tran.getStatus() + " && Amount -- > " + effectiveAmount);
                            // The reversal posts effectiveAmount with the opposite sign. On
                            // success doneTransAtSolspark is cleared so nothing is reversed twice.
                            // On failure the flag stays set and the description records the
                            // unreversed amount, while respCode keeps the employer fee failure
                            // code.
                            resp = solsparkDebitOnly(dbConn, tran.getStatus(), effectiveAmount * -1, debit_fee);
                            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK after reverting back ::  Code -- > " + resp.getRespCode() + " && Desc -- > " + resp.getRespDesc());
                            if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) {
                                // Couldn't revert back the amount at Soslpark. Therefore, set comments & status of the transaction accordingly
                                respDesc = "Unable to revert back the amount(" + effectiveAmount + ") deducted from Card No(" + tran.getStatus() + ")";
                            } else {
                                doneTransAtSolspark = false;
                            }
                        } else {
                            empSwitchBal = resp.getBalance();
                            doneFeeTransAtSolspark = true;
                        }
                        // empTransId ends up as the reference of whichever employer-side or
                        // reversal call ran last.
                        empTransId = resp.getTransID();
                    }
                }
            }
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Calling CONFIRM_ACH_TRANS.....");
            // Named parameters. Code, description and device type are bound; the switch references
            // and balances are concatenated, so absent ones appear as the SQL word null. The code
            // is bound with String.valueOf, which turns a null code into the text 'null'.
            query = "Execute procedure CONFIRM_ACH_TRANS(ptrans_id=" + transferId
                    + "," + "presp_code=?,"
                    + "presp_desc=?,"
                    + "papply_fee=" + (applyFee ? 1 : 0) + ","
                    + "porg_ref=" + retRefNo + ","
                    + "pfee_ref=" + empTransId + ","
                    + "porg_switch_bal=" + orgSwitchBal + ","
                    + "pfee_switch_bal=" + empSwitchBal + ","
                    + "pdevice_type=?)";
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->CONFIRM_ACH_TRANS <-\n" + query);
            stmt = dbConn.prepareCall(query);
            stmt.setString(1, String.valueOf(respCode));
            // A missing description is filled from switch_resp_codes, or from the generic switch
            // error text.
            stmt.setString(2, respDesc != null ? respDesc : getMappedRespDesc(dbConn, switchId, respCode));
            stmt.setString(3, deviceType != null ? deviceType : "W");
            rs = stmt.executeQuery();
            if (rs.next()) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from CONFIRM_ACH_TRANS :: code -- > " + rs.getString(1) + " && Desc -- > " + rs.getString(2));
                // The database refused after the switch had debited the card: the card debit is
                // reversed first, then the employer fee if it was charged. A failed reversal
                // commits and returns early with the switch code and an explanation, skipping the
                // code mapping at the end of the method.
                if (rs.getString(1) != null && !rs.getString(1).trim().equalsIgnoreCase("00") && doneTransAtSolspark) {
                    // Go to revert back the deducted amount from Solspark
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "Going to revert back the transactions at SOLSPARK....");
                    resp = solsparkDebitOnly(dbConn, tran.getStatus(), effectiveAmount * -1, debit_fee);
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOSLPARK after reverting back ::  Code -- > " + resp.getRespCode() + " && Desc -- > " + resp.getRespDesc());
                    if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) {
                        // Unable to revert back the amount at Solspark. Need to set status and comments accordingly
                        retObj.setStatus(resp.getRespCode());
                        retObj.setComments("Unable to revert back the transaction amount(" + effectiveAmount + ") at SOLSPARK for Card No(" + tran.getStatus() + ")");
                        dbConn.commit();
                        return retObj;
                    }
                    if (doneFeeTransAtSolspark) { // Go to revert back the charged fee at Solspark for Employer's Card
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Going to revert back the Employer transaction at SOLSPARK...");
                        resp = solsparkDebitOnly(dbConn, empCardNo, ach_fee * -1, debit_fee);
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK:: Code -- > " + resp.getRespCode() + "Desc -- > " + resp.getRespDesc());
                        if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) {
                            // Unable to revert back the fee amount(for ACH Transfer)
                            retObj.setStatus(resp.getRespCode());
                            retObj.setComments("Transaction amount revert successfully but unable to revert back the fee(" + ach_fee + ") at SOLSPARK for Card No(" + empCardNo + ")");
                            dbConn.commit();
                            return retObj;
                        }
                    }
                    // After the reversals, status and comments come from CONFIRM_ACH_TRANS. This
                    // branch issues no commit itself; under JDBC, restoring auto-commit to true in
                    // finally commits pending work.
                    retObj.setStatus(rs.getString(1));
                    retObj.setComments(rs.getString(2));
                } else {
                    // Normal outcome: the switch or CHECK_ACH_TRANS code wins over the procedure's
                    // code whenever it is set. Balance and trans id come from CONFIRM_ACH_TRANS,
                    // and the work is committed.
                    retObj.setStatus(respCode != null ? respCode : rs.getString(1));
                    retObj.setComments(respCode != null ? respDesc : rs.getString(2));
                    retObj.setFromCardBalance(rs.getString(3));
                    retObj.setTransId(rs.getString(4));
                    dbConn.commit();
                }
            }
        } catch (Exception ex) {
            // Failure order: roll back, mark the request 'F' with '....System Malfunction' and
            // commit that mark, mail the error, then reverse any switch postings. A failed
            // reversal returns status '96' with an explanation instead of throwing; otherwise the
            // status becomes '96' and an Exception is thrown.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in ACH Transfer: " + ex.getMessage());
            try {
                dbConn.rollback();
                executeQuery("update transfer_achs set status_id='F' , comments=(comments|| '....System Malfunction') where trans_id=" + transferId, dbConn);
                dbConn.commit();
            } catch (Exception e) {
            }
            CommonUtilities.sendEmail(dbConn, "Error in ACH Transfer (trans_id=" + transferId + ")", ex);
            ex.printStackTrace();
            try {
                if (doneTransAtSolspark) { // Need to revert back the transaction at Solspark because transaction has been done on it
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "Going to revert back the transactions at SOLSPARK....");
                    resp = solsparkDebitOnly(dbConn, cardNo, effectiveAmount * -1, debit_fee);
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK::  Code -- > " + resp.getRespCode() + " && Desc -- > " + resp.getRespDesc());
                    if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) { // Error Occurred
                        // Couldn't revert back the amount at Solspark
                        retObj.setStatus("96");
                        retObj.setComments("Unable to revert back amount(" + effectiveAmount + ") at SOLSPARK for Card No(" + cardNo + ")");
                        dbConn.rollback();
                        return retObj;
                    } else {
                        if (doneFeeTransAtSolspark) { // If transaction has been done at Employer's Card -- Revert back with fee amount
                            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Going to revert back the fee transaction at Employer's Card -- > " + empCardNo);
                            resp = solsparkDebitOnly(dbConn, empCardNo, ach_fee * -1, debit_fee);
                            CommonUtilities.log(TransferConstants.LOG_CONFIG, "Response from SOLSPARK:: Code -- > " + resp.getRespCode() + " && Desc --> " + resp.getRespDesc());
                            if (resp.getRespCode() != null && !resp.getRespCode().trim().equalsIgnoreCase("00")) { // Error occurred while reverting back the fee amount at Solspark
                                retObj.setStatus("96");
                                retObj.setComments("Transaction amount reverted successfully but unable to revert back fee amount(" + ach_fee + ") at SOLSPARK for Employer Card No(" + empCardNo + ")");
                                dbConn.rollback();
                                return retObj;
                            }
                        }
                    }
                }
                retObj.setStatus("96");
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in ACH Transfer: " + ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            // The caller's auto-commit mode is restored on every exit path, including the early
            // returns.
            dbConn.setAutoCommit(conAutoCommit);
        }
        if (retObj == null) {
            retObj = new CardToCard(transferId);
        }
        // Translates the status through the card's switch mappings and keeps it when no mapping
        // exists. Early returns from the try and catch blocks bypass this step.
        retObj.setStatus(getMappedResponse(dbConn, retObj.getStatus(), cardNo));
        return retObj;
    }

    /**
     * ACH processing with fees applied.
     */
    public CardToCard processAchTransfer(Connection dbConn, String transferId) throws Exception {
        return processAchTransfer(dbConn, transferId, true);
    }

    /**
     * Process ACH Transfer requests
     *
     * @param achType
     * @param cardNo
     * @param accountTitle
     * @param accountNumber
     * @param accountType
     * @param bankName
     * @param routingNumber
     * @param amount
     * @param deviceType
     * @param dbConn
     * @return SolsparkResponseObj
     * @throws Exception
     */
    public SolsparkResponseObj processAchTransfer(String achType, String cardNo, String accountTitle,
            String accountNumber, String accountType, String bankName, String routingNumber, double amount, String deviceType, Connection dbConn) throws Exception {
        // Shortcut that uses today's date, no retry settings or comments, and applies fees.
        return processAchTransfer(achType, cardNo, accountTitle, accountNumber, accountType, bankName, routingNumber, amount,
                DateUtil.getCurrentDate(), deviceType, null, null, null, true, dbConn);
    }

    /**
     * Process ACH Transfer requests
     *
     * @param achType
     * @param cardNo
     * @param accountTitle
     * @param accountNumber
     * @param accountType
     * @param bankName
     * @param routingNumber
     * @param amount
     * @param transferDate
     * @param deviceType
     * @param retryOnFailure
     * @param maxTries
     * @param comments
     * @param applyFee
     * @param dbConn
     * @return SolsparkResponseObj
     * @throws Exception
     */
    public SolsparkResponseObj processAchTransfer(String achType, String cardNo, String accountTitle,
            String accountNumber, String accountType, String bankName, String routingNumber, double amount, String transferDate,
            String deviceType, String retryOnFailure, String maxTries, String comments, boolean applyFee, Connection dbConn) throws Exception {
        // Defaults deviceType to 'W' and transferDate to today, inserts the transfer_achs row,
        // processes it and converts the result with cloneObj. Any failure is rethrown with the
        // prefix 'Exception in transfering funds(ctc-1): '.
        SolsparkResponseObj ret = null;
        CardToCard ctc = null;
        long transferId = -1;
        try {
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Conn: " + dbConn);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->achType: " + achType);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->accountTitle: " + accountTitle);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->accountNumber: " + accountNumber);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->bankName: " + bankName);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->RoutingNumber: " + routingNumber);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->amount: " + amount);
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "->DeviceType: " + deviceType);
            if (deviceType == null) {
                deviceType = "W";
            }
            if (transferDate == null) {
                transferDate = DateUtil.getCurrentDate();
            }
            transferId = insertAchTransfer(achType, cardNo, accountTitle, accountNumber, accountType, bankName,
                    routingNumber, amount, transferDate, deviceType, retryOnFailure, maxTries, comments, dbConn);
            ctc = processAchTransfer(dbConn, transferId + "", applyFee);
            ret = ctc.cloneObj();
        } catch (Exception ex) {
            throw new Exception("Exception in transfering funds(ctc-1): " + ex.getMessage());
        }
        return ret;
    }

    /**
     * This method actually activates the card
     *
     * @param dbConn
     * @param cardNo
     * @param switch_id
     * @return
     * @throws java.lang.Exception
     */
    String solsparkActivateCard(Connection dbConn, String cardNo, String switch_id) throws Exception {
        // CHECK_ACTIVATE_CARD decides. 'Y', in any case, lets the switch activate the card; any
        // other value is returned to the caller as the result. After switch approval,
        // CONFIRM_ACTIVATE_CARD records the activation with the switch balance concatenated into
        // the call, and its first column becomes the result. A switch refusal returns the switch's
        // description.
        String ret = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        SolsparkHandler solspark = null;
        String query = null;
        SolsparkResponseObj respObj = null;
        try {
            synchronized (this) {
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CHECK_ACTIVATE_CARD(?)");
                stmt.setString(1, cardNo);
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                if (rs.getString(1) != null) {
                    ret = rs.getString(1);
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            if (ret.equalsIgnoreCase("Y")) {  // Allow to Activate Card at Solspark
                getValue("select account_number  from card_accounts where card_no=?", dbConn, cardNo);
                solspark = new SolsparkHandler(dbConn);
                respObj = solspark.activateCard(switch_id, cardNo);
                if (respObj.getRespCode().equals("00")) {
                    synchronized (this) {
                        query = "EXECUTE PROCEDURE CONFIRM_ACTIVATE_CARD(?,"
                                + respObj.getBalance() + ")";
                        stmt = dbConn.prepareCall(query);
                        stmt.setString(1, cardNo);
                        rs = stmt.executeQuery();
                    }
                    if (rs.next()) {
                        if (rs.getString(1) != null) {
                            ret = rs.getString(1);
                        }
                    }
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;
                } else {
                    ret = respObj.getRespDesc();
                }
            }
        } catch (Exception ex) {
            // Errors are logged, rolled back and rethrown with the prefix 'Exception in Card
            // Activation: '.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card Activation: " + ex.getMessage());
            ex.printStackTrace();
            try {
                dbConn.rollback();
            } catch (Exception e) {
            }
            throw new Exception("Exception in Card Activation: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (solspark != null) {
                    solspark = null;
                }
                if (respObj != null) {
                    respObj = null;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Card-to-card route where only the receiving card is posted at its switch. CHECK_CTC_TRANS
     * validates the request and gives the fees, addCardFunds credits the receiver, and
     * CONFIRM_CTC_TRANS records the outcome in the database. An exception after a successful
     * credit takes the credit back.
     */
    CardToCard solsparkCardToCardBatchCredit(Connection dbConn, String transferId, String from_switch,
            String to_switch, boolean applyFee) throws Exception {
        transferId = asNumber(transferId);
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        SolsparkHandler solspark = null;
        double debit_fee = 0;
        double credit_fee = 0;
        double ctc_fee = 0;
        double tmp_amount = 0;
        String f_card_no = null;
        String f_acc_no = null;
        String t_card_no = null;
        String t_acc_no = null;
        String query = null;
        SolsparkResponseObj respObjfrom = null;
        SolsparkResponseObj respObjto = null;
        String continue_proc = "0";
        String error_desc = "";
        String errorRespCode = null;
        try {
            synchronized (this) {
                // The one-sided routes pass 1 as the second CHECK_CTC_TRANS argument, while
                // solsparkCardToCardTransfer passes 0; the third argument is the fee flag.
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CTC_TRANS(" + transferId + ","
                        + "1" + ","
                        + (applyFee ? "1" : "0") + ")");
                rs = stmt.executeQuery();
            }
            // The row gives status, comments, switch debit fee, switch credit fee and transfer
            // fee; fees left null stay 0.
            if (rs.next()) {
                retObj = new CardToCard();
                if (rs.getString(1) != null) {
                    retObj.setStatus(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    retObj.setComments(rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    debit_fee = rs.getDouble(3);
                }
                if (rs.getString(4) != null) {
                    credit_fee = rs.getDouble(4);
                }
                if (rs.getString(5) != null) {
                    ctc_fee = rs.getDouble(5);
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "-->[" + retObj.getStatus() + ",'" + retObj.getComments().trim() + "'," + debit_fee + "," + credit_fee + "," + ctc_fee + "]");
            // As checks performed in solspark if Solspark is used
            if (retObj == null || !retObj.getStatus().equalsIgnoreCase("00")) {
                // A refused check marks the request 'F' with the procedure's comments spliced into
                // the update, and returns the check result without touching the switch.
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Returning 1");
                query = "update transfer_reqs set status_id='F' , comments='" + retObj.getComments() + "' where trans_id = " + transferId;
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Update transfer_req: " + query);
                executeQuery(query, dbConn);
                return retObj;
            }
            query = "select amount from transfer_reqs where trans_id='" + transferId + "'";
            // Amount, card numbers and account numbers are re-read from the request. A missing
            // amount makes parseDouble throw, which lands in the catch block.
            double amount = Double.parseDouble(getValue(query, dbConn));
            f_card_no = getValue("select card_no_from from transfer_reqs where trans_id=" + transferId, dbConn);
            f_acc_no = getValue("select account_number from card_accounts where card_no='" + f_card_no + "'", dbConn);
            t_card_no = getValue("select card_no_to from transfer_reqs where trans_id=" + transferId, dbConn);
            t_acc_no = getValue("select account_number from card_accounts where card_no='" + t_card_no + "'", dbConn);
            // Only the receiver is posted, with the switch credit fee added: amount 100 and credit
            // fee 0.25 credit 100.25.
            tmp_amount = amount + credit_fee;

            solspark = new SolsparkHandler(dbConn);
            respObjto = solspark.addCardFunds(to_switch, tmp_amount + "", t_card_no, t_acc_no);
            // continue_proc records the outcome for CONFIRM_CTC_TRANS and for the catch block: 1
            // means credited, 3 means the credit was refused, 0 means not attempted. Code 28 is
            // replaced by a fixed connection-problem message; other refusals keep the switch's
            // description.
            if (respObjto.getRespCode().equals("00")) {
                continue_proc = "1";
            } else { // Error occurred while crediting the receiver's card
                continue_proc = "3";
                errorRespCode = respObjto.getRespCode();
                if (respObjto != null && !respObjto.getRespCode().equals("28")) {
                    error_desc = respObjto.getRespDesc();
                } else {
                    error_desc = "System has encountered problem while connection with Solspark. Please contact network support person";
                }
            }
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "status--->" + continue_proc);
            if (respObjto != null) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp code--->" + respObjto.getRespCode());
                if (error_desc == null) {
                    error_desc = getMappedRespDesc(dbConn, getValue("select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no='" + t_card_no + "'", dbConn), respObjto.getRespCode());
                    error_desc = error_desc + " (" + maskCardNo(dbConn, t_card_no) + ")";
                }
                if (respObjfrom == null) {
                    respObjfrom = new SolsparkResponseObj();
                }
                if (respObjto == null) {
                    respObjto = new SolsparkResponseObj();
                }
                synchronized (this) {
                    // Sender-side fee, balance and reference are passed as null because the sender
                    // was not posted at a switch. The receiver side comes from the switch
                    // response, the error code is quoted when present, and the description is the
                    // only bound placeholder.
                    query = "EXECUTE PROCEDURE CONFIRM_CTC_TRANS(" + transferId + "," + continue_proc + "," + null + "," + null + "," + null + ","
                            + respObjto.getFeeAmount() + "," + respObjto.getBalance() + "," + respObjto.getTransID() + "," + ctc_fee + "," + (errorRespCode != null ? "'" + errorRespCode + "'" : errorRespCode) + "," + "?," + (applyFee ? "1" : "0") + ")";
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> Query: " + query);
                    stmt = dbConn.prepareCall(query);
                    stmt.setString(1, error_desc);
                    rs = stmt.executeQuery();
                }
                // The confirmation row replaces the check result: status, comments, transfer
                // serial (also used as trans id) and both balances, with the transfer fee taken
                // from CHECK_CTC_TRANS.
                if (rs.next()) {
                    retObj = new CardToCard();
                    if (rs.getString(1) != null) {
                        retObj.setStatus(rs.getString(1));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp code--->" + retObj.getStatus());
                    }
                    if (rs.getString(2) != null) {
                        retObj.setComments(rs.getString(2));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp desc--->" + retObj.getComments());
                    }
                    if (rs.getString(3) != null) {
                        retObj.setTransferId(rs.getString(3));
                        retObj.setTransId(retObj.getTransferId());
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Serial--->" + retObj.getTransId());
                    }
                    if (rs.getString(4) != null) {
                        retObj.setFromCardBalance(rs.getString(4));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "From Balance--->" + retObj.getFromCardBalance());
                    }
                    if (rs.getString(5) != null) {
                        retObj.setToCardbalance(rs.getString(5));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "To Balance--->" + retObj.getToCardbalance());
                    }
                    retObj.setFeeAmount(ctc_fee + "");
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
        } catch (Exception ex) {
            // Errors are logged before any compensation runs.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            ex.printStackTrace();
            try {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> Status Value: " + continue_proc);
                // If the receiver was credited before the failure, the credit is undone by posting
                // the same amount negated, so 100.25 becomes -100.25. The database work is then
                // rolled back and the error rethrown.
                if (continue_proc.equals("1")) {
                    tmp_amount *= -1;
                    solspark = new SolsparkHandler(dbConn);
                    respObjto = solspark.addCardFunds(to_switch, tmp_amount + "", t_card_no, t_acc_no);
                    if (respObjto != null && respObjto.getRespCode().equals("00")) {
                        continue_proc = "1";
                    }
                }
                dbConn.rollback();
            } catch (Exception e) {
                CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception rolling back Card to Card Transfer transaction: " + ex);
            }
            throw new Exception("Exception in transfering funds: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (solspark != null) {
                    solspark = null;
                }
                if (respObjfrom != null) {
                    respObjfrom = null;
                }
                if (respObjto != null) {
                    respObjto = null;
                }
            } catch (Exception e) {
            }
        }
        return retObj;
    }

    /**
     * Card-to-card route where only the sending card is posted at its switch. It mirrors the
     * credit-only route: check, one addCardFunds debit, CONFIRM_CTC_TRANS with the receiver side
     * passed as null, and a reversal of the debit if an exception follows it.
     */
    CardToCard solsparkCardToCardBatchDebit(Connection dbConn, String transferId, String from_switch, String to_switch,
            boolean applyFee) throws Exception {
        transferId = asNumber(transferId);
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        SolsparkHandler solspark = null;
        double debit_fee = 0;
        double credit_fee = 0;
        double ctc_fee = 0;
        double tmp_amount = 0;
        String f_card_no = null;
        String f_acc_no = null;
        String t_card_no = null;
        String t_acc_no = null;
        String query = null;
        SolsparkResponseObj respObjfrom = null;
        SolsparkResponseObj respObjto = null;
        String continue_proc = "0";
        String error_desc = "";
        String errorRespCode = null;
        try {
            synchronized (this) {
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CTC_TRANS(" + transferId + ","
                        + "1" + ","
                        + (applyFee ? "1" : "0") + ")");
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                retObj = new CardToCard();
                if (rs.getString(1) != null) {
                    retObj.setStatus(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    retObj.setComments(rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    debit_fee = rs.getDouble(3);
                }
                if (rs.getString(4) != null) {
                    credit_fee = rs.getDouble(4);
                }
                if (rs.getString(5) != null) {
                    ctc_fee = rs.getDouble(5);
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "-->[" + retObj.getStatus() + ",'" + retObj.getComments().trim() + "'," + debit_fee + "," + credit_fee + "," + ctc_fee + "]");
            // As checks performed in solspark if Solspark is used
            if (retObj == null || !retObj.getStatus().equalsIgnoreCase("00")) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Returning 1");
                query = "update transfer_reqs set status_id='F' , comments='" + retObj.getComments() + "' where trans_id = " + transferId;
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Update transfer_req: " + query);
                executeQuery(query, dbConn);
                return retObj;
            }
            query = "select amount from transfer_reqs where trans_id='" + transferId + "'";
            double amount = Double.parseDouble(getValue(query, dbConn));
            f_card_no = getValue("select card_no_from from transfer_reqs where trans_id=" + transferId, dbConn);
            f_acc_no = getValue("select account_number from card_accounts where card_no='" + f_card_no + "'", dbConn);
            t_card_no = getValue("select card_no_to from transfer_reqs where trans_id=" + transferId, dbConn);
            t_acc_no = getValue("select account_number from card_accounts where card_no='" + t_card_no + "'", dbConn);
            // Only the sender is posted. Amount 100, switch debit fee 0.5 and transfer fee 1.5
            // give -100 + 0.5 - 1.5 = -101 with fees on, and -99.5 with fees off.
            tmp_amount = amount * -1 + debit_fee;
            if (applyFee) {
                tmp_amount -= ctc_fee;
            }
            solspark = new SolsparkHandler(dbConn);
            respObjfrom = solspark.addCardFunds(from_switch, tmp_amount + "", f_card_no, f_acc_no);
            // continue_proc is 1 when the debit succeeded and 2 when it was refused; code 28 gets
            // the fixed connection-problem message.
            if (respObjfrom.getRespCode().equals("00")) {
                continue_proc = "1"; // Success Case
            } else {
                continue_proc = "2"; // Failure Case
                errorRespCode = respObjfrom.getRespCode();
                if (respObjfrom != null && !respObjfrom.getRespCode().equals("28")) {
                    error_desc = respObjfrom.getRespDesc();
                } else {
                    error_desc = "System has encountered problem while connection with Solspark. Please contact network support person";
                }
            }
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "status--->" + continue_proc);
            if (respObjfrom != null) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp code--->" + respObjfrom.getRespCode());
                if (error_desc == null) {
                    error_desc = getMappedRespDesc(dbConn, getValue("select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no='" + f_card_no + "'", dbConn), respObjfrom.getRespCode());
                    error_desc = error_desc + " (" + maskCardNo(dbConn, f_card_no) + ")";
                }
                if (respObjfrom == null) {
                    respObjfrom = new SolsparkResponseObj();
                }
                if (respObjto == null) {
                    respObjto = new SolsparkResponseObj();
                }
                synchronized (this) {
                    // The sender side comes from the switch response and the receiver-side fee,
                    // balance and reference are null, because the receiver is not posted at a
                    // switch.
                    query = "EXECUTE PROCEDURE CONFIRM_CTC_TRANS(" + transferId + "," + continue_proc + "," + respObjfrom.getFeeAmount() + "," + respObjfrom.getBalance() + "," + respObjfrom.getTransID() + ","
                            + null + "," + null + "," + null + "," + ctc_fee + "," + (errorRespCode != null ? "'" + errorRespCode + "'" : errorRespCode) + "," + "?," + (applyFee ? "1" : "0") + ")";
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> 123 - Query: " + query);
                    stmt = dbConn.prepareCall(query);
                    stmt.setString(1, error_desc);
                    rs = stmt.executeQuery();
                }
                if (rs.next()) {
                    retObj = new CardToCard();
                    if (rs.getString(1) != null) {
                        retObj.setStatus(rs.getString(1));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp code--->" + retObj.getStatus());
                    }
                    if (rs.getString(2) != null) {
                        retObj.setComments(rs.getString(2));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp desc--->" + retObj.getComments());
                    }
                    if (rs.getString(3) != null) {
                        retObj.setTransferId(rs.getString(3));
                        retObj.setTransId(retObj.getTransferId());
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Serial--->" + retObj.getTransId());
                    }
                    if (rs.getString(4) != null) {
                        retObj.setFromCardBalance(rs.getString(4));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "From Balance--->" + retObj.getFromCardBalance());
                    }
                    if (rs.getString(5) != null) {
                        retObj.setToCardbalance(rs.getString(5));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "To Balance--->" + retObj.getToCardbalance());
                    }
                    retObj.setFeeAmount(ctc_fee + "");
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
        } catch (Exception ex) {
            // Errors are logged before any compensation runs.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            ex.printStackTrace();
            try {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> Status Value: " + continue_proc);
                // A successful debit is undone by posting the same amount with the opposite sign,
                // so -101 becomes 101, before the rollback and rethrow.
                if (continue_proc.equals("1")) {
                    tmp_amount *= -1;
                    solspark = new SolsparkHandler(dbConn);
                    respObjfrom = solspark.addCardFunds(from_switch, tmp_amount + "", f_card_no, f_acc_no);
                    if (respObjfrom != null && respObjfrom.getRespCode().equals("00")) {
                        continue_proc = "1";
                    }
                }
                dbConn.rollback();
            } catch (Exception e) {
                CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception rolling back Card to Card Transfer transaction: " + ex);
            }
            throw new Exception("Exception in transfering funds: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (solspark != null) {
                    solspark = null;
                }
                if (respObjfrom != null) {
                    respObjfrom = null;
                }
                if (respObjto != null) {
                    respObjto = null;
                }
            } catch (Exception e) {
            }
        }
        return retObj;
    }

    /**
     * Card-to-card route where both cards are posted at their switches: first debit the sender,
     * then credit the receiver. If the credit is refused, the debit is replayed with the opposite
     * sign. CONFIRM_CTC_TRANS records both sides, and an exception afterwards reverses whichever
     * postings are still flagged as done.
     */
    CardToCard solsparkCardToCardTransfer(Connection dbConn, String transferId, String from_switch, String to_switch,
            boolean applyFee) throws Exception {
        transferId = asNumber(transferId);
        CardToCard retObj = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        SolsparkHandler solspark = null;
        double debit_fee = 0;
        double credit_fee = 0;
        double ctc_fee = 0;
        double cr_amt = 0;
        double dr_amt = 0;
        String f_card_no = null;
        String f_acc_no = null;
        String t_card_no = null;
        String t_acc_no = null;
        String query = null;
        SolsparkResponseObj respObjfrom = null;
        SolsparkResponseObj respObjto = null;
        String continue_proc = "0";
        String dr_Status = "0";
        String error_desc = "";
        String errorRespCode = null;
        try {
            synchronized (this) {
                // Second argument 0 here, unlike the one-sided routes; the third argument is the
                // fee flag.
                stmt = dbConn.prepareCall("EXECUTE PROCEDURE CHECK_CTC_TRANS(" + transferId + "," + "0" + "," + (applyFee ? "1" : "0") + ")");
                rs = stmt.executeQuery();
            }
            if (rs.next()) {
                retObj = new CardToCard();
                if (rs.getString(1) != null) {
                    retObj.setStatus(rs.getString(1));
                }
                if (rs.getString(2) != null) {
                    retObj.setComments(rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    debit_fee = rs.getDouble(3);
                }
                if (rs.getString(4) != null) {
                    credit_fee = rs.getDouble(4);
                }
                if (rs.getString(5) != null) {
                    ctc_fee = rs.getDouble(5);
                }
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "<---Check CTC return paramters--->" + "<---" + retObj.getStatus() + ",'" + retObj.getComments().trim() + "'," + debit_fee + "," + credit_fee + "," + ctc_fee + "--->");
            // As checks performed in solspark if Solspark is used
            if (retObj == null || !retObj.getStatus().equalsIgnoreCase("00")) {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "Returning error response ...");
                query = "update transfer_reqs set status_id='F' , comments='" + retObj.getComments() + "' where trans_id = " + transferId;
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "->Update transfer_req: " + query);
                executeQuery(query, dbConn);
                return retObj;
            }
            query = "select amount from transfer_reqs where trans_id='" + transferId + "'";
            double amount = Double.parseDouble(getValue(query, dbConn));
            f_card_no = getValue("select card_no_from from transfer_reqs where trans_id=" + transferId, dbConn);
            f_acc_no = getValue("select account_number from card_accounts where card_no='" + f_card_no + "'", dbConn);
            t_card_no = getValue("select card_no_to from transfer_reqs where trans_id=" + transferId, dbConn);
            t_acc_no = getValue("select account_number from card_accounts where card_no='" + t_card_no + "'", dbConn);
            // Example: amount 100, switch debit fee 0.5 and transfer fee 1.5 give a sender posting
            // of -100 + 0.5 - 1.5 = -101 with fees on.
            dr_amt = amount * -1 + debit_fee; // Debit Amount
            if (applyFee) {
                dr_amt -= ctc_fee;
            }
            solspark = new SolsparkHandler(dbConn);
            respObjfrom = solspark.addCardFunds(from_switch, dr_amt + "", f_card_no, f_acc_no);
            // The receiver is credited only after the sender debit succeeded, with the switch
            // credit fee added: amount 100 and credit fee 0 give 100.
            if (respObjfrom.getRespCode().equals("00")) { // Deduction ok -- Go to credit Amount on receiver account
                dr_Status = "1";
                cr_amt = amount + credit_fee;
                respObjto = solspark.addCardFunds(to_switch, cr_amt + "", t_card_no, t_acc_no);
                if (respObjto.getRespCode().equalsIgnoreCase("00")) { // Success in addition of money on receiver account
                    continue_proc = "1"; // Success Case
                } else { // Error Occurred in crediting funds on receiver's account -- Go to revert back deducted funds from debitor's card
                    // The sender debit is replayed with the opposite sign. dr_Status and dr_amt
                    // are reset to 0 so the catch block does not reverse it a second time, and the
                    // description names the receiving switch and the masked receiver card.
                    errorRespCode = respObjto.getRespCode();
                    dr_amt *= -1;
                    respObjfrom = solspark.addCardFunds(from_switch, dr_amt + "", f_card_no, f_acc_no);
                    continue_proc = "3";
                    dr_Status = "0";
                    dr_amt = 0;
                    error_desc = getMappedRespDesc(dbConn, getValue("select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no='" + t_card_no + "'", dbConn), respObjto.getRespCode());
                    error_desc = error_desc + " (" + maskCardNo(dbConn, t_card_no) + ")";
                }
            } else { // Failure Case
                // Sender refused: continue_proc 2 and nothing is credited; code 28 gets the fixed
                // connection-problem message.
                continue_proc = "2"; // Failure Case
                errorRespCode = respObjfrom.getRespCode();
                if (respObjfrom != null && !respObjfrom.getRespCode().equals("28")) {
                    error_desc = respObjfrom.getRespDesc();
                } else {
                    error_desc = "System has encountered problem while connection with Solspark. Please contact network support person";
                }
            }
            if (respObjfrom != null) {
                if (error_desc == null) {
                    error_desc = getMappedRespDesc(dbConn, getValue("select s.switch_id from iso_switches s, card_programs p, cards c where s.switch_id=p.switch_id and p.card_prg_id=c.card_prg_id and c.card_no='" + f_card_no + "'", dbConn), respObjfrom.getRespCode());
                    error_desc = error_desc + " (" + maskCardNo(dbConn, f_card_no) + ")";
                }
                if (respObjfrom == null) {
                    respObjfrom = new SolsparkResponseObj();
                }
                if (respObjto == null) {
                    respObjto = new SolsparkResponseObj();
                }
                synchronized (this) {
                    // Both sides' switch fee, balance and reference are passed, so continue_proc
                    // 1, 2 or 3 together with these values tells CONFIRM_CTC_TRANS what actually
                    // happened at the switches.
                    query = "EXECUTE PROCEDURE CONFIRM_CTC_TRANS(" + transferId + "," + continue_proc + "," + respObjfrom.getFeeAmount() + "," + respObjfrom.getBalance() + "," + respObjfrom.getTransID() + ","
                            + respObjto.getFeeAmount() + "," + respObjto.getBalance() + "," + respObjto.getTransID() + "," + ctc_fee + "," + (errorRespCode != null ? "'" + errorRespCode + "'" : errorRespCode) + "," + "?," + (applyFee ? "1" : "0") + ")";
                    CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> 123 - Query: " + query);
                    stmt = dbConn.prepareCall(query);
                    stmt.setString(1, error_desc);
                    rs = stmt.executeQuery();
                }
                if (rs.next()) {
                    retObj = new CardToCard();
                    if (rs.getString(1) != null) {
                        retObj.setStatus(rs.getString(1));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp code--->" + retObj.getStatus());
                    }
                    if (rs.getString(2) != null) {
                        retObj.setComments(rs.getString(2));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "resp desc--->" + retObj.getComments());
                    }
                    if (rs.getString(3) != null) {
                        retObj.setTransferId(rs.getString(3));
                        retObj.setTransId(retObj.getTransferId());
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "Serial--->" + retObj.getTransId());
                    }
                    if (rs.getString(4) != null) {
                        retObj.setFromCardBalance(rs.getString(4));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "From Balance--->" + retObj.getFromCardBalance());
                    }
                    if (rs.getString(5) != null) {
                        retObj.setToCardbalance(rs.getString(5));
                        CommonUtilities.log(TransferConstants.LOG_CONFIG, "To Balance--->" + retObj.getToCardbalance());
                    }
                    retObj.setFeeAmount(ctc_fee + "");
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
        } catch (Exception ex) {
            // Errors are logged before any compensation runs.
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception in Card to Card Transfer: " + ex.getMessage());
            ex.printStackTrace();
            try {
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> Status Value: " + dr_Status);
                // dr_Status 1 means the sender debit still stands and is reversed; continue_proc 1
                // means the receiver credit stands and is reversed too. The database work is then
                // rolled back and the error rethrown.
                if (dr_Status.equals("1")) {
                    dr_amt *= -1;
                    solspark = new SolsparkHandler(dbConn);
                    respObjfrom = solspark.addCardFunds(from_switch, dr_amt + "", f_card_no, f_acc_no);
                }
                CommonUtilities.log(TransferConstants.LOG_CONFIG, "--> Status Value: " + continue_proc);
                if (continue_proc.equals("1")) {
                    cr_amt *= -1;
                    solspark = new SolsparkHandler(dbConn);
                    respObjto = solspark.addCardFunds(to_switch, cr_amt + "", t_card_no, t_acc_no);
                }
                dbConn.rollback();
            } catch (Exception e) {
                CommonUtilities.log(TransferConstants.LOG_SEVERE, "--> Exception rolling back Card to Card Transfer transaction: " + ex);
            }
            throw new Exception("Exception in transfering funds: " + ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (solspark != null) {
                    solspark = null;
                }
                if (respObjfrom != null) {
                    respObjfrom = null;
                }
                if (respObjto != null) {
                    respObjto = null;
                }
            } catch (Exception e) {
            }
        }
        return retObj;
    }

    /**
     * Posts a signed change to a card at its switch, with no account number passed.
     */
    public SolsparkResponseObj solsparkDebitOnly(Connection dbConn, String cardNo, double amount, double debit_fee) {
        SolsparkResponseObj ret = null;
        SolsparkHandler solspark = new SolsparkHandler(dbConn);
        // The amount sent is (amount - debit_fee) * -1, so amount 100 with fee 1.5 sends -98.5,
        // and amount -100 with fee 1.5 sends 101.5.
        double tmp_amount = (amount - debit_fee) * -1;
        // An amount of exactly 0 returns code '00' with 'Zero Amount' and makes no switch call,
        // whatever the fee. Any exception from the switch lookup or the switch call becomes code
        // '06' with the message and is never thrown.
        if (amount != 0) {
            try {
                ret = solspark.addCardFunds(getSwitchId(dbConn, cardNo), tmp_amount + "", cardNo, null);
            } catch (Exception ex) {
                CommonUtilities.log(TransferConstants.LOG_SEVERE, "->Exception (SolsparkDebitOnly): " + ex.getMessage());
                ret = new SolsparkResponseObj();
                ret.setRespCode("06");
                ret.setRespDesc("An exception occurred while debit :" + ex.getMessage());
            }
        } else {
            ret = new SolsparkResponseObj();
            ret.setRespCode("00");
            ret.setRespDesc("Zero Amount");
        }
        return ret;
    }
}
