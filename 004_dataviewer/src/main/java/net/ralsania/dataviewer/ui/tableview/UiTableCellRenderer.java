/*
 * Renders each cell of a UiTable as styled text drawn by a StyledTextPainter, with one component
 * reused for every cell as Swing renderers are. getTableCellRendererComponent stores the cell's
 * position, value, column meta and selection state in fields, picks alignment and colours, and
 * builds a StyledText for the table's value display mode; paintComponent, getPreferredSize and
 * getToolTipText read those fields afterwards. Doubles with many fraction digits can be shown as a
 * repeating decimal with the period overlined; encodePeriod computes this and memoises it in a
 * static, size-bounded, access-ordered cache. Cells with validation findings get a highlight and a
 * tooltip whose findings part is built by a scheduled task.
 */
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
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.report.MemberFindingReport;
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
import net.ralsania.dataviewer.ui.text.HexBoxPlaceholderPainter;
import net.ralsania.dataviewer.ui.text.StyledText;
import net.ralsania.dataviewer.ui.text.StyledTextPainter;
import net.ralsania.dataviewer.ui.text.StyledTextSpan;

import org.jspecify.annotations.Nullable;

public class UiTableCellRenderer extends JComponent
		implements TableCellRenderer {

	private static final long serialVersionUID = -2265959794034835358L;
	/**
	 * Minimum number of digits after the decimal point in the native string before period
	 * detection is tried; shorter decimals are shown unchanged.
	 */
	private static final int PERIOD_MIN_FRACTION_DIGITS = 10;
	private static final int PERIOD_MAX_LENGTH = 12;
	/**
	 * Upper bound on cached entries, enforced by removeEldestEntry below.
	 */
	private static final int PERIOD_CACHE_MAX = 4096;
	// Cached marker for values without a displayable period
	private static final PeriodEncoded PERIOD_NONE =
			new PeriodEncoded("", "");
	/**
	 * Access-ordered because the third constructor argument is true, so get moves an entry to the
	 * end and eviction drops the least recently used key. Keys are raw bit patterns from
	 * Double.doubleToLongBits, so 0.0 and -0.0 are separate keys. The map is static and shared by
	 * every renderer instance.
	 */
	private static final LinkedHashMap<Long, PeriodEncoded> PERIOD_CACHE =
			new LinkedHashMap<Long, PeriodEncoded>(256, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(
						Map.Entry<Long, PeriodEncoded> aEldest) {
					// Checked after each put: when the 4097th entry arrives the least recently
					// accessed one is removed, keeping at most 4096.
					return size() > PERIOD_CACHE_MAX;
				}
			};

	/**
	 * prefix holds sign, integer part, point and non-repeating digits; period holds the repeating
	 * digits that get drawn overlined.
	 */
	public record PeriodEncoded(String prefix, String period) {}

	private transient @Nullable IDataValue value;
	private transient DataTableColumnMeta column;
	private UiTable table;
	private boolean paintSelected = false;
	@Setter
	@Getter
	private int horizontalAlignment = SwingConstants.LEADING;
	private transient StyledTextPainter painter;
	private transient ChainedFont font;
	@Getter
	private transient @Nullable StyledText styledText;
	private @Nullable Color labelColor;
	/**
	 * Index 0 is the normal row background and index 1 the alternating one, chosen by viewRow % 2
	 * for unselected cells.
	 */
	private Color[] backgroundColors = new Color[2];
	private Insets insets;
	/**
	 * Set per cell from the table's findings; drives the highlight in paintComponent and the
	 * scheduled tooltip path.
	 */
	private boolean hasIssue;

	/**
	 * View coordinates of the cell configured last; used for striping, grid lines and the tooltip
	 * key.
	 */
	private int viewRow;
	private int viewColumn;

	public UiTableCellRenderer() {
		painter = new StyledTextPainter();
		// Cells are single-line: text that does not fit is cut, with the cut indicator in the
		// table font set by updateUI.
		painter.setAllowLineWrapping(false);
		painter.setCutOnOverflow(true);
		// Must run after the painter is created because updateUI configures its fonts.
		updateUI();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		FontHelper fh = FontHelper.getSharedInstance();
		Font pf = UIManager.getFont("Table.font");
		float size = pf.getSize2D();
		painter.setCutIndicatorFont(pf);
		painter.setPlaceholderPainter(
				new HexBoxPlaceholderPainter(pf, Color.red, null, Color.red,
						1, 0));
		font = new ChainedFont(pf, fh.getFallbackFont(size),
				fh.getSymbolFont(size), fh.getEmojiFont(size));
		setBorder(UIManager.getBorder("Table.cellNoFocusBorder"));
		// The insets object is reused; if the look and feel border has no horizontal padding, a
		// 3/4 pixel empty border replaces it so text does not touch the cell edges.
		insets = getInsets(insets);
		var i = insets;
		if (i.left + i.right == 0) {
			var b = BorderFactory.createEmptyBorder(3, 4, 3, 4);
			setBorder(b);
		}

		labelColor = UIHelper.getLabelTextColor();

        // When the look and feel defines no alternate row colour, one is derived from the normal
        // background.
        if (backgroundColors != null) {
            backgroundColors[0] = UIManager.getColor("Table.background");
            backgroundColors[1] = UIManager.getColor("Table.alternateRowColor");
            if (backgroundColors[1] == null) {
                backgroundColors[1] = UIHelper.getAlternatingColor(backgroundColors[0]);
            }
        }
	}

    @Override
    public @Nullable String getToolTipText(MouseEvent aEvent) {
        if (value == null) {
            return null;
        }
		String quickTip = new ToolTipBuilder().append(column, value).build();

		// Without findings the synchronous tooltip is all there is.
		if (!hasIssue) {
			return quickTip;
		}

		// The renderer's fields are overwritten for every cell rendered, so the values are copied
		// to locals before the lambda, which may run later.
		int capturedViewRow = viewRow;
		DataTableColumnMeta capturedColumn = column;
		IDataValue capturedValue = value;
		UiTable capturedTable = table;
		Object key = List.of("cell", capturedViewRow, viewColumn);
		return AsyncToolTipSupport.scheduleTooltip(key, quickTip, () -> {
			ToolTipBuilder ttb = new ToolTipBuilder().append(capturedColumn,
					capturedValue);
			// View row is mapped to the model row and then to the real row index, the index the
			// findings are checked against.
			int mrow = capturedTable.convertRowIndexToModel(capturedViewRow);
			int rowIdx = (int) capturedTable.getModel()
					.getRealRowIndex(mrow);

			MemberFindingReport mfr = capturedTable.getFindings();
			if (mfr == null) {
				return ttb.build();
			}

			List<ValidationFinding> varFindings =
					mfr.getFindingsForVariable(capturedColumn.getName());
			List<ValidationFinding> findings = new ArrayList<>();
			int n = varFindings.size();
			// Keeps only this column's findings that cover this row.
			for (int i = 0; i < n; i++) {
				ValidationFinding vf = varFindings.get(i);
				if (vf.containsRow(rowIdx)) {
					findings.add(vf);
				}
			}

			if (!findings.isEmpty()) {
				ttb.append("Validation Findings", findings.size());
				// The header shows the full count but at most 10 findings are listed; with 14
				// matches, only the first 10 appear.
				int limit = Math.min(10, findings.size());
				for (int i = 0; i < limit; i++) {
					ttb.appendLine().append(findings.get(i));
				}
			}

			return ttb.build();
		});
	}

	protected int getColumnAlignment(UiTable aTable, int aViewColumn,
			DataTableColumnMeta aColumn) {
		var type = aColumn.getType();
		var tca = aTable.isCategoricalFormatAt(aViewColumn);
		switch (type) {
		// Relies on fall-through: these types are TRAILING unless the column is shown in
		// categorical format, in which case control falls into default and returns LEADING.
		case BOOLEAN, COMPLEX, MISSING, DOUBLE, LONG:
			if (!tca) {
				return SwingConstants.TRAILING;
			}
		default:
			return SwingConstants.LEADING;
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable aTable,
			Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow,
			int aColumn) {
		// Stores the cell's state in fields that paintComponent, getPreferredSize and
		// getToolTipText read, so it must run before each paint of a cell.
		viewRow = aRow;
		viewColumn = aColumn;
		value = (IDataValue) aValue;
		table = (UiTable) aTable;
		IUiTableModel m = table.getModel();
		int mcol = table.convertColumnIndexToModel(aColumn);
		int mrow = table.convertRowIndexToModel(aRow);
		column = m.getColumn(mcol);
		paintSelected = aIsSelected;

		horizontalAlignment = getColumnAlignment(table, viewColumn, column);
		// Sets the field directly and again through the Lombok setter; both write the same field.
		setHorizontalAlignment(horizontalAlignment);
		TableView.ValueDisplayMode vdm = table.getValueDisplayMode();
		if (vdm == null) {
			vdm = TableView.ValueDisplayMode.NATIVE;
		}

		// Uses the value itself when it is already formatted, otherwise asks the model for the
		// formatted value.
		DataValueFormatted rawDvf = value instanceof DataValueFormatted dvfCast
				? dvfCast
				: m.getFormattedValueAt(mrow, mcol);
		var dvf = rawDvf == null ? null
				: (DataValueFormatted) DataValueSupport
						.getCleanedValue(rawDvf);
		// Reference comparison: when getCleanedValue returns a different instance the value counts
		// as unprecise and native text gets a ≈ prefix.
		boolean isUnprecise = dvf != rawDvf;

		hasIssue = hasIssuesAtCell(column, mrow);
		String nativeStr =
				dvf != null ? dvf.getNativeValue().getValueAsString() : null;

		// Skipped in FORMATTED mode, where only the formatted text is shown.
		PeriodEncoded periodEncoded = null;
		if (dvf != null && vdm != TableView.ValueDisplayMode.FORMATTED
				&& shouldDetectPeriod(dvf, nativeStr)) {
			periodEncoded =
					encodePeriod(dvf.getNativeValue().getValueAsDouble());
		}

		Color c1;
		Color c2;
		Color bg;
		if (paintSelected) {
			c1 = UIManager.getColor("Table.selectionForeground");
			c2 = UIManager.getColor("Table.selectionForeground");
			bg = UIManager.getColor("Table.selectionBackground");
		} else {
			c1 = table.getForeground();
			c2 = labelColor != null ? labelColor : c1;
			// Striping by view row; row 5 uses backgroundColors[1].
			bg = backgroundColors[viewRow % 2];
		}
		setBackground(bg);

		// Nothing to draw, but the background was already set so the cell is still filled.
		if (dvf == null) {
			styledText = null;
			return this;
		}

		String nativeStrNn = nativeStr != null ? nativeStr : "";

		switch (vdm) {
		case BOTH: {
			String valueLabel = dvf.getFormattedValue();

			// If the label equals the native text it is shown once; otherwise the cell reads
			// native, " - ", then the label in the label colour.
			boolean labelEqualsNative = Objects.equals(nativeStrNn,
					valueLabel);
			if (periodEncoded != null) {
				var prefix = StyledTextSpan.builder().font(font)
						.foreground(c1).text(periodEncoded.prefix()).build();
				var period =
						StyledTextSpan.builder().font(font).foreground(c1)
								.text(periodEncoded.period()).overline(true)
								.build();
				if (labelEqualsNative) {
					styledText = StyledText.create(prefix, period);
				} else {
					var sep = StyledTextSpan.builder().font(font)
							.foreground(c1).text(" - ").build();
					var spl = StyledTextSpan.builder().font(font)
							.foreground(c2).text(valueLabel).build();
					styledText = StyledText.create(prefix, period, sep, spl);
				}
				break;
			}

			String shown =
					isUnprecise ? "\u2248" + nativeStrNn : nativeStrNn;
			var spn = StyledTextSpan.builder().font(font).foreground(c1)
					.text(shown).build();
			if (labelEqualsNative) {
				styledText = StyledText.create(spn);
			} else {
				var sep = StyledTextSpan.builder().font(font).foreground(c1)
						.text(" - ").build();
				var spl = StyledTextSpan.builder().font(font).foreground(c2)
						.text(valueLabel).build();
				styledText = StyledText.create(spn, sep, spl);
			}
			break;
		}

		case FORMATTED: {
			var spl = StyledTextSpan.builder().font(font).foreground(c1)
					.text(dvf.getFormattedValue()).build();
			styledText = StyledText.create(spl);
			break;
		}

		// NATIVE and any other mode: native text only, or prefix plus overlined period.
		default: {
			if (periodEncoded != null) {
				var prefix = StyledTextSpan.builder().font(font).foreground(c1)
						.text(periodEncoded.prefix()).build();
				var period =
						StyledTextSpan.builder().font(font).foreground(c1)
								.text(periodEncoded.period()).overline(true)
								.build();
				styledText = StyledText.create(prefix, period);
				break;
			}

			String shown =
					isUnprecise ? "\u2248" + nativeStrNn : nativeStrNn;
			var spn = StyledTextSpan.builder().font(font).foreground(c1)
					.text(shown).build();
			styledText = StyledText.create(spn);
			break;
		}
		}

		return this;
	}

	private static boolean shouldDetectPeriod(
			DataValueFormatted aDvf, @Nullable String aNativeStr) {
		// Configuration can turn period display off; it is on by default.
		if (!AppConfig.get().displayDoublePeriods.getOrDefault(true)) {
			return false;
		}
		if (aDvf.getType() != DataValueType.DOUBLE) {
			return false;
		}
		if (aNativeStr == null) {
			return false;
		}
		return countFractionDigits(aNativeStr) >= PERIOD_MIN_FRACTION_DIGITS;
	}

	/**
	 * Counts digits between '.' and an exponent marker or the end. For "0.3333333333E-5": dot at
	 * 1, E at 12, so 12 - 1 - 1 = 10. No point gives 0.
	 */
	private static int countFractionDigits(String aStr) {
		int dot = aStr.indexOf('.');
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
	 * NaN and infinities never get a period. Results are cached by bit pattern, and PERIOD_NONE is
	 * stored for values without a usable period so those are not analysed again either.
	 */
	public static @Nullable PeriodEncoded encodePeriod(double aValue) {
		if (Double.isNaN(aValue) || Double.isInfinite(aValue)) {
			return null;
		}
		Long key = Double.doubleToLongBits(aValue);
		PeriodEncoded cached = PERIOD_CACHE.get(key);
		if (cached != null) {
			return cached == PERIOD_NONE ? null : cached;
		}
		PeriodDetector.PeriodInfo info = PeriodDetector.analyze(aValue);
		PeriodEncoded enc = PERIOD_NONE;
		// A period of more than 12 digits is cached as none.
		if (info.hasPeriod() && info.periodDigits().length <= PERIOD_MAX_LENGTH) {
			StringBuilder prefix = new StringBuilder();
			if (info.negative()) {
				prefix.append('-');
			}
			prefix.append(info.integerPart()).append('.');
			for (int d : info.preDigits()) {
				prefix.append(d);
			}
			StringBuilder period = new StringBuilder(info.periodDigits().length);
			for (int d : info.periodDigits()) {
				period.append(d);
			}
			enc = new PeriodEncoded(prefix.toString(), period.toString());
		}
		PERIOD_CACHE.put(key, enc);
		return enc == PERIOD_NONE ? null : enc;
	}

	private boolean hasIssuesAtCell(DataTableColumnMeta aColumn,
			int aModelRow) {
		return table.hasFindingsAtCell(aColumn, aModelRow);
	}

	@Override
	public Dimension getPreferredSize() {
		// An explicitly set preferred size wins.
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		var i = getInsets();
		if (styledText != null) {
			// Text size plus insets, each dimension rounded up: 41.2 x 15.6 with insets 3,4,3,4
			// gives 50 x 22.
			var dim = painter.calculateSize(styledText, 0d, this);
			return new Dimension(
					(int) Math.ceil(dim.getWidth()) + i.left + i.right,
					(int) Math.ceil(dim.getHeight()) + i.top + i.bottom);
		} else {
			// Empty cell: no text width, one line of font height.
			var f = getFont();
			if (f == null) {
				f = UIManager.getFont("Table.font");
			}
			int h = getFontMetrics(f).getHeight();
			return new Dimension(i.left + i.right, h + i.top + i.bottom);

		}
	}

	@Override
	protected void paintComponent(Graphics aG) {
		// Draws on a copy of the Graphics so hint, colour and stroke changes stay local; the copy
		// is disposed at the end.
		Graphics2D g2 = (Graphics2D) aG.create();
		int w = getWidth();
		int h = getHeight();

		insets = getInsets(insets);
		var i = insets;

		// Applies the desktop's text rendering hints when the toolkit provides them.
		Map<?, ?> desktopHints =
				(Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty(
						"awt.font.desktophints");
		if (desktopHints != null) {
			g2.addRenderingHints(desktopHints);
		}
		g2.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);

		g2.setColor(getBackground());
		g2.fillRect(0, 0, w, h);

        // Dark themes get a yellow outline; light themes fill the cell yellow, with a derived
        // shade on odd rows, except when selected, so selected light-theme cells keep the
        // selection background.
        if (table.isDisplayFindings() && hasIssue) {
            if (UIHelper.isDarkTheme()) {
                g2.setColor(Color.yellow);
                g2.setStroke(new BasicStroke(1.3f));
                g2.drawRect(1, 1, w - 4, h - 4);
            } else if (!paintSelected) {
                Color c = Color.yellow;
                if (viewRow % 2 == 1) {
                    c = UIHelper.getAlternatingColor(Color.yellow);
                }
                g2.setColor(c);
                g2.fillRect(0, 0, w, h);
            }
        }

		// Grid lines are drawn on the left and top edges, skipping the first column and row, so
		// each line between two cells is drawn once.
		if (table.getShowVerticalLines() && viewColumn > 0) {
			g2.setStroke(new BasicStroke(1f));
			g2.setColor(table.getGridColor());
			g2.drawLine(0, 0, 0, h);
		}

		if (table.getShowHorizontalLines() && viewRow > 0) {
			g2.setStroke(new BasicStroke(1f));
			g2.setColor(table.getGridColor());
			g2.drawLine(0, 0, w, 0);
		}

		if (styledText != null) {
			double textHeight =
					painter.calculateSize(styledText, 0d, this).getHeight();
			// Centres vertically: height 22 and text height 16 give y = 3.
			int y = (int) ((h - textHeight) / 2d);
			int x = i.left;
			// When the text fits, x = availWidth - textWidth: width 100 with insets 4 and 4 and
			// text 50 gives 92 - 50 = 42. Text too wide stays at the left inset and is cut.
			if (horizontalAlignment == SwingConstants.TRAILING) {
				int availWidth = w - i.left - i.right;
				double textWidth = painter
						.calculateSize(styledText, getWidth(), this)
						.getWidth();
				if (textWidth < availWidth) {
					x = (int) (availWidth - textWidth);
				}
			}
			painter.paint(styledText, getWidth() - (double) i.left - i.right,
					this, g2, x, y);
		}

		g2.dispose();
	}

}
