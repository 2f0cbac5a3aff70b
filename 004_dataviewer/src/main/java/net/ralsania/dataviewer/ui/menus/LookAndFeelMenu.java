package net.ralsania.dataviewer.ui.menus;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.LookAndFeelService;
import net.ralsania.dataviewer.ui.LookAndFeelService.LafMode;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jspecify.annotations.Nullable;

/**
 * Menu used to select the Look and Feel mode (light, dark or auto). Each item
 * is populated from the application properties, with proper tooltip, text
 * and icon. The {@link LookAndFeelService} is in charge of displaying
 * the selected theme.
 */
public class LookAndFeelMenu extends RalsaniaMenu {

    private static final long serialVersionUID = -8344730601665919788L;

    private static final String MENU_BAR = "menuBar";
    private static final String KEY_DISPLAY_LNF = "display.lnf";
    private static final String KEY_TOOLTIP = "tooltip";
    private static final String MENU_BAR_DISPLAY_LNF = "menuBar.display.lnf";

    /**
     * One item per mode, used to move the check mark to the current mode on each opening.
     */
    private final transient Map<LafMode, JRadioButtonMenuItem> mItems = new EnumMap<>(LafMode.class);

    private boolean mInitialized = false;

    /**
     * Initializes the menu from the application properties (icon, text,
     * tooltip, mnemonic).
     */
    public LookAndFeelMenu() {
        super(UIHelper.getUIString(MENU_BAR, KEY_DISPLAY_LNF, "text"));
        UIHelper.getOptUIString(MENU_BAR, KEY_DISPLAY_LNF, "icon").map(IconRegistry.getInstance()::getIconForName)
                .ifPresent(this::setIcon);
        UIHelper.getOptUIString(MENU_BAR, KEY_DISPLAY_LNF, KEY_TOOLTIP).ifPresent(this::setToolTipText);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_DISPLAY_LNF, "mnemonic").ifPresent(this::setMnemonic);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_DISPLAY_LNF, "mnindex").ifPresent(this::setDisplayedMnemonicIndex);
    }

    /**
     * Defers the menu creation until needed (i.e. when popup is opened) by
     * adding three radio-style items (light, dark, auto) to a
     * {@link ButtonGroup}. Each item delegates the actual theme change to the
     * {@link LookAndFeelService}.
     */
    protected void initialize() {
        // Set first so a later opening never adds a second set of items.
        mInitialized = true;

        final LookAndFeelService svc = LookAndFeelService.getInstance();
        // Read once; if the OS theme watcher later changes its live state, the AUTO item keeps its
        // first enabled state and tooltip.
        final boolean autoLive = svc.getWatcher().isLive();

        final ButtonGroup group = new ButtonGroup();

        mItems.put(LafMode.LIGHT, addModeItem(group, LafMode.LIGHT, "light", true, null));
        mItems.put(LafMode.DARK, addModeItem(group, LafMode.DARK, "dark", true, null));

        // AUTO is always shown, but greyed with explanatory tooltip if the OS
        // theme can't actually be observed.
        final String unavailableTip = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, "auto.unavailable", KEY_TOOLTIP);
        mItems.put(LafMode.AUTO, addModeItem(group, LafMode.AUTO, "auto", autoLive, autoLive ? null : unavailableTip));

        // A mode with no item leaves nothing selected.
        final JRadioButtonMenuItem selected = mItems.get(svc.getMode());
        if (selected != null) {
            selected.setSelected(true);
        }
    }

    /**
     * Creates a single theme-choice item (text, icon, tooltip, enabled state)
     * from application properties and adds it to the group and the menu.
     */
    @SuppressWarnings("PMD.NullAssignment")
    private JRadioButtonMenuItem addModeItem(final ButtonGroup aGroup, final LafMode aMode, final String aKey,
            final boolean aEnabled, final @Nullable String aDisabledTooltip) {

        final String text = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, "text");
        final String iconName = UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, "icon");
        // A disabled item shows the supplied explanation instead of its own tooltip, which may be
        // null.
        final String tooltip = aEnabled ? UIHelper.getUIString(MENU_BAR_DISPLAY_LNF, aKey, KEY_TOOLTIP)
                : aDisabledTooltip;

        final JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
        if (iconName != null) {
            item.setIcon(IconRegistry.getInstance().getIconForName(iconName));
        }
        if (tooltip != null) {
            item.setToolTipText(tooltip);
        }
        item.setEnabled(aEnabled);
        // The service is fetched again when clicked, not captured at creation.
        item.addActionListener(e -> LookAndFeelService.getInstance().setMode(aMode));

        aGroup.add(item);
        add(item);

        return item;
    }

    /**
     * Shows or hides the menu popup. The theme items are lazily populated the
     * first time the popup is shown (see {@link #initialize()}).
     */
    @Override
    public void setPopupMenuVisible(final boolean aB) {
        // The first opening builds the items and selects the current mode there, so the resync
        // branch is needed only afterwards.
        if (!mInitialized) {
            initialize();
        } else {
            // The mode may have been changed elsewhere. Reflect the
            // current mode so the check mark is accurate when the user looks.
            final JRadioButtonMenuItem cur = mItems.get(LookAndFeelService.getInstance().getMode());
            if (cur != null && !cur.isSelected()) {
                cur.setSelected(true);
            }
        }

        super.setPopupMenuVisible(aB);
    }

}
