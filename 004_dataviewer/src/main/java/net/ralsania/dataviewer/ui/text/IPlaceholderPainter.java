/*
 * Contract for placeholder painting of a code point: calculateSize reports the needed space, and
 * paint draws at a top-left position and returns the covered area.
 */
package net.ralsania.dataviewer.ui.text;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

public interface IPlaceholderPainter {

	Dimension2D calculateSize(int aCodepoint, StyledTextPainter aPainter, Component aComponent);


	Rectangle2D paint(int aCodepoint, StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY);

}
