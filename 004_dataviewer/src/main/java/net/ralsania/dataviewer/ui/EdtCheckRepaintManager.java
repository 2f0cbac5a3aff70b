package net.ralsania.dataviewer.ui;

import java.awt.Window;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Diagnostic {@link RepaintManager} that detects Swing repaint calls done from a
 * thread other than the Event Dispatch Thread. Off by default; enabled through the
 * {@value #MODE_PROPERTY} system property:
 *
 * <ul>
 *   <li>{@code off}    – no instrumentation, default.</li>
 *   <li>{@code warn}   – log the offending thread + component class at ERROR, do not throw.</li>
 *   <li>{@code strict} – log and throw {@link IllegalStateException}.</li>
 * </ul>
 *
 * Install it once at startup, before any Swing window is shown:
 *
 * <pre>{@code EdtCheckRepaintManager.installIfEnabled();}</pre>
 */
public final class EdtCheckRepaintManager extends RepaintManager {

    private static final System.Logger LOGGER = System.getLogger(EdtCheckRepaintManager.class.getName());

    /** Name of the system property that controls the mode. */
    public static final String MODE_PROPERTY = "net.ralsania.edt.check";

    /** Detection mode; see class docs. */
    public enum Mode { OFF, WARN, STRICT }

    private final Mode mode;

    /**
     * Package-private so only installIfEnabled or same-package tests create instances; the mode is
     * fixed for the instance's lifetime.
     */
    EdtCheckRepaintManager(Mode aMode) {
        mode = aMode;
    }

    /** Reads {@link #MODE_PROPERTY}; unknown values fall back to {@link Mode#WARN}. */
    public static Mode resolveMode() {
        String v = System.getProperty(MODE_PROPERTY);
        if (v == null || v.isBlank()) {
            return Mode.OFF;
        }
        // Locale.ROOT keeps lower-casing independent of the default locale, so "STRICT" matches in
        // every locale.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "off" -> Mode.OFF;
            case "warn" -> Mode.WARN;
            case "strict" -> Mode.STRICT;
            default -> {
                LOGGER.log(System.Logger.Level.WARNING,
                                "Unknown value \"{0}\" for {1}; falling back to WARN. "
                                                + "Recognised values: off, warn, strict.",
                                v, MODE_PROPERTY);
                yield Mode.WARN;
            }
        };
    }

    /**
     * Installs a new instance of this manager as the current {@link RepaintManager} when
     * the configured mode is not {@link Mode#OFF}.
     */
    public static void installIfEnabled() {
        Mode m = resolveMode();
        if (m == Mode.OFF) {
            return;
        }
        // Replaces the current manager; calling this after windows are shown leaves earlier
        // repaint state with the previous manager.
        RepaintManager.setCurrentManager(new EdtCheckRepaintManager(m));
        LOGGER.log(System.Logger.Level.INFO, "EdtCheckRepaintManager installed in {0} mode.", m);
    }

    /**
     * Synchronized to match the superclass method; the check still runs before the lock-free null
     * guard.
     */
    @Override
    public synchronized void addInvalidComponent(JComponent aComponent) {
        check(aComponent);
        // Null is passed to check, which ignores it, but never forwarded to the superclass.
        if (aComponent != null) {
            super.addInvalidComponent(aComponent);
        }
    }

    @Override
    public void addDirtyRegion(JComponent aComponent, int aX, int aY, int aW, int aH) {
        check(aComponent);
        if (aComponent != null) {
            super.addDirtyRegion(aComponent, aX, aY, aW, aH);
        }
    }

    /**
     * Windows are not JComponents, so this overload needs its own check.
     */
    @Override
    public void addDirtyRegion(Window aWindow, int aX, int aY, int aW, int aH) {
        checkWindow(aWindow);
        if (aWindow != null) {
            super.addDirtyRegion(aWindow, aX, aY, aW, aH);
        }
    }

    @Override
    public void markCompletelyDirty(JComponent aComponent) {
        check(aComponent);
        if (aComponent != null) {
            super.markCompletelyDirty(aComponent);
        }
    }

    private void check(JComponent aComponent) {
        if (mode == Mode.OFF) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            return;
        }
        // Components not yet showing are skipped, so building a UI off the EDT before display is
        // not reported.
        if (aComponent == null || !aComponent.isShowing()) {
            return;
        }
        violation(aComponent.getClass().getName());
    }

    private void checkWindow(Window aWindow) {
        if (mode == Mode.OFF) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            return;
        }
        if (aWindow == null || !aWindow.isShowing()) {
            return;
        }
        violation(aWindow.getClass().getName());
    }

    /**
     * The exception is created even in WARN mode so the log carries the offending call's stack
     * trace; only STRICT throws it to the caller.
     */
    private void violation(String aTargetClass) {
        IllegalStateException trace = new IllegalStateException(
                        "EDT violation on " + Thread.currentThread().getName() + ": " + aTargetClass);
        LOGGER.log(System.Logger.Level.ERROR, trace.getMessage(), trace);
        if (mode == Mode.STRICT) {
            throw trace;
        }
    }

    Mode getMode() {
        return mode;
    }
}
