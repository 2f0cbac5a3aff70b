/*
 * Joins a pinned and a main DefaultListSelectionModel, with () -> 2 supplying two pinned columns,
 * and records every event the composite fires. The tests check the range reported for a replaced
 * selection and the last event when a drag ends.
 */
package net.ralsania.dataviewer.ui.tableview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import org.junit.jupiter.api.Test;

/** Column selection events of the pinned and main panels joined in one model (2 pinned columns). */
class CompositeColumnSelectionModelTest {

    private final List<ListSelectionEvent> events = new ArrayList<>();
    private final CompositeColumnSelectionModel model =
            new CompositeColumnSelectionModel(new DefaultListSelectionModel(), new DefaultListSelectionModel(), () -> 2);

    /**
     * JUnit creates a new instance for each test, so each test starts with a fresh model and an
     * empty event list.
     */
    CompositeColumnSelectionModelTest() {
        model.addListSelectionListener(events::add);
    }

    @Test
    void replacedSelectionReportsDeselectedColumns() {
        model.setSelectionInterval(0, 1);
        model.setSelectionInterval(3, 4);
        ListSelectionEvent e = events.get(events.size() - 1);
        // Columns 0–1 were deselected and 3–4 selected, so the last event should span both, from 0
        // to 4.
        assertEquals(0, e.getFirstIndex());
        assertEquals(4, e.getLastIndex());
    }

    @Test
    void endOfDragFiresFinalEvent() {
        model.setValueIsAdjusting(true);
        model.setSelectionInterval(3, 3);
        events.clear();
        model.setValueIsAdjusting(false);
        assertFalse(events.isEmpty());
        assertFalse(events.get(events.size() - 1).getValueIsAdjusting());
    }
}
