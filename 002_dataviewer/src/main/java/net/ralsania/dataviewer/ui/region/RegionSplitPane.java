package net.ralsania.dataviewer.ui.region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.CustomLog;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.swingx.msp.MultiSplitLayout;
import net.ralsania.swingx.msp.MultiSplitPane;

import org.jspecify.annotations.Nullable;

/**
 * A MultiSplitPane with helpers to manage region components by leaf names and to perform common
 * operations like adding a first region, splitting a region, removing a region and simple queries.
 *
 * <p>This class wraps the MultiSplitLayout API so callers can work with components (named
 * regions) instead of interacting directly with layout nodes.
 *
 * <h3>Thread Safety</h3>
 * <p>This class is designed for use on the Event Dispatch Thread (EDT) only.
 *
 * @see UiViewContainer
 * @see RegionManager
 */
@CustomLog
public final class RegionSplitPane extends MultiSplitPane {

    /**
     * Marked transient: the manager, the drop preview and the icon are left out of serialization.
     */
    private static final long serialVersionUID = 1L;
    private static final int DIVIDER_THICKNESS = 4;
    private transient @Nullable RegionManager regionManager;
    /**
     * When true, leaves may collapse below their minimum size and leaf weights are not synced
     * from the divider positions during layout.
     */
    private boolean maximized;
      /**
     * The preview state used to highlight the destination rectangle during drag operations.
     */
    private transient @Nullable DropTarget dropPreview;
    /**
     * Background icon painted centered behind the regions. Loaded lazily.
     */
    private transient @Nullable Icon backgroundIcon;
    /**
     * Create with default divider size.
     */
  public RegionSplitPane() {
    // Leaves tile the full width with only the divider between them
    this.setDividerSize(DIVIDER_THICKNESS);

    // Use a flat, IDE-style divider painter
    this.setDividerPainter(new FlatDividerPainter());
  }

    /**
     * Set the region manager to use when creating new containers.
     *
     * @param aManager the RegionManager
     */
    public void setRegionManager(final @Nullable RegionManager aManager) {
    this.regionManager = aManager;
    // Update existing containers
    if (aManager != null) {
      // Already mounted containers get the new manager too. Passing null leaves their current
      // manager in place.
      for (final UiViewContainer c : getRegions()) {
        c.setRegionManager(aManager);
      }
    }
  }

    /**
     * Get the region manager.
     *
     * @return the current RegionManager, or null if not set
     */
    public @Nullable RegionManager getRegionManager() {
    return this.regionManager;
  }

    /**
     * Set the maximized state and relayout the pane when it changes.
     *
     * @param aMaximized the new maximized state
     */
    public void setMaximized(final boolean aMaximized) {
    // Returning early skips an unneeded revalidate and repaint when the state is unchanged.
    if (this.maximized == aMaximized) {
      return;
    }
    this.maximized = aMaximized;
    this.revalidate();
    this.repaint();
  }

    /**
     * Whether the pane is in maximized state.
     *
     * @return true when maximized
     */
    public boolean isMaximized() {
    return this.maximized;
  }

    /**
     * Prepare divider bounds.
     *
     * <p>
     * If the model has no bounds yet, the whole model is laid out by weight.
     * Otherwise only dividers with empty bounds are initialized; all other dividers keep their bounds.
     */
  public void prepareDividerBounds() {
    final MultiSplitLayout.Node model = this.getMultiSplitLayout().getModel();
    if (model == null) {
      return;
    }

    // Clamped to at least 1 so that initialized dividers always have a non-empty extent.
    final int dividerSize = Math.max(1, this.getMultiSplitLayout().getDividerSize());
    final Rectangle rootBounds = model.getBounds();
    // A model with no bounds has never been laid out, so the whole tree is sized by weight instead
    // of patching single dividers.
    final boolean initial = rootBounds.width <= 0 || rootBounds.height <= 0;

    if (initial) {
      int w = this.getWidth();
      int h = this.getHeight();
      if (w <= 0) {
        // Before the pane has a size, a 1000x1000 area stands in, so weights still give
        // proportional bounds.
        w = 1000;
      }
      if (h <= 0) {
        h = 1000;
      }
      layoutByWeight(model, new Rectangle(0, 0, w, h), dividerSize);
    } else {
      fixupZeroBoundDividers(model, dividerSize);
    }
  }

  /**
   * Fix up dividers with empty bounds (missing bounds initialization).
   *
   * <p>
   * A divider with a width or height of zero indicates missing bounds.
   * Initialize it from adjacent components.
   */
  private static void fixupZeroBoundDividers(final MultiSplitLayout.Node node, final int dividerSize) {
    if (!(node instanceof MultiSplitLayout.Split split)) {
      return;
    }

    final List<MultiSplitLayout.Node> children = split.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final MultiSplitLayout.Node c = children.get(i);
      if (c instanceof MultiSplitLayout.Divider) {
        final Rectangle b = c.getBounds();
        // Initialize if width or height is empty (missing bounds)
        if (b.width <= 0 || b.height <= 0) {
          initializeDivider(split, i, dividerSize);
        }
      } else if (c instanceof MultiSplitLayout.Split) {
        fixupZeroBoundDividers(c, dividerSize);
      }
    }
  }

  /**
   * Initialize a divider's bounds from adjacent components and its insertion position.
   */
  private static void initializeDivider(
    final MultiSplitLayout.Split parent,
    final int dividerIdx,
    final int dividerSize
  ) {
    final List<MultiSplitLayout.Node> children = parent.getChildren();

    // Divider must have neighbors on both sides
    if (dividerIdx <= 0 || dividerIdx >= children.size() - 1) {
      return;
    }

    final MultiSplitLayout.Node prev = children.get(dividerIdx - 1);
    final MultiSplitLayout.Node next = children.get(dividerIdx + 1);
    final MultiSplitLayout.Node divider = children.get(dividerIdx);

    final Rectangle prevB = prev.getBounds();
    final Rectangle nextB = next.getBounds();

    if (parent.isRowLayout()) {
      // Horizontal split: divider starts right after the previous node
      final int x = prevB.x + prevB.width;
      final int y = prevB.y;
      // If the previous node has no height yet, the next node's height is borrowed so that the
      // divider is not empty.
      final int h = prevB.height > 0 ? prevB.height : nextB.height;
      divider.setBounds(new Rectangle(x, y, dividerSize, h));
    } else {
      // Vertical split: divider starts right below the previous node
      final int x = prevB.x;
      final int y = prevB.y + prevB.height;
      final int w = prevB.width > 0 ? prevB.width : nextB.width;
      divider.setBounds(new Rectangle(x, y, w, dividerSize));
    }
  }

  /**
   * Layout leaves according to their weights, enforcing per-leaf minimum size.
   *
   * <p>Order of operations (important):
   * <ol>
   *   <li>{@link #prepareDividerBounds()} - ensure divider fallback bounds exist</li>
   *   <li>{@link #syncWeightsFromDividers(MultiSplitLayout.Node, int)} - derive weights from preserved divider positions (unless maximized)</li>
   *   <li>{@link #layoutByWeightWithMin(MultiSplitLayout.Node, Rectangle, int)} - lay out using the updated weights</li>
   *   <li>{@link #applyComponentBounds(MultiSplitLayout.Node)} - propagate final bounds to components</li>
   * </ol>
   */
  @Override
  public void doLayout() {
    final MultiSplitLayout msl = this.getMultiSplitLayout();
    final MultiSplitLayout.Node model = msl == null ? null : msl.getModel();

    final int w = this.getWidth();
    final int h = this.getHeight();
    if (model == null || w <= 0 || h <= 0) {
      super.doLayout();
      return;
    }

    final int dividerSize = Math.max(1, msl.getDividerSize());

    try {
      // Initialize missing divider bounds
      prepareDividerBounds();

      // Only sync leaf weights from preserved divider positions when NOT maximized
      // This preserves the user's drag-resized divider positions
      if (!maximized) {
        syncWeightsFromDividers(model, dividerSize);
      }

      final Rectangle bounds = new Rectangle(0, 0, w, h);
      // Runs after the sync so the spans come from the weights just derived.
      layoutByWeightWithMin(model, bounds, dividerSize);
      applyComponentBounds(model);
    } catch (Exception ex) {
      // Any failure in the custom pass is logged and then handled by the base layout, so the pane
      // still gets laid out.
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
      super.doLayout();
    }
  }

  /**
   * Update leaf weights from preserved divider positions using left-to-right/top-to-bottom allocation.
   *
   * <p>
   * Each non-divider child gets the space from the current position up to the start of the next divider
   * (or the end of the split); its weight is that span relative to the space not taken by dividers.
   */
  private static void syncWeightsFromDividers(final MultiSplitLayout.Node node, final int dividerSize) {
    if (node instanceof MultiSplitLayout.Split split) {
      final Rectangle splitBounds = split.getBounds();
      final boolean valid = splitBounds.width > 0 && splitBounds.height > 0;

      if (valid) {
        final boolean row = split.isRowLayout();
        final int axisStart = row ? splitBounds.x : splitBounds.y;
        final int axisEnd = axisStart + (row ? splitBounds.width : splitBounds.height);

        final List<MultiSplitLayout.Node> children = split.getChildren();

        // Count total dividers to compute available space for leaves
        int totalDividers = 0;
        for (final MultiSplitLayout.Node c : children) {
          if (c instanceof MultiSplitLayout.Divider) {
            final Rectangle b = c.getBounds();
            totalDividers += row ? b.width : b.height;
          }
        }

        // Clamped to at least 1 so the division below cannot divide by zero, even when dividers
        // fill the whole axis.
        final int availSpace = Math.max(1, axisEnd - axisStart - totalDividers);
        int pos = axisStart;

        // Left-to-right (or top-to-bottom) allocation: each leaf gets space from pos to next divider
        for (int i = 0; i < children.size(); i++) {
          final MultiSplitLayout.Node c = children.get(i);
          int span;

          if (c instanceof MultiSplitLayout.Divider) {
            // Divider occupies its own space; pos advances
            span = row ? c.getBounds().width : c.getBounds().height;
          } else {
            // Leaf: find next divider (if any)
            MultiSplitLayout.Node nextDiv = null;
            // Only a divider directly after the child ends its span. Without one, the span runs to
            // the end of the split.
            if (i + 1 < children.size() && children.get(i + 1) instanceof MultiSplitLayout.Divider) {
              nextDiv = children.get(i + 1);
            }

            // Leaf span: from current pos to next divider start (or axisEnd)
            final int effEnd = nextDiv != null
              ? (row ? nextDiv.getBounds().x : nextDiv.getBounds().y)
              : axisEnd;
            // A divider that starts before pos yields 0 rather than a negative span.
            span = Math.max(0, effEnd - pos);

            // Update leaf weight from span
            double weight = span / (double) availSpace;
            // Clamp to [0,1]
            if (weight < 0.0) {
              weight = 0.0;
            } else if (weight > 1.0) {
              weight = 1.0;
            }

            c.setWeight(weight);
          }

          // pos follows the stored bounds, so every leaf span is measured from the end of the
          // previous divider.
          pos += span;
        }
      }

      // Recurse into nested splits
      for (final MultiSplitLayout.Node c : split.getChildren()) {
        if (c instanceof MultiSplitLayout.Split) {
          syncWeightsFromDividers(c, dividerSize);
        }
      }
    }
  }

  private void layoutByWeightWithMin(final MultiSplitLayout.Node node, final Rectangle bounds, final int dividerSize) {
    node.setBounds(bounds);

    if (!(node instanceof MultiSplitLayout.Split split)) {
      return;
    }

    final boolean row = split.isRowLayout();
    final List<MultiSplitLayout.Node> children = split.getChildren();

    int dividerCount = 0;
    double totalWeight = 0.0;
    for (final MultiSplitLayout.Node c : children) {
      if (c instanceof MultiSplitLayout.Divider) {
        dividerCount++;
      } else {
        totalWeight += c.getWeight();
      }
    }
    // With every weight at zero the divisor becomes 1, so children get zero spans and the last
    // child takes everything.
    if (totalWeight <= 0.0) {
      totalWeight = 1.0;
    }

    final int axisSize = row ? bounds.width : bounds.height;
    final int reservedForDividers = dividerCount * dividerSize;
    final int childSpace = Math.max(0, axisSize - reservedForDividers);

    // Find last non-divider child to hold remainder
    int lastNonDividerIdx = -1;
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof MultiSplitLayout.Divider)) {
        lastNonDividerIdx = i;
      }
    }

    int pos = row ? bounds.x : bounds.y;
    for (int i = 0; i < children.size(); i++) {
      final MultiSplitLayout.Node c = children.get(i);
      int span;

      if (c instanceof MultiSplitLayout.Divider) {
        span = dividerSize;
      } else if (i == lastNonDividerIdx) {
        // Last non-divider: consume all remaining space
        final int end = row ? (bounds.x + bounds.width) : (bounds.y + bounds.height);
        // Count remaining dividers after this leaf
        int remainingDividers = 0;
        for (int j = i + 1; j < children.size(); j++) {
          if (children.get(j) instanceof MultiSplitLayout.Divider) {
            remainingDividers++;
          }
        }
        span = Math.max(0, end - pos - (remainingDividers * dividerSize));
      } else {
        // Example: weights 0.3 and 0.7 with a childSpace of 996 give round(298.8) = 299 for the
        // first child.
        span = (int) Math.round((c.getWeight() / totalWeight) * childSpace);
      }

      // Enforce minimum size using leaf's minimumSize when available.
      final int minSpan = computeMinAxisSpan(c, row, dividerSize);
      // Raising a span to its minimum pushes every later sibling along. The total can then run
      // past the bounds, and the last child's span is computed from the already shifted pos.
      if (span < minSpan) {
        span = minSpan;
      }

      final Rectangle rect = row
        ? new Rectangle(pos, bounds.y, span, bounds.height)
        : new Rectangle(bounds.x, pos, bounds.width, span);

      layoutByWeightWithMin(c, rect, dividerSize);
      pos += span;
    }
  }

  private int computeMinAxisSpan(final MultiSplitLayout.Node node, final boolean row, final int dividerSize) {
    if (node instanceof MultiSplitLayout.Divider) {
      return dividerSize;
    }
    // A leaf with no component, or no minimum size, still needs at least 1 px.
    if (node instanceof MultiSplitLayout.Leaf leaf) {
      // When maximized, allow collapsing non-maximized leaves.
      if (this.maximized) {
        return 0;
      }

      final Component c = this.getComponentForLeafName(leaf.getName());
      if (c == null) {
        return 1;
      }
      final Dimension m = c.getMinimumSize();
      if (m == null) {
        return 1;
      }
      final int v = row ? m.width : m.height;
      return Math.max(1, v);
    }
    // Split
    final MultiSplitLayout.Split split = (MultiSplitLayout.Split) node;
    // Along the same axis the children sit side by side and their minimums add up. Across the axis
    // they overlap, so the largest minimum wins.
    final boolean sameAxis = split.isRowLayout() == row;

    int total = 0;
    for (final MultiSplitLayout.Node ch : split.getChildren()) {
      final int minCh = computeMinAxisSpan(ch, row, dividerSize);
      if (sameAxis) {
        total += minCh;
      } else {
        total = Math.max(total, minCh);
      }
    }
    return Math.max(1, total);
  }

  private void applyComponentBounds(final MultiSplitLayout.Node node) {
    if (node instanceof MultiSplitLayout.Leaf leaf) {
      final Component c = this.getComponentForLeafName(leaf.getName());
      if (c != null) {
        c.setBounds(leaf.getBounds());
      }
    } else if (node instanceof MultiSplitLayout.Split split) {
      for (final MultiSplitLayout.Node child : split.getChildren()) {
        applyComponentBounds(child);
      }
    }
  }

  /**
   * Layout leaves according to their weights. The root bounds represent the pane area; the
   * implementation recursively assigns bounds to children according to normalized weights.
   *
   * NOTE: The primary layout path is
   * {@link #layoutByWeightWithMin(MultiSplitLayout.Node, Rectangle, int)} which enforces
   * per-leaf minimum sizes. This method does not enforce minimums and should only be used when the
   * caller understands the constraints.
   */
  private static void layoutByWeight(final MultiSplitLayout.Node node, final Rectangle bounds, final int dividerSize) {
    node.setBounds(bounds);

    // Leaves and dividers only take the given bounds; only splits divide space further.
    if (!(node instanceof MultiSplitLayout.Split)) {
      return;
    }

    final MultiSplitLayout.Split split = (MultiSplitLayout.Split) node;
    final List<MultiSplitLayout.Node> children = split.getChildren();

    // Compute total weight (ignore dividers weights if any)
    int dividerCount = 0;
    double totalWeight = 0.0;
    for (final MultiSplitLayout.Node c : children) {
      if (c instanceof MultiSplitLayout.Divider) {
        dividerCount++;
      } else {
        totalWeight += c.getWeight();
      }
    }
    if (totalWeight <= 0.0) {
      totalWeight = 1.0;
    }

    final int axisSize = split.isRowLayout() ? bounds.width : bounds.height;
    final int reservedForDividers = dividerCount * dividerSize;
    final int childSpace = Math.max(0, axisSize - reservedForDividers);

    int pos = split.isRowLayout() ? bounds.x : bounds.y;
    // Find last non-divider child to hold remainder
    int lastNonDividerIdx = -1;
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof MultiSplitLayout.Divider)) {
        lastNonDividerIdx = i;
      }
    }

    for (int i = 0; i < children.size(); i++) {
      final MultiSplitLayout.Node c = children.get(i);
      int span;
      if (c instanceof MultiSplitLayout.Divider) {
        span = dividerSize;
      } else if (i == lastNonDividerIdx) {
        // last non-divider: consume all remaining space so right side is flush
        final int end = split.isRowLayout() ? (bounds.x + bounds.width) : (bounds.y + bounds.height);
        // Count remaining dividers after this leaf
        int remainingDividers = 0;
        for (int j = i + 1; j < children.size(); j++) {
          if (children.get(j) instanceof MultiSplitLayout.Divider) {
            remainingDividers++;
          }
        }
        span = Math.max(0, end - pos - (remainingDividers * dividerSize));
      } else {
        span = (int) Math.round((c.getWeight() / totalWeight) * childSpace);
      }

      final Rectangle rect;
      if (split.isRowLayout()) {
        rect = new Rectangle(pos, bounds.y, span, bounds.height);
      } else {
        rect = new Rectangle(bounds.x, pos, bounds.width, span);
      }

      layoutByWeight(c, rect, dividerSize);
      pos += span;
    }
  }

  /**
   * Create a new blank container ready to be inserted into the layout. The container is created
   * but not added to the pane.
   */
  public UiViewContainer createContainer() {
    final UiViewContainer c = new UiViewContainer();
    if (this.regionManager != null) {
      c.setRegionManager(this.regionManager);
    }
    return c;
  }

  /** Generate a unique leaf name for split operations. */
  private static String generateRegionName() {
    // Uses 8 hex characters of a random UUID as the leaf name.
    return "region-" + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * Add the first region to an empty pane. Throws if the pane already contains components.
   *
   * @return the new container component
   */
  public UiViewContainer addFirstRegion() {
    // Refuses a second root, because setModel would replace the whole existing tree.
    if (this.getComponentCount() > 0) {
      throw new IllegalStateException("addFirstRegion called but pane already has regions");
    }

    final String name = generateRegionName();
    final MultiSplitLayout.Leaf root = new MultiSplitLayout.Leaf(name, 1.0);
    this.setModel(root);
    this.prepareDividerBounds();

    final UiViewContainer c = createContainer();
    this.add(c, name);
    this.revalidate();
    this.repaint();
    return c;
  }

  /**
   * Split the region represented by {@code aSource} in the given {@code aDir}.
   *
   * <p>The new container is returned; the caller should configure tabs and persistent id.
   *
   * @param aSource the existing container to split
   * @param aDir one of the SplitDirection values
   * @return the newly created container (empty)
   */
  public UiViewContainer splitRegion(final UiViewContainer aSource, final SplitDirection aDir) {
    if (aSource == null || aDir == null) {
      throw new IllegalArgumentException("source and direction must not be null");
    }

    final String sourceName = this.getLeafNameForComponent(aSource);
    if (sourceName == null) {
      throw new IllegalStateException("source container is not attached to this pane");
    }

    final MultiSplitLayout.Leaf leaf = this.getMultiSplitLayout().getLeafForName(sourceName);
    if (leaf == null) {
      throw new IllegalStateException("source leaf not found for " + sourceName);
    }

    return this.splitSubtree(leaf, aDir);
  }

  /**
   * Split an arbitrary subtree in the given direction.
   *
   * <p>
   * Wraps {@code aTarget} in a new Split of the given layout type, with the original target on one
   * side and a newly created empty container on the other. The original target keeps its identity,
   * so its View content stays attached.
   *
   * @param aTarget subtree to split; must be reachable from the pane's model
   * @param aDir where the new sibling goes (LEFT/ABOVE => before target, RIGHT/BELOW => after)
   * @return the new empty container
   */
  public UiViewContainer splitSubtree(final MultiSplitLayout.Node aTarget, final SplitDirection aDir) {
    if (aTarget == null || aDir == null) {
      throw new IllegalArgumentException("target and direction must not be null");
    }

    final MultiSplitLayout.Split parent = aTarget.getParent();
    // A node with no parent is only accepted when it is the current root model.
    final boolean isRootModel = parent == null && aTarget == this.getMultiSplitLayout().getModel();
    if (parent == null && !isRootModel) {
      throw new IllegalStateException("splitSubtree: target is not attached to the tree");
    }

    final boolean rowLayout = aDir == SplitDirection.LEFT || aDir == SplitDirection.RIGHT;
    final boolean newIsTopLeft = aDir == SplitDirection.LEFT || aDir == SplitDirection.ABOVE;

    final String newName = generateRegionName();
    final MultiSplitLayout.Leaf newLeaf = new MultiSplitLayout.Leaf(newName);
    final MultiSplitLayout.Divider newDivider = new MultiSplitLayout.Divider();

    // Distribute target's weight evenly between target and the new sibling
    final double oldWeight = aTarget.getWeight();
    // A target with no weight gives each half 0.5. Otherwise the target's weight is halved, and
    // the wrapper inherits the old weight so its siblings keep their share.
    final double halfWeight = oldWeight > 0.0 ? oldWeight / 2.0 : 0.5;
    aTarget.setWeight(halfWeight);
    newLeaf.setWeight(halfWeight);

    // Compute bounds for new wrapper split
    final int divSize = Math.max(1, this.getMultiSplitLayout().getDividerSize());
    final Rectangle outer = aTarget.getBounds();
    // A target that was never laid out gets no bounds here; prepareDividerBounds fills them in
    // later.
    if (outer.width > 0 && outer.height > 0) {
      if (rowLayout) {
        // Example: width 101 with a 4 px divider gives halves of 48, leaving 1 px unused at the
        // far end until the next layout.
        final int halfWidth = Math.max(0, (outer.width - divSize) / 2);
        final Rectangle bl = new Rectangle(outer.x, outer.y, halfWidth, outer.height);
        final Rectangle bd = new Rectangle(outer.x + halfWidth, outer.y, divSize, outer.height);
        final Rectangle br = new Rectangle(outer.x + halfWidth + divSize, outer.y, halfWidth, outer.height);
        newDivider.setBounds(bd);
        if (newIsTopLeft) {
          newLeaf.setBounds(bl);
          aTarget.setBounds(br);
        } else {
          aTarget.setBounds(bl);
          newLeaf.setBounds(br);
        }
      } else {
        final int halfHeight = Math.max(0, (outer.height - divSize) / 2);
        final Rectangle bt = new Rectangle(outer.x, outer.y, outer.width, halfHeight);
        final Rectangle bd = new Rectangle(outer.x, outer.y + halfHeight, outer.width, divSize);
        final Rectangle bb = new Rectangle(outer.x, outer.y + halfHeight + divSize, outer.width, halfHeight);
        newDivider.setBounds(bd);
        if (newIsTopLeft) {
          newLeaf.setBounds(bt);
          aTarget.setBounds(bb);
        } else {
          aTarget.setBounds(bt);
          newLeaf.setBounds(bb);
        }
      }
    }

    // Create wrapper split
    final MultiSplitLayout.Split wrappingSplit;
    if (newIsTopLeft) {
      wrappingSplit = new MultiSplitLayout.Split(null, rowLayout, oldWeight,
        new MultiSplitLayout.Node[] { newLeaf, newDivider, aTarget });
    } else {
      wrappingSplit = new MultiSplitLayout.Split(null, rowLayout, oldWeight,
        new MultiSplitLayout.Node[] { aTarget, newDivider, newLeaf });
    }

    wrappingSplit.setBounds(outer);

    // Replace target with wrapping split in its parent
    if (isRootModel) {
      this.setModel(wrappingSplit);
    } else {
      final MultiSplitLayout.Split parentNode = Objects.requireNonNull(parent);
      // The children are copied into a new list, changed there, and then set back on the parent
      // with setChildren.
      final List<MultiSplitLayout.Node> kids = new java.util.ArrayList<>(parentNode.getChildren());
      final int idx = kids.indexOf(aTarget);
      if (idx < 0) {
        throw new IllegalStateException("splitSubtree: target not found in parent children");
      }
      // The wrapper takes the target's exact slot, so sibling and divider order in the parent
      // stays the same.
      kids.set(idx, wrappingSplit);
      parentNode.setChildren(kids);
    }

    // Create and wire the new container
    final UiViewContainer nc = this.createContainer();
    // The component is added under the leaf's name; that is the link getComponentForLeafName uses
    // to find it.
    this.add(nc, newName);

    this.prepareDividerBounds();
    this.revalidate();
    this.repaint();

    return nc;
  }

  /**
   * Compute the best DropTarget for a pointer position over the leaf container {@code aLeafContainer}.
   *
   * <p>The split direction is the body edge (LEFT/RIGHT/ABOVE/BELOW) closest to the pointer.
   * The ancestors of the leaf whose edge coincides with the leaf's chosen edge form a chain.
   * Within the outer quarter of the body along the split axis, the closer the pointer is to the
   * edge, the higher the chosen level in that chain; otherwise the leaf itself is the target.</p>
   *
   * @param aLeafContainer the leaf under pointer
   * @param aLocalPt pointer position in pane-local coordinates
   * @return a DropTarget describing what/how to split and the highlight rectangle, or null
   */
  public @Nullable DropTarget computeDropTarget(final @Nullable UiViewContainer aLeafContainer, final @Nullable Point aLocalPt) {
    if (aLeafContainer == null || aLocalPt == null) {
      return null;
    }

    final String name = this.getLeafNameForComponent(aLeafContainer);
    if (name == null) {
      return null;
    }

    final MultiSplitLayout.Leaf leafNode = this.getMultiSplitLayout().getLeafForName(name);
    if (leafNode == null) {
      return null;
    }

    // Ignore hover over empty containers (no tabs).
    if (aLeafContainer.getTabCount() == 0) {
      return null;
    }

    // Work relative to the body bounds for the zone calculations.
    final Rectangle body = aLeafContainer.getBodyBounds();
    if (body == null || body.width <= 0 || body.height <= 0) {
      return null;
    }

    // Check if pointer is inside the body.
    final int bx = aLocalPt.x - body.x;
    final int by = aLocalPt.y - body.y;
    // The comparison is inclusive, so a pointer on the far right or bottom edge still counts as
    // inside, with a distance of 0.
    if (bx < 0 || by < 0 || bx > body.width || by > body.height) {
      return null;
    }

    // Compute edge direction by smallest distance from pointer to each edge.
    final double dL = bx;
    final double dR = body.width - bx;
    final double dT = by;
    final double dB = body.height - by;

    // Ties keep the first match in the order LEFT, RIGHT, ABOVE, BELOW. The centre of a square
    // body therefore resolves to LEFT.
    SplitDirection direction = SplitDirection.LEFT;
    double minDist = dL;
    if (dR < minDist) {
      direction = SplitDirection.RIGHT;
      minDist = dR;
    }
    if (dT < minDist) {
      direction = SplitDirection.ABOVE;
      minDist = dT;
    }
    if (dB < minDist) {
      direction = SplitDirection.BELOW;
      minDist = dB;
    }

    // Build the ancestor chain (leaf first, outermost-wrapping non-root ancestor last).
    final List<MultiSplitLayout.Node> chain = new ArrayList<>();
    chain.add(leafNode);
    MultiSplitLayout.Node cur = leafNode;
    while (cur.getParent() != null) {
      final MultiSplitLayout.Node parent = cur.getParent();
      // Stops before the root, which has no parent, so the root model is never part of the chain.
      // It also stops at the first ancestor that does not share the chosen edge, so every chain
      // entry lies flush with the leaf on that edge.
      if (parent.getParent() != null && edgeCoincides(cur.getBounds(), parent.getBounds(), direction)) {
        chain.add(parent);
        cur = parent;
      } else {
        break;
      }
    }
    // chain[0] = leaf, chain[last] = outermost fully-wrapping ancestor.

    final int axisSize = (direction == SplitDirection.LEFT || direction == SplitDirection.RIGHT)
        ? body.width
        : body.height;
    final int outerZone = axisSize / 4;
    final int minPerLevel = 8;
    final int nChain = chain.size();
    // nHigher is capped at nChain - 1 so levelIdx never leaves the chain; at least 8 px per level.
    // Example: width 200 gives outerZone 50 and nHigher 6, but a chain of 3 caps it at 2.
    final int nHigher = Math.clamp(outerZone / minPerLevel, 0, nChain - 1);

    // Map pointer distance from the chosen edge to a level.
    int levelIdx;
    // Outside the outer quarter, or with no ancestor to climb to, the leaf itself is the target.
    if (minDist >= outerZone || nHigher == 0) {
      levelIdx = 0;
    } else {
      final double subBand = (double) outerZone / (double) nHigher;
      int idxFromEdge = (int) (minDist / subBand); // 0 = closest
      if (idxFromEdge >= nHigher) {
        idxFromEdge = nHigher - 1;
      }
      // Inverts the band index so the band nearest the edge picks the outermost ancestor. Example:
      // outerZone 50, nHigher 2 gives subBand 25; minDist 10 is band 0, so levelIdx 2; minDist 30
      // is band 1, so levelIdx 1.
      levelIdx = nHigher - idxFromEdge;
    }

    final MultiSplitLayout.Node target = chain.get(levelIdx);

    LOGGER.log(System.Logger.Level.DEBUG, "computeDropTarget: body={0}, localPt=({1},{2}), dir={3}, minDist={4}, chainSize={5}, nHigher={6}, outerZone={7}, levelIdx={8}",
               body, aLocalPt.x, aLocalPt.y, direction, (int) minDist, nChain, nHigher, outerZone, levelIdx);

    // Highlight: cover half of the target node's bounds in the split direction.
    final Rectangle tb = target.getBounds();
    if (tb.width <= 0 || tb.height <= 0) {
      return null;
    }
    final Rectangle highlight = switch (direction) {
      case LEFT  -> new Rectangle(tb.x, tb.y, tb.width / 2, tb.height);
      // The far half starts at width minus width / 2, so an odd width still ends flush with the
      // right edge. Example: x 0, width 101 gives x 51, width 50.
      case RIGHT -> new Rectangle(tb.x + tb.width - tb.width / 2, tb.y, tb.width / 2, tb.height);
      case ABOVE -> new Rectangle(tb.x, tb.y, tb.width, tb.height / 2);
      case BELOW -> new Rectangle(tb.x, tb.y + tb.height - tb.height / 2, tb.width, tb.height / 2);
    };

    return new DropTarget(target, direction, highlight);
  }

  /**
   * Returns {@code true} when {@code inner} and {@code outer} share the given edge,
   * meaning {@code outer} is a legitimate ancestor of {@code inner} along that direction.
   */
  private static boolean edgeCoincides(final Rectangle inner, final Rectangle outer, final SplitDirection edge) {
    if (inner == null || outer == null) {
      return false;
    }
    return switch (edge) {
      case LEFT  -> inner.x == outer.x;
      case RIGHT -> inner.x + inner.width == outer.x + outer.width;
      case ABOVE -> inner.y == outer.y;
      case BELOW -> inner.y + inner.height == outer.y + outer.height;
    };
  }

  /**
   * Remove a region (container) from the layout.
   *
   * @param aContainer the container to remove
   * @return true if the container was removed
   */
  public boolean removeRegion(final UiViewContainer aContainer) {
    if (aContainer == null) {
      return false;
    }

    final boolean res = this.removeLeaf(aContainer);
    if (res) {
      this.revalidate();
      this.repaint();
    }
    return res;
  }

  /** Return an ordered list of the currently mounted region containers (leaf order). */
  public List<UiViewContainer> getRegions() {
    final List<UiViewContainer> out = new ArrayList<>();
    final MultiSplitLayout.Node model = this.getMultiSplitLayout().getModel();
    collectRegions(model, out);
    return out;
  }

  private void collectRegions(final MultiSplitLayout.Node aNode, final List<UiViewContainer> aOut) {
    if (aNode instanceof MultiSplitLayout.Leaf leaf) {
      final Component c = this.getComponentForLeafName(leaf.getName());
      // Leaves whose component is missing or is not a UiViewContainer are skipped, so the list can
      // be shorter than the number of leaves.
      if (c instanceof UiViewContainer) {
        aOut.add(UiViewContainer.class.cast(c));
      }
    } else if (aNode instanceof MultiSplitLayout.Split) {
      final MultiSplitLayout.Split split = (MultiSplitLayout.Split) aNode;
      for (final MultiSplitLayout.Node child : split.getChildren()) {
        collectRegions(child, aOut);
      }
    }
  }

  /** Get the logical name (leaf name) for a mounted container, or null when not attached. */
  public @Nullable String getRegionName(final @Nullable UiViewContainer aContainer) {
    if (aContainer == null) {
      return null;
    }
    return this.getLeafNameForComponent(aContainer);
  }

  /** Find a container by its leaf name. */
  public @Nullable UiViewContainer getContainerForName(final @Nullable String aLeafName) {
    if (aLeafName == null) {
      return null;
    }
    final Component c = this.getComponentForLeafName(aLeafName);
    return c instanceof UiViewContainer ? UiViewContainer.class.cast(c) : null;
  }

  /**
   * Return the UiViewContainer that directly contains the point. The point is given in RegionSplitPane's coordinate system
   *
   * @param aPoint the point within the pane (inclusive)
   * @return the topmost container containing the point, or null
   */
  public @Nullable UiViewContainer getRegionAt(final @Nullable Point aPoint) {
    if (aPoint == null) {
      return null;
    }

    final Component deepest = SwingUtilities.getDeepestComponentAt(this, aPoint.x, aPoint.y);
    if (deepest == null) {
      return null;
    }

    // If deepest is exactly one of our direct children, return it.
    if (deepest instanceof UiViewContainer uvc && uvc.getParent() == this) {
      return uvc;
    }

    // Otherwise use the nearest UiViewContainer ancestor if it is a direct child of this pane.
    final Component anc = SwingUtilities.getAncestorOfClass(UiViewContainer.class, deepest);
    if (anc instanceof UiViewContainer uvc2 && uvc2.getParent() == this) {
      return uvc2;
    }

    return null;
  }

  /**
   * Get the weight assigned to the leaf represented by {@code aContainer}. Returns 0.0 if
   * the container is not attached.
   *
   * @param aContainer the container
   * @return the weight of the leaf
   */
  public double getLeafWeight(final UiViewContainer aContainer) {
    final String name = getRegionName(aContainer);
    if (name == null) {
      return 0.0d;
    }
    final MultiSplitLayout.Leaf l = this.getMultiSplitLayout().getLeafForName(name);
    return l != null ? l.getWeight() : 0.0d;
  }

  /**
   * Set the weight for the leaf represented by {@code aContainer}. This modifier does not
   * automatically normalize weights.
   *
   * @param aContainer the container to update
   * @param aWeight the new weight
   */
  public void setLeafWeight(final UiViewContainer aContainer, final double aWeight) {
    final String name = getRegionName(aContainer);
    if (name == null) {
      return;
    }
    final MultiSplitLayout.Leaf l = this.getMultiSplitLayout().getLeafForName(name);
    if (l != null) {
      // Weights are not normalized, so siblings' weights may no longer sum to 1.
      l.setWeight(aWeight);
      // Divider bounds are laid out again from the weights, so the next layout keeps the new weight.
      final MultiSplitLayout.Node model = this.getMultiSplitLayout().getModel();
      if (model != null) {
        final Rectangle mb = model.getBounds();
        if (mb.width > 0 && mb.height > 0) {
          layoutByWeight(model, mb, Math.max(1, this.getMultiSplitLayout().getDividerSize()));
        }
      }
      this.revalidate();
      this.repaint();
    }
  }
      /**
     * Set current edge drop preview for this pane.
     *
     * <p>The preview describes the highlight rectangle (in pane-local coordinates).
     *
     * @param aTarget the drop target to preview (may be null to clear)
     */
    public void setDropPreview(final @Nullable DropTarget aTarget) {
    if (aTarget == null) {
      clearDropPreview();
      return;
    }

    final DropTarget old = this.dropPreview;
    this.dropPreview = aTarget;

    // Both the old and the new highlight areas are repainted, so no stale outline is left behind.
    if (old != null && old.getHighlightRect() != null) {
      this.repaint(old.getHighlightRect());
    }
    if (aTarget.getHighlightRect() != null) {
      this.repaint(aTarget.getHighlightRect());
    }
  }

    /**
     * Clear any current drop preview and repaint the affected area.
     */
    public void clearDropPreview() {
    this.dropPreview = null;

    // If we're on the EDT and currently visible, repaint the visible rectangle immediately.
    if (this.isShowing() && SwingUtilities.isEventDispatchThread()) {
      final Rectangle vr = this.getVisibleRect();
      if (vr.width > 0 && vr.height > 0) {
        try {
          // Paints at once so the highlight disappears before the next event; if that fails it
          // falls back to repaint().
          this.paintImmediately(vr);
          return;
        } catch (Exception e) {
          // If the immediate path fails for any reason, fall back to repaint().
        }
      }
    }

    // Fallback: ask Swing to repaint when we can't or shouldn't paint immediately.
    this.repaint();
  }

  // ---------------------------------------------------------------------------
  // Painting
  // ---------------------------------------------------------------------------

  @Override
  protected void paintComponent(final Graphics g) {
    super.paintComponent(g);

    // Lazy-load icon into instance cache
    if (this.backgroundIcon == null) {
      try {
        this.backgroundIcon = IconRegistry.getInstance().getIconForName("icon1", 400);
      } catch (Exception e) {
        this.backgroundIcon = null;
      }
    }

    if (this.backgroundIcon != null) {
      // center the icon in the pane
      final int iw = this.backgroundIcon.getIconWidth();
      final int ih = this.backgroundIcon.getIconHeight();
      final int x = (this.getWidth() - iw) / 2;
      final int y = (this.getHeight() - ih) / 2;
      this.backgroundIcon.paintIcon(this, g, x, y);
    }
  }

  @Override
  protected void paintChildren(final Graphics g) {
    // The highlight is drawn after the children so that it appears on top of the regions.
    super.paintChildren(g);

    if (this.dropPreview == null) {
      return;
    }

    final Rectangle rect = this.dropPreview.getHighlightRect();
    if (rect == null || rect.width <= 0 || rect.height <= 0) {
      return;
    }

    Color base = UIManager.getColor("Focus.color");
    if (base == null) {
      base = UIManager.getColor("List.selectionBackground");
    }
    if (base == null) {
      // Reasonable fallback
      base = new Color(100, 160, 220);
    }

    // The same base hue is used twice: a lighter alpha of 80 for the fill and 180 for the border.
    final Color fill = new Color(base.getRed(), base.getGreen(), base.getBlue(), 80);
    final Color border = new Color(base.getRed(), base.getGreen(), base.getBlue(), 180);

    // Works on a copy of the graphics context, so the colour and stroke changes never reach the
    // caller's context.
    final java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
    try {
      g2.setColor(fill);
      g2.fillRect(rect.x, rect.y, rect.width, rect.height);

      g2.setColor(border);
      g2.setStroke(new BasicStroke(2f));
      // Inset by 1 px so the 2 px stroke stays inside the highlight rectangle.
      g2.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
    } finally {
      g2.dispose();
    }
  }

  // ---------------------------------------------------------------------------
  // Dividers
  // ---------------------------------------------------------------------------

  /** Custom divider painter that fills the entire divider area with a flat color. */
  private static final class FlatDividerPainter extends MultiSplitPane.DividerPainter {

    @Override
    public void paint(final Graphics g, final MultiSplitLayout.Divider aDivider) {
      final Rectangle b = aDivider.getBounds();
      if (b.width <= 0 || b.height <= 0) {
        return;
      }

      final Color c = UIManager.getColor("SplitPane.background");
      // Falls back to a fixed grey when the look and feel does not define SplitPane.background.
      final Color fill = c != null ? c : new Color(0xC0C0C0);

      // The previous colour is restored because this painter draws on the shared graphics context.
      final Color old = g.getColor();
      g.setColor(fill);
      g.fillRect(b.x, b.y, b.width, b.height);
      g.setColor(old);
    }
  }

}
