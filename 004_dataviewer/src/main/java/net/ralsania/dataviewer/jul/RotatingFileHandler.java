/*
 * A java.util.logging handler that appends formatted records to a daily file named
 * prefix-date.log, configured through LogManager properties keyed by its class name. Each publish
 * call holds one lock while it checks for a new day or a size overflow. When either occurs, it
 * gzips the current file into an archive and opens a fresh file before writing. Date rotation also
 * deletes old logs and archives. Failures go to the ErrorManager instead of being thrown.
 */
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
import java.util.logging.SimpleFormatter;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

public class RotatingFileHandler extends Handler {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;
	/**
	 * Keeps colons out of size-rotation archive names. Its first ten characters match DATE_FORMAT,
	 * which retention cleanup relies on.
	 */
	private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss");
	private static final ZoneId LOG_ZONE = ZoneId.systemDefault();

	private final Path directory;
	private final String prefix;
	/**
	 * A byte limit per file; zero or less disables size rotation.
	 */
	private final long maxFileSize;
	/**
	 * Files dated before today minus this many days are deleted on date rotation; zero or less
	 * keeps everything.
	 */
	private final int maxRetainDays;

	private @Nullable OutputStream outputStream;
	private Charset charset = StandardCharsets.UTF_8;
	private LocalDate currentDate;
	private long currentFileSize;
	private final Object lock = new Object();

	public RotatingFileHandler() throws IOException {
		LogManager manager = LogManager.getLogManager();
		String className = getClass().getName();

		// Settings are read as the fully qualified class name plus .directory, .maxFileSize and so
		// on. A non-numeric size or day count makes the constructor throw NumberFormatException.
		this.directory = Path.of(getProperty(manager, className + ".directory", "logs"));
		this.prefix = getProperty(manager, className + ".prefix", "application");
		this.maxFileSize = Long.parseLong(getProperty(manager, className + ".maxFileSize", "0"));
		this.maxRetainDays = Integer.parseInt(getProperty(manager, className + ".maxRetainDays", "0"));

		String levelName = getProperty(manager, className + ".level", "ALL");
		setLevel(Level.parse(levelName));

		String formatterClass = getProperty(manager, className + ".formatter",
				"java.util.logging.SimpleFormatter");
		// Any failure to load, cast or construct the named formatter falls back to
		// SimpleFormatter.
		try {
			setFormatter(Class.forName(formatterClass)
					.asSubclass(Formatter.class)
					.getDeclaredConstructor()
					.newInstance());
		} catch (Exception e) {
			setFormatter(new SimpleFormatter());
		}

		String encoding = getProperty(manager, className + ".encoding", "UTF-8");
		setEncoding(encoding);
		try {
			// publish encodes with this charset, so the byte counts used for size rotation match
			// the bytes actually written.
			this.charset = Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			this.charset = StandardCharsets.UTF_8;
		}

		Files.createDirectories(directory);
		openFile();
	}

	@Override
	public void publish(LogRecord logRecord) {
		if (!isLoggable(logRecord)) {
			return;
		}

		String formatted;
		try {
			// Formatting runs before the lock is taken; a formatter exception drops only this
			// record.
			formatted = getFormatter().format(logRecord);
		} catch (Exception e) {
			reportError("Error formatting log record", e, ErrorManager.FORMAT_FAILURE);
			return;
		}

		synchronized (lock) {
			try {
				LocalDate today = LocalDate.now(LOG_ZONE);
		        // currentDate still holds the previous day here, so rotateDateChange archives that
		        // day's file before openFile moves the date forward.
		        if (!today.equals(currentDate)) {
		            rotateDateChange();
					currentDate = today;
					openFile();
				}

				// Convert to bytes for size-based rotation check
				byte[] bytes = formatted.getBytes(charset);
				// Example: with a limit of 1000, 950 bytes written and an 80-byte record, the
				// total is 1030, so the file rotates first. The currentFileSize > 0 test lets a
				// record larger than the limit go into an empty file rather than triggering
				// another rotation.
				if (maxFileSize > 0 && currentFileSize + bytes.length > maxFileSize
						&& currentFileSize > 0) {
					rotateSizeExceeded();
					openFile();
				}

				OutputStream out = Objects.requireNonNull(outputStream, "outputStream");
				out.write(bytes);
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

	private void openFile() throws IOException {
		this.currentDate = LocalDate.now(LOG_ZONE);
		Path logFile = currentLogFile();
		// Starting from the existing size means that a file left by an earlier run still counts
		// toward maxFileSize.
		this.currentFileSize = Files.exists(logFile) ? Files.size(logFile) : 0;
		this.outputStream = new BufferedOutputStream(
				Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
	}

	private Path currentLogFile() {
		String fileName = prefix + "-" + currentDate.format(DATE_FORMAT) + ".log";
		return directory.resolve(fileName);
	}

	/**
	 * Names both the finished file and its .log.gz archive from currentDate, so it must run before
	 * currentDate changes. A missing or empty file is not archived.
	 */
	private void rotateDateChange() throws IOException {
		closeStream();
		Path logFile = currentLogFile();
		if (Files.exists(logFile) && Files.size(logFile) > 0) {
			Path gzFile = directory.resolve(prefix + "-" + currentDate.format(DATE_FORMAT) + ".log.gz");
			compress(logFile, gzFile);
			Files.delete(logFile);
		}
		cleanupOldFiles();
	}

	/**
	 * Archives are stamped to the second, so several size rotations in one day produce separate
	 * archives. Retention cleanup does not run on this path.
	 */
	private void rotateSizeExceeded() throws IOException {
		closeStream();
		Path logFile = currentLogFile();
		if (Files.exists(logFile) && Files.size(logFile) > 0) {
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

		// ISO dates sort correctly as strings, so each name's first ten characters are compared
		// with the cutoff. With 7 days, files dated before the day a week ago are deleted, and
		// today's active file never qualifies.
		LocalDate cutoff = LocalDate.now(LOG_ZONE).minusDays(maxRetainDays);
		String cutoffStr = cutoff.format(DATE_FORMAT);

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory,
				prefix + "-*")) {
			for (Path path : stream) {
				String name = path.getFileName().toString();
				String datePart = extractDatePart(name);
				if (datePart != null && datePart.compareTo(cutoffStr) < 0) {
					Files.deleteIfExists(path);
				}
			}
		} catch (IOException e) {
			reportError("Error cleaning up old log files", e, ErrorManager.GENERIC_FAILURE);
		}
	}

	/**
	 * Extracts the date portion (yyyy-MM-dd) from a log file name.
	 * Works for both .log and .log.gz files matching the prefix pattern.
	 */
	private @Nullable String extractDatePart(String fileName) {
		// fileName format: {prefix}-{yyyy-MM-dd}.log or {prefix}-{yyyy-MM-dd}.log.gz
		String rest = fileName.substring(prefix.length() + 1); // skip "prefix-"
		// Names too short to contain a date yield null and are skipped by cleanup.
		if (rest.length() >= 10) {
	        return rest.substring(0, 10);
	    }
		return null;
	}

	private static String getProperty(LogManager manager, String name, String defaultValue) {
	    String value = manager.getProperty(name);
	    return value != null ? resolveSystemProperties(value.trim()) : defaultValue;
	}

	/**
	 * Replaces each ${key} with that system property; for example, ${user.home}/logs becomes the
	 * home directory plus /logs. An unknown key is kept literally, and text from an unclosed ${
	 * onward is copied unchanged.
	 */
	private static String resolveSystemProperties(String input) {
	    StringBuilder result = new StringBuilder(input.length());
	    int pos = 0;
	    while (pos < input.length()) {
	        final int start = input.indexOf("${", pos);
	        if (start < 0) {
                result.append(input.substring(pos));
                break;
            }
            int end = input.indexOf('}', start + 2);
	        if (end < 0) {
                result.append(input.substring(pos));
                break;
            }
		        result.append(input, pos, start);
	        String key = input.substring(start + 2, end);
	        String value = System.getProperty(key);
		        result.append(value != null ? value : input.substring(start, end + 1));
	        pos = end + 1;
	    }
	    return result.toString();
	}
}
