/*
 * Provides the shared logging, single-value queries and alert mail that the transfer code uses.
 * log reads the settings in TransferConstants on every call and keeps one file handler in static
 * state. It reopens that handler only when the path, file count or size changes, so new settings
 * take effect with the next message. getValue and sendEmail report their own failures through log
 * instead of throwing, so callers see null or nothing rather than an exception.
 */
package com.i2c.transferapi.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class CommonUtilities {

    private static final Logger logger = Logger.getLogger("com.i2c.transferapi");
    private static FileHandler fileHandler;
    /**
     * This is the path|count|size triple that the current handler was opened with; it is null
     * until the first file write.
     */
    private static String fileHandlerKey;

    static {
        // Stops records from also reaching the root logger's default console handler, so a message
        // is not printed a second time when file logging is on.
        logger.setUseParentHandlers(false);
    }

    /**
     * Writes a message to the console or, when logging on file, to the files under LOG_FILE_PATH,
     * rotating over LOG_FILE_NO files of LOG_FILE_SIZE bytes. Messages beyond LOG_DEBUG_LEVEL are left out.
     */
    public static synchronized void log(int level, String message) {
        // Lower numbers are more severe. With LOG_DEBUG_LEVEL at LOG_SEVERE (1), a LOG_CONFIG (2)
        // message returns here and reaches neither the console nor the file.
        if (level > TransferConstants.LOG_DEBUG_LEVEL) {
            return;
        }
        if (TransferConstants.logOnConsole) {
            System.out.println(new Date() + " " + message);
        }
        if (TransferConstants.logOnFile) {
            try {
                String key = TransferConstants.LOG_FILE_PATH + "|" + TransferConstants.LOG_FILE_NO + "|" + TransferConstants.LOG_FILE_SIZE;
                // With the defaults the key is ".|5|1048576". Only a change to it closes the old
                // handler, so its file lock is released before a new handler is opened on the same
                // path.
                if (!key.equals(fileHandlerKey)) {
                    if (fileHandler != null) {
                        logger.removeHandler(fileHandler);
                        fileHandler.close();
                    }
                    new File(TransferConstants.LOG_FILE_PATH).mkdirs();
                    // %g is the generation number: with 3 files the handler writes
                    // transferapi0.log to transferapi2.log, with the newest in 0, and it appends
                    // to an existing file.
                    fileHandler = new FileHandler(TransferConstants.LOG_FILE_PATH + File.separator + "transferapi%g.log",
                            TransferConstants.LOG_FILE_SIZE, TransferConstants.LOG_FILE_NO, true);
                    fileHandler.setFormatter(new Formatter() {
                        @Override
                        public String format(LogRecord record) {
                            return new Date(record.getMillis()) + " " + record.getMessage() + System.lineSeparator();
                        }
                    });
                    logger.addHandler(fileHandler);
                    fileHandlerKey = key;
                }
                logger.log(Level.INFO, message);
            } catch (Exception e) {
                // A failure to open or write the file is printed here instead, so a file problem
                // never reaches the caller as an exception.
                System.out.println(new Date() + " Exception (log()): " + e + " -- " + message);
            }
        }
    }

    /**
     * Answers the first column of the first row of the query, or null when there is none or on an error.
     */
    public static String getValue(String queryString, Connection dbConn) {
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = dbConn.createStatement();
            rs = smt.executeQuery(queryString);
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            // An error and an empty result both end in null, so a caller cannot tell them apart.
            log(TransferConstants.LOG_SEVERE, "Exception (getValue()): " + e);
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
        return null;
    }

    /**
     * Mails an alert with the exception's stack trace to the address that the setting transferapi.mail.to names,
     * through the SMTP server of transferapi.mail.host and transferapi.mail.port. A mail that cannot be sent is logged.
     */
    public static void sendEmail(Connection dbConn, String subject, Exception exception) {
        try {
            String to = System.getProperty("transferapi.mail.to");
            if (to == null || to.trim().length() < 1) {
                log(TransferConstants.LOG_SEVERE, "->No alert mail sent (transferapi.mail.to not set): " + subject);
                return;
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", System.getProperty("transferapi.mail.host", "localhost"));
            props.put("mail.smtp.port", System.getProperty("transferapi.mail.port", "25"));
            // Connect and read timeouts of 10 seconds keep an unreachable server from holding up
            // the failing call for long.
            props.put("mail.smtp.connectiontimeout", "10000");
            props.put("mail.smtp.timeout", "10000");
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(System.getProperty("transferapi.mail.from", "transferapi@localhost")));
            // parse accepts a comma-separated list, so one setting can name several recipients.
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            mail.setSubject(subject);
            mail.setText(trace.toString());
            Transport.send(mail);
            log(TransferConstants.LOG_CONFIG, "->Alert mail sent: " + subject);
        } catch (Exception e) {
            // Sending errors stop here, which is why AlertMailTest still sees the transfer's own
            // exception.
            log(TransferConstants.LOG_SEVERE, "->Exception (sendEmail()): " + e);
        }
    }
}
