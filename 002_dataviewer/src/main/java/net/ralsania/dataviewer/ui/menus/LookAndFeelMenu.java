/*
 * Builds a Swing submenu of radio items that switch the look-and-feel mode through
 * LookAndFeelService. The items are created lazily on the first popup show by initialize, which
 * keeps them in an enum-keyed map. Later shows only re-select the item matching the service's
 * current mode. Clicking an item calls setMode on the service.
 */
package net.ralsania.dataviewer.ui.menus;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import net.ralsania.config.ConfigElement;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.LookAndFeelService;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.config.FieldLock;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * A {@link LookAndFeelService.LafMode light / dark / auto} radio menu.
 *
 * <p>Auto is enabled only when the look-and-feel service's watcher is live;
 * otherwise the item is disabled and an explanatory tooltip is shown.
 *
 * <p>If the look-and-feel mode field carries a {@link
 * FieldLock lock}, all three items are disabled and the lock reason is
 * surfaced as the tooltip so the user knows why they can't switch.
 */
public class LookAndFeelMenu extends RalsaniaMenu {

	private static final long serialVersionUID = -8344730601665919788L;

	private static final String MENU_BAR = "menuBar";
	private static final String KEY_DISPLAY_LNF = "display.lnf";
	private static final String KEY_TOOLTIP = "tooltip";
	/**
	 * Prefix for the per-item lookups in addModeItem. The item key, such as light or auto, is the
	 * second part.
	 */
	private static final String MENU_BAR_DISPLAY_LNF = MENU_BAR + '.' + KEY_DISPLAY_LNF;

	private final transient Map<LookAndFeelService.LafMode, JRadioButtonMenuItem> items = new EnumMap<>(LookAndFeelService.LafMode.class);
	/**
	 * Stays false until the first popup show builds the items, so the items are added to the menu
	 * only once.
	 */
	private boolean initialized = false;

	public LookAndFeelMenu() {
		super(UIHelper.getUIString(MENU_BAR, KEY_DISPLAY_LNF, "text"));
		UIHelper.getOptUIString(MENU_BAR, KEY_DISPLAY_LNF, "icon").map(IconRegistry.getInstance()::getIconForName).ifPresent(this::setIcon);
		UIHelper.getOptUIString(MENU_BAR, KEY_DISPLAY_LNF, KEY_TOOLTIP).ifPresent(this::setToolTipText);
		UIHelper.getOptUIInteger(MENU_BAR, KEY_DISPLAY_LNF, "mnemonic").ifPresent(this::setMnemonic);
		UIHelper.getOptUIInteger(MENU_BAR, KEY_DISPLAY_LNF, "mnindex").ifPresent(this::setDisplayedMnemonicIndex);
	}

	protected void initialize() {
		this.initialized = true;
		LookAndFeelService svc = LookAndFeelService.getInstance();
		boolean autoLive = svc.getWatcher().isLive();

		ButtonGroup group = new ButtonGroup();
		items.put(LookAndFeelService.LafMode.LIGHT, addModeItem(group, LookAndFeelService.LafMode.LIGHT, "light", true, null));
		items.put(LookAndFeelService.LafMode.DARK, addModeItem(group, LookAndFeelService.LafMode.DARK, "dark", true, null));
		String unavailableTip = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, "auto.unavailable", KEY_TOOLTIP);
		// When the watcher is not live, auto is disabled and gets the unavailable tooltip instead
		// of its own.
		items.put(LookAndFeelService.LafMode.AUTO, addModeItem(group, LookAndFeelService.LafMode.AUTO, "auto", autoLive, autoLive ? null : unavailableTip));

		// Runs after all items exist, so a lock overrides the enabled state and the tooltips that
		// addModeItem set, including the auto-unavailable one.
		FieldLock.reason((ConfigElement) AppConfig.get().lafMode).ifPresent(reason -> items.values().forEach(item -> {
			item.setEnabled(false);
			item.setToolTipText(reason);
		}));

		// Null if the current mode has no item in the map; then nothing is selected.
		JRadioButtonMenuItem selected = items.get(svc.getMode());
		if (selected != null) {
			selected.setSelected(true);
		}
	}

	private JRadioButtonMenuItem addModeItem(ButtonGroup aGroup, LookAndFeelService.LafMode aMode, String aKey, boolean aEnabled, @Nullable String aDisabledTooltip) {
		String text = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, "text");
		String iconName = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, "icon");
		// Disabled items use only the caller's tooltip, which may be null, and then no tooltip is
		// set.
		String tooltip = aEnabled ? UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, KEY_TOOLTIP) : aDisabledTooltip;

		JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
		if (iconName != null) {
			item.setIcon(IconRegistry.getInstance().getIconForName(iconName));
		}
		if (tooltip != null) {
			item.setToolTipText(tooltip);
		}
		item.setEnabled(aEnabled);
		item.addActionListener(event -> LookAndFeelService.getInstance().setMode(aMode));
		// The shared group keeps at most one mode item selected.
		aGroup.add(item);
		this.add(item);
		return item;
	}

	@Override
	public void setPopupMenuVisible(boolean aB) {
		// The first show builds the items and selects the current mode inside initialize, so the
		// sync branch is needed only on later shows.
		if (!initialized) {
			initialize();
		} else {
			// The mode may have changed elsewhere; keep the selection in sync.
			JRadioButtonMenuItem cur = items.get(LookAndFeelService.getInstance().getMode());
			if (cur != null && !cur.isSelected()) {
				cur.setSelected(true);
			}
		}
		// Runs after the items are built or synced, on hide as well as show.
		super.setPopupMenuVisible(aB);
	}
}
