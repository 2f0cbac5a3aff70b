/*
 * Extends the default menu builder for the data browser. Menu elements whose names are in a fixed
 * set get a dedicated menu class. Every other menu is built by the superclass and then given its
 * text, icon and mnemonic from UI string resources under the "menuBar" key. Other element types
 * still go through the inherited dispatch unchanged.
 */
package net.ralsania.dataviewer.ui.menus;

import java.awt.Component;
import java.awt.Container;
import java.util.Objects;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.menus.elements.MenuElement;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

public class DataBrowserComponentAdder extends DefaultMenuComponentAdded {

    private static final String MENU_BAR = "menuBar";
    /**
     * Root pane handed to the special menus; four of the five special names receive it.
     */
    private final ViewerRootPane vrp;

    public DataBrowserComponentAdder( ViewerRootPane aVrp ) {
        this.vrp = aVrp;
    }

    @Override
    protected Component addMenuComponent( @Nullable Container aParent, MenuElement aElement ) {
        String itemKey = aElement.getName();

        // Special menus return early, so they skip the text, icon and mnemonic lookups below and
        // keep whatever their own classes set.
        RalsaniaMenu special = createAndAddSpecialMenu(aParent, aElement);
        if (special != null) {
            return special;
        }

        // The cast holds because the superclass always builds a RalsaniaMenu and never returns null.
        RalsaniaMenu menu = (RalsaniaMenu) Objects.requireNonNull(super.addMenuComponent(aParent, aElement));
        String text = UIHelper.getUIString(MENU_BAR, itemKey, "text");
        menu.setText(text);

        String iconName = UIHelper.getUIString(MENU_BAR, itemKey, "icon");
        if (iconName != null) {
            menu.setIcon(IconRegistry.getInstance().getIconForName(iconName));
        }

        // Both values are optional. When a resource is absent, the menu keeps its current mnemonic
        // settings.
        UIHelper.getOptUIInteger(MENU_BAR, itemKey, "mnemonic").ifPresent(menu::setMnemonic);
        UIHelper.getOptUIInteger(MENU_BAR, itemKey, "mnindex").ifPresent(menu::setDisplayedMnemonicIndex);
        return menu;
    }

    protected @Nullable RalsaniaMenu createAndAddSpecialMenu( @Nullable Container aParent, MenuElement aElement ) {
        RalsaniaMenu menu = createSpecialMenu(aParent, aElement);
        // With a null parent, as for a root element, the menu is created but not attached, and the
        // caller places it.
        if (menu != null && aParent != null) {
            aParent.add(menu);
        }
        return menu;
    }

    protected @Nullable RalsaniaMenu createSpecialMenu( @Nullable Container aParent, MenuElement aElement ) {
        String name = aElement.getName();
        // Unknown names yield null, which makes addMenuComponent fall back to the generic path.
        RalsaniaMenu menu = switch (name) {
            case "file.recent" -> new RecentFilesMenu(this.vrp);
            case "display.lnf" -> new LookAndFeelMenu();
            case "help.examples" -> new ExamplesMenu(this.vrp);
            case "filter.remove" -> new RemoveFilterMenu(this.vrp, null);
            case "filter.memorized" -> new MemorizedFilterMenu(this.vrp, null);
            default -> null;
        };
        return menu;
    }

}
