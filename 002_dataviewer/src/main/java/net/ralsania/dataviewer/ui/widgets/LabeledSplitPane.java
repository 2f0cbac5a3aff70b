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

import org.jspecify.annotations.Nullable;

/**
 * A JSplitPane that can display short status labels in the divider when collapsed.
 * A label is shown on the collapsed side only: if the divider sits near one end, the
 * corresponding end-side label (which may be {@code null} to hide) is shown; when the
 * divider is mid-range, no label is drawn and the divider returns to default size.
 *
 */
public final class LabeledSplitPane extends JSplitPane {
	
	private static final System.Logger LOGGER = System.getLogger(LabeledSplitPane.class.getName());
	
	private static final long serialVersionUID = -3978507431399318935L;
	
	// How many pixels from the edge we consider "collapsed"
	private static final int COLLAPSED_THRESHOLD = 20;
	
	// Reflection handle to BasicSplitPaneUI.keepHidden — null if unavailable on this JVM/LAF.
	// When true it tells the UI's doLayout to leave the divider at 0 instead of snapping it
	// back to minLoc whenever a re-layout occurs (e.g. triggered by a window resize).
	private static final @Nullable Field KEEP_HIDDEN_FIELD;
	static {
		Field f = null;
		try {
			// Private JDK field; on failure it stays null and only the doLayout correction is
			// used.
			f = BasicSplitPaneUI.class.getDeclaredField("keepHidden");
			f.setAccessible(true);
		} catch (final Throwable t) {
			LOGGER.log(System.Logger.Level.WARNING, "Could not access BasicSplitPaneUI.keepHidden via reflection; JSplitPane collapsed-state preservation falls back to doLayout fixup.", t);
		}
		KEEP_HIDDEN_FIELD = f;
	}
	
	private final @Nullable String firstCollapsedLabel;
	private final @Nullable String secondCollapsedLabel;

	// True after a collapsed location was re-applied, until a layout no longer moves it away from 0.
	private boolean collapseRevertPending;

	public
	LabeledSplitPane(
			  final int orientation
			, final Component first
			, final Component second
			, final @Nullable String firstCollapsedLabel
			, final @Nullable String secondCollapsedLabel)
	{
		super(orientation, first, second);
		this.firstCollapsedLabel = firstCollapsedLabel;
		this.secondCollapsedLabel = secondCollapsedLabel;
		setUI(new LabeledDividerUI());
	}

	@Override
	public void setDividerLocation(final int location) {
		super.setDividerLocation(location);
		// Only a location of exactly 0 sets keepHidden; other values leave the flag as the UI has
		// it.
		if (location == 0) {
			applyKeepHidden();
		}
	}

	private void applyKeepHidden() {
		if (KEEP_HIDDEN_FIELD == null) {
			return;
		}
		try {
			if (getUI() instanceof final BasicSplitPaneUI ui) {
				KEEP_HIDDEN_FIELD.setBoolean(ui, true);
			}
		} catch (final IllegalAccessException ignored) {}
	}

	@Override
	public void doLayout() {
		final int before = getDividerLocation();
		super.doLayout();
		final int after = getDividerLocation();
		// Only a move away from 0 is reverted; other layout moves are kept.
		if (before == 0 && after > 0) {
			// If the layout moves it away again after one re-apply, the move is kept.
			if (collapseRevertPending) {
				return;
			}
			collapseRevertPending = true;
			LOGGER.log(System.Logger.Level.WARNING, "Will revert divider location from {0} (after layout) to 0!", Integer.valueOf(after));
			// UI.doLayout just moved us back; re-apply so the user-level "collapsed" state survives.
			// Defer with invokeLater in case we're in the middle of an outer layout pass.
			setDividerLocation(0);
			// Set now and again after the current event, in case an enclosing layout pass moves
			// the divider once more.
			SwingUtilities.invokeLater(() -> setDividerLocation(0));
		} else {
			collapseRevertPending = false;
		}
	}

	/**
	 * Custom BasicSplitPaneUI that creates a divider which shows a short label
	 * when the divider is at the far side (collapsed position) — but only on the
	 * side that's actually collapsed.
	 */
	private final class LabeledDividerUI extends FlatSplitPaneUI {
		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new LabeledDivider(this);
		}

		private class LabeledDivider extends FlatSplitPaneDivider {
			private static final long serialVersionUID = -5766563194564136092L;
			
			private final Font labelFont;
			private final Color labelColor;
			private final int defaultDividerSize;
			private @Nullable String labelText; // null = no label currently shown

			LabeledDivider(final BasicSplitPaneUI ui) {
				super(ui);
				// The starting size is kept so the divider can return to it when no label is
				// shown.
				defaultDividerSize = LabeledSplitPane.this.getDividerSize();

				final Font base = UIManager.getFont("Label.font");
				// Derived at 9 points from the look-and-feel label font, or a plain SansSerif
				// fallback.
				this.labelFont = (base != null ? base : new Font("SansSerif", Font.PLAIN, 11))
						.deriveFont(9f);
				final Color c = UIManager.getColor("Label.disabledForeground");
				this.labelColor = c != null ? c : Color.GRAY;

				LabeledSplitPane.this.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> updateLabel((Integer) e.getNewValue()));
				LabeledSplitPane.this.addComponentListener(new ComponentAdapter() {
					@SuppressWarnings("unused")
					@Override
					public void componentResized(final ComponentEvent e) {
						updateLabel(LabeledSplitPane.this.getDividerLocation());
					}
				});
				// Runs once after construction so the label matches a location set before the
				// split pane is shown.
				SwingUtilities.invokeLater(() -> updateLabel(LabeledSplitPane.this.getDividerLocation()));
			}

			private void updateLabel(final int loc) {
				String text = null;
				// Within 20 pixels of either end counts as collapsed; the first side is checked
				// first, so a very small pane shows the first label.
				if (loc <= COLLAPSED_THRESHOLD) {
					text = firstCollapsedLabel;
				} else {
					final int max = LabeledSplitPane.this.getMaximumDividerLocation();
					if (loc >= max - COLLAPSED_THRESHOLD) {
						text = secondCollapsedLabel;
					}
				}
				
				// Skips resize and repaint when the label does not change, which most location
				// events do not cause.
				if (Objects.equals(text, labelText)) {
					return;
				}
				labelText = text;
				resizeDividerForLabel();
				repaint();
			}

			private void resizeDividerForLabel() {
				// Widen the divider only when a label is active so the text has room to paint.
				// The UI paints its grip based on this size, so we also need paintGrip()
				// to no-op while a label is shown.
				int needed = defaultDividerSize;
				if (labelText != null) {
					// The font height plus 4 pixels of padding; the divider is never made smaller
					// than its default size.
					final int labelExtent = getFontMetrics(labelFont).getHeight() + 4;
					needed = Math.max(defaultDividerSize, labelExtent);
				}
				if (LabeledSplitPane.this.getDividerSize() != needed) {
					LabeledSplitPane.this.setDividerSize(needed);
				}
			}

			@Override
			protected void paintGrip(final Graphics g, final int x, final int y, final int w, final int h) {
				// Hide the grip while a label is shown; it would otherwise
				// extend across the divider and fight with our text.
				if (labelText == null) {
					super.paintGrip(g, x, y, w, h);
				}
			}

			@Override
			public void paint(final Graphics g) {
				super.paint(g);
				if (labelText == null) {
					return;
				}
				
				final Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g2.setFont(labelFont);
					g2.setColor(labelColor);

					final FontMetrics fm = g2.getFontMetrics();
					final int w = getWidth();
					final int h = getHeight();
					final int textW = fm.stringWidth(labelText);
					final int ascent = fm.getAscent();
					final int descent = fm.getDescent();

					if (LabeledSplitPane.this.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
						final int x = (w - textW) / 2;
						// Centers the baseline vertically: with h 12, ascent 9 and descent 3 the
						// baseline is at 9.
						final int y = (h + ascent - descent) / 2;
						g2.drawString(labelText, x, y);
					} else {
						// Translating by h and then rotating by -90 degrees makes the text run
						// upward along a vertical divider.
						final AffineTransform at = AffineTransform.getTranslateInstance(0, h);
						at.rotate(-Math.PI / 2);
						g2.transform(at);
						// After the rotation, drawn-x is perpendicular to the divider and
						// drawn-y runs along it. Center horizontally by computing inside
						// the rotated frame — trying to pre-offset x with w/2 double-translates.
						final int textX = (h - textW) / 2;
						final int textY = (w + ascent - descent) / 2;
						g2.drawString(labelText, textX, textY);
					}
				} finally {
					g2.dispose();
				}
			}
		}
	}
	
}
