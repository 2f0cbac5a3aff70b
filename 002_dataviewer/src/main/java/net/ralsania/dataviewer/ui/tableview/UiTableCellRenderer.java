package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.common.base.Objects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.PeriodDetector;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.fonts.ChainedFont;
import net.ralsania.dataviewer.ui.fonts.FontHelper;
import net.ralsania.dataviewer.ui.tableview.TableView.ValueDisplayMode;
import net.ralsania.dataviewer.ui.text.HexBoxPlaceholderPainter;
import net.ralsania.dataviewer.ui.text.StyledText;
import net.ralsania.dataviewer.ui.text.StyledTextPainter;
import net.ralsania.dataviewer.ui.text.StyledTextSpan;

import org.jspecify.annotations.Nullable;

/**
 * Renders data table cells as styled text, including finding markers and repeating-decimal display.
 */
public class UiTableCellRenderer extends JComponent implements TableCellRenderer {
    private static final long serialVersionUID = -2265959794034835358L;

    /** Minimum fractional precision before we attempt period detection. */
    private static final int PERIOD_MIN_FRACTION_DIGITS = 10;
    /** Maximum period length permitted; longer periods are rejected. */
    private static final int PERIOD_MAX_LENGTH = 12;
    /** LRU size of the period cache. */
    private static final int PERIOD_CACHE_MAX = 4096;
    /** Sentinel cached for values without a displayable period. */
    private static final PeriodEncoded PERIOD_NONE = new PeriodEncoded("", "");

    /**
     * Encoded period result: the prefix (sign, integer part, decimal point and pre-period digits)
     * and the period digit string.
     */
    public record PeriodEncoded(String prefix, String period) {}

    /**
     * LRU cache of period-detection results keyed by the IEEE-754 bits of the value. Detection is
     * pure, so caching is safe; eviction is bounded by the number of entries.
     */
    private static final LinkedHashMap<Long, PeriodEncoded> PERIOD_CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Serial
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, PeriodEncoded> aEldest) {
            // Returns true once this put has pushed the size above PERIOD_CACHE_MAX, so the least
            // recently accessed entry is dropped and the map holds at most 4096 entries.
            return size() > PERIOD_CACHE_MAX;
        }
    };

    // Internally used to store the actual data value, that is being rendered by this renderer.
    private transient @Nullable IDataValue value;
    private transient DataTableColumnMeta column;
    private UiTable table;
    private boolean paintSelected = false;
    @Getter
    @Setter
    private int horizontalAlignment = SwingConstants.LEADING;
    private final transient StyledTextPainter painter;
    private transient ChainedFont font;
    private Font primaryFont;
    @Getter
    private transient @Nullable StyledText styledText;
    private @Nullable Color labelColor;
    private final Color[] backgroundColors = new Color[2];
    private Insets insets;

    // Issue Highlighting
    private boolean hasIssue;
    // Cache current view coordinates for possible on-hover issue reporting
    private int viewRow;
    private int viewColumn;

    public UiTableCellRenderer() {
        painter = new StyledTextPainter();
        painter.setAllowLineWrapping(false);
        painter.setCutOnOverflow(true);
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        final FontHelper fh = FontHelper.getSharedInstance();
        final var pf = UIManager.getFont("Table.font");
        this.primaryFont = pf;
        final var size = pf.getSize2D();
        painter.setCutIndicatorFont(pf);
        painter.setPlaceholderPainter(new HexBoxPlaceholderPainter(pf, Color.red, null, Color.red, 1, 00));
        this.font = new ChainedFont(pf, fh.getFallbackFont(size), fh.getSymbolFont(size), fh.getEmojiFont(size));

        setBorder(UIManager.getBorder("Table.cellNoFocusBorder"));
        insets = getInsets(insets);

        var i = insets;
        // Some look-and-feels supply a cell border without horizontal padding; in that case a 3/4
        // pixel empty border is used instead, so the text does not touch the grid lines.
        if ((i.left + i.right) == 0) {
            Border b = BorderFactory.createEmptyBorder(3, 4, 3, 4);
            setBorder(b);
        }

        labelColor = UIHelper.getLabelTextColor();

        // updateUI runs from the constructor through super(), before field initialisers have run,
        // so backgroundColors can still be null at that point.
        if (backgroundColors != null) {
            backgroundColors[0] = UIManager.getColor("Table.background");
            backgroundColors[1] = UIManager.getColor("Table.alternateRowColor");
            // Not every look-and-feel defines Table.alternateRowColor; the alternate colour is
            // then derived from the base background.
            if (backgroundColors[1] == null) {
                backgroundColors[1] = UIHelper.getAlternatingColor(backgroundColors[0]);
            }
        }
    }

    /**
     * Shows the cell value as a tooltip; for cells with issues the matching {@link ValidationFinding}s
     * are added asynchronously.
     */
    @Override
    public @Nullable String getToolTipText(final MouseEvent aEvent) {
        if (this.value == null) {
            return null;
        }

        final String quickTip = new ToolTipBuilder().append(column, this.value).build();
        if (!hasIssue) {
            return quickTip;
        }

        // The renderer is shared by all cells and is re-stamped on every render, so the row,
        // column, value and table are copied now. That keeps the asynchronous lambda tied to the
        // hovered cell.
        final int capturedViewRow = viewRow;
        final DataTableColumnMeta capturedColumn = column;
        final IDataValue capturedValue = this.value;
        final UiTable capturedTable = table;
        // Converts the view row to a model row and then to the real row index, because findings
        // are matched against real row indices.
        final int rowIdx = (int) capturedTable.getModel().getRealRowIndex(
            capturedTable.convertRowIndexToModel(capturedViewRow));

        // The key identifies the view cell, so a pending tooltip belongs to one cell position.
        final Object key = List.of("cell", capturedViewRow, viewColumn);
        return AsyncToolTipSupport.scheduleTooltip(capturedTable, key, quickTip,
            () -> {
                final ToolTipBuilder ttb = new ToolTipBuilder().append(capturedColumn, capturedValue);
                final var mfr = capturedTable.getFindings();
                if (mfr == null) {
                    return ttb.build();
                }
                final List<ValidationFinding> varFindings = mfr.getFindingsForVariable(capturedColumn.getName());
                final List<ValidationFinding> findings = new ArrayList<>();
                final int n = varFindings.size();
                for (int i = 0; i < n; i++) {
                    final var vf = varFindings.get(i);
                    if (vf.containsRow(rowIdx)) {
                        findings.add(vf);
                    }
                }
                if (!findings.isEmpty()) {
                    ttb.append("Validation Findings", findings.size());
                    // At most 10 findings are listed, while the header still reports the full
                    // count.
                    final int limit = Math.min(10, findings.size());
                    for (int i = 0; i < limit; i++) {
                        ttb.appendLine().append(findings.get(i));
                    }
                }
                return ttb.build();
            });
    }

    /**
     * Returns the column alignment constant for the specified column.
     * The value is {@link SwingConstants#LEADING} or {@link SwingConstants#TRAILING}.
     * The alignment is deducted based on the underlying column type.
     *
     * @param aTable Table that contains the column with the type information.
     * @param aViewColumn The view-column index.
     * @param aColumn The model-column, for which the alignment should be deducted.
     * @return The discovered column alignment constant.
     */
    protected int getColumnAlignment(final UiTable aTable, final int aViewColumn, final DataTableColumnMeta aColumn) {
        return columnAlignment(aColumn.getType(),
            aTable.isCategoricalFormatAt(aViewColumn));
    }

    /**
     * The cell alignment follows the column value type: numeric/logical/missing columns
     * (DOUBLE, LONG, BOOLEAN, COMPLEX, MISSING) are TRAILING;
     * textual columns (STRING, OTHER, VARIABLE) are LEADING; a column shown in categorical
     * format is LEADING. The switch is exhaustive over {@link DataValueType} — a new type fails
     * compilation rather than silently defaulting.
     */
    static int columnAlignment(final DataValueType aType, final boolean aCategorical) {
        if (aCategorical) {
            return SwingConstants.LEADING;
        }
        return switch (aType) {
            case BOOLEAN, COMPLEX, MISSING, DOUBLE, LONG -> SwingConstants.TRAILING;
            case STRING, OTHER, VARIABLE -> SwingConstants.LEADING;
        };
    }

    @Override
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
        viewRow = aRow;
        viewColumn = aColumn;

        this.value = (IDataValue) aValue;
        this.table = (UiTable) aTable;
        final var m = this.table.getModel();
        final int mcol = this.table.convertColumnIndexToModel(aColumn);
        final int mrow = this.table.convertRowIndexToModel(aRow);

        this.column = m.getColumn(mcol);

        paintSelected = aIsSelected;

        // Dynamically determine the proper alignment, based on the actual column value type
        horizontalAlignment = getColumnAlignment(table, viewColumn, column);

        setHorizontalAlignment(horizontalAlignment);

        ValueDisplayMode vdm = table.getValueDisplayMode();
        if (vdm == null) {
            vdm = ValueDisplayMode.NATIVE;
        }

        final var rawDvf = (value instanceof DataValueFormatted dvfCast) ? dvfCast : m.getFormattedValueAt(mrow, mcol);
        // The cleaned value may be a different instance than the raw one; that identity difference
        // is the only signal used below to mark the value as imprecise.
        final var dvf = rawDvf == null ? null : (DataValueFormatted) DataValueSupport.getCleanedValue(rawDvf);
        // When cleaning replaced the value, the native text is prefixed with "≈" (unless a period
        // is shown instead).
        boolean isUnprecise = (dvf != rawDvf);

        hasIssue = hasIssuesAtCell(column, mrow);
        // Detect repeating decimal fractions and split the displayed value into a non-overlined
        // prefix and an overlined period. Not done in FORMATTED mode, which shows the label as-is.
        final String nativeStr = dvf != null ? dvf.getNativeValue().getValueAsString() : null;
        PeriodEncoded periodEncoded = null;
        // FORMATTED mode never uses the period split, so the detection cost is skipped there.
        if (dvf != null && vdm != ValueDisplayMode.FORMATTED && shouldDetectPeriod(dvf, nativeStr)) {
            periodEncoded = encodePeriod(dvf.getNativeValue().getValueAsDouble());
        }

        // Text
        final Color c1;
        final Color c2;
        final Color bg;

        if (paintSelected) {
            // Colors when the cell is selected...
            c1 = UIManager.getColor("Table.selectionForeground");
            c2 = UIManager.getColor("Table.selectionForeground");
            bg = UIManager.getColor("Table.selectionBackground");
        } else {
            // Colors when NOT selected
            c1 = table.getForeground();
            c2 = labelColor != null ? labelColor : c1;

            // Even view rows take Table.background and odd rows the alternate colour. The index is
            // the view row, so the striping follows the sorted and filtered order.
            bg = backgroundColors[viewRow % 2];
        }
        setBackground(bg);

        // With no formatted value, styledText is cleared so that neither painting nor
        // getPreferredSize shows stale text from the previously rendered cell.
        if (dvf == null) {
            styledText = null;
            return this;
        }

        final String nativeStrNn = nativeStr != null ? nativeStr : "";
        final StyledText text = switch (vdm) {
            case BOTH -> {
                final String valueLabel = dvf.getFormattedValue();
                // When the label is identical to the native text it is shown only once, without
                // the " - " separator.
                final boolean labelEqualsNative = Objects.equals(nativeStrNn, valueLabel);
                // A period split replaces the native text, so the "≈" marker is never shown
                // together with an overlined period.
                if (periodEncoded != null) {
                    // Split-display form: prefix in regular weight, period overlined.
                    final var prefix = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c1)
                        .text(periodEncoded.prefix())
                        .build();
                    final var period = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c1)
                        .text(periodEncoded.period())
                        .overline(true)
                        .build();
                    if (labelEqualsNative) {
                        yield StyledText.create(prefix, period);
                    } else {
                        final var sep = StyledTextSpan.builder()
                            .font(font)
                            .foreground(c1)
                            .text(" - ")
                            .build();
                        final var spl = StyledTextSpan.builder()
                            .font(font)
                            .foreground(c2)
                            .text(valueLabel)
                            .build();
                        yield StyledText.create(prefix, period, sep, spl);
                    }
                }
                final String shown = isUnprecise ? "\u2248" + nativeStrNn : nativeStrNn;
                final var spn = StyledTextSpan.builder()
                    .font(font)
                    .foreground(c1)
                    .text(shown)
                    .build();
                if (labelEqualsNative) {
                    yield StyledText.create(spn);
                } else {
                    final var sep = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c1)
                        .text(" - ")
                        .build();
                    final var spl = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c2)
                        .text(valueLabel)
                        .build();
                    yield StyledText.create(spn, sep, spl);
                }
            }
            case FORMATTED -> {
                final var spl = StyledTextSpan.builder()
                    .font(font)
                    .foreground(c1)
                    .text(dvf.getFormattedValue())
                    .build();
                yield StyledText.create(spl);
            }
            case NATIVE -> {
                if (periodEncoded != null) {
                    final var prefix = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c1)
                        .text(periodEncoded.prefix())
                        .build();
                    final var period = StyledTextSpan.builder()
                        .font(font)
                        .foreground(c1)
                        .text(periodEncoded.period())
                        .overline(true)
                        .build();
                    yield StyledText.create(prefix, period);
                }
                final String shown = isUnprecise ? "\u2248" + nativeStrNn : nativeStrNn;
                final var spn = StyledTextSpan.builder()
                    .font(font)
                    .foreground(c1)
                    .text(shown)
                    .build();
                yield StyledText.create(spn);
            }
        };
        styledText = text;

        return this;
    }

    /**
     * Whether the repeating-decimal detection is enabled, as configured in {@link AppConfig}.
     */
    static boolean periodsEnabled() {
        return PeriodSwitch.enabled();
    }

    /**
     * Lazy on/off holder backed by {@link AppConfig}: reads the setting of the current
     * configuration and follows its changes through a listener.
     */
    private static final class PeriodSwitch {
        private static volatile @Nullable AppConfig config;
        private static volatile boolean on = true;

        /**
         * Double-checked switch: the listener is attached only once per AppConfig instance. When
         * AppConfig.get() returns a new instance, a listener is attached to it and the flag is
         * re-read from it.
         */
        static boolean enabled() {
            AppConfig cfg = AppConfig.get();
            if (cfg != config) {
                synchronized (PeriodSwitch.class) {
                    if (cfg != config) {
                        cfg.displayDoublePeriods.addListener(event -> {
                            // Listeners left on an older configuration still fire, but this check
                            // makes them no-ops once a newer config has replaced it.
                            if (cfg == config) {
                                on = cfg.displayDoublePeriods.getOrDefault(true);
                            }
                        });
                        on = cfg.displayDoublePeriods.getOrDefault(true);
                        // config is published last, after on has been set, so another thread that
                        // sees the new config also sees its flag.
                        config = cfg;
                    }
                }
            }
            return on;
        }
    }

    private static boolean shouldDetectPeriod(final DataValueFormatted aDvf, final @Nullable String aNativeStr) {
        if (!periodsEnabled()) {
            return false;
        }
        if (aDvf.getType() != DataValueType.DOUBLE) {
            return false;
        }
        // Only DOUBLE values with at least PERIOD_MIN_FRACTION_DIGITS fraction digits are
        // analysed. Short decimals such as "0.25" cannot show a repeating tail, so they skip
        // detection.
        return aNativeStr != null && countFractionDigits(aNativeStr) >= PERIOD_MIN_FRACTION_DIGITS;
    }

    /** Returns the number of fractional digits in the decimal representation of the value. */
    private static int countFractionDigits(final String aStr) {
        // Counts the digits between the dot and any exponent: "1.2345E-5" gives 4, "3.14" gives 2,
        // and a string without a dot gives 0.
        final int dot = aStr.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        int end = aStr.length();
        int e = aStr.indexOf('E', dot + 1);
        if (e < 0) {
            e = aStr.indexOf('e', dot + 1);
        }
        if (e >= 0) {
            end = e;
        }
        return end - dot - 1;
    }

    /**
     * Encodes the period of {@code aValue} if one is detected, or {@code null} otherwise.
     * Result is LRU-cached so repeated reflows of the same value pay only one map lookup.
     * Period strings longer than {@link #PERIOD_MAX_LENGTH} are treated as "no period"
     * (the value is displayed verbatim instead of being distorted into a long overlined
     * block of marks).
     *
     * @param aValue Raw numeric value to analyse.
     * @return The prefix/period split, or {@code null} if no period should be displayed.
     */
    public static @Nullable PeriodEncoded encodePeriod(final double aValue) {
        // NaN and infinities have no decimal expansion, so they are never analysed or cached;
        // returning early also keeps them out of the LRU map.
        if (Double.isNaN(aValue) || Double.isInfinite(aValue)) {
            return null;
        }
        // The cache key is the raw bit pattern, so 0.0 and -0.0 are cached separately, and two
        // values share an entry only when they are bit-identical.
        final Long key = Double.doubleToLongBits(aValue);
        // The cache is an access-ordered LinkedHashMap, so this get also reorders entries; it is
        // neither synchronized nor guarded, so it relies on rendering staying on one thread.
        final PeriodEncoded cached = PERIOD_CACHE.get(key);
        if (cached != null) {
            // PERIOD_NONE is compared by identity, so a cached "no period" result is told apart
            // from a real one and turned back into null for callers.
            return cached == PERIOD_NONE ? null : cached;
        }
        final PeriodDetector.PeriodInfo info = PeriodDetector.analyze(aValue);
        PeriodEncoded enc = PERIOD_NONE;
        // A detected period longer than PERIOD_MAX_LENGTH digits is cached as PERIOD_NONE, so the
        // value is shown verbatim and the analysis is not repeated.
        if (info.hasPeriod() && info.periodDigits().length <= PERIOD_MAX_LENGTH) {
            final StringBuilder prefix = new StringBuilder();
            if (info.negative()) {
                prefix.append('-');
            }
            // The prefix always ends with the decimal point. Pre-period digits follow it and the
            // overlined period is drawn right after, so prefix plus period reads like the full
            // decimal.
            prefix.append(info.integerPart()).append('.');
            for (int d : info.preDigits()) {
                prefix.append(d);
            }
            final StringBuilder period = new StringBuilder(info.periodDigits().length);
            for (int d : info.periodDigits()) {
                period.append(d);
            }
            enc = new PeriodEncoded(prefix.toString(), period.toString());
        }
        // Both hits and misses are stored; removeEldestEntry then trims the map back to
        // PERIOD_CACHE_MAX entries.
        PERIOD_CACHE.put(key, enc);
        return enc == PERIOD_NONE ? null : enc;
    }

    private boolean hasIssuesAtCell(final DataTableColumnMeta aColumn, final int aModelRow) {
        return table.hasFindingsAtCell(aColumn, aModelRow);
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicitly set preferred size wins; otherwise the size is measured from the styled
        // text plus insets.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }

        var i = getInsets();
        if (styledText != null) {
            final var dim = painter.calculateSize(styledText, 0, this);
            return new Dimension((int) Math.ceil(dim.getWidth()) + i.left + i.right, (int) Math.ceil(dim.getHeight()) + i.top + i.bottom);
        }

        // Without text, the height still comes from one font line, so empty cells keep the row
        // height.
        Font f = getFont();
        if (f == null) {
            f = UIManager.getFont("Table.font");
        }
        int h = getFontMetrics(f).getHeight();
        return new Dimension(i.left + i.right, h + i.top + i.bottom);
    }

    /**
     * {@code y} for the strike-through rule: the vertical centre of the text line,
     * see {@link CellBand#textCentreY}.
     */
    protected double strikeThroughY() {
        return CellBand.textCentreY(getHeight(), CellBand.lineHeight(getFontMetrics(primaryFont)));
    }

    @Override
    protected void paintComponent(final Graphics aG) {
        // Painting works on a copy of the Graphics, so rendering hints, clip and stroke set here
        // do not leak into the table; the copy is disposed at the end.
        final var g2 = (Graphics2D) aG.create();
        final int w = getWidth();
        final int h = getHeight();

        insets = getInsets(insets);
        final var i = insets;

        // Apply desktop font hints for sharp text.
        final Map<?, ?> desktopHints =
            (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (desktopHints != null) {
            g2.addRenderingHints(desktopHints);
        }
        // Fixed LCD text contrast.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);

        g2.setColor(getBackground());
        g2.fillRect(0, 0, w, h);

        // Cells with issues get a yellow fill on light theme when unselected, otherwise a yellow frame.
        final FindingMarker marker = table.isDisplayFindings() && hasIssue
            ? FindingMarker.of(UIHelper.isDarkTheme(), paintSelected)
            : FindingMarker.NONE;

        if (marker == FindingMarker.FILL) {
            Color c = Color.yellow;
            // On odd rows the yellow fill is shifted with the same alternating-colour helper, so
            // the row striping stays visible on cells with findings.
            if ((viewRow % 2) == 1) {
                c = UIHelper.getAlternatingColor(Color.yellow);
            }
            g2.setColor(c);
            g2.fillRect(0, 0, w, h);
        }

        // A grid line is drawn only on the left and top edges and not for the first column or row,
        // so adjacent cells do not draw the same line twice.
        if (table.getShowVerticalLines() && viewColumn > 0) {
            g2.setStroke(new BasicStroke(1));
            g2.setColor(table.getGridColor());
            g2.drawLine(0, 0, 0, h);
        }

        if (table.getShowHorizontalLines() && viewRow > 0) {
            g2.setStroke(new BasicStroke(1));
            g2.setColor(table.getGridColor());
            g2.drawLine(0, 0, w, 0);
        }

        // FRAME marking.
        if (marker == FindingMarker.FRAME) {
            g2.setColor(Color.yellow);
            CellBand.paintFrame(g2, w, h);
        }

        if (styledText != null) {
            // Track available width for text, considering cell padding.
            final Rectangle text = CellBand.textBounds(w, h, i.left, i.right);
            final int y = CellBand.textLineTop(h,
                CellBand.lineHeight(getFontMetrics(primaryFont)));

            int x = text.x;
            // Trailing text is pushed to the right edge only when it fits. Wider text stays
            // left-aligned so the painter cuts it at the end, and the max keeps x inside the left
            // padding.
            if (horizontalAlignment == SwingConstants.TRAILING) {
                final var textWidth = painter.calculateSize(styledText, getWidth(), this).getWidth();
                if (textWidth < text.width) {
                    x = Math.max(text.x, (int) (w - i.left - i.right - textWidth));
                }
            }

            // Keep the text inside the frame.
            if (marker == FindingMarker.FRAME) {
                final Rectangle f = CellBand.frameBounds(w, h);
                // The clip stays one pixel inside the frame on every side, so the text never
                // paints over the yellow frame.
                g2.clipRect(f.x + 1, f.y + 1, f.width - 1 - 1, f.height - 1 - 1);
            }

            painter.paint(styledText, text.width, this, g2, x, y);
        }

        g2.dispose();
    }

    /**
     * How a cell's data issue ({@link #hasIssue}) is marked. The mode depends on the active
     * theme — light or dark — and on whether the cell is painted selected, see {@link #of}.
     */
    enum FindingMarker {
        /** No issue → no marking. */
        NONE,
        /** Light theme, unselected → yellow fill. */
        FILL,
        /** Dark theme — or the cell painted selected → yellow frame. */
        FRAME;

        /**
         * Chooses the marker from theme and selected state.
         *
         * @param aDark     {@code true} for the dark theme; the fill is used on light theme only.
         * @param aSelected Cell is painted selected; selected cells always get the frame.
         */
        static FindingMarker of(final boolean aDark, final boolean aSelected) {
            // A selected cell always gets the frame, because a fill would hide the selection
            // background; the dark theme always uses the frame as well.
            return aDark || aSelected ? FRAME : FILL;
        }
    }
}
