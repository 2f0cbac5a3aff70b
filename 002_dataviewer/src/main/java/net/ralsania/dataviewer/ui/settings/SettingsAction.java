package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A custom button of a group's page.
 *
 * @param id stable action identifier
 * @param label button text
 * @param toolTip tooltip text
 * @param unavailableReason the reason the action is currently unavailable, or {@code null} when
 *        available
 * @param run the action
 */
public record SettingsAction(String id, String label, String toolTip,
        Supplier<@Nullable String> unavailableReason, Runnable run) {

    /** The conventional reason for an action that needs unsaved edits saved first. */
    public static final String SAVE_FIRST = "Save first";

    /** Requires all non-null. */
    public SettingsAction {
        // All five parts are required; an always-available action supplies a supplier that returns
        // null.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(toolTip, "toolTip");
        Objects.requireNonNull(unavailableReason, "unavailableReason");
        Objects.requireNonNull(run, "run");
    }
}
