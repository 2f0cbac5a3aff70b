package net.ralsania.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.Nullable;

/** Creates the elements of a controller, remembers their paths and tells them of changes. */
abstract class AbstractConfigController {
    /** The registered paths with the type of their element. */
    private final Map<String, Class<?>> registered = new LinkedHashMap<>();
    /**
     * Held weakly so elements no one references any more can be collected; dead references are
     * pruned at each register.
     */
    private final List<WeakReference<ConfigElement<?>>> elements = new ArrayList<>();

    public abstract ObjectMapper getMapper();

    public abstract boolean isLocked(String aPath);

    abstract @Nullable JsonNode userNode(String aPath);

    abstract @Nullable JsonNode globalNode(String aPath);

    /** Writes ({@code null}: removes) the user value at a path; whether anything changed. */
    abstract boolean writeUser(String aPath, @Nullable JsonNode aNode);

    /**
     * Listeners are told even when writeUser reports no change.
     */
    final void putUser(String aPath, @Nullable JsonNode aNode) {
        writeUser(aPath, aNode);
        fireChanged(aPath);
    }

    public StringConfigElement stringElement(String aPath) {
        return register(new StringConfigElement(this, aPath));
    }

    public IntConfigElement intElement(String aPath) {
        return register(new IntConfigElement(this, aPath));
    }

    public BooleanConfigElement booleanElement(String aPath) {
        return register(new BooleanConfigElement(this, aPath));
    }

    public <T> ConfigElement<T> element(String aPath, Class<T> aType) {
        return register(new ConfigElement<>(this, aPath, aType));
    }

    private synchronized <E extends ConfigElement<?>> E register(E aElement) {
        // A path registered twice keeps the latest type; both elements stay in the list and both
        // are told of changes.
        registered.put(aElement.getPath(), aElement.getType());
        elements.removeIf(r -> r.get() == null);
        elements.add(new WeakReference<>(aElement));
        return aElement;
    }

    /** The paths of all elements created so far, and those declared. */
    public synchronized Collection<String> registeredPaths() {
        return List.copyOf(registered.keySet());
    }

    /** Registers paths that have no element here, e.g. an extension's settings. */
    public synchronized void declarePaths(Collection<String> aPaths) {
        for (String path : aPaths) {
            // putIfAbsent keeps an element's real type rather than the Object.class of a
            // declaration.
            registered.putIfAbsent(path, Object.class);
        }
    }

    synchronized Map<String, Class<?>> registeredTypes() {
        return new LinkedHashMap<>(registered);
    }

    /** Tells every element at, above or below {@code aPath}; {@code null} tells all. */
    void fireChanged(@Nullable String aPath) {
        List<ConfigElement<?>> targets = new ArrayList<>();
        // Targets are collected under the lock and told afterwards, so listeners run without
        // holding it.
        synchronized (this) {
            for (WeakReference<ConfigElement<?>> ref : elements) {
                ConfigElement<?> e = ref.get();
                // Both directions: a change at "window" tells "window.bounds", and a change at
                // "window.bounds" tells "window".
                if (e != null && (aPath == null || covers(aPath, e.getPath()) || covers(e.getPath(), aPath))) {
                    targets.add(e);
                }
            }
        }
        targets.forEach(ConfigElement::fireChanged);
    }

    /** Whether {@code aPrefix} is {@code aPath} or one of its parents. */
    static boolean covers(String aPrefix, String aPath) {
        // The separator is required: covers("a", "a.b") is true, covers("a", "ab") is false.
        return aPath.equals(aPrefix) || aPath.startsWith(aPrefix + ".") || aPath.startsWith(aPrefix + "[");
    }

    static @Nullable JsonNode nodeAt(JsonNode aRoot, String aPath) {
        JsonNode node = aRoot;
        // Only dots split the path; a segment like "list[0]" is looked up as a literal key.
        for (String key : aPath.split("\\.")) {
            // get on a value or an array returns null for a key, so a path through a non-object
            // yields null.
            node = node.get(key);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** Sets or ({@code null}) removes the node at a path; removal drops parents left empty. */
    static boolean putAt(ObjectNode aRoot, String aPath, @Nullable JsonNode aNode) {
        String[] keys = aPath.split("\\.");
        List<ObjectNode> parents = new ArrayList<>();
        ObjectNode parent = aRoot;
        for (int i = 0; i < keys.length - 1; i++) {
            parents.add(parent);
            JsonNode child = parent.get(keys[i]);
            // A non-object in the way is replaced by a new object when setting; when removing
            // there is nothing to remove.
            if (child instanceof ObjectNode obj) {
                parent = obj;
            } else if (aNode == null) {
                return false;
            } else {
                parent = parent.putObject(keys[i]);
            }
        }
        String last = keys[keys.length - 1];
        if (aNode != null) {
            parent.set(last, aNode);
            return true;
        }
        if (parent.remove(last) == null) {
            return false;
        }
        // Example: removing "a.b.c" where c was b's only key drops b, and then a if it is left
        // empty. The root itself is never removed.
        for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
            parents.get(i).remove(keys[i]);
            parent = parents.get(i);
        }
        return true;
    }
}
