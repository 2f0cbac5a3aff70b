/*
 * Builds the "recent files" submenu afresh each time its popup opens, from the root pane's
 * recent-file list. Entries are filtered by whether files or databases are supported, sorted,
 * capped at twenty and followed by a "Manage Recent Files…" action. Each entry gets a label with
 * the file name in bold, a type icon with an optional pin marker, and a lazily built tooltip.
 * Entries whose URI scheme no installed extension serves stay in the menu but are disabled,
 * carrying a reason string.
 */
package net.ralsania.dataviewer.ui.menus;

import java.io.File;
import java.net.URI;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.dataviewer.ext.BuiltInExtensions;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ext.ExtensionState;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFileComparator;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.dbsupport.DatabaseUris;
import net.ralsania.dataviewer.ui.icons.CombinedIcon;
import net.ralsania.dataviewer.ui.settings.SettingsViewSupport;
import net.ralsania.dataviewer.ui.widgets.RalsaniaMenu;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.jspecify.annotations.Nullable;

/**
 * The menu listing the recently opened files and databases.
 */
public class RecentFilesMenu extends RalsaniaMenu {

    private static final long serialVersionUID = -1887294724690526080L;
    private static final System.Logger LOGGER = System.getLogger(RecentFilesMenu.class
        .getName());
    private static final String MENU_BAR = "menuBar";
    private static final String KEY_FILE_RECENT = "file.recent";
    private final ViewerRootPane rootPane;
    /**
     * Read once in the constructor, so a later change to the configured length only affects menus
     * created afterwards.
     */
    private final int maxNameLen;

    public RecentFilesMenu(ViewerRootPane aRootPane) {
        super(UIHelper.getUIString(MENU_BAR, KEY_FILE_RECENT, "text"));
        this.maxNameLen = AppConfig.get().recentFilesMaxNameLength.getOrDefault();
        UIHelper.getOptUIString(MENU_BAR, KEY_FILE_RECENT, "icon")
            .map(IconRegistry.getInstance()::getIconForName)
            .ifPresent(this::setIcon);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILE_RECENT, "mnemonic").ifPresent(
            this::setMnemonic);
        UIHelper.getOptUIInteger(MENU_BAR, KEY_FILE_RECENT, "mnindex").ifPresent(
            this::setDisplayedMnemonicIndex);
        this.rootPane = aRootPane;
    }

    @Override
    public void setPopupMenuVisible(boolean aB) {
        // The menu is rebuilt only when the popup is shown, so it always reflects the current
        // recent-file list and feature support; hiding leaves the items as they are.
        if (aB) {
            removeAll(); // sorry for doing it this way.
            RecentFiles rfs = rootPane.getRecentFiles();
            // Hide database entries when databases are not supported and file
            // entries when files are not supported.
            boolean files = FeatureGate.isSupported(Feature.OPEN_FILES);
            boolean databases = FeatureGate.isSupported(Feature.DATABASE_CONNECT);
            // The twenty-entry cap applies after filtering, so hidden database or file entries
            // don't use up slots.
            rfs
                .getRecentFilesStream()
                .filter(rf -> DatabaseUris.isDatabaseUri(rf.getUri()) ? databases : files)
                .sorted(new RecentFileComparator())
                .limit(20)
                .forEachOrdered(this::addToMenu);
            addSeparator();
            add(new SimpleAction()
                .setName("Manage Recent Files…")
                .runOnPerform(() -> {
                    SettingsViewSupport.show("general.recentFiles", null);
                }));
        }
        super.setPopupMenuVisible(aB);
    }

    private void addToMenu(RecentFile aFile) {
        // Any failure while building one entry is logged and only that entry is skipped; the
        // stream keeps calling this for the remaining files.
        try {
            String name = aFile.getName();
            String uriStr = aFile.getUri();
            uriStr = ToolTipBuilder.buildUriString(uriStr, Integer.MAX_VALUE);
            String dispName = name;
            // Matches the name at the very end of the URI string, optionally followed by one
            // extension such as ".csv", ignoring case, so the matched text can be bolded inside
            // the shortened URI.
            Pattern p = Pattern.compile(Pattern.quote(name)+"(\\.[a-z0-9]+)?$", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(uriStr);
            if (m.find()) {
                dispName = ToolTipBuilder.buildUriString(uriStr, maxNameLen);
                // The match is repeated on the shortened string because shortening can move or cut
                // the name; if it no longer matches there, the shortened URI is shown without
                // bolding.
                m = p.matcher(dispName);
                if (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    dispName = "<html>"+dispName.substring(0, start)+"<b>"+m.group()+"</b>"+dispName.substring(end);
                }
            } else {
                // The 3 covers the " (" and ")" around the name. For example, with a limit of 40
                // and the name "data" (4 chars), 40 > 7, so the URI gets a budget of 33 and the
                // label becomes "uri (data)". If the name alone leaves no room, only the bold name
                // is shown.
                if (maxNameLen > dispName.length()+3) {
                    dispName = "<html>%s (<b>%s</b>)".formatted(ToolTipBuilder.buildUriString(
                        uriStr, maxNameLen-dispName.length()-3), dispName);
                } else {
                    dispName = "<html><b>%s</b>".formatted(dispName);
                }
            }
            String iconName = "file";
            FileType type = aFile.getType();
            // Libraries and tables get their own icons. A table's icon is chosen from its URI, and
            // "table" is used when the URI can't be parsed or no icon name can be found for it.
            if (type == FileType.LIBRARY) {
                iconName = "library";
            } else if (type == FileType.TABLE) {
                try {
                    iconName = IconRegistry.getInstance().getIconNameForUri(
                        new URI(aFile.getUri()));
                } catch (Exception e) {
                    iconName = "table";
                }
            }
            Icon ico = IconRegistry.getInstance().getIconForName(iconName);
            if (aFile.isPinned()) {
                Icon icoPin = IconRegistry.getInstance().getIconForName("window-pin");
                ico = new CombinedIcon(icoPin, ico, CombinedIcon.CombineMode.BESIDE, 2);
            } else {
                // An empty icon the size of the pin takes its place for unpinned entries, so all
                // entries line up whether pinned or not.
                int iconSize = UIHelper.getIconHeight();
                Icon icoPin = new EmptyIcon(iconSize, iconSize);
                ico = new CombinedIcon(icoPin, ico, CombinedIcon.CombineMode.BESIDE, 2);
            }
            // Computed before the action is built; a non-null result means the entry will be
            // disabled.
            String absent = absentExtensionReason(aFile.getUri());
            SimpleAction a = new SimpleAction()
                .setName(dispName)
                .setToolTipSupplier(createToolTipSupplier(aFile))
                .setSmallIcon(ico)
                .consumeValueOnPerform(aFile, rootPane.getController()::openRecentFile);
            if (absent != null) {
                // Keep the entry visible but grey it out, naming the extension
                // that is missing.
                a.setValue("ralsania.disabledReason", absent);
                a.setEnabled(false);
            }
            add(a);
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * The explanation to show when no installed extension serves the URI's
     * scheme but a known built-in extension does, naming that extension and its
     * state; otherwise {@code null}.
     * <p>
     * A URI without a scheme, or with a scheme some extension already provides,
     * yields {@code null}, as does a scheme no built-in extension is known for.
     * </p>
     */
    public @Nullable String absentExtensionReason(@Nullable String aUri) {
        String scheme = schemeOf(aUri);
        ExtensionRegistry reg = rootPane.getExtensions();
        // Some extension already provides this scheme -> the entry is openable.
        if (scheme == null || reg.extensionForScheme(scheme) != null) {
            return null;
        }
        // Nothing provides it. Name the exact extension only when it is a known
        // built-in; for anything else stay neutral.
        return BuiltInExtensions.forScheme(scheme).map(b -> {
            // When the registry has no state for the extension, the reason falls back to "its jar
            // is not installed" and the status to "not available".
            String why = reg.state(b.id())
                .map(ExtensionState::detail)
                .orElse("its jar is not installed");
            return "Needs the extension " + b.displayName() + " (" + b.id() + "), which is "
                + reg.state(b.id()).map(st -> st.status().label().toLowerCase(Locale.ROOT))
                    .orElse("not available") + ": " + why;
        }).orElse(null);
    }

    /**
     * The lower-cased URI scheme, iff {@code uri} starts with a non-empty run of
     * letters, digits, {@code +}, {@code -} and {@code .}, terminated by
     * {@code :}, otherwise {@code null}.
     */
    private static @Nullable String schemeOf(@Nullable String aUri) {
        if (aUri == null) {
            return null;
        }
        int colon = aUri.indexOf(':');
        // Covers both a missing colon (-1) and a leading colon (0). Any run of letters or digits
        // counts, so a Windows path such as "C:\data" yields the scheme "c".
        if (colon <= 0) {
            return null;
        }
        String scheme = aUri.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return null;
            }
        }
        return scheme.toLowerCase(Locale.ROOT);
    }

    private Supplier<String> createToolTipSupplier(RecentFile aRF) {
        // Runs each time the tooltip is requested, so existence, size and modification time are
        // read live from disk.
        return () -> {
            ToolTipBuilder ttb = new ToolTipBuilder();
            File f = null;
            try {
                URI uri = new URI(aRF.getUri());
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    f = new File(uri);
                }
            } catch (Exception ex) {
                // A URI that can't be parsed or turned into a File is only logged at debug level;
                // the tooltip is still built, just without the file rows.
                LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
            }
            String uriStr = aRF.getUri();

            ttb.append("Name", aRF.getName());
            ttb.append("URI", uriStr);
            ttb.append("Last Access", ToolTipBuilder.formatDateTime(aRF.getTimestamp(), true));
            // Disk details appear only for "file:" URIs; other schemes show just name, URI and
            // last access.
            if (f != null) {
                if (f.exists()) {
                    long lm = f.lastModified();
                    ttb.append("Last Modified", ToolTipBuilder.formatDateTime(lm, true));
                    ttb.append("Size", ToolTipBuilder.buildSizeString(f.length(), true));
                } else {
                    ttb.appendHtmlText("<b>DELETED!</b>");
                }
            }
            return ttb.build();
        };
    }
}
