package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionPruner;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.condition.PruneResult;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.dataviewer.ui.tableview.PruneReport;

import org.jspecify.annotations.Nullable;

/**
 * Editable backing of the "Store Table Settings" dialog: the scope, the parts to
 * store, the ask-before-applying flag and the matching {@link StoredTableEntry}
 * built from that state.
 *
 * Swing-free: the dialog view ({@link StoreTableSettingsPanel}) renders and
 * commits through it.
 *
 * A store request is captured as a {@link ViewState} snapshot of the viewer's
 * state; the filter is pruned for storage and the dropped conditions are
 * reported, never stored.
 */
public final class StoreTableSettingsModel {

	/** Shown when the library level is unavailable. */
	public static final String MSG_NO_LIBRARY = "This table was not opened from a library.";
	/** Shown when no table URI is known. */
	public static final String MSG_NO_TABLE_URI = "This table has no URI to store settings for.";
	/** Shown when the connection has not delivered its manager id. */
	public static final String MSG_NO_MANAGER_ID =
			"The connection has not reported its identity (yet); close the dialog and try again in a moment.";

	/**
	 * Snapshot of the viewer's state at the time the dialog is requested.
	 */
	public record ViewState(
			String managerId,
			@Nullable String tableUri,
			@Nullable String libraryUri,
			@Nullable String libraryName,
			@Nullable ICondition filter,
			@Nullable DataTableOrder order,
			StoredTableEntry.@Nullable StoredColumns columns,
			DataTableMeta meta) {
	}

	private final ViewState state;
	private final @Nullable ICondition storableFilter;
	private final PruneResult filterPruning;

	private StoredTableEntry.Level level = StoredTableEntry.Level.DATASET;
	private boolean storeFilter;
	private boolean storeOrder;
	private boolean storeColumns;
	private boolean askBeforeApplying;

	/**
	 * The constructor prunes the filter once, so storableFilter and filterPruning stay fixed for
	 * the dialog's lifetime; a null or always-true filter skips pruning and reports nothing left
	 * out.
	 */
	public StoreTableSettingsModel(ViewState aState) {
		state = aState;
		ICondition f = aState.filter();
		if (f != null && !ConditionTrue.TRUE.equals(f)) {
			filterPruning = ConditionPruner.forTable(aState.meta()).prune(f);
			storableFilter = filterPruning.kept();
		} else {
			storableFilter = null;
			filterPruning = PruneResult.EMPTY;
		}
		// Each part starts checked exactly when there is something to store for it; the getters
		// still mask these flags with isPartAvailable, so a later level change cannot store a part
		// that level refuses.
		storeFilter = storableFilter != null;
		storeOrder = aState.order() != null && aState.order().getOrderCount() > 0;
		storeColumns = aState.columns() != null;
		// Default scope: narrowest available level.
		if (!isLevelAvailable(StoredTableEntry.Level.DATASET)) {
			level = isLevelAvailable(StoredTableEntry.Level.LIBRARY)
					? StoredTableEntry.Level.LIBRARY
					: StoredTableEntry.Level.GLOBAL;
		}
	}

	/** Whether the level can be stored to (needs the respective identity/URI). */
	public boolean isLevelAvailable(StoredTableEntry.Level aLevel) {
		return levelDisabledReason(aLevel) == null;
	}

	/** Why the level is unavailable, or null when it is available. */
	public @Nullable String levelDisabledReason(StoredTableEntry.Level aLevel) {
		return switch (aLevel) {
			// An empty manager id blocks both DATASET and LIBRARY, because their keys are only
			// meaningful together with the connection identity.
			case DATASET -> state.tableUri() == null ? MSG_NO_TABLE_URI
					: state.managerId().isEmpty() ? MSG_NO_MANAGER_ID : null;
			case LIBRARY -> state.libraryUri() == null ? MSG_NO_LIBRARY
					: state.managerId().isEmpty() ? MSG_NO_MANAGER_ID : null;
			case GLOBAL -> null;
		};
	}

	public StoredTableEntry.Level getLevel() {
		return level;
	}

	public void setLevel(StoredTableEntry.Level aLevel) {
		// The exception message is the same text the dialog shows as a tooltip for the disabled
		// level.
		if (!isLevelAvailable(aLevel)) {
			throw new IllegalArgumentException(levelDisabledReason(aLevel));
		}
		level = aLevel;
	}

	/** The filter can be stored at every level; sort order and columns at the data set level only. */
	public boolean isPartAvailable(ApplyPlan.Part aPart) {
		return switch (aPart) {
			case FILTER -> storableFilter != null;
			// Sort order and columns are limited to DATASET; at LIBRARY or GLOBAL these parts
			// become unavailable and are left out of the entry even if their flags are set.
			case SORT -> level == StoredTableEntry.Level.DATASET
					&& state.order() != null && state.order().getOrderCount() > 0;
			case COLUMNS -> level == StoredTableEntry.Level.DATASET && state.columns() != null;
		};
	}

	public boolean isStoreFilter() {
		// The stored flag is kept as the user set it and is combined with availability on every
		// read, so switching back to DATASET brings back the earlier choice.
		return storeFilter && isPartAvailable(ApplyPlan.Part.FILTER);
	}

	public void setStoreFilter(boolean aStore) {
		storeFilter = aStore;
	}

	public boolean isStoreOrder() {
		return storeOrder && isPartAvailable(ApplyPlan.Part.SORT);
	}

	public void setStoreOrder(boolean aStore) {
		storeOrder = aStore;
	}

	public boolean isStoreColumns() {
		return storeColumns && isPartAvailable(ApplyPlan.Part.COLUMNS);
	}

	public void setStoreColumns(boolean aStore) {
		storeColumns = aStore;
	}

	public boolean isAskBeforeApplying() {
		return askBeforeApplying;
	}

	public void setAskBeforeApplying(boolean aAsk) {
		askBeforeApplying = aAsk;
	}

	/**
	 * The conditions of the current filter that will not be stored, as report
	 * lines. Empty when the whole filter is stored.
	 */
	public List<String> leftOut() {
		List<String> out = new ArrayList<>();
		for (PruneResult.Dropped d : filterPruning.dropped()) {
			// ROW_SELECTION drops get their own wording; every other reason uses the shared
			// PruneReport phrasing.
			if (d.reason() == PruneResult.Reason.ROW_SELECTION) {
				// The row selection is left out deliberately - phrase it accordingly.
				out.add("the row selection (" + d.part() + ") is not stored");
			} else {
				out.add(PruneReport.line(d));
			}
		}
		return out;
	}

	/** True when at least one part is selected for storing. */
	public boolean hasParts() {
		return isStoreFilter() || isStoreOrder() || isStoreColumns();
	}

	/** The library key: the cached normalised key if present, else a fresh normalisation. */
	private String libraryKey() {
		// The cached key is used when present, so the stored key matches the one the marker index
		// compares against; on a miss the key is normalised synchronously here.
		String cached = StoredSettingsMarkers.get().cachedKey(state.managerId(), state.libraryUri());
		return cached != null ? cached : LibraryKeys.normalise(state.managerId(), String.valueOf(state.libraryUri()));
	}

	/** The entry key at the current level. */
	public String key() {
		return switch (level) {
			// At this point the level is DATASET, which was only allowed with a non-null tableUri,
			// so String.valueOf cannot yield "null" here.
			case DATASET -> String.valueOf(state.tableUri());
			case LIBRARY -> libraryKey();
			// GLOBAL uses an empty key together with the empty manager id set in toEntry, which
			// matches the resolver's find(GLOBAL, "", "").
			case GLOBAL -> "";
		};
	}

	/**
	 * Builds the {@link StoredTableEntry} reflecting the current dialog state;
	 * the manager id is emptied at GLOBAL scope.
	 */
	public StoredTableEntry toEntry(long aNow) {
		// The filter, order and columns are stored only when both the user's flag and the part's
		// availability at the current level allow it.
		return StoredTableEntry.builder()
				.level(level)
				.managerId(level == StoredTableEntry.Level.GLOBAL ? "" : state.managerId())
				.key(key())
				.filter(isStoreFilter() ? storableFilter : null)
				.order(isStoreOrder() ? state.order() : null)
				.columns(isStoreColumns() ? state.columns() : null)
				.askBeforeApplying(askBeforeApplying)
				.updatedEpochMs(aNow)
				.build();
	}

	/** Human-readable scope label. */
	public String levelName() {
		return switch (level) {
			case DATASET -> "data set";
			// The library name is used when it is known; otherwise the URI is shown.
			case LIBRARY -> "library " + (state.libraryName() != null ? state.libraryName() : state.libraryUri());
			case GLOBAL -> "global";
		};
	}

}
