package net.ralsania.dataviewer.ai.settings;

import java.util.List;

import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsGroup;
import net.ralsania.dataviewer.ui.settings.SettingsGroupContribution;

/**
 * Supplier of the AI settings pages: the assistant connection, the data-access capabilities
 * ({@value #DATA_ACCESS_ID}), the voice input ({@value #VOICE_ID}), and the session behaviour
 * ({@value #BEHAVIOUR_ID}). All four group under {@value #AI_ID} and share one {@link AiRuntime}.
 */
public final class AiSettingsGroups implements SettingsGroupContribution {

    /** Group id of the AI settings root. */
    public static final String AI_ID = "ai";

    /** Group id of the voice settings. */
    public static final String VOICE_ID = "ai.voice";

    /** Group id of the session behaviour settings. */
    public static final String BEHAVIOUR_ID = "ai.behaviour";

    /** Group id of the data-access settings. */
    public static final String DATA_ACCESS_ID = "ai.permissions";

    /** The live assistant the groups observe and re-initialize through. */
    private final AiRuntime runtime;

    /**
     * Private so callers go through over(), which names the runtime the groups share.
     */
    private AiSettingsGroups(AiRuntime aRuntime) {
        runtime = aRuntime;
    }

    /**
     * The groups over the given {@link AiRuntime}.
     *
     * @return the supplier
     */
    public static AiSettingsGroups over(AiRuntime aRuntime) {
        return new AiSettingsGroups(aRuntime);
    }

    /** Four groups: assistant, data access, voice, behaviour. */
    @Override
    public List<SettingsGroup> groups(SettingsContext aContext) {
        // The list order is the order the groups are supplied. All four get the same runtime, so
        // they observe one assistant.
        return List.of(
                new AiAssistantGroup(runtime),
                new AiDataAccessGroup(runtime),
                new AiVoiceGroup(runtime),
                new AiBehaviourGroup(runtime));
    }

}
