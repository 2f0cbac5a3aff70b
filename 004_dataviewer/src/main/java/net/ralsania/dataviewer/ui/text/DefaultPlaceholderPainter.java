/*
 * Renders a code point as bracketed hex text in the configured font and color. calculateSize
 * measures that string with the component's font metrics. paint draws it and returns a rectangle
 * of the same width and height, so layout and painting agree on its size.
 */
package net.ralsania.dataviewer.ui.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
public class DefaultPlaceholderPainter implements IPlaceholderPainter {
	@Getter
	@Setter
	private Font font;
	
	@Getter
	@Setter
	private Color color;


	@Override
	public Dimension2D calculateSize(int aCodepoint, StyledTextPainter aPainter, Component aComponent) {
		String placeholder = formatPlaceholder(aCodepoint);
		int width = aComponent.getFontMetrics(font).stringWidth(placeholder);
		int height = aComponent.getFontMetrics(font).getHeight();
		return new Dimension(width, height);
	}


	@Override
	public Rectangle2D paint(int aCodepoint, StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY) {
		String placeholder = formatPlaceholder(aCodepoint);

		// Draws on a copy of the graphics so the font and color changes stay off the caller's
		// context; the finally block disposes the copy even if drawing throws.
		Graphics2D g2 = (Graphics2D) aGraphic.create();
		try {
			// Draw text at topY + ascent so the line fits entirely within the height allocated by calculateSize
			g2.setFont(font);
			g2.setColor(color);
			int ascent = g2.getFontMetrics(font).getAscent();
			g2.drawString(placeholder, (float) aX, (float) (aY + ascent));
		} finally {
			g2.dispose();
		}
		int width = aComponent.getFontMetrics(font).stringWidth(placeholder);
		int height = aComponent.getFontMetrics(font).getHeight();
		return new Rectangle2D.Double(aX, aY, width, height);
	}
	
	
	private String formatPlaceholder(int aCodepoint) {
		// Pads to at least four uppercase hex digits: 0xE9 gives [U+00E9], and 0x1F600 gives
		// [U+1F600].
		return String.format("[U+%04X]", aCodepoint);
	}

}
