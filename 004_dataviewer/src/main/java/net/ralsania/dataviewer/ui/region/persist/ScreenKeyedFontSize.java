package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * The persisted font-size preference, keyed by the screen-size key (the same {@code "<w>x<h>"} key
 * used by {@link ScreenKeyedLayouts}).
 *
 * <p>An absent map or a missing key for the current screen simply yields no stored size.
 *
 * <p>It is a passive DTO: it stores data but performs no operations on it.
 */
@Data
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScreenKeyedFontSize {

    /**
     * The per-screen-size persisted font sizes.
     *
     * @return the font size by screen-size key; may be {@code null}.
     */
    private final Map<String, Integer> byScreen;

    /**
     * Retrieve the font size stored for a given screen-size key.
     *
     * @param aKey The screen-size key, e.g. {@code "2560x1440"}.
     * @return The stored font size, or {@code null} when none is recorded for that key.
     */
    public @Nullable Integer forScreen(String aKey) {
        // A null map is treated like an absent key, so deserialized data without this field still
        // answers null.
        return byScreen == null ? null : byScreen.get(aKey);
    }

    /**
     * Create an empty holder backed by an empty, mutable map.
     *
     * @return An empty {@link ScreenKeyedFontSize}.
     */
    public static ScreenKeyedFontSize empty() {
        // A fresh LinkedHashMap per call keeps holders independent, and entries iterate in
        // insertion order.
        return ScreenKeyedFontSize.builder().byScreen(new LinkedHashMap<>()).build();
    }
}
