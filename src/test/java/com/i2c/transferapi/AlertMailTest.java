/*
 * Makes a transfer fail on a closed connection and checks the alert mail that sendEmail sends for
 * it. One test reads the mail from an in-process SMTP server. The other points the mail port at a
 * closed port and checks that the transfer's own exception still reaches the caller.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.net.ServerSocket;
import java.sql.Connection;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class AlertMailTest {

    /**
     * This is an SMTP server on GreenMail's test port that receives the alert mail.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

    @BeforeEach
    void mailSettings() {
        System.setProperty("transferapi.mail.host", "127.0.0.1");
        System.setProperty("transferapi.mail.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        System.setProperty("transferapi.mail.to", "ops@localhost");
    }

    /**
     * Clearing the settings leaves later tests with no recipient, so their failures send no mail.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("transferapi.mail.host");
        System.clearProperty("transferapi.mail.port");
        System.clearProperty("transferapi.mail.to");
    }

    /** A transfer on a connection that has gone away fails */
    private Exception failingTransfer() throws Exception {
        Connection conn = CardDb.open();
        // Closing the connection first makes the transfer's database calls fail, whatever request
        // id is given.
        conn.close();
        return assertThrows(Exception.class, () -> new TransferAPI().cardToCardTransfer(conn, "4884"));
    }

    @Test
    void failingTransferMailsItsSubjectAndException() throws Exception {
        failingTransfer();
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Error in Card to Card Transfer (trans_id=4884)", mail.getSubject());
        assertEquals("ops@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("Exception in transfering funds"));
    }

    @Test
    void mailThatCannotBeSentDoesNotBreakTheCall() throws Exception {
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so sending the mail is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("transferapi.mail.port", String.valueOf(free.getLocalPort()));
        }
        Exception failure = failingTransfer();
        assertTrue(failure.getMessage().startsWith("Exception in Card to Card Fund Transfer"), failure.getMessage());
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
