/*
 * Configures the rotating handler through LogManager with a 200-byte file size limit, publishes a
 * long record and then a short one, and checks that the first ends up in a single gzip archive
 * while the live log holds only the second. After each test the default logging configuration is
 * read again so these properties do not carry over to other tests.
 */
package net.ralsania.dataviewer.jul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingFileHandlerTest {

    @AfterEach
    void resetLogging() throws Exception {
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    void rotatesByteLimitedLogIntoCompressedArchive(@TempDir Path dir) throws Exception {
        String name = RotatingFileHandler.class.getName();
        // The directory is given as a ${test.log.dir} placeholder, filled from the system property
        // set on the next line.
        String config = name + ".directory=${test.log.dir}\n" + name + ".prefix=app\n"
                + name + ".maxFileSize=200\n" + name + ".formatter=java.util.logging.SimpleFormatter\n";
        // Set before the handler is constructed, which is when it reads its directory.
        System.setProperty("test.log.dir", dir.toString());
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));

        RotatingFileHandler handler = new RotatingFileHandler();
        // The message alone is 163 characters, and with the header line SimpleFormatter adds, the
        // first record passes 200 bytes, so the next record goes to a new file.
        handler.publish(new LogRecord(Level.INFO, "first record " + "x".repeat(150)));
        handler.publish(new LogRecord(Level.INFO, "second record"));
        // Closing the handler flushes and releases the live file before the directory is read.
        handler.close();

        List<Path> archives;
        try (var files = Files.list(dir)) {
            archives = files.filter(p -> p.toString().endsWith(".log.gz")).toList();
        }
        assertEquals(1, archives.size());
        try (InputStream in = new GZIPInputStream(Files.newInputStream(archives.getFirst()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("first record"));
        }
        try (var files = Files.list(dir)) {
            // Archives end in ".log.gz" and so do not match ".log"; the file found is the live
            // log.
            Path log = files.filter(p -> p.toString().endsWith(".log")).findFirst().orElseThrow();
            String current = Files.readString(log);
            assertTrue(current.contains("second record") && !current.contains("first record"));
        }
    }
}
