/*
 * Exercises RangeListSelectionModel through the ListSelectionModel calls a JTable makes: clearing
 * the lead and anchor, removing rows, and ending an adjusting phase. It also covers SelectionRange
 * trimming around excluded indices.
 */
package net.ralsania.dataviewer.ui.tables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;

import org.junit.jupiter.api.Test;

/** The row selection of a table as Swing drives it. */
class RangeListSelectionModelTest {

    /**
     * JUnit creates a new instance for each test method by default, so these fields start empty in
     * every test.
     */
    private final RangeListSelectionModel model = new RangeListSelectionModel();
    private final List<ListSelectionEvent> events = new ArrayList<>();

    @Test
    void noLeadLeavesTheSelection() {
        model.setSelectionInterval(2, 4);
        // Setting anchor and lead to -1 is expected to leave rows 2..4 selected.
        model.setAnchorSelectionIndex(-1);
        model.setLeadSelectionIndex(-1);
        assertArrayEquals(new int[] { 2, 3, 4 }, model.getSelectedIndices());
    }

    @Test
    void deletedRowsShiftTheSelectionAndTellListeners() {
        model.setSelectionInterval(5, 8);
        model.addListSelectionListener(events::add);
        // Removing indices 0 and 1 shifts 5..8 down by two to 3..6. A single event is expected
        // whose range covers the old and new positions, 3 through 8.
        model.removeIndexInterval(0, 1);
        assertArrayEquals(new int[] { 3, 4, 5, 6 }, model.getSelectedIndices());
        assertEquals(1, events.size());
        assertTrue(events.get(0).getFirstIndex() <= 3 && events.get(0).getLastIndex() >= 8);
    }

    @Test
    void selectionClearedWhileAdjustingIsReportedAtTheEnd() {
        model.setSelectionInterval(1, 3);
        // The clear happens while adjusting, and the listener is added afterwards, so it sees only
        // the event fired when adjusting ends.
        model.setValueIsAdjusting(true);
        model.clearSelection();
        model.addListSelectionListener(events::add);
        model.setValueIsAdjusting(false);
        assertEquals(1, events.size());
        ListSelectionEvent last = events.get(0);
        // The reported range is the cleared rows 1..3, with adjusting already false.
        assertEquals(List.of(1, 3, false), List.of(last.getFirstIndex(), last.getLastIndex(), last.getValueIsAdjusting()));
    }

    @Test
    void trimmingToExcludedIndicesOnlyLeavesNoRange() {
        SelectionRange range = new SelectionRange(0, 10);
        range.exclude(3);
        range.exclude(4);
        // Range 0..10 with 3 and 4 excluded: trimTo(3, 5) is expected to give null, while
        // trimTo(3, 8) skips the excluded indices and gives 5..8.
        assertNull(range.trimTo(3, 5));
        assertEquals(List.of(5, 8), List.of(range.trimTo(3, 8).getStart(), range.trimTo(3, 8).getEnd()));
    }
}
