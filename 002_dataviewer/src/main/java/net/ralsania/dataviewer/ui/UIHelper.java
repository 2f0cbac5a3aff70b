package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.TRACE;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.widgets.ChainedResourceBundle;

import org.jspecify.annotations.Nullable;

/**
 * UI related helper methods.
 */
public final class UIHelper {

    /**
     * Prevents instantiation.
     */
    private UIHelper() {
        super();
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * System logger for this class.
     */
    private static final System.Logger LOGGER = System.getLogger(UIHelper.class.getName());

    /**
     * Look and Feel property name for the default label font.
     */
    private static final String LABEL_FONT = "Label.font";

    /**
     * Lock object for lazy loaded instance fields.
     */
    private static final Object LAZY_INIT_LOCK = new Object();

    /**
     * Potential user defined UI text resource bundle.
     */
    @Nullable
    private static ResourceBundle uiResBndl;

    /**
     * Unicode UI symbol font.
     */
    @Nullable
    private static Font symbolFont;

    /**
     * Retrieves the UI resource bundle based on a potential application
     * directory main.properties file.
     *
     * @return UI text {@link ResourceBundle}
     */
    public static ResourceBundle getUIResourceBundle() {
        // Both lazy fields share this one lock, so the bundle and the symbol font are each built
        // at most once, even under concurrent first calls.
        synchronized (LAZY_INIT_LOCK) {
            if (uiResBndl == null) {
                String rbname = UIHelper.class.getPackage().getName() + ".main";
                // The packaged bundle is loaded first and becomes the parent, so keys missing from
                // the file in the application directory still resolve.
                uiResBndl = ResourceBundle.getBundle(rbname);
                File mrf = new File(ViewerMain.getApplicationDirectory(), "main.properties");
                if (mrf.isFile()) {
                    try (FileInputStream fis = new FileInputStream(mrf)) {
                        ChainedResourceBundle prb = new ChainedResourceBundle(fis);
                        // Chaining to the packaged bundle means main.properties only needs the
                        // keys it overrides.
                        prb.setParent(uiResBndl);
                        uiResBndl = prb;
                    } catch (Exception ex) {
                        // A main.properties that fails to load is logged at TRACE only, and the
                        // packaged bundle stays in use.
                        LOGGER.log(TRACE, ex.getMessage(), ex);
                    }
                }
            }
            return uiResBndl;
        }
    }

    /**
     * Retrieves the UI string that is stored with the given key in the
     * potentially customised UI {@link ResourceBundle}
     *
     * @param aKey UI text key
     * @return UI text, {@code null} if the key is unknown, or the value is null
     * @see #getUIResourceBundle()
     */
    @Nullable
    public static String getUIString(String aKey) {
        try {
            // ResourceBundle.getString throws MissingResourceException for an unknown key; that
            // exception becomes the documented null result.
            return getUIResourceBundle().getString(aKey);
        } catch (Exception ex) {
            LOGGER.log(TRACE, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Retrieves the UI string that is stored with the given key in the
     * potentially customised UI {@link ResourceBundle}
     *
     * @param aKey UI text key
     * @return UI text as optional, optional empty if the key is unknown, or the
     *         value is null
     * @see #getUIResourceBundle()
     * @see #getUIString(String)
     */
    public static Optional<String> getOptUIString(String aKey) {
        try {
            // The lookup is repeated here instead of wrapping getUIString, so the TRACE logging
            // and the empty result stay in this method.
            return Optional.ofNullable(getUIResourceBundle().getString(aKey));
        } catch (Exception ex) {
            LOGGER.log(TRACE, ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * Retrieves the UI string that is stored with the concatenation of the
     * given base keys in a {@code String} array in the potentially customised
     * UI {@link ResourceBundle}
     *
     * @param aBaseKey   base key part of finally used value
     * @param aItemKey   item key part of finally used value
     * @param aSubKey    sub item key part of finally used value
     * @return UI text, {@code null} if the key is unknown, or the value is null
     * @see #getUIResourceBundle()
     */
    @Nullable
    public static String getUIString(String aBaseKey, String aItemKey, String aSubKey) {
        // The parts are joined with dots, so "menu", "file", "label" looks up the key
        // "menu.file.label".
        String key = aBaseKey + "." + aItemKey + "." + aSubKey;
        return getUIString(key);
    }

    /**
     * Retrieves the UI string that is stored with the concatenation of the
     * given base keys in a {@code String} array in the potentially customised
     * UI {@link ResourceBundle}
     *
     * @param aBaseKey   base key part of finally used value
     * @param aItemKey   item key part of finally used value
     * @param aSubKey    sub item key part of finally used value
     * @return UI text as optional, optional empty if the key is unknown, or the
     *         value is null
     * @see #getUIResourceBundle()
     */
    public static Optional<String> getOptUIString(String aBaseKey, String aItemKey, String aSubKey) {
        String key = aBaseKey + "." + aItemKey + "." + aSubKey;
        return Optional.ofNullable(getUIString(key));
    }

    /**
     * Retrieves the integer that is stored with the concatenation of the given
     * base keys in a {@code String} array in the potentially customised UI
     * {@link ResourceBundle}
     *
     * @param aBaseKey   base key part of finally used value
     * @param aItemKey   item key part of finally used value
     * @param aSubKey    sub item key part of finally used value
     * @return UI integer, {@code null} if the key is unknown, the value is null,
     *         or the value is not an integer at all
     * @see #getUIResourceBundle()
     */
    @Nullable
    public static Integer getUIInteger(String aBaseKey, String aItemKey, String aSubKey) {
        String key = aBaseKey + "." + aItemKey + "." + aSubKey;
        String value = getUIString(key);
        // Empty and missing values both give null, so Integer.valueOf is never given an empty
        // string.
        if (CDT.isEmptyOrNull(value)) {
            return null;
        }
        String nonNullValue = Objects.requireNonNull(value);
        try {
            // Text with spaces around it or with a decimal point fails here and returns null with
            // a WARNING.
            return Integer.valueOf(nonNullValue);
        } catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Retrieves the UI string that is stored with the concatenation of the
     * given base keys in a {@code String} array in the potentially customised
     * UI {@link ResourceBundle}
     *
     * @param aBaseKey   base key part of finally used value
     * @param aItemKey   item key part of finally used value
     * @param aSubKey    sub item key part of finally used value
     * @return UI integer as optional, optional empty if the key is unknown, the
     *         value is null, or the value is not an integer at all
     * @see #getUIResourceBundle()
     * @see #getUIInteger(String, String, String)
     */
    public static Optional<Integer> getOptUIInteger(String aBaseKey, String aItemKey, String aSubKey) {
        String key = aBaseKey + "." + aItemKey + "." + aSubKey;
        String value = getUIString(key);
        if (CDT.isEmptyOrNull(value)) {
            return Optional.empty();
        }
        String nonNullValue = Objects.requireNonNull(value);
        try {
            // Only this Optional variant maps a single non-digit to its character code, so "A"
            // gives 65 here while getUIInteger("...") returns null for it.
            if (nonNullValue.length() == 1
                && (nonNullValue.charAt(0) < '0' || nonNullValue.charAt(0) > '9')) {
                // a single non-digit character is taken as its character code
                return Optional.of(Integer.valueOf((int) nonNullValue.charAt(0)));
            }
            return Optional.of(Integer.valueOf(nonNullValue));
        } catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * Escape the relevant HTML special characters with their entities and more.
     *
     * @param text anything to convert
     * @param aUseNonBreakingSpace {@code true} if spaces should not be considered as natural
     *            break points
     * @return input with suited escape characters
     */
    public static String escapeHtml(String text, boolean aUseNonBreakingSpace) {
        // The ampersand has to be replaced first; done later, it would turn the entities made by
        // the other replacements into "&amp;lt;" and the like.
        String res = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
        if (aUseNonBreakingSpace) {
            res = res.replace(" ", "&nbsp;");
        }
        return res;
    }

    /**
     * Retrieves the alternating colour of the one given (or its best guess) to
     * make alternating components better distinguishable.
     *
     * @param aMainColor regular unselected component colour
     * @return shade or highlight of the one given for alternating component
     */
    public static Color getAlternatingColor(Color aMainColor) {
        int r = aMainColor.getRed();
        int g = aMainColor.getGreen();
        int b = aMainColor.getBlue();
        int alpha = aMainColor.getAlpha();
        double factor = 0.9;
        // An RGB sum above 380 counts as a light colour and is darkened by 10%, so (200, 200, 200)
        // becomes (180, 180, 180).
        if ((r + g + b) > 380) {
            return new Color(Math.max((int) (r * factor), 0), //
                Math.max((int) (g * factor), 0), //
                Math.max((int) (b * factor), 0), //
                alpha);
        } else {
            // With factor 0.9 this gives 1 / 0.1 = 10, truncated to an int.
            int i = (int) (1 / (1 - factor));
            if (r == 0 && g == 0 && b == 0) {
                // Black cannot be brightened by dividing, so it becomes (10, 10, 10) instead.
                return new Color(i, i, i, alpha);
            } else {
                // Channels between 1 and 9 are lifted to 10 first, because dividing such small
                // values by 0.9 barely changes them after truncation; channels at 0 stay at 0.
                if (r > 0 && r < i) {
                    r = i;
                }
                if (g > 0 && g < i) {
                    g = i;
                }
                if (b > 0 && b < i) {
                    b = i;
                }
                // Division brightens by about 11% and is capped at 255, so (100, 50, 0) becomes
                // (111, 55, 0).
                return new Color(Math.min((int) (r / factor), 255),
                    Math.min((int) (g / factor), 255),
                    Math.min((int) (b / factor), 255), alpha);
            }
        }
    }

    /**
     * Tech guess whether the current look and feel indicates a dark or a light
     * theme.
     *
     * @return dark theme indicator
     */
    public static boolean isDarkTheme() {
        Color bgc = UIManager.getColor("TextArea.background");
        // Integer division of the channel average puts a mid-grey of 127 on the dark side and 128
        // on the light side.
        return (bgc.getRed() + bgc.getGreen() + bgc.getBlue()) / 3 <= 127;
    }

    /**
     * Retrieves the colour that should be used for text in labels of the main
     * panel.
     * <p>
     * Blue is used for light themes, yellow for dark themes to keep the text
     * readable.
     *
     * @return label text colour
     * @see #isDarkTheme()
     */
    public static Color getLabelTextColor() {
        if (isDarkTheme()) {
            return Color.YELLOW;
        }
        return Color.BLUE;
    }

    /**
     * Obtains the suited icon size.
     *
     * @return icon size
     */
    public static int getIconHeight() {
        // This cast requires the look and feel to store Label.font as a FontUIResource; anything
        // else throws ClassCastException.
        float lblFontSize = ((FontUIResource) UIManager.get(LABEL_FONT)).getSize();
        int res;
        res = (int) (lblFontSize * 1.454f);
        // A 12 pt label font gives 12 * 1.454 = 17.4, truncated to 17 and kept within 8 to 32.
        return Math.clamp(res, 8, 32);
    }

    /**
     * Obtains the suited icon size for tool bar icons.
     *
     * @return tool bar icon size
     */
    public static int getToolBarIconHeight() {
        float lblFontSize = ((FontUIResource) UIManager.get(LABEL_FONT)).getSize();
        int res;
        res = (int) (lblFontSize * 2f);
        // A 12 pt label font gives 24, kept within 16 to 64.
        return Math.clamp(res, 16, 64);
    }

    /**
     * Automatically calculates the width of a {@code JTable} column's
     * preferred width.
     * <p>
     * The preferred width is calculated by the widest value rendered by the
     * table on the rows around the first currently visible row.
     *
     * @param aTable           table this method should be applied on
     * @param aColumnIndex     column index to be auto sized
     * @param aConsideredRows  row count to be considered to fetch the widest
     *            value from
     * @param aConsiderHeader  whether the header should be considered, too
     * @param aMinWidth        cover minimum width
     * @param aMaxWidth        cover maximum width
     * @see javax.swing.JTable#setAutoResizeMode(int)
     */
    public static void autoSizeTableColumn(JTable aTable, int aColumnIndex, int aConsideredRows,
        boolean aConsiderHeader, int aMinWidth, int aMaxWidth) {
        TableColumnModel columnModel = aTable.getColumnModel();
        // Get the column
        TableColumn column = columnModel.getColumn(aColumnIndex);
        int width = 0;
        Component headerComp;
        if (aConsiderHeader) {
            // Get the header renderer
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null) {
                headerRenderer = aTable.getTableHeader().getDefaultRenderer();
            }
            // Get the header component
            headerComp = headerRenderer.getTableCellRendererComponent(aTable,
                column.getHeaderValue(), false, false, 0, aColumnIndex);
            // Determine header width
            width = Math.max(width, headerComp.getPreferredSize().width);
        }
        // The renderer of row 0 is used for every row that is measured; this assumes one renderer
        // per column.
        TableCellRenderer cellRenderer = aTable.getCellRenderer(0, aColumnIndex);
        int y = aTable.getVisibleRect().y;
        // rowAtPoint returns -1 when no row is visible, which the max below raises to 0.
        int firstRow = aTable.rowAtPoint(new Point(0, y));
        // A quarter of the window is taken from above the first visible row: 40 rows starting at
        // visible row 100 measure rows 90 to 130.
        firstRow = Math.max(0, firstRow - (aConsideredRows / 4));
        int lastRow = firstRow + aConsideredRows;
        // With no rows, lastRow is -1, so the loop is skipped and only the header width and
        // padding count.
        lastRow = Math.min(lastRow, aTable.getRowCount() - 1);
        for (int row = firstRow; row <= lastRow; row++) {
            // Get the component for the cell
            Component comp = aTable.prepareRenderer(cellRenderer, row, aColumnIndex);
            // Determine cell width
            width = Math.max(width, comp.getPreferredSize().width);
        }
        // The padding is added before the bounds, so the result never exceeds aMaxWidth.
        width += 10; // provide some spacing
        // keep the width within the given bounds
        width = Math.max(aMinWidth, Math.min(aMaxWidth, width));
        // Set preferred width of column
        column.setPreferredWidth(width);
    }

    /**
     * Automatically calculates each {@code JTable} column's preferred width.
     * <p>
     * The preferred width of each column is calculated by the widest value
     * rendered by the table on the rows around the first currently visible
     * row.
     *
     * @param aTable           table this method should be applied on
     * @param aConsideredRows  row count to be considered to fetch the widest
     *            value from
     * @param aConsiderHeader  whether the header should be considered, too
     * @param aMinWidth        cover minimum width
     * @param aMaxWidth        cover maximum width
     * @see javax.swing.JTable#setAutoResizeMode(int)
     * @see #autoSizeTableColumn(JTable, int, int, boolean, int, int)
     */
    public static void autoSizeTableColumns(JTable aTable, int aConsideredRows,
        boolean aConsiderHeader, int aMinWidth, int aMaxWidth) {
        // Tables with no rows are still sized when the header counts, since the header alone gives
        // each column a width.
        if (aTable.getRowCount() <= 0 && !aConsiderHeader) {
            // don't even bother to calculate col widths on empty tables w/o header
            return;
        }
        int colCount = aTable.getColumnCount();
        for (int col = 0; col < colCount; col++) {
            autoSizeTableColumn(aTable, col, aConsideredRows, aConsiderHeader, aMinWidth, aMaxWidth);
        }
    }

    /**
     * Obtains a font that is able to display unicode symbols not covered by the
     * regular default text font.
     *
     * @return symbol font
     */
    public static Font getSymbolFont() {
        synchronized (LAZY_INIT_LOCK) {
            // The first font found is cached, including the label font fallback, so the font file
            // is never read again after that.
            if (symbolFont != null) {
                return symbolFont;
            }
            File symbolFontFile = new File(ViewerMain.getApplicationDirectory(), "fonts/NotoSansSymbols2-Regular.ttf");
            if (symbolFontFile.isFile()) {
                try (InputStream in = new FileInputStream(symbolFontFile)) {
                    // A font from Font.createFont has size 1, so it is derived to 16 pt before
                    // use.
                    symbolFont = Font.createFont(Font.TRUETYPE_FONT,
                        in).deriveFont(16f);
                    return symbolFont;
                } catch (Exception ex) {
                    LOGGER.log(WARNING, ex.getMessage(), ex);
                }
            } else {
                LOGGER.log(WARNING, "Symbol font file {0} not available!", symbolFontFile);
            }
            try {
                // Font.getFont reads a system property of that name; when the property is unset
                // the result is null and deriveFont throws, which is logged at DEBUG only.
                symbolFont = Font.getFont("Arial Unicode MS").deriveFont(12f);
            } catch (Exception ex) {
                LOGGER.log(DEBUG, ex.getMessage(), ex);
            }
            if (symbolFont == null) {
                LOGGER.log(WARNING, "Will fallback to standard label font for symbols!");
                // This is the last fallback, so the method can return the look and feel's label
                // font.
                symbolFont = UIManager.getFont(LABEL_FONT);
            }
            return symbolFont;
        }
    }
}
