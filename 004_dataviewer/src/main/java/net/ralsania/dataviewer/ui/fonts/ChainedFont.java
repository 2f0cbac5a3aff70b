package net.ralsania.dataviewer.ui.fonts;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A chain of fallback fonts.
 * <p>The class resolves each codepoint to the first font in the chain that can render its glyph.</p>
 */
public class ChainedFont {
    private static final int NOT_RESOLVED = -1;

    @Getter
    private Font[] fontChain;
    // Shared by all canRenderGlyph calls.
    private final FontRenderContext frc;
    // Cache of resolved font indexes per codepoint
    private final Map<Integer, Integer> resolveCache = new HashMap<>();

    public ChainedFont(Font... aFontChain) {
        fontChain = aFontChain;
        // Identity transform, antialiased, fractional metrics; one context is reused for every
        // glyph check.
        frc = new FontRenderContext(null, true, true);
    }

    /**
     * Space and tab pass without a glyph check because their visual bounds are empty and would
     * fail the last test.
     */
    private boolean canRenderGlyph(Font aFont, int aCodepoint) {
        // Whitespace-like codepoints are handled as valid here.
        if (aCodepoint == 0x20 || aCodepoint == 0x09) return true;

        // Reject non-printables (except those two whitespace cps above).
        if (aCodepoint < 0x20) return false;

        // Check the cmap first.
        if (!aFont.canDisplay(aCodepoint)) return false;

        String str = new String(Character.toChars(aCodepoint));
        GlyphVector gv = aFont.createGlyphVector(frc, str);

        // Glyph code zero is the .notdef glyph, so the font has no real glyph for the codepoint.
        int glyphCode = gv.getGlyphCode(0);
        if (glyphCode == 0) return false;

        // Glyphs with empty visual bounds count as not renderable.
        Rectangle2D bounds = gv.getGlyphVisualBounds(0).getBounds2D();
        return !bounds.isEmpty();
    }

    /**
     * Misses are cached as NOT_RESOLVED as well, so a codepoint that no font can render is never
     * retried. The cache is never cleared and holds positions in the array, so the array contents
     * must not change after the first lookup.
     */
    private int resolveFontIndex(int aCodepoint) {
        // With a chain {A, B} and a codepoint that only B can render, the result is 1, the first
        // index that passes.
        return resolveCache.computeIfAbsent(aCodepoint, cp -> {
            for (int i = 0; i < fontChain.length; i++) {
                if (canRenderGlyph(fontChain[i], cp)) {
                    return i;
                }
            }
            return NOT_RESOLVED;
        });
    }

    /**
     * Returns null when no font in the chain can render the codepoint, and always returns null for
     * an empty chain.
     */
    public @Nullable Font getFontForCodepoint(int aCodepoint) {
        int index = resolveFontIndex(aCodepoint);
        return index != NOT_RESOLVED ? fontChain[index] : null;
    }

    /** The first font of the chain. */
    public Font getPrimaryFont() {
        return fontChain[0];
    }

    // FontMetrics-like helpers: each returns the maximum over all fonts in the chain.
    public int getFontHeight(Component aComponent) {
        // Taking the maximum lets a line fit any font in the chain; an empty chain gives 0.
        int res = 0;
        for (Font f : fontChain) {
            res = Math.max(res, aComponent.getFontMetrics(f).getHeight());
        }
        return res;
    }

    public int getFontHeight(Graphics2D aGraphics) {
        int res = 0;
        for (Font f : fontChain) {
            res = Math.max(res, aGraphics.getFontMetrics(f).getHeight());
        }
        return res;
    }

    public int getAscent(Component aComponent) {
        int res = 0;
        for (Font f : fontChain) {
            res = Math.max(res, aComponent.getFontMetrics(f).getAscent());
        }
        return res;
    }

    public int getAscent(Graphics2D aGraphics) {
        int res = 0;
        for (Font f : fontChain) {
            res = Math.max(res, aGraphics.getFontMetrics(f).getAscent());
        }
        return res;
    }
}
