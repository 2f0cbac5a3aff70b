package net.ralsania.dataviewer.ui.tableview.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.TableView;
import net.ralsania.dataviewer.ui.tableview.UiTable2;

import org.jspecify.annotations.Nullable;

/**
 * <strong>Diff view for two table versions.</strong> Built on the {@link TableView} shell. The pane is wrapped in a
 * {@link CompareUiTable} backed by a {@link MergedCompareTableModel}.
 *
 * <p><strong>SQL pane is hidden.</strong> Filtering is done with a {@code ConditionSimple} on the status column.
 */
public final class CompareTableView extends TableView
{
	private static final long serialVersionUID = 1L;

	public CompareTableView(IDataTableRef aCompareTable, CompareConfig aConfig) throws IOException
	{
		super(aCompareTable, aConfig);
		// Runs after the super constructor so getTable() already returns the table made by
		// createUiTable.
		installBanner();
	}

	/**
	 * Wraps the table in an {@link AsyncUiTableModel}, merges it into a {@link MergedCompareTableModel} and shows it through a
	 * {@link CompareUiTable}.
	 */
	@Override
	protected IUiTable createUiTable(IDataTableRef aTable, @Nullable Object aOptions) throws IOException {
		// The options object must be a CompareConfig; null fails here with this message and any
		// other type fails with a ClassCastException.
		CompareConfig cfg = Objects.requireNonNull((CompareConfig) aOptions,
				"CompareTableView requires a CompareConfig option");
		final var inner = new AsyncUiTableModel(aTable);
		final var merged = new MergedCompareTableModel(inner, cfg);
		final var uiTable = new CompareUiTable(merged);
		return new UiTable2(uiTable);
	}

	/** Compare never exposes SQL. Return {@code false} so the shell hides the SQL pane. */
	@Override
	public boolean isSqlPaneAvailable() {
		return false;
	}

	private MergedCompareTableModel getMergedModel() {
		final IUiTable t = getTable();
		// Assumes the model is the MergedCompareTableModel built in createUiTable; any other model
		// throws a ClassCastException.
		return (MergedCompareTableModel) t.getModel();
	}

	// ============ Banner + summary + filter ============

	private void installBanner() {
		final MergedCompareTableModel model = getMergedModel();
		// Counts are read once; the summary label does not update if statuses change later.
		final var counts = model.countRowsByStatus();

		// Banner: a single horizontal row with the table name on the left and a status summary
		// on the right.
		final var banner = new JPanel(new BorderLayout());
		banner.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getSeparatorColor()));
		// Note: do NOT apply a custom background here. Use the look-and-feel defaults for both title and
		// summary so the banner reads naturally in light and dark themes.

		final String tableName = model.getMetaData() != null ? model.getMetaData().getName() : null;
		// Falls back to a fixed title when there is no metadata or the name is null or blank.
		final String titleText = (tableName != null && !tableName.isBlank()) ? tableName : "Comparison";
		final var title = new JLabel(titleText);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		banner.add(title, BorderLayout.WEST);

		final var summary = new JLabel(buildSummaryHtml(counts));
		summary.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		banner.add(summary, BorderLayout.EAST);

		// Filter toolbar: a "show differences only" toggle plus previous/next difference navigation.
		final var toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		final var diffsOnly = new JToggleButton("Show differences only");
		diffsOnly.setToolTipText("Filter to rows whose status is not EQUAL");
		diffsOnly.addActionListener(_ -> applyDifferencesOnlyFilter(diffsOnly.isSelected()));
		toolbar.add(diffsOnly);
		toolbar.add(Box.createHorizontalStrut(8));

		final var prev = new JButton("Previous difference");
		prev.setToolTipText("Move selection to the previous non-EQUAL row");
		prev.addActionListener(_ -> jumpToNextDifference(false));
		toolbar.add(prev);

		final var next = new JButton("Next difference");
		next.setToolTipText("Move selection to the next non-EQUAL row");
		next.addActionListener(_ -> jumpToNextDifference(true));
		toolbar.add(next);

		// Stack banner + toolbar in a wrapper so they share one "North" region.
		final var composite = new JPanel();
		composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
		composite.add(banner);
		composite.add(toolbar);
		// The banner border set above is replaced below, so this is the single separator under the
		// whole North area.
		composite.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getSeparatorColor()));
		// The separator line now comes from the composite; clearing the banner's own border avoids
		// a double line beneath it.
		banner.setBorder(BorderFactory.createEmptyBorder());

		add(composite, BorderLayout.NORTH);
		revalidate();
	}

	private String buildSummaryHtml(Map<RowStatus, Long> aCounts) {
		// Missing statuses count as zero, so an empty map gives all zeros.
		final long equal = aCounts.getOrDefault(RowStatus.EQUAL, 0L);
		final long modified = aCounts.getOrDefault(RowStatus.MODIFIED, 0L);
		final long onlyA = aCounts.getOrDefault(RowStatus.ONLY_IN_A, 0L);
		final long onlyB = aCounts.getOrDefault(RowStatus.ONLY_IN_B, 0L);

		// The only-in-B count uses the removed foreground colour as text colour, while only-in-A
		// uses the added colour as background.
		final String removedHex = toHex(resolveRemovedFg());
		final String addedHex = toHex(resolveAddedBg());

		final var sb = new StringBuilder("<html>");
		sb.append("equal: ").append(equal);
		sb.append(" \u00b7 modified: ").append(modified);
		sb.append(" \u00b7 <span style='background-color:").append(addedHex)
		  .append("'>only-in-A: ").append(onlyA).append("</span>");
		sb.append(" \u00b7 <span style='color:").append(removedHex)
		  .append("'>only-in-B: ").append(onlyB).append("</span>");
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * Installs a {@link net.ralsania.datatable.condition.ConditionSimple} matching {@code _STATUS <> 'EQUAL'} via the controller's
	 * {@code setCondition} pathway. When {@code aEnable} is false, clears the filter.
	 */
	private void applyDifferencesOnlyFilter(boolean aEnable) {
		if (aEnable) {
			// Filters on the status column by enum name, so it relies on _STATUS holding RowStatus
			// names.
			final var cond = ConditionSimple.builder()
					.column("_STATUS")
					.operator(ConditionOperator.NE)
					.valueString(RowStatus.EQUAL.name())
					.build();
			getController().setCondition(cond);
		}
		else {
			// Null clears the condition, showing all rows again.
			getController().setCondition(null);
		}
	}

	/**
	 * Moves the table selection forward/backward to the next non-EQUAL row. View-side iteration so the column sort / filter the user
	 * currently has applied is respected.
	 */
	private void jumpToNextDifference(boolean aForward) {
		final IUiTable t = getTable();
		final MergedCompareTableModel model = getMergedModel();
		final int viewRowCount = t.getRowCount();
		if (viewRowCount <= 0) {
			return;
		}
		int from = t.getSelectedRow();
		if (from < 0) {
			// With no selection, start just outside the range so the first candidate is row 0
			// going forward or the last row going back.
			from = aForward ? -1 : viewRowCount;
		}
		int step = 1;
		// Scans at most one full pass and stops at either edge without wrapping; if no difference
		// lies in that direction the selection stays unchanged.
		while (step <= viewRowCount) {
			final int candidate = aForward ? from + step : from - step;
			if (candidate < 0 || candidate >= viewRowCount) {
				break;
			}
			// Candidates are view indexes; the status is looked up by model index, so the user's
			// sort and filter decide the visiting order.
			final int modelRow = t.convertRowIndexToModel(candidate);
			final RowStatus rs = model.getRowStatus(modelRow);
			// A null status is treated like EQUAL and skipped.
			if (rs != null && rs != RowStatus.EQUAL) {
				t.setRowSelectionInterval(candidate, candidate);
				t.scrollCellToVisible(candidate, 0);
				return;
			}
			step++;
		}
	}

	// ============ Colors + helpers ============

	private static Color getSeparatorColor() {
		final Color c = UIManager.getColor("Separator.foreground");
		// Gray is the fallback when the look and feel defines no separator colour.
		return c != null ? c : Color.GRAY;
	}

	private static Color resolveRemovedFg() {
		final Color c = UIManager.getColor("Diff.removedForeground");
		if (c != null) {
			return c;
		}
		// Theme-dependent fallback used only when the look and feel has no Diff.removedForeground
		// key.
		return UIHelper.isDarkTheme() ? new Color(0xFF, 0x6B, 0x6B) : new Color(0xB0, 0x00, 0x20);
	}

	private static Color resolveAddedBg() {
		final Color c = UIManager.getColor("Diff.addedBackground");
		if (c != null) {
			return c;
		}
		// Theme-dependent fallback used only when the look and feel has no Diff.addedBackground
		// key.
		return UIHelper.isDarkTheme() ? new Color(45, 74, 45) : new Color(200, 230, 200);
	}

	private static String toHex(Color aColor) {
		// Alpha is dropped; for example RGB 200, 230, 200 gives #C8E6C8.
		return String.format("#%02X%02X%02X", aColor.getRed(), aColor.getGreen(), aColor.getBlue());
	}
}
