/*
 * A typed setting that reads its value through the controller on each call and caches nothing.
 * getSource picks the winning layer, and get reads from that layer, converting JSON or environment
 * text to the type with the controller's mapper. Writes go through the controller, which then
 * calls fireChanged on the elements at, above or below the path. The settings made by the with
 * methods are volatile, so a value set on one thread is seen by readers on other threads.
 */
package net.ralsania.config;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.jspecify.annotations.Nullable;

/**
 * One typed setting at a dotted path. Its value comes from the first of: an administrator lock,
 * the system property, the environment variable, the user file, the administrator file, the
 * default (see {@link ConfigSource}).
 */
public class ConfigElement<T> {
    private static final System.Logger LOGGER = System.getLogger(ConfigElement.class.getName());

    private final AbstractConfigController controller;
    private final String path;
    private final Class<T> type;
    private volatile @Nullable T defaultValue;
    private volatile @Nullable String systemPropertyName;
    private volatile @Nullable String envVarName;
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The WeakHashMap drops a listener once the caller no longer references it, and it is guarded
     * by its own lock because the map is not thread-safe.
     */
    private final Set<ConfigChangeListener> weakListeners = Collections.newSetFromMap(new WeakHashMap<>());

    ConfigElement(AbstractConfigController aController, String aPath, Class<T> aType) {
        controller = aController;
        path = aPath;
        type = aType;
    }

    public ConfigElement<T> withDefault(@Nullable T aDefault) {
        defaultValue = aDefault;
        return this;
    }

    public ConfigElement<T> withSystemProperty(String aName) {
        systemPropertyName = aName;
        return this;
    }

    public ConfigElement<T> withEnvVar(String aName) {
        envVarName = aName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public @Nullable T getDefault() {
        return defaultValue;
    }

    public @Nullable String getSystemPropertyName() {
        return systemPropertyName;
    }

    public @Nullable String getEnvVarName() {
        return envVarName;
    }

    /** The value in effect. */
    public Optional<T> get() {
        return switch (getSource()) {
            // While the path is locked, only the administrator value or the default counts, and
            // user, property and environment values are ignored.
            case LOCKED -> getGlobalValue().or(() -> Optional.ofNullable(defaultValue));
            // Text that does not convert gives an empty result here, and lower layers are not
            // consulted.
            case SYSTEM_PROPERTY -> fromText(System.getProperty(systemPropertyName));
            case ENVIRONMENT -> fromText(System.getenv(envVarName));
            case USER -> getUserValue();
            case GLOBAL -> getGlobalValue();
            case DEFAULT -> Optional.ofNullable(defaultValue);
        };
    }

    public T getOrDefault(T aFallback) {
        return get().orElse(aFallback);
    }

    public @Nullable T getOrDefault() {
        // This adds the default when the chosen layer yields nothing, e.g. environment text that
        // does not convert to the type.
        return get().orElse(defaultValue);
    }

    public ConfigSource getSource() {
        // The order of these checks sets the precedence of the layers.
        if (controller.isLocked(path)) {
            return ConfigSource.LOCKED;
        }
        // An empty string counts as unset, e.g. -Dname= lets the environment variable or the files
        // decide.
        if (isSet(systemPropertyName == null ? null : System.getProperty(systemPropertyName))) {
            return ConfigSource.SYSTEM_PROPERTY;
        }
        if (isSet(envVarName == null ? null : System.getenv(envVarName))) {
            return ConfigSource.ENVIRONMENT;
        }
        // An unreadable user value converts to empty, so it falls through to the administrator
        // value or the default.
        if (getUserValue().isPresent()) {
            return ConfigSource.USER;
        }
        return getGlobalValue().isPresent() ? ConfigSource.GLOBAL : ConfigSource.DEFAULT;
    }

    /** Whether a write to the user file takes effect: no lock, system property or environment variable wins. */
    public boolean isWritable() {
        return switch (getSource()) {
            // USER, GLOBAL and DEFAULT fall into the default branch.
            case LOCKED, SYSTEM_PROPERTY, ENVIRONMENT -> false;
            default -> true;
        };
    }

    /** Whether a system property or environment variable supplies the value. */
    public boolean isOverridden() {
        ConfigSource source = getSource();
        return source == ConfigSource.SYSTEM_PROPERTY || source == ConfigSource.ENVIRONMENT;
    }

    public Optional<T> getUserValue() {
        return convert(controller.userNode(path));
    }

    public Optional<T> getGlobalValue() {
        return convert(controller.globalNode(path));
    }

    /** The value that applies once the user value is removed: the administrator's, else the default. */
    public Optional<T> getFallbackValue() {
        return getGlobalValue().or(() -> Optional.ofNullable(defaultValue));
    }

    /** Writes the user value; {@code null} removes it. */
    public void set(@Nullable T aValue) {
        // valueToTree uses the mapper's registered modules, and putUser fires the change event
        // even when the stored value stays the same.
        controller.putUser(path, aValue == null ? null : controller.getMapper().valueToTree(aValue));
    }

    /** Removes the user value. */
    public void remove() {
        controller.putUser(path, null);
    }

    public void addListener(ConfigChangeListener aListener) {
        listeners.add(aListener);
    }

    /** Adds a listener held only weakly: the caller keeps it alive. */
    public void addWeakListener(ConfigChangeListener aListener) {
        synchronized (weakListeners) {
            weakListeners.add(aListener);
        }
    }

    void fireChanged() {
        List<ConfigChangeListener> all;
        synchronized (weakListeners) {
            // The snapshot is taken under the lock so that callbacks may add weak listeners
            // without disturbing the iteration.
            all = List.copyOf(weakListeners);
        }
        for (ConfigChangeListener l : listeners) {
            l.changed(this);
        }
        for (ConfigChangeListener l : all) {
            l.changed(this);
        }
    }

    Class<T> getType() {
        return type;
    }

    private static boolean isSet(@Nullable String aText) {
        // Both null and empty text mean unset.
        return aText != null && !aText.isEmpty();
    }

    private Optional<T> fromText(@Nullable String aText) {
        // Wrapping the text as a JSON string relies on Jackson's string coercion, e.g. "8080" read
        // as an Integer gives 8080.
        return aText == null ? Optional.empty() : convert(TextNode.valueOf(aText));
    }

    private Optional<T> convert(@Nullable JsonNode aNode) {
        // A JSON null counts as absent, so a stored null lets the lower layers decide.
        if (aNode == null || aNode.isNull() || aNode.isMissingNode()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(controller.getMapper().treeToValue(aNode, type));
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Ignoring unreadable value of \"{0}\": {1}", path, ex.getMessage());
            return Optional.empty();
        }
    }
}
