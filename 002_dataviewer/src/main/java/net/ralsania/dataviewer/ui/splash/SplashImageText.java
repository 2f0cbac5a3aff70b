package net.ralsania.dataviewer.ui.splash;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.NodeList;

/**
 * Reads the {@code tEXt} entries embedded in the splash image's PNG metadata, which describe
 * where the HUD is to be drawn.
 */
final class SplashImageText {

    private static final System.Logger LOGGER = System.getLogger(SplashImageText.class.getName());

    private static final String PNG_METADATA_FORMAT = "javax_imageio_png_1.0";

    private SplashImageText() {}

    /**
     * Reads every {@code tEXt} entry of the first image in the PNG. A missing, unreadable or
     * non-PNG image simply yields no entries.
     *
     * @param url the splash image, may be {@code null}
     * @return the entries by keyword, never {@code null}
     */
    static Map<String, String> read(@Nullable URL url) {
        Map<String, String> text = new HashMap<>();
        if (url == null) {
            return text;
        }
        try (InputStream res = url.openStream()) {
            try (ImageInputStream in = ImageIO.createImageInputStream(res)) {
                if (in == null) {
                    return text;
                }
                // The reader is picked by content, so a non-PNG image still yields a reader whose
                // metadata is ignored in collect.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) {
                    return text;
                }
                ImageReader reader = readers.next();
                try {
                    // Only image 0 is read, so the reader may seek forward only. Metadata must not
                    // be ignored, because it is the only thing read.
                    reader.setInput(in, true, false);
                    collect(reader.getImageMetadata(0), text);
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException | RuntimeException ex) {
            // On failure, whatever was collected so far is returned, usually nothing.
            LOGGER.log(System.Logger.Level.WARNING, "Cannot read the layout of splash image " + url + ".", ex);
        }
        return text;
    }

    private static void collect(@Nullable IIOMetadata metadata, Map<String, String> text) {
        // Other formats carry no tEXt entries in this layout, so they contribute nothing.
        if (metadata == null || !PNG_METADATA_FORMAT.equals(metadata.getNativeMetadataFormatName())) {
            return;
        }
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(PNG_METADATA_FORMAT);
        NodeList entries = root.getElementsByTagName("tEXtEntry");
        for (int i = 0; i < entries.getLength(); i++) {
            IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
            // If a keyword is repeated, its last entry wins.
            text.put(entry.getAttribute("keyword"), entry.getAttribute("value"));
        }
    }

}
