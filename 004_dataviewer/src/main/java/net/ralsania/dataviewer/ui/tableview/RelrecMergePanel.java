/*
 * Shows one checkbox per RELREC relationship item in a scrolling vertical list and turns the
 * ticked boxes back into a merge spec. The items and boxes lists are filled in the same order, so
 * box i always belongs to item i, and getSelectedSpec relies on that pairing.
 */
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
 * Checkbox list of RELREC relationships, all selected initially. The picker only selects <em>which</em> relationships
 * to merge.
 */
public class RelrecMergePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final transient List<RelrecMergeSpec.Item> items;
    private final transient List<JCheckBox>            boxes = new ArrayList<>();

    public RelrecMergePanel(final List<RelrecMergeSpec.Item> aItems) {
        super(new BorderLayout(0, 8));
        // Copied so that later changes to the caller's list cannot shift the index pairing with
        // boxes.
        items = new ArrayList<>(aItems);

        final JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (final RelrecMergeSpec.Item it : items) {
            // Labelled by the item's RDOMAIN and ticked from the start.
            final JCheckBox cb = new JCheckBox(it.getRdomain(), true);
            boxes.add(cb);
            list.add(cb);
        }
        add(new JLabel("Select the RELREC relationships to merge:"), BorderLayout.NORTH);
        final JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        add(sp, BorderLayout.CENTER);
    }

    public boolean hasSelection() {
        // Returns false when no items were given, since anyMatch on an empty stream is false.
        return boxes.stream().anyMatch(AbstractButton::isSelected);
    }

    /** Builds the spec of the selected relationships. */
    public RelrecMergeSpec getSelectedSpec() {
        final RelrecMergeSpec.RelrecMergeSpecBuilder b = RelrecMergeSpec.builder();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isSelected()) {
                // Selected items are added in the same order as the list shown.
                b.relationship(items.get(i));
            }
        }
        return b.build();
    }
}
