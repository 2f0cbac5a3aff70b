package net.ralsania.dataviewer.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Catalog of the project-relative configuration paths of the assistant ({@code ai.*}), matching the
 * elements of {@link AiConfig}. A feature path joins {@link AiFeature#PATH_PREFIX} with the feature
 * key.
 *
 * @see AiConfig
 */
public final class AiConfigPaths
{
  // --- tuning --------------------------------------------------------------------------------

  /** Preferred model; must fit the active provider (e.g. a Haiku model for Anthropic). */
  public static final String MODEL = "ai.model";
  /** Maximum number of tool calls of a message. */
  public static final String MAX_TOOL_CALLS = "ai.maxToolCalls";
  /** Context window size. */
  public static final String WINDOW_SIZE = "ai.windowSize";
  /** Maximum output length of a single provider call. */
  public static final String MAX_TOKENS = "ai.maxTokens";
  /** Intermediate rendering interval of the streamed response in milliseconds. */
  public static final String STREAM_REFRESH_MS = "ai.streamRefreshMs";

  // --- providers & credentials ---------------------------------------------------------------

  /** Active provider id. */
  public static final String PROVIDER = "ai.provider";
  /** Anthropic API key. */
  public static final String ANTHROPIC_API_KEY = "ai.anthropic.apiKey";
  /** OpenAI API key. */
  public static final String OPENAI_API_KEY = "ai.openai.apiKey";
  /** Base-URL override of the Anthropic endpoint. */
  public static final String ANTHROPIC_BASE_URL = "ai.anthropic.baseUrl";
  /** Base-URL override of the OpenAI-compatible endpoint. */
  public static final String OPENAI_BASE_URL = "ai.openai.baseUrl";
  /** Model at the OpenAI-compatible endpoint. */
  public static final String OPENAI_MODEL = "ai.openai.model";

  // --- voice input (Whisper) -----------------------------------------------------------------

  /** Whisper API key. */
  public static final String WHISPER_API_KEY = "ai.whisper.apiKey";
  /** Base-URL override of the Whisper endpoint. */
  public static final String WHISPER_BASE_URL = "ai.whisper.baseUrl";
  /** Whisper model (default {@code whisper-1}). */
  public static final String WHISPER_MODEL = "ai.whisper.model";
  /** Default language. */
  public static final String WHISPER_LANGUAGE = "ai.whisper.language";
  /** Cut silence beyond the voice threshold from the recording, default off. */
  public static final String WHISPER_TRIM_SILENCE = "ai.whisper.trimSilence";
  /** Silence threshold in dBFS, default -40. */
  public static final String WHISPER_VOICE_THRESHOLD_DBFS = "ai.whisper.voiceThresholdDbfs";
  /** Preferred recording microphone by device name. */
  public static final String WHISPER_MICROPHONE = "ai.whisper.microphone";
  /** Send the transcribed prompt to the agent loop automatically, default off. */
  public static final String VOICE_AUTO_SEND = "ai.voice.autoSend";

  // --- tool transparency ---------------------------------------------------------------------

  /** Render tool calls, arguments and results unabridged in the chat bubble, default off. */
  public static final String TOOL_VERBOSE = "ai.tool.verbose";

  // --- policy --------------------------------------------------------------------------------

  /** Data access level of the assistant: ALL, STATISTICS or NONE, default ALL. */
  public static final String DATA_ACCESS = "ai.dataAccess";
  /** Minimum cell count for statistics disclosure control (0 = off). */
  public static final String STATISTICS_MIN_CELL_COUNT = "ai.statistics.minCellCount";

  /** All project-relative {@code ai.*} paths: the flat ones above, then one per {@link AiFeature}. */
  public static final List<String> ALL = buildAll();

  /**
   * Constants holder; not instantiable.
   */
  private AiConfigPaths()
  {
  }

  /**
   * The order is the flat paths in declaration order, then the feature paths in enum order. A new
   * flat path must be added here as well as in AiConfig, or it is missing from ALL and from the
   * extension's declared config paths.
   */
  private static List<String> buildAll()
  {
    // A mutable copy is needed because List.of is immutable and the feature paths are appended
    // below.
    List<String> all = new ArrayList<>(List.of(
        MODEL, MAX_TOOL_CALLS, WINDOW_SIZE, MAX_TOKENS, STREAM_REFRESH_MS,
        PROVIDER, ANTHROPIC_API_KEY, OPENAI_API_KEY, ANTHROPIC_BASE_URL, OPENAI_BASE_URL, OPENAI_MODEL,
        WHISPER_API_KEY, WHISPER_BASE_URL, WHISPER_MODEL, WHISPER_LANGUAGE, WHISPER_TRIM_SILENCE,
        WHISPER_VOICE_THRESHOLD_DBFS, WHISPER_MICROPHONE, VOICE_AUTO_SEND,
        TOOL_VERBOSE, DATA_ACCESS, STATISTICS_MIN_CELL_COUNT));
    for (AiFeature f : AiFeature.values())
    {
      all.add(f.path());
    }
    // The result is immutable, so ALL cannot be changed by callers.
    return List.copyOf(all);
  }

  /** Immutable set of all paths for the extension contract. */
  public static Set<String> all()
  {
    // A new set is built on every call; Set.copyOf would throw on a duplicate path only if ALL
    // held nulls, and it silently drops duplicates.
    return Set.copyOf(ALL);
  }
}
