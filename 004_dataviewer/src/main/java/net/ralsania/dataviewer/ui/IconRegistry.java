/*
 * Resolves icon names, data types, URIs and file extensions to Swing icons, caches them, and wraps
 * them for scaling and for disabled rendering. Name, type and URI lookups funnel into
 * getIconForName. It holds a per-name lock while it checks a soft-reference cache; on a miss it
 * searches SVG before PNG, first by absolute classpath name, then in the application's icons
 * folder, then in the bundled icons package. A name with no file gets an EmptyIcon, which is
 * cached like a real icon, so the type and URI lookups can detect it and fall back to the generic
 * table icon. Icons are cached at native size and rescaled per call through ScaledIcon; the
 * getScaledIcon overloads unwrap an existing ScaledIcon so their wrappers do not nest.
 */
package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.parser.resources.impl.DefaultResourcePolicy;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

public class IconRegistry {

    private static final System.Logger LOGGER = System.getLogger(IconRegistry.class.getName());

    /**
     * Eagerly created shared instance; the URI lookups route through it via getInstance rather
     * than this.
     */
    private static final IconRegistry instance = new IconRegistry();

    public static IconRegistry getInstance() {
        return instance;
    }

    /**
     * Name of the generic table icon, the fallback for any type, URI or lookup that yields nothing
     * usable.
     */
    private static final String ICON_TABLE = "table";
    /**
     * One monitor object per icon name, static and never removed, so concurrent requests for the
     * same name load it once while different names load in parallel.
     */
    private static final ConcurrentHashMap<String, Object> NAME_LOCKS = new ConcurrentHashMap<>();
    /** All loaded icons, with lookup name as key. May differ from the actual icon name. */
    private final Map<String, SoftReference<Icon>> iconCache = new ConcurrentHashMap<>();

    /**
     * Hints handed to each ScaledIcon that the getScaledIcon overloads build; empty by default, so
     * painting then adds no hints.
     */
    private Map<Key, Object> renderingHints = Collections.emptyMap();

    public Icon getTableIconForType(@NonNull String aType) {
        try {
            if (CDT.isEmptyOrNull(aType)) {
                return getIconForName(ICON_TABLE);
            }
            // Type "CSV" becomes the name "table-csv"; lowercasing with Locale.ROOT keeps the
            // result independent of the default locale.
            Icon res = getIconForName(ICON_TABLE + "-" + aType.toLowerCase(Locale.ROOT));
            Icon ico = res;
            // getIconForName returns the cached EmptyIcon wrapped in a ScaledIcon when the
            // requested height differs, so unwrap before testing for a missing icon.
            if (ico instanceof ScaledIcon si) {
                ico = si.getBaseIcon();
            }
            if (ico instanceof EmptyIcon) {
                return getIconForName(ICON_TABLE);
            }
            // Returns the possibly scaled icon, not the unwrapped base, so the caller gets the
            // requested height.
            return res;
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
        }
        return getIconForName(ICON_TABLE);
    }

    public Icon getIconForUri(@Nullable String aUri) {
        if (CDT.isBlankOrNull(aUri)) {
            return getIconForName(ICON_TABLE);
        }
        String path = aUri;
        // A string that isn't a valid URI is treated as a plain path, so the raw string still goes
        // through the extension extraction below.
        try {
            path = new URI(aUri).getPath();
        }
        catch (URISyntaxException ex) {
            // ignore, just use the uri as path
        }
        // getPath returns null for opaque URIs such as "urn:x:y", which have no path to take a
        // type from.
        if (path == null) {
            return getIconForName(ICON_TABLE);
        }
        // CDT.getAfterLast is applied first with '/' and then with '.', and its result is passed
        // on as the table type, which getTableIconForType lowercases.
        String ext = CDT.getAfterLast(path, '/');
        ext = CDT.getAfterLast(ext, '.');
        return getInstance().getTableIconForType(ext);
    }

    /**
     * Same flow as the String overload without parsing, so a null or opaque URI yields the generic
     * icon.
     */
    public Icon getIconForUri(@Nullable URI aUri) {
        if (aUri == null) {
            return getIconForName(ICON_TABLE);
        }
        String path = aUri.getPath();
        if (path == null) {
            return getIconForName(ICON_TABLE);
        }
        String ext = CDT.getAfterLast(path, '/');
        ext = CDT.getAfterLast(ext, '.');
        return getInstance().getTableIconForType(ext);
    }

    /** Get the name of the icon used to display a URI. */
    public String getIconNameForUri(URI aUri) {
        // Mirrors getTableIconForType but returns the name; unlike it there is no exception catch,
        // so lookup failures propagate.
        if (aUri == null) {
            return ICON_TABLE;
        }
        String path = aUri.getPath();
        if (path == null) {
            return ICON_TABLE;
        }
        String ext = CDT.getAfterLast(path, '/');
        ext = CDT.getAfterLast(ext, '.');
        String iconName = ICON_TABLE + "-" + ext.toLowerCase(Locale.ROOT);
        // The lookup loads and caches the icon as a side effect, so a later getIconForName with
        // the returned name usually hits the cache unless the soft reference was cleared.
        Icon res = getIconForName(iconName);
        Icon ico = res;
        if (ico instanceof ScaledIcon si) {
            ico = si.getBaseIcon();
        }
        if (ico instanceof EmptyIcon) {
            return ICON_TABLE;
        }
        return iconName;
    }

    public Icon getIconForName(@Nullable String aName) {
        // Uses the application's default height from UIHelper.getIconHeight.
        return getIconForName(aName, UIHelper.getIconHeight());
    }

    /**
     * Get an icon, scaled to a height.
     *
     * @param aHeight The height in pixels.
     */
    public Icon getIconForName(@Nullable String aName, int aHeight) {
        // Checked first, so a non-positive height fails even for a null name.
        if (aHeight <= 0) {
            throw new IllegalArgumentException("Height must be > 0.");
        }
        // A null name gets a fresh EmptyIcon of the requested size, which is not cached.
        if (aName == null) {
            return new EmptyIcon(aHeight, aHeight);
        }
        Icon ico;
        // The per-name lock makes check, load and store one step per name; the concurrent map
        // alone would not stop two threads from loading the same file twice.
        synchronized (NAME_LOCKS.computeIfAbsent(aName, (s) -> new Object())) {
            SoftReference<Icon> iconRef = iconCache.get(aName);
            // A SoftReference lets the collector drop idle icons under memory pressure; a cleared
            // reference reads as null and triggers a reload.
            ico = iconRef != null ? iconRef.get() : null;
            if (ico == null) {
                ico = findIconFoName(aName);
                if (ico == null) {
                    LOGGER.log(WARNING, "No icon found for name: {0}", aName);
                    // A missing icon is cached as an EmptyIcon at the first requested height, so
                    // the search and warning happen once per name until the reference is cleared;
                    // later calls at another height get it scaled.
                    ico = new EmptyIcon(aHeight, aHeight);
                }
                // The cache holds the icon at native size, keyed by the lookup name rather than by
                // any file name.
                iconCache.put(aName, new SoftReference<>(ico));
            }
        }
        // Scaling happens outside the lock and is not cached, e.g. an SVG 24 high requested at 16
        // yields a new ScaledIcon with factor 16/24 ≈ 0.667 on each call.
        if (ico.getIconHeight() != aHeight) {
            ico = getScaledIcon(ico, aHeight);
        }
        return ico;
    }

    /**
     * Get the icon for a filename, based on the extension.
     *
     * If no icon can be found with the extension like <code>file_xyz</code>, a system icon is
     * returned.
     *
     * @param aFileName The filename of a nonexisting file.
     * @param aHeight The icon height.
     */
    public Icon getIconForFileName(@NonNull String aFileName, int aHeight) {
        // The result of CDT.getAfterLast with '.' is used as the extension.
        String ext = CDT.getAfterLast(aFileName, '.');
        Icon ico = getIconForFileExtension(ext, aHeight);
        // getIconForFileExtension may return a system icon fetched at a different size, such as 64
        // high, which is scaled here to a square of the requested height, e.g. 16 by 16.
        if (ico.getIconHeight() == aHeight) {
            return ico;
        }
        return getScaledIcon(ico, aHeight, aHeight);
    }

    /**
     * Get the icon for a file extension.
     *
     * If no icon can be found with the extension like <code>file_xyz</code>, a system icon is
     * returned.
     */
    public Icon getIconForFileExtension(@NonNull String aFileExtension, int aHeight) {
        if (aHeight <= 0) {
            throw new IllegalArgumentException("Height must be > 0.");
        }
        // The name is "file_" plus the extension as given, without lowercasing, so "CSV" and "csv"
        // are separate cache entries.
        String iconName = "file_" + aFileExtension;
        Icon ico = getIconForName(iconName, aHeight);
        // Only a bare EmptyIcon triggers the system lookup; the result overwrites the placeholder
        // cache entry so later calls hit the cache.
        if (ico instanceof EmptyIcon) {
            ico = loadSystemIconForExtension(aFileExtension, aHeight);
            iconCache.put(iconName, new SoftReference<>(ico));
        }
        return ico;
    }

    protected Icon loadSystemIconForExtension(@NonNull String aExtension, int aHeight) {
        File tmpFile;
        try {
            // FileSystemView reports icons for actual files, so an empty temp file with the wanted
            // extension is created; if that fails an EmptyIcon is returned.
            tmpFile = File.createTempFile("test", "." + aExtension);
        }
        catch (IOException ex) {
            LOGGER.log(ERROR, ex.getMessage(), ex);
            return new EmptyIcon(aHeight, aHeight);
        }
        try {
            // Requested at least 64 pixels square; callers rescale it to the wanted height.
            int size = Math.max(64, aHeight);
            return FileSystemView.getFileSystemView().getSystemIcon(tmpFile, size, size);
        }
        finally {
            // The temp file is removed in finally whether or not the icon lookup succeeds; a
            // failed delete is only logged.
            try {
                Files.deleteIfExists(tmpFile.toPath());
            }
            catch (IOException ex) {
                LOGGER.log(WARNING, "Could not delete temp file: " + tmpFile, ex);
            }
        }
    }

    public Icon getEmptyIcon() {
        return getEmptyIcon(UIHelper.getIconHeight());
    }

    public Icon getEmptyIcon(int aSize) {
        // Square placeholder of the given size; not cached.
        return new EmptyIcon(aSize, aSize);
    }

    public ScaledIcon getScaledIcon(Icon aBase, int aWidth, int aHeight) {
        // ensure that we don't instantiate too many layers of ScaledIcon.
        if (aBase instanceof ScaledIcon scaledicon) {
            aBase = scaledicon.getBaseIcon();
        }
        // The target size is absolute, so unwrapping loses nothing: the factors are recomputed
        // from the base's native size.
        ScaledIcon res = new ScaledIcon(aBase, aWidth, aHeight);
        res.setRenderingHints(renderingHints);
        return res;
    }

    public ScaledIcon getScaledIcon(Icon aBase, int aHeight) {
        // ensure that we don't instantiate too many layers of ScaledIcon.
        if (aBase instanceof ScaledIcon scaledicon) {
            aBase = scaledicon.getBaseIcon();
        }
        // Height-based: both axes get the ratio of aHeight to the base height, keeping the aspect
        // ratio.
        ScaledIcon res = new ScaledIcon(aBase, aHeight);
        res.setRenderingHints(renderingHints);
        return res;
    }

    public ScaledIcon getScaledIcon(Icon aBase, double aScale) {
        // Relative scaling composes with the existing wrapper: a base 32 high wrapped at 0.5 and
        // then scaled by 2 becomes one wrapper at 1.0 on the base. Only the height factor is
        // multiplied in, and the result scales both axes equally.
        if (aBase instanceof ScaledIcon sci) {
            aBase = sci.getBaseIcon();
            aScale *= sci.getScaleHeight();
        }
        ScaledIcon res = new ScaledIcon(aBase, aScale);
        res.setRenderingHints(renderingHints);
        return res;
    }

    protected @Nullable Icon loadSVGIcon(@Nullable URL aURL) {
        if (aURL == null) {
            return null;
        }
        // The custom policy preprocesses external resource paths referenced from the SVG before
        // they are resolved.
        LoaderContext context =
            LoaderContext.builder().externalResourcePolicy(new SvgResourcePolicy()).build();
        SVGLoader loader = new SVGLoader();
        SVGDocument doc = loader.load(aURL, context);
        // A null document is reported as no icon, so the search moves on to PNG.
        if (doc == null) {
            return null;
        }
        return new JSVGIcon(doc);
    }

    protected @Nullable Icon loadPNGIcon(@Nullable URL aURL) {
        if (aURL == null) {
            return null;
        }
        // Never returns null for a non-null URL, so the caller's null check only applies to
        // overriding subclasses.
        return new ImageIcon(aURL);
    }

    /**
     * Find an icon for a name.
     *
     * This method doesn't cache and doesn't wrap in an EmptyIcon if no file is found.
     */
    protected @Nullable Icon findIconFoName(@NonNull String aName) {
        // SVG is preferred over PNG for the same name; null means neither format was found.
        Icon ico = findScalableIconFoName(aName);
        if (ico != null) {
            return ico;
        }
        ico = findPixelIconFoName(aName);
        if (ico != null) {
            return ico;
        }
        return null;
    }

    protected @Nullable Icon findPixelIconFoName(@NonNull String aName) {
        // The extension is appended unless present, so "table" looks for "table.png".
        if (!aName.endsWith(".png")) {
            aName = aName + ".png";
        }
        // A leading slash names an absolute classpath resource, which is tried before the icons
        // folder; if it is missing, the search continues below with the same name.
        if (aName.startsWith("/")) {
            URL url = IconRegistry.class.getResource(aName);
            if (url != null) {
                Icon res = loadPNGIcon(url);
                if (res != null) {
                    LOGGER.log(DEBUG, "Found icon for {0} at {1}.", aName, url);
                    return res;
                }
            }
        }
        URL url = null;
        // A file in the application's icons folder takes precedence over the bundled copy; when it
        // exists, the bundled package is not consulted even if loading the file fails.
        File iconsDir = new File(ViewerMain.getApplicationDirectory(), "icons");
        File f = new File(iconsDir, aName);
        if (f.isFile()) {
            try {
                url = f.toURI().toURL();
            }
            catch (Exception ex) {
                LOGGER.log(System.Logger.Level.TRACE, "icon not found at " + f, ex);
            }
        }
        else {
            // Bundled fallback inside the application's own package on the classpath.
            String path = "/net/ralsania/dataviewer/ui/icons/";
            url = IconRegistry.class.getResource(path + aName);
        }
        if (url != null) {
            Icon ico = loadPNGIcon(url);
            if (ico != null) {
                LOGGER.log(DEBUG, "Found icon for {0} to be {1}.", aName, url);
                return ico;
            }
        }
        return null;
    }

    protected @Nullable Icon findScalableIconFoName(@NonNull String aName) {
        // Same search order as findPixelIconFoName, with ".svg" and the SVG loader.
        if (!aName.endsWith(".svg")) {
            aName = aName + ".svg";
        }
        if (aName.startsWith("/")) {
            URL url = IconRegistry.class.getResource(aName);
            if (url != null) {
                Icon res = loadSVGIcon(url);
                if (res != null) {
                    LOGGER.log(DEBUG, "Found icon for {0} at {1}.", aName, url);
                    return res;
                }
            }
        }
        URL url = null;
        File iconsDir = new File(ViewerMain.getApplicationDirectory(), "icons");
        File f = new File(iconsDir, aName);
        if (f.isFile()) {
            try {
                url = f.toURI().toURL();
            }
            catch (Exception ex) {
                LOGGER.log(System.Logger.Level.TRACE, "icon not found at " + f, ex);
            }
        }
        else {
            String path = "/net/ralsania/dataviewer/ui/icons/";
            url = getClass().getResource(path + aName);
        }
        if (url != null) {
            Icon ico = loadSVGIcon(url);
            if (ico != null) {
                LOGGER.log(DEBUG, "Found icon for {0} to be {1}.", aName, url);
                return ico;
            }
        }
        return null;
    }

    /**
     * Wraps a parsed SVGDocument; its size is the document's own size truncated to whole pixels,
     * so a document 23.6 wide reports 23.
     */
    public static class JSVGIcon implements Icon {
        private final SVGDocument svg;

        public JSVGIcon(SVGDocument aSVG) {
            svg = aSVG;
        }

        @Override
        public int getIconHeight() {
            return (int) svg.size().height;
        }

        @Override
        public int getIconWidth() {
            return (int) svg.size().width;
        }

        @Override
        public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
            // Draws on a copy so the hint change does not leak to the caller's Graphics;
            // setRenderingHints replaces the copy's whole hint set, including any a wrapping
            // ScaledIcon added, with just antialiasing.
            Graphics2D g2d = (Graphics2D) aG.create();
            RenderingHints hints =
                new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(hints);
            // A view box at the paint position and native size maps the document onto exactly the
            // icon's area; any ScaledIcon transform already on the Graphics scales it afterwards.
            svg.render(aC, g2d, new ViewBox(aX, aY, getIconWidth(), getIconHeight()));
            g2d.dispose();
        }
    }

    /** An icon that is never drawn. */
    @Getter
    public static class EmptyIcon implements Icon {
        private final int iconWidth;

        private final int iconHeight;

        @Override
        public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
        }

        public EmptyIcon(int iconWidth, int iconHeight) {
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
        }
    }

    @Getter
    public static class ScaledIcon implements Icon {
        private final double scaleWidth;

        private final int iconWidth;

        private final double scaleHeight;

        private final int iconHeight;

        @NonNull
        private final Icon baseIcon;

        private final AffineTransform transform;

        @Setter
        private @Nullable Map<Key, Object> renderingHints;

        public ScaledIcon(@NonNull Icon aBaseIcon, int aHeight) {
            // Uniform scale from a target height: a base 32 high at aHeight 16 gives 0.5 on both
            // axes, so a 48-wide base reports 24.
            this(aBaseIcon, aHeight / (double) aBaseIcon.getIconHeight());
        }

        public ScaledIcon(@NonNull Icon aBaseIcon, int aIconWidth, int aIconHeight) {
            // Independent factors per axis, each target divided by the base size.
            this(aBaseIcon, aIconWidth / (double) aBaseIcon.getIconWidth(),
                aIconHeight / (double) aBaseIcon.getIconHeight());
        }

        public ScaledIcon(@NonNull Icon aBaseIcon, double aScale) {
            this(aBaseIcon, aScale, aScale);
        }

        public ScaledIcon(@NonNull Icon aBaseIcon, double aScaleWidth, double aScaleHeight) {
            baseIcon = aBaseIcon;
            scaleWidth = aScaleWidth;
            scaleHeight = aScaleHeight;
            // Rounded up so the icon never reports less space than it paints: a base 10 wide at
            // factor 0.25 gives 2.5, reported as 3.
            iconWidth = (int) Math.ceil(baseIcon.getIconWidth() * scaleWidth);
            iconHeight = (int) Math.ceil(baseIcon.getIconHeight() * scaleHeight);
            transform = AffineTransform.getScaleInstance(aScaleWidth, aScaleHeight);
        }

        /** {@inheritDoc} */
        @Override
        public void paintIcon(Component aComponent, @NonNull Graphics aGraphics, int aX, int aY) {
            // Works on a copy so the transform and hints don't leak to the caller's Graphics; the
            // copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) aGraphics.create();
            g2d.transform(transform);
            if (renderingHints != null) {
                for (Map.Entry<Key, Object> e : renderingHints.entrySet()) {
                    g2d.setRenderingHint(e.getKey(), e.getValue());
                }
            }
            // The transform already scales everything drawn, so the position is divided back: with
            // factor 0.5 and x 20 the base paints at 40, which lands at 20 on screen. The int cast
            // truncates, so some positions can shift by a pixel.
            baseIcon.paintIcon(aComponent, g2d, (int) (aX / scaleWidth), (int) (aY / scaleHeight));
            g2d.dispose();
        }
    }

    public Icon getDisabledIconFor(@NonNull JComponent aComponent, @NonNull Icon aIcon) {
        Image img;
        // A zero-sized icon can't back a BufferedImage, so it maps to an EmptyIcon of the same
        // size.
        if (aIcon.getIconHeight() == 0 || aIcon.getIconWidth() == 0) {
            return new EmptyIcon(aIcon.getIconWidth(), aIcon.getIconHeight());
        }
        if (aIcon instanceof EmptyIcon) {
            return aIcon;
        }
        if (aIcon instanceof ScaledIcon ico) {
            // Greys the base and rewraps it at the original reported size, so disabled and enabled
            // icons line up.
            Icon res = getDisabledIconFor(aComponent, ico.getBaseIcon());
            return getScaledIcon(res, ico.getIconWidth(), ico.getIconHeight());
        }
        else if (aIcon instanceof ImageIcon imageicon) {
            // An ImageIcon's image is filtered directly without repainting.
            img = imageicon.getImage();
        }
        else {
            // Any other icon, such as JSVGIcon, is rendered once into a transparent ARGB buffer at
            // its native size and filtered from there.
            img = new BufferedImage(aIcon.getIconWidth(), aIcon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
            aIcon.paintIcon(aComponent, img.getGraphics(), 0, 0);
        }
        // The toolkit builds the image through the filter pipeline, and the result is wrapped in
        // an ImageIcon.
        return new ImageIcon(Toolkit.getDefaultToolkit()
            .createImage(new FilteredImageSource(img.getSource(), new DisabledIconFilter())));
    }

    private static class DisabledIconFilter extends RGBImageFilter {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            // Averages the three channels to 0..1 and lifts the average into 0.35..1, giving a
            // light grey: black becomes 89, white stays 255, and mid grey 128 becomes 172; alpha
            // passes through unchanged.
            float avg = (((rgb >> 16) & 0xFF) / 255.0f + ((rgb >> 8) & 0xFF) / 255.0f
                + (rgb & 0xFF) / 255.0f) / 3.0f;
            float alpha = ((rgb >> 24) & 0xFF) / 255.0f;
            avg = Math.min(1.0f, 0.35f + 0.65f * avg);
            return ((int) (alpha * 255) << 24) | ((int) (avg * 255) << 16)
                | ((int) (avg * 255) << 8) | (int) (avg * 255);
        }
    }

    /** Filter to fix SVG file paths. */
    private static class SvgResourcePolicy extends DefaultResourcePolicy {
        private static final int POLICY_FLAGS = 8;

        SvgResourcePolicy() {
            super(POLICY_FLAGS);
        }

        /**
         * Remove all whitespace characters from a data URI path.
         *
         * <p>
         * The {@code data:} URI scheme does not allow whitespace characters in the data area (RFC
         * 2397, §2).
         *
         * @param aPath the URL path
         * @return the path, with all whitespace characters stripped if it's a {@code data:} URI; or
         *         the path, unchanged
         */
        private @Nullable String stripWhitespace(@Nullable String aPath) {
            if ((aPath == null) || !aPath.startsWith("data:")) {
                return aPath;
            }
            int n = aPath.length();
            int i;
            // Fast path: find the first character at or below space, which covers control
            // characters and space itself; a path with none is returned as the same instance
            // without copying.
            for (i = 0; i < n; i++) {
                if (aPath.charAt(i) <= ' ') {
                    break;
                }
            }
            if (i == n) {
                return aPath;
            }
            // The output can only shrink, so a buffer of the input length suffices; the clean
            // prefix is copied in one step.
            char[] out = new char[n];
            aPath.getChars(0, i, out, 0);
            // j is the write position and blockStart the start of the current run of kept
            // characters; each run is copied whole when the next whitespace ends it, e.g. "data:ab
            // c\nd" becomes "data:abcd".
            int j = i++;
            int blockStart = i;
            while (i < n) {
                if (aPath.charAt(i) <= ' ') {
                    if (i > blockStart) {
                        aPath.getChars(blockStart, i, out, j);
                        j += (i - blockStart);
                    }
                    blockStart = i + 1;
                }
                i++;
            }
            // Copies the trailing run that no whitespace ended.
            if (blockStart < n) {
                aPath.getChars(blockStart, n, out, j);
                j += (n - blockStart);
            }
            return new String(out, 0, j);
        }

        @Override
        public @Nullable URI resolveResourceURI(@Nullable URI aBaseURI, String aPath) {
            // Stripped before resolution so data URIs whose payload is split by whitespace can
            // still be resolved; non-data paths pass through unchanged.
            aPath = stripWhitespace(aPath);
            // stripWhitespace returns null only for a null input, so a null path fails here with
            // NullPointerException instead of reaching the parent policy.
            return super.resolveResourceURI(aBaseURI, Objects.requireNonNull(aPath));
        }
    }

}
