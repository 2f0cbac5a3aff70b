/*
 * Renders a table header cell as a panel with the column name and/or label stacked in the centre,
 * above a strip of icons: filter, sort position and findings warnings on the left, and
 * display-format and numeric-type markers on the right. Each getTableCellRendererComponent call
 * stores the table and column in fields, rebuilds the label stack for the header display mode, and
 * picks a background from colors derived in updateUI. getToolTipText later reads those fields, so
 * tooltips describe the most recently rendered column. Labels are word-wrapped to the column width
 * as centred HTML.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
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
import net.ralsania.dataviewer.ui.icons.TextIcon;

import org.jspecify.annotations.Nullable;

/**
 * A table header renderer showing the column name and/or label, with icons for
 * filter, sort order, findings and display format.
 * Which texts are shown is controlled by the header display mode of the {@link UiTable}.
 *
 * @see TableView.HeaderDisplayMode Available display modes
 */
public class UiTableHeaderCellRenderer extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 3819519255695655532L;

    /**
     * UIManager key for the header font, used by both text labels and as the base for the larger
     * right-hand icon font.
     */
    private static final String TABLE_HEADER_FONT = "TableHeader.font";

    /**
     * Replaced on every render call; the tooltip reads its findings settings.
     */
    private UiTable table;

    private JPanel basePanel;

    private JPanel pnlIcons;

    private final JLabel lblName;
    private final JLabel lblLabel;
    private final JLabel lblIconsLeft;
    private final JLabel lblIconsRight;

    @Getter
    @Setter
    private Color labelColor = Color.BLUE;

    /** Base (unselected) header background color */
    private Color bgColor;

    /** Derived selected background color */
    private Color selectedBgColor;

    /** Base background color for merged columns (blue tinted) */
    private Color mergedBgColor;
    /** Derived selected background for merged columns */
    private Color mergedSelectedBgColor;

    /**
     * Column of the most recent render call; null before the first call or when the model has no
     * column at that index. Marked transient, so it is not serialized with the panel.
     */
    private transient DataTableColumnMeta column;

    /**
     * Formats made of an optional prefix (none, $, $CHAR, F or Z, any case), digits, a dot and
     * digits count as standard. For example "8.2" and "$char20." match, so they get no format
     * icon.
     */
    private static final Pattern STD_FMT_PATTERN = Pattern.compile("(|\\$|\\$CHAR|F|Z)\\d*\\.\\d*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Creates a new <code>UiTableHeaderCellRenderer</code>.
     */
    public UiTableHeaderCellRenderer() {
        super();
        setLayout(new BorderLayout());

        basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));

        pnlIcons = new JPanel(new BorderLayout());

        // TODO: Creat helper for creating the EmptyBorder line above
        pnlIcons.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4));

        // Inner panels are see-through, so the outer panel's background shows behind them.
        basePanel.setOpaque(false);
        pnlIcons.setOpaque(false);

        add(basePanel, BorderLayout.CENTER);
        add(pnlIcons, BorderLayout.SOUTH);

        setOpaque(true);

        lblName = new JLabel();
        lblName.setHorizontalAlignment(SwingConstants.CENTER);
        lblName.setAlignmentX(0.5f); // Center horizontally in BoxLayout

        lblLabel = new JLabel();
        lblLabel.setHorizontalAlignment(SwingConstants.CENTER);
        lblLabel.setAlignmentX(0.5f); // Center horizontally in BoxLayout

        lblIconsLeft = new JLabel();
        lblIconsLeft.setHorizontalAlignment(SwingConstants.LEADING);
        lblIconsLeft.setAlignmentX(0.0f); // Align to the left edge

        lblIconsRight = new JLabel();
        lblIconsRight.setHorizontalAlignment(SwingConstants.TRAILING);
        lblIconsRight.setAlignmentX(1.0f); // Align to the right edge

        // Only the initial order; each render removes both labels and adds back the ones the
        // display mode needs.
        basePanel.add(lblName);
        basePanel.add(lblLabel);

        pnlIcons.add(lblIconsLeft, BorderLayout.WEST);
        pnlIcons.add(lblIconsRight, BorderLayout.EAST);

        // Needed because the JPanel super constructor calls updateUI before the label fields are
        // assigned, so that first call skips the labels through its null checks. This second call
        // styles them.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        bgColor = UIManager.getColor("TableHeader.background");
        // The selected and merged colors are derived here from the look-and-feel background, so
        // they follow theme changes. If that background is null, the merged color falls back to a
        // fixed light blue.
        selectedBgColor = UIHelper.getAlternatingColor(bgColor);
        // Derive merged header colors once per UI update
        mergedBgColor = blendMergedHeaderColor(bgColor);
        mergedSelectedBgColor = UIHelper.getAlternatingColor(mergedBgColor);

        if (lblName != null) {
            lblName.setForeground(UIManager.getColor("TableHeader.foreground"));
            lblName.setFont(UIManager.getFont(TABLE_HEADER_FONT));
        }
        if (lblLabel != null) {
            Color c = UIHelper.getLabelTextColor();
            lblLabel.setForeground(c);
            lblLabel.setFont(UIManager.getFont(TABLE_HEADER_FONT));
        }
        if (lblIconsRight != null) {
            lblIconsRight.setForeground(UIManager.getColor("TableHeader.foreground"));
            // The right-hand label's font is resized to the configured icon height.
            lblIconsRight.setFont(UIManager.getFont(TABLE_HEADER_FONT).deriveFont((float) UIHelper.getIconHeight()));
        }
    }

    @Override
    public @Nullable String getToolTipText(MouseEvent aEvent) {
        if (column == null) {
            return null;
        }
        ToolTipBuilder ttb = new ToolTipBuilder()
                                      .append(column);
        // With findings shown, returns a "Loading ..." tip at once and schedules the full tip
        // under a key of header and model column index. Column and table are copied to locals
        // because the next render call overwrites the fields before the task runs.
        if (table != null && table.isDisplayFindings()) {
            String quickTip = ttb.appendLine().appendText("Loading ...").build();
            // Capture for closure
            DataTableColumnMeta capturedColumn = column;
            UiTable capturedTable = table;
            Object key = List.of("header", capturedColumn.getIndex());
            return AsyncToolTipSupport.scheduleTooltip(key, quickTip, () -> {
                ToolTipBuilder ttb2 = new ToolTipBuilder();
                ttb2.append(capturedColumn);
                List<ValidationFinding> colFnds = capturedTable.getFindingsForColumn(capturedColumn.getIndex()).toList();
                if (!colFnds.isEmpty()) {
                    ttb2.append("Validation Findings", colFnds.size());
                    // The heading shows the full finding count, but at most ten findings are
                    // listed.
                    colFnds.stream().limit(10).forEach(vf -> ttb2.appendLine().append(vf));
                }
                return ttb2.build();
            });
        }
        return ttb.build();
    }

    /**
     * Returns null when there is no effective order, the column is not in it, or its order entry
     * is null. Otherwise it returns the direction arrow beside the column's 1-based position.
     * Example: with two group-by columns, a column at order index 2 gets the plain sorted arrow
     * and the number 3.
     */
    protected @Nullable Icon getSortIconForColumn(UiTable aTable, DataTableColumnMeta aColumn) {
        // check if column is in group/order
        DataTableOrder o = aTable.getEffectiveOrder();
        if (o == null) {
            return null;
        }
        int oidx = o.getOrderIndexForColumn(aColumn.getName());
        if (oidx < 0) {
            return null;
        }
        DataTableColumnOrder co = o.getOrder(oidx);
        if (co != null) {
            OrderDirection od = co.getDirection();
            int icoSize = (int) (UIHelper.getIconHeight() * 0.9);
            Icon ico;
            // Order entries below the group count are group-by columns, which get the "-by" arrow
            // variants.
            if (oidx < o.getByGroupCount()) {
                if (od == OrderDirection.ASCENDING) {
                    ico = IconRegistry.getInstance().getIconForName("sorted-asc-by");
                } else {
                    ico = IconRegistry.getInstance().getIconForName("sorted-desc-by");
                }
            } else if (od == OrderDirection.ASCENDING) {
                ico = IconRegistry.getInstance().getIconForName("sorted-asc");
            } else {
                ico = IconRegistry.getInstance().getIconForName("sorted-desc");
            }
            Font f = UIHelper.getSymbolFont().deriveFont((float) icoSize);
            float size2 = f.getSize2D() * 0.9f;
            // The number font is 90% of a size that is itself 90% of the icon height, so about 81%
            // of it.
            TextIcon ico2 = new TextIcon("" + (oidx + 1), f.deriveFont(size2), lblName.getForeground(), 0.0);
            return new CombinedIcon(ico, ico2, CombinedIcon.CombineMode.BESIDE, CombinedIcon.Alignment.CENTER, 3);
        }
        return null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus,
                                                   int aRowIndex, int aViewColumnIndex) {
        // Selection is taken from the column selection model
        boolean selected = aTable.getColumnModel().getSelectionModel().isSelectedIndex(aViewColumnIndex);
        // The casts require a UiTable whose model is an IUiTableModel; any other table throws
        // ClassCastException.
        table = (UiTable) aTable;
        IUiTableModel m = (IUiTableModel) aTable.getModel();
        int mcol = aTable.convertColumnIndexToModel(aViewColumnIndex);
        // Both labels are removed first, so a label excluded by the current display mode does not
        // linger from an earlier render.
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
        setBackground(bgc);
        basePanel.setBackground(bgc);
        pnlIcons.setBackground(bgc);
        
        // With no column, only the background and empty texts are set, and the cell is returned
        // blank.
        if (column == null) {
            lblName.setIcon(null);
            lblName.setText("");
            lblLabel.setText("");
            return this;
        }
        
        TableView.HeaderDisplayMode hdm = table.getHeaderDisplayMode();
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
            // Unknown modes leave the text area empty and show only the icon strip.
            default:
                // Don't render anything
        }
        String label = column.getLabel();
        if (label == null) {
            label = "";
        }
        // The filter and warning icons are sized to the name font, so they line up with the text.
        int icoHeight = lblName.getFont().getSize();
        Icon ico = null;
        ICondition cond = m.getCondition();
        if (cond != null && cond.getColumns().contains(column.getName())) {
            ico = IconRegistry.getInstance().getIconForName("filtered", icoHeight);
        }
        DataTableOrder order = m.getOrder();
        if (order != null) {
            // Icons accumulate side by side in order: filter, then sort, then warning. A null part
            // is handled by appendIcon.
            ico = appendIcon(ico, getSortIconForColumn(table, column));
        }
        if (table.isDisplayFindings() && table.isFindingAtColumn(mcol)) {
            Icon wrnIco = IconRegistry.getInstance().getIconForName("emblem-warning", icoHeight);
            ico = appendIcon(ico, wrnIco);
        }
        lblIconsLeft.setIcon(ico);
        // Right-hand icons are smaller, at 80% of the configured icon height.
        int icoSize = (int) (UIHelper.getIconHeight() * 0.8);
        ico = null;
        // Check for non-default display format
        if (isDisplayFormatSet(column)) {
            String fmtIconName = column.hasUnmappedFormatValues() ? "data-fmt-unmapped" : "data-fmt";
            ico = IconRegistry.getInstance().getIconForName(fmtIconName, icoSize);
        }
        // Only DOUBLE and LONG columns get the numeric marker.
        if (column.getType() == DataValueType.DOUBLE || column.getType() == DataValueType.LONG) {
            ico = appendIcon(ico, IconRegistry.getInstance().getIconForName("data-num", icoSize));
        }
        lblIconsRight.setIcon(ico);
        lblName.setText(column.getName());
        // Get the actual column width and choose appropriate wrapping accordingly
        int columnWidth = aTable.getColumnModel().getColumn(aViewColumnIndex).getWidth();
        String wrappedText = wrapText(label, columnWidth, lblLabel.getFontMetrics(lblLabel.getFont()));
        lblLabel.setText(wrappedText);
        return this;
    }
    
    /**
     * Returns false for a null, blank or standard-pattern format, and true for any other format.
     * For example "8.2" gives false and "MYFMT." gives true. The check reads the column field, not
     * the argument.
     */
    protected boolean isDisplayFormatSet(DataTableColumnMeta aMeta) {
        String fmt = column.getDisplayFormat();
        if (CDT.isBlankOrNull(fmt)) {
            return false;
        }
        return !STD_FMT_PATTERN.matcher(fmt).matches();
    }
    
    protected @Nullable Icon appendIcon(@Nullable Icon aOldIcon, @Nullable Icon aNewIcon) {
        // Combines two icons side by side, centred, with a 2-pixel gap.
        return CombinedIcon.append(aOldIcon, aNewIcon, CombinedIcon.CombineMode.BESIDE, CombinedIcon.Alignment.CENTER, 2);
    }

    /**
     * Greedy word wrap: each word is added to the current line while the measured width fits, and
     * otherwise the line is flushed and the word starts a new one. Example: with a 110-pixel
     * column (100 usable), if "Total amount" is 90 px and "Total amount due" is 120 px, the result
     * is "Total amount<br>due".
     */
    private String wrapText(String text, int maxWidth, FontMetrics fm) {
        if (fm == null) { // Safety check
            return "<html><center>" + UIHelper.escapeHtml(text, false) + "</center></html>";
        }

        maxWidth -= 10; // Subtract padding to make the available width smaller
        // Splitting on single spaces means consecutive spaces produce empty words. An empty label
        // yields one empty word and ends as an empty centred HTML body.
        String[] words = text.split(" ", 0);
        List<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            int width = fm.stringWidth(testLine);
            if (width <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (!currentLine.isEmpty()) {
                    lines.add(currentLine.toString());
                    // A word that does not fit still starts the new line even if it alone exceeds
                    // the width. The next iteration or the final flush emits it on its own.
                    currentLine = new StringBuilder(word);
                } else {
                    // Word itself is too long for maxWidth, add it as its own line
                    lines.add(word);
                }
            }
        }
        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }

        StringBuilder html = new StringBuilder("<html><center>");
        for (int i = 0; i < lines.size(); i++) {
            // Each line is HTML-escaped, so label characters such as < are not read as markup.
            html.append(UIHelper.escapeHtml(lines.get(i), false));
            if (i < lines.size() - 1) { // Add <br> for all but the last line
                html.append("<br>");
            }
        }
        html.append("</center></html>");
        return html.toString();
    }
    
    /**
     * Create a blended color for merged header backgrounds: emphasize blue with slight reduction of other channels.
     */
    private static Color blendMergedHeaderColor(Color aBase) {
        if (aBase == null) {
            return new Color(205, 220, 245); // fallback light blue
        }
        int r = aBase.getRed();
        int g = aBase.getGreen();
        int b = aBase.getBlue();
        // Reduce red & green a bit and boost blue towards 255
        double factor = 0.85; // how much of original intensity preserved for r,g
        // Example: a base of (238,238,238) gives (202,204,240). Red and green keep 85%, green
        // gains 2, and blue becomes 85% plus 38.25, which cannot exceed 255.
        return new Color(
                Math.max(0, (int) (r * factor)),
                Math.max(0, (int) (g * factor + 2)),
                Math.min(255, (int) (b * factor + 255 * (1 - factor)))
        );
    }

}
