package net.ralsania.dataviewer.ui.text;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * IPaintableElement represents a text element which can paint itself
 */
public interface IPaintableElement {

	/**
	 * Calculate the size of the element
	 *
	 * @param aPainter handling this object
	 * @param aComponent used for context information
	 * @return size of element
	 */
	Dimension2D calculateSize(StyledTextPainter aPainter, Component aComponent);


	/**
	 * Paints the element. The origin is the top left corner.
	 *
	 * @param aPainter handling this object
	 * @param aComponent used for context information
	 * @param aGraphic graphic context
	 * @param aX top left x coordinate
	 * @param aY top left y coordinate
	 * @return the area covered by the element
	 */
	Rectangle2D paintElement(StyledTextPainter aPainter, Component aComponent, Graphics2D aGraphic,
		double aX, double aY);

}
