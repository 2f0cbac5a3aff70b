/*
 * Builds a Swing action whose name, tooltip, help text, icon name, mnemonic and accelerator come
 * from a resource bundle each time its action command is set. It then runs the action only when
 * its bound applicability rule allows it. Setting the command key goes through putValue, which
 * calls loadForActionCommand. That reads keys such as "<command>.text" from the bundle of the
 * subclass's package, or from a shared default bundle built once. A properties file in the
 * application directory can overlay that default bundle. The controller is fixed at construction;
 * when it is null, the root pane is looked up from the focused component on each call.
 */
package net.ralsania.dataviewer.ui.actions;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.TRACE;
import static java.lang.System.Logger.Level.WARNING;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.widgets.ChainedKeyStroke;
import net.ralsania.dataviewer.ui.widgets.ChainedResourceBundle;

import org.jspecify.annotations.Nullable;

public class GenericControllerAction extends SimpleAction {
  private static final System.Logger LOGGER = System.getLogger(GenericControllerAction.class.getName());

  private static final long serialVersionUID = -7415104800300206416L;

  protected static final String DEFAULT_BUNDLE_NAME = GenericControllerAction.class.getPackage().getName() + ".Actions";

  /**
   * Null until the first getDefaultBundle call, which fills it under the class lock.
   */
  private static volatile @Nullable ResourceBundle defaultBundle = null;

  protected static synchronized ResourceBundle getDefaultBundle() {
    if (defaultBundle == null) {
      defaultBundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME);

      // An Actions.properties in the application directory overrides the packaged texts
      var mrf = new File(ViewerMain.getApplicationDirectory(), "Actions.properties");
      if (mrf.isFile()) {
        try (var fis = new FileInputStream(mrf)) {
          var bundle = new ChainedResourceBundle(fis);
          // With the packaged bundle as parent, keys missing from the file fall back to the
          // packaged texts.
          bundle.setParent(defaultBundle);
          defaultBundle = bundle;
        } catch (Exception ex) { // NOPMD
          LOGGER.log(ERROR, ex.getMessage(), ex);
        }
      }
    }
    return defaultBundle;
  }

  /**
   * When null, getController and getViewerRootPane search from the current focus owner on every
   * call.
   */
  protected final transient @Nullable ViewerRootPaneController controller;

  public GenericControllerAction() {
    this(null, null);
  }

  public GenericControllerAction(@Nullable String aActionCommand) {
    this(null, aActionCommand);
  }

  /**
   * A non-null command reaches putValue through setActionCommandKey, so the texts are already
   * loaded when the constructor returns.
   */
  public GenericControllerAction(@Nullable ViewerRootPaneController aController, @Nullable String aActionCommand) {
    super();
    this.controller = aController;

    if (aActionCommand != null) {
      setActionCommandKey(aActionCommand);
    }
  }

  @Override
  public void putValue(String aKey, @Nullable Object aNewValue) {
    super.putValue(aKey, aNewValue);
    // Every assignment of the command key reloads the texts, including a null one, whose lookups
    // then use keys starting with "null.".
    if ("ActionCommandKey".equals(aKey)) {
      loadForActionCommand((String) aNewValue);
    }
  }

  /**
   * A subclass in another package reads "<its package>.Actions"; overriding this changes which
   * bundle is searched.
   */
  protected String getResourceBundleName() {
    var pkgName = getClass().getPackage().getName();
    return pkgName + ".Actions";
  }

  protected ResourceBundle getResourceBundle() {
    var rbname = getResourceBundleName();
    // Only the default name gets the cached, overlaid bundle; any other name is loaded directly,
    // without the application-directory file.
    if (DEFAULT_BUNDLE_NAME.equals(rbname)) {
      return getDefaultBundle();
    } else {
      return ResourceBundle.getBundle(rbname);
    }
  }

  private @Nullable String getPropString(ResourceBundle aRb, @Nullable String aActionKey, String aKey, @Nullable String aDefault) {
    try {
      // Command "open" with key "text" looks up "open.text"; a missing key throws, and the catch
      // returns aDefault.
      return aRb.getString("%s.%s".formatted(aActionKey, aKey));
    } catch (Exception ex) {
      LOGGER.log(TRACE, ex.getMessage(), ex);
      return aDefault;
    }
  }

  @SuppressWarnings("null")
  private @Nullable Integer getPropInteger(ResourceBundle aRb, @Nullable String aActionKey, String aKey, @Nullable Integer aDefault) {
    try {
      var res = aRb.getString("%s.%s".formatted(aActionKey, aKey));

      // A single non-digit character stands for its own character code
      if ((res.length() == 1) && ((res.charAt(0) < '0') || (res.charAt(0) > '9'))) {
        return (int) res.charAt(0);
      } else {
        // Longer values such as "12" parse to 12; unparsable ones are logged and give aDefault.
        var parsed = parseIntegerOrNull(res);
        if (parsed == null) {
          return aDefault;
        } else {
          return parsed;
        }
      }
    } catch (Exception ex) {
      LOGGER.log(TRACE, ex.getMessage(), ex);
      return aDefault;
    }
  }

  private static @Nullable Integer parseIntegerOrNull(String aValue) {
    try {
      return Integer.valueOf(aValue);
    } catch (Exception ex) { // NOPMD
      LOGGER.log(WARNING, ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Every lookup passes a null default, and setLoadedActionValue ignores nulls, so missing keys
   * leave existing values in place. None of these keys is the command key, so putValue does not
   * call back here.
   */
  protected void loadForActionCommand(@Nullable String aActionCommand) {
    var rb = getResourceBundle();
    setLoadedActionValue("Name", getPropString(rb, aActionCommand, "text", null));
    setLoadedActionValue("ShortDescription", getPropString(rb, aActionCommand, "tooltip", null));
    setLoadedActionValue("LongDescription", getPropString(rb, aActionCommand, "help", null));
    setLoadedActionValue("iconName", getPropString(rb, aActionCommand, "icon", null));
    setLoadedActionValue("MnemonicKey", getPropInteger(rb, aActionCommand, "mnemonic", null));
    setLoadedActionValue("SwingDisplayedMnemonicIndexKey", getPropInteger(rb, aActionCommand, "mnindex", null));
    setLoadedKeyStroke(getPropString(rb, aActionCommand, "keyStroke", null));
  }

  protected void setLoadedKeyStroke(@Nullable String aKeyStrokeString) {
    if (aKeyStrokeString != null) {
      // "first, second" describes a chained key stroke
      var idx = aKeyStrokeString.indexOf(',');
      // Splits at the first comma only: "ctrl K, ctrl C" gives "ctrl K" and " ctrl C". A string
      // starting with a comma takes the single-stroke branch.
      if (idx > 0) {
        var chain = aKeyStrokeString.split(",", 2);
        try {
          var first = KeyStroke.getKeyStroke(chain[0]);
          var second = KeyStroke.getKeyStroke(chain[1]);
          var cks = new ChainedKeyStroke(first, second);
          setLoadedActionValue("chainedAccelerator", cks);
          // Clears a single accelerator so the tooltip built in SimpleAction.getValue shows only
          // the chained keys.
          setValue("AcceleratorKey", null);
        } catch (Exception ex) { // NOPMD
          LOGGER.log(WARNING, ex.getMessage(), ex);
        }
      } else {
        try {
          // An unparsable string makes getKeyStroke return null, which setLoadedActionValue then
          // only logs.
          var ks = KeyStroke.getKeyStroke(aKeyStrokeString);
          setLoadedActionValue("AcceleratorKey", ks);
        } catch (Exception ex) { // NOPMD
          LOGGER.log(WARNING, ex.getMessage(), ex);
        }
      }
    } else {
      // This only logs, so an accelerator set earlier is kept.
      setLoadedActionValue("AcceleratorKey", null);
    }
  }

  /**
   * Loaded settings can add or replace values but never clear them, because nulls are logged at
   * DEBUG and not stored.
   */
  protected void setLoadedActionValue(String aKey, @Nullable Object aValue) {
    if (aValue != null) {
      putValue(aKey, aValue);
    } else {
      LOGGER.log(DEBUG, "No value for {0} defined for action: {1}", aKey, getValue("ActionCommandKey"));
    }
  }

  public @Nullable ViewerRootPaneController getController() {
    if (controller != null) {
      return controller;
    } else {
      Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Without a fixed controller, the controller is taken from the root pane found for the focus
      // owner, or null when none is found.
      return ViewerRootPane.getForOrFirst(cmp).map(ViewerRootPane::getController).orElse(null);
    }
  }

  public @Nullable ViewerRootPane getViewerRootPane() {
    if (controller != null) {
      return controller.getRootPane();
    } else {
      Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      return ViewerRootPane.getForOrFirst(cmp).orElse(null);
    }
  }

  /**
   * Runs the action unless its bound {@link Applicability} rule gives a reason against it. In that case the
   * reason is stored under {@link #DISABLED_REASON_KEY}, the action is disabled and the reason is shown on the
   * status bar. Failures are logged, notified and shown on the status bar.
   *
   * @param aE the dispatch event
   * @see SimpleAction#applicableWhen(Applicability)
   * @see Rules
   */
  @Override
  public void actionPerformed(ActionEvent aE) {
    try {
      var rule = getApplicability();
      // The rule is only checked when a root pane can be found
      var vrp = rule != null ? getViewerRootPane() : null;
      if ((rule != null) && (vrp != null)) {
        var reason = Rules.evaluate(rule, ActionContext.current(vrp));
        if (reason != null) {
          // Refuse to run and tell the user why on the status bar
          putValue(DISABLED_REASON_KEY, reason);
          // Nothing in this method enables the action again once a rule has refused it.
          setEnabled(false);
          vrp.getController().setStatusText(reason);
          return;
        }
      }
      super.actionPerformed(aE);
    } catch (Exception ex) {
      LOGGER.log(ERROR, ex.getMessage(), ex);
      NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Action Failed", ex.getMessage(), ex);
      // This may be null when no root pane is found, so the status text is then skipped.
      var ctrl = getController();
      if (ctrl != null) {
        ctrl.setStatusText(ex.getMessage());
      }
    }
  }
}
