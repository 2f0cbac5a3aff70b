package net.ralsania.dataviewer.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.ralsania.config.AdminConfigException;
import net.ralsania.config.AwtModule;
import net.ralsania.config.BooleanConfigElement;
import net.ralsania.config.ConfigController;
import net.ralsania.config.ConfigElement;
import net.ralsania.config.IntConfigElement;
import net.ralsania.config.LayeredConfigController;
import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ext.BuiltInExtensions;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistory;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistoryEntry;
import net.ralsania.dataviewer.ui.beans.MemorizedFilters;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.beans.RegexHistory;
import net.ralsania.dataviewer.ui.region.persist.ScreenKey;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedFontSize;
import net.ralsania.dataviewer.ui.region.persist.ScreenKeyedLayouts;
import net.ralsania.dataviewer.ui.stored.StoredSettingsMarkers;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.stored.StoredTableSettings;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Application configuration stored in a user and an optional administrator config.json via
 * {@link LayeredConfigController}.
 *
 * <p>The user file ({@code ~/.ralsaniaDataBrowser/config.json}, {@link #userDirectory()}) is the
 * file every setting is read from and written to, apart from a lock replacing it. An optional
 * administrator file sits in the installation directory on Windows and Linux, or at
 * {@code /Library/Application Support/RalsaniaDataBrowser/config.json} on macOS; its locks replace
 * user values, and {@link #load()} removes the user values under a locked path.
 */
public class AppConfig
{

	private static final System.Logger LOGGER = System.getLogger(AppConfig.class.getName());

	/** The singleton, published under {@link #INIT_LOCK}. */
	private static volatile @Nullable AppConfig instance;
	/**
	 * The message of the last failed {@link #initialize()} attempt while the singleton is unset.
	 * {@link #get()} re-throws it instead of retrying the load on every call.
	 */
	private static volatile @Nullable String initFailure;
	private static final Object INIT_LOCK = new Object();

	/** Canonical macOS system-wide administrator config file. */
	static final Path MAC_ADMIN_CONFIG = Path.of("/Library/Application Support/RalsaniaDataBrowser", "config.json");

	/**
	 * JVM system property naming the application directory, which may hold an administrator
	 * {@code config.json} and a themes folder.
	 */
	static final String APP_DIR_PROPERTY = "ralsania.app.dir";

	/** Paths that cannot hold a lock: their readers honour environment variables and {@code -D}. */
	public static final List<String> NOT_LOCKABLE = List.of(
		"coreCheck.metadataStoreFile",
		"coreCheck.dictionariesDir",
		"license.pathOverride");

	private final LayeredConfigController controller;
	/** The administrator config file, or null when none was supplied. */
	private final @Nullable Path adminFile;
	private final Object themeCatalogLock = new Object();
	/**
	 * The themes discovered from the {@link #themeDirectories() theme directories} — guarded by
	 * {@link #themeCatalogLock} and loaded on first use.
	 */
	private @Nullable ThemeCatalog themeCatalog;

	// --- Window ---
	/** Window bounds (x,y,width,height). Null until first saved. */
	public final ConfigElement<Rectangle> frameBounds;
	/** Window state. Defaults to 0. */
	public final IntConfigElement frameState;
	/** The window layout per screen key; null when no layout was ever persisted. */
	public final ConfigElement<ScreenKeyedLayouts> windowLayouts;
	/** The legacy SQL panel visibility switch. Defaults to false. */
	public final BooleanConfigElement sqlPaneVisibleDefault;
	/** Legacy SQL panel divider location. Defaults to 200. */
	public final IntConfigElement sqlPaneDividerLocation;

	// --- Appearance ---
	/** The appearance mode. Defaults to {@code AUTO}. */
	public final StringConfigElement lafMode;
	/** The theme to use in light appearance — {@code file:}<name> or a simple FlatLaf class name. Defaults to FlatMacLightLaf. */
	public final StringConfigElement lightTheme;
	/** The theme to use in dark appearance — {@code file:}<name> or a simple FlatLaf class name. Defaults to FlatMacDarkLaf. */
	public final StringConfigElement darkTheme;
	/** The accent colour, empty for the theme's own. */
	public final StringConfigElement accentColor;
	/**
	 * <b>Retired.</b> The colour-set name of an older appearance setting. {@link #migrateLafVariant()}
	 * converts a user value into the theme settings and reports an administrator value.
	 */
	public final StringConfigElement lafVariant;
	/** The theme folder below every application directory. */
	static final String THEMES_DIR = "themes";
	/** <b>Retired</b> {@code -D}; reported by {@link #migrateLafVariant}. */
	static final String RETIRED_VARIANT_PROPERTY = "net.ralsania.lnf.variant";
	/** The font size per screen key. */
	public final ConfigElement<ScreenKeyedFontSize> fontSizeByScreen;

	/** Default font size in points. */
	public static final int DEFAULT_FONT_SIZE = 13;

	// --- Display ---
	public final StringConfigElement valueDisplayMode;
	public final StringConfigElement headerDisplayMode;
	/** How row numbers are displayed. Defaults to {@code REAL}. */
	public final StringConfigElement rowNumberDisplayMode;
	/** Default for the per-table "separate by groups" view toggle. Defaults to false. */
	public final BooleanConfigElement separateByGroups;
	/** Default for the per-table findings view toggle. Defaults to true. */
	public final BooleanConfigElement displayFindings;
	/** Whether double periods are displayed. Default: true. */
	public final BooleanConfigElement displayDoublePeriods;
	/** Whether copied cells keep the colours as shown. Default: false. */
	public final BooleanConfigElement copyColorsAsShown;
	/** How the workbench lays out its tabs. Defaults to {@code WRAPPING}. */
	public final StringConfigElement tabLayout;
	/** Which edge the workbench tab row sits on. Defaults to {@code TOP}. */
	public final StringConfigElement tabPlacement;
	public final net.ralsania.config.BooleanConfigElement showToolTips;

	// --- Tables ---
	/** Maximum number of data rows scanned to determine column sizes. Default: 200. */
	public final IntConfigElement columnSizeRowCount;
	public final IntConfigElement columnSizeMinWidth;
	public final IntConfigElement columnSizeMaxWidth;
	/** Number of rows per lazy-load page when scrolling through a table. Default: 512. */
	public final IntConfigElement pageSize;
	/** Maximum number of pages kept in the cache per table. Default: 64. */
	public final IntConfigElement maxCachedPages;
	/** Maximum consecutive page-load errors. Default: 5. */
	public final IntConfigElement maxConsecutiveErrors;

	/** Widest recent-files menu label in characters. Default: 80. */
	public final IntConfigElement recentFilesMaxNameLength;
	/** The directory the open dialog last used; null until set. */
	public final StringConfigElement openFileDirectory;
	/** The revision of the accepted legal notice; 0 until accepted. */
	public final IntConfigElement eulaAccepted;
	/** Path override for the licence file. Default: unset. */
	public final StringConfigElement licensePathOverride;

	// --- Recent files ---
	/** The most recently opened sources. */
	public final ConfigElement<RecentFiles> recentFiles;

	// --- Path history ---
	/** The recently browsed paths. */
	public final ConfigElement<PathHistory> pathHistory;

	// --- Memorized filters ---
	/** The memorized filters (see {@link #getMemorizedFilters()}). */
	public final ConfigElement<MemorizedFilters> memorizedFilters;

	/** Serialises the {@link #memorizedFilters} read-modify-write in {@link #updateMemorizedFilters}. */
	private final Object memorizedFiltersLock = new Object();

	// --- Stored table settings ---
	/**
	 * Table settings stored per managed control set. An entry that is unreadable by this build is
	 * kept as it was written (see {@link #setStoredTableSettings}).
	 */
	public final ConfigElement<StoredTableSettings> storedTableSettings;

	// --- Regex history ---
	public final ConfigElement<RegexHistory> regexHistory;

	// --- Histories ---
	/**
	 * The CoreCheck history: run settings keyed by library, persisted under
	 * {@code coreCheck.history}, at most {@link #CORE_CHECK_HISTORY_PERSISTED_MAX} on disk
	 * while the runtime retains every library used this session (see
	 * {@link #coreCheckSessionHistory}).
	 */
	public final ConfigElement<CoreCheckHistory> coreCheckHistory;
	/**
	 * The define-check history: run settings keyed by library, persisted under
	 * {@code defineCheck.history} like {@link #coreCheckHistory}.
	 */
	public final ConfigElement<CoreCheckHistory> defineCheckHistory;
	/**
	 * The settings of the most recently used Databricks workspaces, keyed by the connection
	 * authority, under {@code databricks.workspaces}, at most
	 * {@link #CORE_CHECK_HISTORY_PERSISTED_MAX} persisted entries.
	 */
	public final ConfigElement<CoreCheckHistory> databricksWorkspaces;

	/**
	 * <b>Retired.</b> The comma-separated ids of disabled extensions; converted by
	 * {@link #migrateExtensionsDisabled}.
	 */
	public final ConfigElement<String> extensionsDisabled;

	/**
	 * The enabled switch per extension, keyed by {@link BuiltInExtensions#configKey()} —
	 * {@code extensions.<key>.enabled}, {@code true} by default.
	 */
	private final Map<String, BooleanConfigElement> extensionSwitches = new ConcurrentHashMap<>();

	/** The tab the CoreCheck dialog showed last. */
	public final IntConfigElement coreCheckLastTab;
	/** Additional dictionaries directory. Default: unset. */
	public final StringConfigElement dictionariesDir;
	/** Optional metadata store file. Default: unset. */
	public final StringConfigElement metadataStoreFile;

	// --- Convert ---
	/** Which conversion panel the dialog showed last. Defaults to DATA_TABLE. */
	public final StringConfigElement convertLastMode;
	/** The library-format target's id. */
	public final StringConfigElement convertLibraryFormatId;
	/** The output of library-format conversion. Defaults to FOLDER. */
	public final StringConfigElement convertLibraryOutput;
	/** Expansion factor for creating example data (records per subject). */
	public final IntConfigElement convertExpandFactor;
	/** Subject-id column for creating example data. */
	public final StringConfigElement convertExpandIdVar;
	/** Default for the "Create define" checkbox. Defaults to true. */
	public final BooleanConfigElement convertCreateDefine;
	/** Default for the define panel's value-level checkbox. Defaults to true. */
	public final BooleanConfigElement convertDefineValueLevel;
	/** Controlled-terminology packages to derive the define from. Empty means none. */
	public final StringConfigElement convertDefineCtPackages;
	/** Implementation Guide to derive the define from. Empty means none. */
	public final StringConfigElement convertDefineIg;

	// --- AI assistant (the settings pages bind the same paths through AiConfig) ---
	/** Claude model ID used for AI assistance (e.g. {@code claude-haiku-4-5-20251001}). */
	public final StringConfigElement aiModel;
	/** Maximum tool calls the AI assistant can issue in a single session turn. */
	public final IntConfigElement aiMaxToolCalls;
	/** Number of conversation messages sent with each request. */
	public final IntConfigElement aiWindowSize;
	/** Maximum output tokens the AI assistant may generate per turn. */
	public final IntConfigElement aiMaxTokens;
	/** Selected AI provider. */
	public final StringConfigElement aiProvider;
	public final StringConfigElement aiAnthropicApiKey;
	public final StringConfigElement aiOpenAiApiKey;
	/** Optional Anthropic-compatible base URL override. */
	public final StringConfigElement aiAnthropicBaseUrl;
	/** Optional OpenAI-compatible base URL override (Azure, OpenRouter, Ollama, etc.). */
	public final StringConfigElement aiOpenAiBaseUrl;
	public final StringConfigElement aiOpenAiModel;
	/** API key for Whisper speech to text, separate from the chat key. */
	public final StringConfigElement whisperApiKey;
	public final StringConfigElement whisperBaseUrl;
	public final StringConfigElement whisperModel;
	/** Optional ISO-639-1 language hint sent to Whisper; blank for auto-detect. */
	public final StringConfigElement whisperLanguage;
	public final BooleanConfigElement whisperTrimSilence;
	public final IntConfigElement whisperVoiceThresholdDbfs;
	/** Preferred microphone mixer name substring; blank for OS default. */
	public final StringConfigElement whisperMicrophone;
	/** When on, push-to-talk sends the transcribed prompt to the chat at once. */
	public final BooleanConfigElement aiVoiceAutoSend;
	/** When on, tool calls and results are shown in full in the chat. */
	public final BooleanConfigElement aiToolVerbose;
	/** Reporter name and email prefilled in the feedback dialog. */
	public final StringConfigElement feedbackName;
	public final StringConfigElement feedbackEmail;

	/** Number of history entries persisted per history slot. */
	public static final int CORE_CHECK_HISTORY_PERSISTED_MAX = 10;
	/** Runtime CoreCheck LRU. {@code null} until first hydration from the persisted slot. */
	private @Nullable LinkedHashMap<String, CoreCheckHistoryEntry> coreCheckSessionHistory;
	/** Runtime define-check LRU — same lifecycle as {@link #coreCheckSessionHistory}. */
	private @Nullable SequencedMap<String, CoreCheckHistoryEntry> defineCheckSessionHistory;
	/** Runtime Databricks LRU — same lifecycle as {@link #coreCheckSessionHistory}. */
	private @Nullable SequencedMap<String, CoreCheckHistoryEntry> databricksSessionHistory;

	/** The JSON path of the stored table settings slot. */
	private static final String STORED_TABLE_SETTINGS_PATH = "general.storedTableSettings";
	/** The entries array field of the stored table settings object, read entry by entry when the whole cannot be read. */
	private static final String STORED_TABLE_SETTINGS_ENTRIES = "entries";

	/**
	 * A read of the stored table settings: the node it was parsed from, the readable settings,
	 * and the entries this build cannot read, kept as written.
	 */
	private record StoredRead(@Nullable JsonNode node, StoredTableSettings settings, List<RawEntry> unreadable)
	{
		static final StoredRead NONE = new StoredRead(null, StoredTableSettings.EMPTY, List.of());
	}

	/** The last read, reused while the controller still holds the node it was parsed from. */
	private volatile @Nullable StoredRead lastStoredRead;
	/** Whether the stored settings markers have been refreshed from the stored settings. */
	private volatile boolean markersIndexed;

	/**
	 * Creates the config with the given user file and no administrator file.
	 *
	 * @param aConfigFile file backing the user config layer
	 */
	public AppConfig(Path aConfigFile)
	{
		this(aConfigFile, null);
	}

	/**
	 * @param aConfigFile the user config file
	 * @param aAdminFile the administrator config file, or {@code null} when there is none
	 */
	public AppConfig(Path aConfigFile, @Nullable Path aAdminFile)
	{
		adminFile = aAdminFile;
		ConfigController user = new ConfigController(aConfigFile)
			.addModule(new AwtModule());
		LayeredConfigController layered = new LayeredConfigController(user,
			new ConfigController(aAdminFile, user.getMapper()));
		controller = layered;

		// Window
		frameBounds       = controller.element("window.bounds", Rectangle.class);
		frameState        = controller.intElement("window.state").withDefault(0);
		windowLayouts          = controller.element("window.layouts", ScreenKeyedLayouts.class);
		sqlPaneVisibleDefault  = controller.booleanElement("sql.paneVisibleDefault").withDefault(false);
		sqlPaneDividerLocation = controller.intElement("sql.paneDividerLocation").withDefault(200);

		// Appearance
		lafMode       = controller.stringElement("appearance.lafMode").withDefault("AUTO");
		lightTheme    = controller.stringElement("appearance.lightTheme").withDefault("FlatMacLightLaf");
		darkTheme     = controller.stringElement("appearance.darkTheme").withDefault("FlatMacDarkLaf");
		accentColor   = controller.stringElement("appearance.accentColor").withDefault("");

		lafVariant      = controller.stringElement("appearance.lafVariant");
		fontSizeByScreen = controller.element("appearance.fontSize", ScreenKeyedFontSize.class);

		// Display
		valueDisplayMode   = controller.stringElement("display.valueMode").withDefault(TableView.ValueDisplayMode.BOTH.name());
		headerDisplayMode  = controller.stringElement("display.headerMode").withDefault(TableView.HeaderDisplayMode.NAME_AND_LABEL.name());
		rowNumberDisplayMode = controller.stringElement("display.rowNumberMode").withDefault(TableView.RowNumberDisplayMode.REAL.name());
		separateByGroups   = controller.booleanElement("display.separateByGroups").withDefault(false);
		displayFindings    = controller.booleanElement("display.displayFindings").withDefault(true);
		displayDoublePeriods  = controller.booleanElement("display.doublePeriods").withDefault(true);
		copyColorsAsShown    = controller.booleanElement("display.copyColorsAsShown").withDefault(false);
		tabLayout            = controller.stringElement("window.tabLayout").withDefault(UiViewContainer.TabLayout.WRAPPING.name());
		tabPlacement         = controller.stringElement("window.tabPlacement").withDefault(UiViewContainer.TabPlacement.TOP.name());
		showToolTips       = controller.booleanElement("display.showToolTips").withDefault(true);

		// Tables
		columnSizeRowCount = controller.intElement("table.columnSizeRowCount").withDefault(200);
		columnSizeMinWidth = controller.intElement("table.columnSizeMinWidth").withDefault(70);
		columnSizeMaxWidth = controller.intElement("table.columnSizeMaxWidth").withDefault(250);
		pageSize           = controller.intElement("table.pageSize").withDefault(512);
		maxCachedPages     = controller.intElement("table.maxCachedPages").withDefault(64);
		maxConsecutiveErrors  = controller.intElement("table.maxConsecutiveErrors").withDefault(5);
		recentFilesMaxNameLength = controller.intElement("general.recentFilesMaxNameLength").withDefault(80);
		openFileDirectory  = controller.stringElement("general.openFileDirectory");
		eulaAccepted       = controller.intElement("general.eulaAccepted").withDefault(0);
		licensePathOverride = controller.stringElement("license.pathOverride");
		recentFiles        = controller.element("general.recentFiles", RecentFiles.class);
		pathHistory        = controller.element("general.pathHistory", PathHistory.class);
		memorizedFilters   = controller.element("general.memorizedFilters", MemorizedFilters.class);
		storedTableSettings  = controller.element(STORED_TABLE_SETTINGS_PATH, StoredTableSettings.class);
		regexHistory       = controller.element("filter.regexHistory", RegexHistory.class);
		coreCheckHistory   = controller.element("coreCheck.history", CoreCheckHistory.class);
		defineCheckHistory = controller.element("defineCheck.history", CoreCheckHistory.class);
		databricksWorkspaces    = controller.element("databricks.workspaces", CoreCheckHistory.class);
		extensionsDisabled = controller.stringElement("extensions.disabled").withDefault("");
		for (BuiltInExtensions b : BuiltInExtensions.values())
		{
			extensionSwitches.put(b.configKey(),
				controller.booleanElement("extensions." + b.configKey() + ".enabled").withDefault(true));
		}

		coreCheckLastTab  = controller.intElement("coreCheck.lastTab").withDefault(0);
		dictionariesDir  = controller.stringElement("coreCheck.dictionariesDir");
		metadataStoreFile = controller.stringElement("coreCheck.metadataStoreFile");

		convertLastMode        = controller.stringElement("convert.lastMode").withDefault("DATA_TABLE");
		convertLibraryFormatId = controller.stringElement("convert.libraryFormatId");
		convertLibraryOutput   = controller.stringElement("convert.libraryOutput").withDefault("FOLDER");
		convertExpandFactor    = controller.intElement("convert.expand.factor").withDefault(2);
		convertExpandIdVar     = controller.stringElement("convert.expand.idVar").withDefault("USUBJID");
		convertCreateDefine     = controller.booleanElement("convert.createDefine").withDefault(true);
		convertDefineValueLevel = controller.booleanElement("convert.defineValueLevel").withDefault(true);
		convertDefineCtPackages = controller.stringElement("convert.define.ctPackages").withDefault("");
		convertDefineIg         = controller.stringElement("convert.define.ig").withDefault("");

		// AI assistant
		aiModel                   = controller.stringElement("ai.model").withDefault("claude-haiku-4-5-20251001");
		aiMaxToolCalls            = controller.intElement("ai.maxToolCalls").withDefault(25);
		aiWindowSize              = controller.intElement("ai.windowSize").withDefault(40);
		aiMaxTokens               = controller.intElement("ai.maxTokens").withDefault(8192);
		aiProvider                = controller.stringElement("ai.provider");
		aiAnthropicApiKey         = (StringConfigElement) controller.stringElement("ai.anthropic.apiKey")
			.withSystemProperty("anthropic.api.key").withEnvVar("ANTHROPIC_API_KEY");
		aiOpenAiApiKey            = (StringConfigElement) controller.stringElement("ai.openai.apiKey")
			.withSystemProperty("openai.api.key").withEnvVar("OPENAI_API_KEY");
		aiAnthropicBaseUrl        = controller.stringElement("ai.anthropic.baseUrl");
		aiOpenAiBaseUrl           = controller.stringElement("ai.openai.baseUrl");
		aiOpenAiModel             = controller.stringElement("ai.openai.model").withDefault("gpt-4o-mini");
		whisperApiKey             = (StringConfigElement) controller.stringElement("ai.whisper.apiKey")
			.withSystemProperty("whisper.api.key").withEnvVar("WHISPER_API_KEY");
		whisperBaseUrl            = controller.stringElement("ai.whisper.baseUrl");
		whisperModel              = controller.stringElement("ai.whisper.model").withDefault("whisper-1");
		whisperLanguage           = controller.stringElement("ai.whisper.language");
		whisperTrimSilence        = controller.booleanElement("ai.whisper.trimSilence").withDefault(false);
		whisperVoiceThresholdDbfs = controller.intElement("ai.whisper.voiceThresholdDbfs").withDefault(-40);
		whisperMicrophone         = controller.stringElement("ai.whisper.microphone");
		aiVoiceAutoSend           = controller.booleanElement("ai.voice.autoSend").withDefault(false);
		aiToolVerbose             = controller.booleanElement("ai.tool.verbose").withDefault(false);
		feedbackName              = controller.stringElement("feedback.name").withDefault("");
		feedbackEmail             = controller.stringElement("feedback.email").withDefault("");

		// Lock prefixes covering a non-lockable setting or application state are refused.
		layered.setLockPrefixValidator(p -> lockRefusal(p, layered.registeredPaths()));
	}

	/**
	 * Why an administrator lock prefix is refused, or empty when it may be locked.
	 *
	 * <p>A prefix is refused when:
	 * <ul>
	 *   <li>it covers a {@link #NOT_LOCKABLE} setting, or is covered by one;</li>
	 *   <li>it <em>is</em> application state, or covers a registered setting that is — see
	 *       {@link #isApplicationState}.</li>
	 * </ul>
	 */
	static Optional<String> lockRefusal(String aPrefix, Collection<String> aRegisteredPaths)
	{
		for (String path : NOT_LOCKABLE)
		{
			// Checked both ways: a lock on a parent such as "coreCheck" covers a non-lockable
			// path, and a lock below one, such as "license.pathOverride.x", sits inside it.
			if (covers(aPrefix, path) || covers(path, aPrefix))
			{
				return Optional.of("\"" + aPrefix + "\" covers \"" + path
					+ "\", which is not lockable — its reader honours environment variables and -D");
			}
		}
		// Checked on the prefix itself, whether or not any registered path lies below it.
		if (isApplicationState(aPrefix))
		{
			return Optional.of("\"" + aPrefix + "\" is application state, not a setting");
		}
		// One registered application-state path covered by the prefix refuses the whole prefix.
		for (String path : aRegisteredPaths)
		{
			if (covers(aPrefix, path) && isApplicationState(path))
			{
				return Optional.of("\"" + aPrefix + "\" covers \"" + path
					+ "\", which is application state, not a setting");
			}
		}
		return Optional.empty();
	}

	/** Field-boundary-exact reach of a lock — {@code "a.b"} reaches {@code "a.b"} and {@code "a.b.c"}, never the sibling {@code "a.bc"}. */
	private static boolean covers(String aPrefix, String aPath)
	{
		// The "[" case lets a prefix reach array elements, e.g. "a.b" covers "a.b[0]".
		return aPath.equals(aPrefix)
			|| aPath.startsWith(aPrefix + ".")
			|| aPath.startsWith(aPrefix + "[");
	}

	/**
	 * Whether a path belongs to the application rather than to the user: everything under the
	 * {@code window} and {@code general} sections, and any path with a segment (past an optional
	 * {@code [index]}) named {@code history}, {@code workspaces} or ending in {@code History}.
	 */
	private static boolean isApplicationState(String aPath)
	{
		// The -1 limit keeps trailing empty segments, so "window." still yields "window" as its
		// first segment.
		String[] segments = aPath.split("\\.", -1);
		String root = stripIndex(segments[0]);
		if ("window".equals(root) || "general".equals(root))
		{
			return true;
		}
		for (String seg : segments)
		{
			String key = stripIndex(seg);
			// Matches names such as "regexHistory" and "pathHistory" as well as the "history" and
			// "workspaces" slots, at any depth.
			if ("history".equals(key) || "workspaces".equals(key) || key.endsWith("History"))
			{
				return true;
			}
		}
		return false;
	}

	/** The path segment with any {@code [index]} suffix removed. */
	private static String stripIndex(String aSegment)
	{
		int i = aSegment.indexOf('[');
		return i < 0 ? aSegment : aSegment.substring(0, i);
	}

	/**
	 * Loads both config files, checks locked theme values and removes the user values under
	 * locked settings.
	 *
	 * @throws AdminConfigException when the administrator file cannot be used — the application
	 * must not start
	 */
	public void load() throws AdminConfigException
	{
		try
		{
			// An administrator file that cannot be used stops the start; a user file that cannot
			// be read is only logged, and loading continues with what was read.
			controller.load();
		}
		catch (AdminConfigException ex)
		{
			throw ex;
		}
		catch (IOException ex)
		{
			LOGGER.log(System.Logger.Level.ERROR, "Failed to load config: " + ex.getMessage(), ex);
		}
		// Runs before the purge so a bad theme lock fails the start before any user value is
		// removed.
		checkLockedThemes();
		// Removes user values hidden by a lock, so they do not come back once the lock is lifted;
		// it runs again in applyExtensionDeclarations once extension paths are known.
		List<String> purged = controller.purgeLockedOverridePaths();
		if (!purged.isEmpty())
		{
			LOGGER.log(System.Logger.Level.INFO,
				"Admin config: removed the user values under locked settings: " + String.join(", ", purged));
		}
		LOGGER.log(System.Logger.Level.INFO, "{0}", adminConfigLine());
	}

	/**
	 * Holds a lock on a theme slot to a theme that exists and matches the slot's luminosity.
	 * A {@code file:} reference naming no catalogued theme is accepted.
	 */
	private void checkLockedThemes() throws AdminConfigException
	{
		boolean lightLocked = controller.isLocked(lightTheme.getPath());
		boolean darkLocked = controller.isLocked(darkTheme.getPath());
		if (!lightLocked && !darkLocked)
		{
			return;
		}
		ThemeCatalog catalog = themeCatalog();
		if (lightLocked)
		{
			checkLockedTheme(catalog, lightTheme, false);
		}
		if (darkLocked)
		{
			checkLockedTheme(catalog, darkTheme, true);
		}
	}

	private void checkLockedTheme(ThemeCatalog aCatalog, StringConfigElement aSlot, boolean aDark)
		throws AdminConfigException
	{
		String raw = aSlot.value();
		// A lock holding no value reads as the empty id, which names no theme and is refused.
		String id = raw == null ? "" : raw.strip();
		java.util.Optional<ThemeCatalog.ThemeInfo> theme = aCatalog.byId(id);
		String kind = aDark ? "dark" : "light";
		String mode = controller.isLocked(lafMode.getPath())
			? " (\"appearance.lafMode\" is locked to " + lafMode.value() + ")" : "";
		if (theme.isEmpty())
		{
			// A file: theme may be added to a themes folder later, so a missing file: reference
			// does not stop the start.
			if (id.startsWith("file:"))
			{
				return;
			}
			throw new AdminConfigException(adminFile, "the lock on \"" + aSlot.getPath()
				+ "\" holds \"" + id + "\", which names no theme" + mode + "; lock the simple class name of a " + kind
				+ " FlatLaf theme (such as FlatMacLightLaf) or file:<name> of a theme file in a themes folder");
		}
		if (theme.get().dark() != aDark)
		{
			throw new AdminConfigException(adminFile, "the lock on \"" + aSlot.getPath()
				+ "\" holds \"" + id + "\", which is not a " + kind + " theme" + mode + "; lock a "
				+ kind + " theme in \"" + aSlot.getPath() + "\"");
		}
	}

	/**
	 * Registers the extensions' settings against the administrator file: the enabled switches,
	 * the declared paths, the non-lockable paths and the type check of the administrator values,
	 * then removes the user values under locked settings.
	 *
	 * @param aKeysById   extension key per id, each of which gets its switch registered
	 * @param aDeclaredPaths paths declared by the extensions
	 * @param aNotLockable paths the extensions declare as not lockable
	 * @throws AdminConfigException on a lock covering a non-lockable path or holding a value of
	 * the wrong type — the application must not start
	 */
	public void applyExtensionDeclarations(Map<String, String> aKeysById, Collection<String> aDeclaredPaths,
		Collection<String> aNotLockable) throws AdminConfigException
	{
		for (String key : aKeysById.values())
		{
			extensionEnabled(key);
		}
		// Only locks already loaded are checked; extension paths that cannot be locked are not
		// seen by the lock prefix validator.
		for (String locked : controller.lockedPaths())
		{
			for (String path : aNotLockable)
			{
				if (covers(locked, path) || covers(path, locked))
				{
					throw new AdminConfigException(adminFile, "the lock \"" + locked
						+ "\" covers \"" + path
						+ "\", which is not lockable — its reader honours environment variables and -D (declared by an extension)");
				}
			}
		}
		controller.declarePaths(aDeclaredPaths);
		// A lock that reaches no path binds nothing.
		for (String unmatched : controller.unmatchedLockedPaths())
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Admin config: the lock \"{0}\" matches no setting and holds nothing"
					+ " (check spelling and case)", unmatched);
		}
		// Types can be checked only once the declared extension paths are registered, hence after
		// declarePaths.
		controller.checkAdminValueTypes();
		// Runs again now that the declared paths are registered.
		List<String> purged = controller.purgeLockedOverridePaths();
		if (!purged.isEmpty())
		{
			LOGGER.log(System.Logger.Level.INFO,
				"Admin config: removed the user values under locked settings: " + String.join(", ", purged));
		}
		warnLockedApiKeysWithoutValue(aDeclaredPaths);
	}

	/**
	 * Warns about locks that cover an API key without giving it a value: the user's key is
	 * removed and neither the environment variable nor {@code -D} applies, so no key applies.
	 */
	private void warnLockedApiKeysWithoutValue(Collection<String> aDeclaredPaths)
	{
		Set<String> apiKeys = new TreeSet<>();
		for (String path : aDeclaredPaths)
		{
			if (isApiKeyPath(path))
			{
				apiKeys.add(path);
			}
		}
		// Built-in and extension key paths are merged into one sorted set so each is reported
		// once.
		for (String path : controller.registeredPaths())
		{
			if (isApiKeyPath(path))
			{
				apiKeys.add(path);
			}
		}
		for (Map.Entry<String, String> e : controller.lockedWithoutAdminValue(apiKeys).entrySet())
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Admin config: the lock \"{0}\" covers the API key \"{1}\" without giving a value:"
					+ " no key applies — the user''s key is removed and the environment variable / -D are ignored"
					+ " (lock the URL, not the key)",
				e.getValue(), e.getKey());
		}
	}

	/** Whether a path names an API key. */
	static boolean isApiKeyPath(String aPath)
	{
		return aPath.endsWith(".apiKey") || "apiKey".equals(aPath);
	}

	/** One status line describing the administrator config, for the log. */
	String adminConfigLine()
	{
		Path file = adminFile;
		if (file == null)
		{
			return "Admin config: none";
		}
		if (!Files.exists(file))
		{
			return "Admin config: none (" + file + " does not exist)";
		}
		Set<String> locked = controller.lockedPaths();
		int n = locked.size();
		return "Admin config: " + file + " (" + n + " locked prefix" + (n == 1 ? "" : "es")
			+ (n == 0 ? "" : ": " + String.join(", ", locked)) + ")";
	}

	/** Saves the user config, logging a failure. */
	public void save()
	{
		try
		{
			controller.save();
		}
		catch (IOException ex)
		{
			LOGGER.log(System.Logger.Level.ERROR, "Failed to save config: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Attempts to persist pending changes.
	 *
	 * @return {@code true} if the save succeeded
	 */
	public boolean trySave()
	{
		try
		{
			controller.save();
			return true;
		}
		catch (IOException ex)
		{
			LOGGER.log(System.Logger.Level.ERROR, "Failed to save config: " + ex.getMessage(), ex);
			return false;
		}
	}

	/** @return the underlying controller */
	public LayeredConfigController getController()
	{
		return controller;
	}

	// --- Memorized filters ---

	/** @return the memorized filters, empty when none were saved */
	public MemorizedFilters getMemorizedFilters()
	{
		return memorizedFilters.get().orElse(MemorizedFilters.builder().build());
	}

	public void setMemorizedFilters(MemorizedFilters aFilters)
	{
		memorizedFilters.set(aFilters);
		save();
	}

	/**
	 * Applies a change to the memorized filters atomically with respect to other writers of this method.
	 *
	 * @param aUpdate maps the stored filters to the ones to be written; {@code null} skips the write
	 */
	public void updateMemorizedFilters(UnaryOperator<MemorizedFilters> aUpdate)
	{
		synchronized (memorizedFiltersLock)
		{
			// The update sees the stored filters and writes under one lock, so two concurrent
			// updates cannot lose each other's change; the save runs outside the lock.
			MemorizedFilters next = aUpdate.apply(getMemorizedFilters());
			if (next != null)
			{
				memorizedFilters.set(next);
			}
		}
		save();
	}

	/** Removes the given patterns from the regex history. */
	public void removeRegexHistoryPatterns(Collection<String> aPatterns)
	{
		String[] patterns = getRegexHistory().getPatterns();
		// A history whose patterns are null is left unchanged and not rewritten.
		if (patterns == null)
		{
			return;
		}
		List<String> kept = new ArrayList<>();
		for (String p : patterns)
		{
			if (!aPatterns.contains(p))
			{
				kept.add(p);
			}
		}
		regexHistory.set(RegexHistory.builder().patterns(kept.toArray(String[]::new)).build());
	}

	/** Removes the given libraries from the CoreCheck history. */
	public void removeCoreCheckHistory(Collection<String> aLibraryUris)
	{
		SequencedMap<String, CoreCheckHistoryEntry> session = ensureCoreCheckSession();
		session.keySet().removeAll(aLibraryUris);
		coreCheckHistory.set(CoreCheckHistory.builder()
			.setEntries(new ArrayList<>(session.values()).subList(0, Math.min(session.size(), CORE_CHECK_HISTORY_PERSISTED_MAX)))
			.build());
	}

	public void clearCoreCheckHistory()
	{
		// Copied first because removeCoreCheckHistory removes from the very key set being passed.
		removeCoreCheckHistory(new ArrayList<>(ensureCoreCheckSession().keySet()));
	}

	/** Removes the given libraries from the define-check history. */
	public void removeDefineCheckHistory(Collection<String> aLibraryUris)
	{
		SequencedMap<String, CoreCheckHistoryEntry> session = ensureDefineCheckSession();
		session.keySet().removeAll(aLibraryUris);
		defineCheckHistory.set(CoreCheckHistory.builder()
			.setEntries(new ArrayList<>(session.values()).subList(0, Math.min(session.size(), CORE_CHECK_HISTORY_PERSISTED_MAX)))
			.build());
	}

	public void clearDefineCheckHistory()
	{
		removeDefineCheckHistory(new ArrayList<>(ensureDefineCheckSession().keySet()));
	}

	/** @return the libraries of the CoreCheck history, most recently used first */
	public List<String> coreCheckHistoryUris()
	{
		return new ArrayList<>(ensureCoreCheckSession().keySet());
	}

	/** @return the libraries of the define-check history, most recently used first */
	public List<String> defineCheckHistoryUris()
	{
		return new ArrayList<>(ensureDefineCheckSession().keySet());
	}

	/** Removes the workspace remembered under {@code aAuthority}, if any. */
	public void removeDatabricksWorkspace(String aAuthority)
	{
		SequencedMap<String, CoreCheckHistoryEntry> session = ensureDatabricksSession();
		// An unknown authority leaves the persisted slot untouched.
		if (session.remove(aAuthority) == null)
		{
			return;
		}
		databricksWorkspaces.set(CoreCheckHistory.builder()
			.setEntries(new ArrayList<>(session.values()).subList(0, Math.min(session.size(), CORE_CHECK_HISTORY_PERSISTED_MAX)))
			.build());
	}

	// --- Stored table settings ---

	/** @return the stored table settings; entries this build cannot read are kept out of this view and preserved by {@link #setStoredTableSettings} */
	public StoredTableSettings getStoredTableSettings()
	{
		StoredTableSettings s = storedRead().settings();
		// The markers are refreshed once per instance from the first read; setStoredTableSettings
		// refreshes them on every later store.
		if (!markersIndexed)
		{
			markersIndexed = true;
			StoredSettingsMarkers.get().refresh(s);
		}
		return s;
	}

	/** The stored settings markers, refreshed from the stored settings on first use. */
	public StoredSettingsMarkers storedSettingsMarkers()
	{
		if (!markersIndexed)
		{
			getStoredTableSettings();
		}
		return StoredSettingsMarkers.get();
	}

	/** Reads the slot, reusing the last parse while the controller still holds the same node. */
	private StoredRead storedRead()
	{
		JsonNode node = controller.getNode(STORED_TABLE_SETTINGS_PATH);
		// A missing slot or an explicit JSON null reads as empty settings with no unreadable
		// entries, so a later store keeps nothing raw.
		if (node == null || node.isNull())
		{
			return StoredRead.NONE;
		}
		StoredRead last = lastStoredRead;
		// Identity, not equality: a node replaced by a reload or another write is parsed afresh
		// even when its content is equal.
		if (last != null && last.node() == node)
		{
			return last;
		}
		StoredRead read = parseStored(node);
		lastStoredRead = read;
		return read;
	}

	/** An entry this build cannot read, with its index in the stored array, kept as written. */
	private record RawEntry(int index, JsonNode node)
	{
	}

	/**
	 * Parses the slot as a whole; failing that, entry by entry, keeping the unreadable entries as
	 * raw nodes. A slot without an entries array reads as empty.
	 */
	private StoredRead parseStored(JsonNode aNode)
	{
		ObjectMapper mapper = controller.getMapper();
		String why;
		try
		{
			// The fast path: when the whole slot reads, there are no unreadable entries to
			// preserve.
			return new StoredRead(aNode, mapper.treeToValue(aNode, StoredTableSettings.class), List.of());
		}
		catch (JsonProcessingException | IllegalArgumentException ex)
		{
			why = String.valueOf(ex.getMessage());
		}
		JsonNode entries = aNode.get(STORED_TABLE_SETTINGS_ENTRIES);
		// Without an entries array nothing can be salvaged one by one; the slot reads as empty,
		// and the next store overwrites it entirely.
		if (entries == null || !entries.isArray())
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"The stored table settings cannot be read by this build ({0}); none is applied,"
					+ " and the next store replaces them", why);
			return new StoredRead(aNode, StoredTableSettings.EMPTY, List.of());
		}
		List<StoredTableEntry> ok = new ArrayList<>();
		List<RawEntry> bad = new ArrayList<>();
		for (int i = 0; i < entries.size(); ++i)
		{
			JsonNode e = entries.get(i);
			StoredTableEntry entry;
			try
			{
				entry = mapper.treeToValue(e, StoredTableEntry.class);
			}
			catch (JsonProcessingException | IllegalArgumentException ex)
			{
				LOGGER.log(System.Logger.Level.DEBUG, () -> "Stored entry unreadable: " + ex.getMessage());
				entry = null;
			}
			if (entry != null)
			{
				ok.add(entry);
			}
			else
			{
				bad.add(new RawEntry(i, e));
			}
		}
		// No entry failed alone, so the whole failed for a reason outside the entries array; only
		// the readable entries are kept.
		if (bad.isEmpty())
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"The stored table settings cannot be read as a whole by this build ({0});"
					+ " its {1} entries are read one by one", why, ok.size());
		}
		else
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"{0} stored table settings entr{1} cannot be read by this build"
					+ " (written by a newer one, or edited); kept as written, not applied",
				bad.size(), bad.size() == 1 ? "y" : "ies");
		}
		return new StoredRead(aNode,
			StoredTableSettings.builder().entries(List.copyOf(ok)).build(),
			List.copyOf(bad));
	}

	/**
	 * Stores the settings and saves. Entries this build cannot read are kept near their former
	 * positions, unless an entry stored now has the same level, manager and key.
	 *
	 * @param aSettings the settings to store
	 */
	public void setStoredTableSettings(StoredTableSettings aSettings)
	{
		ObjectMapper mapper = controller.getMapper();
		ObjectNode out = mapper.valueToTree(aSettings);
		List<RawEntry> kept = new ArrayList<>();
		Set<String> written = new HashSet<>();
		for (StoredTableEntry e : aSettings.getEntries())
		{
			// Keys are built with String.valueOf so a null level, manager or key becomes "null" on
			// both sides and still compares equal.
			written.add(entryKey(String.valueOf(e.getLevel()), e.getManagerId(), e.getKey()));
		}
		for (RawEntry r : storedRead().unreadable())
		{
			JsonNode n = r.node();
			// Set.add returns false when a readable entry stored now, or an earlier raw entry,
			// already has the same level, manager and key; that raw entry is then dropped rather
			// than written twice.
			if (written.add(entryKey(n.path("level").asText(), n.path("managerId").asText(), n.path("key").asText())))
			{
				kept.add(r);
			}
			else
			{
				LOGGER.log(System.Logger.Level.INFO,
					"An unreadable stored entry is replaced by the one stored now under the same"
						+ " level, manager and key");
			}
		}
		if (!kept.isEmpty())
		{
			// Merge the kept raw entries back in at their former indices.
			JsonNode readable = out.path(STORED_TABLE_SETTINGS_ENTRIES);
			ArrayNode merged = mapper.createArrayNode();
			int next = 0, raw = 0;
			// Merge walk: a kept raw entry is placed as soon as the merged array has reached its
			// former index, and every remaining raw entry is appended once the readable entries
			// run out. Example: raw entries at 1 and 3 with readable R0,R1,R2 give R0, raw1, R1,
			// raw3, R2.
			while (next < readable.size() || raw < kept.size())
			{
				// The "<=" lets a raw entry whose former index is already passed (because fewer
				// entries were written before it) still go in at the next free position, keeping
				// the raw entries in their original order.
				if (raw < kept.size()
					&& (kept.get(raw).index() <= merged.size() || next >= readable.size()))
				{
					merged.add(kept.get(raw++).node());
				}
				else
				{
					merged.add(readable.get(next++));
				}
			}
			out.set(STORED_TABLE_SETTINGS_ENTRIES, merged);
		}
		controller.set(STORED_TABLE_SETTINGS_PATH, out);
		// The cache is tied to the very node handed to the controller, so the next storedRead
		// reuses it by identity instead of parsing again; any other node there forces a new parse.
		lastStoredRead = new StoredRead(out, aSettings, List.copyOf(kept));
		save();
		// Set before the refresh so a concurrent getStoredTableSettings does not refresh again
		// from the older read.
		markersIndexed = true;
		StoredSettingsMarkers.get().refresh(aSettings);
	}

	private static String entryKey(String aLevel, String aManagerId, String aKey)
	{
		// The newline separator keeps distinct triples apart, e.g. ("a","b\nc") and ("a\nb","c")
		// are only confused if a part itself holds a newline.
		return aLevel + '\n' + aManagerId + '\n' + aKey;
	}

	/** The number of stored entries this build cannot read. */
	public int unreadableStoredEntryCount()
	{
		return storedRead().unreadable().size();
	}

	// --- Regex history ---

	public RegexHistory getRegexHistory()
	{
		return regexHistory.get().orElse(RegexHistory.builder().build());
	}

	public void setRegexHistory(RegexHistory aHistory)
	{
		regexHistory.set(aHistory);
		save();
	}

	// --- CoreCheck history ---

	/** Hydrates the runtime CoreCheck LRU from the persisted slot once; later calls reuse it. */
	private SequencedMap<String, CoreCheckHistoryEntry> ensureCoreCheckSession()
	{
		// Hydrated once per instance; after that the session map, not the persisted slot, is the
		// source of truth, and it may hold more than CORE_CHECK_HISTORY_PERSISTED_MAX entries.
		if (coreCheckSessionHistory == null)
		{
			coreCheckSessionHistory = new LinkedHashMap<>();
			CoreCheckHistory persisted = coreCheckHistory.get().orElse(null);
			if (persisted != null && persisted.getEntries() != null)
			{
				for (CoreCheckHistoryEntry e : persisted.getEntries())
				{
					// Blank library entries are skipped; a duplicate library in the file keeps its
					// first position and takes the value of its last entry.
					if (e != null && !e.getLibraryUri().isBlank())
					{
						coreCheckSessionHistory.put(e.getLibraryUri(), e);
					}
				}
			}
		}
		return coreCheckSessionHistory;
	}

	/**
	 * The values recorded for a library in the CoreCheck history.
	 *
	 * @param aLibraryUri history key; {@code null} or blank yields an empty map
	 * @return stored values for the library; empty map if unknown
	 */
	public Map<String, String> getCoreCheckValues(@Nullable String aLibraryUri)
	{
		if (aLibraryUri == null || aLibraryUri.isBlank())
		{
			return Map.of();
		}
		CoreCheckHistoryEntry entry = ensureCoreCheckSession().get(aLibraryUri);
		return entry != null ? entry.getValues() : Map.of();
	}

	/** The values recorded for a library in the define-check history (cf. {@link #getCoreCheckValues}). */
	public Map<String, String> getDefineCheckValues(@Nullable String aLibraryUri)
	{
		if (aLibraryUri == null || aLibraryUri.isBlank())
		{
			return Map.of();
		}
		CoreCheckHistoryEntry entry = ensureDefineCheckSession().get(aLibraryUri);
		return entry != null ? entry.getValues() : Map.of();
	}

	/** Records the define-check values for the library at the runtime LRU head (persisting the top {@link #CORE_CHECK_HISTORY_PERSISTED_MAX}) and saves. */
	public void recordDefineCheckValues(@Nullable String aLibraryUri, Map<String, String> aValues)
	{
		if (aLibraryUri == null || aLibraryUri.isBlank())
		{
			return;
		}
		defineCheckSessionHistory = record(ensureDefineCheckSession(), defineCheckHistory, aLibraryUri, aValues);
		save();
	}

	/**
	 * The enabled switch for one extension, registered on first use.
	 *
	 * @param aKey the extension's config key
	 * @return the switch, default {@code true}
	 */
	public BooleanConfigElement extensionEnabled(String aKey)
	{
		// Extension keys not listed in BuiltInExtensions are registered here on first use, with
		// the same default of true.
		return extensionSwitches.computeIfAbsent(aKey,
			k -> controller.booleanElement("extensions." + k + ".enabled").withDefault(true));
	}

	/** @return whether the extension is enabled */
	public boolean isExtensionEnabled(String aKey)
	{
		return extensionEnabled(aKey).value();
	}

	/** Writes the extension's enabled switch. */
	public void setExtensionEnabled(String aKey, boolean aEnabled)
	{
		extensionEnabled(aKey).set(aEnabled);
	}

	/** The directory of the administrator config file, {@code null} when none was supplied. */
	public @Nullable Path adminDirectory()
	{
		Path file = adminFile;
		return file == null ? null : file.toAbsolutePath().getParent();
	}

	/**
	 * The theme directories in lookup order: the themes folder below the application directory,
	 * below the {@link #adminDirectory() administrator directory}, and below the macOS
	 * administrator folder.
	 */
	public List<Path> themeDirectories()
	{
		return themeDirectories(System.getProperty(APP_DIR_PROPERTY), MAC_ADMIN_CONFIG);
	}

	/** {@link #themeDirectories()} with the application directory {@code aAppDir} and the macOS administrator file {@code aMacFile}. */
	List<Path> themeDirectories(@Nullable String aAppDir, Path aMacFile)
	{
		List<Path> dirs = new ArrayList<>();
		if (aAppDir != null && !aAppDir.isBlank())
		{
			try
			{
				dirs.add(Path.of(aAppDir).resolve(THEMES_DIR));
			}
			catch (InvalidPathException ex)
			{
				LOGGER.log(System.Logger.Level.WARNING,
					"Ignoring unusable " + APP_DIR_PROPERTY + " \"" + aAppDir + "\" for the bundled themes: "
						+ ex.getMessage());
			}
		}
		Path admin = adminDirectory();
		if (admin != null)
		{
			dirs.add(admin.resolve(THEMES_DIR));
		}
		Path macDir = aMacFile.getParent();
		// A relative macOS path adds no themes folder, matching adminConfigFile, which also
		// ignores a relative macOS path.
		if (aMacFile.isAbsolute() && macDir != null)
		{
			dirs.add(macDir.resolve(THEMES_DIR));
		}
		return dirs;
	}

	/** The themes discovered from the {@link #themeDirectories() theme directories}, loaded on first use. */
	public ThemeCatalog themeCatalog()
	{
		synchronized (themeCatalogLock)
		{
			ThemeCatalog c = themeCatalog;
			if (c == null)
			{
				c = ThemeCatalog.load(themeDirectories());
				themeCatalog = c;
			}
			return c;
		}
	}

	/**
	 * <b>Retired</b> — reports an administrator value or lock of {@code appearance.lafVariant} and
	 * a set {@value #RETIRED_VARIANT_PROPERTY} {@code -D}; converts an unlocked user value into
	 * the writable theme settings it maps to and removes it.
	 */
	public void migrateLafVariant()
	{
		boolean locked = controller.isLocked(lafVariant.getPath());
		// Reports also a lock placed below the retired path, which isLocked on the path itself
		// does not catch.
		boolean lockNamesIt = controller.lockedPaths()
			.stream()
			.anyMatch(p -> covers(lafVariant.getPath(), p));
		if (lafVariant.getGlobalValue().isPresent() || lockNamesIt)
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Admin config: \"appearance.lafVariant\" is retired and no longer binds; lock or default"
					+ " \"appearance.lightTheme\" / \"appearance.darkTheme\" instead");
		}
		String property = System.getProperty(RETIRED_VARIANT_PROPERTY);
		if (property != null && !property.isBlank())
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"-D{0} is retired and no longer binds; set \"appearance.lightTheme\" / \"appearance.darkTheme\" instead",
				RETIRED_VARIANT_PROPERTY);
		}
		// A locked value is left as it is.
		if (locked)
		{
			return;
		}
		java.util.Optional<String> user = lafVariant.getUserValue();
		if (user.isEmpty())
		{
			return;
		}
		VariantThemes pair = variantThemes(user.get());
		String light = pair.light();
		// A theme slot that a lock makes unwritable keeps the value from the lock; the retired
		// value is removed all the same.
		if (light != null && lightTheme.isWritable())
		{
			lightTheme.set(light);
		}
		String dark = pair.dark();
		if (dark != null && darkTheme.isWritable())
		{
			darkTheme.set(dark);
		}
		lafVariant.remove();
		LOGGER.log(System.Logger.Level.INFO,
			"Converted appearance.lafVariant \"{0}\" into appearance.lightTheme / appearance.darkTheme",
			user.get());
	}

	/** The light/dark theme pair a colour-set name maps onto, each {@code null} where there is none. */
	record VariantThemes(@Nullable String light, @Nullable String dark)
	{
	}

	/** Maps a retired colour-set name onto its light and dark themes; an unknown name maps onto neither. */
	static VariantThemes variantThemes(String aVariant)
	{
		// Matching ignores case and surrounding blanks, e.g. " arc " maps to the ARC pair.
		return switch (aVariant.strip().toUpperCase(Locale.ROOT))
		{
			case "STANDARD" -> new VariantThemes("FlatLightLaf", "FlatDarkLaf");
			case "INTELLIJ" -> new VariantThemes("FlatIntelliJLaf", "FlatDarculaLaf");
			case "ARC" -> new VariantThemes("FlatArcIJTheme", "FlatArcDarkIJTheme");
			// Only the dark slot is set; the light slot keeps its value.
			case "MONOKAI_PRO" -> new VariantThemes(null, "FlatMonokaiProIJTheme");
			case "XCODE_DARK" -> new VariantThemes(null, "FlatXcodeDarkIJTheme");
			default -> new VariantThemes(null, null);
		};
	}

	/**
	 * <b>Retired</b> — reports an administrator value or lock of {@code extensions.disabled} and
	 * converts an unlocked user value into per-key enabled switches. Unknown ids stay in
	 * {@code extensions.disabled}; the setting is removed once none is left.
	 *
	 * @param aKeysById extension key per id
	 */
	public void migrateExtensionsDisabled(Map<String, String> aKeysById)
	{
		boolean locked = controller.isLocked("extensions.disabled");
		if (extensionsDisabled.getGlobalValue().isPresent() || locked)
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Admin config: \"extensions.disabled\" is retired and no longer binds; lock or default"
					+ " \"extensions.<key>.enabled\" instead (keys: {0})",
				String.join(", ", new TreeSet<>(aKeysById.values())));
		}
		if (locked)
		{
			return;
		}
		java.util.Optional<String> user = extensionsDisabled.getUserValue();
		if (user.isEmpty())
		{
			return;
		}
		List<String> unknown = new ArrayList<>();
		// The -1 limit keeps empty items, which are then skipped as blank, so "a,,b" handles only
		// a and b.
		for (String id : user.get().split(",", -1))
		{
			String key = aKeysById.get(id.trim());
			if (key != null)
			{
				extensionEnabled(key).set(false);
			}
			else if (!id.isBlank())
			{
				unknown.add(id.trim());
				LOGGER.log(System.Logger.Level.WARNING,
					"extensions.disabled named \"{0}\", which is no known extension; it stays in extensions.disabled until one is",
					id.trim());
			}
		}
		// Known ids are dropped and unknown ids are written back, so the setting shrinks and is
		// removed once every id is known.
		if (unknown.isEmpty())
		{
			extensionsDisabled.remove();
		}
		else
		{
			extensionsDisabled.set(String.join(",", unknown));
		}
		LOGGER.log(System.Logger.Level.INFO,
			"Converted extensions.disabled into extensions.<key>.enabled");
	}

	/** The remembered Databricks workspace values, most recently used first. */
	public List<Map<String, String>> getDatabricksWorkspaces()
	{
		List<Map<String, String>> res = new ArrayList<>();
		for (CoreCheckHistoryEntry e : ensureDatabricksSession().values())
		{
			res.add(e.getValues());
		}
		return res;
	}

	/** Remembers the workspace settings under {@code aAuthority} at the runtime LRU head, persists the top {@link #CORE_CHECK_HISTORY_PERSISTED_MAX} and saves. */
	public void recordDatabricksWorkspace(@Nullable String aAuthority, Map<String, String> aValues)
	{
		if (aAuthority == null || aAuthority.isBlank())
		{
			return;
		}
		databricksSessionHistory = record(ensureDatabricksSession(), databricksWorkspaces, aAuthority, aValues);
		save();
	}

	private SequencedMap<String, CoreCheckHistoryEntry> ensureDatabricksSession()
	{
		if (databricksSessionHistory == null)
		{
			databricksSessionHistory = hydrate(databricksWorkspaces);
		}
		return databricksSessionHistory;
	}

	private SequencedMap<String, CoreCheckHistoryEntry> ensureDefineCheckSession()
	{
		if (defineCheckSessionHistory == null)
		{
			defineCheckSessionHistory = hydrate(defineCheckHistory);
		}
		return defineCheckSessionHistory;
	}

	private static SequencedMap<String, CoreCheckHistoryEntry> hydrate(ConfigElement<CoreCheckHistory> aElement)
	{
		LinkedHashMap<String, CoreCheckHistoryEntry> session = new LinkedHashMap<>();
		CoreCheckHistory persisted = aElement.get().orElse(null);
		if (persisted != null && persisted.getEntries() != null)
		{
			for (CoreCheckHistoryEntry e : persisted.getEntries())
			{
				if (e != null && !e.getLibraryUri().isBlank())
				{
					session.put(e.getLibraryUri(), e);
				}
			}
		}
		return session;
	}

	/**
	 * Moves the {@code aLibraryUri}-keyed {@code aValues} to the head of the session LRU and rewrites the persisted slot with
	 * the top {@link #CORE_CHECK_HISTORY_PERSISTED_MAX}; the caller saves afterwards.
	 *
	 * @return the reordered session map, to be assigned back into its field
	 */
	private static SequencedMap<String, CoreCheckHistoryEntry> record(SequencedMap<String, CoreCheckHistoryEntry> aSession,
		ConfigElement<CoreCheckHistory> aElement, String aLibraryUri, @Nullable Map<String, String> aValues)
	{
		Map<String, String> values = aValues != null ? Map.copyOf(aValues) : Map.of();
		CoreCheckHistoryEntry entry = CoreCheckHistoryEntry.builder()
			.libraryUri(aLibraryUri)
			.lastUsedEpochMs(System.currentTimeMillis())
			.values(values)
			.build();
		// Removing first and rebuilding puts the library at the head, since LinkedHashMap keeps
		// insertion order and a plain put on an existing key would not move it.
		aSession.remove(aLibraryUri);
		LinkedHashMap<String, CoreCheckHistoryEntry> reordered = new LinkedHashMap<>();
		reordered.put(aLibraryUri, entry);
		reordered.putAll(aSession);
		// The caller's map is refilled in place and the reordered copy is returned; callers assign
		// the returned map back into their field.
		aSession.clear();
		aSession.putAll(reordered);
		List<CoreCheckHistoryEntry> persistedSlice = new ArrayList<>();
		for (CoreCheckHistoryEntry e : reordered.values())
		{
			persistedSlice.add(e);
			// The persisted slice stops at CORE_CHECK_HISTORY_PERSISTED_MAX, so older entries live
			// only in the session.
			if (persistedSlice.size() >= CORE_CHECK_HISTORY_PERSISTED_MAX) break;
		}
		aElement.set(CoreCheckHistory.builder().setEntries(persistedSlice).build());
		return reordered;
	}

	/**
	 * Remembers {@code aValues} for the given library at the runtime LRU head and saves. The persisted slot keeps the top
	 * {@link #CORE_CHECK_HISTORY_PERSISTED_MAX}.
	 *
	 * @param aLibraryUri library identity
	 * @param aValues     control id → value snapshot; defensively copied
	 */
	public void recordCoreCheckValues(@Nullable String aLibraryUri, Map<String, String> aValues)
	{
		if (aLibraryUri == null || aLibraryUri.isBlank())
		{
			return;
		}
		Map<String, String> values = aValues != null ? Map.copyOf(aValues) : Map.of();
		CoreCheckHistoryEntry entry = CoreCheckHistoryEntry.builder()
			.libraryUri(aLibraryUri)
			.lastUsedEpochMs(System.currentTimeMillis())
			.values(values)
			.build();
		SequencedMap<String, CoreCheckHistoryEntry> session = ensureCoreCheckSession();
		session.remove(aLibraryUri);
		LinkedHashMap<String, CoreCheckHistoryEntry> reordered = new LinkedHashMap<>();
		reordered.put(aLibraryUri, entry);
		reordered.putAll(session);
		// Unlike record(), the field is replaced by the new map rather than refilled.
		coreCheckSessionHistory = reordered;
		List<CoreCheckHistoryEntry> persistedSlice = new ArrayList<>();
		for (CoreCheckHistoryEntry e : reordered.values())
		{
			persistedSlice.add(e);
			if (persistedSlice.size() >= CORE_CHECK_HISTORY_PERSISTED_MAX) break;
		}
		CoreCheckHistory persisted = CoreCheckHistory.builder().setEntries(persistedSlice).build();
		coreCheckHistory.set(persisted);
		save();
	}

	// --- Appearance ---

	/**
	 * The font size stored for the default screen's key, {@link #DEFAULT_FONT_SIZE} when none
	 * was saved for it.
	 *
	 * @return font size in points
	 */
	public int getFontSize()
	{
		String key = ScreenKey.forDefaultScreen();
		ScreenKeyedFontSize val = fontSizeByScreen.get().orElse(null);
		Integer stored = val != null ? val.forScreen(key) : null;
		return stored != null ? stored : DEFAULT_FONT_SIZE;
	}

	/**
	 * Stores the font size for the default screen's key, leaving every other screen's size
	 * untouched.
	 *
	 * @param aSize the font size in points
	 */
	public void setFontSize(int aSize)
	{
		String key = ScreenKey.forDefaultScreen();
		ScreenKeyedFontSize existing = fontSizeByScreen.get().orElse(null);
		Map<String, Integer> map = (existing != null && existing.getByScreen() != null)
			? new LinkedHashMap<>(existing.getByScreen())
			: new LinkedHashMap<>();
		map.put(key, aSize);
		fontSizeByScreen.set(ScreenKeyedFontSize.builder().byScreen(map).build());
	}

	// --- Display ---

	public TableView.ValueDisplayMode getValueDisplayMode()
	{
		// A stored name that is not a constant falls back to the default instead of failing; the
		// same rule holds for the getters below.
		try { return TableView.ValueDisplayMode.valueOf(valueDisplayMode.value()); }
		catch (IllegalArgumentException e) { return TableView.ValueDisplayMode.BOTH; }
	}

	public void setValueDisplayMode(TableView.ValueDisplayMode aMode)
	{
		valueDisplayMode.set(aMode.name());
	}

	public TableView.HeaderDisplayMode getHeaderDisplayMode()
	{
		try { return TableView.HeaderDisplayMode.valueOf(headerDisplayMode.value()); }
		catch (IllegalArgumentException e) { return TableView.HeaderDisplayMode.NAME_AND_LABEL; }
	}

	public void setHeaderDisplayMode(TableView.HeaderDisplayMode aMode)
	{
		headerDisplayMode.set(aMode.name());
	}

	public TableView.RowNumberDisplayMode getRowNumberDisplayMode()
	{
		try { return TableView.RowNumberDisplayMode.valueOf(rowNumberDisplayMode.value()); }
		catch (IllegalArgumentException e) { return TableView.RowNumberDisplayMode.REAL; }
	}

	public void setRowNumberDisplayMode(TableView.RowNumberDisplayMode aMode)
	{
		rowNumberDisplayMode.set(aMode.name());
	}

	public UiViewContainer.TabLayout getTabLayout()
	{
		try { return UiViewContainer.TabLayout.valueOf(tabLayout.value()); }
		catch (IllegalArgumentException e) { return UiViewContainer.TabLayout.WRAPPING; }
	}

	public void setTabLayout(UiViewContainer.TabLayout aLayout)
	{
		tabLayout.set(aLayout.name());
	}

	public UiViewContainer.TabPlacement getTabPlacement()
	{
		try { return UiViewContainer.TabPlacement.valueOf(tabPlacement.value()); }
		catch (IllegalArgumentException e) { return UiViewContainer.TabPlacement.TOP; }
	}

	public void setTabPlacement(UiViewContainer.TabPlacement aPlacement)
	{
		tabPlacement.set(aPlacement.name());
	}

	private static Path userHome()
	{
		// With no user.home set, the working directory is used.
		String home = System.getProperty("user.home", ".");
		try
		{
			return Path.of(home);
		}
		catch (InvalidPathException ex)
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Ignoring unusable user.home \"" + home + "\": " + ex.getMessage()
					+ " Falling back to the working directory.");
			return Path.of(".");
		}
	}

	/** @return the folder the application stores its user config in ({@code ~/.ralsaniaDataBrowser}) */
	public static Path userDirectory()
	{
		return userHome().resolve(".ralsaniaDataBrowser");
	}

	/** The {@code config.json} in the application directory {@code aAppDir}, or {@code null} when none is given or it names no existing directory. */
	static @Nullable Path installAdminConfigFile(@Nullable String aAppDir)
	{
		if (aAppDir == null || aAppDir.isBlank()) return null;
		try
		{
			Path dir = Path.of(aAppDir);
			// An existing directory yields its config.json path whether or not that file exists;
			// adminConfigFile checks for the file itself.
			return Files.isDirectory(dir) ? dir.resolve("config.json") : null;
		}
		catch (InvalidPathException ex)
		{
			LOGGER.log(System.Logger.Level.WARNING,
				"Ignoring unusable " + APP_DIR_PROPERTY + " \"" + aAppDir + "\": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * The administrator config file in effect: the macOS file when it exists, otherwise the
	 * installation directory's. Both existing is a refusal to start.
	 */
	static @Nullable Path adminConfigFile(@Nullable String aAppDir, Path aMacFile)
		throws net.ralsania.config.AdminConfigException
	{
		Path install = installAdminConfigFile(aAppDir);
		boolean installExists = install != null && Files.isRegularFile(install);
		// A relative macOS path never counts as an existing file.
		boolean macExists = aMacFile.isAbsolute() && Files.isRegularFile(aMacFile);
		if (installExists && macExists)
		{
			throw new net.ralsania.config.AdminConfigException((Path)null, "two administrator files exist, "
				+ install + " and " + aMacFile
				+ "; keep one (the installation directory's on Windows and Linux, "
				+ aMacFile + " on macOS) and remove the other");
		}
		// When both are missing, the install path, or null, is returned, and the layered
		// controller treats it as an empty administrator layer.
		return macExists ? aMacFile : install;
	}

	/**
	 * Initialises the singleton with the user config file in {@link #userDirectory()} and the
	 * administrator file of {@link #adminConfigFile}.
	 */
	public static void initialize() throws net.ralsania.config.AdminConfigException
	{
		initialize(userDirectory().resolve("config.json"), adminConfigFile(System.getProperty(APP_DIR_PROPERTY), MAC_ADMIN_CONFIG));
	}

	/**
	 * Initialises the singleton with the given user config file and no administrator file.
	 *
	 * @param aConfigFile config file to read and write
	 */
	public static void initialize(Path aConfigFile)
	{
		try
		{
			initialize(aConfigFile, null);
		}
		catch (net.ralsania.config.AdminConfigException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/**
	 * Initialises the singleton with an explicit administrator config file, replacing any
	 * existing instance.
	 *
	 * @param aConfigFile user config file to read and write
	 * @param aAdminFile administrator config file, or {@code null}
	 * @throws net.ralsania.config.AdminConfigException when the administrator file cannot be used —
	 * the instance is not published
	 */
	public static void initialize(Path aConfigFile, @Nullable Path aAdminFile) throws net.ralsania.config.AdminConfigException
	{
		synchronized (INIT_LOCK)
		{
			AppConfig cfg = new AppConfig(aConfigFile, aAdminFile);
			try
			{
				cfg.load();
			}
			catch (net.ralsania.config.AdminConfigException ex)
			{
				// Recorded so get() re-throws this message instead of loading again on every call;
				// a later successful initialize clears it.
				initFailure = ex.getMessage();
				// A failure also removes a previously published instance.
				instance = null;
				throw ex;
			}
			initFailure = null;
			instance = cfg;
		}
	}

	/** Returns the singleton, initialising it lazily on first use; a failed initialisation is re-thrown as {@link IllegalStateException}. */
	public static AppConfig get()
	{
		// Fast path without the lock once published; the volatile read makes the fully loaded
		// instance visible.
		AppConfig cfg = instance;
		if (cfg != null)
		{
			return cfg;
		}
		synchronized (INIT_LOCK)
		{
			// Checked again under the lock so that only one thread runs the lazy initialise.
			if (instance == null)
			{
				String failed = initFailure;
				if (failed != null)
				{
					throw new IllegalStateException(failed);
				}
				try
				{
					initialize();
				}
				catch (net.ralsania.config.AdminConfigException ex)
				{
					throw new IllegalStateException(ex.getMessage(), ex);
				}
			}
			// initialize() either published an instance or threw, so the instance is non-null
			// here.
			return Objects.requireNonNull(instance);
		}
	}

}
