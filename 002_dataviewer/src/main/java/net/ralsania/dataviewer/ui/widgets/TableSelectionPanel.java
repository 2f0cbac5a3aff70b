package net.ralsania.dataviewer.ui.widgets;

import com.jgoodies.common.base.Objects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import lombok.Getter;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.UiViewContainer;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Reusable panel for selecting a table from one of four sources:
 * <ol>
 *   <li>Currently open tables (from the open tab containers)</li>
 *   <li>Library tables (from supported libraries)</li>
 *   <li>A file on disk</li>
 *   <li>A URI</li>
 * </ol>
 *
 * <p>Use {@link #populate} to set up all source lists, then {@link #getResult()}
 * to retrieve the user's selection.</p>
 */
public final class TableSelectionPanel extends JPanel {

    private static final long serialVersionUID = 350465633594624665L;

    private static final System.Logger LOGGER = System.getLogger(TableSelectionPanel.class.getName());

    /**
     * Result of a table selection.
     */
    public static class Result {
        @Getter
        private final URI uri;
        @Getter
        private final @Nullable FileInfo fileInfo;
        @Getter
        private final String displayName;

        public Result(URI aUri, @Nullable FileInfo aFileInfo, String aDisplayName) {
            uri = aUri;
            fileInfo = aFileInfo;
            displayName = aDisplayName;
        }
    }

    // ---- Open Tables tab ----
    private final JList<OpenTableEntry> openTablesList;
    private final DefaultListModel<OpenTableEntry> openTablesModel;

    // ---- Library tab ----
    private final JComboBox<LibraryEntry> libraryCombo;
    private final JList<MemberEntry> libraryMembersList;
    private final DefaultListModel<MemberEntry> libraryMembersModel;

    // ---- Local File tab ----
    private final LocalFilePickerField localFilePicker;

    // ---- URI tab ----
    private final UriPickerField uriPicker;

    /**
     * Identity of the combined FileInfo built in populate; getFileResult and getUriResult compare
     * against it by reference to report "no specific type" as a null FileInfo. Rebuilt on every
     * populate call, so results only match against the latest instance.
     */
    private transient @Nullable FileInfo combinedFileInfo;

    /** The member that {@link #selectLibraryMember} asked for, selected once the members are loaded. */
    private transient @Nullable ILibraryMemberRef wantedMember;

    // ---- Tabbed pane ----
    private final JTabbedPane tabbedPane;

    /**
     * Create a new TableSelectionPanel.
     */
    public TableSelectionPanel() {
        setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane(SwingConstants.TOP);

        // Tab 1: Open Tables
        openTablesModel = new DefaultListModel<>();
        openTablesList = new JList<>(openTablesModel);
        openTablesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        openTablesList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof OpenTableEntry entry) {
                    setText(entry.displayName());
                }
                return this;
            }
        });
        JPanel openTablesPanel = createScrollPanel(openTablesList);
        tabbedPane.addTab("Open Tables", openTablesPanel);

        // Tab 2: Library Tables
        libraryCombo = new JComboBox<>();
        libraryMembersModel = new DefaultListModel<>();
        libraryMembersList = new JList<>(libraryMembersModel);
        libraryMembersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        libraryMembersList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof MemberEntry(ILibraryMemberRef ref)) {
                    String label = ref.getLabel();
                    if (label != null && !label.isEmpty()) {
                        setText(ref.getName() + " — " + label);
                    } else {
                        setText(ref.getName());
                    }
                }
                return this;
            }
        });
        libraryCombo.addActionListener(event -> onLibrarySelected());

        JPanel libraryPanel = new JPanel(new BorderLayout(0, 4));
        libraryPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel libComboRow = new JPanel(new BorderLayout(4, 0));
        libComboRow.add(new JLabel("Library:"), BorderLayout.WEST);
        libComboRow.add(libraryCombo, BorderLayout.CENTER);
        libraryPanel.add(libComboRow, BorderLayout.NORTH);
        libraryPanel.add(new JScrollPane(libraryMembersList), BorderLayout.CENTER);
        tabbedPane.addTab("Library Tables", libraryPanel);

        // Tab 3: Local File
        localFilePicker = new LocalFilePickerField("File:", true);
        localFilePicker.setFileTypeFilter(FileType.TABLE);
        JPanel filePanel = new JPanel(new BorderLayout());
        filePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        filePanel.add(localFilePicker, BorderLayout.NORTH);
        tabbedPane.addTab("Local File", filePanel);

        // Tab 4: URI (remote / custom URI)
        uriPicker = new UriPickerField("URI:", true);
        uriPicker.setFileTypeFilter(FileType.TABLE);
        JPanel uriPanel = new JPanel(new BorderLayout());
        uriPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        uriPanel.add(uriPicker, BorderLayout.NORTH);
        tabbedPane.addTab("URI", uriPanel);

        add(tabbedPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(500, 350));
    }

    /**
     * Populate the panel with available tables from open tabs and libraries.
     *
     * @param aViewContainers The open view containers (may be {@code null} to skip the open tables tab)
     * @param aLibraryRefs The library references (may be {@code null} to skip the library tab)
     */
    public void populate(Collection<UiViewContainer> aViewContainers, List<IDataTableLibraryRef> aLibraryRefs) {
        // Populate open tables
        openTablesModel.clear();
        if (aViewContainers != null) {
            for (UiViewContainer container : aViewContainers) {
                if (container == null) {
                    continue;
                }

                for (int i = 0; i < container.getTabCount(); i++) {
                    Component c = container.getComponentAt(i);
                    String title = container.getTitleAt(i);
                    // tableViewsOf receives null for tab components that are not an AbstractView;
                    // each TableView it yields becomes its own entry, so one tab can contribute
                    // several rows.
                    for (TableView tv : ViewerRootPane.tableViewsOf((c instanceof AbstractView) ? (AbstractView) c
                            : null).toList()) {
                        IDataTableRef ref = tv.getDataTable();
                        if (ref != null) {
                            // When the TableView is the tab component itself the tab title alone
                            // is used; a nested view gets "title — table name", e.g. "Sales — Q1".
                            String name = tv == c ? title : title + " — " + tv.getDataTableMeta().getName();
                            String uriStr = ref.getUri();
                            // A table without a URI is stored with an empty string, which
                            // getOpenTableResult later turns into an empty URI rather than null.
                            openTablesModel.addElement(
                                    new OpenTableEntry(name, uriStr != null ? uriStr : "", tv));
                        }
                    }
                }
            }
        }
        // Tabs are only ever disabled here, never re-enabled, so a later populate call with data
        // does not restore a tab disabled by an earlier empty one.
        if (openTablesModel.isEmpty()) {
            tabbedPane.setEnabledAt(0, false);
        }

        // Populate library combo box
        libraryCombo.removeAllItems();
        libraryMembersModel.clear();
        if (aLibraryRefs != null) {
            for (IDataTableLibraryRef lib : aLibraryRefs) {
                String label = lib.getLabel();
                String name = lib.getName();
                String display = (label != null && !label.isEmpty()) ? name + " — " + label : name;
                libraryCombo.addItem(new LibraryEntry(display, lib));
            }
        }
        if (libraryCombo.getItemCount() == 0) {
            tabbedPane.setEnabledAt(1, false);
        }

        // Populate the file types of the file and URI pickers.
        IConnection con = ViewerRootPane.getConnection();
        IDataTableManager dtm = con.getManager();
        List<FileInfo> fis = dtm.getSupportedDataTableInfos();
        FileInfo combined = FileInfo.createCombined(fis);
        combinedFileInfo = combined;

        // Create a copy list and arrange Combine first.
        List<FileInfo> withCombined = new ArrayList<>(fis.size() + 1);
        withCombined.add(combined);
        withCombined.addAll(fis);
        localFilePicker.setFileInfos(withCombined, combined);
        uriPicker.setFileInfos(withCombined, combined);

        // Select the first enabled tab.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.isEnabledAt(i)) {
                tabbedPane.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Get the selection result from the currently active tab.
     *
     * @return the selection result, or {@code null} if nothing is selected
     */
    public @Nullable Result getResult() {
        // Indices follow the order tabs were added in the constructor: 0 open, 1 library, 2 file,
        // 3 URI. Reordering tabs requires changing this switch, populate and the select methods.
        int tab = tabbedPane.getSelectedIndex();
        return switch (tab) {
        case 0 -> getOpenTableResult();
        case 1 -> getLibraryResult();
        case 2 -> getFileResult();
        case 3 -> getUriResult();
        default -> null;
        };
    }

    /**
     * Programmatically select a specific library member. Switches to the Library Tables tab,
     * selects the given library in the combo, and highlights the given member in the member list.
     * If {@code aMember} is {@code null}, only the library combo is set (no member row highlighted).
     *
     * @param aLibrary the library to select in the combo box
     * @param aMember the member to highlight in the members list (may be {@code null})
     */
    public void selectLibraryMember(IDataTableLibraryRef aLibrary, @Nullable ILibraryMemberRef aMember) {
        // Switch to Library tab if enabled
        if (tabbedPane.isEnabledAt(1)) {
            // If the Library tab is disabled the combo and list are still updated, but the visible
            // tab stays unchanged.
            tabbedPane.setSelectedIndex(1);
        }
        wantedMember = aMember;
        // Select the library in the combo
        for (int i = 0; i < libraryCombo.getItemCount(); i++) {
            LibraryEntry entry = libraryCombo.getItemAt(i);
            if (Objects.equals(entry.ref(), aLibrary)) {
                // Selecting a library starts an asynchronous member load and clears the member
                // list; the load selects the wanted member once it has filled the list.
                libraryCombo.setSelectedIndex(i);
                break;
            }
        }
        selectWantedMember();
    }

    /** Selects the wanted member in the list when it is there. */
    private void selectWantedMember() {
        for (int i = 0; wantedMember != null && i < libraryMembersModel.size(); i++) {
            MemberEntry me = libraryMembersModel.get(i);
            if (Objects.equals(me.ref(), wantedMember)) {
                libraryMembersList.setSelectedIndex(i);
                libraryMembersList.ensureIndexIsVisible(i);
                break;
            }
        }
    }

    /**
     * Programmatically select a local file. Switches to the Local File tab and
     * sets the file in the file picker.
     *
     * @param aFile the file to select
     */
    public void selectFile(@Nullable Path aFile) {
      if(aFile == null) {
        return;
      }
        localFilePicker.setSelected(aFile.toUri(), null);
        tabbedPane.setSelectedIndex(2);
    }

    /**
     * Programmatically select a URI.If the URI refers to a file on the local filesystem,
     * the file is selected in the Local File tab instead.
     * Otherwise it is set in the URI tab.
     *
     * @param aUri the URI to select
     */
    public void selectUri(@Nullable URI aUri) {
      if(aUri == null) {
        return;
      }
        // Check if this is a file:// URI pointing to an actual local file
        if ("file".equalsIgnoreCase(aUri.getScheme())) {
            try {
                IConnection con = ViewerRootPane.getConnection();
                FileSystem fs = con.getPrimrayFileSystem();
                // Only the URI path is used, so host, query and fragment are ignored when
                // resolving against the connection's file system.
                Path file = fs.getPath(aUri.getPath());
                if (Files.isRegularFile(file)) {
                    selectFile(file);
                    return;
                }
            } catch (IllegalArgumentException ignore) {
                // not a usable local path — fall through to URI tab
            }
        }
        // The tab is switched before the text is set, the reverse of selectFile; both orders leave
        // the same visible state.
        tabbedPane.setSelectedIndex(3);
        uriPicker.setSelected(aUri, null);
    }

    private @Nullable Result getOpenTableResult() {
        OpenTableEntry entry = openTablesList.getSelectedValue();
        if (entry == null) {
            return null;
        }
        try {
            URI uri = new URI(entry.uri());
            return new Result(uri, null, entry.displayName());
        } catch (URISyntaxException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Invalid URI from open table: " + ex.getMessage(), ex);
            return null;
        }
    }

    private @Nullable Result getLibraryResult() {
        MemberEntry entry = libraryMembersList.getSelectedValue();
        if (entry == null) {
            return null;
        }
        try {
            ILibraryMemberRef ref = entry.ref();
            URI uri = new URI(ref.getUri());
            IDataTableManager dtm = ref.getManager();
            // The FileInfo comes from the member's own manager, so library results always carry a
            // concrete type, unlike file and URI results where the combined choice maps to null.
            FileInfo fi = dtm.getFileInfo(ref);
            return new Result(uri, fi, ref.getName());
        } catch (URISyntaxException | IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Failed to build URI for library member: " + ex.getMessage(), ex);
            return null;
        }
    }

    private @Nullable Result getFileResult() {
        Path path = localFilePicker.getSelectedPath();
        if (path == null) {
            return null;
        }
        FileInfo fi = localFilePicker.getSelectedFileInfo();
        if (fi == combinedFileInfo) {
            fi = null;
        }
        return new Result(path.toUri(), fi, path.getFileName().toString());
    }

    private @Nullable Result getUriResult() {
        URI uri = uriPicker.getSelectedUri();
        if (uri == null) {
            return null;
        }
        try {
            // Rejects URIs that cannot form a URL, such as relative URIs or unknown schemes; the
            // same test drives the red border in UriPickerField.
            uri.toURL();
        } catch (Exception e) {
            // URI is invalid.
            return null;
        }

        FileInfo fi = uriPicker.getSelectedFileInfo();
        if (fi == combinedFileInfo) {
            fi = null;
        }
        // Display name is the last path segment, e.g. "/data/sales.csv" gives "sales.csv"; a path
        // ending in '/' or a URI with no path falls back to the full URI string.
        String name = uri.getPath();
        if (name != null) {
            int slash = name.lastIndexOf('/');
            if (slash >= 0) {
                name = name.substring(slash + 1);
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.toString();
        }
        return new Result(uri, fi, name);
    }

    private void onLibrarySelected() {
        libraryMembersModel.clear();
        LibraryEntry selected = (LibraryEntry) libraryCombo.getSelectedItem();
        if (selected == null) {
            return;
        }
        // The list stays disabled until the load completes or fails, so a stale selection cannot
        // be made meanwhile.
        libraryMembersList.setEnabled(false);
        IDataTableLibraryRef libRef = selected.ref();
        // Loading runs off the event thread; both continuations run on AWTExecutor.E so the model
        // is only touched on the UI thread. A load whose library is no longer selected is ignored.
        AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
            try {
                return libRef.getManager().getLibraryMembers(libRef).map(MemberEntry::new).toList();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }).thenAcceptAsync(members -> {
            if (libraryCombo.getSelectedItem() != selected) {
                return;
            }
            // Cleared again because the earlier clear and this callback are separated by the
            // background load.
            libraryMembersModel.clear();
            members.forEach(libraryMembersModel::addElement);
            libraryMembersList.setEnabled(true);
            selectWantedMember();
        }, AWTExecutor.E).exceptionallyAsync(ex -> {
            if (libraryCombo.getSelectedItem() != selected) {
                return null;
            }
            libraryMembersModel.clear();
            libraryMembersList.setEnabled(true);
            // Failures arrive wrapped by CompletableFuture, e.g. UncheckedIOException inside
            // CompletionException; the innermost cause is logged.
            Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
            LOGGER.log(System.Logger.Level.WARNING, "Failed to load library members: " + cause.getMessage(), cause);
            // Returning null completes the chain normally so fireAndForget sees no failure.
            return null;
        }, AWTExecutor.E));
    }

    private static JPanel createScrollPanel(JList<?> aList) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JScrollPane(aList), BorderLayout.CENTER);
        return panel;
    }

    // ---- Internal entry types ----

    private record OpenTableEntry(String displayName, String uri, TableView tableView) {
        @Override
        public String toString() {
            return displayName;
        }
    }

    private record LibraryEntry(String displayName, IDataTableLibraryRef ref) {
        @Override
        public String toString() {
            return displayName;
        }
    }

    private record MemberEntry(ILibraryMemberRef ref) {
        @Override
        public String toString() {
            return ref.getName();
        }
    }
}
