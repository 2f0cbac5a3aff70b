package net.ralsania.ai.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The tools of an agent by name, in registration order; a later tool replaces one of the same name.
 */
public class ToolRegistry<C> {

    private final Map<String, Tool<C>> tools = new LinkedHashMap<>();

    public synchronized void register(Tool<C> aTool) {
        // A tool with the same name replaces the old one, but LinkedHashMap keeps the first
        // registration's position.
        tools.put(aTool.getDefinition().name(), aTool);
    }

    public synchronized @Nullable Tool<C> get(String aName) {
        return tools.get(aName);
    }

    public synchronized List<Tool<C>> tools() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(tools.values());
    }
}
