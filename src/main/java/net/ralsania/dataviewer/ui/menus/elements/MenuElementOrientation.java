package net.ralsania.dataviewer.ui.menus.elements;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

import javax.swing.SwingConstants;

import org.jspecify.annotations.Nullable;

/**
 * The orientation of a tool bar or separator element, as its Swing constant.
 */
public enum MenuElementOrientation {
    HORIZONTAL(SwingConstants.HORIZONTAL), VERTICAL(SwingConstants.VERTICAL);

    private final int value;

    MenuElementOrientation(int aValue) {
        value = aValue;
    }

    /** @return the {@link SwingConstants} value */
    public int getValue() {
        return value;
    }

    @JsonCreator
    public static @Nullable MenuElementOrientation fromString(@Nullable String aName) {
        // Matching ignores case, so "vertical" gives VERTICAL. Null gives null, and an unknown
        // name throws IllegalArgumentException from valueOf.
        return aName == null ? null : valueOf(aName.toUpperCase(Locale.ROOT));
    }
}
