/*
 * Lays out a horizontal MultiSplitPane with two leaves of weight 0.5 around a divider, then drags
 * the divider with synthetic press, drag and release events. It checks both neighbours' bounds
 * after the next layout.
 */
package net.ralsania.swingx.msp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** A divider the user drags stays where it was dropped. */
class MultiSplitPaneTest {

    @Test
    void draggedDividerResizesNeighbours() {
        MultiSplitPane pane = new MultiSplitPane();
        pane.setModel(new MultiSplitLayout.Split(null, true, 1.0,
                new MultiSplitLayout.Leaf("a", 0.5), new MultiSplitLayout.Divider(), new MultiSplitLayout.Leaf("b", 0.5)));
        JPanel a = new JPanel();
        JPanel b = new JPanel();
        pane.add(a, "a");
        pane.add(b, "b");
        // 1004 px less the divider leaves 1000, split into 500 each, with the divider at x
        // 500..503 (b later starts 4 px after a ends).
        pane.setSize(1004, 300);
        pane.doLayout();
        assertEquals(500, a.getWidth());

        // x 502 lies inside the divider, and the drag moves it 200 px left to 302.
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, 0, 502, 150, 1, false, MouseEvent.BUTTON1));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0L, 0, 302, 150, 1, false, MouseEvent.BUTTON1));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0L, 0, 302, 150, 1, false, MouseEvent.BUTTON1));
        pane.doLayout();

        // a shrinks to 300, the divider moves to 300..303, and b starts at 304 and takes the
        // remaining 1004 − 304 = 700.
        assertEquals(300, a.getWidth());
        assertEquals(304, b.getX());
        assertEquals(700, b.getWidth());
    }
}
