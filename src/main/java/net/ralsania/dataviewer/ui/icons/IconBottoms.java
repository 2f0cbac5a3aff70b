package net.ralsania.dataviewer.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

/**
 * The visible bottom of icons: how many fully transparent pixel rows lie below their painted content, and padding
 * icons at the bottom so that icons of different insets line up.
 */
public final class IconBottoms {

    /** An icon that paints another one, e.g. scaled; measurements are cached per wrapped icon and size. */
    public interface Wrapper {
        Icon getBaseIcon();
    }

    /**
     * Weak keys, so an entry goes once its icon is unreachable; the inner map keeps one inset per
     * size.
     */
    private static final Map<Icon, Map<Long, Integer>> CACHE = new WeakHashMap<>();

    private IconBottoms() {
    }

    /**
     * @return the number of fully transparent rows at the bottom of the icon; 0 for an icon that paints nothing
     */
    public static int bottomInset(Icon aIcon) {
        int w = aIcon.getIconWidth();
        int h = aIcon.getIconHeight();
        if (w <= 0 || h <= 0) {
            return 0;
        }
        // A wrapper is keyed by its base icon so wrappers of one base share entries; the size
        // keeps their scales apart.
        Icon key = aIcon instanceof Wrapper wr ? wr.getBaseIcon() : aIcon;
        // Width in the high 32 bits, height in the low, e.g. 16 by 16 gives (16 << 32) | 16.
        long size = ((long) w << 32) | h;
        synchronized (CACHE) {
            Integer cached = CACHE.getOrDefault(key, Map.of()).get(size);
            if (cached != null) {
                return cached;
            }
        }
        // Painting happens outside the lock; two threads may both measure and store the same
        // result.
        int inset = measure(aIcon, w, h);
        synchronized (CACHE) {
            CACHE.computeIfAbsent(key, k -> new HashMap<>()).put(size, inset);
        }
        return inset;
    }

    private static int measure(Icon aIcon, int aWidth, int aHeight) {
        BufferedImage img = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            // Painted without a component at the origin of a fully transparent image.
            aIcon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        for (int y = aHeight - 1; y >= 0; y--) {
            for (int x = 0; x < aWidth; x++) {
                // The top byte is alpha; any non-zero alpha counts as painted.
                if ((img.getRGB(x, y) >>> 24) != 0) {
                    // E.g. height 16 with the lowest painted row at 13 gives 2.
                    return aHeight - 1 - y;
                }
            }
        }
        return 0;
    }

    /**
     * @return the icon with {@code aPad} transparent rows added below it; the icon itself when there is nothing to add
     */
    public static @Nullable Icon padBottom(@Nullable Icon aIcon, int aPad) {
        // A non-positive pad returns the same instance.
        if (aIcon == null || aPad <= 0) {
            return aIcon;
        }
        // Not a Wrapper, so bottomInset caches each padded icon apart from its source.
        return new Icon() {
            @Override
            public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
                // Painted at the top; the added rows below stay empty.
                aIcon.paintIcon(aC, aG, aX, aY);
            }

            @Override
            public int getIconWidth() {
                return aIcon.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return aIcon.getIconHeight() + aPad;
            }
        };
    }
}
