/*
 * Passes a column meta as the tree value to LibraryTreeCellRenderer and checks that the text holds
 * the name followed by " - ", and the label with < and > written as &lt; and &gt;, so the label is
 * not read as markup.
 */
package net.ralsania.dataviewer.ui.libview;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JTree;

import net.ralsania.datatable.DataTableColumnMeta;

import org.junit.jupiter.api.Test;

class LibraryTreeCellRendererTest {

    @Test
    void columnLabelIsShownAsText() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        LibraryTreeCellRenderer r = new LibraryTreeCellRenderer();
        r.getTreeCellRendererComponent(new JTree(), DataTableColumnMeta.builder().name("WT").label("Weight <kg>").index(0).build(),
                false, false, true, 0, false);
        assertTrue(r.getText().contains("WT - ") && r.getText().contains("Weight &lt;kg&gt;"), r.getText());
    }
}
