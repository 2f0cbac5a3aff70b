package net.ralsania.datatable.compare;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether two cells of a comparison are equal under a {@link CompareConfig}: two blanks
 * are equal, a blank never equals a value, numbers are equal within the numeric tolerance, and
 * all else compares exactly.
 */
public final class CellEquality {

    private static final DataValueSupport VALUE_SUPPORT = new DataValueSupport();

    private final double tolerance;
    private final boolean blankEqualsMissing;

    public CellEquality(CompareConfig aConfig) {
        tolerance = aConfig.getNumericTolerance();
        blankEqualsMissing = aConfig.isBlankEqualsMissing();
    }

    public boolean equal(@Nullable IDataValue aA, @Nullable IDataValue aB) {
        // Compares native values, so two display texts of the same value count as equal.
        IDataValue a = unwrap(aA);
        IDataValue b = unwrap(aB);
        boolean blankA = isBlank(a);
        boolean blankB = isBlank(b);
        // Two blanks are equal; a blank never equals a value.
        if (blankA || blankB) {
            return blankA && blankB;
        }
        Number n1 = a.getValueAsNumber();
        Number n2 = b.getValueAsNumber();
        // With tolerance 0.01, 1.004 and 1.0 are equal but 1.02 and 1.0 are not; a difference
        // exactly at the bound counts as equal. Values compare as doubles.
        if (tolerance > 0 && n1 != null && n2 != null) {
            return Math.abs(n1.doubleValue() - n2.doubleValue()) <= tolerance;
        }
        // Also used when only one side is numeric.
        return VALUE_SUPPORT.compare(a, b) == 0;
    }

    private boolean isBlank(@Nullable IDataValue aValue) {
        if (blankEqualsMissing) {
            return DataValueSupport.isEmptyOrMissing(aValue);
        }
        // Without the setting an empty string is a value; only null, missing and invalid count as
        // blank.
        return aValue == null || aValue.isMissingOrInvalid();
    }

    private static @Nullable IDataValue unwrap(@Nullable IDataValue aValue) {
        return aValue instanceof DataValueFormatted f ? f.getNativeValue() : aValue;
    }
}
