/*
 * Checks that StyledTextPainter, with cut on overflow, reports the same height from paint as from
 * calculateSize for a two-line text whose lines both overflow the width limit.
 */
package net.ralsania.dataviewer.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import net.ralsania.dataviewer.ui.fonts.ChainedFont;

import org.junit.jupiter.api.Test;

class StyledTextPainterTest {

    @Test
    void cutLinesKeepTheirHeight() {
        var painter = new StyledTextPainter();
        painter.setCutOnOverflow(true);
        var label = new JLabel();
        var head = StyledTextSpan.builder().font(new ChainedFont(label.getFont())).foreground(Color.BLACK).text("WWW").build();
        var wide = head.toBuilder().text("WWWWWWWWWWWW").build();
        // The limit is one "WWW" span plus a pixel: a single head fits, but the twelve-letter span
        // or two heads in a row do not.
        double max = painter.calculateSize(head, label).getWidth() + 1;
        // The first line's span is too wide; the second line's first span fits, but not with the
        // cut indicator before the next span.
        var text = StyledText.create(new StyledTextLine(new IPaintableElement[] { wide }),
                new StyledTextLine(new IPaintableElement[] { head, head }));
        // paint draws into an off-screen 100 by 100 image; only the size it returns is checked.
        var g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
        assertEquals(painter.calculateSize(text, max, label).getHeight(), painter.paint(text, max, label, g, 0, 0).getHeight());
    }
}
