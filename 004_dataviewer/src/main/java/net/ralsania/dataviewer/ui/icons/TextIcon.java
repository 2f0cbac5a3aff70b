/*
 * Swing icon that paints a string in a given font and colour, optionally rotated about its centre.
 * The constructors compute the icon size once with calculateSize, and paintIcon centres the
 * rotated text inside that box.
 */
package net.ralsania.dataviewer.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.UIManager;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder(toBuilder = true)
@AllArgsConstructor
public class TextIcon implements Icon
{
    private final @NonNull String text;
    private final @NonNull Font font;
    private final @NonNull Color color;
    /**
     * Rotation angle in degrees. In Java2D, positive angles turn clockwise on screen because y
     * grows downward.
     */
    private final double angleDegrees;
    @Getter
    private final int iconWidth;
    @Getter
    private final int iconHeight;

    public TextIcon(@NonNull String aText, @NonNull Font aFont, @NonNull Color aColor, double aAngleDegrees)
    {
        text = aText;
        font = aFont;
        color = aColor;
        angleDegrees = aAngleDegrees;

        // The size is fixed here from the final text, font and angle, so getIconWidth and
        // getIconHeight only return these cached values.
        Rectangle b = calculateSize();
        iconWidth = b.width;
        iconHeight = b.height;
    }

    public TextIcon(String aText, Font aFont, Color aColor)
    {
        this(aText, aFont, aColor, 0);
    }

    public TextIcon(String aText, Font aFont, double aAngleDegrees)
    {
        // Falls back to the current look and feel's label colour; the two-argument constructor
        // likewise takes its font from Label.font.
        this(aText, aFont, UIManager.getColor("Label.foreground"), aAngleDegrees);
    }

    public TextIcon(String text, double angleDegrees)
    {
        this(text, UIManager.getFont("Label.font"), angleDegrees);
    }

    private Rectangle calculateSize()
    {
        // A 1x1 scratch image supplies a Graphics2D and FontRenderContext for measuring without
        // any on-screen component.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();

        g2d.setFont(font);
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), text);
        Shape textShape = gv.getOutline();
        Rectangle bounds = textShape.getBounds();
        int textWidth = bounds.width;
        int textHeight = bounds.height;

        double angleRadians = Math.toRadians(angleDegrees);
        double sin = Math.abs(Math.sin(angleRadians));
        double cos = Math.abs(Math.cos(angleRadians));
        // Bounding box of the rotated text rectangle: 40x10 text at 90 degrees gives w = ceil(40*0
        // + 10*1) = 10 and h = 40; at 0 degrees it stays 40x10.
        int w = (int) Math.ceil(textWidth * cos + textHeight * sin);
        int h = (int) Math.ceil(textWidth * sin + textHeight * cos);

        g2d.dispose();
        return new Rectangle(w, h);
    }

    @Override
    public void paintIcon(Component aComponent, Graphics g, int aX, int aY)
    {
        // Draws on a copy so the hint, translate and rotate changes stay out of the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2d.setFont(font);
        g2d.setColor(color);

        FontMetrics fm = g2d.getFontMetrics();
        int textWidth = fm.stringWidth(text);

        // Moves the origin to the icon centre so the rotation below turns the text about that
        // point.
        g2d.translate(aX + iconWidth / 2, aY + iconHeight / 2);

        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(angleDegrees));
        g2d.transform(at);

        // baseline chosen so the text is centered vertically around the icon center
        g2d.drawString(text, -textWidth / 2, (fm.getAscent() - fm.getDescent()) / 2);
        g2d.dispose();
    }
}
