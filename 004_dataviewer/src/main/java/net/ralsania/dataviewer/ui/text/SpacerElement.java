/*
 * Fixed-width gap in a line: it reports its width for layout, paints nothing, and returns a
 * rectangle of that width and zero height at the given position.
 */
package net.ralsania.dataviewer.ui.text;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * SpacerElement is a special element with a given width.
 */
@RequiredArgsConstructor
public class SpacerElement implements IPaintableElement {

	@Getter
	private final int width;


	@Override
	public Dimension2D calculateSize(StyledTextPainter aPainter, Component aComponent) {
		// Zero height means the spacer itself adds no height to its line.
		return new Dimension(width, 0);
	}


	@Override
	public Rectangle2D paintElement(StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY) {
		return new Rectangle2D.Double(aX, aY, width, 0);
	}

}
