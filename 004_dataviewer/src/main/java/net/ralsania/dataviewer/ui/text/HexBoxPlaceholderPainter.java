package net.ralsania.dataviewer.ui.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * HexBoxPlaceholderPainter is a hex viewer placeholder painter which shows a
 * placeholder in two lines with hexadecimal values
 */
public class HexBoxPlaceholderPainter implements IPlaceholderPainter {

	/**
	 * Base font for placeholder
	 */
	@Getter
	@Setter
	private Font baseFont;

	/**
	 * Color of the font
	 */
	@Getter
	@Setter
	private Color color;

	/**
	 * Background color of the placeholder.
	 * A null value means, no background color is set.
	 */
	@Getter
	@Setter
	private @Nullable Color background;

	/**
	 * Border color of the placeholder.
	 * A null value means, no border is drawn.
	 */
	@Getter
	@Setter
	private Color borderColor;

	/**
	 * Padding around the text, left and right.
	 */
	@Getter
	@Setter
	private int paddingX;

	/**
	 * Additional padding above and below the text.
	 */
	@Getter
	@Setter
	private int paddingY;

	/**
	 * Font derived from baseFont with a fitting smaller size
	 * so that two rows of hex digits fit into the hex box height.
	 * Null means not calculated yet.
	 */
	@Getter
	@Setter
	private @Nullable Font derivedFont;

	/**
	 * Base font size the derivedFont was calculated from.
	 * Used to detect zoom level changes.
	 */
	@Getter
	@Setter
	private float derivedFromSize = -1.0f;


	public HexBoxPlaceholderPainter(Font aBaseFont, Color aColor, @Nullable Color aBackground, Color aBorderColor, int aPaddingX, int aPaddingY) {
		this.baseFont = aBaseFont;
		this.color = aColor;
		this.background = aBackground;
		this.borderColor = aBorderColor;
		this.paddingX = aPaddingX;
		this.paddingY = aPaddingY;
	}

	public HexBoxPlaceholderPainter(Font aBaseFont, Color aColor, Color aBorderColor) {
		this(aBaseFont, aColor, null, aBorderColor, 1, 0);
	}


	/**
	 * Get or calculate the derived font for the hex digits.
	 * The derived font size is calculated using baseFont so that two lines
	 * of hex digits fit into the hex box height.
	 * The font is recalculated if the base font size changes. E.g. because of a zoom change.
	 *
	 * @param aComponent the component to calculate font metrics against
	 * @return the derived font
	 */
	private Font getDerivedFont(Component aComponent) {
		float baseFontSize = baseFont.getSize2D();
		// Cached result is reused until the base font size changes, e.g. on zoom; paddingY changes
		// alone do not trigger a recalculation.
		if (derivedFont != null && derivedFromSize == baseFontSize) {
			return derivedFont;
		}
		// Two rows must fit into one base font line minus vertical padding and the one pixel
		// border on top and bottom.
		int targetHeight = aComponent.getFontMetrics(baseFont).getHeight() - paddingY * 2 - 2;
		// Starting size guess; the loop only shrinks from here in steps of 0.2, stopping at about
		// one point even if the rows still do not fit.
		float size = baseFontSize / 1.8f;
		Font candidate = baseFont.deriveFont(size);
		while (size > 1.0f) {
			FontMetrics fm = aComponent.getFontMetrics(candidate);
			int rowHeight = fm.getAscent() + fm.getDescent();
			if (rowHeight * 2 <= targetHeight) {
				break;
			}
			size -= 0.2f;
			candidate = baseFont.deriveFont(size);
		}
		derivedFont = candidate;
		derivedFromSize = baseFontSize;
		return derivedFont;
	}


	@Override
	public Dimension2D calculateSize(int aCodepoint, StyledTextPainter aPainter, Component aComponent) {
		Font f = getDerivedFont(aComponent);
		String[] rows = getHexRows(aCodepoint);
		FontMetrics fm = aComponent.getFontMetrics(f);
		int textWidth = fm.stringWidth(rows[0]);
		// Adds two pixels for the left and right border lines.
		int width = textWidth + paddingX * 2 + 2;
		// Height is a full base font line so the box lines up with surrounding text.
		int height = aComponent.getFontMetrics(baseFont).getHeight();
		return new Dimension(width, height);
	}


	@Override
	public Rectangle2D paint(int aCodepoint, StyledTextPainter aPainter, Component aComponent,
		Graphics2D aGraphic, double aX, double aY) {
		Font f = getDerivedFont(aComponent);
		String[] rows = getHexRows(aCodepoint);
		// Metrics from the graphics context may differ from the component's metrics used in
		// calculateSize.
		FontMetrics fm = aGraphic.getFontMetrics(f);
		int textWidth = fm.stringWidth(rows[0]);
		int rowHeight = fm.getAscent() + fm.getDescent();
		int width = textWidth + paddingX * 2 + 2;
		int height = aComponent.getFontMetrics(baseFont).getHeight();
		// Content height: two rows
		int contentHeight = rowHeight * 2;
		// Center the content vertically within the allocated height
		double offsetY = (height - contentHeight) / 2.0;

		Graphics2D g2 = (Graphics2D) aGraphic.create();
		try {

			// Fill background
			if (background != null) {
				g2.setColor(background);
				// Inset by one pixel so the fill stays inside the border.
				g2.fillRect((int) aX + 1, (int) aY + 1, width - 2, height - 2);
			}

			// Draw border
			if (borderColor != null) {
				g2.setColor(borderColor);
				// Height minus two leaves the bottom pixel row of the allocated area unpainted.
				g2.drawRect((int) aX, (int) aY, width - 1, height - 2);
			}

			// Draw text
			g2.setFont(f);
			g2.setColor(color);
			double textX = aX + paddingX + 1;
			double textY = aY + offsetY + fm.getAscent();
			for (String row: rows) {
				g2.drawString(row, (float) textX, (float) textY);
				textY += rowHeight;
			}
		} finally {
			g2.dispose();
		}
		return new Rectangle2D.Double(aX, aY, width, height);
	}


	/**
	 * Returns two rows with hex digits
	 * <br>
	 * Row1 contains the high bits of each byte,
	 * <br>
	 * Row2 contains the low bits of each byte.
	 *
	 * @param aCodepoint unicode codepoint
	 * @return two strings, representing two rows with hex digits for high and low bits
	 */
	private String[] getHexRows(int aCodepoint) {
		int significantBytes;
		// Codepoints up to 0xFFFF use two bytes, i.e. two hex columns; larger ones use three. For
		// 0x1F600 the rows are "1F0" and "060".
		if (aCodepoint <= 0xFFFF) {
			significantBytes = 2;
		} else {
			significantBytes = 3;
		}
		StringBuilder topRow = new StringBuilder(significantBytes);
		StringBuilder bottomRow = new StringBuilder(significantBytes);
		for (int i = significantBytes - 1; i >= 0; i--) {
			// Bytes are taken from most to least significant, so columns read left to right like
			// the codepoint.
			int byteVal = (aCodepoint >> (i * 8)) & 0xFF;
			topRow.append(String.format("%X", (byteVal >> 4) & 0xF));
			bottomRow.append(String.format("%X", byteVal & 0xF));
		}
		return new String[] { topRow.toString(), bottomRow.toString() };
	}

}
