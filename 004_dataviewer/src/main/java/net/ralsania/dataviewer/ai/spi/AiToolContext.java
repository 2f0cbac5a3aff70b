/*
 * Bundles the optional viewer pane and agent context with the policy handed to contributors;
 * none() supplies neither.
 */
package net.ralsania.dataviewer.ai.spi;

import net.ralsania.dataviewer.ai.AiPolicy;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

public record AiToolContext(@Nullable ViewerRootPane pane, @Nullable ViewerAgentContext agentContext,
        AiPolicy policy) {

    public static AiToolContext none(AiPolicy aPolicy) {
        return new AiToolContext(null, null, aPolicy);
    }

    public @Nullable IConnection connection() {
        // The connection comes from a static getter, not from this pane instance.
        return pane == null ? null : ViewerRootPane.getConnection();
    }

}
