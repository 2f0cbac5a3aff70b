package net.ralsania.dataviewer.ui.settings;

import javax.swing.SwingUtilities;

import lombok.Generated;

import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.region.ViewRegistry;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.settings.pages.CoreSettingsGroups;

import org.jspecify.annotations.Nullable;

/**
 * Couples the Settings view into the viewer runtime. {@link #install()} registers the core settings
 * groups, the view kind with the {@link ViewRegistry} and the dirty-aware exit prompt.
 *
 * <p>{@link #show(String, PageRequest)} opens or raises the singleton view, refreshes the unedited
 * lists of its model and selects the requested group.</p>
 *
 * <p>The exit prompt ({@link #exitPrompt()}) intercepts only while the Settings view is dirty and
 * defers to {@link ViewerMain#defaultExitPrompt()} otherwise.</p>
 */
public final class SettingsViewSupport {

    @Generated
    private static final System.Logger LOGGER = System.getLogger(SettingsViewSupport.class.getName());

    private SettingsViewSupport() {
        // utility class
    }

    /**
     * Installs the settings stack: the core settings groups, the view-registry factory and the
     * dirty-aware exit prompt.
     */
    public static void install() {
        CoreSettingsGroups.register();
        ViewRegistry.get().register(SettingsView.KIND, SettingsView::new);
        ViewerMain.setExitPrompt(exitPrompt());
    }

    /** The open Settings view, or null when there is none. */
    public static @Nullable SettingsView current() {
        return ViewRegistry.get().peek(SettingsView.KIND) instanceof SettingsView v ? v : null;
    }

    /**
     * Opens (or raises) the Settings view, optionally selecting a group and a page request. Calls
     * from outside the EDT are re-posted to it.
     *
     * @param groupId
     *            the group to select, or null for the current/first one
     * @param request
     *            the page request, or null
     */
    public static void show(final @Nullable String groupId, final @Nullable PageRequest request) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> show(groupId, request));
            return;
        }
        if (!ViewRegistry.get().isRegistered(SettingsView.KIND)) {
            LOGGER.log(System.Logger.Level.WARNING, "Settings: the view is not registered");
            return;
        }
        WindowRegistry.get().showSingleton(SettingsView.KIND);
        final SettingsView view = current();
        if (view == null) {
            LOGGER.log(System.Logger.Level.WARNING, "Settings: the view could not be opened (no window yet)");
            return;
        }
        view.model().refreshUneditedLists();
        view.select(groupId, request);
        view.focusTarget().requestFocusInWindow();
    }

    /**
     * The dirty-aware exit prompt: a dirty Settings view owns the question (save / discard / cancel),
     * anything else uses the default prompt. An incomplete save cancels the exit.
     */
    public static ViewerMain.ExitPrompt exitPrompt() {
        final ViewerMain.ExitPrompt plain = ViewerMain.defaultExitPrompt();
        return frame -> {
            final SettingsView view = current();
            if (view != null && view.isDirty()) {
                return view.resolveUnsaved("exit") ? ViewerMain.ExitChoice.EXIT : ViewerMain.ExitChoice.CANCEL;
            }
            return plain.ask(frame);
        };
    }
}
