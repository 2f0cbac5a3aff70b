/*
 * Keeps a process-wide registry of AI tool contributors keyed by id. Each read and write locks the
 * map itself, so any thread can register, unregister or list contributors.
 */
package net.ralsania.dataviewer.ai.spi;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class AiContributions {

    private static final Logger LOGGER = System.getLogger(AiContributions.class.getName());
    /**
     * LinkedHashMap keeps registration order, which contributors() preserves.
     */
    private static final Map<String, AiToolContributor> CONTRIBUTORS = new LinkedHashMap<>();

    private AiContributions() {
    }


    public static boolean register(AiToolContributor aContributor) {
        String id = aContributor.id();
        synchronized(CONTRIBUTORS) {
            // A duplicate id is rejected, so the first contributor stays registered; the success
            // log runs after the lock is released.
            if (CONTRIBUTORS.containsKey(id)) {
                LOGGER.log(Level.DEBUG, "The AI tool contributor {0} is already registered.", id);
                return false;
            }
            CONTRIBUTORS.put(id, aContributor);
        }
        LOGGER.log(Level.INFO, "AI tool contributor {0} registered.", id);
        return true;
    }

    public static @Nullable AiToolContributor unregister(String aId) {
        synchronized(CONTRIBUTORS) {
            return CONTRIBUTORS.remove(aId);
        }
    }

    public static List<AiToolContributor> contributors() {
        synchronized(CONTRIBUTORS) {
            // A snapshot copy, so later registrations leave an already returned list unchanged.
            return Collections.unmodifiableList(new ArrayList<>(CONTRIBUTORS.values()));
        }
    }

}
