package net.ralsania.datatable.compare;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Settings of a table comparison: the key columns that match rows (none: rows match by position)
 * and the tolerance within which two numbers count as equal.
 */
@Getter
@Builder
public final class CompareConfig {

    /** Key columns; null or empty matches rows by position. */
    private final String @Nullable [] keyColumns;

    /** Largest absolute difference of two equal numbers; 0 compares exactly. */
    private final double numericTolerance;

    /** Whether an empty string counts as a missing value. */
    private final boolean blankEqualsMissing;

    public static class CompareConfigBuilder {

        /**
         * @param aTolerance the tolerance; null for the default (exact) compare.
         * @throws IllegalArgumentException if the tolerance is negative or not a number.
         */
        public CompareConfigBuilder numericTolerance(@Nullable Double aTolerance) {
            // Written as a negated range so that NaN fails too, as do infinity and negatives.
            if (aTolerance != null && !(aTolerance >= 0 && aTolerance < Double.POSITIVE_INFINITY)) {
                throw new IllegalArgumentException("Numeric tolerance must be 0 or positive: " + aTolerance);
            }
            // Null means an exact compare; a builder never given a tolerance also leaves 0.
            this.numericTolerance = aTolerance == null ? 0 : aTolerance;
            return this;
        }
    }
}
