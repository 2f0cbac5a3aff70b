package net.ralsania.config;

/** Told after the value of an element may have changed. */
@FunctionalInterface
public interface ConfigChangeListener {
    /**
     * May be called when the value did not actually change, since every write notifies.
     */
    void changed(ConfigElement<?> aElement);
}
