package net.ralsania.dataviewer.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.dataviewer.ui.ViewerMain;

import org.jspecify.annotations.Nullable;

/**
 * Loads optional overrides for agent tool descriptions and parameter schemas
 * from a JSON file. The file is searched in two places:
 * <ol>
 * <li>The dataviewer application directory
 * ({@link ViewerMain#getApplicationDirectory()})</li>
 * <li>The classpath resource {@value #FILE_NAME} bundled with this
 * module</li>
 * </ol>
 *
 * <p>Overriding is opt-in: tools whose names are not present in the file keep
 * their hard-coded {@code ToolDefinition}. An entry without a
 * {@code parameters} object is skipped; a missing description becomes an
 * empty string.</p>
 *
 * <p>File schema:</p>
 *
 * <pre>
 * {
 *   "tools": {
 *     "get_open_libraries": {
 *       "description": "...",
 *       "requiresConfirmation": false,        // optional
 *       "parameters": { ... JSON schema ... }
 *     }
 *   }
 * }
 * </pre>
 */
final class AgentToolDefinitions {

	/**
	 * Name of the override file, resolved both against the application directory and relative to
	 * this class's package on the classpath.
	 */
	static final String FILE_NAME = "ai_agent_tools.json";
	private static final System.Logger LOGGER = System.getLogger(AgentToolDefinitions.class.getName());
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, ToolDefinition> byName;

	private AgentToolDefinitions(Map<String, ToolDefinition> byName) {
		this.byName = byName;
	}

	/**
	 * Load overrides from the dataviewer application directory if present, else
	 * from the bundled classpath resource, else return an empty definition set.
	 */
	static AgentToolDefinitions load() {
		// The application directory copy wins over the bundled resource, so a user can change tool
		// texts without touching the jar.
		File file = new File(ViewerMain.getApplicationDirectory(), FILE_NAME);
		// A directory or missing path fails isFile() and falls through to the classpath resource
		// without logging.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				LOGGER.log(System.Logger.Level.INFO, "Loading agent tool definitions from {0}.", file);
				return new AgentToolDefinitions(parse(in));
			} catch (IOException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "Failed to read " + file + "; falling back to classpath defaults.", ex);
			}
		}
		// Class-relative lookup: the resource must sit in the same package directory as this
		// class.
		URL res = AgentToolDefinitions.class.getResource(FILE_NAME);
		if (res != null) {
			try (InputStream in = res.openStream()) {
				LOGGER.log(System.Logger.Level.DEBUG, "Loading agent tool definitions from classpath {0}.", res);
				return new AgentToolDefinitions(parse(in));
			} catch (IOException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "Failed to read classpath resource " + res + "; tools will use hard-coded defaults.", ex);
			}
		} else {
			LOGGER.log(System.Logger.Level.WARNING, "No {0} found on classpath; tools will use hard-coded defaults.", FILE_NAME);
		}
		// An empty map makes decorate return every tool unchanged, so the hard-coded definitions
		// apply.
		return new AgentToolDefinitions(new LinkedHashMap<>());
	}

	private static Map<String, ToolDefinition> parse(InputStream in) throws IOException {
		JsonNode root = MAPPER.readTree(in);
		JsonNode tools = root.get("tools");
		if (tools == null || !tools.isObject()) {
			throw new IOException("Missing or non-object 'tools' field in " + FILE_NAME + ".");
		}
		// LinkedHashMap keeps the file's order, though lookups are by name only.
		Map<String, ToolDefinition> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonNode> e : tools.properties()) {
			String name = e.getKey();
			JsonNode spec = e.getValue();
			if (!spec.isObject()) {
				LOGGER.log(System.Logger.Level.WARNING, "Ignoring non-object entry for tool ''{0}''.", name);
				continue;
			}
			// A missing or non-text description becomes "", which then replaces the tool's own
			// description entirely.
			String desc = spec.path("description").asText("");
			// Absent or non-boolean values count as false; decorate still keeps confirmation that
			// the hard-coded tool asked for.
			boolean requiresConfirmation = spec.path("requiresConfirmation").asBoolean(false);
			JsonNode schema = spec.get("parameters");
			// Without a schema object the whole entry is dropped rather than merged, so the tool
			// keeps its full hard-coded definition.
			if (schema == null || !schema.isObject()) {
				LOGGER.log(System.Logger.Level.WARNING, "Tool ''{0}'' has no 'parameters' object; skipping override.", name);
				continue;
			}
			// The key is also the advertised name, so a key must equal the hard-coded tool name or
			// it is never used.
			out.put(name, new ToolDefinition(name, desc, schema, requiresConfirmation));
		}
		return out;
	}

	/**
	 * Return the loaded definition for {@code name}, or {@code null} when no
	 * override is registered for that tool.
	 */
	@Nullable
	ToolDefinition getDefinition(String name) {
		return byName.get(name);
	}

	/**
	 * If an override exists for {@code tool}'s name, return a wrapper that
	 * advertises the overridden {@link ToolDefinition} but delegates execution
	 * to the original tool. Otherwise return {@code tool} unchanged.
	 */
	<C> Tool<C> decorate(Tool<C> tool) {
		String name = tool.getDefinition().name();
		// Lookup uses the hard-coded name; the override carries the same name because parse builds
		// it from the key.
		ToolDefinition override = byName.get(name);
		if (override == null) {
			return tool;
		}
		if (tool.getDefinition().requiresConfirmation() && !override.requiresConfirmation()) {
			override = new ToolDefinition(override.name(), override.description(), override.parameters(), true);
		}
		return new OverriddenTool<>(override, tool);
	}

	/**
	 * Only the advertised definition changes; argument handling stays with the wrapped tool, so an
	 * overridden schema must still fit what that tool reads.
	 */
	private static final class OverriddenTool<C> implements Tool<C>, PolicyTagged {
		private final ToolDefinition def;
		private final Tool<C> inner;

		OverriddenTool(ToolDefinition def, Tool<C> inner) {
			this.def = def;
			this.inner = inner;
		}

		@Override
		public ToolDefinition getDefinition() {
			return def;
		}

		@Override
		public String execute(JsonNode arguments, C context) throws ToolException {
			// Exceptions pass through unchanged, so callers cannot tell a wrapped tool from the
			// original.
			return inner.execute(arguments, context);
		}

		@Override
		public @Nullable AiFeature feature() {
			return inner instanceof PolicyTagged t ? t.feature() : null;
		}

		@Override
		public @Nullable DataClass dataClass() {
			return inner instanceof PolicyTagged t ? t.dataClass() : null;
		}
	}
}
