package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.ralsania.datatable.manager.RelrecMergeSpec;

/**
 * Checkbox list of the RELREC relationships (by RDOMAIN) to merge into the displayed table. All relationships
 * are selected initially.
 */
public final class RelrecMergePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final transient List<RelrecMergeSpec.Item> items;

	private final transient List<JCheckBox> boxes = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param aItems The relationships to offer.
	 */
	public RelrecMergePanel(List<RelrecMergeSpec.Item> aItems) {
		super(new BorderLayout(0, 8));
		// The copy keeps items aligned with boxes by index, which getSelectedSpec relies on.
		items = new ArrayList<>(aItems);
		JPanel lList = new JPanel();
		lList.setLayout(new BoxLayout(lList, BoxLayout.Y_AXIS));
		for (RelrecMergeSpec.Item lItem : items) {
			// Every box starts selected, so the user unchecks the ones to leave out.
			JCheckBox lBox = new JCheckBox(lItem.getRdomain(), true);
			boxes.add(lBox);
			lList.add(lBox);
		}
		add(new JLabel("Select the RELREC relationships to merge:"), BorderLayout.NORTH);
		JScrollPane lScroll = new JScrollPane(lList);
		lScroll.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		add(lScroll, BorderLayout.CENTER);
	}

	/**
	 * Is at least one relationship selected?
	 *
	 * @return true if a relationship was selected.
	 */
	public boolean hasSelection() {
		// An empty item list has no boxes, so this returns false.
		return boxes.stream().anyMatch(AbstractButton::isSelected);
	}

	/**
	 * The selection as merge specification.
	 *
	 * @return The merge specification with the selected relationships.
	 */
	public RelrecMergeSpec getSelectedSpec() {
		RelrecMergeSpec.RelrecMergeSpecBuilder lSpec = RelrecMergeSpec.builder();
		for (int i = 0; i < boxes.size(); ++i) {
			if (boxes.get(i).isSelected()) {
				// Index i of boxes and items refer to the same relationship because both lists
				// were filled in one loop.
				lSpec.relationship(items.get(i));
			}
		}
		return lSpec.build();
	}
}
