package net.ralsania.dataviewer.ui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import lombok.Generated;

import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.tableview.CellBand;
import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;

import org.jspecify.annotations.Nullable;

/**
 * Owns the application Look And Feel: which theme is installed, its font size, and the colours the
 * widget code reads from the defaults table.
 *
 * <p>A run is in one of three <em>modes</em>: pinned to the light theme, pinned to the dark theme,
 * or tracking the operating system (see {@link LafMode#AUTO}). Where no live OS-theme source can
 * be attached, auto behaves like light.</p>
 *
 * <p>The <em>available themes</em> come from {@link AppConfig#themeCatalog() the theme catalog};
 * this service keeps only the two per-slot <em>choices</em> (light slot, dark slot). The toggle
 * between light and dark swaps the slot that is shown.</p>
 *
 * <p>LAF switches swap {@code UIManager} state and must run on the EDT. A live OS-theme change is
 * delivered on the watcher's own thread and marshalled onto the EDT before it touches the L&amp;F
 * ({@link #onOsThemeChanged}).</p>
 */
public final class LookAndFeelService {

    private static final System.Logger LOGGER = System.getLogger(LookAndFeelService.class.getName());

    /** Guards {@link #watcher} creation and the subscription: startup and shutdown may be entered from different threads. */
    private final Object lock = new Object();

    /** The single process-wide instance. */
    private static final LookAndFeelService INSTANCE = new LookAndFeelService();

    /**
     * @return the single process-wide instance.
     */
    public static LookAndFeelService getInstance() {
        return INSTANCE;
    }

    private static final String LABEL_FONT = "Label.font";

    /** What an accent colour must look like: a {@code #RRGGBB} hex colour. */
    private static final Pattern ACCENT = Pattern.compile("#[0-9A-Fa-f]{6}");

    private final Map<Object, FontUIResource> origFonts = new HashMap<>();

    private String currentLookAndFeel = UIManager.getLookAndFeel().getClass().getName();
    private int currentLookAndFeelFontSize = 13;
    private LafMode mode = LafMode.AUTO;

    /**
     * The theme chosen for each mode slot, resolved from its config preference against the theme
     * catalog. Null until first resolved.
     */
    private ThemeCatalog.@Nullable ThemeInfo lightTheme;

    private ThemeCatalog.@Nullable ThemeInfo darkTheme;

    /** The resolved {@code #RRGGBB} tint pushed over the installed LookAndFeel's accent; null = the
     *  theme's own. Resolved from {@code appearance.accentColor}. */
    private @Nullable String accent;

    /** The theme id the current L&amp;F was built for; an install for an unchanged theme is a re-tint. */
    private @Nullable String installedThemeId;

    /** The exact LookAndFeel instance put in place; tells whether the installed theme is still active. */
    private @Nullable LookAndFeel installedLookAndFeel;

    /** The config instance the slots were resolved from; an identity comparison detects a reloaded
     *  or swapped configuration and re-resolves. */
    private @Nullable AppConfig slotsConfig;

    /** Ids of themes whose installation failed (missing system LAF, broken theme class), so a bad
     *  slot falls back to the bundled default once instead of retrying on every switch. */
    private final Set<String> failedThemeIds = ConcurrentHashMap.newKeySet();

    /**
     * The live OS-theme source; created lazily on first use ({@link #getWatcher}) or injected for
     * tests. {@code volatile} because the shutdown hook reads it from another thread.
     */
    private volatile @Nullable OsThemeWatcher watcher;

    /** The OS-theme subscription, opened after the LookAndFeel installs (only when a live source
     *  exists) and closed at shutdown. Null on platforms without a live source. */
    private @Nullable AutoCloseable watcherSubscription;

    /** The live-application hook: installs a resolved-mode LookAndFeel. Production wires the real
     *  UIManager switch through {@link #setLookAndFeel}; headless tests record the chosen mode here
     *  instead of building widgets. */
    @FunctionalInterface
    interface ResolvedApplier {
        void apply(LafMode pResolved, int pFontSize);
    }

    private final ResolvedApplier applier;

    private LookAndFeelService() {
        this.applier = (r, f) -> setLookAndFeel(slotTheme(r), f);
    }

    /**
     * Test-only wiring with an injected watcher and a recording applier; the live
     * {@link #getInstance() singleton} uses the real defaults.
     */
    private LookAndFeelService(final OsThemeWatcher pWatcher, final ResolvedApplier pApplier) {
        this.watcher = pWatcher;
        this.applier = pApplier;
    }

    /**
     * Test hook: a {@link LookAndFeelService} wired to the given {@link OsThemeWatcher} and a
     * recording applier instead of the real LookAndFeel installer, so the mode machine can be driven headless.
     *
     * @return a test-wired service
     */
    static LookAndFeelService forModeTests(final OsThemeWatcher pWatcher, final ResolvedApplier pApplier) {
        return new LookAndFeelService(pWatcher, pApplier);
    }

    /**
     * @return the current OS-theme source, creating it on first use.
     */
    public OsThemeWatcher getWatcher() {
        synchronized (lock) {
            if (watcher == null) {
                watcher = OsThemeWatchers.createDefault();
                Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "LafService-shutdown"));
            }
            return watcher;
        }
    }

    /**
     * Resolves the theme slots, the accent and the mode from the configuration and installs the
     * startup Look And Feel with the configured font size.
     */
    public void loadStandardLookAndFeel() {
        final AppConfig cfg = AppConfig.get();

        final OsThemeWatcher w = getWatcher();

        // resolve the mode-tracked defaults from their config preferences - the
        // user's stored choice, against the available-theme catalog built by AppConfig - before
        // the first paint.
        lightTheme = resolveSlot(cfg, false, true);
        darkTheme = resolveSlot(cfg, true, true);
        slotsConfig = cfg;
        accent = parseAccent(cfg.accentColor.value(), true);

        // A platform without a live source has no automatic colour scheme, so the default
        // downgrades to light.
        final LafMode storedMode = LafMode.parse(cfg.lafMode.value(), w.isLive() ? LafMode.AUTO : LafMode.LIGHT);
        this.mode = storedMode;

        LafMode effectiveStartupMode = storedMode;
        if (storedMode == LafMode.AUTO && !w.isLive()) {
            effectiveStartupMode = LafMode.LIGHT;
        }
        applyMode(effectiveStartupMode, cfg.getFontSize(), false);

        installWatcherListener();
    }

    /**
     * Subscribes {@link #onOsThemeChanged} once a live source exists; a no-op where there is none.
     * Idempotent: a second call is a no-op.
     */
    private void installWatcherListener() {
        synchronized (lock) {
            if (watcherSubscription != null || watcher == null || !watcher.isLive()) {
                return;
            }
            watcherSubscription = watcher.addListener(this::onOsThemeChanged);
        }
    }

    /**
     * Marshals a watcher-thread delivery onto the EDT before it may touch the LookAndFeel.
     */
    private void onOsThemeChanged(final OsTheme pTheme) {
        AWTExecutor.E.execute(() -> osThemeChanged(pTheme));
    }

    /**
     * Applies a live OS-theme delivery; runs on the EDT. Ignored unless the mode tracks the OS.
     */
    void osThemeChanged(final OsTheme pTheme) {
        if (mode != LafMode.AUTO) {
            return;
        }
        final LafMode resolved = pTheme == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
        applyResolved(resolved, currentLookAndFeelFontSize);
    }

    /**
     * @return the current OS-theme token for read-only observers. Never touches the
     *         LookAndFeel: on a platform without a live source this is
     *         {@link OsTheme#UNKNOWN unknown}.
     */
    public OsTheme observedOsTheme() {
        final OsThemeWatcher w = getWatcher();
        if (!w.isLive()) {
            return OsTheme.UNKNOWN;
        }
        final OsTheme t = w.currentTheme();
        return t != null ? t : OsTheme.UNKNOWN;
    }

    /**
     * Pure decision of one toggle: the mode opposite the appearance shown, except when that target
     * already is the OS theme, where {@link LafMode#AUTO} is returned instead. An unknown OS theme
     * never matches, so the explicit target is returned.
     *
     * @return the mode the toggle requests.
     */
    public static LafMode toggleTarget(final LafMode pShown, final OsTheme pOs) {
        final LafMode target = pShown == LafMode.DARK ? LafMode.LIGHT : LafMode.DARK;
        final OsTheme targetTheme = target == LafMode.DARK ? OsTheme.DARK : OsTheme.LIGHT;
        return pOs == targetTheme ? LafMode.AUTO : target;
    }

    /**
     * Switches light &lt;-&gt; dark from the appearance on screen, via {@link #toggleTarget}: when
     * the new appearance is the OS colour scheme, the mode returns to {@link LafMode#AUTO}.
     */
    public void toggleTheme() {
        setMode(toggleTarget(resolveEffective(), observedOsTheme()));
    }

    /**
     * @return whether {@link #setMode} would record changes: the mode property is writable.
     */
    public boolean isModeWritable() {
        return AppConfig.get().lafMode.isWritable();
    }

    /**
     * @return the effective light or dark face this run currently shows (never null): resolves
     *         {@link LafMode#AUTO} against the live OS theme, with any not-dark answer meaning
     *         light.
     */
    public LafMode resolveEffective() {
        if (mode != LafMode.AUTO) {
            return mode;
        }
        final OsTheme t = watcher != null ? watcher.currentTheme() : OsTheme.UNKNOWN;
        return t == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
    }

    /**
     * Applies and persists a new theme mode; a no-op when the mode is null, unchanged or its
     * property is not writable.
     *
     * @param aMode the mode to switch to.
     */
    public void setMode(final LafMode aMode) {
        if (aMode == null || aMode == mode || !isModeWritable()) {
            return;
        }
        applyMode(aMode, currentLookAndFeelFontSize, true);
    }

    /** @return the resolved theme for the light slot (guaranteed non-null). */
    public ThemeCatalog.ThemeInfo getLightTheme() {
        ensureSlots();
        return Objects.requireNonNull(lightTheme);
    }

    /** @return the resolved theme for the dark slot (guaranteed non-null). */
    public ThemeCatalog.ThemeInfo getDarkTheme() {
        ensureSlots();
        return Objects.requireNonNull(darkTheme);
    }

    /**
     * Resolves the slots against the current active config when a slot is still null or the
     * {@link AppConfig} was reloaded or swapped.
     */
    private void ensureSlots() {
        final AppConfig cfg = AppConfig.get();
        // Re-resolve on a config swap even when the slots are already non-null; silently.
        if (slotsConfig != cfg || lightTheme == null || darkTheme == null) {
            lightTheme = resolveSlot(cfg, false, false);
            darkTheme = resolveSlot(cfg, true, false);
            slotsConfig = cfg;
        }
    }

    /**
     * Sets the light slot, live. Only re-installs while the light face is shown; otherwise it
     * lands for the next switch.
     *
     * @param aTheme a LIGHT theme from the catalog. Null or a dark theme is ignored.
     */
    public void setLightTheme(final ThemeCatalog.ThemeInfo aTheme) {
        setSlot(aTheme, false);
    }

    /**
     * Sets the dark slot, live; symmetric to {@link #setLightTheme}.
     *
     * @param aTheme a DARK theme from the catalog. Null or a light theme is ignored.
     */
    public void setDarkTheme(final ThemeCatalog.ThemeInfo aTheme) {
        setSlot(aTheme, true);
    }

    private void setSlot(final ThemeCatalog.@Nullable ThemeInfo pTheme, final boolean pDark) {
        final AppConfig cfg = AppConfig.get();
        final StringConfigElement element = pDark ? cfg.darkTheme : cfg.lightTheme;
        if (pTheme != null && pTheme.dark() == pDark && element.isWritable()
                && !pTheme.id().equals(storedId(element))) {
            ensureSlots();
            if (pDark) {
                darkTheme = pTheme;
            } else {
                lightTheme = pTheme;
            }
            element.set(pTheme.id());
            // Re-install only when the slot is the face currently shown - a plain overwrite
            // when the other slot changes
            final LafMode shown = resolveEffective();
            final boolean darkShown = shown == LafMode.DARK;
            if (darkShown == pDark) {
                applyResolved(shown, currentLookAndFeelFontSize);
            }
        }
    }

    /**
     * @return the stripped stored value of {@code pElement}, or the empty string for a null value.
     */
    private static String storedId(final StringConfigElement pElement) {
        final String id = pElement.value();
        return id == null ? "" : id.strip();
    }

    /**
     * @return whether the given mode slot accepts writes (its config property is not read-only).
     * @param pDark {@code true} for the dark slot, {@code false} for the light slot.
     */
    public boolean isThemeWritable(final boolean pDark) {
        final AppConfig cfg = AppConfig.get();
        return (pDark ? cfg.darkTheme : cfg.lightTheme).isWritable();
    }

    /**
     * @return the effective accent colour tinting the LookAndFeel, or the empty string when the
     *         theme's own colours apply.
     */
    public String getAccentColor() {
        final String a = accent;
        return a == null ? "" : a;
    }

    /**
     * Sets the global UI accent, live.
     *
     * @param aColor {@code #RRGGBB} (whitespace-trimmed), or empty/null to use the theme's own
     *        colours. Anything else is rejected.
     * @throws IllegalArgumentException when the colour is neither accepted form, without a mutation.
     */
    public void setAccentColor(final @Nullable String aColor) {
        final String value = aColor == null ? "" : aColor.strip();
        final String parsed = parseAccent(value, false);
        if (parsed == null && !value.isEmpty()) {
            throw new IllegalArgumentException(
                    "The accent colour \"" + value + "\" is not #RRGGBB (for example #0A5FA8).");
        }
        final StringConfigElement element = AppConfig.get().accentColor;
        if (!element.isWritable() || value.equals(storedId(element))) {
            return;
        }
        element.set(value);
        if (Objects.equals(parsed, accent)) {
            return;
        }
        accent = parsed;
        installedThemeId = null; // the accent travels in the LAF defaults: force the install
        applyResolved(resolveEffective(), currentLookAndFeelFontSize);
    }

    /** @return the theme of the slot matching a resolved mode. */
    ThemeCatalog.ThemeInfo slotTheme(final LafMode pResolved) {
        return pResolved == LafMode.DARK ? getDarkTheme() : getLightTheme();
    }

    /**
     * Resolves a slot's stored id against the catalog: the registered theme has to exist and match
     * the slot's darkness, otherwise the slot falls back to the bundled default. When reporting, a
     * broken or missing file theme raises a notification and any other fallback logs a warning.
     */
    private static ThemeCatalog.ThemeInfo resolveSlot(
            final AppConfig pCfg, final boolean pDark, final boolean pReport) {
        final ThemeCatalog catalog = pCfg.themeCatalog();
        final StringConfigElement element = pDark ? pCfg.darkTheme : pCfg.lightTheme;
        final String id = storedId(element);
        final Optional<ThemeCatalog.ThemeInfo> found = catalog.byId(id);
        if (found.isPresent() && found.get().dark() == pDark) {
            return found.get();
        }
        final ThemeCatalog.ThemeInfo fallback = catalog.defaultTheme(pDark);
        if (!pReport) {
            return fallback; // silent fallback
        }
        if (id.startsWith("file:")
                && found.isEmpty()) {
            final String name = id.substring("file:".length());
            final Optional<ThemeCatalog.Failure> failure = catalog.failures().stream()
                    .filter(f -> name.equals(f.file().getFileName().toString()))
                    .findFirst();
            notifyThemeFailure(name,
                    failure.map(ThemeCatalog.Failure::error).orElse("no such file in the themes folders"),
                    true, failure.isEmpty());
        } else {
            LOGGER.log(System.Logger.Level.WARNING,
                    "{0} \"{1}\" is not a {2} theme; showing {3} instead",
                    element.getPath(), id, pDark ? "dark" : "light", fallback.name());
        }
        return fallback;
    }

    /** Reports a theme the application cannot use: always a notification, plus a logged warning
     *  when {@code pLog} is set. */
    private static void notifyThemeFailure(
            final String pName, final String pError, final boolean pFile, final boolean pLog) {
        final String what = pFile ? "theme file" : "theme";
        if (pLog) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "The {0} \"{1}\" cannot be used, the default theme is shown: {2}",
                    what, pName, pError);
        }
        NotificationManager.getInstance().show(NotificationSeverity.WARNING, "Theme not available",
                "The " + what + " \"" + pName + "\" cannot be used; the default theme is shown. " + pError);
    }

    /**
     * Validates an {@code appearance.accentColor} value: {@code #RRGGBB} or empty (the theme's
     * own colours). Anything else yields null.
     *
     * @param pReport whether a bad value is logged.
     */
    static @Nullable String parseAccent(final @Nullable String pValue, final boolean pReport) {
        if (pValue == null || pValue.isBlank()) {
            return null;
        }
        final String v = pValue.strip();
        if (ACCENT.matcher(v).matches()) {
            return v;
        }
        if (pReport) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "appearance.accentColor \"{0}\" is not #RRGGBB; the theme''s own is used", v);
        }
        return null;
    }

    private void applyMode(final LafMode pMode, final int pFontSize, final boolean pPersistMode) {
        this.mode = pMode;
        if (pPersistMode) {
            AppConfig.get().lafMode.set(mode.name());
        }

        LafMode resolved = pMode;
        if (pMode == LafMode.AUTO) {
            final OsTheme t = getWatcher().currentTheme(); // UNKNOWN counts as "not dark"
            resolved = t == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
        }
        applyResolved(resolved, pFontSize);
    }

    private void applyResolved(final LafMode pResolved, final int pFontSize) {
        applier.apply(pResolved, pFontSize);
    }

    @Generated
    public String getCurrentLookAndFeel() {
        return currentLookAndFeel;
    }

    @Generated
    public int getCurrentLookAndFeelFontSize() {
        return currentLookAndFeelFontSize;
    }

    @Generated
    public LafMode getMode() {
        return mode;
    }

    /** Change font size for current Look and Feel. */
    public void setLookAndFeelFontSize(final int aMinFontSize) {
        setLookAndFeel(getCurrentLookAndFeel(), aMinFontSize);
    }

    /** Reset font size to original font size. */
    public void resetLookAndFeelFontSize() {
        final FontUIResource lblFont = origFonts.get(LABEL_FONT);
        if (lblFont != null) {
            setLookAndFeelFontSize(lblFont.getSize());
        }
    }

    /** Add given amount to current Look and Feel font size. */
    public int changeLookAndFeelFontSize(final int aAmount) {
        int newVal = getCurrentLookAndFeelFontSize() + aAmount;
        newVal = Math.min(28, newVal);
        newVal = Math.max(8, newVal);
        setLookAndFeel(getCurrentLookAndFeel(), newVal);
        return newVal;
    }

    /** Change the Look and Feel on the UIManager and apply default appearance for application. */
    public void setLookAndFeel(final String alookAndFeelClassName) {
        setLookAndFeel(alookAndFeelClassName, getCurrentLookAndFeelFontSize());
    }

    /**
     * Change the Look and Feel on the UIManager and apply the given font size.
     *
     * @param aFontSize - the font size to change the default Java root font size to
     */
    @SuppressWarnings("PMD.NullAssignment")
    public void setLookAndFeel(final String alookAndFeelClassName, final int aFontSize) {
        if (alookAndFeelClassName == null) return;
        final String currentLnF = UIManager.getLookAndFeel().getClass().getName();
        if (!alookAndFeelClassName.equals(currentLnF)) {
            // Any class-based install is an explicit family pick: stop guarding the catalog theme.
            switchLookAndFeel(() -> UIManager.setLookAndFeel(alookAndFeelClassName));
            installedThemeId = null;
        }
        applyFonts(aFontSize);
    }

    /**
     * Internal: ensures the given catalog theme is the installed Look and Feel, creating and
     * installing it only when it is not (or not the exact instance) already in place. A failure
     * falls back to the bundled default for that darkness.
     */
    @SuppressWarnings("PMD.NullAssignment")
    void setLookAndFeel(final ThemeCatalog.ThemeInfo pTheme, final int pFontSize) {
        ThemeCatalog.ThemeInfo theme = failedThemeIds.contains(pTheme.id())
                ? AppConfig.get().themeCatalog().defaultTheme(pTheme.dark()) : pTheme;
        final boolean installed = theme.id().equals(installedThemeId)
                && installedLookAndFeel != null && UIManager.getLookAndFeel() == installedLookAndFeel;
        if (installed || install(theme)) {
            applyFonts(pFontSize);
            return;
        }
        install(fallbackFor(theme));
        applyFonts(pFontSize);
    }

    /** The bundled default of a theme's darkness; the theme is remembered as failed so it is
     *  never retried. */
    private ThemeCatalog.ThemeInfo fallbackFor(final ThemeCatalog.ThemeInfo pFailed) {
        failedThemeIds.add(pFailed.id());
        return AppConfig.get().themeCatalog().defaultTheme(pFailed.dark());
    }

    /** Creates and installs a catalog theme plus the global accent tint; records success, reports
     *  failure once per theme. */
    @SuppressWarnings("PMD.NullAssignment")
    private boolean install(final ThemeCatalog.ThemeInfo pTheme) {
        final LookAndFeel laf;
        try {
            laf = ThemeCatalog.create(pTheme);
        } catch (final IOException | ReflectiveOperationException | RuntimeException pEx) {
            reportInstallFailure(pTheme, pEx);
            return false;
        }
        final String a = accent;
        FlatLaf.setGlobalExtraDefaults(a == null ? Map.of() : Map.of("@accentColor", a));
        if (!switchLookAndFeel(() -> UIManager.setLookAndFeel(laf))) {
            reportInstallFailure(pTheme, null); // already logged
            return false;
        }
        installedThemeId = pTheme.id();
        installedLookAndFeel = UIManager.getLookAndFeel();
        return true;
    }

    /** A definitive install failure, once per theme: a notification plus a log line. */
    private void reportInstallFailure(final ThemeCatalog.ThemeInfo pTheme, final @Nullable Exception pCause) {
        if (!failedThemeIds.add(pTheme.id())) {
            return;
        }
        final Path file = pTheme.file();
        final String error = pCause == null
                ? "the look and feel could not be installed (see the log)"
                : pCause.getMessage() != null ? pCause.getMessage() : pCause.toString();
        notifyThemeFailure(file != null ? file.getFileName().toString() : pTheme.id(), error, file != null, true);
    }

    /** A LookAndFeel switch action that may throw. */
    @FunctionalInterface
    private interface LafSwitch {
        void run() throws Exception;
    }

    private boolean switchLookAndFeel(final LafSwitch pSwitch) {
        // Reset cache of original font sizes
        for (final Object key : origFonts.keySet()) UIManager.put(key, null);
        origFonts.clear();

        try {
            pSwitch.run();
            return true;
        } catch (final Exception pEx) {
            LOGGER.log(System.Logger.Level.ERROR, pEx.getMessage(), pEx);
            return false;
        }
    }

    /** Internal method to set the font information to the UIManager. */
    @SuppressWarnings("PMD.CognitiveComplexity")
    private void applyFonts(final int aFontSize) {
        if (origFonts.isEmpty()) {
            captureOriginalFonts();
        }

        // Fix base font
        final float oldBaseFontSize = ((FontUIResource) UIManager.get(LABEL_FONT)).getSize();
        final float fontSize = aFontSize;
        final float scale = fontSize > 0 ? fontSize / Objects.requireNonNull(origFonts.get(LABEL_FONT)).getSize() : 1;
        LOGGER.log(
                System.Logger.Level.INFO,
                "Will update base font size from {0} to {1} by using scale factor of {2}",
                oldBaseFontSize,
                fontSize,
                scale);
        for (final var entry : origFonts.entrySet()) {
            final Object key = entry.getKey();
            final FontUIResource oldFont = (FontUIResource) UIManager.get(key);
            final float oldSize = oldFont.getSize2D();
            final float newSize = (int) (entry.getValue().getSize2D() * scale);
            LOGGER.log(System.Logger.Level.TRACE, "Will update font size for {0} from {1} to {2}.", key, oldSize, newSize);
            final FontUIResource newFont = new FontUIResource(oldFont.deriveFont(newSize));
            UIManager.put(key, newFont);
        }
        // The derived metrics follow the new fonts: one calculation, unscaled
        // inside the helper where the installed L&F is FlatLaf.
        UIManager.put("Table.rowHeight", rowHeightFor("Table.font"));
        UIManager.put("Tree.rowHeight", rowHeightFor("Tree.font"));
        UIManager.put("MenuBar.height", ((FontUIResource) UIManager.get(LABEL_FONT)).getSize() + 4);
        UIManager.getDefaults().put("ToolTipUI", ToolTipUI.class.getName());

        installDiffPalette();

        this.currentLookAndFeel = UIManager.getLookAndFeel().getClass().getName();
        this.currentLookAndFeelFontSize = aFontSize;
        final AppConfig cfg = AppConfig.get();
        cfg.setFontSize(currentLookAndFeelFontSize); // store current size for next session, with App Config service.

        // Apply to all existing windows
        for (final Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
    }

    private void captureOriginalFonts() {
        for (final Object key : Collections.list(UIManager.getDefaults().keys())) {
            if (UIManager.get(key) instanceof FontUIResource f) {
                origFonts.put(key, f);
            }
        }
    }

    /**
     * The table/tree row height for a font key, derived from the current font (falling back to
     * the label font).
     *
     * <p>The line height is unscaled only under FlatLaf, which scales the row height itself;
     * other look and feels use the metrics as they are.</p>
     */
    static int rowHeightFor(final String aFontKey) {
        Font f = UIManager.getFont(aFontKey);
        if (f == null) {
            f = UIManager.getFont(LABEL_FONT);
        }
        int line = CellBand.lineHeight(f);
        if (UIManager.getLookAndFeel() instanceof FlatLaf) {
            line = UIScale.unscale(line);
        }
        return CellBand.rowHeightForLine(line);
    }

    /**
     * Derives the diff highlight colours from the current table background and puts them into the
     * defaults. Called from {@link #applyFonts}, which runs after every LookAndFeel switch, so the
     * tint tracks light/dark live.
     */
    private static void installDiffPalette() {
        Color base = UIManager.getColor("Table.background");
        if (base == null) {
            base = UIHelper.isDarkTheme() ? new Color(43, 43, 43) : Color.WHITE;
        }
        final Color amber = blend(base, new Color(0xFF, 0xC1, 0x07), 0.30);
        final Color green = blend(base, new Color(0x4C, 0xAF, 0x50), 0.28);
        UIManager.put("Diff.changedBackground", amber);
        UIManager.put("Diff.changedBackgroundAlt", UIHelper.getAlternatingColor(amber));
        UIManager.put("Diff.addedBackground", green);
        UIManager.put("Diff.addedBackgroundAlt", UIHelper.getAlternatingColor(green));
        UIManager.put("Diff.removedForeground",
                UIHelper.isDarkTheme() ? new Color(0xFF, 0x6B, 0x6B) : new Color(0xB0, 0x00, 0x20));
    }

    private static Color blend(final Color pBase, final Color pHue, final double pWeight) {
        final double w = Math.clamp(pWeight, 0d, 1d);
        final int r = (int) Math.round(pBase.getRed() * (1 - w) + pHue.getRed() * w);
        final int g = (int) Math.round(pBase.getGreen() * (1 - w) + pHue.getGreen() * w);
        final int b = (int) Math.round(pBase.getBlue() * (1 - w) + pHue.getBlue() * w);
        return new Color(r, g, b);
    }

    private void shutdown() {
        synchronized (lock) {
            try {
                if (watcherSubscription != null) {
                    watcherSubscription.close();
                    watcherSubscription = null;
                }
            } catch (final Exception ex) {
                LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
            }
            if (watcher != null) {
                watcher.close();
            }
        }
    }

    /**
     * The three possible theme modes of a run.
     *
     * <p>Explicit modes pin the theme; {@link #AUTO} follows the operating system and therefore
     * only takes effect where a live OS-theme source exists. Everywhere else it behaves like
     * {@link #LIGHT}.</p>
     */
    public enum LafMode {
        LIGHT,
        DARK,
        AUTO;

        /**
         * Parses a stored mode name; case-insensitive, surrounding whitespace ignored. Unparseable
         * or missing input takes the supplied fallback.
         *
         * @param pValue the stored mode name; may be null.
         * @param pFallback the mode to use when the value is unknown.
         *
         * @return the parsed mode, or the fallback.
         */
        public static LafMode parse(final String pValue, final LafMode pFallback) {
            if (pValue == null) {
                return pFallback;
            }
            try {
                return LafMode.valueOf(pValue.trim().toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException ex) {
                return pFallback;
            }
        }
    }
}
