package net.ralsania.dataviewer.ui.splash;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.NodeList;

/**
 * A GIF played on its own internal timeline, independent of how fast frames are requested.
 *
 * <p>
 * Every frame is pre-rendered onto a canvas of the GIF's <em>logical</em> size, honouring
 * each frame's offset, disposal method and delay; frames are kept at a fixed on-screen
 * width for cheap blitting. {@link #frameAt(long)} then maps wall-clock time to the
 * frame that should be visible, so the animation speed is fixed even if the paint loop
 * runs faster or slower.
 * </p>
 */
final class GifAnimation {

    private static final System.Logger LOGGER = System.getLogger(GifAnimation.class.getName());

    private static final String STREAM_METADATA_FORMAT = "javax_imageio_gif_stream_1.0";

    private static final String IMAGE_METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    /** Delay used when the GIF declares none, or one of at most 1 centisecond. */
    private static final int DEFAULT_DELAY_CENTIS = 10;

    private final BufferedImage[] frames;

    /** <em>endMillis[i]</em> is the moment, within one loop, at which frame <em>i</em> ends. */
    private final int[] endMillis;

    private final int totalMillis;

    private GifAnimation(List<BufferedImage> frames, List<Integer> delaysMillis) {
        // endMillis holds running totals of the delays. For example, delays of 100, 100 and 200 ms
        // give 100, 200 and 400, so totalMillis is 400.
        this.frames = frames.toArray(BufferedImage[]::new);
        endMillis = new int[delaysMillis.size()];
        int sum = 0;
        for (int i = 0; i < endMillis.length; i++) {
            sum += delaysMillis.get(i);
            endMillis[i] = sum;
        }
        // At least 1, so the floorMod in frameAt never divides by zero, even with no frames or
        // all-zero delays.
        totalMillis = Math.max(sum, 1);
    }

    /**
     * Returns the frame that should be displayed {@code elapsedMillis} after the GIF started
     * playing, looping from the first frame indefinitely.
     *
     * @param elapsedMillis the time since the animation started, in milliseconds (never negative)
     * @return the pre-rendered frame to show
     */
    BufferedImage frameAt(long elapsedMillis) {
        // floorMod keeps t in [0, totalMillis) for any input, so playback wraps to the first frame
        // after each loop.
        int t = Math.floorMod(elapsedMillis, totalMillis);
        for (int i = 0; i < endMillis.length; i++) {
            if (t < endMillis[i]) {
                return frames[i];
            }
        }
        // This is reached only when no frame end lies beyond t, which happens when every delay is
        // zero.
        return frames[frames.length - 1];
    }

    /**
     * Loads and decodes a GIF resource, logging any problem instead of raising it.
     *
     * @param resource    the classpath location of the GIF
     * @param targetWidth the on-screen width every frame is scaled to
     * @param tint        when non-{@code null}, every opaque pixel is repainted in this colour
     *                    (keeping its transparency)
     * @return the animation, or {@code null} if the resource is missing or unreadable
     */
    static @Nullable GifAnimation loadQuietly(String resource, int targetWidth, @Nullable Color tint) {
        try (InputStream res = GifAnimation.class.getResourceAsStream(resource)) {
            if (res == null) {
                LOGGER.log(System.Logger.Level.WARNING, "GIF resource {0} not found.", resource);
                return null;
            }
            try (ImageInputStream in = ImageIO.createImageInputStream(res)) {
                if (in == null) {
                    LOGGER.log(System.Logger.Level.WARNING, "No image input stream for GIF {0}.", resource);
                    return null;
                }
                return read(in, targetWidth, tint);
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Cannot load GIF " + resource + ".", ex);
            return null;
        }
    }

    private static @Nullable GifAnimation read(ImageInputStream in, int targetWidth, @Nullable Color tint)
            throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            LOGGER.log(System.Logger.Level.WARNING, "No GIF image reader available.");
            return null;
        }
        ImageReader reader = readers.next();
        try {
            // Metadata must not be ignored, because offsets, delays and disposal come from it.
            // Seeking back is allowed because getNumImages(true) scans the whole stream before
            // frame 0 is read.
            reader.setInput(in, false, false);
            // Passing true forces a full scan, so the count is exact rather than -1. An empty GIF
            // yields null instead of an animation with no frames.
            int count = reader.getNumImages(true);
            if (count <= 0) {
                return null;
            }
            IIOMetadataNode lsd = child(tree(reader.getStreamMetadata(), STREAM_METADATA_FORMAT),
                    "LogicalScreenDescriptor");
            // The logical screen size is the canvas size. If the stream metadata lacks it, the
            // first frame's size is used.
            int w = attr(lsd, "logicalScreenWidth", reader.getWidth(0));
            int h = attr(lsd, "logicalScreenHeight", reader.getHeight(0));

            List<BufferedImage> out = new ArrayList<>(count);
            List<Integer> delaysMillis = new ArrayList<>(count);
            BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D cg = canvas.createGraphics();
            try {
                for (int i = 0; i < count; i++) {
                    BufferedImage frame = reader.read(i);
                    FrameControl ctl = FrameControl.of(reader.getImageMetadata(i));
                    // restoreToPrevious must bring back the canvas as it was before this frame, so
                    // the snapshot is taken before drawing.
                    BufferedImage previous = "restoreToPrevious".equals(ctl.disposal()) ? copy(canvas) : null;
                    cg.setComposite(AlphaComposite.SrcOver);
                    cg.drawImage(frame, ctl.x(), ctl.y(), null);
                    // The snapshot is taken before disposal is applied, so disposal only affects
                    // what the next frame is drawn over.
                    out.add(scale(canvas, targetWidth, tint));
                    delaysMillis.add(ctl.delayMillis());
                    if ("restoreToBackgroundColor".equals(ctl.disposal())) {
                        // The area is cleared to transparent rather than filled with the GIF
                        // background colour.
                        cg.setComposite(AlphaComposite.Clear);
                        cg.fillRect(ctl.x(), ctl.y(), frame.getWidth(), frame.getHeight());
                    } else if (previous != null) {
                        // Src replaces pixels, including transparent ones. SrcOver would leave
                        // this frame's pixels showing through the restored image.
                        cg.setComposite(AlphaComposite.Src);
                        cg.drawImage(previous, 0, 0, null);
                    }
                }
            } finally {
                cg.dispose();
            }
            return new GifAnimation(out, delaysMillis);
        } finally {
            reader.dispose();
        }
    }

    /** The GIF control data attached to one frame. */
    private record FrameControl(int x, int y, int delayMillis, String disposal) {

        static FrameControl of(@Nullable IIOMetadata metadata) {
            IIOMetadataNode root = tree(metadata, IMAGE_METADATA_FORMAT);
            IIOMetadataNode gce = child(root, "GraphicControlExtension");
            IIOMetadataNode desc = child(root, "ImageDescriptor");
            // GIF delays are in centiseconds. A missing delay, or one of 0 or 1, becomes 10, which
            // is 100 ms. A delay of 5 becomes 50 ms.
            int delay = attr(gce, "delayTime", DEFAULT_DELAY_CENTIS);
            if (delay <= 1) {
                delay = DEFAULT_DELAY_CENTIS;
            }
            return new FrameControl(
                    attr(desc, "imageLeftPosition", 0),
                    attr(desc, "imageTopPosition", 0),
                    delay * 10,
                    gce == null ? "none" : gce.getAttribute("disposalMethod"));
        }
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    /**
     * Returns a bilinear-scaled copy of {@code src}, recolouring every opaque pixel when a
     * tint is given.
     */
    private static BufferedImage scale(BufferedImage src, int targetWidth, @Nullable Color tint) {
        int tw = Math.max(1, targetWidth);
        // The height keeps the aspect ratio of the canvas. For example, a 330×360 canvas at width
        // 165 gives height 180. Both sides are at least 1, so the image can always be created.
        int th = Math.max(1, Math.round((float) tw * src.getHeight() / src.getWidth()));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        if (tint != null) {
            // The tint's own alpha is dropped, so each pixel keeps only its original transparency.
            int rgb = tint.getRGB() & 0xFFFFFF;
            int[] pixels = dst.getRGB(0, 0, tw, th, null, 0, tw);
            for (int i = 0; i < pixels.length; i++) {
                int alpha = pixels[i] >>> 24;
                // Fully transparent pixels stay untouched, so only the visible shape is
                // recoloured.
                if (alpha != 0) {
                    pixels[i] = (alpha << 24) | rgb;
                }
            }
            dst.setRGB(0, 0, tw, th, pixels, 0, tw);
        }
        return dst;
    }

    private static @Nullable IIOMetadataNode tree(@Nullable IIOMetadata metadata, String format) {
        return metadata == null ? null : (IIOMetadataNode) metadata.getAsTree(format);
    }

    private static @Nullable IIOMetadataNode child(@Nullable IIOMetadataNode root, String name) {
        if (root == null) {
            return null;
        }
        NodeList list = root.getElementsByTagName(name);
        // Only the first matching element is used. A missing element yields null, which attr turns
        // into the fallback.
        return list.getLength() > 0 ? (IIOMetadataNode) list.item(0) : null;
    }

    private static int attr(@Nullable IIOMetadataNode node, String name, int fallback) {
        if (node == null) {
            return fallback;
        }
        String value = node.getAttribute(name);
        // A missing attribute comes back as an empty string, not null.
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
