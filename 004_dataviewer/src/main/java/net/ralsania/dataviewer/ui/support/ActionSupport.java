/*
 * Binds Swing actions to a component's key handling: each action is put into the component's
 * action map under a key, and its accelerator keystroke, if it has one, is mapped to that same key
 * in the input map for the chosen focus condition. Instances hold an optional target component and
 * offer shortcuts for the three focus conditions, while the static method does the work for any
 * component.
 */
package net.ralsania.dataviewer.ui.support;

import java.util.Objects;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

/**
 * Compatible to ({@link #register(Action...) } methods and {@link Action#putValue(String, Object)}).
 *
 */

@Getter @Setter
public class ActionSupport {


    public static void register(@NonNull final JComponent aComponent, final int aCondition, final Action... aActions) {
        // Returns before either map is touched when the action list is empty or null.
        if (CDT.isEmptyOrNull(aActions)) return;
        final InputMap im = aComponent.getInputMap(aCondition);
        if (im == null) throw new IllegalArgumentException("Invalid value %d for condition!".formatted(aCondition));
        final ActionMap am = aComponent.getActionMap();

        for ( Action a : aActions ) {
            Object cmd = a.getValue(Action.ACTION_COMMAND_KEY);
            // Without an action command the action object itself becomes the map key, so actions
            // that share a command string replace one another in the action map.
            if (cmd == null) cmd = a;
            final KeyStroke ks = (KeyStroke)a.getValue(Action.ACCELERATOR_KEY);
            // An action with no accelerator is bound only in the action map and gets no keystroke.
            if (ks != null) im.put(ks, cmd);
            am.put(cmd, a);
        }
    }


    private @Nullable JComponent component;

    public ActionSupport() { this(null); }
    public ActionSupport(final @Nullable JComponent aComponent) { component = aComponent; }

    private JComponent requireComponent() {
        // Every instance register method fails with a NullPointerException when no component was
        // passed to the constructor or set through the generated setter.
        return Objects.requireNonNull(component, "component must be set before registering actions");
    }

    public void register(int aCondition, Action... aActions) {
        register(requireComponent(), aCondition, aActions);
    }

    public void register(Action... aActions) {
        register(requireComponent(), JComponent.WHEN_FOCUSED, aActions);
    }

    public void registerInWindow(Action... aActions) {
        register(requireComponent(), JComponent.WHEN_IN_FOCUSED_WINDOW, aActions);
    }

    public void registerAncestor(Action... aActions) {
        register(requireComponent(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, aActions);
    }

}
