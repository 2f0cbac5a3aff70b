package net.ralsania.dataviewer.ui.actions;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Recomputes the enabled state of every action in one root pane's action map from
 * {@link Applicability} rules over an {@link ActionContext}.
 *
 * <p>State events funnel into {@link #requestUpdate()}, which coalesces bursts into
 * <strong>one</strong> deferred pass. The pass rebuilds the context, runs every action's rule,
 * and additionally honors the capability gate ({@link FeatureGate}) — feature-gated actions stay
 * disabled no matter what their rule says.
 *
 * <p>The enabler counts its evaluation passes, and a property listener on every action requests
 * a new pass when the action's supported flag changes.
 */
public final class ActionEnabler {

    private final ViewerRootPane pane;
    private boolean pending;
    private int evaluations;

    /**
     * Only the "ralsania.supported" property triggers a pass. The enabled changes this class makes
     * itself fire other properties, so they do not feed back into a new pass.
     */
    private final PropertyChangeListener supportedListener = e -> {
        if ("ralsania.supported".equals(e.getPropertyName())) {
            requestUpdate();
        }
    };

    public ActionEnabler(ViewerRootPane aPane) {
        pane = aPane;
        // Re-evaluate whenever an action's supported flag changes.
        final var map = aPane.getActionMap();
        // ActionMap.keys() returns null when nothing is bound locally, so the check avoids a
        // NullPointerException. Actions added to the map after construction get no listener.
        final var keys = map.keys();
        if (keys != null) {
            for (final var key : keys) {
                if (map.get(key) instanceof Action a) {
                    a.addPropertyChangeListener(supportedListener);
                }
            }
        }
    }

    /**
     * Requests a re-evaluation. Coalesces bursts into a single pass and always defers to the
     * event queue, so intermediate half-state of a fan-out is never read.
     */
    public void requestUpdate() {
        // Callers off the event thread are re-posted, so the pending flag is only ever read and
        // written on the EDT and needs no locking.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::requestUpdate);
            return;
        }
        // While a pass is queued, further requests are dropped; the queued pass builds its context
        // only when it runs, so it still sees the latest state.
        if (pending) {
            return;
        }
        pending = true;
        SwingUtilities.invokeLater(() -> {
            // Cleared before evaluating, so a request made during the pass queues a new one
            // instead of being lost.
            pending = false;
            updateNow(ActionContext.current(pane));
        });
    }

    /** Evaluates all actions immediately for the given target table. */
    public ActionContext updateNow(@Nullable TableView aTarget) {
        // An explicit target always counts as not library-focused, whatever actually has focus.
        return updateNow(ActionContext.of(pane, aTarget, false));
    }

    /** Evaluates all actions immediately over {@code aContext}. */
    public ActionContext updateNow(ActionContext aContext) {
        // Counted before evaluating, so a pass that throws from a rule still counts.
        evaluations++;
        final var map = pane.getActionMap();
        final var keys = map.keys();
        if (keys != null) {
            for (final var key : keys) {
                if (map.get(key) instanceof Action a) {
                    apply(a, aContext);
                }
            }
        }
        return aContext;
    }

    /**
     * Applies the applicability rule of {@code aAction}, if it has one. Rule exceptions are not
     * caught.
     */
    public static void apply(Action aAction, ActionContext aContext) {
        // Actions without an Applicability value keep their current enabled state untouched.
        if (!(aAction.getValue("ralsania.applicability") instanceof Applicability rule)) {
            return;
        }
        final var reason = Rules.evaluate(rule, aContext);
        final boolean supported = FeatureGate.isSupported(aAction);
        // The reason is stored even when the gate already disables the action, so a tooltip can
        // explain a rule failure; a null reason clears an older one.
        aAction.putValue("ralsania.disabledReason", reason);
        // The feature gate is the hard floor; the rule decides within it.
        aAction.setEnabled(supported && reason == null);
    }

    /** The number of evaluation passes run so far. */
    public int evaluationCount() {
        return evaluations;
    }

    /**
     * The enabler of the root pane dominating {@code aComponent}, else of the first root pane
     * if it is displayable.
     */
    public static Optional<ActionEnabler> forComponent(@Nullable Component aComponent) {
        var pane = aComponent != null ? ViewerRootPane.getFor(aComponent) : Optional.<ViewerRootPane>empty();
        if (pane.isEmpty()) {
            // Falls back to the first root pane only when it is displayable, so a disposed window
            // is not updated.
            pane = ViewerRootPane.getFirst().filter(Component::isDisplayable);
        }
        return pane.map(ViewerRootPane::getActionEnabler);
    }

    /**
     * Requests a re-evaluation of the pane found by {@link #forComponent}. Call it after direct
     * state toggles that relay no listener event. No-op without such a pane.
     */
    public static void touch(@Nullable Component aComponent) {
        forComponent(aComponent).ifPresent(ActionEnabler::requestUpdate);
    }

    /**
     * Hook for focus changes.
     *
     * @param aNewOwner the component that gained focus
     */
    public static void focusChanged(@Nullable Component aNewOwner) {
        touch(aNewOwner);
    }

}
