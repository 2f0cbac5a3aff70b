/*
 * Measures and paints styled text. A StyledText is laid out as a vertical stack of lines, and each
 * line is a horizontal row of paintable elements. Each element measures and paints itself by
 * calling back into this painter; spans land in calculateStyledTextSize and paintStyledText, which
 * pick a font per code point from the span's ChainedFont. Paragraph lines can be wrapped greedily
 * with the help of the splitter. Lines can also be right-aligned around a spacer or cut off with
 * an indicator. The settings fields are read by every call, so changing them changes both
 * measuring and painting.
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

/**
 * Painter for {@link StyledText}, {@link StyledTextLine}, {@link StyledTextSpan} and
 * {@link IPaintableElement}s.
 */
public class StyledTextPainter {

    /**
     * Default for cutIndicatorText.
     */
    public static final String ELLIPSIS = "…";

    /**
     * Measures and paints code points for which the span's ChainedFont returns no font.
     */
    @Getter
    @Setter
    private IPlaceholderPainter placeholderPainter =
            new DefaultPlaceholderPainter(UIManager.getFont("TextField.font"), Color.red);
    /**
     * Consulted by wrapParagraph only when an element does not fit the remaining width; a result
     * of length 1 means the element cannot be split.
     */
    @Getter
    @Setter
    private ISpanSplitter splitter = new DefaultSpanSplitter();

    /**
     * When false, paragraphs are measured and painted as single lines even if a max width is
     * given.
     */
    @Getter
    @Setter
    private boolean allowLineWrapping = true;
    /** When set, content that overflows aMaxWidth is clipped and a cut indicator is painted. */
    @Getter
    @Setter
    private boolean cutOnOverflow = false;
    /** Text used as the cut indicator (default: ellipsis). */
    @Getter
    @Setter
    private String cutIndicatorText = ELLIPSIS;
    /**
     * Color of the cut indicator. When null the element that caused the cut is inspected: if it is
     * a {@link StyledTextSpan} its foreground color is used, otherwise the component's foreground.
     */
    @Getter
    @Setter
    private @Nullable Color cutIndicatorColor = null;
    /** Font used to paint the cut indicator (default: UI TextField font). */
    @Getter
    @Setter
    private Font cutIndicatorFont = UIManager.getFont("TextField.font");

    /**
     * The width is the widest line and the height is the sum of the line heights; lines of 100x12
     * and 80x14 give 100x26.
     */
    public Dimension2D calculateSize(StyledText aText, double aMaxWidth, Component aComponent) {
        double width = 0;
        double height = 0;
        for (var stl : aText.getTextLines()) {
            var size = calculateSize(stl, aMaxWidth, aComponent);
            width = Math.max(width, size.getWidth());
            height += size.getHeight();
        }
        return new Dimension2DDouble(width, height);
    }

    /**
     * Paints lines top to bottom, moving y down by each painted line's height; the returned bounds
     * start at aX, aY and use the same width and height rules as calculateSize.
     */
    public Rectangle2D paint(StyledText aText, double aMaxWidth, Component aComponent, Graphics2D aGraphic, double aX,
            double aY) {
        var x = aX;
        var y = aY;
        double width = 0;
        double height = 0;
        for (var stl : aText.getTextLines()) {
            var bounds = paint(stl, aMaxWidth, aComponent, aGraphic, x, y);
            width = Math.max(width, bounds.getWidth());
            height += bounds.getHeight();
            y += bounds.getHeight();
        }
        return new Rectangle2D.Double(aX, aY, width, height);
    }

    /**
     * Width is the sum of the widths of the non-spacer elements, and height is the tallest
     * element; a spacer stretches the width to aMaxWidth, and cutting clamps it to aMaxWidth.
     */
    public Dimension2D calculateSize(StyledTextLine aLine, double aMaxWidth, Component aComponent) {
        // wrap into multiple lines if StyledTextParagraph and max with set
        if (isAllowLineWrapping() && aMaxWidth > 0.0 && (aLine instanceof StyledTextParagraph stp)) {
            // wrap into multiple lines
            var wrapped = wrapParagraph(stp, aMaxWidth, aComponent);
            // A single-line result falls through, so the spacer and cut rules below apply to the
            // original line; multi-line results are measured with width 0, which turns off
            // wrapping, spacer stretching and cutting for each wrapped line.
            if (wrapped.getLineCount() > 1) {
                // wrapped is a StyledText, calculate size
                return calculateSize(wrapped, 0.0, aComponent);
            }

        }
        // calculate the total size of the text line or single line paragraph
        double width = 0;
        double height = 0;
        boolean hasSpacer = false;
        for (IPaintableElement el : aLine.getElements()) {
            if (el instanceof RightAlignSpacer) {
                hasSpacer = true;
            } else {
                var size = calculateSize(el, aComponent);
                width += size.getWidth();
                height = Math.max(height, size.getHeight());
            }
        }
        // Elements totalling 60 with a spacer and aMaxWidth 200 report width 200, matching the gap
        // paint inserts at the spacer.
        if (hasSpacer && aMaxWidth > 0.0 && width < aMaxWidth) {
            width = aMaxWidth;
        }
        if (cutOnOverflow && aMaxWidth > 0.0 && width > aMaxWidth) {
            width = aMaxWidth;
        }
        return new Dimension2DDouble(width, height);
    }

    public Rectangle2D paint(StyledTextLine aLine, double aMaxWidth, Component aComponent, Graphics2D aGraphic,
            double aX, double aY) {
        // paint into multiple lines if StyledTextParagraph and max with set
        if (isAllowLineWrapping() && aMaxWidth > 0.0 && (aLine instanceof StyledTextParagraph stp)) {
            // paint into multiple lines
            var wrapped = wrapParagraph(stp, aMaxWidth, aComponent);
            if (wrapped.getLineCount() > 1) {
                // Width 0 keeps the wrapped lines from being re-wrapped, stretched by a spacer or
                // cut.
                return paint(wrapped, 0.0, aComponent, aGraphic, aX, aY);
            }

        }
        // paint the text at the current position
        // and update position for next paint
        var x = aX;
        var y = aY;
        double width = 0;
        double height = 0;
        // Cutting applies only when a positive max width bounds the line.
        boolean doCut = cutOnOverflow && aMaxWidth > 0.0;
        double cutIndicatorWidth = 0.0;
        if (doCut && cutIndicatorText != null && !cutIndicatorText.isEmpty()) {
            // Room is reserved for the indicator text plus a trailing space, while
            // paintCutIndicator draws only the text, which leaves a gap after it.
            cutIndicatorWidth = aComponent.getFontMetrics(cutIndicatorFont).stringWidth(cutIndicatorText + " ");
        }
        // pre-calculate total width after right-align spacer for later use
        double rightWidth = 0.0;
        // Sums the widths of the elements after the first spacer only; the break ignores any later
        // spacer.
        IPaintableElement[] elements = aLine.getElements();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof RightAlignSpacer) {
                for (int j = i + 1; j < elements.length; j++) {
                    rightWidth += calculateSize(elements[j], aComponent).getWidth();
                }
                break;
            }
        }
        for (int elementIndex = 0; elementIndex < elements.length; elementIndex++) {
            IPaintableElement el = elements[elementIndex];
            if (el instanceof RightAlignSpacer) {
                if (aMaxWidth > 0.0) {
                    // With aMaxWidth 200, 50 already painted and rightWidth 40, the spacer takes
                    // 110 so the trailing elements end at the right edge; a non-positive gap adds
                    // nothing.
                    double spacerWidth = aMaxWidth - width - rightWidth;
                    if (spacerWidth > 0.0) {
                        x += spacerWidth;
                        width += spacerWidth;
                    }
                }
            } else {
                var elSize = calculateSize(el, aComponent);
                // This element alone crosses the limit, so it is painted only partly and the line
                // ends with the indicator.
                if (doCut && width + elSize.getWidth() > aMaxWidth) {
                    double remainingWidth = aMaxWidth - width;
                    // With max 100, width 70, indicator 10 and an element 50 wide, remaining is 30
                    // and the element is clipped to 20 before the indicator; with remaining at or
                    // below 10 only the indicator is drawn.
                    if (remainingWidth > cutIndicatorWidth) {
                        double clipWidth = remainingWidth - cutIndicatorWidth;
                        // A copy of the graphics holds the clip, so aGraphic keeps its own clip;
                        // the copy is disposed in finally.
                        var clippedG = (Graphics2D) aGraphic.create();
                        try {
                            // The clip limits only the width; vertically it spans from one element
                            // height above y to one below, which covers the element drawn downward
                            // from y.
                            clippedG.clip(new Rectangle2D.Double(x, y - elSize.getHeight(),
                                    clipWidth, elSize.getHeight() * 2));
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
                    // Nothing after the cut is painted, including any spacer or right-aligned
                    // elements.
                    break;
                }
                // check if this is the last non-spacer element
                boolean isLastElement = true;
                if (doCut) {
                    for (int j = elementIndex + 1; j < elements.length; j++) {
                        if (!(elements[j] instanceof RightAlignSpacer)) {
                            isLastElement = false;
                            break;
                        }
                    }
                }
                // if not the last element and the rest wouldn't fit, cut here
                if (doCut && !isLastElement && (width + elSize.getWidth() + cutIndicatorWidth > aMaxWidth)) {
                    double remainingWidth = aMaxWidth - width;
                    double clipWidth = remainingWidth - cutIndicatorWidth;
                    if (clipWidth > 0.0) {
                        var clippedG = (Graphics2D) aGraphic.create();
                        try {
                            clippedG.clip(new Rectangle2D.Double(x, y - elSize.getHeight(),
                                    clipWidth, elSize.getHeight() * 2));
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
                var bounds = paint(el, aComponent, aGraphic, x, y);
                x += bounds.getWidth();
                width += bounds.getWidth();
                height = Math.max(height, bounds.getHeight());
            }
        }
        // Width can exceed the limit when the indicator is added with little room left, for
        // example remaining 5 and indicator 10.
        if (doCut && width > aMaxWidth) {
            width = aMaxWidth;
        }
        return new Rectangle2D.Double(aX, aY, width, height);
    }

    /**
     * Packs elements greedily into lines no wider than aMaxWidth where possible; a non-positive
     * width yields the paragraph as one plain line. An element that does not fit is split, and its
     * pieces are placed one by one. An element or piece that is wider than aMaxWidth still gets a
     * line of its own and overflows it. An empty paragraph yields a StyledText with no lines.
     */
    public StyledText wrapParagraph(StyledTextParagraph aParagraph, double aMaxWidth, Component aComponent) {
        if (aMaxWidth <= 0.0) {
            return StyledText.create(aParagraph.asLine());
        }
        double width = 0.0;
        List<StyledTextLine> wrappedLines = new ArrayList<>();
        List<IPaintableElement> lineElements = new ArrayList<>();
        for (IPaintableElement el : aParagraph.getElements()) {
            var elSize = calculateSize(el, aComponent);
            if (width + elSize.getWidth() <= aMaxWidth) {
                lineElements.add(el);
                width += elSize.getWidth();
            } else {
                // split into multiple elements
                var split = splitter.split(el);
                // An element that cannot be split starts a new line, unless the current line is
                // empty; later elements may join the line after it.
                if (split.length == 1) {
                    if (!lineElements.isEmpty()) {
                        wrappedLines.add(new StyledTextLine(lineElements.toArray(IPaintableElement[]::new)));
                        lineElements.clear();
                        width = 0;
                    }
                    lineElements.add(el);
                    width += elSize.getWidth();
                } else {
                    for (IPaintableElement spel : split) {
                        var spElSize = calculateSize(spel, aComponent);
                        // The non-empty check means a new line is started only when something is
                        // already on the current one, so the first piece may still join the
                        // current line and no empty line is ever emitted.
                        if (!lineElements.isEmpty() && width + spElSize.getWidth() > aMaxWidth) {
                            // start a new line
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
        // Flushes the last, still open line.
        if (!lineElements.isEmpty()) {
            wrappedLines.add(new StyledTextLine(lineElements.toArray(IPaintableElement[]::new)));
        }
        return new StyledText(wrappedLines.toArray(StyledTextLine[]::new));
    }

    /**
     * Draws the indicator with its top at aY and baseline at aY plus ascent, the same top-aligned
     * convention spans use; nothing is drawn for null or empty text.
     */
    private void paintCutIndicator(IPaintableElement aCutElement, Component aComponent, Graphics2D aGraphic, double aX,
            double aY) {
        if (cutIndicatorText == null || cutIndicatorText.isEmpty()) {
            return;
        }
        // Font and color are set on a copy, so the caller's graphics state is unchanged.
        var g2 = (Graphics2D) aGraphic.create();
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
     * Double dispatch: the element chooses which painter method measures it, for example
     * calculateStyledTextSize for spans.
     */
    public Dimension2D calculateSize(IPaintableElement aElement, Component aComponent) {
        return aElement.calculateSize(this, aComponent);
    }

    public Rectangle2D paint(IPaintableElement aElement, Component aComponent, Graphics2D aGraphic, double aX,
            double aY) {
        return aElement.paintElement(this, aComponent, aGraphic, aX, aY);
    }

    /**
     * Width is the sum of the per-code-point advances in the font the chain picks for each code
     * point, so surrogate pairs count once. Height starts at the chain's font height and grows for
     * taller placeholders. Placeholder sizes are rounded up because the result is an int
     * Dimension.
     */
    public Dimension2D calculateStyledTextSize(StyledTextSpan aText, Component aComponent) {
        int width = 0;
        ChainedFont cf = aText.getFont();
        int height = cf.getFontHeight(aComponent);
        {
            CharSequence text = aText.getText();
            for (int i = 0; i < text.length();) {
                int cp = Character.codePointAt(text, i);
                int charCount = Character.charCount(cp);
                Font f = cf.getFontForCodepoint(cp);
                if (f != null) {
                    width += aComponent.getFontMetrics(f).charWidth(cp);
                } else {
                    // placeholder painter
                    Dimension2D phSize = placeholderPainter.calculateSize(cp, this, aComponent);
                    width += (int) Math.ceil(phSize.getWidth());
                    height = Math.max(height, (int) Math.ceil(phSize.getHeight()));
                }
                i += charCount;
            }
        }
        return new Dimension(width, height);
    }

    /**
     * Fills the background over the measured rectangle, then draws each code point in its chained
     * font with the baseline at aY plus ascent. It advances by the same charWidth used in
     * measuring, so the painted run ends where calculateStyledTextSize says. The measured
     * rectangle is returned, not the painted extent.
     */
    public Rectangle2D paintStyledText(StyledTextSpan aText, Component aComponent, Graphics2D aGraphic, double aX,
            double aY) {
        var g2 = (Graphics2D) aGraphic.create();
        var size = calculateStyledTextSize(aText, aComponent);
        var rec = new Rectangle2D.Double(aX, aY, size.getWidth(), size.getHeight());
        try {
            if (aText.getBackground() != null) {
                g2.setColor(aText.getBackground());
                g2.fill(rec);
            }
            ChainedFont cf = aText.getFont();
            var x = aX;
            g2.setColor(aText.getForeground());
            CharSequence text = aText.getText();
            for (int i = 0; i < text.length();) {
                int cp = Character.codePointAt(aText.getText(), i);
                int charCount = Character.charCount(cp);
                Font cpf = cf.getFontForCodepoint(cp);
                if (cpf != null) {
                    g2.setFont(cpf);
                    int ascent = g2.getFontMetrics(cpf).getAscent();
                    String charStr = new String(Character.toChars(cp));
                    g2.drawString(charStr, (float) x, (float) (aY + ascent));
                    x += g2.getFontMetrics(cpf).charWidth(cp);
                } else {
                    // use placeholderPainter
                    Rectangle2D phBounds = placeholderPainter.paint(cp, this, aComponent, g2, x, aY);
                    x += phBounds.getWidth();
                    // The placeholder painter may change the color on g2, so the span's foreground
                    // is restored for the following characters.
                    g2.setColor(aText.getForeground());
                }
                i += charCount;
            }
            // The overline sits one pixel below the top edge and runs across the painted width; it
            // is skipped for empty text.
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

    /**
     * Double-precision, mutable Dimension2D for sizes that java.awt.Dimension, whose fields are
     * int, cannot hold.
     */
    @AllArgsConstructor
    @Builder
    public static class Dimension2DDouble extends Dimension2D {
        @Getter
        private double width;
        @Getter
        private double height;

        @Override
        public void setSize(double aWidth, double aHeight) {
            width = aWidth;
            height = aHeight;
        }
    }

}
