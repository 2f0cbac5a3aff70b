/*
 * Builds a RegionSplitPane from one first region and checks the component count after repeated
 * splits of that region. It also checks that a leaf weight set between two layouts is read back
 * unchanged after the second. Both tests need a display.
 */
package net.ralsania.dataviewer.ui.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import net.ralsania.dataviewer.ui.UiViewContainer;

import org.junit.jupiter.api.Test;

/** A region keeps its place in the layout tree however often it is split. */
class RegionSplitPaneTest {

    @Test
    void regionSplitsAgain() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        RegionSplitPane pane = new RegionSplitPane();
        UiViewContainer first = pane.addFirstRegion();
        // Three splits of the same region, starting from one region; the 4 expected below equals
        // the first region plus one per split.
        pane.splitRegion(first, SplitDirection.RIGHT);
        pane.splitRegion(first, SplitDirection.BELOW);
        pane.splitRegion(first, SplitDirection.LEFT);
        assertEquals(4, pane.getComponentCount());
    }

    @Test
    void leafWeightSurvivesLayout() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        RegionSplitPane pane = new RegionSplitPane();
        pane.setSize(1000, 400);
        UiViewContainer first = pane.addFirstRegion();
        UiViewContainer second = pane.splitRegion(first, SplitDirection.RIGHT);
        // Laying out once before setting the weights and again after checks that a layout pass
        // does not overwrite them; 0.8 and 0.2 add up to 1.
        pane.doLayout();
        pane.setLeafWeight(first, 0.8);
        pane.setLeafWeight(second, 0.2);
        pane.doLayout();
        assertEquals(0.8, pane.getLeafWeight(first), 0.01);
    }
}
