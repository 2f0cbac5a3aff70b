package net.ralsania.config;

/** Where the value of a {@link ConfigElement} comes from, in order of precedence. */
public enum ConfigSource {
    /** An administrator lock: the administrator's value, or the default when the lock holds none. */
    LOCKED,
    /**
     * Ranks above the environment and both files, below only a lock.
     */
    SYSTEM_PROPERTY,
    ENVIRONMENT,
    /** The user file. */
    USER,
    /** An unlocked value of the administrator file. */
    GLOBAL,
    DEFAULT
}
