/*
 * Fills a menu of example files the first time its popup is opened. It reads examples.json from
 * the application directory and creates one submenu per group, with one entry per example.
 * Choosing an entry asks the root pane's controller to open that example's URI with its file type
 * and library name.
 */
package net.ralsania.dataviewer.ui.menus;

import java.io.File;
import java.net.URI;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.beans.Example;
import net.ralsania.dataviewer.ui.beans.Examples;
import net.ralsania.dataviewer.ui.beans.ExamplesGroup;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

/**
 * Menu used in the HELP menu. It dynamically creates the menu content from
 * JSON resource (examples.json) found in the application directory.
 */
public class ExamplesMenu extends RalsaniaMenu {

    private static final System.Logger LOGGER = System.getLogger(ExamplesMenu.class.getName());

    /** SUID */
    private static final long serialVersionUID = -7848921707836816990L;

    /* STATIC ----------------------------------- */

    private static final String MENU_BAR = "menuBar";
    private static final String KEY_HELP_EXAMPLES = "help.examples";

    /* INSTANCE --------------------------------- */

    private boolean mInitialized = false;

    private final ViewerRootPane mRootPane;

    /**
     * The menu text is required from the UI properties, while the icon, mnemonic and mnemonic
     * index are applied only when present.
     */
    public ExamplesMenu(final ViewerRootPane aRootPane) {
        super(UIHelper.getUIString(MENU_BAR, KEY_HELP_EXAMPLES, "text"));
        UIHelper.getOptUIString(MENU_BAR, KEY_HELP_EXAMPLES, "icon").map(IconRegistry.getInstance()::getIconForName).ifPresent(this::setIcon);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_HELP_EXAMPLES, "mnemonic").ifPresent(this::setMnemonic);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_HELP_EXAMPLES, "mnindex").ifPresent(this::setDisplayedMnemonicIndex);
        mRootPane = aRootPane;
    }

    @Override
    public void setPopupMenuVisible(final boolean aB) {
        // The flag is set before loading, so a missing or failing file is never read again. Hiding
        // the popup never triggers loading.
        if (aB && !mInitialized) {
            mInitialized = true;

            final File exF = new File(ViewerMain.getApplicationDirectory(), "examples.json");
            // Without the file, the menu stays empty.
            if (exF.isFile()) {
                try {

                    final Examples exs = Examples.loadFrom(exF.toURI());

                    final ExamplesGroup[] groups = exs.getGroups();
                    // A null groups array is treated as no groups.
                    for (final ExamplesGroup grp : groups != null ? groups : new ExamplesGroup[0]) {
                        final RalsaniaMenu grpMenu = new RalsaniaMenu(grp.getName());
                        add(grpMenu);

                        for (final Example ex : grp.getExamples()) {
                            String toolTip = ex.getUrl();
                            // A blank URL becomes null so the entry gets no empty tooltip.
                            if (CDT.isBlankOrNull(toolTip)) {
                                toolTip = null;
                            }

                            // consumeValueOnPerform hands this example to openExample when the
                            // entry is chosen.
                            final SimpleAction a = new SimpleAction().setName(ex.getName()).setToolTip(toolTip).consumeValueOnPerform(ex, this::openExample);
                            grpMenu.add(a);
                        }

                    }
                } catch (final Exception ex) {
                    // The error is logged. Submenus built before the failure stay in the menu.
                    LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
                }
            }
        }

        super.setPopupMenuVisible(aB);
    }

    /** Opens the example through the root pane controller. */
    private void openExample(final Example aExample) {
        final URI uri = aExample.getAsURI();
        final FileType type = aExample.getType();

        // An example lacking a URI or a type is silently ignored.
        if (uri == null || type == null) {
            return;
        }

        mRootPane.getController().openURI(uri, type, null, null, aExample.getLibname());
    }
}
