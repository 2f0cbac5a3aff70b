/*
 * Measures and paints styled text in Swing. A StyledText is a list of lines, each line holds
 * paintable elements, and each text span is drawn codepoint by codepoint, taking the font for each
 * codepoint from a chained font. Sizing and painting go down the same path, text to lines to
 * elements. Each element gets this painter back through calculateSize and paint, so the span
 * routines at the bottom share the configuration fields. When wrapping is on and the max width is
 * positive, paragraph lines are wrapped first. Otherwise a line may be right-aligned by a spacer
 * or cut to the max width with an indicator.
 */
package net.ralsania.dataviewer.ui.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import net.ralsania.dataviewer.ui.fonts.ChainedFont;

import org.jspecify.annotations.Nullable;

public class StyledTextPainter {

  public static final String ELLIPSIS = "…";

  /**
   * Draws codepoints for which no font in a span's chain has a glyph. The default is built from
   * the text field font and red.
   */
  @Getter @Setter private IPlaceholderPainter placeholderPainter = new DefaultPlaceholderPainter(UIManager.getFont("TextField.font"), Color.red);
  /**
   * Used only while wrapping, to break an element that overflows the line; a result of length one
   * means the element cannot be broken.
   */
  @Getter @Setter private ISpanSplitter splitter = new DefaultSpanSplitter();
  @Getter @Setter private boolean allowLineWrapping = true;
  @Getter @Setter private boolean cutOnOverflow = false;
  @Getter @Setter private String cutIndicatorText = ELLIPSIS;
  /**
   * When null, the indicator takes the cut span's foreground, or the component's foreground for
   * other elements.
   */
  @Getter @Setter private @Nullable Color cutIndicatorColor = null;
  @Getter @Setter private Font cutIndicatorFont = UIManager.getFont("TextField.font");

  /**
   * The width is the widest line and the height is the sum of line heights, so empty text gives 0
   * by 0.
   */
  public Dimension2D calculateSize(StyledText aText, double aMaxWidth, Component aComponent) {
    double width = 0;
    double height = 0;

    for (StyledTextLine stl : aText.getTextLines()) {
      Dimension2D size = calculateSize(stl, aMaxWidth, aComponent);
      width = Math.max(width, size.getWidth());
      height += size.getHeight();
    }

    return new Dimension2DDouble(width, height);
  }

  /**
   * Lines stack downward from aY, each starting at the previous line's y plus its height, while x
   * stays at aX.
   */
  public Rectangle2D paint(StyledText aText, double aMaxWidth, Component aComponent, Graphics2D aGraphic, double aX, double aY) {
    double x = aX;
    double y = aY;
    double width = 0;
    double height = 0;

    for (StyledTextLine stl : aText.getTextLines()) {
      Rectangle2D bounds = paint(stl, aMaxWidth, aComponent, aGraphic, x, y);
      width = Math.max(width, bounds.getWidth());
      height += bounds.getHeight();
      y += bounds.getHeight();
    }

    return new Rectangle2D.Double(aX, aY, width, height);
  }

  /**
   * The wrapped text is sized with max width 0, so its lines are not wrapped again, stretched by
   * spacers or clamped.
   */
  public Dimension2D calculateSize(StyledTextLine aLine, double aMaxWidth, Component aComponent) {
    if (isAllowLineWrapping() && aMaxWidth > 0 && aLine instanceof StyledTextParagraph stp) {
      StyledText wrapped = wrapParagraph(stp, aMaxWidth, aComponent);
      if (wrapped.getLineCount() > 1) {
        return calculateSize(wrapped, 0, aComponent);
      }
    }

    double width = 0;
    double height = 0;
    boolean hasSpacer = false;

    for (IPaintableElement el : aLine.getElements()) {
      if (el instanceof RightAlignSpacer) {
        hasSpacer = true;
      } else {
        Dimension2D size = calculateSize(el, aComponent);
        width += size.getWidth();
        height = Math.max(height, size.getHeight());
      }
    }

    // A spacer makes the line claim the whole max width. For example, elements of 30 and 40 with
    // max 100 report width 100.
    if (hasSpacer && aMaxWidth > 0 && width < aMaxWidth) {
      width = aMaxWidth;
    }

    if (cutOnOverflow && aMaxWidth > 0 && width > aMaxWidth) {
      width = aMaxWidth;
    }

    return new Dimension2DDouble(width, height);
  }

  /**
   * Follows the same rules as the size method for the same line, so painted bounds should match
   * the measured size.
   */
  public Rectangle2D paint(StyledTextLine aLine, double aMaxWidth, Component aComponent, Graphics2D aGraphic, double aX, double aY) {
    if (isAllowLineWrapping() && aMaxWidth > 0 && aLine instanceof StyledTextParagraph stp) {
      StyledText wrapped = wrapParagraph(stp, aMaxWidth, aComponent);
      if (wrapped.getLineCount() > 1) {
        return paint(wrapped, 0, aComponent, aGraphic, aX, aY);
      }
    }

    double x = aX;
    double y = aY;
    double width = 0;
    double height = 0;

    // If cutting is enabled and line exceeds maxWidth, cut it
    boolean doCut = cutOnOverflow && aMaxWidth > 0;
    double cutIndicatorWidth = 0;
    if (doCut && cutIndicatorText != null && !cutIndicatorText.isEmpty()) {
      // The reserve is measured in the indicator font and includes a trailing space, so the
      // indicator does not touch the clipped text.
      cutIndicatorWidth = aComponent.getFontMetrics(cutIndicatorFont).stringWidth(cutIndicatorText + " "); // room for …
    }

    // Pre-calculate width after spacer (for right-aligning)
    double rightWidth = 0;
    // rightWidth sums the elements after the first spacer only, so any later spacer does not
    // change the gap.
    IPaintableElement[] elements = aLine.getElements();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] instanceof RightAlignSpacer) {
        for (int j = i + 1; j < elements.length; j++) {
          rightWidth += calculateSize(elements[j], aComponent).getWidth();
        }
        break;
      }
    }

    for (int index = 0; index < elements.length; index++) {
      IPaintableElement el = elements[index];

      if (el instanceof RightAlignSpacer) {
        if (aMaxWidth > 0) {
          // For example, max 200, 50 painted so far and 30 on the right give a 120 gap, and x
          // jumps from 50 to 170.
          double spacerWidth = aMaxWidth - width - rightWidth;
          if (spacerWidth > 0) {
            x += spacerWidth;
            width += spacerWidth;
          }
        }
        continue;
      }

      Dimension2D elSize = calculateSize(el, aComponent);

      // Try cut: element exceeds maxWidth
      if (doCut && width + elSize.getWidth() > aMaxWidth) {
        double remainingWidth = aMaxWidth - width;

        // When the remaining space is not more than the indicator, the element is skipped and only
        // the indicator is drawn; the clamp below limits the reported width.
        if (remainingWidth > cutIndicatorWidth) {
          // Partial paint: clip to available width via Graphics2D.create() (non-mutating!)
          double clipWidth = remainingWidth - cutIndicatorWidth;
          // The clip goes on a copy so aGraphic's clip is untouched; the copy is disposed in
          // finally.
          Graphics2D clippedG = (Graphics2D) aGraphic.create();
          try {
            // The rectangle reaches one element height above y and spans two heights, so it limits
            // only the horizontal extent.
            clippedG.clip(new Rectangle2D.Double(x, y - elSize.getHeight(), clipWidth, elSize.getHeight() * 2));
            paint(el, aComponent, clippedG, x, y);
          } finally {
            clippedG.dispose();
          }
          x += clipWidth;
          width += clipWidth;
        }

        // Paint cut indicator …
        paintCutIndicator(el, aComponent, aGraphic, x, y);
        width += cutIndicatorWidth;
        height = Math.max(height, elSize.getHeight());
        break;
      }

      // Try cut: element fits but remaining elements won't (+ spacer)
      boolean isLastElement = true;
      if (doCut) {
        for (int j = index + 1; j < elements.length; j++) {
          if (!(elements[j] instanceof RightAlignSpacer)) {
            isLastElement = false;
            break;
          }
        }
      }

      // Second cut case: the element fits, but leaves no room for the indicator before later
      // elements. With max 100, width 50, an element of 40 and an indicator of 12, the sum is 102,
      // so the element is clipped to 38.
      if (doCut && !isLastElement && width + elSize.getWidth() + cutIndicatorWidth > aMaxWidth) {
        double remainingWidth = aMaxWidth - width;
        double clipWidth = remainingWidth - cutIndicatorWidth;

        if (clipWidth > 0) {
          Graphics2D clippedG = (Graphics2D) aGraphic.create();
          try {
            clippedG.clip(new Rectangle2D.Double(x, y - elSize.getHeight(), clipWidth, elSize.getHeight() * 2));
            paint(el, aComponent, clippedG, x, y);
          } finally {
            clippedG.dispose();
          }
          x += clipWidth;
          width += clipWidth;
        }

        paintCutIndicator(el, aComponent, aGraphic, x, y);
        width += cutIndicatorWidth;
        height = Math.max(height, elSize.getHeight());
        break;
      }

      Rectangle2D bounds = paint(el, aComponent, aGraphic, x, y);
      x += bounds.getWidth();
      width += bounds.getWidth();
      height = Math.max(height, bounds.getHeight());
    }

    // Clamp width to maxWidth if cut was applied
    if (doCut && width > aMaxWidth) {
      width = aMaxWidth;
    }

    return new Rectangle2D.Double(aX, aY, width, height);
  }

  /**
   * Greedy wrapping. An element that fits joins the current line. One that cannot be split starts
   * a new line, even if it alone is wider than the max. For example, max 100 with unsplittable
   * widths 60 and 50 gives two lines. A max width of zero or less returns the paragraph as one
   * line.
   */
  public StyledText wrapParagraph(StyledTextParagraph aParagraph, double aMaxWidth, Component aComponent) {
    if (aMaxWidth <= 0) {
      return StyledText.create(aParagraph.asLine());
    }

    double width = 0;
    List<StyledTextLine> wrappedLines = new ArrayList<>();
    List<IPaintableElement> lineElements = new ArrayList<>();

    for (IPaintableElement el : aParagraph.getElements()) {
      Dimension2D elSize = calculateSize(el, aComponent);

      if (width + elSize.getWidth() <= aMaxWidth) {
        lineElements.add(el);
        width += elSize.getWidth();
      } else {
        IPaintableElement[] split = splitter.split(el);
        if (split.length == 1) {
          // Skipping an empty current line avoids emitting an empty line when the first element
          // already overflows.
          if (!lineElements.isEmpty()) {
            wrappedLines.add(new StyledTextLine(lineElements.toArray(IPaintableElement[]::new)));
            lineElements.clear();
            width = 0;
          }
          lineElements.add(el);
          width += elSize.getWidth();
        } else {
          for (IPaintableElement spel : split) {
            Dimension2D spElSize = calculateSize(spel, aComponent);

            // A piece is placed even when it alone exceeds the max width, because the check needs
            // a non-empty line before breaking.
            if (!lineElements.isEmpty() && width + spElSize.getWidth() > aMaxWidth) {
              wrappedLines.add(new StyledTextLine(lineElements.toArray(IPaintableElement[]::new)));
              lineElements.clear();
              width = 0;
            }
            lineElements.add(spel);
            width += spElSize.getWidth();
          }
        }
      }
    }

    if (!lineElements.isEmpty()) {
      wrappedLines.add(new StyledTextLine(lineElements.toArray(IPaintableElement[]::new)));
    }

    return new StyledText(wrappedLines.toArray(StyledTextLine[]::new));
  }

  /**
   * aY is the top of the line; the text is drawn at aY plus the indicator font's ascent.
   */
  private void paintCutIndicator(IPaintableElement aCutElement, Component aComponent, Graphics2D aGraphic, double aX, double aY) {
    if (cutIndicatorText == null || cutIndicatorText.isEmpty()) return;

    Graphics2D g2 = (Graphics2D) aGraphic.create();
    try {
      g2.setFont(cutIndicatorFont);
      Color color = cutIndicatorColor;
      if (color == null) {
        if (aCutElement instanceof StyledTextSpan cutSpan) {
          color = cutSpan.getForeground();
        } else {
          color = aComponent.getForeground();
        }
      }
      g2.setColor(color);
      int ascent = g2.getFontMetrics(cutIndicatorFont).getAscent();
      g2.drawString(cutIndicatorText, (float) aX, (float) (aY + ascent));
    } finally {
      g2.dispose();
    }
  }

  /**
   * Double dispatch: the element receives this painter and may call back into the span methods
   * below.
   */
  public Dimension2D calculateSize(IPaintableElement aElement, Component aComponent) {
    return aElement.calculateSize(this, aComponent);
  }

  public Rectangle2D paint(IPaintableElement aElement, Component aComponent, Graphics2D aGraphic, double aX, double aY) {
    return aElement.paintElement(this, aComponent, aGraphic, aX, aY);
  }

  /**
   * The height starts at the chain's font height and only grows for placeholders. The width adds
   * each codepoint's charWidth in the font chosen for it, and placeholder sizes are rounded up.
   * Stepping by codepoint counts a surrogate pair once.
   */
  public Dimension2D calculateStyledTextSize(StyledTextSpan aText, Component aComponent) {
    int width = 0;

    ChainedFont cf = aText.getFont();
    int height = cf.getFontHeight(aComponent);

    CharSequence text = aText.getText();
    for (int i = 0; i < text.length(); ) {
      int cp = Character.codePointAt(text, i);
      int charCount = Character.charCount(cp);

      Font f = cf.getFontForCodepoint(cp);
      if (f != null) {
        width += aComponent.getFontMetrics(f).charWidth(cp);
      } else {
        Dimension2D phSize = placeholderPainter.calculateSize(cp, this, aComponent);
        width += (int) Math.ceil(phSize.getWidth());
        height = Math.max(height, (int) Math.ceil(phSize.getHeight()));
      }
      i += charCount;
    }

    return new Dimension(width, height);
  }

  /**
   * The background and the returned rectangle come from the measured size, not from how far x
   * advances. Every fallback font shares a baseline from the primary font's ascent, and
   * placeholders are painted from the top, aY.
   */
  public Rectangle2D paintStyledText(StyledTextSpan aText, Component aComponent, Graphics2D aGraphic, double aX, double aY) {
    Graphics2D g2 = (Graphics2D) aGraphic.create();

    Dimension2D size = calculateStyledTextSize(aText, aComponent);
    Rectangle2D rec = new Rectangle2D.Double(aX, aY, size.getWidth(), size.getHeight());

    try {
      if (aText.getBackground() != null) {
        g2.setColor(aText.getBackground());
        g2.fill(rec);
      }

      ChainedFont cf = aText.getFont();
      double x = aX;

      g2.setColor(aText.getForeground());
      float baseline = (float) (aY + g2.getFontMetrics(cf.getPrimaryFont()).getAscent());

      CharSequence text = aText.getText();
      for (int i = 0; i < text.length(); ) {
        int cp = Character.codePointAt(aText.getText(), i);
        int charCount = Character.charCount(cp);

        Font cpf = cf.getFontForCodepoint(cp);
        if (cpf != null) {
          g2.setFont(cpf);
          String charStr = new String(Character.toChars(cp));
          g2.drawString(charStr, (float) x, baseline);
          x += g2.getFontMetrics(cpf).charWidth(cp);
        } else {
          Rectangle2D phBounds = placeholderPainter.paint(cp, this, aComponent, g2, x, aY);
          x += phBounds.getWidth();
          // The foreground is set again after each placeholder, in case the placeholder painter
          // changed the colour on g2.
          g2.setColor(aText.getForeground());
        }
        i += charCount;
      }

      // Overline — line above the text (pixel-aligned)
      if (aText.isOverline() && x > aX && !text.isEmpty()) {
        g2.setColor(aText.getForeground());
        int lineY = (int) Math.round(aY) + 1;
        g2.drawLine((int) Math.round(aX), lineY, (int) Math.round(x) - 1, lineY);
      }
    } finally {
      g2.dispose();
    }

    return rec;
  }

  @Getter
  @AllArgsConstructor
  @Builder
  public static class Dimension2DDouble extends Dimension2D {
    private double width;
    private double height;

    @Override
    public void setSize(double aWidth, double aHeight) {
      width = aWidth;
      height = aHeight;
    }
  }
}
