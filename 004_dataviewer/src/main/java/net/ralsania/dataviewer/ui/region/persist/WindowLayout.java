package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.awt.Rectangle;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * The persisted geometry and layout tree of one window. It is a passive DTO: it stores data but
 * performs no operations on it.
 *
 * <p>{@link #isPrimary()} marks the primary window. The {@link #getRoot() layout tree} arranges
 * the window's regions; the view stack of each region is captured by {@link #getRegions()}, keyed
 * by a region identifier string.
 */
@Data
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class WindowLayout {

    /**
     * @return {@code true} for the primary window.
     */
    private final boolean primary;
    /**
     * The persisted window bounds, or {@code null} when none were recorded.
     *
     * @return the bounds, or {@code null}.
     */
    private final @Nullable Rectangle bounds;
    /**
     * The persisted frame state, or {@code null} when no state was recorded.
     *
     * @return the frame state, or {@code null}.
     */
    private final @Nullable Integer state;
    /**
     * The split tree describing how the window's regions are arranged.
     *
     * @return the root layout node of this window.
     */
    private final LayoutNode root;
    /**
     * The view stack of each region, keyed by region identifier.
     *
     * @return the region states, per region identifier.
     */
    private final Map<String, RegionState> regions;
}
