package net.ralsania.swingx.msp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Lays out components by a tree of {@link Split}s, {@link Leaf}s and {@link Divider}s, after
 * {@code org.jdesktop.swingx.MultiSplitLayout}; a component is added under the name of its leaf.
 * Each child of a split gets its weight's share of the space left by the dividers; a dragged divider
 * moves weight between its two neighbours, so that it stays where it was dropped.
 */
public class MultiSplitLayout implements LayoutManager {
    private @Nullable Node model;
    private int dividerSize = 4;
    private final Map<String, Component> components = new LinkedHashMap<>();
    private @Nullable Divider dragged;

    public @Nullable Node getModel() {
        return model;
    }

    public void setModel(@Nullable Node aModel) {
        if (aModel != null) {
            aModel.parent = null;
        }
        model = aModel;
    }

    public int getDividerSize() {
        return dividerSize;
    }

    public void setDividerSize(int aSize) {
        dividerSize = aSize;
    }

    public @Nullable Leaf getLeafForName(String aName) {
        return find(model, aName);
    }

    private static @Nullable Leaf find(@Nullable Node aNode, String aName) {
        if (aNode instanceof Leaf leaf) {
            return aName.equals(leaf.getName()) ? leaf : null;
        }
        if (aNode instanceof Split split) {
            for (Node child : split.children) {
                Leaf found = find(child, aName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The divider whose bounds hold the point, or {@code null}. */
    @Nullable Divider dividerAt(@Nullable Node aNode, int aX, int aY) {
        if (aNode instanceof Divider d && d.getBounds().contains(aX, aY)) {
            return d;
        }
        if (aNode instanceof Split split) {
            for (Node child : split.children) {
                Divider found = dividerAt(child, aX, aY);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Has the next layout keep the divider at its bounds, which a drag has set. */
    void setDragged(Divider aDivider) {
        dragged = aDivider;
    }

    @Nullable Component getComponent(String aName) {
        return components.get(aName);
    }

    @Nullable String getName(Component aComponent) {
        for (Map.Entry<String, Component> e : components.entrySet()) {
            if (e.getValue() == aComponent) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public void addLayoutComponent(String aName, Component aComponent) {
        components.put(aName, aComponent);
    }

    @Override
    public void removeLayoutComponent(Component aComponent) {
        components.values().remove(aComponent);
    }

    @Override
    public Dimension preferredLayoutSize(Container aParent) {
        return size(model, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container aParent) {
        return size(model, true);
    }

    private Dimension size(@Nullable Node aNode, boolean aMinimum) {
        if (aNode instanceof Leaf leaf) {
            Component c = components.get(leaf.getName());
            return c == null ? new Dimension() : aMinimum ? c.getMinimumSize() : c.getPreferredSize();
        }
        if (aNode instanceof Divider) {
            return new Dimension(dividerSize, dividerSize);
        }
        Dimension total = new Dimension();
        if (aNode instanceof Split split) {
            for (Node child : split.children) {
                Dimension d = size(child, aMinimum);
                if (split.isRowLayout()) {
                    total.width += d.width;
                    total.height = Math.max(total.height, d.height);
                } else {
                    total.height += d.height;
                    total.width = Math.max(total.width, d.width);
                }
            }
        }
        return total;
    }

    @Override
    public void layoutContainer(Container aParent) {
        if (model != null) {
            Rectangle area = new Rectangle(aParent.getSize());
            layout(model, area);
        }
    }

    private void layout(Node aNode, Rectangle aBounds) {
        aNode.setBounds(aBounds);
        if (aNode instanceof Leaf leaf) {
            Component c = components.get(leaf.getName());
            if (c != null) {
                c.setBounds(aBounds);
            }
            return;
        }
        if (!(aNode instanceof Split split)) {
            return;
        }
        boolean row = split.isRowLayout();
        double weights = 0;
        int dividers = 0;
        for (Node child : split.children) {
            if (child instanceof Divider) {
                dividers++;
            } else {
                weights += child.getWeight();
            }
        }
        int others = split.children.size() - dividers;
        int space = Math.max(0, (row ? aBounds.width : aBounds.height) - dividers * dividerSize);
        // The child before a dragged divider gets the weight of its span up to the divider (the half
        // pixel keeps the cast below from rounding it down), the child after it the rest of the two.
        int at = dragged == null ? -1 : split.children.indexOf(dragged);
        if (at > 0 && at < split.children.size() - 1 && space > 0) {
            if (weights <= 0) {
                for (Node child : split.children) {
                    if (!(child instanceof Divider)) {
                        child.setWeight(1.0 / others);
                    }
                }
                weights = 1;
            }
            Node before = split.children.get(at - 1);
            Node after = split.children.get(at + 1);
            Rectangle b = before.getBounds();
            Rectangle d = dragged.getBounds();
            double pair = before.getWeight() + after.getWeight();
            before.setWeight(((row ? d.x - b.x : d.y - b.y) + 0.5) * weights / space);
            after.setWeight(pair - before.getWeight());
            dragged = null;
        }
        int pos = row ? aBounds.x : aBounds.y;
        int end = pos + (row ? aBounds.width : aBounds.height);
        int seen = 0;
        for (Node child : split.children) {
            int span;
            if (child instanceof Divider) {
                span = dividerSize;
            } else if (++seen == others) {
                span = Math.max(0, end - pos);
            } else {
                span = (int) (space * (weights > 0 ? child.getWeight() / weights : 1.0 / others));
            }
            layout(child, row ? new Rectangle(pos, aBounds.y, span, aBounds.height)
                    : new Rectangle(aBounds.x, pos, aBounds.width, span));
            pos += span;
        }
    }

    /** A node of the layout tree: bounds, a weight in [0, 1] within its split, and the split holding it. */
    public abstract static class Node {
        private @Nullable Split parent;
        private Rectangle bounds = new Rectangle();
        private double weight;

        public @Nullable Split getParent() {
            return parent;
        }

        public Rectangle getBounds() {
            return new Rectangle(bounds);
        }

        public void setBounds(Rectangle aBounds) {
            bounds = new Rectangle(aBounds);
        }

        public double getWeight() {
            return weight;
        }

        /** A weight outside [0, 1] is clamped. */
        public void setWeight(double aWeight) {
            weight = Math.clamp(aWeight, 0.0, 1.0);
        }
    }

    /** A row (children side by side) or column of children. */
    public static class Split extends Node {
        private List<Node> children = List.of();
        private boolean rowLayout = true;

        public Split() {
        }

        /** @param aName the split's name, which nothing reads */
        public Split(@Nullable String aName, boolean aRowLayout, double aWeight, Node... aChildren) {
            rowLayout = aRowLayout;
            setWeight(aWeight);
            setChildren(List.of(aChildren));
        }

        /** A copy of the children. */
        public List<Node> getChildren() {
            return new ArrayList<>(children);
        }

        public void setChildren(List<Node> aChildren) {
            for (Node child : children) {
                if (child.parent == this) {
                    child.parent = null;
                }
            }
            children = List.copyOf(aChildren);
            for (Node child : children) {
                child.parent = this;
            }
        }

        public boolean isRowLayout() {
            return rowLayout;
        }

        public void setRowLayout(boolean aRowLayout) {
            rowLayout = aRowLayout;
        }
    }

    /** The place of one named component. */
    public static class Leaf extends Node {
        private String name;

        public Leaf() {
            this("");
        }

        public Leaf(String aName) {
            name = aName;
        }

        public Leaf(String aName, double aWeight) {
            this(aName);
            setWeight(aWeight);
        }

        public String getName() {
            return name;
        }

        public void setName(String aName) {
            name = aName;
        }
    }

    /** The draggable gap between two children of a split. */
    public static class Divider extends Node {
    }
}
