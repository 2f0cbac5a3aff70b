package net.ralsania.dataviewer.ui.text;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * RightAlignSpacer is a special element intended to be used with {@link StyledTextLayout}.
 * In a line it consumes all remaining space up to the right margin. This way other
 * elements following this spacer are pushed to the right.
 */
public class RightAlignSpacer implements IPaintableElement {

	@Override
	public Dimension2D calculateSize(StyledTextPainter aPainter, Component aComponent) {
		// Reports no size itself; the layout gives it the remaining line space.
		return new Dimension(0, 0);

	}


	@Override
	public Rectangle2D paintElement(StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY) {
		// Paints nothing; only its position in the line matters.
		return new Rectangle2D.Double(aX, aY, 0, 0);
	}

}
