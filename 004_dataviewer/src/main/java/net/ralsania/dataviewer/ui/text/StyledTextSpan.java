/*
 * A run of text with one ChainedFont, colors and an optional overline. It measures and paints
 * itself by handing itself back to StyledTextPainter.
 */
package net.ralsania.dataviewer.ui.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.dataviewer.ui.fonts.ChainedFont;

@Builder(toBuilder = true)
@Getter
@AllArgsConstructor
public class StyledTextSpan implements IPaintableElement {

    private final CharSequence text;
    private final ChainedFont font;
    private final Color foreground;
    /**
     * A null background means no fill, since paintStyledText fills only when it is set.
     */
    private final Color background;
    private final boolean overline;

    private Dimension2D size;

    @Override
    public Dimension2D calculateSize(StyledTextPainter aPainter, Component aComponent) {
        return aPainter.calculateStyledTextSize(this, aComponent);
    }

    /**
     * Returns the measured rectangle from paintStyledText.
     */
    @Override
    public Rectangle2D paintElement(StyledTextPainter aPainter, Component aComponent, Graphics2D aGraphic, double aX,
            double aY) {
        return aPainter.paintStyledText(this, aComponent, aGraphic, aX, aY);
    }
}
