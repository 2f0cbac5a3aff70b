package net.ralsania.dataviewer.ui.filechooser;

import java.awt.FontMetrics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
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
 * Table-based file display view with the columns Name (with file-type icon),
 * Size (human-readable), Type and Date Modified (formatted).
 *
 * <p>Size values are rendered from {@link Long} via {@code SizeCellRenderer};
 * date values are rendered from {@link java.nio.file.attribute.FileTime} via
 * {@code DateCellRenderer}. This keeps numeric/date sorting correct.</p>
 *
 * <p>Selection mode is controlled by
 * {@link #setMultiSelectionEnabled(boolean)}; row height follows icon size.</p>
 */
public class DetailsFileDisplayView implements FileDisplayView {

	private final FileEntryTableModel tableModel = new FileEntryTableModel();
	private final JTable table = new JTable( tableModel );
	private @Nullable FileDisplayInteractionListener listener;

	/**
	 * Creates a new table view with default configuration.
	 *
	 * @param aIconProvider the icon provider for the name column.
	 */
	public DetailsFileDisplayView(FileIconProvider aIconProvider) {
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.setShowGrid( false );
		// Four pixels of padding keep the icon from touching the row borders.
		table.setRowHeight( UIHelper.getIconHeight() + 4 );
		table.setAutoCreateRowSorter( false );

		// Remove the hidden sort-key column (model column 4) from the view
		table.removeColumn( table.getColumnModel().getColumn( 4 ) );

		// Name column
		table.getColumnModel().getColumn( 0 ).setCellRenderer( new FileEntryNameRenderer( tableModel, aIconProvider ) );

		// Column widths and type-safe renderers (size receives Long, right aligned)
		configureColumnWidths();
		installCellRenderers();

		// In-memory sorting: directories first, then by selected column
		installTableSorter();

		table.getSelectionModel().addListSelectionListener( event -> {
			// Adjusting events arrive during a drag selection; the listener hears only the final
			// state.
			if ( !event.getValueIsAdjusting() && listener != null ) {
				listener.onSelectionChanged();
			}
		} );

		// Mouse: double-click → activate
		table.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aEvent) {
				if ( aEvent.getClickCount() == 2 && listener != null ) {
					listener.onEntryActivated();
				}
			}
		} );

		// Keyboard: Enter → activate, Backspace → up, Delete → delete
		table.addKeyListener( new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent aEvent) {
				if ( listener == null ) {
					return;
				}
				if ( aEvent.getKeyCode() == KeyEvent.VK_ENTER ) {
					listener.onEntryActivated();
					aEvent.consume();
				} else if ( aEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
					listener.onNavigateUp();
					aEvent.consume();
				} else if ( aEvent.getKeyCode() == KeyEvent.VK_DELETE ) {
					listener.onDeleteRequested();
					aEvent.consume();
				}
			}

			@Override
			public void keyTyped(KeyEvent aEvent) {
				char c = aEvent.getKeyChar();
				if ( listener != null && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl( c ) ) {
					// Ctrl and Alt combinations are left to shortcuts rather than treated as
					// type-ahead.
					if ( (aEvent.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0 ) {
						listener.onTypeAheadChar( c );
						aEvent.consume();
					}
				}
			}
		} );


	}

	@SuppressWarnings("java:S5846")
	@Override
	public void setEntries(List<FileEntry> aEntries) {
		// Indices from getSelectedIndex and getEntryAt are model indices; the sorter maps them to
		// view rows, so they survive re-sorting.
		tableModel.clear();
		tableModel.addAll( aEntries );
	}

	@Override
	public FileEntry getEntryAt(int aModelIndex) {
		return tableModel.getEntryAt( aModelIndex );
	}

	@Override
	public int getEntryCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getSelectedIndex() {
		int viewRow = table.getSelectedRow();
		if ( viewRow < 0 ) {
			return -1;
		}
		return table.convertRowIndexToModel( viewRow );
	}

	@Override
	public int[] getSelectedIndices() {
		int[] viewRows = table.getSelectedRows();
		int[] modelRows = new int[viewRows.length];
		for ( int i = 0; i < viewRows.length; i++ ) {
			modelRows[i] = table.convertRowIndexToModel( viewRows[i] );
		}
		return modelRows;
	}

	@Override
	public void setSelectedIndex(int aModelIndex) {
		if ( aModelIndex >= 0 && aModelIndex < tableModel.getRowCount() ) {
			// The model index must be converted because the view is sorted with directories first.
			int viewRow = table.convertRowIndexToView( aModelIndex );
			table.setRowSelectionInterval( viewRow, viewRow );
			table.scrollRectToVisible( table.getCellRect( viewRow, 0, true ) );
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
		table.setEnabled( aEnabled );
	}

	@Override
	public void setMultiSelectionEnabled(boolean aEnabled) {
		table.setSelectionMode( aEnabled
				? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION );
	}

	@Override
	public void setInteractionListener(FileDisplayInteractionListener aListener) {
		this.listener = aListener;
	}

	// -------------------------------------------------------------------------

	private void configureColumnWidths() {
		FontMetrics fm = table.getFontMetrics( table.getFont() );

		// Size column
		int sizeWidth = fm.stringWidth( "1024.0 GB" ) + 16;
		TableColumn sizeCol = table.getColumnModel().getColumn( 1 );
		sizeCol.setPreferredWidth( sizeWidth );
		sizeCol.setMaxWidth( sizeWidth + 20 );
		sizeCol.setMinWidth( 50 );

		// Type column
		int typeWidth = fm.stringWidth( "Directory" ) + 16;
		TableColumn typeCol = table.getColumnModel().getColumn( 2 );
		typeCol.setPreferredWidth( typeWidth );
		typeCol.setMaxWidth( typeWidth + 20 );
		typeCol.setMinWidth( 50 );

		// Date column
		int dateWidth = fm.stringWidth( "2026-12-31 23:59:59" ) + 24;
		TableColumn dateCol = table.getColumnModel().getColumn( 3 );
		dateCol.setPreferredWidth( dateWidth );
		dateCol.setMaxWidth( dateWidth + 30 );
		dateCol.setMinWidth( 60 );
	}

	private void installCellRenderers() {
		SizeCellRenderer sizeRenderer = new SizeCellRenderer();
		sizeRenderer.setHorizontalAlignment( SwingConstants.RIGHT );
		table.getColumnModel().getColumn( 1 ).setCellRenderer( sizeRenderer );

		DateCellRenderer dateRenderer = new DateCellRenderer();
		table.getColumnModel().getColumn( 3 ).setCellRenderer( dateRenderer );
	}

	private void installTableSorter() {
		DirectoryFirstRowSorter sorter = new DirectoryFirstRowSorter( tableModel );
		table.setRowSorter( sorter );
	}

	/**
	 * Custom table row sorter that always shows directories before files
	 * regardless of the active column and sort direction.
	 */
	private static class DirectoryFirstRowSorter extends TableRowSorter<FileEntryTableModel> {

		private boolean settingSortKeys;

		DirectoryFirstRowSorter(FileEntryTableModel aModel) {
			super( aModel );
			// Name sorting ignores case; the comparator is typed for String, so column 0 must hold
			// String values.
			setComparator( 0, (String a, String b) -> a.compareToIgnoreCase( b ) );
			setSortKeys( List.of( new RowSorter.SortKey( 0, SortOrder.ASCENDING ) ) );
		}

		@Override
		public void setSortKeys(List<? extends SortKey> aSortKeys) {
			// The re-entry flag lets the call from below reach super unchanged; without it the
			// prepended key would be prepended again.
			if ( settingSortKeys ) {
				super.setSortKeys( aSortKeys );
				return;
			}
			settingSortKeys = true;
			try {
				// The hidden sort-key column (4) always comes first
				List<SortKey> keys = new ArrayList<>();
				// Column 4 sorts first, ascending, whatever the user picks, so directories stay
				// grouped above files in either direction.
				keys.add( new SortKey( 4, SortOrder.ASCENDING ) );
				if ( aSortKeys != null ) {
					for ( SortKey key : aSortKeys ) {
						// Dropping any key for column 4 from the caller prevents it appearing
						// twice.
						if ( key.getColumn() != 4 ) {
							keys.add( key );
						}
					}
				}
				super.setSortKeys( keys );
			} finally {
				settingSortKeys = false;
			}
		}

		@Override
		public void toggleSortOrder(int aColumn) {
			// Clicks on the hidden column are ignored so its order cannot be flipped.
			if ( aColumn == 4 ) {
				return;
			}
			SortOrder newOrder = SortOrder.ASCENDING;
			for ( SortKey key : getSortKeys() ) {
				if ( key.getColumn() == aColumn ) {
					newOrder = key.getSortOrder() == SortOrder.ASCENDING
							? SortOrder.DESCENDING : SortOrder.ASCENDING;
					break;
				}
			}
			// Only the clicked column is passed on; setSortKeys adds column 4 in front again. A
			// second click on the same column flips its order.
			setSortKeys( List.of( new SortKey( aColumn, newOrder ) ) );
		}
	}

	// -------------------------------------------------------------------------
	// Type-safe cell renderers for sorting
	// -------------------------------------------------------------------------

	/**
	 * Renders a {@code Long} file size as a human-readable string;
	 * any other value is rendered as an empty string.
	 */
	private static final class SizeCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		protected void setValue(Object aValue) {
			setText( aValue instanceof Long bytes ? FileEntryTableModel.formatSize( bytes ) : "" );
		}
	}

	/**
	 * Renders a {@code FileTime} as a formatted date;
	 * any other value is rendered as an empty string.
	 */
	private static final class DateCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		protected void setValue(Object aValue) {
			setText( aValue instanceof FileTime time ? FileEntryTableModel.formatDate( time ) : "" );
		}
	}

}
