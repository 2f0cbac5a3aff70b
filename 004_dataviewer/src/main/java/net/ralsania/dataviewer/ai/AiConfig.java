package net.ralsania.dataviewer.ai;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.ralsania.config.BooleanConfigElement;
import net.ralsania.config.IntConfigElement;
import net.ralsania.config.LayeredConfigController;
import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ui.AppConfig;

/**
 * All configuration paths of the assistant in one place: credentials, models, tuning values, voice
 * input, tool transparency, the data access policy and one switch per {@link AiFeature}. The
 * elements are registered on the controller at construction; every read consults the controller
 * and gets the value applicable at the time of the query.
 * <p>
 * The policy is read through {@link #dataAccessLevel()} and {@link #minCellCount()}: while a path
 * is locked, the administrator node is the authoritative source for the data access level.
 *
 * @see LayeredConfigController#isLocked(String)
 * @see AppConfig
 */
public final class AiConfig
{
  /** Preferred model; must fit the active provider (e.g. a Haiku model for Anthropic). */
  public final StringConfigElement aiModel;
  /** Maximum number of tool calls of a single user message (default: 25). */
  public final IntConfigElement aiMaxToolCalls;
  /** Context window size (default: 40). */
  public final IntConfigElement aiWindowSize;
  /** Maximum output length of a single provider call (default: 8192). */
  public final IntConfigElement aiMaxTokens;
  /** Intermediate rendering interval of the streamed response in milliseconds (default: 250). */
  public final IntConfigElement aiStreamRefreshMs;

  /** Active provider id. */
  public final StringConfigElement aiProvider;
  /** Anthropic API key. */
  public final StringConfigElement aiAnthropicApiKey;
  /** OpenAI API key. */
  public final StringConfigElement aiOpenAiApiKey;
  /** Base-URL override of the Anthropic endpoint (also possible via env var / java property). */
  public final StringConfigElement aiAnthropicBaseUrl;
  /** Base-URL override of the OpenAI-compatible endpoint (also possible via env var / java property). */
  public final StringConfigElement aiOpenAiBaseUrl;
  /** Model at the OpenAI-compatible endpoint (also possible via env var / java property). */
  public final StringConfigElement aiOpenAiModel;
  /** Voice input: API key for the Whisper endpoint. */
  public final StringConfigElement whisperApiKey;
  /** Voice input: base-URL override of the Whisper endpoint. */
  public final StringConfigElement whisperBaseUrl;
  /** Voice input: Whisper model (default {@code whisper-1}). */
  public final StringConfigElement whisperModel;
  /** Voice input: default language. */
  public final StringConfigElement whisperLanguage;

  /**
   * Voice input: cut silence beyond {@link #whisperVoiceThresholdDbfs} from the recording (default
   * off).
   */
  public final BooleanConfigElement whisperTrimSilence;
  /** Voice input: silence threshold in dBFS (default -40). */
  public final IntConfigElement whisperVoiceThresholdDbfs;
  /** Voice input: preferred microphone by device name. */
  public final StringConfigElement whisperMicrophone;
  /**
   * Voice input: send the transcribed prompt automatically to the agent loop (default off).
   */
  public final BooleanConfigElement aiVoiceAutoSend;
  /**
   * Tool transparency: render tool calls, arguments and results fully unabridged in the chat bubble.
   * Default off.
   */
  public final BooleanConfigElement aiToolVerbose;

  /** Controller that delivers the lock state and the admin-authored values of a path. */
  private final LayeredConfigController controller;

  /** Booleans per execution feature; an element is present for every feature. */
  private final Map<AiFeature, BooleanConfigElement> aiFeatures;

  /** Maximum for {@code ai.statistics.minCellCount} on the Settings page. */
  public static final int MAX_MIN_CELL_COUNT = 1_000_000;

  private static final System.Logger LOGGER = System.getLogger(AiConfig.class.getName());

  /**
   * Binds the configuration of the assistant to the configuration controller and registers every
   * element of the layer on it.
   */
  public AiConfig(final LayeredConfigController aController)
  {
    // Kept so that isLocked and the raw node reads of the policy paths ask the same controller the
    // elements were registered on.
    controller = aController;
    // Each element's system property and environment variable are alternative sources next to the
    // stored value; which source wins is decided by the config element, not here.
    aiModel = (StringConfigElement) aController.stringElement("ai.model")
        .withDefault("claude-haiku-4-5-20251001")
        .withSystemProperty("anthropic.api.model").withEnvVar("ANTHROPIC_API_MODEL");
    aiMaxToolCalls = aController.intElement("ai.maxToolCalls").withDefault(25);
    aiWindowSize = aController.intElement("ai.windowSize").withDefault(40);
    aiMaxTokens = aController.intElement("ai.maxTokens").withDefault(8192);
    aiStreamRefreshMs = aController.intElement("ai.streamRefreshMs").withDefault(250);
    // The provider has no default, so an unset provider reads as an empty Optional.
    aiProvider = (StringConfigElement) aController.stringElement("ai.provider")
        .withSystemProperty("ralsania.ai.provider").withEnvVar("RALSANIA_AI_PROVIDER");
    aiAnthropicApiKey = (StringConfigElement) aController.stringElement("ai.anthropic.apiKey")
        .withSystemProperty("anthropic.api.key").withEnvVar("ANTHROPIC_API_KEY");
    aiOpenAiApiKey = (StringConfigElement) aController.stringElement("ai.openai.apiKey")
        .withSystemProperty("openai.api.key").withEnvVar("OPENAI_API_KEY");
    aiAnthropicBaseUrl = (StringConfigElement) aController.stringElement("ai.anthropic.baseUrl")
        .withSystemProperty("anthropic.api.url").withEnvVar("ANTHROPIC_API_URL");
    aiOpenAiBaseUrl = (StringConfigElement) aController.stringElement("ai.openai.baseUrl")
        .withSystemProperty("openai.api.url").withEnvVar("OPENAI_API_URL");
    aiOpenAiModel = (StringConfigElement) aController.stringElement("ai.openai.model").withDefault("gpt-4o-mini")
        .withSystemProperty("openai.api.model").withEnvVar("OPENAI_API_MODEL");
    whisperApiKey = (StringConfigElement) aController.stringElement("ai.whisper.apiKey")
        .withSystemProperty("whisper.api.key").withEnvVar("WHISPER_API_KEY");
    whisperBaseUrl = (StringConfigElement) aController.stringElement("ai.whisper.baseUrl")
        .withSystemProperty("whisper.api.url").withEnvVar("WHISPER_API_URL");
    whisperModel = (StringConfigElement) aController.stringElement("ai.whisper.model").withDefault("whisper-1")
        .withSystemProperty("whisper.api.model").withEnvVar("WHISPER_API_MODEL");
    whisperLanguage = (StringConfigElement) aController.stringElement("ai.whisper.language")
        .withSystemProperty("whisper.language").withEnvVar("WHISPER_LANGUAGE");
    whisperTrimSilence = aController.booleanElement("ai.whisper.trimSilence").withDefault(false);
    whisperVoiceThresholdDbfs = aController.intElement("ai.whisper.voiceThresholdDbfs")
        .withDefault(-40);
    // The only element without a default and without a cast; an unset microphone is read as empty.
    whisperMicrophone = aController.stringElement("ai.whisper.microphone");
    aiVoiceAutoSend = aController.booleanElement("ai.voice.autoSend").withDefault(false);
    aiToolVerbose = aController.booleanElement("ai.tool.verbose").withDefault(false);
    // Stored as the enum name string so that DataAccessLevel.parse can read both this element and
    // the raw admin node the same way.
    aiDataAccess = aController.stringElement("ai.dataAccess")
        .withDefault(DataAccessLevel.ALL.name());
    // Default 0 means statistics disclosure control is off until a value is set.
    aiStatisticsMinCellCount = aController.intElement("ai.statistics.minCellCount")
        .withDefault(0);
    // EnumMap over all constants guarantees one switch per feature, which feature() relies on; a
    // new AiFeature constant is registered here with default true without further changes.
    Map<AiFeature, BooleanConfigElement> features = new EnumMap<>(AiFeature.class);
    for (AiFeature f : AiFeature.values())
    {
      features.put(f, aController.booleanElement(f.path()).withDefault(true));
    }
    // Read-only view so callers of feature() cannot add or remove switches after construction.
    aiFeatures = Collections.unmodifiableMap(features);
  }

  /**
   * Data access level of the assistant: which kind of data feeds the agent's tools (default ALL).
   * While the path is locked, {@link #dataAccessLevel()} reads the administrator node directly
   * instead of this element.
   */
  public final StringConfigElement aiDataAccess;

  /**
   * Minimum cell count for statistics disclosure control; {@code 0} is off. See
   * {@link #minCellCount()} for how missing, invalid and locked values are read.
   */
  public final IntConfigElement aiStatisticsMinCellCount;

  /**
   * Live switch of a feature; the requireNonNull wire never fires because every feature has an
   * element.
   */
  public BooleanConfigElement feature(final AiFeature aFeature)
  {
    // Only null if the map lacked a feature, which the constructor loop rules out.
    return Objects.requireNonNull(aiFeatures.get(aFeature), "every feature has a switch");
  }

  /**
   * Whether the admin has locked a project-relative {@code ai.*} path against layer overrides.
   * Delegates to the controller that is bound at construction time.
   */
  public boolean isLocked(final String aRelativePath)
  {
    return controller.isLocked(aRelativePath);
  }

  /**
   * Live read of the data access level. While {@code ai.dataAccess} is locked, the administrator
   * node is the authoritative source and an unknown value is parsed with a warning; otherwise the
   * element's value is parsed without warning.
   */
  public DataAccessLevel dataAccessLevel()
  {
    String path = "ai.dataAccess";
    if (isLocked(path))
    {
      // While locked, the admin value is read directly from the global node, bypassing any project
      // or layer value of the element.
      JsonNode admin = controller.getGlobalNode("ai.dataAccess");
      // A missing node and an explicit JSON null are both passed on as null, so parse sees one
      // "absent" case.
      String raw = admin != null && !admin.isNull() ? admin.asText() : null;
      // The true flag makes parse warn about an unknown value only when the path is locked.
      return DataAccessLevel.parse(raw, true);
    }
    return DataAccessLevel.parse(aiDataAccess.get().orElse(null), false);
  }

  /**
   * Live read of the statistics suppression (see {@link #aiStatisticsMinCellCount}). A missing
   * value is 0 (warned only while locked). A non-integer or negative value warns and is 0, or
   * {@link Integer#MAX_VALUE} (every statistic withheld) while locked. A value above
   * {@link #MAX_MIN_CELL_COUNT} is kept but warned about.
   */
  public int minCellCount()
  {
    String path = "ai.statistics.minCellCount";
    boolean locked = isLocked(path);
    // The raw node is read instead of the IntConfigElement so that non-integers, overflow and
    // negatives can be detected and handled by lock state.
    JsonNode node = controller.getNode(path);
    if (node == null || node.isNull())
    {
      // Unlocked absence is the ordinary case and stays silent; a lock without a value is worth a
      // warning.
      if (locked)
      {
        LOGGER.log(System.Logger.Level.WARNING, "{0} is locked without a value: the default 0 (off) holds", path);
      }
      return 0;
    }
    // Rejects decimals such as 3.5, strings and integers outside int range, for example
    // 3000000000, which canConvertToInt reports as not convertible.
    if (!node.isIntegralNumber() || !node.canConvertToInt())
    {
      return invalidMinCellCount(path, node.toString(), locked);
    }
    int value = node.asInt();
    // Negative values are treated as invalid rather than clamped, so a locked -1 withholds
    // everything instead of switching the control off.
    if (value < 0)
    {
      return invalidMinCellCount(path, Integer.toString(value), locked);
    }
    // Values above the Settings maximum are still returned unchanged; only a warning is logged.
    if (value > MAX_MIN_CELL_COUNT)
    {
      LOGGER.log(System.Logger.Level.WARNING,
          "{0} = {1} is above the Settings page''s {2}: every statistic is withheld", path, value, MAX_MIN_CELL_COUNT);
    }
    return value;
  }

  /**
   * Fail closed while locked: Integer.MAX_VALUE means no cell can reach the threshold, so every
   * statistic is withheld. Unlocked, invalid input turns the control off instead.
   */
  private static int invalidMinCellCount(final String aPath, final String aValue, final boolean aLocked)
  {
    if (aLocked)
    {
      LOGGER.log(System.Logger.Level.WARNING,
          "{0} = {1} is locked but not a whole number >= 0: every statistic is withheld (fail closed)", aPath, aValue);
      return Integer.MAX_VALUE;
    }
    LOGGER.log(System.Logger.Level.WARNING,
        "{0} = {1} is not a whole number >= 0: the minimum cell count is off", aPath, aValue);
    return 0;
  }

  /** Binds the configuration of the running instance. */
  public static AiConfig current()
  {
    // Each call builds a new AiConfig and registers the elements again on the controller of the
    // running instance.
    return over(AppConfig.get());
  }

  /**
   * Binds the configuration of a given instance.
   */
  public static AiConfig over(final AppConfig aConfig)
  {
    // Construction itself registers every ai.* element, which is why declareConfig calls this and
    // ignores the result.
    return new AiConfig(aConfig.getController());
  }
}
