/*
 * Builds ConditionTreeModel trees from parsed condition text and checks two results of
 * replaceChild. An expanded JTree shows the new node's children. A root replaced by a single
 * condition still takes addCondition, which joins the two conditions with AND.
 */
package net.ralsania.dataviewer.ui.tableview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.dataviewer.ui.tableview.ConditionEditorPanel.ConditionTreeModel;
import net.ralsania.dataviewer.ui.tableview.ConditionEditorPanel.ConditionTreeNode;

import org.junit.jupiter.api.Test;

/** The filter tree of the condition editor after a node is edited as text. */
class ConditionEditorPanelTest {

    private static ICondition parse(String aText) {
        // The parser gets no table meta; the tests rely on it still accepting columns A to D.
        return new ConditionParser(null).parse(aText);
    }

    @Test
    void editedStackShowsItsNewChildren() {
        ConditionTreeModel model = new ConditionTreeModel(new ConditionTreeNode(null, parse("A = \"1\" AND (B = \"2\" OR C = \"3\")")));
        ConditionTreeNode root = (ConditionTreeNode) model.getRoot();
        JTree tree = new JTree(model);
        tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(1) }));
        ConditionTreeNode edited = new ConditionTreeNode(root, parse("B = \"2\" OR C = \"3\" OR D = \"4\""));
        model.replaceChild((ConditionTreeNode) root.getChildAt(1), edited);
        tree.expandPath(new TreePath(new Object[] { root, edited }));
        // The visible rows are the root, A = "1", the edited OR node and its three children B, C
        // and D, six in all.
        assertEquals(6, tree.getRowCount());
    }

    @Test
    void rootEditedIntoOneConditionStillTakesDrops() {
        ConditionTreeModel model = new ConditionTreeModel(new ConditionTreeNode(null, parse("A = \"1\" AND B = \"2\"")));
        // Replacing the root itself leaves a tree whose root is the single condition A = "1".
        model.replaceChild((ConditionTreeNode) model.getRoot(), new ConditionTreeNode(null, parse("A = \"1\"")));
        model.addCondition((ConditionTreeNode) model.getRoot(), parse("C = \"3\""));
        assertEquals("A = \"1\" AND C = \"3\"", String.valueOf(((ConditionTreeNode) model.getRoot()).getCondition()));
    }
}
