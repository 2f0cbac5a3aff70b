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
 * Support bean for the registration of actions
 */
@Getter
@Setter
public class ActionSupport
{
    private @Nullable JComponent component;

    /**
     * Create instance without a component
     */
    public ActionSupport()
    {
        this(null);
    }

    /**
     * Create instance for the given component
     *
     * @param aComponent associated component
     */
    public ActionSupport(@Nullable JComponent aComponent)
    {
        component = aComponent;
    }

    /**
     * Register the actions in the component. A null- or empty action array show
     * up as an no-op. Action keys are registered in the specified condition.
     *
     * @param aComponent owner
     * @param aCondition condition to associate the action keys with
     * @param aActions actions to register
     */
    public static void register(
        @NonNull JComponent aComponent,
        int aCondition,
        Action... aActions)
    {
        if (CDT.isEmptyOrNull(aActions)) {
            return;
        }
        final InputMap im = aComponent.getInputMap(aCondition);
        final ActionMap am = aComponent.getActionMap();
        for (Action a : aActions) {
            // Without an action command the action itself is the key that links the input map to
            // the action map.
            Object cmd = a.getValue(Action.ACTION_COMMAND_KEY);
            if (cmd == null) {
                cmd = a;
            }
            final KeyStroke ks =
                (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            // Actions without an accelerator are still put in the action map, so they can be
            // looked up by key but have no keystroke.
            if (ks != null) {
                im.put(ks, cmd);
            }
            am.put(cmd, a);
        }
    }

    private JComponent requireComponent()
    {
        return Objects.requireNonNull(
            component,
            "component must be set before registering actions");
    }

    /**
     * Register the actions in the component. Action keys are registered in the
     * specified condition.
     *
     * @param aCondition condition to associate the action keys with
     * @param aActions actions to register
     */
    public void register(int aCondition, Action... aActions)
    {
        register(requireComponent(), aCondition, aActions);
    }

    /**
     * Register the actions in the component. Action keys are registered in the
     * input map for {@code WHEN_FOCUSED}.
     *
     * @param aActions actions to register
     */
    public void register(Action... aActions)
    {
        register(requireComponent(), JComponent.WHEN_FOCUSED, aActions);
    }

    /**
     * Register the actions in the component. Action keys are registered in the
     * input map for {@code WHEN_IN_FOCUSED_WINDOW}.
     *
     * @param aActions actions to register
     */
    public void registerInWindow(Action... aActions)
    {
        register(requireComponent(), JComponent.WHEN_IN_FOCUSED_WINDOW,
            aActions);
    }

    /**
     * Register the actions in the component. Action keys are registered in the
     * input map for {@code WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}.
     *
     * @param aActions actions to register
     */
    public void registerAncestor(Action... aActions)
    {
        register(requireComponent(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
            aActions);
    }
}
