/*
 * Builds Swing menu bars, menus, toolbars, separators and action, radio and toggle buttons from
 * MenuElement definitions, attaching each to the given parent. addComponent dispatches on the
 * element type to one protected builder per type. The action, radio and toggle builders get their
 * Action from the optional IActionProvider, and they return null when the parent is null, its
 * class is unsupported, or no action is available. Radio buttons with the same non-blank group
 * name share one ButtonGroup that lives as long as this instance. The menu, toolbar, separator and
 * menu bar builders always create a component and return it, even without a parent.
 */
package net.ralsania.dataviewer.ui.menus;

import java.awt.Component;
import java.awt.Container;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.menus.elements.MenuElement;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementOrientation;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementType;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenuBar;
import net.ralsania.dataviewer.ui.widgets.RalsaniaToolBar;

import org.jspecify.annotations.Nullable;

/**
 * With the m prefix, Lombok generates getActionProvider and setActionProvider for mActionProvider.
 */
@Accessors(prefix = "m")
public class DefaultMenuComponentAdded implements IMenuComponentAdded {

    private static final Logger LOGGER = System.getLogger(DefaultMenuComponentAdded.class.getName());
    private static final String MSG_CANNOT_RETRIEVE_ACTION = "Can''t retrieve action for element \"{0}\" of type \"{1}\". Will not create any button.";
    private static final String MSG_UNEXPECTED_PARENT = "Unexpected parent component class: \"{0}\". Will not add any component.";

    /**
     * Until a provider is set, getActionFor yields null, so action, radio and toggle elements
     * produce no component.
     */
    @Getter
    @Setter
    private @Nullable IActionProvider mActionProvider;
    /**
     * Keyed by group name and shared across every parent this instance fills. Two radio elements
     * both in group "view", one in a menu and one in a toolbar, therefore deselect each other.
     */
    private Map<String, ButtonGroup> mButtonGroups = new HashMap<>();

    /**
     * The builder chosen for the element's type both creates the component and adds it to the
     * parent. An unrecognized type is logged and yields null.
     */
    @Override
    public @Nullable Component addComponent(final @Nullable Container aParent, final MenuElement aElement) {
        Component component;
        final MenuElementType type = aElement.getType();
        switch (type) {
        case ACTION:
            component = addActionComponent(aParent, aElement);
            break;
        case RADIO:
            component = addRadioComponent(aParent, aElement);
            break;
        case TOGGLE:
            component = addToggleComponent(aParent, aElement);
            break;
        case TOOLBAR:
            component = addToolBarComponent(aParent, aElement);
            break;
        case SEPARATOR:
            component = addSeparatorComponent(aParent, aElement);
            break;
        case MENU:
            component = addMenuComponent(aParent, aElement);
            break;
        case MENUBAR:
            component = addMenuBarComponent(aParent, aElement);
            break;
        default:
            LOGGER.log(Level.ERROR, "Unknown menu element type: {0}.", type);
            component = null;
        }

        return component;
    }

    protected @Nullable Action getActionFor(final @Nullable Container aParent, final MenuElement aElement) {
        return (mActionProvider != null) ? mActionProvider.provideAction(aParent, aElement) : null;
    }

    /**
     * JToolBar.add(Action) and JMenu.add(Action) create and insert the button themselves. JMenuBar
     * has no such method, so a JButton is built and added explicitly.
     */
    protected @Nullable Component addActionComponent(final @Nullable Container aParent, final MenuElement aElement) {

        if (aParent == null) {
            LOGGER.log(Level.WARNING, "Can''t add action component to null parent!");
            return null;
        }

        final Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(Level.WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        final AbstractButton button;
        switch (aParent) {
        case JToolBar tb -> {
            button = tb.add(a);
        }
        case JMenuBar mb -> {
            final JButton btn = new JButton(a);
            mb.add(btn);
            button = btn;
        }
        case JMenu mnu -> {
            button = mnu.add(a);
        }
        // Any other container, such as a JPanel, gets nothing, and null is returned.
        default -> {
            LOGGER.log(Level.WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            button = null;
        }
        }

        return button;
    }

    /**
     * Bars and toolbars get a JRadioButton, while menus get a JRadioButtonMenuItem. All three are
     * added with Container.add.
     */
    protected @Nullable Component addRadioComponent(final @Nullable Container aParent, final MenuElement aElement) {

        if (aParent == null) {
            LOGGER.log(Level.WARNING, "Can't add radio component to null parent!");
            return null;
        }

        final Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(Level.WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        final AbstractButton btn;
        if (aParent instanceof JMenuBar ) {
            btn = new JRadioButton(a);
        } else if (aParent instanceof JToolBar) {
            btn = new JRadioButton(a);
        } else if (aParent instanceof JMenu) {
            btn = new JRadioButtonMenuItem(a);
        } else {
            LOGGER.log(Level.WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            return null;
        }

        // The button is placed in the parent first and only then tied to a group.
        aParent.add(btn);
        final String grp = aElement.getGroup();
        // A null or blank group leaves the button ungrouped, so it toggles independently of the
        // others.
        if (!CDT.isBlankOrNull(grp)) {
            final ButtonGroup bg = mButtonGroups.computeIfAbsent(aElement.getGroup(), s -> new ButtonGroup());
            bg.add(btn);
        }

        return btn;
    }

    /**
     * In menus the toggle becomes a JCheckBoxMenuItem. On bars and toolbars it becomes a
     * JToggleButton.
     */
    protected @Nullable Component addToggleComponent(final @Nullable Container aParent, final MenuElement aElement) {

        if (aParent == null) {
            LOGGER.log(Level.WARNING, "Can't add toggle component to null parent!");
            return null;
        }

        final Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(Level.WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        final AbstractButton btn;
        if (aParent instanceof JMenuBar ) {
            btn = new JToggleButton(a);
        } else if (aParent instanceof JToolBar) {
            btn = new JToggleButton(a);
            // The text is hidden only when the action supplies an icon, so the toolbar shows just
            // the icon. A toggle without an icon keeps its text so it is not left blank.
            if (btn.getIcon() != null) {
                btn.setHideActionText(true);
            }
        } else if (aParent instanceof JMenu) {
            btn = new JCheckBoxMenuItem(a);
        } else {
            LOGGER.log(Level.WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            return null;
        }

        aParent.add(btn);

        return btn;
    }

    /**
     * The element name serves both as the visible menu text and as the component name. With a null
     * parent, the menu is returned unattached.
     */
    protected Component addMenuComponent(final @Nullable Container aParent, final MenuElement aElement) {
        final RalsaniaMenu res = new RalsaniaMenu(aElement.getName());

        res.setName(aElement.getName());
        if (aParent != null) {
            aParent.add(res);
        }
        return res;
    }

    protected Component addToolBarComponent(final @Nullable Container aParent, final MenuElement aElement) {
        final RalsaniaToolBar res = new RalsaniaToolBar();

        res.setName(aElement.getName());

        // Without an orientation, the toolbar keeps its default orientation.
        final MenuElementOrientation o = aElement.getOrientation();
        if (o != null) {
            res.setOrientation(o.getValue());
        }

        if (aParent != null) {
            aParent.add(res);
        }

        return res;
    }

    protected Component addSeparatorComponent(final @Nullable Container aParent, final MenuElement aElement) {
        final JSeparator sep;
        // Menus need a popup separator and toolbars their own separator class. The element's
        // orientation is applied only to the plain JSeparator used for other or null parents.
        if (aParent instanceof JMenu) {
            sep = new JPopupMenu.Separator();
        } else if (aParent instanceof JToolBar) {
            sep = new JToolBar.Separator();
        } else {
            sep = new JSeparator();
            final MenuElementOrientation o = aElement.getOrientation();
            if (o != null) {
                sep.setOrientation(o.getValue());
            }
        }

        sep.setName(aElement.getName());
        if (aParent != null) {
            aParent.add(sep);
        }

        return sep;
    }

    protected Component addMenuBarComponent(final @Nullable Container aParent, final MenuElement aElement) {
        final RalsaniaMenuBar res = new RalsaniaMenuBar();
        res.setName(aElement.getName());

        // A root pane receives the bar as its menu bar rather than as a child component.
        if (aParent instanceof JRootPane rp) {
            rp.setJMenuBar(res);
        } else
        if (aParent != null) {
            aParent.add(res);
        }

        return res;
    }

}
