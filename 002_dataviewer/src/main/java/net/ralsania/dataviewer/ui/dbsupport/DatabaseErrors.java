package net.ralsania.dataviewer.ui.dbsupport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.dataviewer.ui.ToolTipBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Maps the exceptions surfacing from a database read to what the user needs to read, rather
 * than a raw stack trace: <em>wrong credentials</em>, <em>no privilege on the object</em>,
 * <em>connection lost</em>, <em>snapshot expired (Oracle ORA-01555 "snapshot too old")</em>,
 * and the <em>consent-gated large read</em>. The SQLSTATE/vendor-code tables drive the user
 * wording. {@link #classify} is exposed separately.
 */
public final class DatabaseErrors
{

	/**
	 * The mapped failure kind.
	 */
	public enum Kind
	{
		WRONG_CREDENTIALS("Sign-in Refused"),
		NO_PRIVILEGE("No Privilege"),
		CONNECTION_LOST("Connection Lost"),
		SNAPSHOT_EXPIRED("Snapshot Expired"),
		LARGE_READ("Large Read"),
		ABORTED("Aborted"),
		/** A meaningful database message with no specific cause — never a raw stack trace. */
		MESSAGE("Database"),
		/** Nothing more specific to say. */
		OTHER("Error");

		private final String title;

		Kind(String aTitle)
		{
			title = aTitle;
		}

		/**
		 * The dialog title for this kind.
		 */
		public String title()
		{
			return title;
		}
	}

	/**
	 * A classified failure: its {@link Kind}, a ready-to-show single-paragraph
	 * {@link #message}, and the unwrapped {@link #cause}.
	 */
	public record Mapped(Kind kind, String message, Throwable cause)
	{
		// primary record
	}

	// Vendor error codes (a small sample).
	private static final Set<Integer> ORACLE_CREDENTIALS = Set.of(1017, 28000, 28001, 1005);
	private static final Set<Integer> ORACLE_PRIVILEGE = Set.of(1031, 942, 1749);
	private static final Set<Integer> ORACLE_SNAPSHOT = Set.of(1555, 8180, 1466);
	private static final Set<Integer> ORACLE_LOST = Set.of(3113, 3114, 3135, 17002, 17008, 17410);
	private static final Set<Integer> MYSQL_CREDENTIALS = Set.of(1045, 1698);
	private static final Set<Integer> MYSQL_PRIVILEGE = Set.of(1044, 1142, 1143, 1227, 1370);
	private static final Set<Integer> MYSQL_LOST = Set.of(2006, 2013, 2055);

	private DatabaseErrors()
	{
		// utility
	}

	/**
	 * Maps a database-read failure to a user {@link Mapped message}. Unwraps the async and
	 * import layers and walks the cause chain; a gated {@link LargeReadException} <em>or</em> a
	 * database error anywhere beneath a wrapper is what surfaces as an actionable message,
	 * before any network exceptions are considered. The wording is a single paragraph that
	 * carries the specific cause inline.
	 */
	public static Mapped map(Throwable aFailure)
	{
		Throwable top = unwrap(aFailure);
		LargeReadException lre = null;
		SQLException sql = null;
		boolean socket = false;
		boolean aborted = false;
		boolean io = false;
		Throwable t = top;
		// The cause chain is walked at most 30 levels deep, which stops a cyclic or very deep
		// chain from looping forever. Only the first LargeReadException and the first SQLException
		// found are kept.
		for (int i = 0; t != null && i < 30; i++, t = t.getCause())
		{
			if (t instanceof LargeReadException l && lre == null)
			{
				lre = l;
			}
			else if (t instanceof SQLException s && sql == null)
			{
				sql = s;
			}
			else if (t instanceof SocketException || t instanceof UnknownHostException)
			{
				socket = true;
			}
			else if (t instanceof CancellationException
					|| t instanceof InterruptedException
					|| t instanceof InterruptedIOException)
			{
				aborted = true;
			}
			// This check stands apart from the else-if chain, so an IOException that is also a
			// socket or interrupt exception still sets io.
			if (t instanceof IOException)
			{
				io = true;
			}
		}
		// The consent-gated large read takes priority over every other cause, including SQL errors
		// found deeper in the chain.
		if (lre != null)
		{
			// A negative row count means the size is unknown.
			String rows = lre.getRowCount() < 0
					? "an unknown number of rows"
					: ToolTipBuilder.buildRowNumberString(lre.getRowCount()) + " rows";
			return new Mapped(Kind.LARGE_READ, "This would read " + rows
					+ " (more than " + ToolTipBuilder.buildRowNumberString(lre.getThreshold())
					+ "). Filter the table first, or confirm reading all rows.", top);
		}
		// An SQL error outranks a cancellation, so an abort caused by a database failure still
		// reports that failure.
		if (aborted && sql == null)
		{
			return new Mapped(Kind.ABORTED, "Aborted.", top);
		}
		// The outermost message that is NOT a wrapper restating the one under it (nor the
		// generic "Failed to create chart") — the text that says something new.
		String userMessage = userMessage(top);
		if (sql != null)
		{
			Kind k = classify(sql);
			String detail = sql.getMessage() != null ? sql.getMessage().strip() : sql.toString();
			return switch (k)
			{
				case WRONG_CREDENTIALS -> new Mapped(k,
						"The database refused the user name or password (" + detail + ").", top);
				case NO_PRIVILEGE -> new Mapped(k,
						"Your database user may not read this object, or it does not exist ("
								+ detail + "). Ask the database administrator for the privilege.",
						top);
				case CONNECTION_LOST -> new Mapped(k,
						"The connection to the database was lost (" + detail + ").", top);
				case SNAPSHOT_EXPIRED -> new Mapped(k,
						"The table's snapshot is no longer available in the database ("
								+ detail + "). Reload the table to read its current state.", top);
				// An unclassified SQL error prefers the first non-redundant wrapper message, and
				// falls back to the driver's own text.
				default -> new Mapped(Kind.MESSAGE, userMessage != null ? userMessage : detail,
						top);
			};
		}
		if (socket)
		{
			return new Mapped(Kind.CONNECTION_LOST, "The connection to the database was lost"
					+ (userMessage != null ? " (" + userMessage + ")." : "."), top);
		}
		// A plain message is shown as MESSAGE only when I/O was involved; otherwise it is reported
		// as OTHER.
		if (userMessage != null && io)
		{
			return new Mapped(Kind.MESSAGE, userMessage, top);
		}
		return new Mapped(Kind.OTHER,
				userMessage != null ? userMessage : top.toString(), top);
	}

	/**
	 * Classifies a {@link SQLException}. Standard SQLSTATE codes first (cross-vendor), then
	 * the vendor sample. Defaults to {@link Kind#OTHER}.
	 */
	static Kind classify(SQLException aSql)
	{
		String state = aSql.getSQLState() != null ? aSql.getSQLState().toUpperCase(Locale.ROOT) : "";
		int code = aSql.getErrorCode();
		// The order matters: credential codes are checked before the broader connection classes,
		// so an "08"-class or recoverable exception that also carries a credential code is
		// reported as a sign-in failure.
		if (aSql instanceof SQLInvalidAuthorizationSpecException || state.startsWith("28")
				|| (ORACLE_CREDENTIALS.contains(code) && isOracle(aSql))
				|| MYSQL_CREDENTIALS.contains(code))
		{
			return Kind.WRONG_CREDENTIALS;
		}
		// The Oracle codes are matched only when the exception looks like Oracle, because the same
		// numbers can mean something else with other vendors. The MySQL codes are matched without
		// a vendor check.
		if (ORACLE_SNAPSHOT.contains(code) && isOracle(aSql))
		{
			return Kind.SNAPSHOT_EXPIRED;
		}
		if ("42501".equals(state) || (ORACLE_PRIVILEGE.contains(code) && isOracle(aSql))
				|| MYSQL_PRIVILEGE.contains(code))
		{
			return Kind.NO_PRIVILEGE;
		}
		if (aSql instanceof SQLNonTransientConnectionException
				|| aSql instanceof SQLRecoverableException
				|| aSql instanceof SQLTransientConnectionException
				|| state.startsWith("08")
				|| (ORACLE_LOST.contains(code) && isOracle(aSql))
				|| MYSQL_LOST.contains(code)
				// PostgreSQL's "57P" states: the server ended the session (e.g. pg_terminate_backend)
				|| state.startsWith("57P")
				|| aSql.getCause() instanceof ConnectException)
		{
			return Kind.CONNECTION_LOST;
		}
		return Kind.OTHER;
	}

	private static boolean isOracle(SQLException aSql)
	{
		String m = aSql.getMessage();
		// Oracle is detected by an "ORA-" marker in the message or by a driver class in the oracle
		// package.
		return (m != null && m.contains("ORA-"))
				|| aSql.getClass().getName().startsWith("oracle.");
	}

	/**
	 * The outermost cause message that is not a wrapper redundantly restating the message of
	 * the cause directly beneath it.
	 */
	private static @Nullable String userMessage(Throwable aTop)
	{
		Throwable t = aTop;
		for (int i = 0; t != null && i < 30; i++, t = t.getCause())
		{
			String m = t.getMessage();
			if (m == null || m.isBlank())
			{
				continue;
			}
			Throwable c = t.getCause();
			// A message counts as a wrapper when it only repeats its cause's toString or message.
			// UncheckedIOException and the generic chart failure text are always skipped.
			boolean wrapper = (c != null
						&& (m.equals(c.toString()) || m.equals(c.getMessage())))
					|| t instanceof UncheckedIOException
					|| "Failed to create chart".equals(m);
			if (!wrapper)
			{
				return m.strip();
			}
		}
		return null;
	}

	/**
	 * Strips the CompletionException/ExecutionException/UncheckedIOException wrappers around
	 * an async (or import) failure.
	 */
	public static Throwable unwrap(Throwable aFailure)
	{
		Throwable t = aFailure;
		// Unwrapping stops at a wrapper that has no cause, so the result is never null for a
		// non-null input.
		while ((t instanceof CompletionException || t instanceof ExecutionException
				|| t instanceof UncheckedIOException) && t.getCause() != null)
		{
			t = t.getCause();
		}
		return t;
	}

}
