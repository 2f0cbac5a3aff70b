package net.ralsania.datatable.manager.local.core;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A value format of a catalog: entries map a value, or a numeric range START..END, to a label;
 * {@code meta} holds what the source tells of the format (e.g. a Define-XML CodeList's label).
 */
record LocalFormat(LocalFormatCatalog catalog, String name, List<Entry> entries, Map<String, String> meta)
        implements IFormatRef {
    /**
     * Takes the name before any width and decimals: "$SEXF." gives "$SEXF", "AGEGR3." gives
     * "AGEGR" and "DATE9." gives "DATE". A name must start with a letter or "_", so "8.2" does not
     * match.
     */
    private static final Pattern NAME = Pattern.compile("(\\$?[A-Za-z_]\\w*?)\\d*\\.\\d*");

    /** One mapping; {@code end} equals {@code start} for a single value. */
    record Entry(String start, String end, String label) {
        boolean isRange() {
            return !start.equals(end);
        }
    }

    /** The format name a display format such as {@code $SEXF.} or {@code AGEGR3.} names, upper case. */
    static String formatName(String aDisplayFormat) {
        Matcher m = NAME.matcher(aDisplayFormat.strip());
        // Input that does not match, such as a name with no dot, is used whole after stripping and
        // upper-casing.
        return (m.matches() ? m.group(1) : aDisplayFormat.strip()).toUpperCase(Locale.ROOT);
    }

    /** The label of {@code aValue}, {@code null} when no entry maps it. */
    @Nullable String label(IDataValue aValue) {
        if (aValue.isMissingOrInvalid()) {
            return null;
        }
        // Exact text is tried first, so a single-value entry wins over a range that also holds the
        // value. Among entries with the same start, the first one wins.
        String s = aValue.getValueAsString().strip();
        for (Entry e : entries) {
            if (e.start().equals(s)) {
                return e.label();
            }
        }
        // The numeric pass only looks at ranges. A value with no numeric reading (NaN) matches
        // none of them.
        double d = aValue.getValueAsDouble();
        for (Entry e : entries) {
            // Both bounds are inclusive: with range 18..65, both 18 and 65 get that range's label.
            if (e.isRange() && !Double.isNaN(d) && bound(e.start(), true) <= d && d <= bound(e.end(), false)) {
                return e.label();
            }
        }
        return null;
    }

    /**
     * LOW and HIGH, in any case, leave that side of the range open. A bound that is not a number
     * gives NaN, so every comparison is false and the range never matches.
     */
    private static double bound(String aBound, boolean aLow) {
        if (aBound.equalsIgnoreCase(aLow ? "LOW" : "HIGH")) {
            return aLow ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        try {
            return Double.parseDouble(aBound);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    @Override
    public IDataTableManager getManager() {
        return catalog.getManager();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable String getLabel() {
        return meta.get("label");
    }

    @Override
    public long getMappingsCount() {
        return entries.size();
    }

    @Override
    public boolean isCategorical() {
        return entries.stream().noneMatch(Entry::isRange);
    }

    @Override
    public boolean isRealMapping() {
        // True when at least one label differs from its start. A format whose labels only repeat
        // its values maps nothing.
        return entries.stream().anyMatch(e -> !e.label().equals(e.start()));
    }

    @Override
    public @Nullable String getMetaData(String aKey) {
        return meta.get(aKey);
    }

    @Override
    public Collection<String> getMetaDataKeys() {
        return meta.keySet();
    }

    @Override
    public String toString() {
        return name;
    }
}
