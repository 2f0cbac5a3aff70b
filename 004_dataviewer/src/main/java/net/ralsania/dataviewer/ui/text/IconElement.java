package net.ralsania.dataviewer.ui.text;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * IconElement paints an {@link Icon} scaled to a given height.
 * The width is calculated so that the aspect ratio of the icon is preserved.
 */
@RequiredArgsConstructor
@Builder(toBuilder = true)
public class IconElement implements IPaintableElement {

	/** The icon to paint */
	@Getter
	private final Icon icon;

	/** The target height in pixel */
	@Getter
	private final int height;


	/**
	 * Create an IconElement with the icon height as target height.
	 *
	 * @param aIcon the icon to paint
	 */
	public IconElement(Icon aIcon) {
		this.icon = aIcon;
		// Without an explicit height the icon is painted at its natural size.
		this.height = aIcon.getIconHeight();
	}


	@Override
	public Dimension2D calculateSize(StyledTextPainter aPainter, Component aComponent) {
		int w = calculateWidth();
		return new Dimension(w, height);
	}


	@Override
	public Rectangle2D paintElement(StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY) {
		int w = calculateWidth();
		Graphics2D g2 = (Graphics2D) aGraphic.create();
		try {
			int iconW = icon.getIconWidth();
			int iconH = icon.getIconHeight();
			// Exact size is painted directly, avoiding a scaling transform.
			if (iconW == w && iconH == height) {
				// No scaling needed
				icon.paintIcon(aComponent, g2, (int) aX, (int) aY);
			} else {
				// Translate first so scaling is applied around the element origin and not around
				// the graphics origin.
				g2.translate(aX, aY);
				double scaleX = (double) w / iconW;
				double scaleY = (double) height / iconH;
				g2.scale(scaleX, scaleY);
				icon.paintIcon(aComponent, g2, 0, 0);
			}
		} finally {
			g2.dispose();
		}
		return new Rectangle2D.Double(aX, aY, w, height);
	}


	/**
	 * Calculate the scaled width based on the aspect ratio of the icon.
	 *
	 * @return the target width in pixel
	 */
	private int calculateWidth() {
		int iconW = icon.getIconWidth();
		int iconH = icon.getIconHeight();
		if (iconH == height) {
			return iconW;
		}
		// Keeps the aspect ratio, e.g. a 32x16 icon at height 8 gets width 16. An icon height of
		// zero makes this divide by zero.
		return (int) Math.round((double) iconW * height / iconH);
	}

}
