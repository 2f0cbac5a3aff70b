/*
 * Contract for plugins that supply AI tools, and optionally prompt text, for a given context.
 */
package net.ralsania.dataviewer.ai.spi;

import java.util.List;

import net.ralsania.ai.tool.Tool;
import net.ralsania.dataviewer.ai.ViewerAgentContext;

public interface AiToolContributor {

    String id();

    List<Tool<ViewerAgentContext>> tools(AiToolContext aContext);

    default String promptParagraph(AiToolContext aContext) {
        return "";
    }

}
