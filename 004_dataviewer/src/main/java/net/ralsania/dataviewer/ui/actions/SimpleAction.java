/*
 * Swing action whose properties live in AbstractAction's key-value map and are set through fluent
 * setters that return the action. getValue adds accelerator text to tooltips, hides blank values
 * and derives icons from a stored icon name through a provider shared by all actions. Performing
 * the action calls the optional listener first and then the optional runnable. The perform helpers
 * all write the same runnable field, so the last one called wins.
 */
package net.ralsania.dataviewer.ui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Serial;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import lombok.Getter;

import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.IconProvider;
import net.ralsania.dataviewer.ui.widgets.ChainedKeyStroke;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.jspecify.annotations.Nullable;

/**
 * Lombok generates getters for the two instance fields, getActionListener and getRun.
 */
@Getter
public class SimpleAction extends AbstractAction {
    @Serial
    private static final long serialVersionUID = -4927445551893180437L;

    /**
     * Keys for properties AbstractAction does not define: an icon name resolved lazily in
     * getValue, a two-stroke accelerator and a tooltip supplier.
     */
    public static final String ICON_NAME_KEY = "iconName";
    public static final String CHAINED_ACCELERATOR_KEY = "chainedAccelerator";
    public static final String TOOL_TIP_SUPPLIER_KEY = "toolTipSupplier";

    /**
     * Static, so one provider serves every action; while it is unset, name-based icon lookups
     * return null.
     */
    private static @Nullable IconProvider iconProvider = null;

    public static void setIconProvider(@Nullable IconProvider aIconProvider) {
        iconProvider = aIconProvider;
    }

    public static @Nullable Icon getIconForName(String aName, int aIconHeight) {
        if (iconProvider != null) {
            return iconProvider.getIconFor(aName, aIconHeight);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: without a provider or a matching icon it returns an empty square icon,
     * for example 16 by 16 for height 16.
     */
    public static Icon getIconForNameOrEmpty(String aName, int aIconHeight) {
        if (iconProvider != null) {
            Icon res = iconProvider.getIconFor(aName, aIconHeight);
            if (res != null) {
                return res;
            }
        }
        return new EmptyIcon(aIconHeight, aIconHeight);
    }

    /**
     * Both perform hooks are transient, so a deserialized action does nothing when performed until
     * they are set again.
     */
    private transient @Nullable ActionListener actionListener;

    private transient @Nullable Runnable run;

    public SimpleAction setValue(String aKey, @Nullable Object aValue) {
        putValue(aKey, aValue);
        return this;
    }

    /**
     * Formats the stroke as modifiers plus key, so ctrl S gives "Ctrl+S" with typical AWT texts;
     * without modifiers only the key text is returned.
     */
    protected String getAcceleratorText(KeyStroke keyStroke) {
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /**
     * Joins both strokes with a comma, for example "Ctrl+K, Ctrl+C".
     */
    protected String getAcceleratorText(ChainedKeyStroke aChained) {
        return getAcceleratorText(aChained.getFirst()) + ", " + getAcceleratorText(aChained.getSecond());
    }

    @Override
    public @Nullable Object getValue(String aKey) {
        Object res = super.getValue(aKey);
        if (SHORT_DESCRIPTION.equals(aKey) && res != null) {
            Object ksObj = super.getValue(ACCELERATOR_KEY);
            if (ksObj instanceof KeyStroke ks) {
                res = res + " (" + getAcceleratorText(ks) + ")";
            }
            Object cksObj = super.getValue(CHAINED_ACCELERATOR_KEY);
            if (cksObj instanceof ChainedKeyStroke cks) {
                res = res + " (" + getAcceleratorText(cks) + ")";
            }
        }
        // A value whose text is blank is reported as absent, so an empty name or tooltip behaves
        // like an unset one.
        if (res != null) {
            return res.toString().isBlank() ? null : res;
        } else {
            // With no explicit icon, SMALL_ICON and LARGE_ICON_KEY are derived from ICON_NAME_KEY
            // on every read. The small icon uses the UI icon height and the large one 1.5 times
            // that height, truncated, so 16 gives 24 and 15 gives 22.
            if (SMALL_ICON.equals(aKey)) {
                Object name = getValue(ICON_NAME_KEY);
                if (name != null) {
                    return getIconForName(name.toString(), UIHelper.getIconHeight());
                }
            } else if (LARGE_ICON_KEY.equals(aKey)) {
                Object name = getValue(ICON_NAME_KEY);
                if (name != null) {
                    return getIconForName(name.toString(), (int)(1.5 * UIHelper.getIconHeight()));
                }
            }
        }
        return null;
    }

    public SimpleAction setActionCommandKey(@Nullable String aCommandKey) {
        return setValue(ACTION_COMMAND_KEY, aCommandKey);
    }

    /**
     * Returns the command as a String, converting a non-String value with toString, or null when
     * it is unset or blank.
     */
    public @Nullable String getActionCommandKeyString() {
        Object val = getActionCommandKey();
        if (val instanceof String str) {
            return str;
        }
        return val != null ? val.toString() : null;
    }

    public @Nullable Object getActionCommandKey() {
        return getValue(ACTION_COMMAND_KEY);
    }

    public SimpleAction setName(@Nullable String aName) {
        return setValue(NAME, aName);
    }

    public SimpleAction setToolTip(@Nullable String aToolTip) {
        return setValue(SHORT_DESCRIPTION, aToolTip);
    }

    public SimpleAction setHelpText(@Nullable String aHelpText) {
        return setValue(LONG_DESCRIPTION, aHelpText);
    }

    public SimpleAction setAcceleratorKey(@Nullable KeyStroke aKeyStroke) {
        return setValue(ACCELERATOR_KEY, aKeyStroke);
    }

    public SimpleAction setAcceleratorKey(int aKeyCode, int aModifier) {
        return setAcceleratorKey(KeyStroke.getKeyStroke(aKeyCode, aModifier));
    }

    /**
     * Returns only a plain KeyStroke; a chained accelerator is stored under a different key and is
     * not seen here.
     */
    public @Nullable KeyStroke getAcceleratorKey() {
        Object val = getValue(ACCELERATOR_KEY);
        if (val instanceof KeyStroke ks) {
            return ks;
        } else {
            return null;
        }
    }

    public SimpleAction setChainedKeyStroke(@Nullable ChainedKeyStroke aChainedKeyStroke) {
        return setValue(CHAINED_ACCELERATOR_KEY, aChainedKeyStroke);
    }

    public SimpleAction setMnemonic(@Nullable Integer aMnemonic) {
        return setValue(MNEMONIC_KEY, aMnemonic);
    }

    public @Nullable Integer getMnemonic() {
        Object val = getValue(MNEMONIC_KEY);
        if (val instanceof Integer i) {
            return i;
        } else {
            return null;
        }
    }

    public SimpleAction setDisplayMnemonicIndex(@Nullable Integer aMnemonicIndex) {
        return setValue(DISPLAYED_MNEMONIC_INDEX_KEY, aMnemonicIndex);
    }

    public @Nullable Integer getDisplayMnemonicIndex() {
        Object val = getValue(DISPLAYED_MNEMONIC_INDEX_KEY);
        if (val instanceof Integer i) {
            return i;
        } else {
            return null;
        }
    }

    public SimpleAction setSmallIcon(@Nullable Icon aIcon) {
        return setValue(SMALL_ICON, aIcon);
    }

    public SimpleAction setLargeIcon(@Nullable Icon aIcon) {
        return setValue(LARGE_ICON_KEY, aIcon);
    }

    /**
     * Resolves the icon now and stores the result, which may be null when there is no provider or
     * no such icon. setIconName instead leaves the lookup to each getValue call.
     */
    public SimpleAction setSmallIcon(String aIconName) {
        Icon ico = getIconForName(aIconName, 16);
        return setValue(SMALL_ICON, ico);
    }

    public SimpleAction setLargeIcon(String aIconName) {
        Icon ico = getIconForName(aIconName, 16);
        return setValue(LARGE_ICON_KEY, ico);
    }

    public SimpleAction setIconName(@Nullable String aName) {
        return setValue(ICON_NAME_KEY, aName);
    }

    public SimpleAction setToolTipSupplier(Supplier<String> aSupplier) {
        setValue(TOOL_TIP_SUPPLIER_KEY, aSupplier);
        return this;
    }

    @SuppressWarnings("unchecked")
    public @Nullable Supplier<String> getToolTipSupplier() {
        return (@Nullable Supplier<String>)getValue(TOOL_TIP_SUPPLIER_KEY);
    }

    public SimpleAction setActionListener(@Nullable ActionListener aListener) {
        this.actionListener = aListener;
        return this;
    }

    public SimpleAction setRunnable(@Nullable Runnable aRunnable) {
        this.run = aRunnable;
        return this;
    }

    public SimpleAction runOnPerform(Runnable aRunnable) {
        return setRunnable(aRunnable);
    }

    /**
     * The value is captured now and passed unchanged on each perform.
     */
    public <T> SimpleAction consumeValueOnPerform(T aValue, Consumer<T> aConsumer) {
        return setRunnable(() -> aConsumer.accept(aValue));
    }

    /**
     * The supplier runs again on every perform, and its result goes straight to the consumer.
     */
    public <T> SimpleAction consumeOnPerform(Supplier<T> aSupplier, Consumer<T> aConsumer) {
        return setRunnable(() -> aConsumer.accept(aSupplier.get()));
    }

    @Override
    public void actionPerformed(ActionEvent aE) {
        if (actionListener != null) {
            actionListener.actionPerformed(aE);
        }
        if (this.run != null) {
            this.run.run();
        }
    }
}
