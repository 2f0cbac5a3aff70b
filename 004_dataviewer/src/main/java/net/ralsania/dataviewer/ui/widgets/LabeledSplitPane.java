package net.ralsania.dataviewer.ui.widgets;

import com.formdev.flatlaf.ui.FlatSplitPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

/**
 * A split pane that shows configurable labels on the divider in its collapsed states and keeps a collapsed first side
 * collapsed across layouts.
 *
 */
public class LabeledSplitPane extends JSplitPane {
  @Generated
  private static final System.Logger LOGGER = System.getLogger(LabeledSplitPane.class.getName());

  private static final long serialVersionUID = -3978507431399318935L;

  private static final int COLLAPSED_THRESHOLD = 20;

  /**
   * Accessor for the package-private {@code keepHidden} flag in {@link BasicSplitPaneUI}. FlatLaf extends BasicXXX and
   * inherits the same field; reflection may be blocked on JPMS-restricted internals, so retrieval of this field will be
   * protected with exception handling.
   */
  private static final @Nullable Field KEEP_HIDDEN_FIELD;

  static {
    Field f = null;
    try {
      f = BasicSplitPaneUI.class.getDeclaredField("keepHidden");
      f.setAccessible(true);
    } catch (Throwable t) {
      // Reflection can legitimately fail on newer JDKs with strict JPMS, or on SecurityManager-restricted
      // environments. Log at WARNING so a regression in BasicSplitPaneUI (field rename) doesn't disable the
      // collapsed-state-preservation feature silently.
      LOGGER.log(System.Logger.Level.WARNING,
          "Could not access BasicSplitPaneUI.keepHidden via reflection; "
              + "JSplitPane collapsed-state preservation falls back to doLayout fixup.",
          t);
    }
    KEEP_HIDDEN_FIELD = f;
  }

  private final @Nullable String firstCollapsedLabel;
  private final @Nullable String secondCollapsedLabel;

  /**
   * @param orientation
   *          see {@link JSplitPane#JSplitPane(int, Component, Component)}
   * @param first
   *          left/top component
   * @param second
   *          right/bottom component
   * @param firstCollapsedLabel
   *          label to display on the divider when the divider sits near the start position; {@code null} to disable
   * @param secondCollapsedLabel
   *          label to display on the divider when the divider sits near the end position; {@code null} to disable
   */
  public LabeledSplitPane(int orientation, Component first, Component second, @Nullable String firstCollapsedLabel,
      @Nullable String secondCollapsedLabel) {
    super(orientation, first, second);
    this.firstCollapsedLabel = firstCollapsedLabel;
    this.secondCollapsedLabel = secondCollapsedLabel;
    setUI(new LabeledDividerUI());
  }

  @Override
  public void setDividerLocation(int location) {
    super.setDividerLocation(location);
    // When the first side is collapsed (setDividerLocation(0)) we re-arm the BasicSplitPaneUI keepHidden flag so that
    // a subsequent doLayout() does not restore a non-zero divider location.
    if (location == 0) {
      applyKeepHidden();
    }
  }

  /**
   * Sets the {@code keepHidden} flag via reflection, swallowing access problems. No-op if reflection is unavailable.
   */
  private void applyKeepHidden() {
    if (KEEP_HIDDEN_FIELD == null) {
      return;
    }
    try {
      if (getUI() instanceof BasicSplitPaneUI ui) {
        KEEP_HIDDEN_FIELD.setBoolean(ui, true);
      }
    } catch (IllegalAccessException ignored) {
      // setAccessible already succeeded; this shouldn't happen
    }
  }

  @Override
  public void doLayout() {
    int before = getDividerLocation();
    super.doLayout();
    int after = getDividerLocation();
    // Defensive fallback: if the layout grew the first component although it was collapsed, push the divider back
    // to 0. The reflection-based keepHidden handling is the primary mechanism, this one is a safety net.
    if (before == 0 && after > 0) {
      LOGGER.log(System.Logger.Level.WARNING, "Will revert divider location from {0} (after layout) to 0!", after);
      setDividerLocation(0);
      // Resetting synchronously might not stick if BasicSplitPaneUI's reactToLayout computes the divider position
      // after we set it. Schedule another reset on the EDT so we win the race.
      SwingUtilities.invokeLater(() -> setDividerLocation(0));
    }
  }

  private class LabeledDividerUI extends FlatSplitPaneUI {
    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
      return new LabeledDivider(this);
    }

    private class LabeledDivider extends FlatSplitPaneUI.FlatSplitPaneDivider {
      private static final long serialVersionUID = -5766563194564136092L;
      private final Font labelFont;
      private final Color labelColor;
      private final int defaultDividerSize;
      private @Nullable String labelText;

      LabeledDivider(BasicSplitPaneUI ui) {
        super(LabeledDividerUI.this, ui);
        this.defaultDividerSize = LabeledSplitPane.this.getDividerSize();
        Font base = UIManager.getFont("Label.font");
        this.labelFont = (base != null ? base : new Font(Font.SANS_SERIF, Font.PLAIN, 11)).deriveFont(9f);
        Color c = UIManager.getColor("Label.disabledForeground");
        this.labelColor = c != null ? c : Color.GRAY;

        LabeledSplitPane.this.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
            e -> updateLabel((Integer) e.getNewValue()));
        LabeledSplitPane.this.addComponentListener(new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            updateLabel(LabeledSplitPane.this.getDividerLocation());
          }
        });

        // The outer UI is assigned post-construction (setUI), so updateUI() has not yet wired the divider. Push the
        // initial state to the EDT, where the divider geometry is also known.
        SwingUtilities.invokeLater(() -> updateLabel(LabeledSplitPane.this.getDividerLocation()));
      }

      private void updateLabel(int loc) {
        String text = null;
        if (loc <= COLLAPSED_THRESHOLD) {
          text = firstCollapsedLabel;
        } else {
          int max = LabeledSplitPane.this.getMaximumDividerLocation();
          if (loc >= max - COLLAPSED_THRESHOLD) {
            text = secondCollapsedLabel;
          }
        }
        if (Objects.equals(text, labelText)) {
          return;
        }
        labelText = text;
        resizeDividerForLabel();
        repaint();
      }

      private void resizeDividerForLabel() {
        // When a label is shown, make the divider bar tall/wide enough so the grip doesn't overprint the text.
        int needed = defaultDividerSize;
        if (labelText != null) {
          int labelExtent = getFontMetrics(labelFont).getHeight() + 4;
          needed = Math.max(defaultDividerSize, labelExtent);
        }
        if (LabeledSplitPane.this.getDividerSize() != needed) {
          LabeledSplitPane.this.setDividerSize(needed);
        }
      }

      @Override
      protected void paintGrip(Graphics g, int x, int y, int w, int h) {
        // When a label is shown, skip the grip and let the label be the only content.
        if (labelText == null) {
          super.paintGrip(g, x, y, w, h);
        }
      }

      @Override
      public void paint(Graphics g) {
        super.paint(g);
        if (labelText == null) {
          return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
          g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g2.setFont(labelFont);
          g2.setColor(labelColor);
          FontMetrics fm = g2.getFontMetrics();
          int w = getWidth();
          int h = getHeight();
          int textW = fm.stringWidth(labelText);
          int ascent = fm.getAscent();
          int descent = fm.getDescent();

          if (LabeledSplitPane.this.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            // Vertical divider bar. Text reads bottom-to-top (rotated 90° CCW).
            // Translate down by h, then rotate 90° CCW around the new origin.
            AffineTransform at = AffineTransform.getTranslateInstance(0, h);
            at.rotate(-Math.PI / 2);
            g2.transform(at);
            // In the rotated frame: x runs upwards along the original y-axis, y along the original x-axis.
            int textX = (h - textW) / 2;
            int textY = (w + ascent - descent) / 2;
            g2.drawString(labelText, textX, textY);
          } else {
            // Horizontal divider bar - simple centered text.
            int x = (w - textW) / 2;
            int y = (h + ascent - descent) / 2;
            g2.drawString(labelText, x, y);
          }
        } finally {
          g2.dispose();
        }
      }
    }

  }

}
