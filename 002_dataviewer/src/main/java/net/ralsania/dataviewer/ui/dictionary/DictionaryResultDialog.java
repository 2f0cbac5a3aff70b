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
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Shows the outcome of an installation run, per dictionary, in the layout of the dictionary table.
 */
public final class DictionaryResultDialog {
	private DictionaryResultDialog() {
		// not meant to be instantiated
	}

	public static void show(@Nullable Component aParent, List<DictionaryType> aTypes, Map<String, String> aInstalled, List<InstallOutcome> aOutcomes, Path aStore) {
		// The result table is the dictionary table with the outcomes applied.
		DictionaryTableModel model = new DictionaryTableModel(aTypes, aInstalled);
		// Outcomes are applied in list order, so a later outcome for the same dictionary overrides
		// an earlier one.
		aOutcomes.forEach(model::applyOutcome);

		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Dictionary store: " + aStore), BorderLayout.NORTH);

		// A TooltipTable, so text cut off in a narrow cell can still be read in full.
		JTable table = new TooltipTable(model);
		// The first column is hidden; nothing here can be ticked.
		table.getColumnModel().getColumn(0).setMaxWidth(0);
		table.getColumnModel().getColumn(0).setMinWidth(0);
		// Disabling stops editing and selection, but tooltips still show.
		table.setEnabled(false);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(880, 200));
		panel.add(scroll, BorderLayout.CENTER);

		panel.add(WrappedText.label(
				"Each installed dictionary's licence text is written to its own LICENSES folder. "
						+ "Where each one came from is recorded in SOURCES.md in the store."
		), BorderLayout.SOUTH);

		SimpleDialog dialog = new SimpleDialog(aParent, panel, SimpleDialog.DialogOption.OK);
		dialog.setTitle("Dictionary installation results");
		dialog.lockAsMinimumSize();
		dialog.askUser();
	}

	/**
	 * Shows a cell's full text as a tooltip, wrapped by hand with {@code <br>}.
	 */
	private static final class TooltipTable extends JTable {
		private static final long serialVersionUID = 1L;

		/** The length of a tooltip line, in characters. */
		private static final int WRAP = 100;

		TooltipTable(TableModel aModel) {
			super(aModel);
		}

		@Override
		public @Nullable String getToolTipText(MouseEvent aEvent) {
			int row = rowAtPoint(aEvent.getPoint());
			int column = columnAtPoint(aEvent.getPoint());
			if(row < 0 || column < 0) {
				// Outside any cell the default tooltip behaviour applies.
				return super.getToolTipText(aEvent);
			}
			Object value = getValueAt(row, column);
			// Non-string and blank cells give no tooltip, rather than an empty box.
			if(!(value instanceof String text) || text.isBlank()) {
				return null;
			}
			// Escaped before wrapping, so the "<br>" tags added by wrap are the only markup;
			// lengths count entity characters, so "&amp;" counts as five.
			return "<html>" + wrap(escape(text));
		}

		private static String escape(String aText) {
			return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		/** Breaks the text only at a space, so that no word is ever cut. */
		private static String wrap(String aText) {
			StringBuilder sb = new StringBuilder(aText.length() + 32);
			int lineStart = 0;
			// Splitting with a limit of 0 drops trailing empty strings; doubled spaces still give
			// empty words, which take up no length.
			for(String word : aText.split(" ", 0)) {
				// A word longer than WRAP that starts a line is kept whole; for example, a
				// 150-character word gets a line of its own.
				if(sb.length() - lineStart + word.length() > WRAP && sb.length() > lineStart) {
					sb.append("<br>");
					lineStart = sb.length();
				} else if(sb.length() > lineStart) {
					sb.append(' ');
				}
				sb.append(word);
			}
			return sb.toString();
		}
	}
}
