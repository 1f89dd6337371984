/*
 * Checks that the TransferAPI constructors switch CommonUtilities.log between the console and
 * rotating files, and that the level and file limits they set are kept.
 */
package com.i2c.transferapi;

import static org.junit.jupiter.api.Assertions.*;

import com.i2c.transferapi.util.CommonUtilities;
import com.i2c.transferapi.util.TransferConstants;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @TempDir
    Path dir;

    /**
     * The no-argument constructor puts logging back on the console. The level is reset by hand
     * because the four-argument test lowers it to LOG_SEVERE.
     */
    @AfterEach
    void backToConsole() {
        new TransferAPI();
        TransferConstants.LOG_DEBUG_LEVEL = TransferConstants.LOG_CONFIG;
    }

    @Test
    void constructorsLogToConsoleOrFiles() throws Exception {
        new TransferAPI(dir.toString());
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "to the file");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output so the console message can be checked; the finally block
        // restores it even if logging fails.
        System.setOut(new PrintStream(printed));
        try {
            new TransferAPI();
            CommonUtilities.log(TransferConstants.LOG_CONFIG, "to the console");
        } finally {
            System.setOut(out);
        }
        String file = Files.readString(dir.resolve("transferapi0.log"));
        assertTrue(file.contains("to the file"), file);
        assertFalse(file.contains("to the console"));
        assertTrue(printed.toString().contains("to the console"));
    }

    @Test
    void fileLogKeepsTheLevelAndRotatesOverTheFiles() throws Exception {
        new TransferAPI(dir.toString(), TransferConstants.LOG_SEVERE, 3, 2000);
        CommonUtilities.log(TransferConstants.LOG_CONFIG, "beyond the level");
        // Each line is a date string plus the message, roughly 45 to 50 bytes. So 200 lines come
        // to over 9,000 bytes, more than the 6,000 that 3 files of 2,000 bytes hold, and rotation
        // must use all three files.
        for (int i = 0; i < 200; i++) {
            CommonUtilities.log(TransferConstants.LOG_SEVERE, "severe message " + i);
        }
        Set<String> logs;
        try (Stream<Path> files = Files.list(dir)) {
            logs = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".log")).collect(Collectors.toSet());
        }
        assertEquals(Set.of("transferapi0.log", "transferapi1.log", "transferapi2.log"), logs);
        String newest = Files.readString(dir.resolve("transferapi0.log"));
        // The handler rotates by renaming files, so the last message is always in generation 0.
        assertTrue(newest.contains("severe message 199"));
        for (String log : logs) {
            assertFalse(Files.readString(dir.resolve(log)).contains("beyond the level"));
        }
    }
}
