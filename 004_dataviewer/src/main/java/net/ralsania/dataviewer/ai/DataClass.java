package net.ralsania.dataviewer.ai;

/**
 * Categories of data a tool can expose, gated by {@link DataAccessLevel}.
 *
 * <ul>
 *   <li>{@link #META} — metadata. Allowed at every level.</li>
 *   <li>{@link #STATS} — aggregated statistics. Denied only by
 *       {@link DataAccessLevel#NONE}.</li>
 *   <li>{@link #VALUES} — row-level data. Allowed only by
 *       {@link DataAccessLevel#ALL}.</li>
 * </ul>
 *
 * @see DataAccessLevel
 */
public enum DataClass {
    /**
     * The order of constants is not used by DataAccessLevel.allows, which switches on each value
     * by name.
     */
    META,
    STATS,
    VALUES
}
