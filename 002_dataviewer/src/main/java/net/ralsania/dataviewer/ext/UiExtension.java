package net.ralsania.dataviewer.ext;

import java.util.Set;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.splash.StartupProgress;

/**
 * A self-contained UI extension discovered at runtime. Before anything from the extension
 * is used, {@link #availability()} is checked.
 *
 * @see ViewRegistrar
 */
public interface UiExtension {

    /**
     * Stable identifier of this extension.
     */
    String id();

    /**
     * The key of this extension in the config.
     */
    String configKey();

    /**
     * Human-readable name.
     */
    String name();

    /**
     * The extension's version; defaults to the product version.
     */
    default String version() {
        return UiExtensions.productVersion();
    }

    /**
     * Position among the extensions; defaults to 100.
     */
    default int order() {
        // Equal orders leave the relative position of extensions undetermined by this value alone.
        return 100;
    }

    /**
     * The uri schemes served by this extension.
     */
    default Set<String> uriSchemes() {
        // Schemes are lower-cased when recorded, so case here does not matter.
        return Set.of();
    }

    /**
     * Whether this extension's functionality is actually available.
     */
    Availability availability();

    /**
     * Register the extension's contributions using the given context.
     */
    void install(ExtensionContext aContext);

    /**
     * The data-view kinds this extension adds. Empty when the extension provides no data views.
     */
    default Set<String> viewKinds() {
        return Set.of();
    }

    /**
     * Register data views for the extension's kinds into the given registrar. Default no-op.
     */
    default void registerViews(ViewRegistrar aViews) {
    }

    /**
     * Runs after the application came up. Default no-op.
     */
    default void onApplicationStarted(ViewerRootPane aPane, StartupProgress aProgress) {
    }

    /**
     * Config paths this extension adds. Empty by default.
     */
    default Set<String> configPaths() {
        // Paths listed here should be matched by what declareConfig declares.
        return Set.of();
    }

    /**
     * Declares this extension's config on the given config. Default no-op.
     */
    default void declareConfig(AppConfig aConfig) {
    }

    /**
     * Config paths that must not be locked. Empty by default.
     */
    default Set<String> notLockablePaths() {
        // Returned paths stay editable even when the config is otherwise locked.
        return Set.of();
    }
}
