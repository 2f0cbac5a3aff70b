package net.ralsania.dataviewer.ui.dbsupport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.ralsania.datatable.manager.database.UserTableKey;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Asks which columns identify the rows of a table that declares no key.
 *
 * <p>
 * The selection becomes the order the table is read in. The columns are checked when the selection is confirmed;
 * the marking is remembered for the connection.
 */
public final class KeyColumnsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The explanation shown above the list; {@code %s} is the table. */
	static final String TEXT = "%s has no key the database declares. Select the columns that identify a row "
			+ "uniquely: the table is then read in their order, so rows with equal sort values keep their places "
			+ "between reads. The columns are checked when you press OK: if they identify every row, the table "
			+ "pages by them alone; if not, paging stays exact but is slower, because the whole row decides "
			+ "between rows with equal key values. The marking is remembered for this connection. Select none "
			+ "to forget it.";

	private final JList<String> list;

	/** The stored marking, described for the user, or {@code null}. */
	private final @Nullable String markingState;

	public KeyColumnsPanel(String aTable, List<String> aColumns, List<String> aPreselected,
			@Nullable UserTableKey aMarking) {
		super(new BorderLayout(6, 6));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Holds the column names as a snapshot taken here; later changes to the caller's list are
		// not seen.
		list = new JList<>(aColumns.toArray(String[]::new));
		list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Runs before the panel is laid out, so the preselection is what the user first sees;
		// names not among the columns are ignored.
		select(aPreselected);
		// Described once here, so getMarkingState answers with the text shown in the panel.
		markingState = aMarking == null ? null : DatabaseTableKeyUi.markingState(aMarking);

		JPanel north = new JPanel(new BorderLayout(0, 6));
		north.add(WrappedText.label(TEXT.formatted(aTable), 60), BorderLayout.NORTH);
		// The second label appears only when a marking is stored, so a table marked for the first
		// time shows the explanation alone.
		if (markingState != null) {
			north.add(WrappedText.label(markingState, 60), BorderLayout.SOUTH);
		}
		add(north, BorderLayout.NORTH);

		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(360, 260));
		add(scroll, BorderLayout.CENTER);

		JButton none = new JButton("Select None");
		// Clearing the selection is how the user asks for the marking to be forgotten, as the
		// explanation text says.
		none.addActionListener(event -> list.clearSelection());
		JPanel south = new JPanel(new BorderLayout());
		south.add(none, BorderLayout.WEST);
		add(south, BorderLayout.SOUTH);
	}

	/** Selects the given columns where they exist, and nothing else. */
	void select(List<String> aNames) {
		// Clears first so that a second call replaces the selection rather than adding to it.
		list.clearSelection();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			// Comparison is by equals, so the names must match the column names exactly, including
			// case.
			if (aNames.contains(list.getModel().getElementAt(i))) {
				list.addSelectionInterval(i, i);
			}
		}
	}

	/** The stored marking, described for the user, or {@code null}. */
	public @Nullable String getMarkingState() {
		return markingState;
	}

	/** The chosen columns; empty when the rows must be taken as they are. */
	public List<String> getSelected() {
		// Copies into a fresh list, so the caller may change it without touching the JList; the
		// order is the list's order, not the click order.
		return new ArrayList<>(list.getSelectedValuesList());
	}
}
