/*
 * Extends SimpleAction so that setting an action command fills in the action's text, tooltip, help
 * text, icon name, mnemonic, mnemonic index and accelerator from a resource bundle keyed as
 * "<command>.<property>". The bundle for this package is loaded once, and a file in the
 * application directory can sit in front of it; subclasses in other packages read their own
 * package's Actions bundle instead. The controller is either fixed at construction or looked up
 * from the keyboard focus owner. Exceptions thrown while the action runs are caught and reported
 * through the log, a notification and the status bar.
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
    /**
     * Bundle base name for classes in this package. getResourceBundle compares against it to
     * decide whether the shared bundle, which the file can override, applies.
     */
    protected static final String DEFAULT_BUNDLE_NAME = GenericControllerAction.class.getPackage().getName() + ".Actions";

    /**
     * Built lazily by getDefaultBundle and shared by every instance; volatile, so a bundle
     * assigned on one thread is visible to the others.
     */
    private static volatile @Nullable ResourceBundle defaultBundle = null;
    /**
     * Transient, so after deserialization it is null and getController falls back to the
     * focus-based lookup.
     */
    protected final transient @Nullable ViewerRootPaneController controller;

    /**
     * Loads the built-in bundle on first call. If the override file exists, it is wrapped in a
     * ChainedResourceBundle whose parent is the built-in bundle, so keys missing from the file
     * still resolve. A failure while reading the file is logged and the built-in bundle is kept.
     */
    protected static ResourceBundle getDefaultBundle() {
        if (defaultBundle == null) {
            defaultBundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME);
            // an Actions.properties in the application directory overrides the built-in texts
            File actionsFile = new File(ViewerMain.getApplicationDirectory(), "Actions.properties");
            if (actionsFile.isFile()) {
                try (FileInputStream fis = new FileInputStream(actionsFile)) {
                    ChainedResourceBundle bundle = new ChainedResourceBundle(fis);
                    bundle.setParent(defaultBundle);
                    defaultBundle = bundle;
                } catch (Exception ex) {
                    LOGGER.log(ERROR, ex.getMessage(), ex);
                }
            }
        }
        return defaultBundle;
    }

    public GenericControllerAction() {
        this(null, null);
    }

    public GenericControllerAction(@Nullable String aActionCommand) {
        this(null, aActionCommand);
    }

    /**
     * Setting a non-null command key goes through putValue and so loads all bundle values during
     * construction. With a null command nothing is loaded, and the action stays empty until a key
     * is set.
     */
    public GenericControllerAction(@Nullable ViewerRootPaneController aController, @Nullable String aActionCommand) {
        controller = aController;
        if (aActionCommand != null) {
            setActionCommandKey(aActionCommand);
        }
    }

    @Override
    public void putValue(String aKey, @Nullable Object aNewValue) {
        super.putValue(aKey, aNewValue);
        if (ACTION_COMMAND_KEY.equals(aKey)) {
            loadForActionCommand((String)aNewValue);
        }
    }

    /**
     * Uses the runtime class's package, so a subclass in another package gets its own
     * "<package>.Actions" bundle, while subclasses in this package share the default one.
     */
    protected String getResourceBundleName() {
        String pkgName = getClass().getPackage().getName();
        return pkgName + ".Actions";
    }

    protected ResourceBundle getResourceBundle() {
        String rbname = getResourceBundleName();
        if (DEFAULT_BUNDLE_NAME.equals(rbname)) {
            return getDefaultBundle();
        }
        return ResourceBundle.getBundle(rbname);
    }

    /**
     * Looks up "<command>.<key>": command "open" with key "text" gives "open.text", and a null
     * command gives the prefix "null". A missing key or any other lookup error is logged at TRACE
     * and yields the default.
     */
    private @Nullable String getPropString(ResourceBundle aRb, @Nullable String aActionKey, String aKey, @Nullable String aDefault) {
        try {
            return aRb.getString("%s.%s".formatted(aActionKey, aKey));
        } catch (Exception ex) {
            LOGGER.log(TRACE, ex.getMessage(), ex);
        }
        return aDefault;
    }

    private @Nullable Integer getPropInteger(ResourceBundle aRb, @Nullable String aActionKey, String aKey, @Nullable Integer aDefault) {
        try {
            String res = aRb.getString("%s.%s".formatted(aActionKey, aKey));
            // a single non-digit character is taken as its character code
            if (res.length() == 1 && (res.charAt(0) < '0' || res.charAt(0) > '9')) {
                // For example, "M" becomes 77.
                return Integer.valueOf((int)res.charAt(0));
            }
            // Otherwise the whole string must parse as a decimal integer, so "2" gives 2; text
            // such as "ab" logs a warning and falls back to the default.
            Integer parsed = parseIntegerOrNull(res);
            if (parsed == null) {
                return aDefault;
            } else {
                return parsed;
            }
        } catch (Exception ex) {
            LOGGER.log(TRACE, ex.getMessage(), ex);
        }
        return aDefault;
    }

    private static @Nullable Integer parseIntegerOrNull(String aValue) {
        try {
            return Integer.valueOf(aValue);
        } catch (Exception ex) {
            LOGGER.log(WARNING, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Loads each supported property for the command. Values missing from the bundle are skipped
     * rather than cleared, so values set earlier stay in place.
     */
    protected void loadForActionCommand(@Nullable String aActionCommand) {
        ResourceBundle rb = getResourceBundle();
        setLoadedActionValue(NAME, getPropString(rb, aActionCommand, "text", null));
        setLoadedActionValue(SHORT_DESCRIPTION, getPropString(rb, aActionCommand, "tooltip", null));
        setLoadedActionValue(LONG_DESCRIPTION, getPropString(rb, aActionCommand, "help", null));
        setLoadedActionValue(ICON_NAME_KEY, getPropString(rb, aActionCommand, "icon", null));
        setLoadedActionValue(MNEMONIC_KEY, getPropInteger(rb, aActionCommand, "mnemonic", null));
        setLoadedActionValue(DISPLAYED_MNEMONIC_INDEX_KEY, getPropInteger(rb, aActionCommand, "mnindex", null));
        setLoadedKeyStroke(getPropString(rb, aActionCommand, "keyStroke", null));
    }

    /**
     * A comma after the first character marks a two-stroke chain: "ctrl K,ctrl C" is split once
     * into "ctrl K" and "ctrl C" and stored as a chained accelerator. Text without such a comma is
     * parsed as a single KeyStroke, and a string that KeyStroke cannot parse yields null, which is
     * not stored.
     */
    protected void setLoadedKeyStroke(@Nullable String aKeyStrokeString) {
        if (aKeyStrokeString != null) {
            int idx = aKeyStrokeString.indexOf(',');
            if (idx > 0) {
                String[] chain = aKeyStrokeString.split(",", 2);
                try {
                    KeyStroke first = KeyStroke.getKeyStroke(chain[0]);
                    KeyStroke second = KeyStroke.getKeyStroke(chain[1]);
                    ChainedKeyStroke cks = new ChainedKeyStroke(first, second);
                    setLoadedActionValue(CHAINED_ACCELERATOR_KEY, cks);
                    // Cleared so that SimpleAction.getValue does not add a single-stroke
                    // accelerator to the tooltip next to the chain.
                    setValue(ACCELERATOR_KEY, null);
                } catch (Exception ex) {
                    LOGGER.log(WARNING, ex.getMessage(), ex);
                }
            } else {
                try {
                    KeyStroke ks = KeyStroke.getKeyStroke(aKeyStrokeString);
                    setLoadedActionValue(ACCELERATOR_KEY, ks);
                } catch (Exception ex) {
                    LOGGER.log(WARNING, ex.getMessage(), ex);
                }
            }
        } else {
            setLoadedActionValue(ACCELERATOR_KEY, null);
        }
    }

    /**
     * Null means the bundle had no usable value. It is logged at DEBUG instead of being stored, so
     * an existing value is never overwritten with null here.
     */
    protected void setLoadedActionValue(String aKey, @Nullable Object aValue) {
        if (aValue != null) {
            putValue(aKey, aValue);
        } else {
            LOGGER.log(DEBUG, "No value for {0} defined for action: {1}", aKey, getValue(ACTION_COMMAND_KEY));
        }
    }

    /**
     * Prefers the controller given at construction. Otherwise it uses the root pane that
     * ViewerRootPane.getForOrFirst returns for the current focus owner, and returns null when none
     * is found.
     */
    public @Nullable ViewerRootPaneController getController() {
        if (controller != null) {
            return controller;
        }

        Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return ViewerRootPane.getForOrFirst(cmp) //
            .map(ViewerRootPane::getController) //
            .orElse(null);
    }

    /**
     * Resolves the same way as getController but returns the root pane itself.
     */
    public @Nullable ViewerRootPane getViewerRootPane() {
        if (controller != null) {
            return controller.getRootPane();
        }

        Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return ViewerRootPane.getForOrFirst(cmp) //
            .orElse(null);
    }

    @Override
    public void actionPerformed(ActionEvent aE) {
        try {
            super.actionPerformed(aE);
        } catch (Exception ex) {
            LOGGER.log(ERROR, ex.getMessage(), ex);
            NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Action Failed", ex.getMessage(), ex);
            ViewerRootPaneController ctrl = getController();
            if (ctrl != null) {
                ctrl.setStatusText(ex.getMessage());
            }
        }
    }
}
