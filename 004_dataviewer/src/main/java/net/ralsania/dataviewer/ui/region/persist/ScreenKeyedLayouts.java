package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * The persisted window layouts, keyed by the screen-size key.
 *
 * <p>Each entry in {@link #getByScreen()} maps a {@code "<w>x<h>"} screen-size key (see {@link
 * ScreenKey}) to a {@link WindowLayouts}.
 *
 * <p>An absent map or a missing key yields no layout for that key.
 *
 * <p>It is a passive DTO: it stores data but performs no operations on it.
 */
@Data
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScreenKeyedLayouts {

    /**
     * The persisted layouts, one entry per screen-size key.
     *
     * @return the layout by screen-size key ({@code "<w>x<h>"}); may be {@code null}.
     */
    private final Map<String, WindowLayouts> byScreen;

    /**
     * Retrieve the persisted window layouts for a given screen-size key.
     *
     * @param aKey The screen-size key, e.g. {@code "2560x1440"}.
     * @return The persisted {@link WindowLayouts} for that key, or {@code null} when none is
     *     recorded for that screen size.
     */
    public @Nullable WindowLayouts forScreen(String aKey) {
        // A null map, as left by deserializing input without this field, yields null just like a
        // missing key.
        return byScreen == null ? null : byScreen.get(aKey);
    }

    /**
     * Create an empty holder backed by an empty, mutable map.
     *
     * @return An empty {@link ScreenKeyedLayouts}.
     */
    public static ScreenKeyedLayouts empty() {
        // Each call gets its own mutable LinkedHashMap, so adding screens to one empty holder
        // never affects another, and keys keep insertion order.
        return ScreenKeyedLayouts.builder().byScreen(new LinkedHashMap<>()).build();
    }
}
