/*
 * Hosts components in a MultiSplitLayout tree and turns mouse gestures into divider moves. A press
 * finds the divider under the pointer and records where on it the pointer grabbed; each drag
 * clamps the divider between its two neighbours, stores its new bounds and marks it in the layout,
 * so the next layout pass turns that position into neighbour weights; a release ends the drag.
 * Painting draws the children first and then each divider through the optional painter. removeLeaf
 * edits the tree directly and collapses a parent split that is left with one child.
 */
package net.ralsania.swingx.msp;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jspecify.annotations.Nullable;

/**
 * A panel laid out by a {@link MultiSplitLayout}, after {@code org.jdesktop.swingx.JXMultiSplitPane}:
 * it paints the dividers with its {@link DividerPainter} and lets the user drag them; a dragged
 * divider keeps its new bounds for the next layout.
 */
public class MultiSplitPane extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MultiSplitLayout layout = new MultiSplitLayout();
    private transient @Nullable DividerPainter dividerPainter;
    /**
     * The divider held between a press and a release, or null when no drag is under way.
     */
    private transient MultiSplitLayout.@Nullable Divider dragged;
    /**
     * Distance along the split's axis from the divider's leading edge to the press point,
     * subtracted while dragging so the divider does not jump to put its edge under the pointer.
     */
    private int dragOffset;

    public MultiSplitPane() {
        super(null);
        setLayout(layout);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent aEvent) {
                dragged = layout.dividerAt(layout.getModel(), aEvent.getX(), aEvent.getY());
                if (dragged != null) {
                    Rectangle b = dragged.getBounds();
                    // For example a divider at x=200 pressed at x=202 gives an offset of 2, so
                    // dragging to x=250 places the divider at 248.
                    dragOffset = isRow(dragged) ? aEvent.getX() - b.x : aEvent.getY() - b.y;
                }
            }

            @Override
            public void mouseDragged(MouseEvent aEvent) {
                if (dragged != null) {
                    drag(dragged, (isRow(dragged) ? aEvent.getX() : aEvent.getY()) - dragOffset);
                }
            }

            @Override
            public void mouseReleased(MouseEvent aEvent) {
                // Only the pane's drag ends here; the layout keeps its marked divider until a
                // layout pass consumes it.
                dragged = null;
            }

            @Override
            public void mouseMoved(MouseEvent aEvent) {
                // Row splits place dividers side by side, so they move horizontally and get the
                // east resize cursor; column dividers get the north one.
                MultiSplitLayout.Divider d = layout.dividerAt(layout.getModel(), aEvent.getX(), aEvent.getY());
                setCursor(d == null ? Cursor.getDefaultCursor()
                        : Cursor.getPredefinedCursor(isRow(d) ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
            }
        };
        // Press and release arrive through the mouse listener but drags and moves through the
        // motion listener, so the one adapter is registered as both.
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * A divider without a parent split counts as a row divider.
     */
    private static boolean isRow(MultiSplitLayout.Divider aDivider) {
        MultiSplitLayout.Split parent = aDivider.getParent();
        return parent == null || parent.isRowLayout();
    }

    /** Moves a divider to {@code aPos} along its split's axis, kept between its neighbours. */
    private void drag(MultiSplitLayout.Divider aDivider, int aPos) {
        MultiSplitLayout.Split parent = aDivider.getParent();
        if (parent == null) {
            return;
        }
        List<MultiSplitLayout.Node> kids = parent.getChildren();
        int i = kids.indexOf(aDivider);
        // A divider at either end of its split has no neighbour on one side to clamp against, so
        // it is not moved.
        if (i <= 0 || i >= kids.size() - 1) {
            return;
        }
        Rectangle prev = kids.get(i - 1).getBounds();
        Rectangle next = kids.get(i + 1).getBounds();
        Rectangle b = aDivider.getBounds();
        if (parent.isRowLayout()) {
            // The range runs from the previous child's start to the next child's end minus the
            // divider's own width; Math.max keeps the upper bound from falling below the lower
            // one, since Math.clamp throws in that case. Example: prev at x=0, next at x=104 with
            // width 96 and a divider 4 wide give [0, 196], so a drag to 250 stops at 196.
            b.x = Math.clamp(aPos, prev.x, Math.max(prev.x, next.x + next.width - b.width));
        } else {
            b.y = Math.clamp(aPos, prev.y, Math.max(prev.y, next.y + next.height - b.height));
        }
        aDivider.setBounds(b);
        // Marking the divider and then revalidating makes the layout read these bounds back as
        // weights for the two neighbours.
        layout.setDragged(aDivider);
        revalidate();
        repaint();
    }

    public MultiSplitLayout getMultiSplitLayout() {
        return layout;
    }

    public void setModel(MultiSplitLayout.@Nullable Node aModel) {
        layout.setModel(aModel);
        revalidate();
        repaint();
    }

    public void setDividerSize(int aSize) {
        layout.setDividerSize(aSize);
        revalidate();
    }

    public void setDividerPainter(@Nullable DividerPainter aPainter) {
        dividerPainter = aPainter;
        repaint();
    }

    public @Nullable Component getComponentForLeafName(String aName) {
        return layout.getComponent(aName);
    }

    public @Nullable String getLeafNameForComponent(Component aComponent) {
        return layout.getName(aComponent);
    }

    /**
     * Removes a component and its leaf together with a divider beside it; a split left with one
     * child is replaced by that child, which takes over the split's weight.
     *
     * @return whether the component was laid out here
     */
    public boolean removeLeaf(Component aComponent) {
        // The name must be looked up before remove(), which goes through removeLayoutComponent and
        // drops the name mapping.
        String name = layout.getName(aComponent);
        if (name == null) {
            return false;
        }
        MultiSplitLayout.Leaf leaf = layout.getLeafForName(name);
        remove(aComponent);
        // The component was registered under a name that has no leaf in the tree, so only the
        // component goes.
        if (leaf == null) {
            return true;
        }
        MultiSplitLayout.Split parent = leaf.getParent();
        if (parent == null) {
            if (layout.getModel() == leaf) {
                layout.setModel(null);
            }
            return true;
        }
        // getChildren returns a copy, so the edits below reach the split only through setChildren.
        List<MultiSplitLayout.Node> kids = parent.getChildren();
        int i = kids.indexOf(leaf);
        kids.remove(i);
        // The divider before the leaf is preferred, else the one after it. Example: [A, d1, B, d2,
        // C] without B becomes [A, d1, d2, C], and d1 at index 1 is dropped, leaving [A, d2, C].
        if (i > 0 && kids.get(i - 1) instanceof MultiSplitLayout.Divider) {
            kids.remove(i - 1);
        } else if (i < kids.size() && kids.get(i) instanceof MultiSplitLayout.Divider) {
            kids.remove(i);
        }
        parent.setChildren(kids);
        // The lone child takes the split's place and weight, either as the new root or within the
        // grandparent, whose setChildren makes it the child's parent.
        if (kids.size() == 1) {
            MultiSplitLayout.Node only = kids.get(0);
            only.setWeight(parent.getWeight());
            MultiSplitLayout.Split grand = parent.getParent();
            if (grand == null) {
                layout.setModel(only);
            } else {
                List<MultiSplitLayout.Node> siblings = grand.getChildren();
                siblings.set(siblings.indexOf(parent), only);
                grand.setChildren(siblings);
            }
        }
        return true;
    }

    /**
     * Dividers are painted after the children so they appear on top of them.
     */
    @Override
    protected void paintChildren(Graphics aGraphics) {
        super.paintChildren(aGraphics);
        DividerPainter painter = dividerPainter;
        if (painter != null) {
            List<MultiSplitLayout.Divider> dividers = new ArrayList<>();
            collectDividers(layout.getModel(), dividers);
            for (MultiSplitLayout.Divider d : dividers) {
                painter.paint(aGraphics, d);
            }
        }
    }

    /**
     * Collects depth first, in child order, so dividers are painted in tree order.
     */
    private static void collectDividers(MultiSplitLayout.@Nullable Node aNode, List<MultiSplitLayout.Divider> aOut) {
        if (aNode instanceof MultiSplitLayout.Divider d) {
            aOut.add(d);
        } else if (aNode instanceof MultiSplitLayout.Split split) {
            for (MultiSplitLayout.Node child : split.getChildren()) {
                collectDividers(child, aOut);
            }
        }
    }

    /** Paints one divider in the pane's coordinates. */
    public abstract static class DividerPainter {
        public abstract void paint(Graphics aGraphics, MultiSplitLayout.Divider aDivider);
    }
}
