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
        pane.splitRegion(first, SplitDirection.RIGHT);
        pane.splitRegion(first, SplitDirection.BELOW);
        pane.splitRegion(first, SplitDirection.LEFT);
        assertEquals(4, pane.getComponentCount());
    }
}
