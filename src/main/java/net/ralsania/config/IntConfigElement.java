/*
 * Integer setting: binds a controller path to Integer and reads the value in effect as a primitive
 * int.
 */
package net.ralsania.config;

import org.jspecify.annotations.Nullable;

public class IntConfigElement extends ConfigElement<Integer> {
    IntConfigElement(AbstractConfigController aController, String aPath) {
        super(aController, aPath, Integer.class);
    }

    @Override
    public IntConfigElement withDefault(@Nullable Integer aDefault) {
        super.withDefault(aDefault);
        return this;
    }

    /** The value in effect, 0 when there is none. */
    public int value() {
        // Absence and an explicit 0 read alike here.
        return get().orElse(0);
    }
}
