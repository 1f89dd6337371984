/*
 * Gives each test its own card database and short JDBC helpers for it. open names a fresh
 * database, prepare binds arguments by position, and value reads the first column of the first
 * row. exec writes a row and then reads the generated serial, and the request helpers build on
 * exec.
 */
package com.i2c.transferapi;

import com.i2c.solspark.SolsparkHandler;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helpers: a new card database (stand-in) for each test, and reads and writes on it. */
final class CardDb {

    /**
     * The counter is shared, so successive calls connect to test1, test2 and so on, and no test
     * sees another test's writes.
     */
    private static final AtomicInteger databases = new AtomicInteger();

    static Connection open() throws SQLException {
        return DriverManager.getConnection("jdbc:carddb:test" + databases.incrementAndGet());
    }

    static String value(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement pstmt = prepare(c, sql, args); ResultSet rs = pstmt.executeQuery()) {
            // Answers null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs an insert or update; answers the serial that an insert made */
    static String exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement pstmt = prepare(c, sql, args)) {
            pstmt.executeUpdate();
        }
        // Reads the identity value that the session generated last.
        return value(c, "select identity()");
    }

    static String balance(Connection c, String cardNo) throws SQLException {
        return value(c, "select card_balance from card_funds where card_no=?", cardNo);
    }

    /** The card's balance at the switch (a zero credit changes nothing) */
    static String switchBalance(Connection c, String cardNo) throws SQLException {
        return new SolsparkHandler(c).addCardFunds("02", "0", cardNo, null).getBalance();
    }

    static String transferRequest(Connection c, String from, String to, String amount) throws SQLException {
        // Each request row starts in status 'S' with empty comments.
        return exec(c, "insert into transfer_reqs (card_no_from, card_no_to, amount, status_id, comments) values (?, ?, ?, 'S', '')",
                from, to, amount);
    }

    static String achRequest(Connection c, String cardNo, int achType, String amount, String status) throws SQLException {
        // The caller supplies the status: the tests use 'S' for withdrawals still to process and
        // 'P' for deposits awaiting confirmation.
        return exec(c, "insert into transfer_achs (card_no, ach_type, amount, status_id, device_type) values (?, ?, ?, ?, 'W')",
                cardNo, achType, amount, status);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement pstmt = c.prepareStatement(sql);
        // JDBC parameters count from 1, and setObject takes the SQL type from each Java value. The
        // caller closes the returned statement.
        for (int i = 0; i < args.length; i++) {
            pstmt.setObject(i + 1, args[i]);
        }
        return pstmt;
    }
}
