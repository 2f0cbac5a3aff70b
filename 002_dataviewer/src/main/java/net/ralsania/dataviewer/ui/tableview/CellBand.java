package net.ralsania.dataviewer.ui.tableview;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Geometry and paint primitives for table cells: row heights, the cell frame and the text placement.
 * <p>
 * Row heights derive from the line box (ascent + descent + leading), not the glyph extents.
 */
public final class CellBand {

  public static final int GRID = 1;
  /** Horizontal gutter: the frame sits 1px inside the column slot. */
  public static final int GAP = 1;
  public static final int FRAME = 1;
  public static final int BAND = 2;
  public static final int PADDING = 1;

  private static final double EPSILON = 1e-9;

  private CellBand() {
  }

  /** Line height from the metrics' line box: ascent + descent + leading. */
  public static int lineHeight(FontMetrics aMetrics) {
    return aMetrics.getAscent() + aMetrics.getDescent() + aMetrics.getLeading();
  }

  /** Uniform row height: the line box plus the text insets and row gridline. */
  public static int rowHeight(FontMetrics aMetrics) {
    return rowHeightForLine(lineHeight(aMetrics));
  }

  /** Uniform row height for a known line-box height. */
  public static int rowHeightForLine(int aLineHeight) {
    // The 7 extra pixels equal the text region's insets (4 above, 3 below), so the text region is
    // exactly one line box tall; a 16px line gives a 23px row.
    return aLineHeight + 2 + 4 + 1;
  }

  /** Line height of a font, measured on a scratch image. */
  public static int lineHeight(Font aFont) {
    // Font metrics need a graphics context, so a 1x1 image is used and disposed of afterwards.
    BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = scratch.createGraphics();
    try {
      return lineHeight(g.getFontMetrics(aFont));
    } finally {
      g.dispose();
    }
  }

  /** Uniform row height of a font, measured on a scratch image. */
  public static int rowHeight(Font aFont) {
    return rowHeightForLine(lineHeight(aFont));
  }

  /**
   * Device pixels a {@link #FRAME}-wide (logical) rule occupies under the given scale (at least one).
   */
  public static int frameDevicePixels(double aScale) {
    // The epsilon keeps a scale such as 1.9999999 from flooring to 1; a scale of 1.5 gives 1
    // device pixel and 2.0 gives 2.
    return Math.max(1, (int) Math.floor(aScale + EPSILON));
  }

  /**
   * The frame outline ({@link #FRAME} wide): the cell bounds inset by 2 at the top and left and by
   * {@link #FRAME} at the bottom and right.
   */
  public static Rectangle frameBounds(int aWidth, int aHeight) {
    int x = GAP + FRAME;
    int y = 2;
    // A 100x23 cell gives the rectangle (2, 2, 97, 20).
    return new Rectangle(x, y, Math.max(0, aWidth - x - FRAME), Math.max(0, aHeight - y - FRAME));
  }

  /**
   * Paints the frame as four filled sides. Unless the transform shears, the bounds are first snapped
   * to the device pixel grid and the sides are filled in device space.
   */
  public static void paintFrame(Graphics2D aG, int aWidth, int aHeight) {
    Rectangle r = frameBounds(aWidth, aHeight);
    if (r.width <= 0 || r.height <= 0) {
      return;
    }
    AffineTransform tx = aG.getTransform();
    // Drawing on a copy keeps the transform reset from reaching the caller's graphics.
    Graphics2D g = (Graphics2D) aG.create();
    try {
      // A sheared transform cannot be snapped to the pixel grid, so the ring is filled in user
      // space instead.
      if (tx.getShearX() != 0.0 || tx.getShearY() != 0.0) {
        fillRing(g, r.x, r.y, r.x + r.width, r.y + r.height, FRAME, FRAME);
        return;
      }
      double sx = tx.getScaleX();
      double sy = tx.getScaleY();
      // The start is rounded up and the end (line 333) rounded down, so the snapped ring stays
      // inside the logical bounds; the epsilon stops values a hair past an integer from moving a
      // whole pixel.
      int x0 = (int) Math.ceil(tx.getTranslateX() + r.x * sx - EPSILON);
      int y0 = (int) Math.ceil(tx.getTranslateY() + r.y * sy - EPSILON);
      int x1 = (int) Math.floor(tx.getTranslateX() + (r.x + r.width) * sx + EPSILON);
      int y1 = (int) Math.floor(tx.getTranslateY() + (r.y + r.height) * sy + EPSILON);
      // With the identity transform the fills land on exact device pixels and the stroke widths
      // are in device pixels.
      g.setTransform(new AffineTransform());
      fillRing(g, x0, y0, x1, y1, frameDevicePixels(sx), frameDevicePixels(sy));
    } finally {
      g.dispose();
    }
  }

  private static void fillRing(Graphics2D aG, int aX0, int aY0, int aX1, int aY1, int aSw, int aSh) {
    int w = aX1 - aX0;
    int h = aY1 - aY0;
    // Each side is clamped to the ring's size so a stroke wider than the ring fills it without
    // spilling past it; sides overlap at the corners.
    aG.fillRect(aX0, aY0, w, Math.min(aSh, h));
    aG.fillRect(aX0, aY1 - Math.min(aSh, h), w, Math.min(aSh, h));
    aG.fillRect(aX0, aY0, Math.min(aSw, w), h);
    aG.fillRect(aX1 - Math.min(aSw, w), aY0, Math.min(aSw, w), h);
  }

  /**
   * Top of a line box vertically centred in the text region.
   */
  public static int textLineTop(int aHeight, int aLineHeight) {
    Rectangle text = textBounds(0, aHeight, 0, 0);
    // Integer division rounds the offset down, and a line taller than the region gives a negative
    // offset, above the region's top.
    return text.y + (text.height - aLineHeight) / 2;
  }

  /** Text-centre y (line top + half line height) centred in the text region. */
  public static double textCentreY(int aHeight, int aLineHeight) {
    return textLineTop(aHeight, aLineHeight) + aLineHeight / 2.0;
  }

  /**
   * The text region: 4px above and 3px below, plus the given left/right insets (at least 4px on the
   * left and 3px on the right).
   */
  public static Rectangle textBounds(int aWidth, int aHeight, int aInsetLeft, int aInsetRight) {
    int left = Math.max(aInsetLeft, 4);
    int right = Math.max(aInsetRight, 3);
    int top = 4;
    int bottom = 3;
    return new Rectangle(left, top, Math.max(0, aWidth - left - right), Math.max(0, aHeight - top - bottom));
  }
}
