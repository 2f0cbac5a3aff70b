/*
 * A boolean setting whose value() turns an absent value into false, and whose withDefault is
 * narrowed to return this type so chained calls keep value().
 */
package net.ralsania.config;

import org.jspecify.annotations.Nullable;

public class BooleanConfigElement extends ConfigElement<Boolean> {
    BooleanConfigElement(AbstractConfigController aController, String aPath) {
        super(aController, aPath, Boolean.class);
    }

    @Override
    public BooleanConfigElement withDefault(@Nullable Boolean aDefault) {
        super.withDefault(aDefault);
        return this;
    }

    /** The value in effect, {@code false} when there is none. */
    public boolean value() {
        // A default of true still applies here, because get() already returns the default when no
        // layer holds a value.
        return get().orElse(false);
    }
}
