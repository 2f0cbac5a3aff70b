package net.ralsania.dataviewer.ui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;

import net.ralsania.config.AwtModule;
import net.ralsania.config.BooleanConfigElement;
import net.ralsania.config.ConfigController;
import net.ralsania.config.ConfigElement;
import net.ralsania.config.IntConfigElement;
import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistory;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistoryEntry;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.beans.RegexHistory;
import net.ralsania.dataviewer.ui.region.persist.ScreenKey;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedFontSize;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedLayouts;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Application-wide user preferences backed by {@link ConfigController}.
 *
 * <p>Fields are {@link ConfigElement} instances registered under their persist keys.
 * Object-valued keys ({@code window.bounds}) are serialized via the registered
 * {@link AwtModule}.
 *
 * <p>Singleton accessed via {@link #get()}.  Call {@link #initialize()} once at startup.
 */
public class AppConfig {

    /**
     * Failures from load and save are logged here rather than thrown, so a missing or unreadable
     * config file never stops startup.
     */
    private static final System.Logger LOGGER = System.getLogger(AppConfig.class.getName());

    /**
     * Set by either initialize overload; get() creates it on first use with the home-directory
     * file when nothing has set it yet. Plain static with no synchronization, so first access is
     * meant to happen from one thread.
     */
    private static @Nullable AppConfig instance;

    /**
     * Owns every element below; all of them are registered in the constructor, before load() runs,
     * so loaded values land in registered keys.
     */
    private final ConfigController controller;

    // ---- Elements ----
    public final ConfigElement<Rectangle> frameBounds;
    /**
     * Holds a java.awt.Frame extended-state int; defaults to Frame.NORMAL.
     */
    public final IntConfigElement frameState;
    /// Per-(window, screen) window layouts -- bounds + extended state, keyed by
    /// {@code windowKey|screenKey} so the right position is restored when the window is
    /// reopened on the same display arrangement.
    public final ConfigElement<ScreenKeyedLayouts> windowLayouts;
    /// Default visibility of the per-viewer SQL query editor pane when a file is opened.
    public final BooleanConfigElement sqlPaneVisibleDefault;
    /// Divider location (pixels) for the SQL query editor pane inside newly-opened viewers.
    public final IntConfigElement sqlPaneDividerLocation;
    /**
     * Stored as a free string; defaults to "AUTO", and any validation is left to the reader of the
     * value.
     */
    public final StringConfigElement lafMode;
    public final StringConfigElement lafVariant;
    /// Last-used font size keyed by screen geometry.
    public final ConfigElement<ScreenKeyedFontSize> fontSizeByScreen;
    /**
     * Returned by getFontSize when the current default screen has no stored size.
     */
    public static final int DEFAULT_FONT_SIZE = 13;
    /**
     * Holds a TableView.ValueDisplayMode name; getValueDisplayMode falls back to BOTH when the
     * stored text is not a valid constant.
     */
    public final StringConfigElement valueDisplayMode;
    /**
     * Holds a TableView.HeaderDisplayMode name; unreadable values read back as NAME_AND_LABEL.
     */
    public final StringConfigElement headerDisplayMode;
    /**
     * Holds a TableView.RowNumberDisplayMode name; unreadable values read back as REAL.
     */
    public final StringConfigElement rowNumberDisplayMode;
    public final BooleanConfigElement separateByGroups;
    public final BooleanConfigElement displayFindings;
    /**
     * When {@code true} (default), an empty collection / list value renders with two consecutive
     * periods breaking the sequence ({@code AwOrCh: . .}). When {@code false}, the display
     * collapses to a single dot.
     */
    public final BooleanConfigElement displayDoublePeriods;
    /**
     * Holds a UiViewContainer.TabLayout name; unreadable values read back as WRAPPING.
     */
    public final StringConfigElement tabLayout;
    /**
     * Holds a UiViewContainer.TabPlacement name; unreadable values read back as TOP.
     */
    public final StringConfigElement tabPlacement;
    public final BooleanConfigElement showToolTips;
    /// Maximum number of rows examined when measuring column widths on tab open / font-size change.
    public final IntConfigElement columnSizeRowCount;
    /// Minimum column width in pixels (header + value data, plus padding).
    public final IntConfigElement columnSizeMinWidth;
    /// Maximum column width in pixels -- wider columns rely on horizontal scrolling to reveal overflow.
    public final IntConfigElement columnSizeMaxWidth;
    /// Records per page in page-based table views (used by SasTableMultiPageView).
    public final IntConfigElement pageSize;
    /// Maximum number of decoded pages retained in the in-memory LRU cache (used by SasTableMultiPageView).
    public final IntConfigElement maxCachedPages;
    /// Maximum consecutive paging errors before the viewer surfaces an error dialog
    /// (used by SasTableMultiPageViewer). Each failure shows a TransientTip
    /// ({@link net.ralsania.dataviewer.ui.TransientTipLayer}) up to this threshold.
    public final IntConfigElement maxConsecutiveErrors;
    /// Maximum number of characters shown in the show-last-opened menu, truncated from the
    /// right with `(...)` when the path exceeds this length.
    public final IntConfigElement recentFilesMaxNameLength;
    /**
     * No default, so callers must handle an absent value.
     */
    public final StringConfigElement openFileDirectory;
    /// Version-stamp of the EULA the user has accepted (0 = never shown / not accepted).
    /// Updated to {@link EulaDialog#CURRENT_VERSION} when the user clicks Accept.
    public final IntConfigElement eulaAccepted;
    /// User-supplied directory containing {@code license.dat} + {@code license.sig}.
    /// Blank = use the default location (sibling of the binary / repo root).
    public final StringConfigElement licensePathOverride;
    /**
     * The object-valued history elements below have no defaults; their getters substitute an empty
     * built instance.
     */
    public final ConfigElement<RecentFiles> recentFiles;
    public final ConfigElement<PathHistory> pathHistory;
    public final ConfigElement<MemorizedFilters> memorizedFilters;
    public final ConfigElement<RegexHistory> regexHistory;
    /**
     * Written only by recordCoreCheckValues, and holds at most CORE_CHECK_HISTORY_PERSISTED_MAX
     * entries.
     */
    public final ConfigElement<CoreCheckHistory> coreCheckHistory;
    /** Last-used conversion mode name ({@link net.ralsania.dataviewer.convert.ConversionMode}). */
    public final StringConfigElement convertLastMode;
    /** Last-used library format identifier ({@link net.ralsania.dataviewer.convert.LibraryConverter.LibraryTargetFormat#identifier}). */
    public final StringConfigElement convertLibraryFormatId;
    /** Last-used library-conversion output mode ({@code FOLDER} or {@code ZIP}). */
    public final StringConfigElement convertLibraryOutput;
    /** Last-used expansion factor for the .Include positional-variant transform. */
    public final IntConfigElement convertExpandFactor;
    /** Last-used variable name written to {@code Precursor.<idVar>} by the expansion stub. */
    public final StringConfigElement convertExpandIdVar;
    /**
     * Whether the expansion archive bundles a reusable {@code .Define} +
     * {@code .Precursor} alongside the per-stratum {@code .Include}s. When on, the include
     * body's EXECUTE is a single {@code RUN <define>} (subroutine — holds the regex and
     * dummies); when off, the two code blocks are inlined into one {@code .Include} and no
     * {@code .Define} sidecar exists.
     */
    public final BooleanConfigElement convertCreateDefine;
    /** Claude model ID used for AI assistance (e.g. {@code claude-haiku-4-5-20251001}). */
    public final StringConfigElement aiModel;
    /** Maximum tool calls the AI assistant can issue in a single session turn. */
    public final IntConfigElement aiMaxToolCalls;
    /**
     * Number of rows the AI assistant fetches when executing a SAS data source. Configurable
     * via {@code ai.windowSize}.
     */
    public final IntConfigElement aiWindowSize;
    /**
     * Maximum output tokens the AI assistant may generate per turn. Configurable via
     * {@code ai.maxTokens}.
     */
    public final IntConfigElement aiMaxTokens;
    /** Default export format used by the AI assistant. */
    public final StringConfigElement aiExportDefaultFormat;
    /** Selected AI provider: {@code ANTHROPIC}, {@code OPENAI}, or {@code NONE}. */
    public final StringConfigElement aiProvider;
    /** Anthropic API key. Falls back to system property {@code anthropic.api.key} / env {@code ANTHROPIC_API_KEY}. */
    public final StringConfigElement aiAnthropicApiKey;
    /** OpenAI API key. Falls back to system property {@code openai.api.key} / env {@code OPENAI_API_KEY}. */
    public final StringConfigElement aiOpenAiApiKey;
    /** Optional Anthropic-compatible base URL override (Bedrock-style routing, proxies). */
    public final StringConfigElement aiAnthropicBaseUrl;
    /** Optional OpenAI-compatible base URL override (Azure, OpenRouter, Ollama, etc.). */
    public final StringConfigElement aiOpenAiBaseUrl;
    /** OpenAI model name ({@code gpt-4o-mini} default). */
    public final StringConfigElement aiOpenAiModel;
    /** OpenAI API key for Whisper STT. Separate from the AI chat key. Falls back to system
     *  property {@code whisper.api.key} / env {@code WHISPER_API_KEY}. */
    public final StringConfigElement whisperApiKey;
    /** Optional Whisper-compatible base URL override (OpenAI, Azure, etc.). */
    public final StringConfigElement whisperBaseUrl;
    /** Whisper model name (e.g. {@code whisper-1}, {@code gpt-4o-transcribe}). */
    public final StringConfigElement whisperModel;
    /** Optional ISO-639-1 language hint sent to Whisper (e.g. {@code en}); blank for auto-detect. */
    public final StringConfigElement whisperLanguage;
    /** When on, the silence trimmer is allowed to truncate trailing silence after a recording.
     *  Default off. */
    public final BooleanConfigElement whisperTrimSilence;
    /** Volume threshold in dBFS used by the silence trimmer's endpoint detector. Only relevant
     *  when {@link #whisperTrimSilence} is on; default -40 dBFS. */
    public final IntConfigElement whisperVoiceThresholdDbfs;
    /** Preferred microphone mixer name substring; blank for OS default. */
    public final StringConfigElement whisperMicrophone;
    /** When on, push-to-talk auto-sends the transcribed prompt to the chat (no review). */
    public final BooleanConfigElement aiVoiceAutoSend;
    /**
     * When {@code true}, every AI tool-use block, tool result, and tool error is echoed to the
     * chat scrollback as a grey monospace block ({@code ◆ tool <name> <json>} on the way out,
     * {@code ← <result>} on the way back). Default {@code false} — the chat is for natural-language
     * answers. Useful as a developer aid when diagnosing tool calls; not for end-users.
     */
    public final BooleanConfigElement aiToolVerbose;
    /** Reporter name auto-prefilled in feedback dialogs. */
    public final StringConfigElement feedbackName;
    /** Reporter email auto-prefilled in feedback dialogs. */
    public final StringConfigElement feedbackEmail;

    /**
     * Caps only what is written to disk; the session map is unbounded. With 15 libraries checked
     * in a session, all 15 stay warm but only the newest 10 survive a restart.
     */
    public static final int CORE_CHECK_HISTORY_PERSISTED_MAX = 10;

    /// Session warm cache of recent coreCheck value tuples, keyed by library URI, newest first.
    /// Hydrated from the persisted slice on first access; only the newest
    /// {@link #CORE_CHECK_HISTORY_PERSISTED_MAX} entries are written back to config.
    private @Nullable LinkedHashMap<String, CoreCheckHistoryEntry> coreCheckSessionHistory;

    /**
     * Each key string below is the persisted name; renaming one orphans the stored value and the
     * element reverts to its default.
     */
    public AppConfig(Path aConfigFile) {
        // The AwtModule must be added before the elements are created so Rectangle-typed keys such
        // as window.bounds can be (de)serialized.
        controller = new ConfigController(aConfigFile)
                .addModule(new AwtModule());

        frameBounds         = controller.element("window.bounds", Rectangle.class);
        frameState          = controller.intElement("window.state")
                .withDefault(Frame.NORMAL);
        windowLayouts       = controller.element("window.layouts", ScreenKeyedLayouts.class);
        sqlPaneVisibleDefault = controller.booleanElement("sql.paneVisibleDefault")
                .withDefault(false);
        sqlPaneDividerLocation = controller.intElement("sql.paneDividerLocation")
                .withDefault(200);
        lafMode             = controller.stringElement("appearance.lafMode")
                .withDefault("AUTO");
        lafVariant          = controller.stringElement("appearance.lafVariant")
                .withDefault("MAC");
        fontSizeByScreen     = controller.element("appearance.fontSize", ScreenKeyedFontSize.class);
        valueDisplayMode    = controller.stringElement("display.valueMode")
                .withDefault(TableView.ValueDisplayMode.BOTH.name());
        headerDisplayMode   = controller.stringElement("display.headerMode")
                .withDefault(TableView.HeaderDisplayMode.NAME_AND_LABEL.name());
        rowNumberDisplayMode = controller.stringElement("display.rowNumberMode")
                .withDefault(TableView.RowNumberDisplayMode.REAL.name());
        separateByGroups    = controller.booleanElement("display.separateByGroups")
                .withDefault(false);
        displayFindings     = controller.booleanElement("display.displayFindings")
                .withDefault(true);
        displayDoublePeriods = controller.booleanElement("display.doublePeriods")
                .withDefault(true);
        tabLayout            = controller.stringElement("window.tabLayout")
                .withDefault(UiViewContainer.TabLayout.WRAPPING.name());
        tabPlacement         = controller.stringElement("window.tabPlacement")
                .withDefault(UiViewContainer.TabPlacement.TOP.name());
        showToolTips         = controller.booleanElement("display.showToolTips")
                .withDefault(true);
        columnSizeRowCount   = controller.intElement("table.columnSizeRowCount")
                .withDefault(200);
        columnSizeMinWidth   = controller.intElement("table.columnSizeMinWidth")
                .withDefault(70);
        columnSizeMaxWidth   = controller.intElement("table.columnSizeMaxWidth")
                .withDefault(250);
        pageSize             = controller.intElement("table.pageSize")
                .withDefault(512);
        maxCachedPages       = controller.intElement("table.maxCachedPages")
                .withDefault(64);
        maxConsecutiveErrors = controller.intElement("table.maxConsecutiveErrors")
                .withDefault(5);
        recentFilesMaxNameLength = controller.intElement("general.recentFilesMaxNameLength")
                .withDefault(80);
        // No default: an unset directory is left for the file chooser to decide.
        openFileDirectory   = controller.stringElement("general.openFileDirectory");
        eulaAccepted        = controller.intElement("general.eulaAccepted")
                .withDefault(0);
        // Blank or unset means the default license location is used.
        licensePathOverride = controller.stringElement("license.pathOverride");

        recentFiles         = controller.element("general.recentFiles", RecentFiles.class);
        pathHistory         = controller.element("general.pathHistory", PathHistory.class);
        memorizedFilters    = controller.element("general.memorizedFilters", MemorizedFilters.class);
        regexHistory        = controller.element("filter.regexHistory", RegexHistory.class);
        coreCheckHistory    = controller.element("coreCheck.history", CoreCheckHistory.class);

        // Library-conversion persisted preferences
        convertLastMode           = controller.stringElement("convert.lastMode")
                .withDefault("DATA_TABLE");
        // No default; an unset value means no last-used library format.
        convertLibraryFormatId    = controller.stringElement("convert.libraryFormatId");
        convertLibraryOutput      = controller.stringElement("convert.libraryOutput")
                .withDefault("FOLDER");
        convertExpandFactor       = controller.intElement("convert.expand.factor")
                .withDefault(2);
        convertExpandIdVar        = controller.stringElement("convert.expand.idVar")
                .withDefault("USUBJID");
        convertCreateDefine       = controller.booleanElement("convert.createDefine")
                .withDefault(true);

        // AI assistant persisted preferences.
        aiModel                   = controller.stringElement("ai.model")
                .withDefault("claude-haiku-4-5-20251001");
        // Hard ceiling on tool dispatch count per agent run.
        aiMaxToolCalls            = controller.intElement("ai.maxToolCalls")
                .withDefault(25);
        aiWindowSize              = controller.intElement("ai.windowSize")
                .withDefault(40);
        // Default 8192 — enough for a single-paragraph "what is a good PK?" response with
        // multiple supporting caveats, prevents the silent mid-sentence truncation that
        // happens when the model's natural answer length pushes against an undersized ceiling.
        // Cheap on short replies (we only pay for tokens we actually emit); the cap is a
        // ceiling, not a floor.
        aiMaxTokens               = controller.intElement("ai.maxTokens")
                .withDefault(8192);
        // No default; an unset value means no export format has been chosen.
        aiExportDefaultFormat     = controller.stringElement("ai.exportDefaultFormat");
        // No fixed default.
        aiProvider                = controller.stringElement("ai.provider");
        // Conventional system-property + env-var names so anyone familiar with the SDKs
        // gets the right slot.
        aiAnthropicApiKey         = controller.stringElement("ai.anthropic.apiKey")
                .withSystemProperty("anthropic.api.key")
                .withEnvVar("ANTHROPIC_API_KEY");
        // Like the Anthropic key, resolved from config, then the system property, then the
        // environment variable, per the element chain.
        aiOpenAiApiKey            = controller.stringElement("ai.openai.apiKey")
                .withSystemProperty("openai.api.key")
                .withEnvVar("OPENAI_API_KEY");
        // Base URL overrides default to unset, meaning the provider's standard endpoint.
        aiAnthropicBaseUrl        = controller.stringElement("ai.anthropic.baseUrl");
        aiOpenAiBaseUrl           = controller.stringElement("ai.openai.baseUrl");
        aiOpenAiModel             = controller.stringElement("ai.openai.model")
                .withDefault("gpt-4o-mini");
        // Whisper STT credentials. Separate slot from ai.openai.apiKey so voice can be billed
        // against a different account than chat, if needed.
        whisperApiKey             = controller.stringElement("ai.whisper.apiKey")
                .withSystemProperty("whisper.api.key")
                .withEnvVar("WHISPER_API_KEY");
        whisperBaseUrl            = controller.stringElement("ai.whisper.baseUrl");
        whisperModel              = controller.stringElement("ai.whisper.model")
                .withDefault("whisper-1");
        // Unset means language auto-detection.
        whisperLanguage           = controller.stringElement("ai.whisper.language");
        // Trim-silence is OFF by default: Whisper transcribes trailing silence fine, and
        // trimming invites false positives on quiet endings ("Thank you.", "Yeah.") that the
        // user did NOT intend to cut off. Power users can flip this on if their room is
        // loud and Whisper hallucinates on the noise tail.
        whisperTrimSilence        = controller.booleanElement("ai.whisper.trimSilence")
                .withDefault(false);
        // Negative because dBFS is measured down from full scale; 0 is the loudest level.
        whisperVoiceThresholdDbfs = controller.intElement("ai.whisper.voiceThresholdDbfs")
                .withDefault(-40);
        // Unset selects the OS default microphone.
        whisperMicrophone         = controller.stringElement("ai.whisper.microphone");
        // Auto-send is OFF by default for voice: the user reviews the transcription before it
        // hits the chat.
        aiVoiceAutoSend           = controller.booleanElement("ai.voice.autoSend")
                .withDefault(false);
        // Verbose tool-call echoing is OFF by default — see the field doc.
        aiToolVerbose             = controller.booleanElement("ai.tool.verbose")
                .withDefault(false);
        // The empty default lets feedback dialogs prefill without a null check.
        feedbackName              = controller.stringElement("feedback.name")
                .withDefault("");
        feedbackEmail             = controller.stringElement("feedback.email")
                .withDefault("");
    }

    /**
     * Errors are swallowed after logging, leaving every element at its default or override value.
     */
    public void load() {
        try {
            controller.load();
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.ERROR, "Failed to load config: " + ex.getMessage(), ex);
        }
    }

    /**
     * Failures are only logged; use trySave when the user must be told.
     */
    public void save() {
        try {
            controller.save();
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.ERROR, "Failed to save config: " + ex.getMessage(), ex);
        }
    }

    /// Like {@link #save()} but also returns {@code false} on I/O failure
    /// so callers can surface the failure to the user.
    public boolean trySave() {
        // Same write as save(), but the boolean lets the caller react.
        try {
            controller.save();
            return true;
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.ERROR, "Failed to save config: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Exposes the raw controller for registering or reading keys not declared here.
     */
    public ConfigController getController() {
        return controller;
    }

    // ---- Memorized filters (persisted across sessions) ---------------------

    public MemorizedFilters getMemorizedFilters() {
        // Never returns null: an absent value yields an empty built instance, which is not stored
        // back.
        return memorizedFilters.get().orElse(MemorizedFilters.builder().build());
    }

    /**
     * Persists immediately, so each call writes the whole config file.
     */
    public void setMemorizedFilters(MemorizedFilters aFilters) {
        memorizedFilters.set(aFilters);
        save();
    }

    // ---- Regex history (persisted across sessions) -------------------------

    public RegexHistory getRegexHistory() {
        // Empty builder result when nothing is stored; not written back.
        return regexHistory.get().orElse(RegexHistory.builder().build());
    }

    /**
     * Saves the full config file on every call.
     */
    public void setRegexHistory(RegexHistory aHistory) {
        regexHistory.set(aHistory);
        save();
    }

    // ---- Core-check history (session warm cache + persisted slice) --------
    //
    // The session keeps every recorded entry keyed by library URI so a re-check warms
    // instantly in the same session. Only the top {@link #CORE_CHECK_HISTORY_PERSISTED_MAX}
    // entries (newest-first) are written to disk and survive a restart.
    // Lazy-loads on first access; all reads are from memory after that.

    private SequencedMap<String, CoreCheckHistoryEntry> ensureCoreCheckSession() {
        // Built lazily so the persisted history is read only after load() has run.
        if (coreCheckSessionHistory == null) {
            coreCheckSessionHistory = new LinkedHashMap<>();
            // Hydrate from disk in persisted order (newest first).
            var persisted = coreCheckHistory.get().orElse(null);
            // Null lists, null entries and blank URIs are skipped; a later duplicate URI
            // overwrites the value but keeps its first position.
            if (persisted != null && persisted.getEntries() != null) {
                for (var e : persisted.getEntries()) {
                    if (e != null && !e.getLibraryUri().isBlank()) {
                        coreCheckSessionHistory.put(e.getLibraryUri(), e);
                    }
                }
            }
        }
        // Returns the live map; callers must replace the field rather than keep this reference
        // across a record call.
        return coreCheckSessionHistory;
    }

    /**
     * Returns the cached coreCheck field values for {@code aLibraryUri}. Empty map when the URI
     * has no history.
     */
    public Map<String, String> getCoreCheckValues(@Nullable String aLibraryUri) {
        // Null or blank URIs never reach the cache and always give an empty map.
        if (aLibraryUri == null || aLibraryUri.isBlank()) return Map.of();
        var entry = ensureCoreCheckSession().get(aLibraryUri);
        // Returns the stored entry's map as held; a missing URI gives an immutable empty map.
        return entry != null ? entry.getValues() : Map.of();
    }

    /**
     * Records the coreCheck field values for {@code aLibraryUri}. Session captures every entry
     * (warm cache); the persisted slice keeps only the most-recent
     * {@link #CORE_CHECK_HISTORY_PERSISTED_MAX} across restarts.
     */
    public void recordCoreCheckValues(@Nullable String aLibraryUri, Map<String, String> aValues) {
        // Null or blank URIs are ignored silently, so they are neither cached nor saved.
        if (aLibraryUri == null || aLibraryUri.isBlank()) return;

        // Copies the caller's map so later changes to it don't reach the history. Map.copyOf
        // throws on null keys or values.
        var values = aValues != null ? Map.copyOf(aValues) : Map.<String, String>of();
        var entry = CoreCheckHistoryEntry.builder()
                .libraryUri(aLibraryUri)
                .lastUsedEpochMs(System.currentTimeMillis())
                .values(values)
                .build();

        // Session: LRU — most-recent insertion at the head, dedup by URI.
        SequencedMap<String, CoreCheckHistoryEntry> session = ensureCoreCheckSession();
        // Removing first dedups the URI so it appears once, at the head.
        session.remove(aLibraryUri);
        // LinkedHashMap has no put-at-front, so a new map is built with the new entry first and
        // the old order after it. Example: [B, A] then record A gives [A, B].
        var reordered = new LinkedHashMap<String, CoreCheckHistoryEntry>();
        reordered.put(aLibraryUri, entry);
        reordered.putAll(session);
        coreCheckSessionHistory = reordered;

        // Persisted: top-N slice (newest-first) of the same ordering.
        List<CoreCheckHistoryEntry> persistedSlice = new ArrayList<>();
        // Takes the first N of the newest-first order; with N = 10 and 3 entries, all 3 are kept.
        for (var e : reordered.values()) {
            persistedSlice.add(e);
            if (persistedSlice.size() >= CORE_CHECK_HISTORY_PERSISTED_MAX) break;
        }
        var persisted = CoreCheckHistory.builder()
                .setEntries(persistedSlice)
                .build();
        coreCheckHistory.set(persisted);
        // Each record rewrites the config file.
        save();
    }

    // ---- Convenience accessors -----------------------------------------------

    /** Returns the font size saved for the default screen, or {@link #DEFAULT_FONT_SIZE} when none has been saved. */
    public int getFontSize() {
        // The size is per screen key, so a different default display gets its own size or
        // DEFAULT_FONT_SIZE.
        var key = ScreenKey.forDefaultScreen();
        var val = fontSizeByScreen.get().orElse(null);
        Integer stored = val != null ? val.forScreen(key) : null;
        return stored != null ? stored : DEFAULT_FONT_SIZE;
    }

    /**
     * Unlike the history setters, this does not save; the value persists on the next save().
     */
    public void setFontSize(int aSize) {
        var key = ScreenKey.forDefaultScreen();
        var existing = fontSizeByScreen.get().orElse(null);
        // Copies the existing map so other screens' sizes are kept and the stored instance is not
        // mutated.
        Map<String, Integer> map = existing != null && existing.getByScreen() != null
                ? new LinkedHashMap<>(existing.getByScreen())
                : new LinkedHashMap<>();
        map.put(key, aSize);
        fontSizeByScreen.set(ScreenKeyedFontSize.builder().byScreen(map).build());
    }

    /**
     * valueOf throws IllegalArgumentException on unknown names, which is mapped to the default. A
     * null stored value would throw NullPointerException instead, which is not caught.
     */
    public TableView.ValueDisplayMode getValueDisplayMode() {
        try {
            return TableView.ValueDisplayMode.valueOf(valueDisplayMode.value());
        } catch (IllegalArgumentException e) {
            return TableView.ValueDisplayMode.BOTH;
        }
    }

    /**
     * Stores the enum name so the getter's valueOf round-trips; does not save.
     */
    public void setValueDisplayMode(TableView.ValueDisplayMode aMode) {
        valueDisplayMode.set(aMode.name());
    }

    public TableView.HeaderDisplayMode getHeaderDisplayMode() {
        try {
            return TableView.HeaderDisplayMode.valueOf(headerDisplayMode.value());
        } catch (IllegalArgumentException e) {
            return TableView.HeaderDisplayMode.NAME_AND_LABEL;
        }
    }

    public void setHeaderDisplayMode(TableView.HeaderDisplayMode aMode) {
        headerDisplayMode.set(aMode.name());
    }

    public TableView.RowNumberDisplayMode getRowNumberDisplayMode() {
        try {
            return TableView.RowNumberDisplayMode.valueOf(rowNumberDisplayMode.value());
        } catch (IllegalArgumentException e) {
            return TableView.RowNumberDisplayMode.REAL;
        }
    }

    public void setRowNumberDisplayMode(TableView.RowNumberDisplayMode aMode) {
        rowNumberDisplayMode.set(aMode.name());
    }

    public UiViewContainer.TabLayout getTabLayout() {
        try {
            return UiViewContainer.TabLayout.valueOf(tabLayout.value());
        } catch (IllegalArgumentException e) {
            return UiViewContainer.TabLayout.WRAPPING;
        }
    }

    public void setTabLayout(UiViewContainer.TabLayout aLayout) {
        tabLayout.set(aLayout.name());
    }

    public UiViewContainer.TabPlacement getTabPlacement() {
        try {
            return UiViewContainer.TabPlacement.valueOf(tabPlacement.value());
        } catch (IllegalArgumentException e) {
            return UiViewContainer.TabPlacement.TOP;
        }
    }

    public void setTabPlacement(UiViewContainer.TabPlacement aPlacement) {
        tabPlacement.set(aPlacement.name());
    }

    // ---- Singleton management ----------------------------------------------

    public static void initialize() {
        // Falls back to the working directory when user.home is unset.
        var homeDir = System.getProperty("user.home");
        if (homeDir == null) {
            homeDir = ".";
        }
        // Resolves to <home>/.ralsaniaDataBrowser/config.json.
        var configFile = Path.of(homeDir, ".ralsaniaDataBrowser", "config.json");
        instance = new AppConfig(configFile);
        instance.load();
    }

    /**
     * Replaces any existing instance; elements held from the previous one keep pointing at the old
     * controller.
     */
    public static void initialize(Path aConfigFile) {
        instance = new AppConfig(aConfigFile);
        instance.load();
    }

    /**
     * Creates the home-directory config on first use when initialize was never called.
     */
    public static AppConfig get() {
        if (instance == null) {
            initialize();
        }
        return Objects.requireNonNull(instance);
    }

}
