package net.ralsania.dataviewer.ui.tableview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * Detects that the library a dataset came from has changed on disk and reloads that one dataset
 * on request - never automatically, a reload is the user's call.
 * <p>
 * A late answer for a dataset that has since been left, or for a left and re-opened one, is
 * recognised by a table-identity check. The file access and the reload run on the background
 * executor; the outcome is always applied on the EDT executor.
 */
final class SourceChangedSupport {

	private static final System.Logger LOGGER = System.getLogger(SourceChangedSupport.class.getName());

	static final String CHANGED = "Library changed on disk – Reload";
	static final String GONE = "Library changed on disk – this dataset is no longer in it";
	static final String CHANGED_EDITABLE = "Library changed on disk – export your edits, or close and reopen the dataset to see the change";

	/**
	 * What the detector needs from its owner, so the class has no handle on the pane itself.
	 */
	interface Target {

		/**
		 * @return the currently shown table, may be null
		 */
		@Nullable IDataTableRef currentTable();

		/**
		 * @return the shown member, may be null
		 */
		@Nullable ILibraryMemberRef currentMember();

		/**
		 * Replaces table, member and findings in one step: loaders and the findings view must
		 * never see the new table with the old member.
		 */
		void swap(IDataTableRef aTable, ILibraryMemberRef aMember, MemberFindingReport aFindings) throws IOException;

		/**
		 * Shows or hides the warning banner.
		 *
		 * @param aText    the text, null to hide
		 * @param aWarning whether to color it as warning
		 */
		void showBanner(@Nullable String aText, boolean aWarning);

		/**
		 * Shows a status line.
		 */
		void status(String aText);

		/**
		 * Shows linked entries that could not be loaded, right after a reload.
		 */
		void showProblems(String aLibraryName, List<String> aProblems);

		/**
		 * @return whether a reload may happen at all - false while there are edits to keep
		 */
		default boolean reloadAllowed() {
			return true;
		}

		/**
		 * How to reload the library.
		 */
		default ReloadOptions reloadOptions() {
			return ReloadOptions.NONE;
		}
	}

	private final Target target;
	private final Executor background;
	private final Executor edt;

	private final AtomicReference<@Nullable IDataTableLibraryRef> ownedLibrary = new AtomicReference<>();

	private final AtomicBoolean pollInFlight = new AtomicBoolean();
	private final AtomicBoolean pollAgain = new AtomicBoolean();
	private volatile boolean closed;
	private boolean gone;

	SourceChangedSupport(Target aTarget, Executor aBackground, Executor aEdt) {
		target = aTarget;
		background = aBackground;
		edt = aEdt;
	}

	/**
	 * The library the current dataset was reloaded from, null while it still has its launch
	 * library.
	 */
	@Nullable IDataTableLibraryRef ownedLibrary() {
		return ownedLibrary.get();
	}

	/**
	 * Asks whether the source of the current dataset has changed on disk. A poll in progress does
	 * not pile up: one more poll is remembered and runs when the current one is done.
	 */
	CompletableFuture<Void> poll() {
		final IDataTableRef ref = target.currentTable();
		if (closed || ref == null) {
			return CompletableFuture.completedFuture(null);
		}
		// Only one poll runs at a time. A poll that overlaps it only sets the flag, so any number
		// of overlapping polls collapse into one rerun.
		if (!pollInFlight.compareAndSet(false, true)) {
			pollAgain.set(true);
			return CompletableFuture.completedFuture(null);
		}
		return CompletableFuture.supplyAsync(() -> askChanged(ref), background)
				.thenAcceptAsync(changed -> applyPoll(ref, changed), edt)
				.whenCompleteAsync((v, ex) -> {
					// The in-flight flag is cleared before the rerun check, so the recursive poll
					// below can acquire it again. This runs on completion either way, so a failed
					// poll never blocks polling for good.
					pollInFlight.set(false);
					if (pollAgain.getAndSet(false)) {
						AsyncSupport.fireAndForget(poll());
					}
				}, edt);
	}

	private static boolean askChanged(IDataTableRef aRef) {
		try {
			return aRef.getManager().isSourceChanged(aRef);
		} catch (IOException | RuntimeException aEx) {
			// Drivers that cannot tell simply never warn.
			LOGGER.log(System.Logger.Level.DEBUG,
					"Cannot ask whether the source changed: " + aEx.getMessage(), aEx);
			return false;
		}
	}

	private void applyPoll(IDataTableRef aAsked, boolean aChanged) {
		// The identity check discards an answer for a table that has since been replaced, even by
		// a re-opened table of the same dataset.
		if (closed || target.currentTable() != aAsked) {
			// Left (and perhaps re-opened) while the file was asked.
		} else if (gone) {
			// The member is gone; the banner already says so.
		} else if (aChanged) {
			if (target.reloadAllowed()) {
				// The banner is coloured as a warning only when there is a member, which reload
				// needs in order to act.
				target.showBanner(CHANGED, target.currentMember() != null);
			} else {
				target.showBanner(CHANGED_EDITABLE, false);
			}
		} else {
			target.showBanner(null, false);
		}
	}

	/**
	 * Reloads the dataset's own library from disk and swaps the new table in. The old library is
	 * released only after the swap.
	 */
	CompletableFuture<Void> reload() {
		// The table and member are read together before any async step, so the reload works on one
		// consistent snapshot.
		final IDataTableRef current = target.currentTable();
		final ILibraryMemberRef member = target.currentMember();
		if (closed || current == null || member == null) {
			return CompletableFuture.completedFuture(null);
		}
		if (!target.reloadAllowed()) {
			target.status("Library changed on disk – export your edits, "
					+ "or close and reopen the dataset to see the change.");
			return CompletableFuture.completedFuture(null);
		}
		final ReloadOptions options = target.reloadOptions();
		// The shown state may already be transformed - reload everything and apply it again, so
		// the table does not visibly change by the reload.
		final DataTableMeta shown = current.getMetaData();
		final ICondition condition = shown.getCondition();
		final DataTableOrder order = shown.getOrder();
		target.status("Reloading " + member.getName() + "…");
		// This is filled from the background thread as soon as the library is opened, so a later
		// failure can still release it.
		final AtomicReference<@Nullable IDataTableLibraryRef> taken = new AtomicReference<>();
		return CompletableFuture.supplyAsync(() -> {
			try {
				return load(member, options, condition, order, taken);
			} catch (IOException aEx) {
				throw new UncheckedIOException(aEx);
			}
		}, background).handleAsync((loaded, failure) -> {
			if (failure == null && loaded != null) {
				// swap releases the library itself on every path it takes.
				swap(loaded);
			} else {
				// The library may have been taken before the failure.
				releaseLater(taken.get());
				final Throwable cause = unwrap(failure);
				if (cause instanceof MemberGone) {
					// Once set, this suppresses the change banner in applyPoll until a successful
					// reload clears it.
					gone = true;
					target.showBanner(GONE, true);
					target.status(String.valueOf(cause.getMessage()));
				} else {
					final String msg = cause != null ? cause.getMessage() : "nothing to reload";
					LOGGER.log(System.Logger.Level.WARNING, "Reload failed: " + msg, cause);
					target.status("Reload failed: " + msg);
				}
			}
			return null;
		}, edt);
	}

	private static @Nullable Throwable unwrap(@Nullable Throwable aFailure) {
		Throwable t = aFailure;
		// Unwrap only our own wrappers - never an arbitrary cause chain.
		while ((t instanceof CompletionException
				|| t instanceof UncheckedIOException) && t.getCause() != null) {
			// This loop only unwraps wrappers that carry a cause, so it always ends on a
			// non-wrapper or a bare wrapper.
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Reloads and re-applies the shown state - no swap yet, so the reload stays discardable.
	 *
	 * @param aTaken receives the library as soon as it is taken, so the reload can be
	 *               abandoned and released from any throw site
	 */
	private Reloaded load(ILibraryMemberRef aMember, ReloadOptions aOptions,
			@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder,
			AtomicReference<@Nullable IDataTableLibraryRef> aTaken)
			throws IOException {
		final IDataTableManager manager = aMember.getManager();
		// The launch library is only borrowed to learn its URI. The reload opens its own
		// reference, which this class owns and must release.
		final IDataTableLibraryRef borrowed = manager.getLibraryRef(aMember);
		final String libUri = borrowed != null ? borrowed.getUri() : null;
		if (libUri == null) {
			throw new IOException("The library of " + aMember.getName() + " is not known.");
		}
		final IDataTableLibraryRef owned = manager.getLibraryRef(URI.create(libUri),
				aOptions.libraryFileInfo(), aOptions.libraryProperties(), null);
		// This is published before anything that can throw, so the caller can release the
		// reference on failure.
		aTaken.set(owned);
		final ILibraryMemberRef fresh;
		try (Stream<? extends ILibraryMemberRef> members = manager.getLibraryMembers(owned)) {
			// The member is matched by name only, and the first match wins if names repeat.
			fresh = members.filter(m -> aMember.getName().equals(m.getName()))
					.findFirst().orElse(null);
		}
		if (fresh == null) {
			throw new MemberGone(
					aMember.getName() + " is no longer in the library " + owned.getName() + ".");
		}
		IDataTableRef table = manager.getDataTableRef(fresh, null, aOptions.memberProperties(), null);
		// Filter and sort are applied only when the new columns still fit - otherwise the table is
		// handed over without them, and the operator is told what was dropped.
		String dropped = null;
		if (hasFilterOrSort(aCondition, aOrder)) {
			final Collection<String> needed = neededColumns(aCondition, aOrder);
			final DataTableMeta meta = table.getMetaData();
			// A column index below 0 means the column is gone. In that case the table is kept
			// unfiltered and unsorted rather than failing the reload.
			if (needed.stream().allMatch(c -> meta.getColumnIndex(c) >= 0)) {
				table = manager.updateDataTable(table, aCondition, aOrder);
			} else {
				dropped = "The filter / sort was dropped: its columns are no longer all in "
						+ aMember.getName() + ".";
			}
		}
		MemberFindingReport findings = manager.getFindings(fresh);
		if (findings == null) {
			findings = new MemberFindingReport((ValidationReportMember) null);
		}
		// A broken linked file still must not fail the reload - the dataset itself is in reach.
		List<String> problems;
		try {
			problems = manager.getLibraryLoadProblems(owned);
		} catch (IOException | RuntimeException aEx) {
			problems = List.of("Could not ask whether the linked metadata / report loaded: " + aEx.getMessage());
		}
		return new Reloaded(owned, fresh, table, findings, problems, dropped);
	}

	/**
	 * Whether anything user-made survives a reload: a real condition (not the manager's
	 * "all rows" marker) or a real order.
	 */
	private static boolean hasFilterOrSort(@Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {
		return (aCondition != null && !IDataTableManager.NO_CONDITION.equals(aCondition))
				|| DataTableOrder.isRealOrder(aOrder);
	}

	/**
	 * The columns a condition or an order refers to, by name.
	 */
	private static Collection<String> neededColumns(@Nullable ICondition aCondition,
			@Nullable DataTableOrder aOrder) {
		final Set<String> res = new HashSet<>();
		if (aCondition != null) {
			res.addAll(aCondition.getColumns());
		}
		if (aOrder != null && DataTableOrder.isRealOrder(aOrder)) {
			aOrder.getOrdersAsStream().forEach(o -> res.add(o.getColumn()));
		}
		return res;
	}

	private void swap(Reloaded aLoaded) {
		if (closed) {
			// A pane that was closed mid-reload must not receive the table, but the library this
			// reload opened still has to be released.
			releaseLater(aLoaded.library());
			return;
		}
		try {
			target.swap(aLoaded.table(), aLoaded.member(), aLoaded.findings());
		} catch (IOException | RuntimeException aEx) {
			// The panes did not take the reload over - dropping it keeps tab and shown table from
			// disagreeing about which library they use.
			releaseLater(aLoaded.library());
			LOGGER.log(System.Logger.Level.WARNING, "Reload failed: " + aEx.getMessage(), aEx);
			target.status("Reload failed: " + aEx.getMessage());
			return;
		}
		// The previous owned library is released only after the swap has succeeded, so the shown
		// table never points at a released library.
		final IDataTableLibraryRef previous = ownedLibrary.getAndSet(aLoaded.library());
		releaseLater(previous);
		gone = false;
		target.showBanner(null, false);
		target.status(aLoaded.droppedNote() != null
				? aLoaded.droppedNote()
				: "Reloaded " + aLoaded.member().getName() + ".");
		// Linked entries that could not be loaded are reported to the operator.
		if (!aLoaded.problems().isEmpty()) {
			target.showProblems(aLoaded.library().getName(), aLoaded.problems());
		}
	}

	private record Reloaded(IDataTableLibraryRef library, ILibraryMemberRef member,
			IDataTableRef table, MemberFindingReport findings, List<String> problems,
			@Nullable String droppedNote) {
	}

	/**
	 * The member is not in its library any more.
	 */
	private static final class MemberGone extends IOException {

		private static final long serialVersionUID = 1L;

		MemberGone(String aMessage) {
			super(aMessage);
		}
	}

	/**
	 * Stops applying outcomes and releases a reloaded library.
	 */
	void close() {
		closed = true;
		// This clears the owned library atomically, so a concurrent swap cannot release the same
		// reference twice.
		releaseLater(ownedLibrary.getAndSet(null));
	}

	private void releaseLater(@Nullable IDataTableLibraryRef aLibrary) {
		if (aLibrary == null) {
			return;
		}
		// Releasing touches files, so it runs on the background executor and never on the EDT.
		background.execute(() -> {
			try {
				aLibrary.getManager().releaseLibraryRef(aLibrary);
			} catch (IOException | RuntimeException aEx) {
				LOGGER.log(System.Logger.Level.WARNING,
						"Could not release " + aLibrary.getName() + ": " + aEx.getMessage(), aEx);
			}
		});
	}

}
