package net.ralsania.dataviewer.ai;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * AI data-access policy.
 *
 * <ul>
 *   <li>{@link #ALL} — metadata, statistics and row values are allowed.</li>
 *   <li>{@link #STATISTICS} — metadata and statistics are allowed; row values
 *       are not.</li>
 *   <li>{@link #NONE} — only metadata is allowed.</li>
 * </ul>
 *
 * @see DataClass
 */
public enum DataAccessLevel {

    ALL("All data"),
    STATISTICS("Statistics only"),
    NONE("Metadata only");

    private final String label;

    DataAccessLevel(String aLabel) {
        label = aLabel;
    }

    public String label() {
        return label;
    }

    /**
     * Whether the level permits tools of the given data class. A future
     * {@link DataClass} value must be wired in explicitly; the {@code switch}
     * exhaustiveness check makes the compiler enforce that.
     */
    public boolean allows(DataClass aClass) {
        // Unlike the level-by-level checks above, the rule here is decided per data class.
        return switch (aClass) {
            case META -> true;
            case STATS -> this != NONE;
            case VALUES -> this == ALL;
        };
    }

    /**
     * Parses a stored value, falling back to {@link #ALL} when the input is
     * {@code null} or blank and to {@link #NONE} when it is unrecognised.
     * Callers that know the setting is locked must use
     * {@link #parse(String, boolean)} so the missing-value default flips to
     * {@link #NONE}.
     */
    public static DataAccessLevel parse(@Nullable String aRaw) {
        return parse(aRaw, /* aLocked */ false);
    }

    /**
     * Parses a stored value with a locked-state hint. An unrecognised value
     * yields {@link #NONE}. When the input is {@code null}/blank:
     *   - {@code aLocked = true} → {@link #NONE}: with no override path for
     *     the user, access is denied rather than silently granted.
     *   - {@code aLocked = false} → {@link #ALL}.
     */
    public static DataAccessLevel parse(@Nullable String aRaw, boolean aLocked) {
        if (aRaw == null || aRaw.isBlank()) {
            // Blank and null are treated the same; surrounding whitespace is otherwise trimmed
            // below.
            return aLocked ? NONE : ALL;
        }
        try {
            // Matching ignores case and uses the root locale, so "all" parses the same on every
            // system locale.
            return DataAccessLevel.valueOf(aRaw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown value maps to NONE regardless of the locked flag.
            return NONE;
        }
    }
}
