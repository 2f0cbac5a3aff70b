package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

/**
 * What contributions may use while creating settings groups: the application config, the
 * viewer pane (when there is one), and an executor that delivers on the EDT.
 *
 * @param config the shared application configuration
 * @param pane the viewer pane, or {@code null} when there is none
 * @param edt executes its argument on the EDT
 */
public record SettingsContext(AppConfig config, @Nullable ViewerRootPane pane, Executor edt) {

    /** The standard EDT executor: runs immediately when already on the EDT, otherwise {@code invokeLater}. */
    public static final Executor EDT = r -> {
        // Running inline on the EDT keeps the order of events with work already on it; calls from
        // other threads are queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    };

    /** Requires a config and an executor; the pane is optional. */
    public SettingsContext {
        // The pane is not checked because it may be null.
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(edt, "edt");
    }
}
