package net.ralsania.dataviewer.ui.icons;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

/**
 * Loads SVG documents and renders them into images.
 */
public final class SvgIconRenderer {

    private SvgIconRenderer() {
    }

    /** @throws IOException when the document cannot be read */
    public static SVGDocument load(URL aUrl) throws IOException {
        // A null document is reported as IOException, so callers never receive null.
        SVGDocument doc = new SVGLoader().load(aUrl);
        if (doc == null) {
            throw new IOException("cannot read SVG " + aUrl);
        }
        return doc;
    }

    /** Renders the document scaled into a transparent image of the given size. */
    public static BufferedImage render(SVGDocument aDoc, int aWidth, int aHeight) {
        // ARGB leaves unpainted pixels transparent.
        BufferedImage img = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // The view box spans the whole image, so the document is scaled to fill aWidth by
            // aHeight.
            aDoc.render(null, g, new ViewBox(0, 0, aWidth, aHeight));
        } finally {
            // Runs even when rendering throws, so the graphics context is always released.
            g.dispose();
        }
        return img;
    }
}
