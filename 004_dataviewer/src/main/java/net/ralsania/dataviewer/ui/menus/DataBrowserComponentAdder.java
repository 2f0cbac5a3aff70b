/*
 * Builds menu components for menu elements. A fixed set of element names gets dedicated menu
 * classes; any other element gets the menu the superclass produces, with its text, icon and
 * mnemonics taken from UI strings under the menu bar key and the element's name.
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

public class DataBrowserComponentAdder extends DefaultMenuComponentAdded
{
	private static final String MENU_BAR = "menuBar";
	private ViewerRootPane vrp;
	
	public DataBrowserComponentAdder(ViewerRootPane aVrp)
	{
		vrp = aVrp;
	}

	@Override
	protected Component addMenuComponent(@Nullable Container aParent, MenuElement aElement)
	{
		String itemKey = aElement.getName();
		// A special menu has already been added to the parent, so it is returned as is and none of
		// the UI string settings below apply to it.
		RalsaniaMenu special = createAndAddSpecialMenu(aParent, aElement);
		if (special != null) {
			return special;
		}
		
		// Assumes the superclass returns a RalsaniaMenu for menu elements. A null result throws
		// NullPointerException here.
		RalsaniaMenu menu = (RalsaniaMenu)Objects.requireNonNull(super.addMenuComponent(aParent, aElement));
		String text = UIHelper.getUIString(MENU_BAR, itemKey, "text");
		menu.setText(text);
		String iconName = UIHelper.getUIString(MENU_BAR, itemKey, "icon");
		// The icon is set only when an icon name is configured for this element.
		if (iconName != null) {
			menu.setIcon(IconRegistry.getInstance().getIconForName(iconName));
		}
		// Mnemonic and mnemonic index are optional, and a missing entry leaves the menu's current
		// setting unchanged.
		UIHelper.getOptUIInteger(MENU_BAR, itemKey, "mnemonic").ifPresent(menu::setMnemonic);
		UIHelper.getOptUIInteger(MENU_BAR, itemKey, "mnindex").ifPresent(menu::setDisplayedMnemonicIndex);
		return menu;
	}
	
	protected @Nullable RalsaniaMenu createAndAddSpecialMenu(@Nullable Container aParent, MenuElement aElement)
	{
		RalsaniaMenu menu = createSpecialMenu(aParent, aElement);
		// With a null parent, as for a top-level element, the special menu is returned without
		// being added to anything.
		if (menu != null && aParent != null) {
			aParent.add(menu);
		}
		return menu;
	}
	
	protected @Nullable RalsaniaMenu createSpecialMenu(@Nullable Container aParent, MenuElement aElement)
	{
		String name = aElement.getName();
		// Names outside this list yield null, which sends addMenuComponent down the superclass
		// path.
		return switch(name) {
		case "file.recent" -> new RecentFilesMenu(vrp);
		case "display.lnf" -> new LookAndFeelMenu();
		case "help.examples" -> new ExamplesMenu(vrp);
		case "filter.remove" -> new RemoveFilterMenu(vrp, null);
		case "filter.memorized" -> new MemorizedFilterMenu(vrp, null);
		default -> null;
		};
	}
}
