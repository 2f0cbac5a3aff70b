package net.ralsania.dataviewer.ui.icons;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

/**
 * Looks up an icon by its name at a given height.
 */
@FunctionalInterface
public interface IconProvider {

    /**
     * May return null, so callers must handle a missing icon.
     */
    @Nullable
    Icon getIconFor(String aName, int aHeight);
}
