package net.ralsania.dataviewer.ui.tableview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.UIManager;

import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * The presentation properties a copy carries into the clipboard: which font
 * family and size the copied cells are set in, and—for an {@linkplain
 * #asShown() as-shown} copy—which colors they carry.
 *
 * <p>These values are read once from the UI at copy time and then serialized
 * by the formatters.
 *
 * @param family        the font family name to declare in the markup
 * @param sizePx        the font size in CSS pixels
 * @param text          the cell text color, or {@code null} for a default-style
 *                      (automatic) copy that declares no colors
 * @param background    the table background color, or {@code null}
 * @param alternate     the zebra-stripe row color, or {@code null}
 * @param grid          the cell-border/grid color, never {@code null}
 * @param accent        the accent color, never {@code null}
 * @param headerText    the header text color, or {@code null}
 * @param headerBackground the header background color, or {@code null}
 */
record CopyStyle(String family,
                 float sizePx,
                 @Nullable Color text,
                 @Nullable Color background,
                 @Nullable Color alternate,
                 Color grid,
                 Color accent,
                 @Nullable Color headerText,
                 @Nullable Color headerBackground) {

    /** The neutral accent used by an automatic copy (a blue). */
    static final Color AUTO_ACCENT = new Color(52, 120, 246);

    /** The neutral grid/border color used by an automatic copy (a mid gray). */
    static final Color AUTO_GRID = new Color(140, 140, 140);

    /**
     * Fallback size when no table font resolves; the same number is written as 13 CSS pixels and,
     * via rtfHalfPoints, as 20 half-points.
     */
    private static final float DEFAULT_SIZE_PX = 13f;

    /**
     * Builds the style for an <em>automatic</em> copy: no colors (the paste
     * target supplies its own), the table's font family/size, and fixed neutral
     * border/accent colors.
     *
     * @param font the resolved table font, or {@code null} for a fixed fallback
     * @return the style
     */
    static CopyStyle automatic(final @Nullable Font font) {
        // A null background is what marks this style as automatic, so every color except grid and
        // accent must stay null here.
        return new CopyStyle(family(font), size(font), null, null, null, AUTO_GRID, AUTO_ACCENT, null, null);
    }

    /**
     * Builds the style for the given copy mode, reading the UI colors only when
     * <em>as-shown</em> is requested.
     *
     * @param view    the table view, used to resolve the font family/size, the
     *                cell-border color and (for the as-shown copy) the theme
     *                colors
     * @param asShown the mode
     * @return the style
     */
    static CopyStyle of(final Component view, final boolean asShown) {
        // The look-and-feel table font wins over the component font, so a copy matches the theme
        // even when the view's own font differs.
        Font font = UIManager.getFont("Table.font");

        if (font == null) {
            font = view.getFont();
        }

        if (!asShown) {
            return automatic(font);
        }

        // The background must stay non-null on this path because asShown() reads it to tell the
        // two modes apart.
        final Color bg = color("Table.background", Color.WHITE);
        Color alt = UIManager.getColor("Table.alternateRowColor");

        if (alt == null) {
            // Without a theme stripe color, one is derived from the background so zebra rows still
            // show in the copy.
            alt = UIHelper.getAlternatingColor(bg);
        }

        // A real JTable reports the grid color it actually paints; any other component falls back
        // to the theme key, then gray.
        final Color grid = view instanceof final JTable t ? t.getGridColor() : color("Table.gridColor", Color.GRAY);
        // The component foreground is preferred over the theme so a per-view color override
        // carries into the copy.
        final Color text = view.getForeground() != null ? view.getForeground() : color("Table.foreground", Color.BLACK);

        return new CopyStyle(family(font),
                             size(font),
                             text,
                             bg,
                             alt,
                             grid,
                             UIHelper.getLabelTextColor(),
                             color("TableHeader.foreground", text),
                             color("TableHeader.background", bg));
    }

    private static Color color(final String key, final Color fallback) {
        final Color c = UIManager.getColor(key);

        return c != null ? c : fallback;
    }

    private static String family(final @Nullable Font font) {
        // Locale.ROOT keeps the family name independent of the user's locale, which logical() then
        // matches on.
        return font != null ? font.getFamily(Locale.ROOT) : "SansSerif";
    }

    private static float size(final @Nullable Font font) {
        return font != null ? font.getSize2D() : DEFAULT_SIZE_PX;
    }

    /** Whether this style carries colors (an as-shown copy). */
    boolean asShown() {
        // Only of() with asShown=true sets a background, so this flag and the presence of colors
        // always agree.
        return background != null;
    }

    /** The CSS {@code font-family} value: a generic family verbatim, or the real family, quoted, with a generic fallback. */
    String cssFamily() {
        return switch (logical()) {
            case SANS -> "sans-serif";
            case SERIF -> "serif";
            case MONO -> "monospace";
            // Single quotes are stripped so the name cannot close the quoted CSS string early;
            // sans-serif catches a family the target lacks.
            case NONE -> "'" + family.replace("'", "") + "',sans-serif";
        };
    }

    /** The RTF font declaration: a generic family by class, or the real family declared as {@code \fnil}. */
    String rtfFont() {
        return switch (logical()) {
            case SANS -> "\\fswiss Arial";
            case SERIF -> "\\froman Times New Roman";
            case MONO -> "\\fmodern Courier New";
            case NONE -> {
                final StringBuilder sb = new StringBuilder("\\fnil ");
                // Semicolons are removed because a semicolon ends an entry in the RTF font table.
                TableCopy.appendRtf(sb, family.replace(";", ""));
                yield sb.toString();
            }
        };
    }

    /** The RTF font size in half-points (1.5× the CSS pixel size at 96 DPI), at least 2. */
    int rtfHalfPoints() {
        // For example 13 px gives 19.5, which rounds to 20 half-points (10 pt); the floor of 2
        // keeps tiny or zero sizes valid.
        return Math.max(2, Math.round(sizePx * 1.5f));
    }

    /** The font size as a CSS pixel number without unit, written as a whole number when it is integral. */
    String cssSizePx() {
        final float s = sizePx;
        // Integral sizes print without a fraction, so 13.0 becomes "13" and 12.5 stays "12.5".
        final int whole = Math.round(s);

        // The tolerance absorbs float noise such as 12.99999 so it still prints as "13".
        return Math.abs(s - whole) < 0.0001f ? Integer.toString(whole) : Float.toString(s);
    }

    private enum Logical {
        /** A family mapping to the standard sans-serif (Dialog, SansSerif). */
        SANS,
        /** A family mapping to the standard serif. */
        SERIF,
        /** A family mapping to the standard monospace (Monospaced, DialogInput). */
        MONO,
        /** A real font family with no generic mapping. */
        NONE
    }

    /** Resolves the font family to a logical class by name, case-insensitively. */
    private Logical logical() {
        // Java logical names and CSS generic names both map to a class, so either form yields a
        // generic declaration.
        return switch (family.toLowerCase(Locale.ROOT)) {
            case "dialog", "sansserif", "sans-serif" -> Logical.SANS;
            case "serif" -> Logical.SERIF;
            case "monospaced", "dialoginput", "monospace" -> Logical.MONO;
            default -> Logical.NONE;
        };
    }

    /** The CSS hex color ({@code #RRGGBB}). */
    static String hex(final Color c) {
        // Locale.ROOT keeps the hex digits and letters ASCII under any default locale; alpha is
        // dropped.
        return String.format(Locale.ROOT, "#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** An RTF color table entry ({@code \red\green\blue;}). */
    static String rtf(final Color c) {
        return "\\red" + c.getRed() + "\\green" + c.getGreen() + "\\blue" + c.getBlue() + ";";
    }
}
