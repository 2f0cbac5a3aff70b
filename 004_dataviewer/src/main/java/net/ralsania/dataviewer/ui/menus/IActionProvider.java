package net.ralsania.dataviewer.ui.menus;

import java.awt.Container;

import javax.swing.Action;

import net.ralsania.dataviewer.ui.menus.elements.MenuElement;

import org.jspecify.annotations.Nullable;

/**
 * Provides an action to be used for an action menu element.
 *
 */
public interface IActionProvider {

    /**
     * @param aParent Parent container of the button. Can be a JMenubar,
     *                JToolBar or a JMenu.
     * @param aElement Menu element definition.
     *
     * @return Action to be associated with an action element.
     */
    @Nullable Action provideAction(@Nullable Container aParent, MenuElement aElement);

}
