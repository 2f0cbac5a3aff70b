package net.ralsania.dataviewer.ui;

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
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.lang.System.Logger.Level;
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

import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.icons.IconBottoms;

import org.jspecify.annotations.Nullable;

public class IconRegistry {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(IconRegistry.class.getName());

	private static final IconRegistry INSTANCE = new IconRegistry();

	private static final String ICON_TABLE = "table";

	public static IconRegistry getInstance() {
		return INSTANCE;
	}

	/** Cache per icon name */
	private final Map<String, SoftReference<Icon>> iconCache = new ConcurrentHashMap<>();

	/** Rendering hints applied to scaled icons */
	private final Map<RenderingHints.Key, Object> renderingHints;

	private static final ConcurrentHashMap<String, Object> NAME_LOCKS = new ConcurrentHashMap<>();

	{
		renderingHints = Collections.emptyMap();
	}

	public Icon getTableIconForType(@NonNull String aType) {
		try {
			if (CDT.isEmptyOrNull(aType)) {
				return getIconForName(ICON_TABLE);
			}

			Icon res = getIconForName(ICON_TABLE + "-" + aType.toLowerCase(Locale.ROOT));
			Icon ico = res;
			if (ico instanceof ScaledIcon si) {
				ico = si.getBaseIcon();
			}
			if (!(ico instanceof EmptyIcon)) {
				return res;
			}

			return getIconForName(ICON_TABLE);

		} catch (Exception ex) {
			LOGGER.log(Level.DEBUG, ex.getMessage(), ex);
			return getIconForName(ICON_TABLE);
		}
	}

	public Icon getIconForUri(@Nullable String aUri) {
		if (CDT.isBlankOrNull(aUri)) {
			return getIconForName(ICON_TABLE);
		}
		String path = aUri;
		try {
			path = new URI(aUri).getPath();
		} catch (URISyntaxException e) {
			// ignore
		}
		if (path == null) {
			return getIconForName(ICON_TABLE);
		}
		String ext = CDT.getAfterLast(path, '/');
		ext = CDT.getAfterLast(ext, '.');
		return getInstance().getTableIconForType(ext);
	}

	/**
	 * Returns an icon specific for the type of the given table.
	 *
	 * @param aUri Uri to use for getting type
	 *
	 * @return wanted icon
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

	/**
	 * Returns the name of an icon specific for the type of the given table.
	 *
	 * @param aUri Uri to use for getting type
	 *
	 * @return wanted icon name
	 */
	public String getIconNameForUri(URI aUri) {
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
		return getIconForName(aName, UIHelper.getIconHeight());
	}

	public Icon getIconForName(@Nullable String aName, int aHeight) {
		if (aHeight <= 0) {
			throw new IllegalArgumentException("Height must be > 0.");
		}
		if (aName == null) {
			return new EmptyIcon(aHeight, aHeight);
		}

		Icon ico;
		// Sync on Name Lock
		synchronized (NAME_LOCKS.computeIfAbsent(aName, s -> new Object())) {
			SoftReference<Icon> iconRef = iconCache.get(aName);
			ico = iconRef != null ? iconRef.get() : null;
			if (ico == null) {
				ico = findIconFoName(aName);
				if (ico == null) {
					LOGGER.log(Level.WARNING, "No icon found for name: {0}", aName);
					ico = new EmptyIcon(aHeight, aHeight);
				}
				iconCache.put(aName, new SoftReference<>(ico));
			}
		} // end synchronized

		if (ico.getIconHeight() != aHeight) {
			ico = getScaledIcon(ico, aHeight);
		}

		return ico;
	}

	/**
	 *
	 * @param aFileName file name whose extension selects the icon
	 * @param aHeight   wanted icon height
	 * @return icon
	 *
	 * @throws IllegalArgumentException if aHeight &lt;= 0
	 * @throws NullPointerException     if aFileName is null.
	 */
	public Icon getIconForFileName(@NonNull String aFileName, int aHeight) {
		String ext = CDT.getAfterLast(aFileName, '.');
		Icon ico = getIconForFileExtension(ext, aHeight);

		if (ico.getIconHeight() == aHeight) {
			return ico;
		}
		return getScaledIcon(ico, aHeight, aHeight);
	}

	/**
	 *
	 * @param aFileExtension file extension that selects the icon
	 * @param aHeight        wanted icon height
	 * @return icon
	 * @throws IllegalArgumentException if aHeight &lt;= 0
	 * @throws NullPointerException     if aFileExtension is null.
	 */
	public Icon getIconForFileExtension(@NonNull String aFileExtension, int aHeight) {
		if (aHeight <= 0) {
			throw new IllegalArgumentException("Height must be > 0.");
		}

		String iconName = "file_" + aFileExtension;
		Icon ico = getIconForName(iconName, aHeight);
		if (ico instanceof EmptyIcon) {
			ico = loadSystemIconForExtension(aFileExtension, aHeight);

			// cache for the future
			iconCache.put(iconName, new SoftReference<>(ico));

		}

		return ico;
	}

	protected Icon loadSystemIconForExtension(@NonNull String aExtension, int aHeight) {
		File tmpFile;
		try {
			tmpFile = File.createTempFile("test", "." + aExtension);
		} catch (IOException ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
			return new EmptyIcon(aHeight, aHeight);
		}
		try {
			int size = Math.max(64, aHeight);
			return FileSystemView.getFileSystemView().getSystemIcon(tmpFile, size, size);
		} finally {
			try {
				Files.deleteIfExists(tmpFile.toPath());
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Could not delete temp file: " + tmpFile, ex);
			}
		}
	}

	public Icon getEmptyIcon() {
		return getEmptyIcon(UIHelper.getIconHeight());
	}

	public Icon getEmptyIcon(int aSize) {
		return new EmptyIcon(aSize, aSize);
	}

	public ScaledIcon getScaledIcon(Icon aBase, int aWidth, int aHeight) {
		if (aBase instanceof ScaledIcon scaledicon) {
			aBase = scaledicon.getBaseIcon();
		}

		ScaledIcon res = new ScaledIcon(aBase, aWidth, aHeight);
		res.setRenderingHints(renderingHints);
		return res;
	}

	public ScaledIcon getScaledIcon(Icon aBase, int aHeight) {
		if (aBase instanceof ScaledIcon scaledicon) {
			aBase = scaledicon.getBaseIcon();
		}

		ScaledIcon res = new ScaledIcon(aBase, aHeight);
		res.setRenderingHints(renderingHints);
		return res;
	}

	public ScaledIcon getScaledIcon(Icon aBase, double aScale) {
		if (aBase instanceof ScaledIcon sci) {
			aBase = sci.getBaseIcon();
			aScale *= sci.getScaleHeight();
		}
		ScaledIcon res = new ScaledIcon(aBase, aScale);
		res.setRenderingHints(renderingHints);
		return res;
	}

	public static class EmptyIcon implements Icon {

		@Getter
		private final int iconWidth;
		@Getter
		private final int iconHeight;

		@Override
		public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
			// nothing
		}

		@Generated
		public EmptyIcon(final int iconWidth, final int iconHeight) {
			this.iconWidth = iconWidth;
			this.iconHeight = iconHeight;
		}
	}

	public static class ScaledIcon implements Icon, IconBottoms.Wrapper {
		@Getter
		private final double scaleWidth;
		@Getter
		private final int iconWidth;
		@Getter
		private final double scaleHeight;
		@Getter
		private final int iconHeight;
		/** Wrapped icon */
		@Getter
		@NonNull
		private final Icon baseIcon;

		@Getter
		private final AffineTransform transform;
		@Getter
		@Setter
		private @Nullable Map<RenderingHints.Key, Object> renderingHints;

		public ScaledIcon(@NonNull Icon aBaseIcon, int aHeight) {
			this(aBaseIcon, ((double) aHeight) / aBaseIcon.getIconHeight());
		}

		public ScaledIcon(@NonNull Icon aBaseIcon, int aIconWidth, int aIconHeight) {
			this(aBaseIcon, ((double) aIconWidth) / aBaseIcon.getIconWidth(),
					((double) aIconHeight) / aBaseIcon.getIconHeight());
		}

		public ScaledIcon(@NonNull Icon aBaseIcon, double aScale) {
			this(aBaseIcon, aScale, aScale);
		}

		public ScaledIcon(@NonNull Icon aBaseIcon, double aScaleWidth, double aScaleHeight) {
			baseIcon = aBaseIcon;
			scaleWidth = aScaleWidth;
			scaleHeight = aScaleHeight;
			iconWidth = (int) Math.ceil(baseIcon.getIconWidth() * scaleWidth);
			iconHeight = (int) Math.ceil(baseIcon.getIconHeight() * scaleHeight);
			transform = AffineTransform.getScaleInstance(aScaleWidth, aScaleHeight);
		}

		@Override
		public void paintIcon(Component aComponent, @NonNull Graphics aGraphics, int aX, int aY) {
			Graphics2D g2d = (Graphics2D) aGraphics.create();
			g2d.translate(aX, aY);
			g2d.transform(transform);

			if (renderingHints != null) {
				for (Map.Entry<RenderingHints.Key, Object> e : renderingHints.entrySet()) {
					g2d.setRenderingHint(e.getKey(), e.getValue());
				}
			}

			baseIcon.paintIcon(aComponent, g2d, 0, 0);
			g2d.dispose();

		}

	}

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
			Graphics2D g2d = (Graphics2D) aG.create();
			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHints(hints);

			svg.render(aC, g2d, new ViewBox(aX, aY, getIconWidth(), getIconHeight()));
			g2d.dispose();
		}

	}

	protected @Nullable Icon loadSVGIcon(@Nullable URL aURL) {
		if (aURL == null) {
			return null;
		}

		LoaderContext context = LoaderContext.builder()
				.externalResourcePolicy(new SvgResourcePolicy())
				.build();
		SVGLoader loader = new SVGLoader();
		SVGDocument doc = loader.load(aURL, context);
		if (doc == null) {
			return null;
		}
		return new JSVGIcon(doc);
	}

	protected @Nullable Icon loadPNGIcon(@Nullable URL aURL) {
		if (aURL == null) {
			return null;
		}
		return new ImageIcon(aURL);
	}

	protected @Nullable Icon findIconFoName(@NonNull String aName) {
		Icon ico;

		ico = findScalableIconFoName(aName);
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
		if (!aName.endsWith(".png")) {
			aName += ".png";
		}
		if (aName.startsWith("/")) {
			// absolute URI

			URL url = IconRegistry.class.getResource(aName);
			if (url != null) {
				Icon res = loadPNGIcon(url);
				if (res != null) {
					LOGGER.log(Level.DEBUG, "Found icon for {0} at {1}.", aName, url);
					return res;
				}
			}
		} // end absolute URI
		URL url = null;

		// Look in the application's icons directory, then in the bundled resources
		File iconsDir = new File(ViewerMain.getApplicationDirectory(), "icons");
		File f = new File(iconsDir, aName);
		if (f.isFile()) {
			try {
				url = f.toURI().toURL();
			} catch (Exception ex) {
				LOGGER.log(Level.TRACE, "icon not found at " + f, ex);
			}
		} else {
			String path = "/net/ralsania/dataviewer/ui/icons/";
			url = IconRegistry.class.getResource(path + aName);
		}

		if (url != null) {
			Icon ico = loadPNGIcon(url);
			if (ico != null) {
				LOGGER.log(Level.DEBUG, "Found icon for {0} to be {1}.", aName, url);
				return ico;
			}
		}
		return null;
	}

	protected @Nullable Icon findScalableIconFoName(@NonNull String aName) {
		if (!aName.endsWith(".svg")) {
			aName += ".svg";
		}

		if (aName.startsWith("/")) {
			// absolute URI

			URL url = IconRegistry.class.getResource(aName);
			if (url != null) {
				Icon res = loadSVGIcon(url);
				if (res != null) {
					LOGGER.log(Level.DEBUG, "Found icon for {0} at {1}.", aName, url);
					return res;
				}
			}
		} // end absolute URI
		URL url = null;

		// Look in the application's icons directory, then in the bundled resources
		File iconsDir = new File(ViewerMain.getApplicationDirectory(), "icons");
		File f = new File(iconsDir, aName);
		if (f.isFile()) {
			try {
				url = f.toURI().toURL();
			} catch (Exception ex) {
				LOGGER.log(Level.TRACE, "icon not found at " + f, ex);
			}
		} else {
			String path = "/net/ralsania/dataviewer/ui/icons/";
			url = this.getClass().getResource(path + aName);
		}

		if (url != null) {
			Icon ico = loadSVGIcon(url);
			if (ico != null) {
				LOGGER.log(Level.DEBUG, "Found icon for {0} to be {1}.", aName, url);
				return ico;
			}

		}
		return null;
	}

	/**
	 * Returns a "disabled" derivative of given icon, suitable for display in a
	 * disabled widget.
	 *
	 * @param aComponent Component used when painting the source icon
	 * @param aIcon      source icon
	 *
	 * @return disabled icon
	 */
	public Icon getDisabledIconFor(@NonNull JComponent aComponent, @NonNull Icon aIcon) {
		if (aIcon.getIconHeight() == 0 || aIcon.getIconWidth() == 0) {
			return new EmptyIcon(aIcon.getIconWidth(), aIcon.getIconHeight());
		}
		if (aIcon instanceof EmptyIcon) {
			return aIcon;
		}
		if (aIcon instanceof ScaledIcon ico) {
			Icon res = getDisabledIconFor(aComponent, ico.getBaseIcon());
			return getScaledIcon(res, ico.getIconWidth(), ico.getIconHeight());
		}

		Image img;
		if (aIcon instanceof ImageIcon imageicon) {
			img = imageicon.getImage();
		} else {
			img = new BufferedImage(aIcon.getIconWidth(), aIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			aIcon.paintIcon(aComponent, img.getGraphics(), 0, 0);
		}

		return new ImageIcon(Toolkit.getDefaultToolkit()
				.createImage(new FilteredImageSource(img.getSource(), new DisabledIconFilter())));
	}

	private static final class DisabledIconFilter extends RGBImageFilter {

		@Override
		public int filterRGB(int x, int y, int rgb) {
			// average the red, green and blue components; each normalized to 0.0-1.0.
			float avg = (((rgb >> 16) & 0xff) / 255f + ((rgb >> 8) & 0xff) / 255f + (rgb & 0xff) / 255f) / 3f;

			// get the alpha component normalized to 0.0-1.0.
			float alpha = ((rgb >> 24) & 0xff) / 255f;

			// lighten the color by mixing with white, preserve the alpha component.
			avg = Math.min(1f, .35f + .65f * avg);

			// reconstruct the color value
			return (int) (alpha * 255) << 24 | (int) (avg * 255) << 16 | (int) (avg * 255) << 8 | (int) (avg * 255);
		}

	}

	/**
	 * Resource policy that is basically the DefaultResourcePolicy, with a tweak to
	 * resolve the base64 strings by stripping whitespace.
	 *
	 */
	private static class SvgResourcePolicy extends DefaultResourcePolicy {

		private static final int POLICY_FLAGS = 8;

		SvgResourcePolicy() {
			super(POLICY_FLAGS);
		}

		/**
		 * Filter that removes the whitespace from a base64 data url.
		 *
		 * @param aPath path to filter
		 * @return modified input path
		 */
		private @Nullable String stripWhitespace(@Nullable String aPath) {
			if (aPath == null) {
				return null;
			}
			if (!aPath.startsWith("data:")) {
				return aPath;
			}

			// Check sequence of non-whitespace
			int n = aPath.length();
			int i;
			for (i = 0; i < n; i++) {
				char c = aPath.charAt(i);
				if (c <= ' ') {
					break;
				}
			}
			if (i == n) {
				return aPath;
			}

			// copy the remaining blocks, skipping whitespace characters
			char[] out = new char[n];
			aPath.getChars(0, i, out, 0);

			int j = i;
			int blockStart = i + 1;
			for (i = blockStart; i < n; i++) {
				char c = aPath.charAt(i);
				if (c <= ' ') {
					// Whitespace
					if (i > blockStart) {
						aPath.getChars(blockStart, i, out, j);
						j += i - blockStart;
					}
					blockStart = i + 1;
				}
			} // next character
				// copy the rest
			if (blockStart < n) {
				aPath.getChars(blockStart, n, out, j);
				j += n - blockStart;
			}

			return new String(out, 0, j);
		}

		@Override
		public @Nullable URI resolveResourceURI(@Nullable URI aBaseURI, String aPath) {
			return super.resolveResourceURI(aBaseURI, Objects.requireNonNull(stripWhitespace(aPath)));
		}
	}

}
