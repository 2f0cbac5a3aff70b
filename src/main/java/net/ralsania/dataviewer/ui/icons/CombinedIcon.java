package net.ralsania.dataviewer.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

/**
 * Two icons painted side by side with a gap, aligned vertically on their centres or on their visible bottoms.
 */
public class CombinedIcon implements Icon {

    public enum CombineMode {
        /** The second icon to the right of the first. */
        BESIDE
    }

    public enum Alignment {
        CENTER,
        /** The lowest painted rows of both icons on one line, see {@link IconBottoms#bottomInset}. */
        VISIBLE_BOTTOM
    }

    private final Icon first;
    private final Icon second;
    private final int gap;
    private final int firstY;
    private final int secondY;
    private final int height;

    public CombinedIcon(Icon aFirst, Icon aSecond, CombineMode aMode, int aGap) {
        this(aFirst, aSecond, aMode, Alignment.CENTER, aGap);
    }

    public CombinedIcon(Icon aFirst, Icon aSecond, CombineMode aMode, Alignment aAlignment, int aGap) {
        first = aFirst;
        second = aSecond;
        gap = aGap;
        // Offsets and height are fixed here, so an icon whose height changes later keeps its old
        // placement.
        int h1 = aFirst.getIconHeight();
        int h2 = aSecond.getIconHeight();
        if (aAlignment == Alignment.VISIBLE_BOTTOM) {
            // each icon is moved down so that its visible bottom reaches the lower of the two
            int b1 = h1 - IconBottoms.bottomInset(aFirst);
            int b2 = h2 - IconBottoms.bottomInset(aSecond);
            // E.g. heights 16 and 12 with insets 2 and 0 give bottoms 14 and 12, so firstY 0,
            // secondY 2, height 16.
            int bottom = Math.max(b1, b2);
            firstY = bottom - b1;
            secondY = bottom - b2;
            height = Math.max(firstY + h1, secondY + h2);
        } else {
            height = Math.max(h1, h2);
            // Integer division rounds down, e.g. heights 16 and 11 give secondY 2.
            firstY = (height - h1) / 2;
            secondY = (height - h2) / 2;
        }
    }

    /** Combines both icons; either may be {@code null}, which gives the other one. */
    public static @Nullable Icon append(@Nullable Icon aFirst, @Nullable Icon aSecond, CombineMode aMode,
            Alignment aAlignment, int aGap) {
        if (aFirst == null) {
            return aSecond;
        }
        // No new icon is made when either side is null.
        return aSecond == null ? aFirst : new CombinedIcon(aFirst, aSecond, aMode, aAlignment, aGap);
    }

    @Override
    public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
        first.paintIcon(aC, aG, aX, aY + firstY);
        // The second icon starts after the first icon's width plus the gap.
        second.paintIcon(aC, aG, aX + first.getIconWidth() + gap, aY + secondY);
    }

    @Override
    public int getIconWidth() {
        // Width is read from both icons on each call, unlike the height.
        return first.getIconWidth() + gap + second.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
