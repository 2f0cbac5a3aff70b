package net.ralsania.dataviewer.ui.largeread;

import java.awt.Component;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Confirms large full-table reads before they happen: the application asks before it reads more than
 * {@link IDataTableManager#getLargeReadThreshold()} rows.
 *
 * <p>The confirmation is presented by an {@link Asker}. {@link #setAsker(Asker)} installs the presentation
 * for this process: the Swing dialog by default, or another implementation.</p>
 */
public final class LargeReadGuard {
	/** Dialog title. */
	public static final String TITLE = "Read All Rows?";

	/** The affirmative button. */
	public static final String READ = "Read All Rows";

	/**
	 * Presents the confirmation. A negative {@code aRowCount} means the number of rows is not known.
	 */
	@FunctionalInterface
	public interface Asker {
		/** @return whether the read may proceed. */
		boolean ask(@Nullable Component aParent, String aWhat, String aTableName, long aRowCount, long aThreshold);
	}

	/** The interactive presentation. */
	private static final Asker SWING = LargeReadGuard::askWithDialog;

	/** Where confirmations go; replaceable through {@link #setAsker(Asker)}. */
	private static volatile Asker asker = SWING;

	private LargeReadGuard() {
	}

	/**
	 * Installs {@code anAsker}, or the Swing dialog when {@code null}.
	 */
	public static void setAsker(@Nullable Asker anAsker) {
		// A null argument restores the Swing dialog, so asker is never null.
		asker = anAsker != null ? anAsker : SWING;
	}

	/**
	 * Whether a total of {@code aRowCount} rows (negative = unknown) needs confirming against the
	 * threshold of {@code aManager}.
	 */
	public static boolean needsConfirmation(IDataTableManager aManager, long aRowCount) {
		long threshold = threshold(aManager);
		// Long.MAX_VALUE means unlimited, so nothing is confirmed; an unknown count (negative)
		// always asks when a limit exists.
		return threshold != Long.MAX_VALUE && (aRowCount < 0 || aRowCount > threshold);
	}

	/**
	 * Whether reads of {@code aManager} are guarded at all. Only reads the manager's threshold, never a
	 * row count.
	 */
	public static boolean isGuarded(IDataTableManager aManager) {
		return threshold(aManager) != Long.MAX_VALUE;
	}

	/**
	 * The threshold of {@code aManager}; a manager whose threshold call fails is treated as unlimited.
	 */
	private static long threshold(IDataTableManager aManager) {
		try {
			return aManager.getLargeReadThreshold();
		}
		catch (RuntimeException e) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Confirms a full read of every row of {@code aTable} before the read runs.
	 *
	 * <p>Returns {@code null} to abandon the read. Otherwise returns {@code aTable} when no confirmation is
	 * needed, or the result of {@link IDataTableManager#confirmLargeRead} when the user confirms.</p>
	 */
	public static @Nullable IDataTableRef confirm(@Nullable Component aParent, String aWhat, IDataTableRef aTable, long aRowCount) {
		IDataTableManager manager = aTable.getManager();
		if (!needsConfirmation(manager, aRowCount)) {
			return aTable;
		}
		// The threshold is read again here for the text, so a manager that fails at this point
		// shows Long.MAX_VALUE.
		if (!asker.ask(aParent, aWhat, nameOf(aTable), aRowCount, threshold(manager))) {
			return null;
		}
		// The read is confirmed through the manager, not by returning the same reference, so the
		// returned ref may differ from aTable.
		return manager.confirmLargeRead(aTable);
	}

	/**
	 * The {@link LargeReadException} in {@code aFailure}'s cause chain, or {@code null} when it has none.
	 */
	public static @Nullable LargeReadException find(@Nullable Throwable aFailure) {
		// Bounded so a cyclic cause chain cannot loop forever.
		int guard = 0;
		// After 20 links the search stops and returns null, even if an exception deeper in the
		// chain matches.
		for (Throwable t = aFailure; t != null && guard < 20; t = t.getCause(), guard++) {
			if (t instanceof LargeReadException e) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Handles {@code aFailure} when it carries a {@link LargeReadException}: asks, and calls {@code aRetry}
	 * with the confirmed table when the user agrees. Does nothing and returns {@code false} for every other
	 * failure.
	 *
	 * @param aParent the component the dialog is centred on.
	 * @param aWhat   what asks, for the dialog's text.
	 * @param aTable  the table the guarded read was about to load.
	 * @return whether the failure was a large-read failure.
	 */
	public static boolean handle(@Nullable Component aParent, String aWhat, IDataTableRef aTable, @Nullable Throwable aFailure, Consumer<IDataTableRef> aRetry) {
		LargeReadException failure = find(aFailure);
		if (failure == null) {
			return false;
		}
		// The counts come from the exception, not from a fresh query, so the dialog shows what the
		// failed read saw.
		if (asker.ask(aParent, aWhat, nameOf(aTable), failure.getRowCount(), failure.getThreshold())) {
			aRetry.accept(aTable.getManager().confirmLargeRead(aTable));
		}
		// Returns true whether the user agreed or declined; the failure counts as handled either
		// way.
		return true;
	}

	/**
	 * Strips {@link CompletionException} and {@link ExecutionException} wrappers that have a cause.
	 */
	public static Throwable unwrap(Throwable aFailure) {
		Throwable t = aFailure;
		// A wrapper without a cause is returned itself rather than stepped through to null.
		while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * The confirmation text for a full read of {@code aTableName}. A negative {@code aRowCount} means the
	 * number of rows is not known, so the text names no count.
	 */
	public static String message(String aWhat, String aTableName, long aRowCount, long aThreshold) {
		String rows = aRowCount < 0
				? "every row of " + aTableName + " (the number of rows is not known yet; it may be more than " + ToolTipBuilder.buildRowNumberString(aThreshold) + ")"
				: "all " + ToolTipBuilder.buildRowNumberString(aRowCount) + " rows of " + aTableName;
		return aWhat + " reads " + rows + " from the database. That can take a long time. Filtering the table first reads only the rows you need.\n\nRead all rows?";
	}

	/**
	 * The name of {@code aTable}, for the sentence, falling back when the reference does not carry one.
	 */
	private static String nameOf(IDataTableRef aTable) {
		String name = aTable.getName();
		// A null or blank name reads as "the table" in the sentence.
		return name != null && !name.isBlank() ? name : "the table";
	}

	/** The interactive presentation: a Read/Cancel dialog, default Cancel. */
	private static boolean askWithDialog(@Nullable Component aParent, String aWhat, String aTableName, long aRowCount, long aThreshold) {
		Object[] options = { READ, "Cancel" };
		int res = JOptionPane.showOptionDialog(aParent, WrappedText.label(message(aWhat, aTableName, aRowCount, aThreshold), 60), TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
				options, options[1]);
		// With DEFAULT_OPTION and custom options, index 0 (READ) equals YES_OPTION; Cancel and
		// closing the dialog both decline.
		return res == JOptionPane.YES_OPTION;
	}
}
