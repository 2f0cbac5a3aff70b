package net.ralsania.dataviewer.ui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import lombok.Generated;

import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.IconProvider;
import net.ralsania.dataviewer.ui.widgets.ChainedKeyStroke;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.jspecify.annotations.Nullable;

public class SimpleAction extends AbstractAction {

  private static final long serialVersionUID = -4927445551893180437L;

  public static final String ICON_NAME_KEY = "iconName";

  public static final String CHAINED_ACCELERATOR_KEY = "chainedAccelerator";

  /**
   * Key for a dynamic tooltip {@link java.util.function.Supplier Supplier&lt;String&gt;}.
   *
   * @see #setToolTipSupplier(java.util.function.Supplier)
   * @see #getToolTipSupplier()
   */
  public static final String TOOL_TIP_SUPPLIER_KEY = "toolTipSupplier";

  /**
   * Key for the action's {@link Applicability} rule. Set it with {@link #applicableWhen(Applicability)}. An absent
   * or non-{@link Applicability} value means "always applicable".
   */
  public static final String APPLICABILITY_KEY = "ralsania.applicability";

  /** Key for the reason why the action is disabled. */
  public static final String DISABLED_REASON_KEY = "ralsania.disabledReason";

  private static @Nullable IconProvider iconProvider;

  private transient @Nullable ActionListener actionListener;
  private transient @Nullable Runnable run;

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

  public static Icon getIconForNameOrEmpty(String aName, int aIconHeight) {
    if (iconProvider != null) {
      var res = iconProvider.getIconFor(aName, aIconHeight);
      if (res != null) {
        return res;
      }
    }
    return new EmptyIcon(aIconHeight, aIconHeight);
  }

  public SimpleAction setValue(String aKey, @Nullable Object aValue) {
    putValue(aKey, aValue);
    return this;
  }

  protected String getAcceleratorText(KeyStroke keyStroke) {
    String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
    String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
    return modifiers.isEmpty() ? key : modifiers + "+" + key;
  }

  protected String getAcceleratorText(ChainedKeyStroke aChained) {
    return getAcceleratorText(aChained.getFirst()) + ", " + getAcceleratorText(aChained.getSecond());
  }

  @SuppressWarnings("null") // toString() is not null
  @Override
  public @Nullable Object getValue(String aKey) {
    Object res = super.getValue(aKey);

    // The tooltip shows the accelerator keys
    if (AbstractAction.SHORT_DESCRIPTION.equals(aKey) && (res != null)) {
      var ksObj = super.getValue(AbstractAction.ACCELERATOR_KEY);
      if (ksObj instanceof KeyStroke ks) {
        res = res + " (" + getAcceleratorText(ks) + ")";
      }
      var cksObj = super.getValue(CHAINED_ACCELERATOR_KEY);
      if (cksObj instanceof ChainedKeyStroke cks) {
        res = res + " (" + getAcceleratorText(cks) + ")";
      }
    }

    if (res != null) {
      return !res.toString().isBlank() ? res : null;
    } else if (AbstractAction.SMALL_ICON.equals(aKey)) {
      var name = getValue(ICON_NAME_KEY);
      if (name != null) {
        return getIconForName(name.toString(), UIHelper.getIconHeight());
      }
    } else if (AbstractAction.LARGE_ICON_KEY.equals(aKey)) {
      var name = getValue(ICON_NAME_KEY);
      if (name != null) {
        return getIconForName(name.toString(), (int) (UIHelper.getIconHeight() * 1.5));
      }
    }
    return null;
  }

  public final SimpleAction setActionCommandKey(@Nullable String aCommandKey) {
    return setValue(AbstractAction.ACTION_COMMAND_KEY, aCommandKey);
  }

  public @Nullable String getActionCommandKeyString() {
    var val = getActionCommandKey();
    if (val instanceof String str) {
      return str;
    } else if (val != null) {
      return val.toString();
    } else {
      return null;
    }
  }

  public @Nullable Object getActionCommandKey() {
    return getValue(AbstractAction.ACTION_COMMAND_KEY);
  }

  public SimpleAction setName(@Nullable String aName) {
    return setValue(AbstractAction.NAME, aName);
  }

  public SimpleAction setToolTip(@Nullable String aToolTip) {
    return setValue(AbstractAction.SHORT_DESCRIPTION, aToolTip);
  }

  public SimpleAction setHelpText(@Nullable String aHelpText) {
    return setValue(AbstractAction.LONG_DESCRIPTION, aHelpText);
  }

  public SimpleAction setAcceleratorKey(@Nullable KeyStroke aKeyStroke) {
    return setValue(AbstractAction.ACCELERATOR_KEY, aKeyStroke);
  }

  public SimpleAction setAcceleratorKey(int aKeyCode, int aModifier) {
    return setAcceleratorKey(KeyStroke.getKeyStroke(aKeyCode, aModifier));
  }

  public @Nullable KeyStroke getAcceleratorKey() {
    var val = getValue(AbstractAction.ACCELERATOR_KEY);
    if (val instanceof KeyStroke ks) {
      return ks;
    }
    return null;
  }

  public SimpleAction setChainedKeyStroke(@Nullable ChainedKeyStroke aChainedKeyStroke) {
    return setValue(CHAINED_ACCELERATOR_KEY, aChainedKeyStroke);
  }

  public SimpleAction setMnemonic(@Nullable Integer aMnemonic) {
    return setValue(AbstractAction.MNEMONIC_KEY, aMnemonic);
  }

  public @Nullable Integer getMnemonic() {
    var val = getValue(AbstractAction.MNEMONIC_KEY);
    if (val instanceof Integer i) {
      return i;
    }
    return null;
  }

  public SimpleAction setDisplayMnemonicIndex(@Nullable Integer aMnemonicIndex) {
    return setValue(AbstractAction.DISPLAYED_MNEMONIC_INDEX_KEY, aMnemonicIndex);
  }

  public @Nullable Integer getDisplayMnemonicIndex() {
    var val = getValue(AbstractAction.DISPLAYED_MNEMONIC_INDEX_KEY);
    if (val instanceof Integer i) {
      return i;
    }
    return null;
  }

  public SimpleAction setSmallIcon(@Nullable Icon aIcon) {
    return setValue(AbstractAction.SMALL_ICON, aIcon);
  }

  public SimpleAction setLargeIcon(@Nullable Icon aIcon) {
    return setValue(AbstractAction.LARGE_ICON_KEY, aIcon);
  }

  public SimpleAction setSmallIcon(String aIconName) {
    var ico = getIconForName(aIconName, 16);
    return setValue(AbstractAction.SMALL_ICON, ico);
  }

  public SimpleAction setLargeIcon(String aIconName) {
    var ico = getIconForName(aIconName, 16);
    return setValue(AbstractAction.LARGE_ICON_KEY, ico);
  }

  public SimpleAction setIconName(@Nullable String aName) {
    return setValue(ICON_NAME_KEY, aName);
  }

  /**
   * Installs a dynamic tooltip supplier under {@link #TOOL_TIP_SUPPLIER_KEY}. Returns {@code this} so call sites can
   * chain.
   *
   * @param aSupplier the tooltip supplier
   * @return this action, for chaining
   * @see #TOOL_TIP_SUPPLIER_KEY
   */
  public SimpleAction setToolTipSupplier(Supplier<String> aSupplier) {
    setValue(TOOL_TIP_SUPPLIER_KEY, aSupplier);
    return this;
  }

  /**
   * Returns the dynamic tooltip supplier when one was installed via {@link #setToolTipSupplier(Supplier)}, or
   * {@code null} otherwise.
   *
   * <p>The cast to {@code Supplier<String>} is unchecked; the value is stored as {@code Object} by
   * {@link #putValue(String, Object)}.
   *
   * @return the supplier or {@code null}.
   */
  @SuppressWarnings("unchecked")
  public @Nullable Supplier<String> getToolTipSupplier() {
    return (Supplier<String>)getValue(TOOL_TIP_SUPPLIER_KEY);
  }

  /**
   * Binds this action's {@link Applicability} rule under {@link #APPLICABILITY_KEY}. Returns {@code this} so call
   * sites can chain.
   *
   * @param aRule the rule
   * @return this action, for chaining
   */
  public SimpleAction applicableWhen(Applicability aRule) {
    return setValue(APPLICABILITY_KEY, aRule);
  }

  /** The bound {@link Applicability} rule, or {@code null} when the action is always applicable. */
  public @Nullable Applicability getApplicability() {
    return getValue(APPLICABILITY_KEY) instanceof Applicability rule ? rule : null;
  }

  /**
   * The reason stored under {@link #DISABLED_REASON_KEY}, or {@code null} when there is none or it is blank.
   */
  public @Nullable String getDisabledReason() {
    return (getValue(DISABLED_REASON_KEY) instanceof String reason && !reason.isBlank()) ? reason : null;
  }

  public SimpleAction setActionListener(@Nullable ActionListener aListener) {
    actionListener = aListener;
    return this;
  }

  public SimpleAction setRunnable(@Nullable Runnable aRunnable) {
    run = aRunnable;
    return this;
  }

  /**
   * Builder-style alias of {@link #setRunnable(Runnable)}: attaches a no-argument callback fired from
   * {@link #actionPerformed(java.awt.event.ActionEvent)}.
   *
   * @param aRunnable callback to invoke on perform
   * @return this action, for chaining
   * @see #setRunnable(Runnable)
   */
  public SimpleAction runOnPerform(Runnable aRunnable) {
    return setRunnable(aRunnable);
  }

  /**
   * Attaches a callback that calls {@code aConsumer.accept(aValue)} on perform.
   *
   * @param aValue value to feed to the consumer on each perform
   * @param aConsumer callback to invoke
   * @param <T> value type
   * @return this action, for chaining
   */
  public <T> SimpleAction consumeValueOnPerform(T aValue, Consumer<T> aConsumer) {
    return setRunnable(() -> aConsumer.accept(aValue));
  }

  /**
   * Attaches a callback whose input is resolved on perform via a {@code Supplier<T>}: the supplier is evaluated
   * inside {@link #actionPerformed(java.awt.event.ActionEvent)}, not at wiring time.
   *
   * @param aSupplier source for the argument of {@code aConsumer}, called on each perform
   * @param aConsumer callback receiving the supplied value
   * @param <T> value type
   * @return this action, for chaining
   */
  public <T> SimpleAction consumeOnPerform(Supplier<T> aSupplier, Consumer<T> aConsumer) {
    return setRunnable(() -> aConsumer.accept(aSupplier.get()));
  }

  @Override
  public void actionPerformed(ActionEvent aE) {
    if (actionListener != null) {
      actionListener.actionPerformed(aE);
    }
    if (run != null) {
      run.run();
    }
  }

  // -- Getters --

  @Generated
  public @Nullable ActionListener getActionListener() {
    return actionListener;
  }

  @Generated
  public @Nullable Runnable getRun() {
    return run;
  }
}
