package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * The persisted windows of one screen-size, each with its layout tree and region view stacks.
 *
 * <p>It is a passive DTO: it stores data but performs no operations on it.
 */
@Data
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public final class WindowLayouts {

    /**
     * The persisted windows.
     *
     * @return the persisted windows.
     */
    private final List<WindowLayout> windows;

    /**
     * Wrap a single primary window as the sole persisted entry.
     *
     * @param aPrimary The primary window's persisted layout.
     * @return A new, single-window {@link WindowLayouts}.
     */
    public static WindowLayouts singlePrimary(WindowLayout aPrimary) {
        // The list from Collections.singletonList is immutable, so later code cannot add further
        // windows to it directly.
        return WindowLayouts.builder().windows(Collections.singletonList(aPrimary)).build();
    }
}
