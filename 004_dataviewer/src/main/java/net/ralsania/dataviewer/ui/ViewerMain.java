package net.ralsania.dataviewer.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import lombok.Generated;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.ChatPanel;
import net.ralsania.dataviewer.license.LicenseGate;

import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.libview.LibraryView;
import net.ralsania.dataviewer.ui.notification.AnchorMode;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.region.PrimaryViewerWindow;
import net.ralsania.dataviewer.ui.region.RegionManager;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.region.persist.LayoutSerializer;
import net.ralsania.dataviewer.ui.region.persist.ScreenKey;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedLayouts;
import net.ralsania.dataviewer.ui.region.persist.WindowLayouts;
import net.ralsania.dataviewer.ui.scp.SCPService;
import net.ralsania.license.LicenseService;

import org.jspecify.annotations.Nullable;

public class ViewerMain {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(ViewerMain.class.getName());

	private static @Nullable File applicationDirectory;

	public static String generateVersion() {
		String vers = "0.1";
		try {
			final ResourceBundle rb = ResourceBundle.getBundle("version");
			vers = rb.getString("version");
			boolean isSnapshot = vers.endsWith("-SNAPSHOT");
			if (isSnapshot) {
				vers = vers.substring(0, vers.length() - "-SNAPSHOT".length());
				isSnapshot = true;
			}
			if (vers.endsWith(".0")) {
				vers = vers.substring(0, vers.length() - 1) + rb.getString("gitCommitCount");
			}
			if (isSnapshot) {
				vers += "-SNAPSHOT";
			}
			final String build = rb.getString("gitCommitHashShort");
			if (!build.isBlank()) {
				vers += " (" + build + ")";
			}
		} catch (Exception ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
		}
		return vers;
	}

	public static String generateFrameTitle() {
		return "Ralsania Clinical Data Browser - " + generateVersion();
	}

	static BufferedImage loadFrameImage() {
		final Icon ico = IconRegistry.getInstance().getIconForName("icon1", 64);
		final BufferedImage image = new BufferedImage(ico.getIconWidth(), ico.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = image.createGraphics();
		ico.paintIcon(null, g2d, 0, 0);
		g2d.dispose();
		return image;
	}

	public static File getApplicationDirectory() {
		if (applicationDirectory == null) {
			applicationDirectory = loadApplicationDirectory();
			if (applicationDirectory != null) {
				LOGGER.log(System.Logger.Level.INFO, "Application directory is: \"{0}\".", applicationDirectory.getAbsolutePath());
			} else {
				LOGGER.log(System.Logger.Level.WARNING, "Can''t determine application directory!");
			}
		}
		return applicationDirectory;
	}

	private static File loadApplicationDirectory() {
		/*
		 * First check for the Launch4j property l4j.exedir, which points to the
		 * directory of the current exe.
		 */
		final String exeDir = System.getProperty("l4j.exedir");
		if (exeDir != null) {
			final File f = new File(exeDir);
			if (f.isDirectory()) {
				applicationDirectory = f;
				return applicationDirectory;
			}
		}
		final Class<?> cls = ViewerMain.class;
		final URL classResource = cls.getResource(cls.getSimpleName() + ".class");
		if (classResource != null) {
			String str = classResource.toString();
			final int idx = str.indexOf('!');
			if (str.startsWith("jar:file:/") && idx > 0) {
				str = str.substring(4, idx);
				try {
					File f = new File(new URI(str));
					f = f.getParentFile().getParentFile();
					if (f.isDirectory()) {
						applicationDirectory = f;
						return applicationDirectory;
					}
				} catch (Exception ex) {
					LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
				}
			}
		}
		final File f = new File(".").getAbsoluteFile();
		applicationDirectory = f;
		return applicationDirectory;
	}

	private static void updateClassLoader() {
		final File exeDir = getApplicationDirectory();
		if (exeDir != null) {
			final File pDir = new File(exeDir, "extensions");
			if (pDir.isDirectory()) {
				LOGGER.log(System.Logger.Level.INFO, "Will add extensions from: \"{0}\".", pDir.getAbsolutePath());
				final File[] jars = pDir.listFiles((file, name) -> name.endsWith(".jar"));
				if (jars == null) {
					LOGGER.log(System.Logger.Level.WARNING, "Cannot list extension jars in \"{0}\"; skipping extensions.", pDir.getAbsolutePath());
					return;
				}
				URL[] urls = Arrays.stream(jars).map(f -> {
					try {
						return f.toURI().toURL();
					} catch (MalformedURLException e) {
						throw new IllegalStateException(e);
					}
				}).toArray(URL[]::new);
				final ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
				final ClassLoader cl = new URLClassLoader(urls, contextCl);
				Thread.currentThread().setContextClassLoader(cl);
			}
		}
	}

	private static ViewerRootPane startInAWT() {
		try {
			return startInAWTImpl();
		} catch (Throwable ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			throw ex;
		}
	}

	private static ViewerRootPane startInAWTImpl() {
		final AppConfig cfgEarly = AppConfig.get();
		LicenseService.get().setOverridePath(cfgEarly.licensePathOverride.get().orElse(null));
		LicenseGate.evaluateOrExit(null);
		final ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.setInitialDelay(800);
		ttm.setDismissDelay(60_000);
		// Register the view kinds; each mount creates a fresh instance.
		ViewRegistry.get().register("library", LibraryView::new);
		ViewRegistry.get().register("chat", ChatPanel::new);
		final JFrame frm = new JFrame(generateFrameTitle()) {
			@Override
			protected JRootPane createRootPane() {
				return new ViewerRootPane();
			}

		};
		// Anchor notifications to the primary frame.
		NotificationManager.getInstance().setAnchorFrame(frm);
		NotificationManager.getInstance().setAnchorMode(AnchorMode.FRAME);
		final BufferedImage img = loadFrameImage();
		frm.setIconImage(img);
		final ViewerRootPane vrp = (ViewerRootPane) frm.getRootPane();
		frm.setPreferredSize(new Dimension(1000, 700));
		final AppConfig cfg = AppConfig.get();
		final Rectangle frec = cfg.frameBounds.get().orElse(null);
		if (frec != null) {
			frm.setSize(frec.getSize());
			final Rectangle screenBounds = DisplayHelper.getPrimaryScreenBounds();
			if (screenBounds != null && screenBounds.intersects(frec)) {
				frm.setLocation(frec.getLocation());
			} else {
				frm.setLocationByPlatform(true);
			}
			final int state = cfg.frameState.value();
			if (state != Frame.ICONIFIED) {
				frm.setExtendedState(state);
			}
		} else {
			frm.pack();
			frm.setLocationByPlatform(true);
		}
		// Register the primary viewer window with the window registry, install
		// the global focus tracker, and apply the saved layout for this screen.
		final var primaryWin = new PrimaryViewerWindow(
				frm, vrp.getRegionManager().getSplitPane(), vrp.getRegionManager());
		WindowRegistry.get().registerPrimary(primaryWin);
		RegionManager.installGlobalFocusTracker();
		String screen = screenKey(frm);
		ScreenKeyedLayouts skl = cfg.windowLayouts.get().orElse(null);
		var parsed = skl != null ? skl.forScreen(screen) : null;
		if (parsed != null && parsed.getWindows() != null && !parsed.getWindows().isEmpty()) {
			LayoutSerializer.applyAll(WindowRegistry.get(), parsed);
		}
		AiAgentService.initialize(vrp);
		final AiAgentService agent = AiAgentService.getInstance();
		if (agent != null && vrp.getAiChatPanel() != null) {
			agent.setEventListener(vrp.getAiChatPanel()::onAgentEvent);
			vrp.getAiChatPanel().refreshGreeting();
		}
		frm.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent aE) {
				final Dimension size = frm.getSize();
				vrp.setStatusText("Frame is resized to " + size.width + " x " + size.height + " pixels.");
			}
		});
		frm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frm.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent aE) {
				final int res = JOptionPane.showConfirmDialog(frm, "Are you sure, you want to exit?",
						"Confirm Application Close", JOptionPane.YES_NO_CANCEL_OPTION);
				if (res != JOptionPane.OK_OPTION) {
					return;
				}
				final AppConfig acfg = AppConfig.get();
				int state = frm.getExtendedState();
				final int orgState = state;
				if (state != Frame.NORMAL) {
					frm.setExtendedState(Frame.NORMAL);
				}
				if (state == Frame.ICONIFIED) {
					state = Frame.NORMAL;
				}
				final Rectangle bounds = frm.getBounds();
				frm.setExtendedState(orgState);
				acfg.frameBounds.set(bounds);
				acfg.frameState.set(state);
				acfg.recentFiles.set(vrp.getRecentFiles());
				acfg.pathHistory.set(vrp.getPathHistory());
				// Capture the layout of every registered window before the
				// secondaries are disposed.
				WindowLayouts all = LayoutSerializer.captureAll(WindowRegistry.get());
				String saveKey = screenKey(frm);
				ScreenKeyedLayouts existing = acfg.windowLayouts.get().orElse(null);
				Map<String, WindowLayouts> map =
						(existing != null && existing.getByScreen() != null)
								? new LinkedHashMap<>(existing.getByScreen())
								: new LinkedHashMap<>();
				map.put(saveKey, all);
				acfg.windowLayouts.set(
						ScreenKeyedLayouts.builder().byScreen(map).build());
				acfg.save();
				WindowRegistry.get().disposeAllSecondaries();
				frm.dispose();
			}
		});
		frm.setVisible(true);
		new MouseZoomListener(vrp.getController()).register();
		if (cfg.eulaAccepted.value() != 1) {
			final JDialog dlg = new JDialog(frm);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			final LicensePanel lp = new LicensePanel();
			dlg.setContentPane(lp);
			dlg.setModal(true);
			dlg.setPreferredSize(new Dimension(800, 600));
			dlg.pack();
			dlg.setLocationByPlatform(true);
			dlg.setVisible(true);
			if (lp.getResult() == 0) {
				System.exit(0);
			}
			cfg.eulaAccepted.set(lp.getResult());
		}
		// Enable the SCP service for the frame once it is visible, on a
		// one-shot timer tick.
		final Timer timer = new Timer(100, e -> {
			new SCPService().enableForFrame(frm);
			((Timer) e.getSource()).stop();
		});
		timer.setRepeats(false);
		timer.start();
		return vrp;
	}

	/**
	 * Delegates to {@link ScreenKey#forFrame(JFrame)}.
	 */
	private static String screenKey(JFrame aFrame) {
		return ScreenKey.forFrame(aFrame);
	}

	private static final Pattern PLACEHOLDER_PATTERN =
			Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Resolves a {@code ${NAME}} placeholder to its value. {@code APPDIR}
	 * resolves to the application directory (see
	 * {@link #getApplicationDirectory()}); other names consult env vars first,
	 * then system properties.
	 *
	 * @return the resolved value, or {@code null} if nothing matches.
	 */
	private static @Nullable String resolvePlaceholderName(String name) {
		if ("APPDIR".equals(name)) {
			final File dir = getApplicationDirectory();
			return (dir != null) ? dir.getAbsolutePath() : null;
		}
		final String env = System.getenv(name);
		if (env != null) {
			return env;
		}
		return System.getProperty(name);
	}

	/**
	 * Substitutes {@code ${NAME}} tokens in {@code value}. Unresolvable names
	 * are logged at WARNING and left verbatim.
	 */
	private static String resolvePlaceholders(String value, String key) {
		if (value == null || value.indexOf("${") < 0) {
			return value;
		}
		final Matcher m = PLACEHOLDER_PATTERN.matcher(value);
		final StringBuilder out = new StringBuilder();
		while (m.find()) {
			final String name = m.group(1);
			String replacement = resolvePlaceholderName(name);
			if (replacement == null) {
				LOGGER.log(System.Logger.Level.WARNING, "Unresolved placeholder ${{0}} in property \"{1}\" \u2014 leaving as-is.", name, key);
				replacement = m.group(0);
			}
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Returns the keys already set as {@code -D<key>=...} (or {@code -D<key>})
	 * on the JVM's command line. Properties in the file with these keys are
	 * skipped so command-line settings always win.
	 */
	private static Set<String> commandLineSystemPropertyKeys() {
		final Set<String> keys = new HashSet<>();
		for (final String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-D")) {
				final int eq = arg.indexOf('=');
				keys.add(eq < 0 ? arg.substring(2) : arg.substring(2, eq));
			}
		}
		return keys;
	}

	/**
	 * Loads the application directory's {@code databrowser.properties} (if any)
	 * into the system properties. Properties supplied on the command line via
	 * {@code -Dkey=value} take precedence and are not overwritten.
	 */
	private static void loadSystemPropertiesFromFile() {
		File appDir = getApplicationDirectory();
		if (appDir == null) {
			return;
		}
		final File propsFile = new File(appDir, "databrowser.properties");
		if (!propsFile.isFile()) {
			return;
		}
		final Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propsFile)) {
			props.load(in);
		} catch (IOException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Failed to load \"" + propsFile.getAbsolutePath() + "\": " + ex.getMessage(), ex);
			return;
		}
		final Set<String> cmdLine = commandLineSystemPropertyKeys();
		final Properties sys = System.getProperties();
		int applied = 0;
		int skipped = 0;
		for (final String name : props.stringPropertyNames()) {
			if (cmdLine.contains(name)) {
				skipped++;
				continue;
			}
			final String org = props.getProperty(name);
			final String resolved = resolvePlaceholders(org, name);
			sys.setProperty(name, resolved);
			applied++;
		}
		LOGGER.log(System.Logger.Level.INFO, "Loaded {0} system property entries from \"{1}\" ({2} skipped \u2014 set on command line).",
				applied, propsFile.getAbsolutePath(), skipped);
	}

	public static void main(final String[] args) {
		// Install the uncaught-exception reporter before anything else starts.
		UncaughtExceptionReporter.install();
		// Merge the application-directory properties file (databrowser.properties)
		// into the JVM system properties.
		loadSystemPropertiesFromFile();
		updateClassLoader();
		EdtCheckRepaintManager.installIfEnabled();
		LookAndFeelService.getInstance().loadStandardLookAndFeel();
		SimpleAction.setIconProvider(IconRegistry.getInstance()::getIconForName);
		CompletableFuture<ViewerRootPane> future = CompletableFuture.supplyAsync(ViewerMain::startInAWT, AWTExecutor.E);
		// Failures of the startup stages are logged at ERROR and shown as a
		// notification.
		AsyncSupport.fireAndForget(future.thenAcceptAsync(vrp -> {
			try {
				for (String param : args) {
					File f = new File(param);
					if (f.isFile() || f.isDirectory()) {
						vrp.getController().openURI(f.toURI());
					}
				}
			} catch (Exception ex) {
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			}
		}, AWTExecutor.E).whenComplete((v, ex) -> {
			if (ex != null) {
				LOGGER.log(System.Logger.Level.ERROR, "Application startup failed: " + ex.getMessage(), ex);
				AWTExecutor.E.execute(() -> NotificationManager.getInstance()
						.show(UncaughtExceptionReporter.buildNotification(ex)));
			}
		}));
	}
}
