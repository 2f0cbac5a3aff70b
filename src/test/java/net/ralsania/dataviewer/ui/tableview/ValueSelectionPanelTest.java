/*
 * Finds the chosen-values list of ValueSelectionPanel by its "reset-order" action. The test calls
 * that action and "move-selected-bottom" straight from the list's action map and checks the
 * resulting order and selection.
 */
package net.ralsania.dataviewer.ui.tableview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

/** Reordering the chosen values on the right list of the value selection panel. */
class ValueSelectionPanelTest {

    @Test
    void reorderActionsKeepTheListUsable() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        // "x" is chosen but not among all values, which the constructor allows.
        ValueSelectionPanel<String> panel = new ValueSelectionPanel<>(List.of("a", "b", "c"), List.of("x", "c", "a"));
        JList<?> chosen = findList(panel);

        chosen.getActionMap().get("reset-order").actionPerformed(null);
        // Reset puts a and c in their order among all values and puts x, which is not among them,
        // last, so x, c, a becomes a, c, x.
        assertEquals(List.of("a", "c", "x"), panel.getSelectedElements().toList());

        chosen.clearSelection();
        chosen.getActionMap().get("move-selected-bottom").actionPerformed(null);
        // With nothing selected, moving to the bottom should leave the selection empty.
        assertArrayEquals(new int[0], chosen.getSelectedIndices());
    }

    /**
     * Searches depth first through nested containers. A list that lacks the action is searched
     * like any other container, and null comes back when nothing matches.
     */
    private static JList<?> findList(Container aParent) {
        for (Component c : aParent.getComponents()) {
            if (c instanceof JList<?> l && l.getActionMap().get("reset-order") != null) {
                return l;
            }
            if (c instanceof Container sub) {
                JList<?> l = findList(sub);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
