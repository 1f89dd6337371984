/*
 * Runs each public job of TransferAPI against a new card database per test. It checks the answer
 * codes, and the balances both in the database and at the switch. Sample balances sit beside the
 * card constants, and the expected figures trace those balances minus the amount and the fee. The
 * tests build their requests with the CardDb helpers, so each test sees only its own writes.
 */
package com.i2c.transferapi;

import static com.i2c.transferapi.CardDb.*;
import static org.junit.jupiter.api.Assertions.*;

import com.i2c.solspark.SolsparkResponseObj;
import com.i2c.transferapi.util.DateUtil;
import com.i2c.transferapi.util.TransferConstants;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of TransferAPI on the card database stand-in and the Solspark switch stand-in (sample data in stubs/). */
class TransferAPITest {

    static final String OLTP1 = "4000000000000001"; // 500.00
    static final String OLTP2 = "4000000000000002"; // 100.00
    static final String OLTP_INACTIVE = "4000000000000003";
    static final String SWITCH1 = "5000000000000001"; // 300.00
    static final String SWITCH2 = "5000000000000002"; // 50.00
    static final String SWITCH_INACTIVE = "5000000000000003";
    static final String EMPLOYER = "5000000000000009"; // 1000.00

    /**
     * Uses the no-argument constructor, so the jobs log to the console.
     */
    TransferAPI api = new TransferAPI();
    Connection conn;

    /**
     * Opens a new database each time, so every test starts from the sample balances.
     */
    @BeforeEach
    void open() throws Exception {
        conn = CardDb.open();
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    @Test
    void activatesOltpAndSwitchCardsAndSaysWhyNot() throws Exception {
        // activateCard answers "Y" on success and a reason text otherwise; a second call on the
        // same card gives the already-active text.
        assertEquals("Y", api.activateCard(conn, OLTP_INACTIVE));
        assertEquals("Y", value(conn, "select is_active from cards where card_no=?", OLTP_INACTIVE));
        assertEquals("Card is already active", api.activateCard(conn, OLTP_INACTIVE));

        exec(conn, "update card_funds set card_balance=? where card_no=?", "40.00", SWITCH_INACTIVE);
        assertEquals("Y", api.activateCard(conn, SWITCH_INACTIVE));
        assertEquals("Y", value(conn, "select is_active from cards where card_no=?", SWITCH_INACTIVE));
        // A debit answering "00" on the switch card shows that the activation reached the switch;
        // before activation, creditRefusedAtTheSwitchRevertsTheDebit gets "62".
        assertEquals("00", api.solsparkDebitOnly(conn, SWITCH_INACTIVE, 10, 0).getRespCode()); // active at the switch too
        assertEquals("Card is already active", api.activateCard(conn, SWITCH_INACTIVE));
    }

    @Test
    void storedCardToCardRequestTakesTheRouteOfBothSwitches() throws Exception {
        // A fee of 1.00 is charged to the sender on every route, and balances carry over between
        // rows: 500-50-1=449, then 300-25-1=274, then 449-10-1=438 while 75+10=85, then
        // 274-20-1=253 while 150+20=170.
        String[][] routes = { // from, to, amount, from balance, to balance
            {OLTP1, OLTP2, "50.00", "449.00", "150.00"}, // CTC_TRANS, fee 1.00
            {SWITCH1, SWITCH2, "25.00", "274.00", "75.00"}, // at the switch
            {OLTP1, SWITCH2, "10.00", "438.00", "85.00"}, // batch credit
            {SWITCH1, OLTP2, "20.00", "253.00", "170.00"}, // batch debit
        };
        for (String[] route : routes) {
            String id = transferRequest(conn, route[0], route[1], route[2]);
            CardToCard ret = api.cardToCardTransfer(conn, id);
            assertEquals("00", ret.getStatus(), ret.getComments());
            assertEquals(route[3], ret.getFromCardBalance());
            assertEquals(route[4], ret.getToCardbalance());
            assertEquals(route[3], balance(conn, route[0]));
            assertEquals(route[4], balance(conn, route[1]));
            // A completed request is marked 'C'.
            assertEquals("C", value(conn, "select status_id from transfer_reqs where trans_id=?", id));
        }
        // The switch's own balances must agree with the database after all four routes.
        assertEquals("253.00", switchBalance(conn, SWITCH1));
        assertEquals("85.00", switchBalance(conn, SWITCH2));
    }

    @Test
    void switchTransferWithoutFeeChargesNoTransferFee() throws Exception {
        // The third argument, false, drops the fee, so 300-25 gives 275.00 rather than 274.00.
        CardToCard ret = api.cardToCardTransfer(conn, transferRequest(conn, SWITCH1, SWITCH2, "25.00"), false);
        assertEquals("00", ret.getStatus());
        assertEquals("275.00", balance(conn, SWITCH1));
        assertEquals("75.00", balance(conn, SWITCH2));
    }

    @Test
    void refusedTransfersSayWhyAndLeaveBothCardsAlone() throws Exception {
        // SWITCH2 holds 50.00, far short of 500.00. The answer is "51", the request is marked 'F',
        // and neither switch balance moves.
        String id = transferRequest(conn, SWITCH2, SWITCH1, "500.00");
        CardToCard ret = api.cardToCardTransfer(conn, id);
        assertEquals("51", ret.getStatus());
        assertEquals("Insufficient funds", ret.getComments());
        assertEquals("F", value(conn, "select status_id from transfer_reqs where trans_id=?", id));
        assertEquals("50.00", switchBalance(conn, SWITCH2));
        assertEquals("300.00", switchBalance(conn, SWITCH1));

        // An unknown receiving card answers "14", and the sender's 500.00 stays untouched.
        id = transferRequest(conn, OLTP1, "4999999999999999", "10.00");
        ret = api.cardToCardTransfer(conn, id);
        assertEquals("14", ret.getStatus());
        assertTrue(ret.getComments().startsWith("Invalid card number"), ret.getComments());
        assertEquals("500.00", balance(conn, OLTP1));
        assertEquals("F", value(conn, "select status_id from transfer_reqs where trans_id=?", id));
    }

    @Test
    void creditRefusedAtTheSwitchRevertsTheDebit() throws Exception {
        // Before activation the switch refuses even a 1.00 debit, answering "62".
        assertEquals("62", api.solsparkDebitOnly(conn, SWITCH_INACTIVE, 1, 0).getRespCode());
        // active in the database, not yet at the switch
        exec(conn, "update cards set is_active='Y' where card_no=?", SWITCH_INACTIVE);
        // The new row gives "62" a description; the comments then add the receiving card's masked
        // number in brackets.
        exec(conn, "insert into switch_resp_codes values ('02', '62', '62', ?)", "Card isn't active at the switch");
        String id = transferRequest(conn, SWITCH1, SWITCH_INACTIVE, "25.00");
        CardToCard ret = api.cardToCardTransfer(conn, id);
        assertEquals("62", ret.getStatus());
        assertEquals("Card isn't active at the switch (500000******0003)", ret.getComments());
        // SWITCH1 is at 300.00 in both places, so it ends as if it had never been debited, and the
        // request is marked 'F'.
        assertEquals("300.00", switchBalance(conn, SWITCH1));
        assertEquals("300.00", balance(conn, SWITCH1));
        assertEquals("F", value(conn, "select status_id from transfer_reqs where trans_id=?", id));
    }

    @Test
    void transfersBetweenCardNumbers() throws Exception {
        // This overload takes card numbers and a double amount and makes the request row itself:
        // 500-30-1 leaves 469.00.
        SolsparkResponseObj ret = api.cardToCardTransfer(conn, OLTP1, OLTP2, 30.0, "W");
        assertEquals("00", ret.getRespCode());
        assertEquals("469.00", ret.getBalance());
        assertEquals("130.00", balance(conn, OLTP2));
        // The row records the amount with two decimals, status 'C' and today's date. Its trans_id
        // is the response's transaction id.
        assertEquals(OLTP1 + " " + OLTP2 + " 30.00 C " + DateUtil.getCurrentDate(), value(conn, "select card_no_from || ' ' || card_no_to"
                + " || ' ' || amount || ' ' || status_id || ' ' || transfer_date from transfer_reqs where trans_id=?", ret.getTransID()));
    }

    @Test
    void storedAchWithdrawalDebitsTheSwitchCard() throws Exception {
        // ACH type 2 is a withdrawal here: 300-100-1.50 gives 198.50, and the request moves to
        // 'P', not 'C'.
        String id = achRequest(conn, SWITCH1, 2, "100.00", "S");
        CardToCard ret = api.processAchTransfer(conn, id);
        assertEquals("00", ret.getStatus());
        assertEquals("198.50", ret.getFromCardBalance()); // amount and ACH_WITHD fee 1.50
        assertEquals("198.50", switchBalance(conn, SWITCH1));
        assertEquals("198.50", balance(conn, SWITCH1));
        assertEquals("P", value(conn, "select status_id from transfer_achs where trans_id=?", id));

        // A row with no ach_type makes processAchTransfer throw, and the row is still marked 'F'.
        String noType = exec(conn, "insert into transfer_achs (card_no, amount, status_id) values (?, 10, 'S')", SWITCH1);
        assertThrows(Exception.class, () -> api.processAchTransfer(conn, noType));
        assertEquals("F", value(conn, "select status_id from transfer_achs where trans_id=?", noType));
    }

    @Test
    void achWithdrawalFromBankDetails() throws Exception {
        // This is the same withdrawal made from bank details passed as arguments: 500-50-1.50
        // leaves 448.50. A new transfer_achs row in status 'P' holds the account number and bank
        // name.
        SolsparkResponseObj ret = api.processAchTransfer("2", OLTP1, "Alice Smith", "987654321", "CHECKING", "First Bank",
                "021000021", 50.0, "W", conn);
        assertEquals("00", ret.getRespCode());
        assertEquals("448.50", ret.getBalance());
        assertEquals("448.50", balance(conn, OLTP1));
        assertEquals("987654321 First Bank P", value(conn, "select account_no || ' ' || bank_name || ' ' || status_id"
                + " from transfer_achs where card_no=?", OLTP1));
    }

    @Test
    void fundsLoadWithdrawalChargesTheEmployerOrRevertsWhenItCannot() throws Exception {
        // Funds-load batch 1 belongs to EMPLOYER and batch 2 belongs to SWITCH2.
        exec(conn, "insert into funds_load_batchs (funds_batch_no, card_no) values (1, ?), (2, ?)", EMPLOYER, SWITCH2);
        String id = achRequest(conn, SWITCH1, 2, "100.00", "S");
        exec(conn, "update transfer_achs set funds_batch_no=1, sr_no=1 where trans_id=?", id);
        CardToCard ret = api.processAchTransfer(conn, id);
        assertEquals("00", ret.getStatus());
        // With a batch attached, the card loses only the amount (300-100=200), and the batch's
        // card pays the 1.50 fee (1000-1.50=998.50).
        assertEquals("200.00", balance(conn, SWITCH1));
        assertEquals("998.50", balance(conn, EMPLOYER));

        exec(conn, "update card_funds set card_balance=1 where card_no=?", SWITCH2); // the employer can't pay the fee
        id = achRequest(conn, SWITCH1, 2, "100.00", "S");
        exec(conn, "update transfer_achs set funds_batch_no=2, sr_no=1 where trans_id=?", id);
        ret = api.processAchTransfer(conn, id);
        // A batch card holding 1.00 cannot pay 1.50, so the answer is "51". SWITCH1's withdrawal
        // is undone, leaving it at 200.00, SWITCH2 stays at 1.00, and the request is marked 'F'.
        assertEquals("51", ret.getStatus());
        assertEquals("200.00", switchBalance(conn, SWITCH1));
        assertEquals("1.00", switchBalance(conn, SWITCH2));
        assertEquals("F", value(conn, "select status_id from transfer_achs where trans_id=?", id));
    }

    @Test
    void confirmsAnAchDeposit() throws Exception {
        // ACH type 1 in status 'P' is a deposit awaiting confirmation. "R00" completes it to 'C',
        // crediting 100 less a 2.00 fee.
        String id = achRequest(conn, OLTP1, 1, "100.00", "P");
        CardToCard ret = api.confirmAchTransfer(conn, id, "R00");
        assertEquals("C", ret.getStatus());
        assertEquals("598.00", ret.getFromCardBalance()); // ACH_USE fee 2.00
        assertEquals("598.00", balance(conn, OLTP1));
        assertEquals("C", value(conn, "select status_id from transfer_achs where trans_id=?", id));
    }

    @Test
    void achReturnCodesPickTheFeeAndARefusingSwitchMarksItReturned() throws Exception {
        // The three requests run on one card in turn, so balances carry over. R01 (NSF_RET_CODE)
        // costs 25.00, the same fee readsFee expects for ACH_DEBIT_NSF with "100", and R03 costs
        // 10.00.
        String[][] answers = {{"R00", "398.00", "C"}, {"R01", "371.00", "R"}, {"R03", "359.00", "R"}}; // +100-2, -25-2, -10-2
        for (String[] answer : answers) {
            String id = achRequest(conn, SWITCH1, 1, "100.00", "P");
            assertEquals(answer[2], api.confirmAchTransfer(conn, id, answer[0]).getStatus());
            assertEquals(answer[1], switchBalance(conn, SWITCH1));
        }

        // With SWITCH2 at 0.00, the switch refuses the 27.00 that R01 would take. The answer is
        // "F", with the description read from switch_resp_codes for "51", while the row is still
        // marked 'R'.
        exec(conn, "update card_funds set card_balance=0 where card_no=?", SWITCH2);
        exec(conn, "update switch_resp_codes set switch_resp_desc=? where switch_resp_code='51'", "Card's funds are short");
        String id = achRequest(conn, SWITCH2, 1, "100.00", "P");
        CardToCard ret = api.confirmAchTransfer(conn, id, "R01");
        assertEquals("F", ret.getStatus());
        assertEquals("Card's funds are short", ret.getComments());
        assertEquals("R", value(conn, "select status_id from transfer_achs where trans_id=?", id));
    }

    @Test
    void debitsASwitchCardForAService() throws Exception {
        // 300-20-0.75 leaves 279.25, both in the database and at the switch.
        SolsparkResponseObj ret = api.debitSolspark(conn, SWITCH1, "20", "1", "BILLPAY", "Bill payment");
        assertEquals("00", ret.getRespCode());
        assertNotNull(ret.getTransID());
        assertEquals("279.25", balance(conn, SWITCH1)); // fee 0.75
        assertEquals("279.25", switchBalance(conn, SWITCH1));
    }

    @Test
    void serviceDebitOfOltpCardsAndRefusals() throws Exception {
        // The same service runs on a database card: 500-20-0.75=479.25. A service the card isn't
        // allowed answers "57", an unknown card answers "14", and neither refusal changes the
        // balance.
        assertEquals("00", api.debitSolspark(conn, OLTP1, "20", "1", "BILLPAY", "Bill payment").getRespCode());
        assertEquals("479.25", balance(conn, OLTP1));
        assertEquals("57", api.debitSolspark(conn, OLTP1, "20", "1", "NOPE", "Other").getRespCode());
        assertEquals("14", api.debitSolspark(conn, "4999999999999999", "20", "1", "BILLPAY", "Bill payment").getRespCode());
        assertEquals("479.25", balance(conn, OLTP1));
    }

    @Test
    void debitsAndCreditsAtTheSwitch() throws Exception {
        // A positive amount debits the card, a negative one credits it back, and zero answers "00"
        // with "Zero Amount".
        SolsparkResponseObj ret = api.solsparkDebitOnly(conn, SWITCH1, 10, 0);
        assertEquals("00", ret.getRespCode());
        assertEquals("290.00", ret.getBalance());
        assertNotNull(ret.getTransID());
        assertEquals("300.00", api.solsparkDebitOnly(conn, SWITCH1, -10, 0).getBalance());
        ret = api.solsparkDebitOnly(conn, SWITCH1, 0, 0);
        assertEquals("00 Zero Amount", ret.getRespCode() + " " + ret.getRespDesc());
    }

    @Test
    void readsAchAccount() throws Exception {
        // An unknown account still gives an object, whose fields stay null.
        AchObject ach = api.getAchInfo(conn, OLTP1, "987654321");
        assertEquals("A 1 CHECKING 021000021 Alice Smith First Bank", ach.getStatus() + " " + ach.getAchType() + " "
                + ach.getAccountType() + " " + ach.getRoutingNo() + " " + ach.getAccountTitle() + " " + ach.getBankName());
        assertNull(api.getAchInfo(conn, OLTP1, "111").getRoutingNo());
    }

    @Test
    void readsBalance() throws Exception {
        assertEquals("500.00", api.getCardBalance(conn, OLTP1));
        // An unknown card gives null rather than a zero balance.
        assertNull(api.getCardBalance(conn, "4999999999999999"));
    }

    @Test
    void readsFee() {
        // When the fourth argument is a number, it does not change the answer here; an unreadable
        // one gives 0.0.
        assertEquals(25.0, api.getFee(conn, "100", TransferConstants.ACH_DEBIT_NSF));
        assertEquals(25.0, api.getFee(conn, "100", TransferConstants.ACH_DEBIT_NSF, "12.5"));
        assertEquals(0.0, api.getFee(conn, "100", TransferConstants.ACH_DEBIT_NSF, "abc"));
    }

    @Test
    void checksService() throws Exception {
        assertTrue(api.isServiceAllowed(conn, OLTP1, "BILLPAY"));
        assertFalse(api.isServiceAllowed(conn, OLTP1, "NOPE"));
    }

    @Test
    void masksCardNumber() throws Exception {
        // Keeps the first six and last four digits and stars the six between them.
        assertEquals("400000******0001", api.maskCardNo(conn, OLTP1));
    }

    @Test
    void mainCarriesOutRequest4884(@TempDir Path logs) {
        // main reads its database URL and log directory from these properties. The fixed name
        // main-test stays apart from the counter-named databases.
        System.setProperty("transferapi.db.url", "jdbc:carddb:main-test");
        System.setProperty("transferapi.log.path", logs.toString());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            TransferAPI.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("transferapi.db.url");
            System.clearProperty("transferapi.log.path");
            // Puts logging back on the console for the tests that follow.
            new TransferAPI();
        }
        // The printed balances match the 25.00 switch-to-switch route of
        // storedCardToCardRequestTakesTheRouteOfBothSwitches.
        assertTrue(printed.toString().contains("Code -- > 00 && Msg -- > Transfer completed && TransID -->4884"
                + " && getFromCardBalance -->274.00 && getToCardbalance -->75.00"), printed.toString());
    }
}
