/*
 * Lists the kinds of menu elements and parses them from JSON names without regard to case.
 */
package net.ralsania.dataviewer.ui.menus.elements;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The types of menu elements.
 */
public enum MenuElementType {
    ACTION, TOGGLE, RADIO, SEPARATOR, MENU, MENUBAR, TOOLBAR, SLOT;

    @JsonCreator
    public static @Nullable MenuElementType fromString(@Nullable String aName) {
        if (aName==null) {
            return null;
        }
        // A null name yields null, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        return valueOf(aName.toUpperCase(Locale.ROOT));
    }
}
