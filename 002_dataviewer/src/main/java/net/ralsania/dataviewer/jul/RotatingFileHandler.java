package net.ralsania.dataviewer.jul;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * JUL {@link java.util.logging.Handler} that writes to a file with size- and
 * date-based rotation. Following the JUL configuration pattern, all settings
 * are read from the {@link LogManager} properties named after this class
 * ({@code ${systemProperty}} placeholders are resolved).
 *
 * <p>Rotation:</p>
 *
 * <ul>
 *   <li>Date change: when writing, if the date has moved to a new day,
 *       the previous day's file is compressed ({@code .gz}), files with the
 *       prefix whose date is older than {@code maxRetainDays} days
 *       are deleted, and a new file is opened.</li>
 *   <li>Size: the current file has a maximum size of
 *       {@code maxFileSize} bytes; when a record would exceed it, the file is
 *       compressed to a {@code .gz} file with a date-time suffix and the log
 *       file is started anew.</li>
 * </ul>
 *
 * @see #installIfConfigured()
 */
public final class RotatingFileHandler extends Handler {

    /**
     * Daily file names use yyyy-MM-dd, so their first ten characters sort in date order;
     * cleanupOldFiles relies on that when it compares strings.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * The time part has no colons, so the name stays legal on file systems that forbid them. The
     * first ten characters still match DATE_FORMAT, so size-rotated archives are removed by the
     * same date rule.
     */
    private static final DateTimeFormatter DATETIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss");
    private static final ZoneId LOG_ZONE = ZoneId.systemDefault();

    private final Path directory;
    private final String prefix;
    /**
     * With a limit of 0, only date rotation applies.
     */
    private final long maxFileSize; // bytes; 0 = no limit
    /**
     * A value of 0 or less keeps every file; cleanupOldFiles returns at once.
     */
    private final int maxRetainDays;

    @Nullable
    private OutputStream outputStream;
    private final Charset charset;
    /**
     * This is the day the open file belongs to. openFile resets it to the current day, and publish
     * compares against it to detect midnight.
     */
    private LocalDate currentDate;
    private long currentFileSize;

    private final Object lock = new Object();

    public RotatingFileHandler() throws IOException {
        LogManager manager = LogManager.getLogManager();
        String className = getClass().getName();

        this.directory = Path.of(getProperty(manager, className + ".directory", "logs"));
        this.prefix = getProperty(manager, className + ".prefix", "application");
        // A value that is not a number throws NumberFormatException out of the constructor, and
        // installIfConfigured catches it as a RuntimeException.
        this.maxFileSize = Long.parseLong(getProperty(manager, className + ".maxFileSize", "0"));
        this.maxRetainDays = Integer.parseInt(getProperty(manager, className + ".maxRetainDays", "0"));

        String levelName = getProperty(manager, className + ".level", "ALL");
        setLevel(Level.parse(levelName));

        String formatterClass = getProperty(manager, className + ".formatter",
                "java.util.logging.SimpleFormatter");
        // An unknown formatter class, or one that fails to construct, falls back to
        // SimpleFormatter instead of failing construction.
        try {
            setFormatter(Class.forName(formatterClass)
                    .asSubclass(Formatter.class)
                    .getDeclaredConstructor()
                    .newInstance());
        } catch (Exception e) {
            setFormatter(new SimpleFormatter());
        }

        String encoding = getProperty(manager, className + ".encoding", "UTF-8");
        // setEncoding rejects an unsupported name by throwing, so charsetFor's UTF-8 fallback
        // covers only names that pass here.
        setEncoding(encoding);
        this.charset = charsetFor(encoding);

        // The directory must exist before openFile, because CREATE makes only the file and not its
        // parents.
        Files.createDirectories(directory);
        openFile();
    }

    /**
     * Falls back to {@link StandardCharsets#UTF_8} when the configured
     * encoding is not a known {@link Charset}.
     */
    private static Charset charsetFor(String aEncoding) {
        try {
            return Charset.forName(aEncoding);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Installs a {@link RotatingFileHandler} on the root logger.
     * <p>
     * The handler is installed only if the {@code <class name>.directory}
     * property is set and no such handler is installed yet.
     *
     * @return installed instance, or {@code null} if not installed
     */
    @Nullable
    public static RotatingFileHandler installIfConfigured() {
        LogManager manager = LogManager.getLogManager();
        String directory = manager.getProperty(RotatingFileHandler.class.getName() + ".directory");

        // A blank value is treated as unset here, although the constructor would accept it.
        if (directory == null || directory.isBlank()) {
            // No directory configured: no file handling.
            return null;
        }

        Logger root = Logger.getLogger("");
        // This guards against a second handler writing and rotating the same files, for example
        // when this method is called twice.
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof RotatingFileHandler) {
                return null; // Already installed.
            }
        }

        RotatingFileHandler handler;
        try {
            handler = new RotatingFileHandler();
            root.addHandler(handler);
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot create the log file handler: " + ex);
            return null;
        }
        return handler;
    }

    @Override
    public void publish(LogRecord logRecord) {
        if (!isLoggable(logRecord)) {
            return;
        }

        String formatted;
        // Formatting happens outside the lock, so a slow formatter does not block other threads
        // writing.
        try {
            formatted = getFormatter().format(logRecord);
        } catch (Exception e) {
            reportError("Error formatting log record", e, ErrorManager.FORMAT_FAILURE);
            return;
        }

        synchronized (lock) {
            try {
                // Check if the date has changed.
                LocalDate today = LocalDate.now(LOG_ZONE);
                // currentDate still holds yesterday here, so rotateDateChange compresses
                // yesterday's file before currentDate moves on.
                if (!today.equals(currentDate)) {
                    // If rotation throws, currentDate stays unchanged and the next publish tries
                    // again. The record is reported and dropped.
                    rotateDateChange();
                    currentDate = today;
                    openFile();
                }

                // The bytes are measured in the handler's charset so that currentFileSize matches
                // what is really on disk.
                byte[] bytes = formatted.getBytes(charset);

                // Check the file size (if it would be exceeded).
                if (maxFileSize > 0
                        && currentFileSize + bytes.length > maxFileSize
                        && currentFileSize > 0) {
                    rotateSizeExceeded();
                    openFile();
                }

                OutputStream out = Objects.requireNonNull(outputStream, "outputStream");
                out.write(bytes);
                // The file is flushed after every record so the log is complete on disk even if
                // the process stops suddenly.
                out.flush();
                currentFileSize += bytes.length;
            } catch (Exception e) {
                reportError("Error writing log record", e, ErrorManager.WRITE_FAILURE);
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (IOException e) {
                reportError("Error flushing", e, ErrorManager.FLUSH_FAILURE);
            }
        }
    }

    @Override
    public void close() throws SecurityException {
        synchronized (lock) {
            // flush takes the same lock again, which is allowed because Java monitors are
            // re-entrant.
            flush();
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                reportError("Error closing", e, ErrorManager.CLOSE_FAILURE);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Rotation

    private void openFile() throws IOException {
        currentDate = LocalDate.now(LOG_ZONE);
        Path logFile = currentLogFile();
        // Appending to an existing file for today, for example after a restart, starts from its
        // current length, so the size limit still holds.
        currentFileSize = Files.exists(logFile) ? Files.size(logFile) : 0;
        outputStream = new BufferedOutputStream(
                Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
    }

    private Path currentLogFile() {
        String fileName = prefix + "-" + currentDate.format(DATE_FORMAT) + ".log";
        return directory.resolve(fileName);
    }

    private void rotateDateChange() throws IOException {
        closeStream();

        Path logFile = currentLogFile();
        if (Files.exists(logFile) && Files.size(logFile) > 0) {
            // The archive has no time part, so it replaces nothing written earlier the same day by
            // size rotation.
            Path gzFile = directory.resolve(prefix + "-" + currentDate.format(DATE_FORMAT) + ".log.gz");
            compress(logFile, gzFile);
            Files.delete(logFile);
        }

        // Cleanup runs only on a date change, never at startup or on size rotation.
        cleanupOldFiles();
    }

    private void rotateSizeExceeded() throws IOException {
        closeStream();

        Path logFile = currentLogFile();
        if (Files.exists(logFile) && Files.size(logFile) > 0) {
            // Two size rotations within the same second produce the same name, and the second
            // overwrites the first archive.
            String timestamp = LocalDateTime.now(LOG_ZONE).format(DATETIME_FORMAT);
            Path gzFile = directory.resolve(prefix + "-" + timestamp + ".log.gz");
            compress(logFile, gzFile);
            Files.delete(logFile);
        }
    }

    private void closeStream() throws IOException {
        if (outputStream != null) {
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        }
    }

    private void compress(Path source, Path target) throws IOException {
        try (InputStream in = Files.newInputStream(source);
                OutputStream out = new GZIPOutputStream(Files.newOutputStream(target))) {
            in.transferTo(out);
        }
    }

    private void cleanupOldFiles() {
        if (maxRetainDays <= 0) {
            return;
        }

        LocalDate cutoff = LocalDate.now(LOG_ZONE).minusDays(maxRetainDays);
        String cutoffStr = cutoff.format(DATE_FORMAT);

        // The glob also matches other files that share the prefix plus a dash. Only their first
        // ten characters after the dash are compared.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, prefix + "-*")) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                String datePart = extractDatePart(name);
                // Comparing ISO dates as strings gives chronological order. Example: with
                // maxRetainDays 7 on 2024-03-10, the cutoff is 2024-03-03, so a file dated
                // 2024-03-02 is deleted and one dated 2024-03-03 is kept.
                if (datePart != null && datePart.compareTo(cutoffStr) < 0) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException e) {
            reportError("Error cleaning up old log files", e, ErrorManager.GENERIC_FAILURE);
        }
    }

    /**
     * Extracts {@code yyyy-MM-dd} from {@code prefix-yyyy-MM-dd.log.gz} or
     * {@code prefix-yyyy-MM-dd.log}.
     */
    @Nullable
    private String extractDatePart(String fileName) {
        // prefix-DATE.log.gz or prefix-DATETIME.log.gz
        String rest = fileName.substring(prefix.length() + 1); // remove prefix + "-"
        // Names too short to hold a date are skipped, not deleted.
        if (rest.length() >= 10) {
            return rest.substring(0, 10); // yyyy-MM-dd
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Configuration Helpers

    private static String getProperty(LogManager manager, String name, String defaultValue) {
        String value = manager.getProperty(name);
        // The value is trimmed before placeholders are resolved. Whitespace produced by a resolved
        // value is kept.
        return value != null ? resolveSystemProperties(value.trim()) : defaultValue;
    }

    /**
     * Resolves {@code ${propertyName}} placeholders from system properties.
     */
    private static String resolveSystemProperties(String input) {
        StringBuilder result = new StringBuilder(input.length());
        int pos = 0;
        while (pos < input.length()) {
            int start = input.indexOf("${", pos);
            if (start < 0) {
                result.append(input, pos, input.length());
                break;
            }
            // The search starts after "${", so the braces of "${}" give an empty key.
            int end = input.indexOf('}', start + 2);
            if (end < 0) {
                // Unclosed placeholder: copy the rest verbatim.
                result.append(input, pos, input.length());
                break;
            }
            result.append(input, pos, start);
            String key = input.substring(start + 2, end);
            @Nullable
            String resolved = System.getProperty(key);
            // An unknown property leaves the placeholder text as it was, so a missing setting
            // shows up in the path instead of vanishing.
            result.append(resolved != null ? resolved : input.substring(start, end + 1));
            pos = end + 1;
        }
        return result.toString();
    }
}
