package net.ralsania.dataviewer.ui.filechooser;

import java.awt.FontMetrics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * A {@link FileDisplayView} implementation that shows file entries in a
 * four-column detail table: Name, Size, Type, and Date Modified.
 *
 * <p>Column widths are computed from the font metrics of representative content
 * strings so that they do not bleed into each other. The size column is
 * right-aligned.</p>
 *
 * <p>Row sorting uses {@link TableRowSorter} with a custom comparator that
 * always keeps directories above files regardless of the chosen sort order.
 * A hidden 5th column ({@link FileEntryTableModel#COL_IS_DIR}) carries a
 * sort-key integer (0 = directory, 1 = file); it is permanently removed from
 * the view using {@link JTable#removeColumn}.</p>
 */
public class DetailsFileDisplayView implements FileDisplayView {

	private final FileEntryTableModel tableModel;
	private final JTable table;
	private @Nullable FileDisplayInteractionListener listener;

	public DetailsFileDisplayView(FileIconProvider aIconProvider) {
		tableModel = new FileEntryTableModel();
		table = new JTable(tableModel);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		// Four pixels of padding above the icon height keep the name-column icons from touching
		// the row borders.
		table.setRowHeight(UIHelper.getIconHeight() + 4);
		table.setAutoCreateRowSorter(false); // we supply our own sorter

		// Remove the internal sort-priority column from the visible column model
		table.removeColumn(table.getColumnModel().getColumn(FileEntryTableModel.COL_IS_DIR));

		// Install the name-column cell renderer (icon + text)
		table.getColumnModel().getColumn(FileEntryTableModel.COL_NAME).setCellRenderer(
				new FileEntryNameRenderer(tableModel, aIconProvider));

		configureColumnWidths();
		installCellRenderers();
		installTableSorter();

		// Selection-change notification
		table.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events fire repeatedly during a mouse drag, so only the final one is
			// forwarded.
			if (!e.getValueIsAdjusting() && listener != null) {
				listener.onSelectionChanged();
			}
		});

		// Double-click notification
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && listener != null) {
					listener.onEntryActivated();
				}
			}
		});

		// Keyboard: ENTER = activate, BACK_SPACE = navigate up, DELETE = delete, type-ahead
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Without a listener, key events are left unconsumed and the table's default key
				// handling still applies.
				if (listener == null) return;
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					listener.onEntryActivated();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					listener.onNavigateUp();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					listener.onDeleteRequested();
					e.consume();
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Typed characters are forwarded without regard to the state of the selection.
				char c = e.getKeyChar();
				// Accept printable characters only, and only without Ctrl/Alt held down
				if (listener != null
						&& c != KeyEvent.CHAR_UNDEFINED
						&& !Character.isISOControl(c)
						&& (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0) {
					// Only printable characters reach type-ahead, and only without Ctrl or Alt
					// held, so shortcut chords don't jump the selection.
					listener.onTypeAheadChar(c);
					e.consume();
				}
			}
		});
	}

	// -------------------------------------------------------------------------
	// FileDisplayView contract
	// -------------------------------------------------------------------------

	@Override
	public void setEntries(List<FileEntry> aEntries) {
		// The model is cleared before refilling, so entries from the previous directory never mix
		// with the new ones.
		tableModel.clear();
		tableModel.addAll(aEntries);
	}

	@Override
	public FileEntry getEntryAt(int aModelIndex) {
		return tableModel.getEntryAt(aModelIndex);
	}

	@Override
	public int getEntryCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getSelectedIndex() {
		int viewRow = table.getSelectedRow();
		if (viewRow < 0) return -1;
		// Callers work in model indices, while the table reports view rows that the
		// directory-first sort may have reordered.
		return table.convertRowIndexToModel(viewRow);
	}

	@Override
	public int[] getSelectedIndices() {
		int[] viewRows = table.getSelectedRows();
		int[] modelRows = new int[viewRows.length];
		for (int i = 0; i < viewRows.length; i++) {
			// Each selected view row is mapped back to the model because sorting makes the two
			// orders differ.
			modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
		}
		return modelRows;
	}

	@Override
	public void setSelectedIndex(int aModelIndex) {
		// Out-of-range indices, including -1, clear the selection instead of throwing from the
		// conversion.
		if (aModelIndex >= 0 && aModelIndex < tableModel.getRowCount()) {
			// The sorter can reorder rows, so the model index has to be mapped to its view
			// position before selecting.
			int viewRow = table.convertRowIndexToView(aModelIndex);
			table.setRowSelectionInterval(viewRow, viewRow);
			table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
		} else {
			table.clearSelection();
		}
	}

	@Override
	public JComponent getComponent() {
		return table;
	}

	@Override
	public void setViewEnabled(boolean aEnabled) {
		table.setEnabled(aEnabled);
	}

	@Override
	public void setMultiSelectionEnabled(boolean aEnabled) {
		table.setSelectionMode(aEnabled
				? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
	}

	@Override
	public void setInteractionListener(FileDisplayInteractionListener aListener) {
		this.listener = aListener;
	}

	// -------------------------------------------------------------------------
	// Private setup
	// -------------------------------------------------------------------------

	private void configureColumnWidths() {
		FontMetrics fm = table.getFontMetrics(table.getFont());

		// Size: widest expected formatted size plus padding
		int sizeWidth = fm.stringWidth("1024.0 GB") + 16;
		TableColumn sizeCol = table.getColumnModel().getColumn(FileEntryTableModel.COL_SIZE);
		sizeCol.setPreferredWidth(sizeWidth);
		// The small maximum width keeps extra space from going to this column when the window is
		// widened.
		sizeCol.setMaxWidth(sizeWidth + 20);
		sizeCol.setMinWidth(50);

		// Type: sized for the "Directory" label
		String typeCheckString = "Directory";
		int typeWidth = fm.stringWidth(typeCheckString) + 16;
		TableColumn typeCol = table.getColumnModel().getColumn(FileEntryTableModel.COL_TYPE);
		typeCol.setPreferredWidth(typeWidth);
		typeCol.setMaxWidth(typeWidth + 20);
		typeCol.setMinWidth(50);

		// Date: "2026-12-31 23:59:59"
		int dateWidth = fm.stringWidth("2026-12-31 23:59:59") + 24;
		TableColumn dateCol = table.getColumnModel().getColumn(FileEntryTableModel.COL_DATE);
		dateCol.setPreferredWidth(dateWidth);
		dateCol.setMaxWidth(dateWidth + 30);
		dateCol.setMinWidth(60);
	}

	private void installCellRenderers() {
		SizeCellRenderer sizeRenderer = new SizeCellRenderer();
		sizeRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		table.getColumnModel().getColumn(FileEntryTableModel.COL_SIZE).setCellRenderer(sizeRenderer);

		table.getColumnModel().getColumn(FileEntryTableModel.COL_DATE).setCellRenderer(new DateCellRenderer());
	}

	/**
	 * Installs a {@link DirectoryFirstRowSorter} that:
	 * <ul>
	 *   <li>Comparator for the Name column uses case-insensitive ordering.</li>
	 *   <li>The primary sort key is the hidden {@code COL_IS_DIR} column (so
	 *       directories are always above files), followed by whatever sort column
	 *       the user chose.</li>
	 *   <li>The initial sort is by name ascending.</li>
	 * </ul>
	 */
	private void installTableSorter() {
		DirectoryFirstRowSorter sorter = new DirectoryFirstRowSorter(tableModel);
		table.setRowSorter(sorter);
	}

	// -------------------------------------------------------------------------
	// Inner helper classes
	// -------------------------------------------------------------------------

	/**
	 * Row sorter that always keeps directories above files, regardless of
	 * which column the user clicks.
	 *
	 * <p>Implementation strategy: the hidden {@link FileEntryTableModel#COL_IS_DIR}
	 * column is listed first in every sort-key list. When the user clicks a
	 * column header, {@link #toggleSortOrder(int)} replaces the previous user
	 * sort keys with the clicked column, which becomes the secondary criterion.
	 * {@link #setSortKeys(List)} is overridden to enforce the invariant that the
	 * directory key is always first.</p>
	 */
	private static final class DirectoryFirstRowSorter
			extends TableRowSorter<FileEntryTableModel> {

		/**
		 * setSortKeys calls itself again through super, so this flag stops the directory key from
		 * being prepended a second time.
		 */
		private boolean settingSortKeys; // re-entrancy guard

		DirectoryFirstRowSorter(FileEntryTableModel aModel) {
			super(aModel);
			// Name column: case-insensitive ascending sort (initial state)
			setComparator(FileEntryTableModel.COL_NAME,
					(Comparator<String>) String::compareToIgnoreCase);
			setSortKeys(List.of(new RowSorter.SortKey(FileEntryTableModel.COL_NAME, SortOrder.ASCENDING)));
		}

		@Override
		public void setSortKeys(List<? extends RowSorter.SortKey> aSortKeys) {
			// A nested call passes its keys straight to the superclass because the directory key
			// is already at their head.
			if (settingSortKeys) {
				super.setSortKeys(aSortKeys);
				return;
			}
			settingSortKeys = true;
			try {
				List<RowSorter.SortKey> keys = new ArrayList<>();
				// The directory key comes first at all times; ascending puts 0 (directory) above 1
				// (file) in either user order.
				keys.add(new RowSorter.SortKey(FileEntryTableModel.COL_IS_DIR, SortOrder.ASCENDING));
				if (aSortKeys != null) {
					for (RowSorter.SortKey key : aSortKeys) {
						// Any directory key the caller passes is dropped so it isn't listed twice.
						if (key.getColumn() != FileEntryTableModel.COL_IS_DIR) {
							keys.add(key);
						}
					}
				}
				super.setSortKeys(keys);
			} finally {
				settingSortKeys = false;
			}
		}

		@Override
		public void toggleSortOrder(int aColumn) {
			// The directory ordering can't be flipped by a click, because that column never takes
			// user sorting.
			if (aColumn == FileEntryTableModel.COL_IS_DIR) return; // ignore hidden column
			// Determine current order of the clicked column
			SortOrder newOrder = SortOrder.ASCENDING;
			// A column not yet in the sort keys starts ascending; a column already there has its
			// order flipped.
			for (RowSorter.SortKey key : getSortKeys()) {
				if (key.getColumn() == aColumn) {
					newOrder = (key.getSortOrder() == SortOrder.ASCENDING)
							? SortOrder.DESCENDING
							: SortOrder.ASCENDING;
					break;
				}
			}
			// Keep only the clicked column + the directory key (prepended by setSortKeys)
			setSortKeys(List.of(new RowSorter.SortKey(aColumn, newOrder)));
		}
	}

	/** Renders the Size column with a formatted byte-count string; directories show an empty string. */
	private static final class SizeCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		protected void setValue(Object aValue) {
			// A directory row's Size is null and not a Long, so it renders as an empty cell.
			setText(aValue instanceof Long bytes
					? FileEntryTableModel.formatSize(bytes)
					: "");
		}
	}

	/** Renders the Date column as an ISO-like string; {@code null} FileTime shows empty. */
	private static final class DateCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		protected void setValue(Object aValue) {
			// A null or non-FileTime value renders as an empty cell.
			setText(aValue instanceof FileTime time
					? FileEntryTableModel.formatDate(time)
					: "");
		}
	}
}
