/*
 * String setting: binds a controller path to String and reads the value in effect, or null when
 * there is none.
 */
package net.ralsania.config;

import org.jspecify.annotations.Nullable;

public class StringConfigElement extends ConfigElement<String> {
    StringConfigElement(AbstractConfigController aController, String aPath) {
        super(aController, aPath, String.class);
    }

    @Override
    public StringConfigElement withDefault(@Nullable String aDefault) {
        super.withDefault(aDefault);
        // Returning this subtype lets withDefault chain into value() without a cast.
        return this;
    }

    /** The value in effect, {@code null} when there is none. */
    public @Nullable String value() {
        return get().orElse(null);
    }
}
