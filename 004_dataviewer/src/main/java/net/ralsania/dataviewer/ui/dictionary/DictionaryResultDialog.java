/*
 * Shows the result of an install run in a modal dialog. It builds a fresh DictionaryTableModel
 * from the catalog and the installed versions, then feeds it each outcome so the Status column
 * fills. The model is shown read-only with the include column collapsed. TooltipTable escapes and
 * word-wraps each hovered text cell so long status details can be read in full.
 */
package net.ralsania.dataviewer.ui.dictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * The per-dictionary outcome of an installation run, plus the licence-record location.
 *
 * <p>Presentation is plain text in a table; hovering a cell shows its full text as a tooltip.
 */
public final class DictionaryResultDialog {
	private DictionaryResultDialog() {
	}

	/**
	 * Shows the outcomes next to the given installed-version map.
	 */
	public static void show(final @Nullable Component parent, final List<DictionaryType> types, final Map<String, String> installedVersions, final List<InstallOutcome> outcomes, final Path store) {
		final DictionaryTableModel model = new DictionaryTableModel(types, installedVersions);
		// applyOutcome drops any outcome whose type matches no catalog row, so such outcomes never
		// appear.
		outcomes.forEach(model::applyOutcome);

		final JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Dictionary store: " + store), BorderLayout.NORTH);

		final JTable table = new TooltipTable(model);
		// Hide the include column.
		table.getColumnModel().getColumn(DictionaryTableModel.COL_INCLUDE).setMaxWidth(0);
		// Both limits are set to zero so the include column takes up no width.
		table.getColumnModel().getColumn(DictionaryTableModel.COL_INCLUDE).setMinWidth(0);
		// Disabling the table stops the include check boxes from being edited, so the table only
		// displays results.
		table.setEnabled(false);
		final JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(880, 200));
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(new JLabel("Each installed dictionary's licence text is written to its own LICENSES folder; provenance is recorded in SOURCES.md in the store."), BorderLayout.SOUTH);

		final SimpleDialog dialog = new SimpleDialog(parent, panel, SimpleDialog.DialogOption.OK);
		dialog.setTitle("Dictionary installation results");
		dialog.lockAsMinimumSize();
		dialog.askUser();
	}

	/** Table that shows the hovered cell's text as a tooltip, HTML-wrapped so long messages stay readable. */
	private static final class TooltipTable extends JTable {
		private static final long serialVersionUID = 1L;
		/**
		 * A line breaks once it would exceed this many characters, not counting the spaces between
		 * words.
		 */
		private static final int WRAP = 100;

		TooltipTable(final TableModel model) {
			super(model);
		}

		@Override
		public @Nullable String getToolTipText(final MouseEvent event) {
			final int row = rowAtPoint(event.getPoint());
			final int column = columnAtPoint(event.getPoint());
			// Outside any cell, JTable's own tooltip handling applies.
			if (row < 0 || column < 0) {
				return super.getToolTipText(event);
			}
			final Object value = getValueAt(row, column);
			// Only non-blank String cells get a tooltip; the Boolean include cell and empty status
			// cells return null, so no tooltip shows.
			if (value instanceof String text && !text.isBlank()) {
				// Escaping comes before wrapping, so angle brackets in a message show literally
				// and only the inserted breaks act as markup.
				return "<html>" + wrap(escape(text));
			}
			return null;
		}

		private static String escape(final String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		private static String wrap(final String text) {
			final StringBuilder sb = new StringBuilder(text.length() + 32);
			int lineStart = 0;
			for (final String word : text.split(" ")) {
				// With 95 characters on the current line, an 8-character word gives 103, which is
				// over 100, so a break is inserted. The length check keeps a first word longer
				// than 100 from starting with an empty line.
				if (sb.length() - lineStart + word.length() > WRAP && sb.length() > lineStart) {
					sb.append("<br>");
					lineStart = sb.length();
				} else if (sb.length() > lineStart) {
					sb.append(' ');
				}
				sb.append(word);
			}
			return sb.toString();
		}
	}
}
