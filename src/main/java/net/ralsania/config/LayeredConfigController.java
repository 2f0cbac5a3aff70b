package net.ralsania.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jspecify.annotations.Nullable;

/**
 * The user file over an administrator file. Values of the administrator file are defaults
 * ({@link ConfigSource#GLOBAL}); its {@code "$policy": {"locked": ["path.prefix", ...]}} locks every
 * setting at or below a prefix to the administrator's value. The user file is the one written.
 */
public class LayeredConfigController extends AbstractConfigController {
    private static final System.Logger LOGGER = System.getLogger(LayeredConfigController.class.getName());
    static final String POLICY = "$policy";
    static final String POLICY_LOCKED = "locked";

    private final ConfigController user;
    private final ConfigController admin;
    /**
     * Replaced as a whole unmodifiable set on each load, so readers see the old or the new locks,
     * never a mix.
     */
    private volatile Set<String> locks = Set.of();
    /**
     * Read once per load; setting it after load() takes effect only at the next load.
     */
    private volatile @Nullable Function<String, Optional<String>> lockPrefixValidator;

    public LayeredConfigController(ConfigController aUser, ConfigController aAdmin) {
        user = aUser;
        admin = aAdmin;
    }

    @Override
    public ObjectMapper getMapper() {
        // Administrator values are converted with the user's mapper too.
        return user.getMapper();
    }

    /** A validator giving the reason a lock prefix is refused, or empty to accept it. */
    public void setLockPrefixValidator(Function<String, Optional<String>> aValidator) {
        lockPrefixValidator = aValidator;
    }

    /**
     * Loads the administrator file, then the user file.
     *
     * @throws AdminConfigException when the administrator file or its policy cannot be used
     * @throws IOException when the user file cannot be read
     */
    public void load() throws IOException {
        try {
            // The administrator file comes first, since its locks decide which user values count.
            admin.load();
        } catch (IOException ex) {
            // Every administrator failure surfaces as AdminConfigException, so callers can tell it
            // from a user-file IOException.
            throw ex instanceof AdminConfigException ace ? ace : new AdminConfigException(admin.getFile(), ex.getMessage());
        }
        // Assigned only when the policy reads cleanly; a refused policy throws here and the
        // previous locks stay.
        locks = Collections.unmodifiableSet(readLocks());
        try {
            user.load();
        } finally {
            // Fires even when the user file fails to load, since the administrator values and
            // locks have already changed.
            fireChanged(null);
        }
    }

    private Set<String> readLocks() throws AdminConfigException {
        // The TreeSet drops duplicate prefixes and keeps them sorted, so lockFor reports the first
        // covering prefix in that order.
        Set<String> read = new TreeSet<>();
        JsonNode policy = admin.root().get(POLICY);
        if (policy == null) {
            return read;
        }
        if (!policy.isObject()) {
            throw new AdminConfigException(admin.getFile(), "\"" + POLICY + "\" must be an object");
        }
        for (Iterator<String> it = policy.fieldNames(); it.hasNext();) {
            String key = it.next();
            // Any key besides "locked" is refused, so a misspelt policy key cannot silently lock
            // nothing.
            if (!POLICY_LOCKED.equals(key)) {
                throw new AdminConfigException(admin.getFile(), "\"" + POLICY + "\" has the unknown key \"" + key + "\"");
            }
        }
        // path() gives a missing node for an absent list, and it iterates as empty: a policy
        // without "locked" locks nothing.
        JsonNode locked = policy.path(POLICY_LOCKED);
        if (!locked.isMissingNode() && !locked.isArray()) {
            throw new AdminConfigException(admin.getFile(), "\"" + POLICY + "." + POLICY_LOCKED + "\" must be an array of paths");
        }
        // Read into a local so that one load checks every prefix with the same validator.
        Function<String, Optional<String>> validator = lockPrefixValidator;
        for (JsonNode entry : locked) {
            if (!entry.isTextual() || entry.asText().isBlank()) {
                throw new AdminConfigException(admin.getFile(), "\"" + POLICY + "." + POLICY_LOCKED + "\" holds " + entry + ", which is no path");
            }
            String prefix = entry.asText();
            Optional<String> refusal = validator == null ? Optional.empty() : validator.apply(prefix);
            if (refusal.isPresent()) {
                // The first refused prefix aborts the whole load.
                throw new AdminConfigException(admin.getFile(), "the lock " + refusal.get());
            }
            read.add(prefix);
        }
        return read;
    }

    public void save() throws IOException {
        user.save();
    }

    @Override
    public boolean isLocked(String aPath) {
        return lockFor(aPath) != null;
    }

    private @Nullable String lockFor(String aPath) {
        for (String lock : locks) {
            if (covers(lock, aPath)) {
                return lock;
            }
        }
        return null;
    }

    /** The lock prefixes of the administrator file. */
    public Set<String> lockedPaths() {
        return locks;
    }

    /** The effective node at a path: the administrator's while locked, else the user's, else the administrator's. */
    public @Nullable JsonNode getNode(String aPath) {
        // While locked, the user's node is ignored even when the administrator holds none; null is
        // returned rather than the user's node.
        if (isLocked(aPath)) {
            return admin.getNode(aPath);
        }
        JsonNode node = user.getNode(aPath);
        return node != null ? node : admin.getNode(aPath);
    }

    public @Nullable JsonNode getGlobalNode(String aPath) {
        return admin.getNode(aPath);
    }

    /** Writes a user node. */
    public void set(String aPath, JsonNode aNode) {
        putUser(aPath, aNode);
    }

    /** The locks that cover no registered path. */
    public List<String> unmatchedLockedPaths() {
        List<String> unmatched = new ArrayList<>();
        for (String lock : locks) {
            // Every registered path is checked for each lock; a lock covering none of them affects
            // no registered setting.
            if (registeredPaths().stream().noneMatch(p -> covers(lock, p))) {
                unmatched.add(lock);
            }
        }
        return unmatched;
    }

    /** Of the given paths, those locked without an administrator value, each with its lock. */
    public Map<String, String> lockedWithoutAdminValue(Set<String> aPaths) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String path : aPaths) {
            String lock = lockFor(path);
            JsonNode value = admin.getNode(path);
            // A JSON null counts as no value, as does an absent node.
            if (lock != null && (value == null || value.isNull())) {
                result.put(path, lock);
            }
        }
        return result;
    }

    /** Refuses an administrator value of a locked, registered setting that does not read as the setting's type. */
    public void checkAdminValueTypes() throws AdminConfigException {
        for (Map.Entry<String, Class<?>> e : registeredTypes().entrySet()) {
            String path = e.getKey();
            Class<?> type = e.getValue();
            JsonNode value = admin.getNode(path);
            // Object settings take any JSON; unlocked values are only defaults and go unchecked;
            // null or absent values are reported by lockedWithoutAdminValue.
            if (type == Object.class || !isLocked(path) || value == null || value.isNull()) {
                continue;
            }
            boolean ok;
            if (type == String.class) {
                ok = value.isTextual();
            } else if (type == Integer.class) {
                // Refuses 1.0, 1.5, "1" and integers beyond 32 bits such as 3000000000.
                ok = value.isIntegralNumber() && value.canConvertToInt();
            } else if (type == Boolean.class) {
                // Only JSON true or false passes; the string "true" is refused.
                ok = value.isBoolean();
            } else {
                try {
                    // Other types go through the mapper; conversion failures arrive as IOException
                    // or IllegalArgumentException.
                    getMapper().treeToValue(value, type);
                    ok = true;
                } catch (IOException | IllegalArgumentException ex) {
                    ok = false;
                }
            }
            if (!ok) {
                // Stops at the first bad value, so one run reports one setting.
                throw new AdminConfigException(admin.getFile(), "the lock on \"" + path + "\" holds " + value
                        + ", which is not a valid " + type.getSimpleName());
            }
        }
    }

    /** Removes (and saves) the user values of registered settings under a lock; the paths removed. */
    public List<String> purgeLockedOverridePaths() {
        List<String> purged = new ArrayList<>();
        for (String path : registeredPaths()) {
            // Only locked paths are cleared; getNode never reads a user value under a lock.
            if (isLocked(path) && user.writeUser(path, null)) {
                purged.add(path);
            }
        }
        if (!purged.isEmpty()) {
            try {
                user.save();
            } catch (IOException ex) {
                LOGGER.log(System.Logger.Level.WARNING, "Failed to save config: " + ex.getMessage(), ex);
            }
        }
        return purged;
    }

    @Override
    @Nullable JsonNode userNode(String aPath) {
        return user.getNode(aPath);
    }

    @Override
    @Nullable JsonNode globalNode(String aPath) {
        return admin.getNode(aPath);
    }

    @Override
    boolean writeUser(String aPath, @Nullable JsonNode aNode) {
        return user.writeUser(aPath, aNode);
    }
}
