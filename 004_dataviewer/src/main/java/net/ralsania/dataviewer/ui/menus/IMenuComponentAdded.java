package net.ralsania.dataviewer.ui.menus;

import java.awt.Component;
import java.awt.Container;

import net.ralsania.dataviewer.ui.menus.elements.MenuElement;

import org.jspecify.annotations.Nullable;

/**
 * Adds components elements to a parent container.
 */
public interface IMenuComponentAdded {

    /**
     * Adds a component to a parent container based on the specified menuing
     * element.
     *
     * @param aParent Parent container of the button. Can be a JMenubar, JToolBar or a
     *            JMenu.
     * @param aElement Menu element definition.
     *
     * @return Newly created component.
     */
    @Nullable Component addComponent(@Nullable Container aParent, MenuElement aElement);

}
