package net.ralsania.dataviewer.ui.menus.elements;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * A menu element, possibly containing child elements.
 */
@Value
@Builder
@Jacksonized
public class MenuElement {

    String name;

    MenuElementType type;

    @Nullable
    String group;

    @Nullable
    MenuElementOrientation orientation;

    MenuElement @Nullable [] elements;

    /**
     * Checks if this element or any child element is an action with the given name.
     *
     * @param aName the action's name
     * @return true, if found
     */
    public boolean containsAction(String aName) {
        // The type is compared first, so a non-action element whose name matches is not counted.
        if (type==MenuElementType.ACTION && aName.equals(name)) {
            return true;
        }
        // The search is depth first and stops at the first hit; null children are skipped.
        if (elements!=null) {
            for (MenuElement e : elements) {
                if (e!=null && e.containsAction(aName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if this element or any child element is of the given type.
     *
     * @param aType the type
     * @return true, if found
     */
    public boolean containsType(MenuElementType aType) {
        // This element is included, so a MENU element asked for MENU returns true at once.
        if (type == aType) {
            return true;
        }
        if (elements!=null) {
            for (MenuElement e : elements) {
                if (e!=null && e.containsType(aType)) {
                    return true;
                }
            }
        }
        return false;
    }

}
