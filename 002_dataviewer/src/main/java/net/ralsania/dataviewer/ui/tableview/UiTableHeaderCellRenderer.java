package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.CombinedIcon;
import net.ralsania.dataviewer.ui.icons.IconBottoms;
import net.ralsania.dataviewer.ui.icons.TextIcon;

import org.jspecify.annotations.Nullable;

/**
 * {@link TableCellRenderer} for columns header.
 */
public class UiTableHeaderCellRenderer extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 3819519255695655532L;

    private static final String TABLE_HEADER_FONT = "TableHeader.font";

    private UiTable table;

    private final JPanel basePanel;
    private final JPanel pnlIcons;
    private final JLabel lblName;
    private final JLabel lblLabel;
    private final IconRowLabel lblIconsLeft;
    private final IconRowLabel lblIconsRight;

    /**
     * Cached icon-row heights per header icon size.
     */
    private static final Map<Integer, Integer> ICON_ROW_HEIGHTS = new ConcurrentHashMap<>();

    @Getter
    @Setter
    private Color labelColor = Color.BLUE;

    private Color bgColor;
    private Color selectedBgColor;
    private Color mergedBgColor;
    private Color mergedSelectedBgColor;

    private transient DataTableColumnMeta column;

    static final String FINDINGS_UNAVAILABLE = "Findings unavailable (see the log).";

    /**
     * Standard format name pattern (e.g. {@code $CHAR8.}, {@code F8.2}).
     */
    private static final Pattern STD_FMT_PATTERN = Pattern.compile("(|\\$|\\$CHAR|F|Z)\\d*\\.\\d*",
            Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);

    /**
     * Icon name: the display format is set, but unavailable.
     */
    public static final String ICON_FORMAT_MISSING = "data-fmt-missing";

    /**
     * Icon name: the display format is set, but there are format values without mapping.
     */
    public static final String ICON_FORMAT_UNMAPPED = "data-fmt-unmapped";

    /**
     * Icon name: the display format is set and available.
     */
    public static final String ICON_FORMAT = "data-fmt";

    /**
     * Icon name: the column type was changed.
     */
    public static final String ICON_TYPE_CHANGED = "data-type-changed";

    /** All icon names that may appear in a header cell - used to size the icon row
     * uniformly across columns. */
    private static final List<String> HEADER_ICONS = List.of(
            "filtered",
            "sorted-asc",
            "sorted-desc",
            "sorted-asc-by",
            "sorted-desc-by",
            "emblem-warning",
            ICON_FORMAT,
            ICON_FORMAT_MISSING,
            ICON_FORMAT_UNMAPPED,
            "data-num",
            ICON_TYPE_CHANGED
    );

    /**
     * Constructor.
     */
    public UiTableHeaderCellRenderer() {
        setLayout(new BorderLayout());

        basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));

        pnlIcons = new JPanel(new BorderLayout());
        pnlIcons.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4));

        basePanel.setOpaque(false);
        pnlIcons.setOpaque(false);

        add(basePanel, BorderLayout.CENTER);
        add(pnlIcons, BorderLayout.SOUTH);

        this.setOpaque(true);

        // name and label are centered; the left icon group is aligned leading,
        // the right icon group trailing
        lblName = new JLabel();
        lblName.setHorizontalAlignment(JLabel.CENTER);
        lblName.setAlignmentX(JComponent.CENTER_ALIGNMENT);

        lblLabel = new JLabel();
        lblLabel.setHorizontalAlignment(JLabel.CENTER);
        lblLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);

        lblIconsLeft = new IconRowLabel();
        lblIconsLeft.setHorizontalAlignment(SwingConstants.LEADING);
        lblIconsLeft.setVerticalAlignment(SwingConstants.BOTTOM);
        lblIconsLeft.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        lblIconsRight = new IconRowLabel();
        lblIconsRight.setHorizontalAlignment(SwingConstants.TRAILING);
        lblIconsRight.setVerticalAlignment(SwingConstants.BOTTOM);
        lblIconsRight.setAlignmentX(JComponent.RIGHT_ALIGNMENT);

        basePanel.add(lblName);
        basePanel.add(lblLabel);
        pnlIcons.add(lblIconsLeft, BorderLayout.WEST);
        pnlIcons.add(lblIconsRight, BorderLayout.EAST);

        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        bgColor = UIManager.getColor("TableHeader.background");
        selectedBgColor = UIHelper.getAlternatingColor(bgColor);
        mergedBgColor = blendMergedHeaderColor(bgColor);
        mergedSelectedBgColor = UIHelper.getAlternatingColor(mergedBgColor);
        // updateUI is already called by the JPanel super constructor, before the fields are
        // assigned, so each label is checked for null here.
        if (lblName != null) {
            lblName.setForeground(UIManager.getColor("TableHeader.foreground"));
            lblName.setFont(UIManager.getFont(TABLE_HEADER_FONT));
        }
        if (lblLabel != null) {
            // label text color
            Color c = UIHelper.getLabelTextColor();
            lblLabel.setForeground(c);
            lblLabel.setFont(UIManager.getFont(TABLE_HEADER_FONT));
        }
        if (lblIconsRight != null) {
            lblIconsRight.setForeground(UIManager.getColor("TableHeader.foreground"));
            // The icon label font is sized to the icon height so that any text drawn there lines
            // up with the icons.
            lblIconsRight.setFont(
                    UIManager.getFont(TABLE_HEADER_FONT).deriveFont((float) UIHelper.getIconHeight()));
        }
    }

    /** The format reference of the column, if the model carries one. */
    private @Nullable IFormatRef formatRefOf(DataTableColumnMeta aColumn) {
        if (table != null && table.getModel() instanceof AbstractUiTableModel m) {
            return m.getFormatRef(aColumn.getIndex());
        }
        return null;
    }

    @Override
    public @Nullable String getToolTipText(MouseEvent aEvent) {

        if (column == null) {
            return null;
        }

        IFormatRef format = formatRefOf(column);
        ToolTipBuilder ttb = new ToolTipBuilder().append(column, format);
        if (table != null && table.isDisplayFindings()) {
            String quickTip = ttb.appendLine().appendText("Loading ...").build();
            String failureTip = new ToolTipBuilder().append(column, format)
                    .appendLine().appendText(FINDINGS_UNAVAILABLE).build();

            // Copied into locals because the renderer is reused: column and table are overwritten
            // on the next render, possibly before the asynchronous lambda runs.
            final DataTableColumnMeta capturedColumn = column;
            final UiTable capturedTable = table;
            // The key pairs a fixed tag with the model column index, so repeated requests for the
            // same header column share one scheduled tooltip.
            Object key = List.of("header", capturedColumn.getIndex());
            // Falls back to the table itself when it has no header component.
            Component source = (capturedTable.getTableHeader() != null)
                    ? capturedTable.getTableHeader() : capturedTable;
            return AsyncToolTipSupport.scheduleTooltip(source, key, quickTip, failureTip, () -> {
                ToolTipBuilder ttb2 = new ToolTipBuilder();
                ttb2.append(capturedColumn, format);
                List<ValidationFinding> colFnds = capturedTable.getFindingsForColumn(capturedColumn.getName()).toList();
                if (!colFnds.isEmpty()) {
                    // add validation findings only on demand - the table should be rendered as soon as possible
                    ttb2.append("Validation Findings", colFnds.size());
                    // At most 10 findings are listed, although the heading carries the full count.
                    colFnds.stream().limit(10).forEach(vf -> ttb2.appendLine().append(vf));
                }
                return ttb2.build();
            });
        }

        return ttb.build();
    }

    /**
     * Gets icon if reqested column sorted.
     *
     * @param aTable table.
     * @param aColumn column.
     * @return icon if reqested column sorted
     */
    protected @Nullable Icon getSortIconForColumn(UiTable aTable, DataTableColumnMeta aColumn) {

        DataTableOrder o = aTable.getEffectiveOrder();
        if (o == null) {
            return null;
        }
        final int oidx = o.getOrderIndexForColumn(aColumn.getName());
        if (oidx < 0) {
            return null;
        }
        DataTableColumnOrder co = o.getOrder(oidx);
        if (co != null) {
            OrderDirection od = co.getDirection();
            int icoSize = headerIconHeight(lblName.getFont());
            String name;
            // Positions below the by-group count belong to the by-groups and get the "-by" icon
            // variants.
            if (oidx < o.getByGroupCount()) {
                name = (od == OrderDirection.ASCENDING)
                        ? "sorted-asc-by" : "sorted-desc-by";
            } else {
                name = (od == OrderDirection.ASCENDING)
                        ? "sorted-asc" : "sorted-desc";
            }
            Icon ico = IconRegistry.getInstance().getIconForName(name, icoSize);
            // order position is drawn beside the sort icon
            Font f = UIHelper.getSymbolFont().deriveFont(icoSize * 0.9f);
            // The order position is shown one-based, e.g. order index 0 is drawn as "1".
            TextIcon textIco = new TextIcon(String.valueOf(oidx + 1), f, lblName.getForeground(), 0);
            return new CombinedIcon(ico, textIco, CombinedIcon.CombineMode.BESIDE,
                    CombinedIcon.Alignment.VISIBLE_BOTTOM, 3);
        }

        return null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus,
            int aRowIndex, int aViewColumnIndex) {

        boolean selected = aTable.getColumnModel().getSelectionModel().isSelectedIndex(aViewColumnIndex);

        // Stored so that getToolTipText and formatRefOf can reach the table later. The casts
        // assume the table is a UiTable and its model an IUiTableModel; any other table fails here
        // with a ClassCastException.
        table = (UiTable) aTable;
        IUiTableModel m = (IUiTableModel) aTable.getModel();
        int mcol = aTable.convertColumnIndexToModel(aViewColumnIndex);

        // The renderer instance is shared by all columns, so both labels are taken out first and
        // re-added below according to the header display mode; otherwise labels from an earlier
        // column's mode would stay in the panel.
        basePanel.remove(lblName);
        basePanel.remove(lblLabel);

        column = m.getColumn(mcol);
        boolean merged = table.isMergedColumn(column);
        Color bgc;
        if (merged) {
            bgc = selected ? mergedSelectedBgColor : mergedBgColor;
        } else {
            bgc = selected ? selectedBgColor : bgColor;
        }
        // The background is set before the null-column check so that an empty header still gets
        // the selected or merged color.
        setBackground(bgc);
        basePanel.setBackground(bgc);
        pnlIcons.setBackground(bgc);
        // With no column meta the icon groups keep whatever the previous column set.
        if (column == null) {
            // no column meta: empty header
            lblName.setIcon(null);
            lblName.setText("");
            lblLabel.setText("");
            return this;
        }

        TableView.HeaderDisplayMode hdm = table.getHeaderDisplayMode();

        // Any other display mode leaves both labels out, so only the icon row is shown.
        switch (hdm) {
            case NAME:
                basePanel.add(lblName);
                break;
            case LABEL:
                basePanel.add(lblLabel);
                break;
            case NAME_AND_LABEL:
                basePanel.add(lblName);
                basePanel.add(lblLabel);
                break;
            default:
                break;
        }

        String label = column.getLabel();
        if (label == null) {
            label = "";
        }

        // icon height derived from the header font
        int icoHeight = headerIconHeight(lblName.getFont());

        // left group: state icons (filtered, sorted, warning)
        Icon ico = null;
        ICondition cond = m.getCondition();
        if (cond != null && cond.getColumns().contains(column.getName())) {
            ico = IconRegistry.getInstance().getIconForName("filtered", icoHeight);
        }

        // sort icon
        DataTableOrder order = m.getOrder();
        if (order != null) {
            ico = appendIcon(ico, getSortIconForColumn(table, column));
        }

        if (table.isDisplayFindings() && table.isFindingAtColumn(mcol)) {
            Icon wrnIco = IconRegistry.getInstance().getIconForName("emblem-warning", icoHeight);
            ico = appendIcon(ico, wrnIco);
        }

        // place state icons (filtered, sorted, warning) as left group and format icons
        // plus extra icons as right group 
        Icon left = ico;

        // From here on ico collects the right group; the state icons were already saved in left.
        ico = null;
        String fmtIconName = formatIconName(column);
        if (fmtIconName != null) {
            ico = IconRegistry.getInstance().getIconForName(fmtIconName, icoHeight);
        }

        // numeric columns get a number icon
        if ((column.getType() == DataValueType.DOUBLE) || (column.getType() == DataValueType.LONG)) {
            ico = appendIcon(ico, IconRegistry.getInstance().getIconForName("data-num", icoHeight));
        }
        ico = appendIcon(ico, getAdditionalRightIcon(aTable, mcol, icoHeight));

        setIconGroups(left, ico, icoHeight);

        lblName.setText(column.getName());
        int columnWidth = aTable.getColumnModel().getColumn(aViewColumnIndex).getWidth();
        String wrappedText = wrapText(label, columnWidth, lblLabel.getFontMetrics(lblLabel.getFont()));
        lblLabel.setText(wrappedText);

        return this;
    }

    /**
     * @return {@code true} if aMeta has display format set (not blank and not standard).
     */
    public static boolean isDisplayFormatSet(@Nullable IDataTableColumnMeta aMeta) {
        return isAttachedFormatName((aMeta == null) ? null : aMeta.getDisplayFormat());
    }

    /**
     * @return {@code true} if aFormat names an attached display format:
     * non-blank and not a standard format.
     */
    public static boolean isAttachedFormatName(@Nullable String aFormat) {
        // Standard names such as "$CHAR8.", "F8.2" or a bare "8." match the pattern, which ignores
        // case, and count as no attached format. A null or blank name also counts as none.
        return !CDT.isBlankOrNull(aFormat) && !STD_FMT_PATTERN.matcher(aFormat).matches();
    }

    /**
     * Returns the header icon name for aMeta's display format, or {@code null}
     * if no display format is set (standard formats count as no format):
     * {@link #ICON_FORMAT_MISSING} when the format is set but unavailable,
     * {@link #ICON_FORMAT_UNMAPPED} when there are unmapped format values,
     * {@link #ICON_FORMAT} otherwise.
     */
    public static @Nullable String formatIconName(@Nullable IDataTableColumnMeta aMeta) {
        // A missing format is checked before unmapped values, so a column with both conditions
        // shows only the missing icon.
        if ((aMeta == null) || !isDisplayFormatSet(aMeta)) { // no display format set
            return null;
        }
        if (aMeta.isDisplayFormatUnavailable()) {
            return ICON_FORMAT_MISSING;
        }
        return aMeta.hasUnmappedFormatValues() ? ICON_FORMAT_UNMAPPED : ICON_FORMAT;
    }

    /**
     * Can be used to provide additional (custom) icon to render. Default implementation returns null.
     *
     * @param aTable table.
     * @param aModelColumn column index in the model.
     * @param aIconHeight icon height.
     * @return icon to render (can be null).
     */
    protected @Nullable Icon getAdditionalRightIcon(JTable aTable, int aModelColumn, int aIconHeight) {
        return null;
    }

    /**
     * Appends icon to existing icon.
     *
     * @param aOldIcon icon to modify (can be null)
     * @param aNewIcon icon to append (can be null)
     * @return combined icon or null in case both icons are null.
     */
    protected @Nullable Icon appendIcon(@Nullable Icon aOldIcon, @Nullable Icon aNewIcon) {
        return CombinedIcon.append(aOldIcon, aNewIcon,
                CombinedIcon.CombineMode.BESIDE, CombinedIcon.Alignment.VISIBLE_BOTTOM, 2);
    }

    /**
     * @return icon size for the given header font.
     */
    static int headerIconHeight(Font aHeaderFont) {
        // The icon size follows the font size rounded to the nearest integer, with a floor of 8,
        // e.g. a 12.6 pt font gives 13 and a 6 pt font gives 8.
        return Math.max(8, Math.round(aHeaderFont.getSize2D()));
    }

    /**
     * Sets the left and right icon groups of the icon row. Both groups are padded
     * at the bottom to a common bottom inset, and both labels reserve the row
     * height from {@link #iconRowHeight}.
     *
     * @param aLeft left icon group (can be {@code null}).
     * @param aRight right icon group (can be {@code null}).
     * @param aIconHeight base icon height.
     */
    void setIconGroups(@Nullable Icon aLeft, @Nullable Icon aRight, int aIconHeight) {
        // pad the icons so both groups share the same bottom inset
        int insetLeft = (aLeft == null) ? 0 : net.ralsania.dataviewer.ui.icons.IconBottoms.bottomInset(aLeft);
        int insetRight = (aRight == null) ? 0 : net.ralsania.dataviewer.ui.icons.IconBottoms.bottomInset(aRight);
        // The larger of the two insets becomes the common inset, and each group is padded by the
        // difference, e.g. left inset 1 and right inset 3 pads the left group by 2 so both rows
        // end at the same visible bottom.
        int inset = Math.max(insetLeft, insetRight);
        int row = iconRowHeight(aIconHeight);
        lblIconsLeft.setIcon(net.ralsania.dataviewer.ui.icons.IconBottoms.padBottom(aLeft, inset - insetLeft));
        lblIconsLeft.rowHeight = row;
        lblIconsRight.setIcon(net.ralsania.dataviewer.ui.icons.IconBottoms.padBottom(aRight, inset - insetRight));
        lblIconsRight.rowHeight = row;
    }

    /**
     * The icon-row height for one header icon size: the icon size grown by the
     * deepest bottom inset among the order position digits and all header icons.
     * Computed once per size and cached.
     */
    static int iconRowHeight(int aIconHeight) {
        // Computed once per icon size and never evicted, so a later change to the symbol font or
        // the icon set is not reflected for sizes already seen. The row height is the icon size
        // plus the deepest bottom inset among the order digits and every header icon, e.g. a size
        // of 16 with a deepest inset of 3 gives a row of 19.
        return ICON_ROW_HEIGHTS.computeIfAbsent(aIconHeight, h -> {
            // the sort order position glyph is drawn with the symbol font,
            // so its bottom inset can exceed the icons'
            int inset = net.ralsania.dataviewer.ui.icons.IconBottoms.bottomInset(new TextIcon("0123456789",
                    UIHelper.getSymbolFont().deriveFont(h * 0.9f), java.awt.Color.BLACK, 0));
            for (String name : HEADER_ICONS) {
                Icon ico = IconRegistry.getInstance().getIconForName(name, h);
                inset = Math.max(inset, net.ralsania.dataviewer.ui.icons.IconBottoms.bottomInset(ico));
            }
            return h + inset;
        });
    }

    /**
     * A label which reserves a fixed icon-row height while it shows an icon, so
     * header cells keep the same height across columns.
     */
    private static final class IconRowLabel extends JLabel {

        private static final long serialVersionUID = 1L;

        private int rowHeight;

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Only a label that shows an icon is stretched to the row height; an empty icon group
            // stays at its natural size, so a header with no icons at all does not grow.
            if ((getIcon() != null) && (d.height < rowHeight)) {
                d.height = rowHeight;
            }
            return d;
        }
    }

    private String wrapText(String text, int maxWidth, FontMetrics fm) {

        if (fm == null) {
            return "<html><center>" + UIHelper.escapeHtml(text, false) + "</center></html>";
        }

        // Add a small horizontal padding to prevent clipping
        maxWidth -= 10;

        String[] words = text.split(" ");
        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Words are split on single spaces only, so runs of spaces produce empty words, which
            // are joined back with a single space.
            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            int width = fm.stringWidth(testLine);

            if (width <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (!currentLine.isEmpty()) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // Handle words that are longer than maxWidth
                    lines.add(word);
                }
            }
        }

        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }

        // The text is escaped before it is inserted into the HTML, so characters such as "<" in a
        // label are shown as text.
        StringBuilder html = new StringBuilder("<html><center>");
        for (int i = 0; i < lines.size(); i++) {
            html.append(UIHelper.escapeHtml(lines.get(i), false));
            if (i < lines.size() - 1) {
                html.append("<br>");
            }
        }
        html.append("</center></html>");

        return html.toString();
    }

    /**
     * Creates a slightly bluer variant of given header color used for merged columns.
     *
     * @param aBase base color.
     * @return derived color.
     */
    private static Color blendMergedHeaderColor(Color aBase) {
        // A fixed light blue is used when the look and feel gives no header background.
        if (aBase == null) {
            return new Color(205, 220, 245);
        }

        int r = aBase.getRed();
        int g = aBase.getGreen();
        int b = aBase.getBlue();

        // Push toward blue while slightly dimming luminance.
        double factor = 0.85;
        // Each channel is scaled by 0.85. Green gets +2, and blue gets +38 (15% of 255) and is
        // capped at 255, e.g. (240, 240, 240) becomes (204, 206, 242).
        return new Color(
                Math.max(0, (int) (r * factor)),
                Math.max(0, (int) (g * factor + 2)),
                Math.min(255, (int) (b * factor + (255 * (1 - factor)))));
    }
}
