/*
 * Turns one MenuElement into a Swing component and attaches it to the given parent, choosing the
 * component class from the element type and the parent's class. addComponent dispatches on the
 * element type. Action, radio and toggle items get their Action from the pluggable
 * IActionProvider, and slot entries get a list of Actions from ISlotProvider. Containers such as
 * menu bars, menus and toolbars are created empty for a caller to fill. Radio items sharing a
 * group name are joined through a ButtonGroup map kept for the adder's lifetime. Items whose
 * Action carries "ralsania.supported" are shown or hidden through FeatureGate and follow later
 * changes via SupportedVisibility.
 */
package net.ralsania.dataviewer.ui.menus;

import static java.lang.System.Logger.Level.WARNING;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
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

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.menus.elements.MenuElement;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementOrientation;
import net.ralsania.dataviewer.ui.menus.elements.MenuElementType;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenuBar;
import net.ralsania.dataviewer.ui.widgets.RalsaniaToolBar;

import org.jspecify.annotations.Nullable;

public class DefaultMenuComponentAdded implements IMenuComponentAdded {

    private static final System.Logger LOGGER = System.getLogger(DefaultMenuComponentAdded.class.getName());

    /**
     * Patterns for System.Logger's MessageFormat substitution: the doubled apostrophe prints as
     * one, and {0} and {1} take the log arguments.
     */
    private static final String MSG_CANNOT_RETRIEVE_ACTION = "Can''t retrieve action for element \"{0}\" of type \"{1}\". Will not create any button.";
    private static final String MSG_UNEXPECTED_PARENT = "Unexpected parent component class: \"{0}\". Will not add any component.";

    /**
     * Both providers may stay null. Then action-based elements are skipped with a warning and
     * slots add nothing.
     */
    private @Nullable @Getter @Setter IActionProvider actionProvider;
    private @Nullable @Getter @Setter ISlotProvider slotProvider;

    /**
     * Keyed by radio group name and never cleared. Radio items with the same group name therefore
     * join one exclusive group, even when they sit in different menus or come from separate builds
     * with this adder.
     */
    private final Map<String, ButtonGroup> buttonGroups = new HashMap<>();

    @Override
    public @Nullable Component addComponent( @Nullable Container aParent, MenuElement aElement ) {
        MenuElementType type = aElement.getType();
        // The switch expression has no default, so every MenuElementType constant needs a case
        // here for the code to compile.
        Component component = switch (type) {
            case ACTION -> addActionComponent(aParent, aElement);
            case RADIO -> addRadioComponent(aParent, aElement);
            case TOGGLE -> addToggleComponent(aParent, aElement);
            case TOOLBAR -> addToolBarComponent(aParent, aElement);
            case SEPARATOR -> addSeparatorComponent(aParent, aElement);
            case MENU -> addMenuComponent(aParent, aElement);
            case MENUBAR -> addMenuBarComponent(aParent, aElement);
            case SLOT -> addSlotComponent(aParent, aElement);
        };
        return component;
    }

    protected @Nullable Action getActionFor( @Nullable Container aParent, MenuElement aElement ) {
        return this.actionProvider != null ? this.actionProvider.provideAction(aParent, aElement) : null;
    }

    /**
     * Returns the created button. Returns null when the parent is null, when no Action is found,
     * or when the parent is not a toolbar, menu bar or menu.
     */
    protected @Nullable Component addActionComponent( @Nullable Container aParent, MenuElement aElement ) {
        if (aParent == null) {
            LOGGER.log(WARNING, "Can't add action component to null parent!");
            return null;
        }

        Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        // Toolbar and menu items come from their own add(Action) methods and are feature-gated. A
        // menu-bar button is a plain JButton that is not passed through hideWhenUnsupported.
        AbstractButton button = switch (aParent) {
            case JToolBar tb -> hideWhenUnsupported(tb.add(a), a);
            case JMenuBar mb -> {
                JButton btn = new JButton(a);
                mb.add(btn);
                yield btn;
            }
            case JMenu mnu -> hideWhenUnsupported(mnu.add(a), a);
            default -> {
                LOGGER.log(WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
                yield null;
            }
        };

        return button;
    }

    /**
     * Adds one item per Action the slot provider lists under the element's name, but always
     * returns null. The factory treats SLOT specially and does not warn about that null. Any
     * parent other than a toolbar or menu logs one warning per listed action.
     */
    protected @Nullable Component addSlotComponent( @Nullable Container aParent, MenuElement aElement ) {
        if (aParent == null) {
            LOGGER.log(WARNING, "Can't add slot component to null parent!");
            return null;
        }

        ISlotProvider sp = this.slotProvider;
        List<Action> actions = sp == null ? List.of() : sp.actionsFor(aElement.getName());
        for (Action a : actions) {
            switch (aParent) {
                case JToolBar tb -> hideWhenUnsupported(tb.add(a), a);
                case JMenu mnu -> hideWhenUnsupported(mnu.add(a), a);
                default -> LOGGER.log(WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            }
        }

        return null;
    }

    /**
     * Only actions carrying the "ralsania.supported" property are gated. The listener keeps the
     * item's visibility in step with later changes to that property.
     */
    public static <T extends AbstractButton> T hideWhenUnsupported( T aItem, Action aAction ) {
        // Actions without this property stay visible as created. Each call registers one more
        // listener on the Action, so an Action reused in several places updates each of its items.
        if (aAction.getValue("ralsania.supported") != null) {
            aItem.setVisible(FeatureGate.isSupported(aAction));
            aAction.addPropertyChangeListener(new SupportedVisibility(aItem));
        }
        return aItem;
    }

    protected @Nullable Component addRadioComponent( @Nullable Container aParent, MenuElement aElement ) {
        if (aParent == null) {
            LOGGER.log(WARNING, "Can't add radio component to null parent!");
            return null;
        }
        Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        // Menu bars and toolbars both get a plain JRadioButton; inside a menu the menu-item
        // variant is used.
        AbstractButton btn;
        if (aParent instanceof JMenuBar) {
            btn = new JRadioButton(a);
        }
        else if (aParent instanceof JToolBar) {
            btn = new JRadioButton(a);
        }
        else if (aParent instanceof JMenu) {
            btn = new JRadioButtonMenuItem(a);
        }
        else {
            LOGGER.log(WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            return null;
        }
        aParent.add(hideWhenUnsupported(btn, a));

        // add btn to the button group of its group name
        String grp = aElement.getGroup();
        // A blank or missing group leaves the button ungrouped, so it toggles on its own. Example:
        // two elements with group "sort" in different menus share one ButtonGroup, and selecting
        // one deselects the other.
        if (!CDT.isBlankOrNull(grp)) {
            ButtonGroup bg = this.buttonGroups.computeIfAbsent(aElement.getGroup(), s -> new ButtonGroup());
            bg.add(btn);
        }
        return btn;
    }

    protected @Nullable Component addToggleComponent( @Nullable Container aParent, MenuElement aElement ) {
        if (aParent == null) {
            LOGGER.log(WARNING, "Can't add toggle component to null parent!");
            return null;
        }

        Action a = getActionFor(aParent, aElement);
        if (a == null) {
            LOGGER.log(WARNING, MSG_CANNOT_RETRIEVE_ACTION, aElement.getName(), aElement.getType());
            return null;
        }

        AbstractButton btn;
        if (aParent instanceof JMenuBar) {
            btn = new JToggleButton(a);
        }
        else if (aParent instanceof JToolBar) {
            btn = new JToggleButton(a);
            // On a toolbar, a toggle that got an icon from its Action shows only the icon. Without
            // an icon the text stays, so the button is not blank.
            if (btn.getIcon() != null) {
                btn.setHideActionText(true);
            }
        }
        else if (aParent instanceof JMenu) {
            // Inside a menu a toggle becomes a check-box item.
            btn = new JCheckBoxMenuItem(a);
        }
        else {
            LOGGER.log(WARNING, MSG_UNEXPECTED_PARENT, aParent.getClass().getName());
            return null;
        }

        aParent.add(hideWhenUnsupported(btn, a));
        return btn;
    }

    /**
     * Passes the element name to the RalsaniaMenu constructor and also sets it as the component
     * name. Never returns null, even without a parent. The data-browser subclass relies on this
     * when it casts the result and replaces the text afterwards.
     */
    protected Component addMenuComponent( @Nullable Container aParent, MenuElement aElement ) {
        RalsaniaMenu res = new RalsaniaMenu(aElement.getName());
        res.setName(aElement.getName());
        if (aParent != null) {
            aParent.add(res);
        }
        return res;
    }

    protected Component addToolBarComponent( @Nullable Container aParent, MenuElement aElement ) {
        RalsaniaToolBar res = new RalsaniaToolBar();
        res.setName(aElement.getName());
        MenuElementOrientation o = aElement.getOrientation();
        // Without an orientation in the element, the toolbar keeps its default.
        if (o != null) {
            res.setOrientation(o.getValue());
        }
        if (aParent != null) {
            aParent.add(res);
        }
        return res;
    }

    protected Component addSeparatorComponent( @Nullable Container aParent, MenuElement aElement ) {
        JSeparator sep;
        // Menus and toolbars get their own separator subclasses. The element's orientation is
        // applied only to separators under other parents.
        if (aParent instanceof JMenu) {
            sep = new JPopupMenu.Separator(); // use menu separator instead
        }
        else if (aParent instanceof JToolBar) {
            sep = new JToolBar.Separator(); // use toolbar separator instead
        }
        else {
            sep = new JSeparator();
            MenuElementOrientation o = aElement.getOrientation();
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

    protected Component addMenuBarComponent( @Nullable Container aParent, MenuElement aElement ) {
        RalsaniaMenuBar res = new RalsaniaMenuBar();
        res.setName(aElement.getName());
        // A root pane takes the bar through setJMenuBar rather than add, which places it in the
        // root pane's menu-bar slot.
        if (aParent instanceof JRootPane rp) {
            // this is top / root container
            rp.setJMenuBar(res);
        }
        else if (aParent != null) {
            aParent.add(res);
        }
        return res;
    }

    /**
     * Supplies the actions that expand a SLOT element, looked up by the element's name. The
     * returned list is iterated directly, so it must not be null.
     */
    @FunctionalInterface
    public interface ISlotProvider {

        List<Action> actionsFor( String aName );
    }

    /**
     * Keeps one item's visibility in step with its Action's "ralsania.supported" value. The
     * private constructor means only hideWhenUnsupported creates it.
     */
    public static final class SupportedVisibility implements PropertyChangeListener {

        private final AbstractButton item;

        private SupportedVisibility( AbstractButton aItem ) {
            this.item = aItem;
        }

        @Override
        public void propertyChange( PropertyChangeEvent aE ) {
            // Other property changes are ignored. The source check gives FeatureGate the Action
            // whose property changed.
            if ("ralsania.supported".equals(aE.getPropertyName())
                    && aE.getSource() instanceof Action a) {
                this.item.setVisible(FeatureGate.isSupported(a));
            }
        }
    }
}
