/*
 * Shows file entries in a Swing JList that wraps vertically into columns, with each cell showing
 * the entry's icon and name. setEntries replaces the model contents and recomputes one fixed cell
 * width from the longest name, so every column is equally wide. Selection, mouse and key events go
 * to a single FileDisplayInteractionListener, and they are ignored until one is set. The list does
 * no sorting, so model indexes and list indexes are the same.
 */
package net.ralsania.dataviewer.ui.filechooser;

import java.awt.FontMetrics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * File chooser implementation using multi-column list display (LIST mode).
 */
public class ListFileDisplayView implements FileDisplayView {

	// ########################################
	// ## Fields
	// ########################################

	private static final int CELL_SPACING = 5;

	/**
	 * Indexes passed to getEntryAt and setSelectedIndex refer directly to this model.
	 */
	private final DefaultListModel<FileEntry> listModel = new DefaultListModel<>();
	private final JList<FileEntry> list = new JList<>(listModel);
	/**
	 * Measured once in the constructor and reused by every width computation.
	 */
	private final int iconWidth;
	private @Nullable FileDisplayInteractionListener listener;

	// ########################################
	// ## Constructor
	// ########################################

	public ListFileDisplayView(FileIconProvider aIconProvider) {

		list.setLayoutOrientation(JList.VERTICAL_WRAP);
		// With VERTICAL_WRAP, a visible row count of -1 fits as many rows as the height allows
		// before starting a new column.
		list.setVisibleRowCount(-1);

		// Set custom cell renderer to show icons
		list.setCellRenderer(new FileEntryListCellRenderer(aIconProvider));

		// Set fixed cell height based on UIHelper icon height for efficient rendering
		int iconHeight = UIHelper.getIconHeight();
		// A fixed height one pixel taller than the icon spares the list from measuring each cell.
		list.setFixedCellHeight(iconHeight + 1);

		// Compute actual icon width from the provider
		Icon sampleIcon = aIconProvider.getIcon(null, false);
		// The sample icon is requested with a null path for a non-directory; if none is returned,
		// the icon height serves as the width.
		iconWidth = (sampleIcon != null) ? sampleIcon.getIconWidth() : iconHeight;

		// Selection listener
		list.addListSelectionListener(e -> {
			// Skips events while a selection is still being dragged, so the listener hears once
			// per finished change.
			if (!e.getValueIsAdjusting() && listener != null) {
				listener.onSelectionChanged();
			}
		});

		// Double-click listener
		list.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a click count of exactly two activates; the first click just selects.
				if (e.getClickCount() == 2 && listener != null) {
					listener.onEntryActivated();
				}
			}
		});

		// Keyboard listener
		list.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if (listener == null)
					return;

				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					listener.onEntryActivated();
					// Consuming the event keeps the JList's own key bindings from also acting on
					// the key.
					e.consume();
				}
				else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					listener.onNavigateUp();
					e.consume();
				}
				else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					listener.onDeleteRequested();
					e.consume();
				}
			}
			
			
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Only printable characters reach type-ahead; undefined and control characters
				// such as Enter or Backspace are dropped here.
				if (listener != null && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
                    // Avoid triggering if modifiers are pressed (except shift)
                    if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0) {
                        listener.onTypeAheadChar(c);
                        e.consume();
                    }
                }
			}
		});
	}

	// ########################################
	// ## Public Methods
	// ########################################

	@Override
	public void setEntries(List<FileEntry> aEntries) {
		// Clearing first makes repeated calls replace the entries instead of appending to them.
		listModel.clear();
		listModel.addAll(aEntries);
		updateFixedCellWidth(aEntries);
	}

	private void updateFixedCellWidth(List<FileEntry> aEntries) {
		FontMetrics fm = list.getFontMetrics(list.getFont());
		int maxTextWidth = 0;
		for (FileEntry entry : aEntries) {
			int w = fm.stringWidth(entry.name());
			if (w > maxTextWidth) {
				maxTextWidth = w;
			}
		}
		// Width is 4 px padding, then the icon, a 4 px gap, the longest name and CELL_SPACING, so
		// a 16 px icon and a 100 px name give 129 px. An empty list leaves only the fixed parts.
		list.setFixedCellWidth(4 + iconWidth + 4 + maxTextWidth + CELL_SPACING);
	}

	@Override
	public FileEntry getEntryAt(int aModelIndex) {
		return listModel.getElementAt(aModelIndex);
	}

	@Override
	public int getEntryCount() {
		return listModel.getSize();
	}

	@Override
	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	@Override
	public int[] getSelectedIndices() {
		return list.getSelectedIndices();
	}

	@Override
	public void setSelectedIndex(int aModelIndex) {
		// An out-of-range index, including -1, clears the selection instead of throwing.
		if (aModelIndex >= 0 && aModelIndex < listModel.getSize()) {
			list.setSelectedIndex(aModelIndex);
			list.ensureIndexIsVisible(aModelIndex);
		}
		else {
			list.clearSelection();
		}
	}

	@Override
	public JComponent getComponent() {
		return list;
	}

	@Override
	public void setViewEnabled(boolean aEnabled) {
		list.setEnabled(aEnabled);
	}

	@Override
	public void setMultiSelectionEnabled(boolean aEnabled) {
		// Off means single selection, so getSelectedIndices returns at most one index.
		list.setSelectionMode(aEnabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
	}

	@Override
	public void setInteractionListener(FileDisplayInteractionListener aListener) {
		// Replaces any earlier listener, so only one listener is notified.
		this.listener = aListener;
	}

}
