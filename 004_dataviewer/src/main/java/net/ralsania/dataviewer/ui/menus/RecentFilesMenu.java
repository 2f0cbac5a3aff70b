/*
 * Rebuilds the recent-files submenu every time its popup is shown. The root pane's entries are
 * sorted with RecentFileComparator and cut to 20, and each becomes an action that opens the entry
 * through the controller. A separator and an action that opens the recent-files editor follow the
 * list. Each label highlights the entry name within its URI, each icon gets a pin or a blank slot
 * beside it, and each tooltip is computed only when it is requested.
 */
package net.ralsania.dataviewer.ui.menus;

import java.io.File;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFileComparator;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.icons.CombinedIcon;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jdesktop.swingx.icon.EmptyIcon;

/**
 * Presents the user with a small number of recent files.
 */
public class RecentFilesMenu extends RalsaniaMenu
{

    private static final long serialVersionUID = -1887294724690526080L;

    private static final System.Logger LOGGER = System.getLogger(RecentFilesMenu.class.getName());

    private static final String MENU_BAR = "menuBar";
    private static final String KEY_FILE_RECENT = "file.recent";

    private final ViewerRootPane rootPane;

    /**
     * Length budget for shortened URIs in labels, read from the app configuration once, at
     * construction.
     */
    private int maxNameLen;

    public RecentFilesMenu(ViewerRootPane aRootPane)
    {
        super(UIHelper.getUIString(MENU_BAR, KEY_FILE_RECENT, "text"));

        this.maxNameLen = AppConfig.get().recentFilesMaxNameLength.getOrDefault();

        UIHelper.getOptUIString(MENU_BAR, KEY_FILE_RECENT, "icon") //
                .map(IconRegistry.getInstance()::getIconForName) //
                .ifPresent(this::setIcon);

        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILE_RECENT, "mnemonic") //
                .ifPresent(this::setMnemonic);

        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILE_RECENT, "mnindex") //
                .ifPresent(this::setDisplayedMnemonicIndex);

        this.rootPane = aRootPane;
    }

    @Override
    public void setPopupMenuVisible(boolean aB)
    {
        if (aB)
        {
            // Items are rebuilt on each opening so the menu reflects changes made since it was
            // last shown.
            removeAll();

            RecentFiles rfs = this.rootPane.getRecentFiles();

            rfs.getRecentFilesStream() //
                    .sorted(new RecentFileComparator()) //
                    .limit(20) //
                    .forEachOrdered(this::addToMenu);

            addSeparator();

            add(new SimpleAction() //
                    .setName("Edit Recent Files") //
                    .runOnPerform(this.rootPane.getController()::editRecentFiles));
        }

        super.setPopupMenuVisible(aB);
    }

    private void addToMenu(RecentFile aFile)
    {
        try
        {
            String name = aFile.getName();
            String uriStr = aFile.getUri();

            uriStr = ToolTipBuilder.buildUriString(uriStr, Integer.MAX_VALUE);

            String dispName = name;

            // Matches the entry name at the very end of the URI, optionally followed by one
            // extension, ignoring case; for the name "report", a URI ending in ".../Report.csv"
            // matches "Report.csv".
            Pattern p = Pattern.compile(Pattern.quote(name) + "(\\.[a-z0-9]+)?$", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(uriStr);

            if (m.find())
            {
                // The URI is shortened and then matched again because shortening can move or cut
                // the name. If the shortened text no longer ends with the name, the label is the
                // shortened URI without HTML.
                dispName = ToolTipBuilder.buildUriString(uriStr, this.maxNameLen);

                // re-do matching with shortened name
                m = p.matcher(dispName);

                if (m.find())
                {
                    int start = m.start();
                    int end = m.end();

                    dispName = "<html>" + dispName.substring(0, start) + "<b>" + m.group() + "</b>"
                            + dispName.substring(end);
                }
            } else if (this.maxNameLen > dispName.length() + 3)
            {
                // When the URI doesn't end with the name, the name is shown in bold parentheses
                // after the URI. The URI gets the budget minus the name and the three characters
                // of " (" and ")"; with a budget of 40 and the name "Sales", the URI is shortened
                // to 32 characters.
                dispName = "<html>" + ToolTipBuilder.buildUriString(uriStr, (this.maxNameLen - dispName.length() - 3)) + " (<b>"
                        + dispName + "</b>)";
            } else
            {
                // When the budget leaves no room for the URI, only the bold name is shown.
                dispName = "<html><b>" + dispName + "</b>";
            }

            String iconName = "file";

            FileType type = aFile.getType();

            if (type == FileType.LIBRARY)
            {
                iconName = "library";
            } else if (type == FileType.TABLE)
            {
                // A URI that fails to parse or to map to an icon name falls back to the generic
                // table icon.
                try
                {
                    iconName = IconRegistry.getInstance().getIconNameForUri(new URI(aFile.getUri()));
                } catch (Exception e)
                {
                    iconName = "table";
                }
            }

            Icon ico = IconRegistry.getInstance().getIconForName(iconName);

            if (aFile.isPinned())
            {
                Icon icoPin = IconRegistry.getInstance().getIconForName("window-pin");
                ico = new CombinedIcon(icoPin, ico, CombinedIcon.CombineMode.BESIDE, 2);
            } else
            {
                // Unpinned entries get a blank square of the standard icon height where the pin
                // would be, so their icons and labels sit in line with those of pinned entries.
                int iconSize = UIHelper.getIconHeight();
                Icon icoPin = new EmptyIcon(iconSize, iconSize);
                ico = new CombinedIcon(icoPin, ico, CombinedIcon.CombineMode.BESIDE, 2);
            }

            SimpleAction a = new SimpleAction().setName(dispName)
                    .setToolTipSupplier(createToolTipSupplier(aFile)) //
                    .setSmallIcon(ico) //
                    .consumeValueOnPerform(aFile, this.rootPane.getController()::openRecentFile);

            add(a);
        } catch (Exception ex)
        {
            // An entry that fails is logged and skipped; the rest of the menu is still built.
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * The tooltip is assembled each time it is requested, so the file's existence, modification
     * time and size are current at the moment of hovering. Only file-scheme URIs are checked on
     * disk. A malformed URI is logged at debug level and its tooltip shows just name, URI and last
     * access. A local file that no longer exists is flagged as deleted.
     */
    private Supplier<String> createToolTipSupplier(RecentFile aRF)
    {
        return () -> {
            ToolTipBuilder ttb = new ToolTipBuilder();

            File f = null;
            URI uri = null;

            try
            {
                uri = new URI(aRF.getUri());

                if ("file".equalsIgnoreCase(uri.getScheme()))
                {
                    f = new File(uri);
                }
            } catch (Exception ex)
            {
                LOGGER.log(Level.DEBUG, ex.getMessage(), ex);
            }

            String uriStr = aRF.getUri();

            ttb.append("Name", aRF.getName());
            ttb.append("URI", uriStr);
            ttb.append("Last Access", ToolTipBuilder.formatDateTime(aRF.getTimestamp(), true));

            if (f != null)
            {
                if (f.exists())
                {
                    long lm = f.lastModified();
                    ttb.append("Last Modified", ToolTipBuilder.formatDateTime(lm, true));
                    ttb.append("Size", ToolTipBuilder.buildSizeString(f.length(), true));
                } else
                {
                    ttb.appendHtmlText("<b>DELETED!</b>");
                }
            }

            return ttb.build();
        };
    }
}
