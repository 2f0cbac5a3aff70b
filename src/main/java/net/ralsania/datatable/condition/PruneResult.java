package net.ralsania.datatable.condition;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Outcome of {@link ConditionPruner#prune(ICondition)}.
 *
 * @param kept    what is left of the condition, {@code null} if nothing
 * @param dropped the parts left out
 */
public record PruneResult(@Nullable ICondition kept, List<Dropped> dropped) {
	/** Nothing kept, nothing dropped. */
	public static final PruneResult EMPTY = new PruneResult(null, List.of());

	/** Whether the whole condition was kept. */
	public boolean complete() {
		// This is true for EMPTY as well, so a complete result can still have kept == null.
		return dropped.isEmpty();
	}

	/** Why a part was left out. */
	public enum Reason {
		/** The part reads columns the table does not have. */
		MISSING_COLUMN,
		/** The part's values do not compare with the column type of the table. */
		TYPE_MISMATCH,
		/** The part selects rows by index, which belong to another table. */
		ROW_SELECTION,
		/** A NOT group lost a part, so the group is left out as a whole. */
		GROUP
	}

	/**
	 * A part left out.
	 *
	 * @param part     the part as it was
	 * @param reason   why
	 * @param columns  the columns concerned
	 * @param partial  whether only {@code elements} of the part were left out, the rest being kept
	 * @param elements the elements left out of a partial part (e.g. values of an IN list)
	 */
	public record Dropped(ICondition part, Reason reason, List<String> columns, boolean partial, List<?> elements) {
	}
}
