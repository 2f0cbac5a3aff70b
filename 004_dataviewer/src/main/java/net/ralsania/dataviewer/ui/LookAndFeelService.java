/*
 * Manages the Swing look and feel as a shared singleton that combines a variant (a pair of light
 * and dark FlatLaf class names), a mode (LIGHT, DARK or AUTO) and a base font size. Every change
 * flows through applyMode, then applyResolved, then setLookAndFeel. setLookAndFeel installs the
 * class if it differs, rescales all font defaults against a snapshot of the installed look and
 * feel's original fonts, re-derives row heights and diff colours, then refreshes every open
 * window. In AUTO mode a listener on the OS theme watcher re-runs applyResolved when the OS theme
 * changes. The watcher is created lazily by getWatcher and closed by a shutdown hook.
 */
package net.ralsania.dataviewer.ui;

import java.awt.Color;
import java.awt.Window;
import java.lang.System.Logger.Level;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import lombok.CustomLog;
import lombok.Getter;

import net.ralsania.swing.lnf.OsTheme;
import net.ralsania.swing.lnf.OsThemeWatcher;
import net.ralsania.swing.lnf.OsThemeWatchers;

import org.jspecify.annotations.Nullable;

/**
 * Singleton for setting and updating the look&feel of the application.
 *
 * Two orthogonal knobs:
 *   - getVariant() — which LaF family is installed (FlatMac, Darcula, Monokai
 *     Pro, Xcode Dark…). Persisted in {@code AppConfig.lafVariant}.
 *   - getMode()    — LIGHT | DARK | AUTO. AUTO follows {@link OsThemeWatcher};
 *     a pinned LIGHT/DARK keeps the variant but forces its light or dark
 *     palette via {@link LafVariant#classFor(LafMode)}.
 *
 * {@link #setLookAndFeelFontSize(int)} flows through
 * {@link #setLookAndFeel(String, int)} so variant/mode/font combine cleanly.
 *
 * <p>The {@link OsThemeWatcher} is owned by this service and exposed via
 * {@link #getWatcher()}.
 */
@CustomLog
public class LookAndFeelService {

    /**
     * System property that loadStandardLookAndFeel checks before AppConfig. A non-blank value wins
     * even if it names no variant, in which case parsing falls back to MAC.
     */
    public static final String VARIANT_PROPERTY = "net.ralsania.lnf.variant";

    /**
     * Which look-and-feel variant the app installs. Persisted by name in
     * {@code AppConfig.lafVariant}.
     */
    public enum LafVariant {
        MAC(
                "com.formdev.flatlaf.themes.FlatMacLightLaf",
                "com.formdev.flatlaf.themes.FlatMacDarkLaf"),
        STANDARD(
                "com.formdev.flatlaf.FlatLightLaf",
                "com.formdev.flatlaf.FlatDarkLaf"),
        INTELLIJ(
                "com.formdev.flatlaf.FlatIntelliJLaf",
                "com.formdev.flatlaf.FlatDarculaLaf"),
        ARC(
                "com.formdev.flatlaf.intellijthemes.FlatArcIJTheme",
                "com.formdev.flatlaf.intellijthemes.FlatArcDarkIJTheme"),
        MONOKAI_PRO(
                "com.formdev.flatlaf.intellijthemes.FlatMonokaiProIJTheme",
                "com.formdev.flatlaf.intellijthemes.FlatMonokaiProIJTheme"),
        XCODE_DARK(
                "com.formdev.flatlaf.intellijthemes.FlatXcodeDarkIJTheme",
                "com.formdev.flatlaf.intellijthemes.FlatXcodeDarkIJTheme"),
        ;

        private final String light;
        private final String dark;

        LafVariant(String aLight, String aDark) {
            light = aLight;
            dark = aDark;
        }

        /** Resolve the FlatLaf class for a concrete (non-AUTO) {@code aResolved} mode. */
        public String classFor(LafMode aResolved) {
            // Any mode other than DARK, including AUTO, yields the light class. MONOKAI_PRO and
            // XCODE_DARK name the same class for both modes, so switching their mode changes no
            // class.
            return aResolved == LafMode.DARK ? dark : light;
        }

        /** Tolerant parse — null/invalid fall back. */
        public static LafVariant parse(String aValue, LafVariant aFallback) {
            if (aValue == null) {
                return aFallback;
            }
            try {
                // The value is trimmed and upper-cased with the ROOT locale, so " monokai_pro "
                // becomes MONOKAI_PRO. A blank or unknown value throws IllegalArgumentException
                // and falls back.
                return valueOf(aValue.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return aFallback;
            }
        }
    }

    /** User-facing mode. AUTO follows the OS via the watcher. */
    public enum LafMode {
        LIGHT,
        DARK,
        AUTO;

        public static LafMode parse(String aValue, LafMode aFallback) {
            if (aValue == null) {
                return aFallback;
            }
            try {
                return valueOf(aValue.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return aFallback;
            }
        }
    }

    private final static LookAndFeelService instance = new LookAndFeelService();
    private final static String LABEL_FONT = "Label.font";

    /**
     * Maps each UIManager key to the font the installed look and feel supplied before any scaling.
     * Every rescale starts from these fonts, so repeated size changes do not compound rounding.
     */
    private Map<Object, FontUIResource> origFonts = new HashMap<>();

    @Getter
    private String currentLookAndFeel = UIManager.getLookAndFeel().getClass().getName();
    @Getter
    private int currentLookAndFeelFontSize = 13;
    @Getter
    private LafMode mode = LafMode.AUTO;
    @Getter
    private LafVariant variant = LafVariant.MAC;

    /**
     * Volatile because resolveEffective reads it without holding the lock that getWatcher uses to
     * create it.
     */
    private volatile @Nullable OsThemeWatcher watcher;
    private @Nullable AutoCloseable watcherSubscription;

    public static LookAndFeelService getInstance() {
        return instance;
    }

    private LookAndFeelService() {
    }

    /**
     * Lazy watcher access — first call instantiates the default watcher and
     * registers a JVM shutdown hook so the watcher is closed at JVM exit.
     */
    public synchronized OsThemeWatcher getWatcher() {
        if (watcher == null) {
            watcher = OsThemeWatchers.createDefault();
            // The hook is registered only together with the first creation, so it is added once
            // per JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "LafService-shutdown"));
        }
        return watcher;
    }

    /**
     * Apply the persisted variant + mode + font-size and (if the watcher is
     * live) start listening for OS theme changes. If the watcher is not live,
     * AUTO resolves to LIGHT at startup.
     */
    public void loadStandardLookAndFeel() {
        AppConfig cfg = AppConfig.get();
        // getWatcher is called first so that the watcher exists and its liveness can pick the
        // fallback mode.
        OsThemeWatcher w = getWatcher();
        // Variant priority: JVM -D property overrides AppConfig.
        String propVariant = System.getProperty(VARIANT_PROPERTY);
        if (propVariant != null && !propVariant.isBlank()) {
            variant = LafVariant.parse(propVariant, LafVariant.MAC);
        } else {
            variant = LafVariant.parse(cfg.lafVariant.value(), LafVariant.MAC);
        }
        // With no stored mode the fallback is AUTO if the watcher is live and LIGHT otherwise.
        LafMode storedMode = LafMode.parse(cfg.lafMode.value(), w.isLive() ? LafMode.AUTO : LafMode.LIGHT);
        mode = storedMode;
        // AUTO resolves to LIGHT when the watcher is not live.
        LafMode effectiveStartupMode = storedMode;
        if (storedMode == LafMode.AUTO && !w.isLive()) {
            effectiveStartupMode = LafMode.LIGHT;
        }
        // Persisting is off, so a stored AUTO stays in the config even when the watcher is not
        // live. applyMode still sets the in-memory mode to LIGHT in that case.
        applyMode(effectiveStartupMode, cfg.getFontSize(), false);
        installWatcherListener();
    }

    private synchronized void installWatcherListener() {
        // This guards against a second subscription, and against subscribing when there is no
        // watcher or it cannot report changes.
        if (watcherSubscription != null || watcher == null || !watcher.isLive()) {
            return;
        }
        watcherSubscription = watcher.addListener(this::onOsThemeChanged);
    }

    private void onOsThemeChanged(OsTheme aTheme) {
        AWTExecutor.E.execute(() -> {
            // The mode is checked when the task runs rather than when the event arrives, so a pin
            // set in between is still honoured.
            if (mode != LafMode.AUTO) {
                return; // pinned — ignore OS change
            }
            // LIGHT and UNKNOWN OS themes both resolve to LIGHT.
            LafMode resolved = aTheme == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
            applyResolved(resolved, currentLookAndFeelFontSize);
        });
    }

    /** Canonical AUTO interpretation — returns LIGHT | DARK | (mode itself when not AUTO). */
    public LafMode resolveEffective() {
        if (mode != LafMode.AUTO) {
            return mode;
        }
        // This reads the field instead of calling getWatcher, so it never creates a watcher. With
        // none it reports LIGHT.
        OsTheme t = watcher != null ? watcher.currentTheme() : OsTheme.UNKNOWN;
        return t == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
    }

    /** Persist + apply the given mode. */
    public void setMode(LafMode aMode) {
        // A null or unchanged mode returns before anything is persisted or reinstalled.
        if (aMode == null || aMode == mode) {
            return;
        }
        applyMode(aMode, currentLookAndFeelFontSize, true);
    }

    /** Switch family — preserves mode and font size. */
    public void setVariant(LafVariant aVariant) {
        if (aVariant == null || aVariant == variant) {
            return;
        }
        variant = aVariant;
        AppConfig.get().lafVariant.set(variant.name());
        // Reapplies the current mode at the current size, so only the class name changes. The same
        // class only triggers a rescale.
        applyMode(mode, currentLookAndFeelFontSize, true);
    }

    private void applyMode(LafMode aMode, int aFontSize, boolean aPersistMode) {
        mode = aMode;
        if (aPersistMode) {
            AppConfig.get().lafMode.set(mode.name());
        }
        LafMode resolved = aMode;
        if (aMode == LafMode.AUTO) {
            // Unlike resolveEffective, this creates the watcher if none exists.
            OsTheme t = getWatcher().currentTheme();
            resolved = t == OsTheme.DARK ? LafMode.DARK : LafMode.LIGHT;
        }
        applyResolved(resolved, aFontSize);
    }

    private void applyResolved(LafMode aResolved, int aFontSize) {
        setLookAndFeel(variant.classFor(aResolved), aFontSize);
    }

    public void setLookAndFeelFontSize(int aMinFontSize) {
        setLookAndFeel(getCurrentLookAndFeel(), aMinFontSize);
    }

    public void resetLookAndFeelFontSize() {
        FontUIResource lblFont = origFonts.get(LABEL_FONT);
        if (lblFont != null) {
            setLookAndFeelFontSize(lblFont.getSize());
        }
    }

    public int changeLookAndFeelFontSize(int aAmount) {
        int newVal = getCurrentLookAndFeelFontSize() + aAmount;
        // The result is clamped to the range 8 to 28: 27 + 3 gives 30, which becomes 28, and 9 - 4
        // gives 5, which becomes 8.
        newVal = Math.min(28, newVal);
        newVal = Math.max(8, newVal);
        setLookAndFeel(getCurrentLookAndFeel(), newVal);
        return newVal;
    }

    public void setLookAndFeel(String alookAndFeelClassName) {
        setLookAndFeel(alookAndFeelClassName, getCurrentLookAndFeelFontSize());
    }

    public void setLookAndFeel(String alookAndFeelClassName, int aFontSize) {
        if (alookAndFeelClassName == null) {
            return;
        }
        String currentLnF = UIManager.getLookAndFeel().getClass().getName();
        if (!alookAndFeelClassName.equals(currentLnF)) {
            // Before switching, the original fonts are written back into UIManager so the scaled
            // values of the old look and feel do not linger. The snapshot is then rebuilt from the
            // new defaults.
            for (Map.Entry<Object, FontUIResource> e : origFonts.entrySet()) {
                UIManager.put(e.getKey(), e.getValue());
            }
            origFonts.clear();
            // If installation fails the error is only logged, and the snapshot below is taken from
            // whatever look and feel remains installed.
            try {
                UIManager.setLookAndFeel(alookAndFeelClassName);
            } catch (Exception ex) {
                LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            }
            for (Object key : Collections.list(UIManager.getDefaults().keys())) {
                Object value = UIManager.get(key);
                if (value instanceof FontUIResource fontVal) {
                    origFonts.put(key, fontVal);
                }
            }
        } else if (origFonts.size() == 0) {
            for (Object key : Collections.list(UIManager.getDefaults().keys())) {
                Object value = UIManager.get(key);
                if (value instanceof FontUIResource fontVal) {
                    origFonts.put(key, fontVal);
                }
            }
        }

        float oldBaseFontSize = ((FontUIResource) UIManager.get(LABEL_FONT)).getSize();
        float fontSize = aFontSize;
        // The scale is the requested size over the original Label.font size: a 13 original asked
        // for 16 gives about 1.23. A size of zero or less keeps scale 1, restoring the original
        // sizes. requireNonNull throws if the snapshot lacks Label.font.
        float scale = fontSize > 0 ? fontSize / Objects.requireNonNull(origFonts.get(LABEL_FONT)).getSize() : 1.0f;
        LOGGER.log(Level.INFO, "Will update base font size from {0} to {1} by using scale factor of {2}", oldBaseFontSize, fontSize, scale);

        for (var entry : origFonts.entrySet()) {
            Object key = entry.getKey();
            FontUIResource oldFont = (FontUIResource) UIManager.get(key);
            float oldSize = oldFont.getSize2D();
            // The (int) cast truncates: a 12 original at scale 16/13 is 14.77 and becomes 14.
            float newSize = (int) (entry.getValue().getSize2D() * scale);
            LOGGER.log(Level.TRACE, "Will update font size for {0} from {1} to {2}.", key, oldSize, newSize);
            // Derived from the current font, so its family and style are kept and only the size
            // comes from the original.
            FontUIResource newFont = new FontUIResource(oldFont.deriveFont(newSize));
            UIManager.put(key, newFont);
        }
        // Row and menu bar heights follow the scaled label size plus 4, for example 20 for a
        // 16-point label.
        int newRowHeight = ((FontUIResource) UIManager.get(LABEL_FONT)).getSize() + 4;
        UIManager.put("Tree.rowHeight", newRowHeight);
        UIManager.put("Table.rowHeight", newRowHeight);
        UIManager.put("MenuBar.height", newRowHeight);
        // This is reapplied on every call so the custom tooltip UI survives look and feel changes.
        UIManager.getDefaults().put("ToolTipUI", ToolTipUI.class.getName());
        installDiffPalette();
        currentLookAndFeel = alookAndFeelClassName;
        currentLookAndFeelFontSize = aFontSize;
        AppConfig cfg = AppConfig.get();
        cfg.setFontSize(currentLookAndFeelFontSize);
        // Already realised components keep their old UI delegates until their trees are updated.
        for (Window w : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(w);
        }
    }

    private static void installDiffPalette() {
        // Runs after each install so that the diff colours are mixed from the current table
        // background.
        Color base = UIManager.getColor("Table.background");
        if (base == null) {
            base = UIHelper.isDarkTheme() ? new Color(0x2b2b2b) : Color.WHITE;
        }
        // On a white base the amber blend at 0.30 gives (255, 236, 181): for example the green
        // channel is round(255·0.7 + 193·0.3) = 236.
        Color amber = blend(base, new Color(0xff, 0xc1, 0x07), 0.30);
        Color green = blend(base, new Color(0x4c, 0xaf, 0x50), 0.28);
        UIManager.put("Diff.changedBackground", amber);
        UIManager.put("Diff.changedBackgroundAlt", UIHelper.getAlternatingColor(amber));
        UIManager.put("Diff.addedBackground", green);
        UIManager.put("Diff.addedBackgroundAlt", UIHelper.getAlternatingColor(green));
        UIManager.put("Diff.removedForeground",
                UIHelper.isDarkTheme() ? new Color(0xff, 0x6b, 0x6b) : new Color(0xb0, 0x00, 0x20));
    }

    /** Linear blend {@code (1 - w) · aBase + w · aHue}, with {@code w} clamped to [0, 1]. */
    private static Color blend(Color aBase, Color aHue, double aWeight) {
        double w = Math.clamp(aWeight, 0.0, 1.0);
        int r = (int) Math.round(aBase.getRed() * (1.0 - w) + aHue.getRed() * w);
        int g = (int) Math.round(aBase.getGreen() * (1.0 - w) + aHue.getGreen() * w);
        int b = (int) Math.round(aBase.getBlue() * (1.0 - w) + aHue.getBlue() * w);
        return new Color(r, g, b);
    }

    /**
     * Synchronized with getWatcher. A failure while closing the subscription is logged at DEBUG
     * and does not stop the watcher from closing.
     */
    private synchronized void shutdown() {
        try {
            if (watcherSubscription != null) {
                watcherSubscription.close();
                watcherSubscription = null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.DEBUG, ex.getMessage(), ex);
        }
        if (watcher != null) {
            watcher.close();
        }
    }
}
