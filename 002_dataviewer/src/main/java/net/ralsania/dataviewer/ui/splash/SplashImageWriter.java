package net.ralsania.dataviewer.ui.splash;

import com.github.weisj.jsvg.SVGDocument;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.ralsania.dataviewer.ui.icons.SvgIconRenderer;

import org.jspecify.annotations.Nullable;

/**
 * Renders the splash artwork into its image files: it scales the splash SVG (through {@link SvgIconRenderer})
 * into the splash image ({@value #NAME}{@code .png}) and one image per {@link #SCALES} entry, and computes the
 * layout (card, steam, bar) that the base image carries in its {@code tEXt} chunks.
 *
 * <p>Usage: {@code SplashImageWriter <splash.svg> <out-dir> [logical-width]}.
 */
public final class SplashImageWriter {

    /** The file names are {@code <NAME>.png} and {@code <NAME><scale-suffix>.png}. */
    static final String NAME = "splash_cup";

    /** The extra scales, 1.25 through 3x: {@code percent → file suffix}. */
    static final Map<Integer, String> SCALES = retinaScales();

    /** The logical width used when none is given. */
    static final int DEFAULT_WIDTH = 720;

    /** The steam animation; the width of its first frame sizes the steam. */
    private static final String STEAM_GIF = "/net/ralsania/dataviewer/ui/steam.gif";

    /** The bar is 10px high on an 807px wide card and scales with the card's width. */
    private static final int REFERENCE_CARD_W = 807;
    private static final int REFERENCE_BAR_H = 10;

    /** The steam's drawn content inside a frame of steam.gif: left, top, right, bottom, in frame pixels. */
    private static final int[] STEAM_BOX = {49, 37, 290, 330};

    /** The steam's drawn width as a fraction of the cup's mouth width. */
    private static final double STEAM_TO_MOUTH = 0.58;

    /** The gap between the steam's bottom and the cup's rim, in bar heights. */
    private static final double GAP_PER_BAR_H = 0.6;

    /** The bar's width as a fraction of the span from the text's left edge to the cup. */
    private static final double BAR_TO_CUP = 0.8;

    /** The gap between the text's bottom and the bar's top, in bar heights. */
    private static final double BAR_BELOW_SUBTITLE = 8.6;

    /** The colour distance from the card's paper above which an opaque pixel counts as ink. */
    private static final int INK_THRESHOLD = 120;

    /** The alpha from which a pixel counts as opaque. */
    private static final int OPAQUE = 250;

    private SplashImageWriter() {}

    /** Builds the {@link #SCALES} map: whole multiples get an "@2x" style suffix, the others "@125pct" style. */
    private static Map<Integer, String> retinaScales() {
        Map<Integer, String> scales = new LinkedHashMap<>();
        for (int percent : List.of(125, 150, 175, 200, 225, 250, 300)) {
            // Whole multiples give "@2x" and "@3x", the rest "@125pct"; the insertion order sets
            // the order in which the files are written.
            scales.put(percent, percent % 100 == 0 ? "@" + (percent / 100) + "x" : "@" + percent + "pct");
        }
        return scales;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            throw new IllegalArgumentException("usage: SplashImageWriter <splash.svg> <out-dir> [logical-width]");
        }
        // The optional width is stripped of surrounding whitespace and parsed; a value that is not
        // a number fails with NumberFormatException.
        int width = args.length == 3 ? Integer.parseInt(args[2].strip()) : DEFAULT_WIDTH;
        write(SvgIconRenderer.load(Path.of(args[0]).toUri().toURL()), Path.of(args[1]), width);
    }

    /**
     * Writes the splash image and its scaled variants into {@code dir} and returns the computed layout
     * (card, steam, bar) that the base image's metadata carries.
     */
    static Map<String, String> write(SVGDocument doc, Path dir, int width) throws IOException {
        // Widths below 200 are refused outright before any rendering.
        if (width < 200) {
            throw new IllegalArgumentException("splash width " + width + " is below 200 pixels");
        }
        float svgWidth = doc.size().width;
        float svgHeight = doc.size().height;
        // The height keeps the SVG's aspect ratio at the requested width, for example a 720-wide
        // request of a 1440x900 SVG gives 450.
        int height = Math.round(width * svgHeight / svgWidth);

        // Measuring happens on a render at the SVG's own size, and the resulting pixel positions
        // are scaled by width over natural width.
        BufferedImage natural = SvgIconRenderer.render(doc, Math.round(svgWidth), Math.round(svgHeight));
        Measured measured = measure(natural);
        Map<String, String> layout = layout(
                measured, (double) width / natural.getWidth(), width, height, steamWidth());

        Files.createDirectories(dir);
        writePng(SvgIconRenderer.render(doc, width, height), layout, dir.resolve(NAME + ".png"));
        for (Map.Entry<Integer, String> scale : SCALES.entrySet()) {
            // Both sides are rounded on their own, so a variant's aspect ratio can differ from the
            // base by a pixel; at 125% a 720x450 base gives 900x563.
            int scaledWidth = Math.round(width * scale.getKey() / 100f);
            int scaledHeight = Math.round(height * scale.getKey() / 100f);
            writePng(
                    SvgIconRenderer.render(doc, scaledWidth, scaledHeight),
                    Map.of(),
                    dir.resolve(NAME + scale.getValue() + ".png"));
        }
        return layout;
    }

    /**
     * The card's measurements in the natural-size render: its extent, the bounding box of the text block, the
     * cup's left edge and top, and the outermost ink columns of the cup's mouth.
     */
    record Measured(int cardW, int cardH, Rectangle text, int cupLeft, int rimTop, int mouthLeft, int mouthRight) {}

    /** Reads the card out of the rendered artwork. */
    static Measured measure(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);

        // The card's width along the row a third of the way down, its height down the middle column.
        int cardW = opaqueRun(argb, w, 0, h / 3, 1, 0, w);
        int cardH = opaqueRun(argb, w, w / 2, 0, 0, 1, h);
        if (cardW == 0 || cardH == 0) {
            throw new IllegalStateException("the splash card must start at the canvas origin");
        }
        // The card's centre pixel is taken as the paper colour, so the artwork must show paper,
        // not ink, there.
        int paper = argb[(cardH / 2) * w + cardW / 2];
        // The inset keeps the card's anti-aliased border and shadow out of the ink mask, and also
        // serves as the tolerance for the mouth search; a 1000px wide card gives 20.
        int border = Math.max(cardW, cardH) / 50;

        // Ink: opaque pixels that differ enough from the paper, inset from the card's edges.
        boolean[] fg = new boolean[w * h];
        for (int y = border; y < cardH - border; y++) {
            for (int x = border; x < cardW - border; x++) {
                int p = argb[y * w + x];
                fg[y * w + x] = (p >>> 24) >= OPAQUE && distance(p, paper) > INK_THRESHOLD;
            }
        }

        // The cup is taken as all ink in the card's lower-right quadrant, and the text as all ink
        // above the cup's top across the full width, so the two must not overlap vertically.
        Rectangle mark = bbox(fg, w, cardW / 2, cardH / 2, cardW, cardH);
        if (mark == null) {
            throw new IllegalStateException("no cup found in the card's lower-right quadrant");
        }
        Rectangle text = bbox(fg, w, 0, 0, cardW, mark.y);
        if (text == null) {
            throw new IllegalStateException("no text found above the cup");
        }

        // The mouth: widen the span row by row from the cup's top until a row juts out by more than the inset.
        int mouthLeft = -1;
        int mouthRight = -1;
        for (int y = mark.y; y < mark.y + mark.height; y++) {
            Rectangle run = bbox(fg, w, mark.x, y, mark.x + mark.width, y + 1);
            if (run != null) {
                int right = run.x + run.width - 1;
                // A row reaching more than the inset past the span so far marks the widening below
                // the rim, so the span stops at the mouth's outermost columns.
                if (mouthLeft >= 0 && (mouthLeft - run.x > border || right - mouthRight > border)) {
                    break; // reached the rim's bottom
                }
                mouthLeft = mouthLeft < 0 ? run.x : Math.min(mouthLeft, run.x);
                mouthRight = Math.max(mouthRight, right);
            }
        }

        // A span under a quarter of the cup's width means the scan stopped early or found no rim.
        if (mouthRight - mouthLeft < mark.width / 4) {
            throw new IllegalStateException(
                    "the cup's mouth (" + mouthLeft + ".." + mouthRight + ") is implausibly narrow");
        }

        return new Measured(cardW, cardH, text, mark.x, mark.y, mouthLeft, mouthRight);
    }

    /**
     * The layout at scale {@code f}: card, steam and bar. Throws if the steam leaves the canvas, the spinner
     * runs into the cup or the bar does not fit into the card.
     */
    static Map<String, String> layout(Measured m, double f, int width, int height, int steamFrameW) {
        int cardW = (int) Math.round(m.cardW() * f);
        int cardH = (int) Math.round(m.cardH() * f);
        // The bar's height is taken from the scaled card width, not from f directly; a 720-wide
        // card gives round(10 * 720 / 807) = 9.
        int barH = (int) Math.round(REFERENCE_BAR_H * (double) cardW / REFERENCE_CARD_W);
        int barX = (int) Math.round(m.text().x * f);
        int barW = (int) Math.round(BAR_TO_CUP * (m.cupLeft() - m.text().x) * f);
        // The bar's top sits 8.6 bar heights below the text's scaled bottom edge.
        int barY = (int) Math.round((m.text().y + m.text().height) * f + BAR_BELOW_SUBTITLE * barH);

        // The steam is centred over the mouth and ends a small gap above the rim.
        double mouthW = (m.mouthRight() - m.mouthLeft()) * f;
        // The factor maps steam.gif frame pixels onto canvas pixels so that the drawn steam box
        // spans 0.58 of the mouth width; the box is 241 frame pixels wide.
        double steamScale = STEAM_TO_MOUTH * mouthW / (STEAM_BOX[2] - STEAM_BOX[0]);
        int steamW = (int) Math.round(steamFrameW * steamScale);
        // The centre of the drawn steam box (frame x 169.5) is placed over the mouth's centre, so
        // steamX is where the frame's left edge lands and can be left of the drawn steam.
        int steamX = (int) Math.round(
                (m.mouthLeft() + m.mouthRight()) / 2.0 * f - (STEAM_BOX[0] + STEAM_BOX[2]) / 2.0 * steamScale);
        // The bottom of the drawn steam (frame y 330) ends 0.6 bar heights above the rim's top.
        int steamY = (int) Math.round(m.rimTop() * f - GAP_PER_BAR_H * barH - STEAM_BOX[3] * steamScale);

        // The steam's bottom edge against the canvas height is not checked here.
        if (steamX < 0 || steamY < 0 || steamX + steamW > width) {
            throw new IllegalStateException(
                    "the steam at (" + steamX + "," + steamY + ") width " + steamW + " leaves the " + width + " x "
                            + height + " canvas");
        }
        double spinnerEndX = barX + barW + 3.6 * barH; // the spinner reaches 3.6 bar heights past the bar
        if (spinnerEndX >= m.cupLeft() * f) {
            throw new IllegalStateException("the spinner (right edge " + Math.round(spinnerEndX)
                    + ") runs into the cup at " + Math.round(m.cupLeft() * f));
        }
        // The check keeps at least two bar heights of card below the bar.
        if (barY + barH >= cardH - 2 * barH) {
            throw new IllegalStateException(
                    "the bar (top " + barY + ") does not fit into the card (height " + cardH + ")");
        }

        Map<String, String> layout = new LinkedHashMap<>();
        layout.put("card", cardW + "," + cardH);
        layout.put("steam", steamX + "," + steamY + "," + steamW);
        layout.put("bar", barX + "," + barY + "," + barW + "," + barH);
        return layout;
    }

    /** The width of steam.gif's first frame. */
    private static int steamWidth() throws IOException {
        try (InputStream in = SplashImageWriter.class.getResourceAsStream(STEAM_GIF)) {
            // A missing resource and an unreadable image both end in the same IOException.
            BufferedImage first = in == null ? null : ImageIO.read(in);
            if (first == null) {
                throw new IOException("cannot read " + STEAM_GIF);
            }
            return first.getWidth();
        }
    }

    /**
     * The length of an opaque run starting at {@code (x, y)} and stepping by {@code (dx, dy)} up to
     * {@code max} long; the run may begin up to two pixels in. Zero if there is none.
     */
    private static int opaqueRun(int[] argb, int w, int x, int y, int dx, int dy, int max) {
        int i = 0;
        // Skips up to two non-opaque pixels at the start, so an anti-aliased edge does not end the
        // run; with max 1 only one pixel is tried.
        while (i < Math.min(2, max) && (argb[(y + i * dy) * w + x + i * dx] >>> 24) < OPAQUE) {
            i++;
        }
        // Zero means no opaque pixel was found within the first three steps, or the skip used up
        // the whole length.
        if (i == max || (argb[(y + i * dy) * w + x + i * dx] >>> 24) < OPAQUE) {
            return 0;
        }
        while (i < max && (argb[(y + i * dy) * w + x + i * dx] >>> 24) >= OPAQUE) {
            i++;
        }
        return i;
    }

    /** Manhattan distance between two colours' RGB channels. */
    private static int distance(int colorA, int colorB) {
        return Math.abs((colorA >> 16 & 0xff) - (colorB >> 16 & 0xff))
                + Math.abs((colorA >> 8 & 0xff) - (colorB >> 8 & 0xff))
                + Math.abs((colorA & 0xff) - (colorB & 0xff));
    }

    /**
     * Gives the ink's bounding box inside the half-open region [x0,x1) x [y0,y1), or null when
     * that region holds no ink.
     */
    private static @Nullable Rectangle bbox(boolean[] fg, int w, int x0, int y0, int x1, int y1) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (fg[y * w + x]) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return maxX < 0 ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private static void writePng(BufferedImage image, Map<String, String> text, Path file) throws IOException {
        // The first PNG writer the ImageIO registry offers is used; next() throws when none is
        // registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        try (OutputStream out = Files.newOutputStream(file);
                ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata metadata =
                    writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            // The tEXt entries are merged into the writer's native metadata tree, which keeps its
            // default chunks; map order becomes chunk order.
            if (!text.isEmpty()) {
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode entries = new IIOMetadataNode("tEXt");
                text.forEach((keyword, value) -> {
                    IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
                    entry.setAttribute("keyword", keyword);
                    entry.setAttribute("value", value);
                    entries.appendChild(entry);
                });
                IIOMetadataNode root = new IIOMetadataNode(format);
                root.appendChild(entries);
                metadata.mergeTree(format, root);
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, metadata), param);
        } finally {
            // The writer is disposed even when the write fails.
            writer.dispose();
        }
    }
}
