package net.ralsania.dataviewer.ui.actions;

import org.jspecify.annotations.Nullable;

/**
 * The applicability rule of one action: answers {@code null} when the action is applicable in
 * the given {@link ActionFacts context}, otherwise the reason it is not.
 */
@FunctionalInterface
public interface Applicability {

    /**
     * The reason the action is disabled in this context, or {@code null} when it is applicable.
     *
     * @param aFacts the state facts of the current context
     */
    @Nullable
    String reasonDisabled(ActionFacts aFacts);
}
