/*
 * Paints a base icon and then an overlay on top of it, anchored at the bottom edge and at the left
 * or right edge chosen at construction. The reported size is the larger width and the larger
 * height of the two icons.
 */
package net.ralsania.dataviewer.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import lombok.Getter;

/**
 * An icon with a second, usually smaller icon painted over one of its corners.
 */
public class StackedIcon implements Icon {

    public enum HorizontalAlignment {
        LEFT, RIGHT
    }

    public enum VerticalAlignment {
        BOTTOM
    }

    @Getter
    private final Icon baseIcon;
    private final Icon overlay;
    private final HorizontalAlignment horizontal;

    public StackedIcon(Icon aBaseIcon, Icon aOverlay, HorizontalAlignment aHorizontal, VerticalAlignment aVertical) {
        baseIcon = aBaseIcon;
        overlay = aOverlay;
        horizontal = aHorizontal;
    }

    @Override
    public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
        baseIcon.paintIcon(aC, aG, aX, aY);
        // Left alignment puts the overlay at offset 0, while right alignment lines up its right
        // edge: a 16-wide icon with an 8-wide overlay gives x = 8. The overlay's top is the
        // combined height minus its own height.
        int x = horizontal == HorizontalAlignment.LEFT ? 0 : getIconWidth() - overlay.getIconWidth();
        overlay.paintIcon(aC, aG, aX + x, aY + getIconHeight() - overlay.getIconHeight());
    }

    @Override
    public int getIconWidth() {
        return Math.max(baseIcon.getIconWidth(), overlay.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(baseIcon.getIconHeight(), overlay.getIconHeight());
    }
}
