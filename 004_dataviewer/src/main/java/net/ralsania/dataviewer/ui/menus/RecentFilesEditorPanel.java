/*
 * Shows the recent-files list in an editable table and lets the user change, open and remove
 * entries. A RecentFilesTableModel is filled from a RecentFiles snapshot, and getRecentFiles
 * builds a new RecentFiles from whatever the model holds when it is called. Pinned state and name
 * are edited directly in the cells. Properties are edited in a dialog that is filled with provider
 * properties from the connection's data table manager, and that edit may merge two entries that
 * end up with the same URI and properties. Double-click, a right-click popup and the Delete key
 * drive these actions.
 */
package net.ralsania.dataviewer.ui.menus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.nio.file.FileSystem;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.tables.AbstractBeanTableModel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jdesktop.swingx.JXTable;
import org.jspecify.annotations.Nullable;

/**
 * Editor panel that provides a tabular view of all recent files entries, allowing to set the
 * following properties:
 * <ul>
 * <li>pinned</li>
 * <li>name</li>
 * <li>properties</li>
 * </ul>
 * <p>
 * It also shows the URI and the last access timestamp of each entry.
 */
public class RecentFilesEditorPanel extends JPanel
{

    private static final long serialVersionUID = 5794998456632783880L;

    private static final System.Logger LOGGER = System.getLogger(RecentFilesEditorPanel.class.getName());

    /**
     * These are model column indices, used by the nested model and by the panel after it converts
     * view indices, so reordering the visible columns doesn't change them.
     */
    private static final int COL_PINNED = 0;
    private static final int COL_NAME = 1;
    private static final int COL_URI = 2;
    private static final int COL_PROPERTIES = 3;
    private static final int COL_LAST_ACCESS = 4;

    /**
     * Formats last-access epoch milliseconds in the JVM's default time zone; for example 0 gives
     * 1970-01-01 00:00:00 when that zone is UTC.
     */
    private static final DateTimeFormatter LAST_ACCESS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final JXTable table;
    private RecentFilesTableModel model;

    public RecentFilesEditorPanel(RecentFiles aRecentFiles)
    {
        super();

        this.model = new RecentFilesTableModel(aRecentFiles);

        // Only the properties column gets a custom tooltip, which lists every property of the
        // hovered entry; other cells fall back to the table's normal tooltip. The model field is
        // read from the enclosing panel and is assigned just before this table is built.
        this.table = new JXTable(this.model) {
            private static final long serialVersionUID = 1L;

            @Override
            public @Nullable String getToolTipText(MouseEvent aEvent)
            {
                int vrow = rowAtPoint(aEvent.getPoint());
                int vcol = columnAtPoint(aEvent.getPoint());

                if (vrow >= 0 && vcol >= 0)
                {
                    int mcol = convertColumnIndexToModel(vcol);

                    if (mcol == COL_PROPERTIES)
                    {
                        // The row is converted on its own because sorting can make view rows and
                        // model rows differ.
                        int mrow = convertRowIndexToModel(vrow);

                        RecentFile rf = model.getElementAt(mrow);

                        return RecentFilesEditorPanel.propertiesTooltip(rf.getProperties());
                    }
                }

                return super.getToolTipText(aEvent);
            }
        };

        setLayout(new BorderLayout());

        JScrollPane scp = new JScrollPane(this.table);

        // The popup's Remove item and the Delete key both call removeSelected, so both act on the
        // same multi-row selection.
        JPopupMenu popup = new JPopupMenu();
        popup.add(new SimpleAction().setName("Edit properties…").setRunnable(this::editSelectedProperties));
        popup.add(new SimpleAction().setName("Remove").setRunnable(this::removeSelected));

        MouseAdapterEx mae = new MouseAdapterEx();
        mae.setMouseClicked(this::handleTableDoubleClick);
        // The popup trigger is checked on both press and release because Swing reports it on
        // different events depending on the platform.
        mae.setMousePressed(e -> maybeShowPopup(e, popup));
        mae.setMouseReleased(e -> maybeShowPopup(e, popup));
        this.table.addMouseListener(mae);

        scp.setPreferredSize(new Dimension(800, 300));

        add(scp, BorderLayout.CENTER);

        InputMap im = this.table.getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");

        ActionMap am = this.table.getActionMap();
        am.put("remove", new SimpleAction().setRunnable(this::removeSelected));

        // Called again here because the JPanel constructor runs updateUI before the table exists,
        // so the column width couldn't be set then.
        updateUI();
    }

    /**
     * Returns null for null or empty maps so no tooltip is shown. For example, {a=1, b=<x>} gives
     * "<html>a=1<br>b=&lt;x&gt;<br></html>".
     */
    private static @Nullable String propertiesTooltip(Map<String, String> aProperties)
    {
        if (aProperties == null || aProperties.isEmpty())
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("<html>");

        for (Map.Entry<String, String> e : aProperties.entrySet())
        {
            // Keys and values are escaped because the tooltip is rendered as HTML; every pair,
            // including the last, ends with a line break.
            sb.append(escapeHtml(e.getKey())).append("=").append(escapeHtml(e.getValue()))
                    .append("<br>");
        }

        sb.append("</html>");

        return sb.toString();
    }

    /**
     * The ampersand is replaced first; doing it last would turn the "&lt;" produced for "<" into
     * "&amp;lt;".
     */
    private static String escapeHtml(String aValue)
    {
        // A null key or value is shown as an empty string rather than "null".
        if (aValue == null)
        {
            return "";
        }

        return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void maybeShowPopup(MouseEvent aEvent, JPopupMenu aPopup)
    {
        if (!aEvent.isPopupTrigger())
        {
            return;
        }

        int vrow = this.table.rowAtPoint(aEvent.getPoint());

        // Right-clicking an unselected row selects only that row, while right-clicking an already
        // selected row keeps the multi-selection so Remove applies to all of it. A click below the
        // last row leaves the selection unchanged.
        if (vrow >= 0 && !this.table.isRowSelected(vrow))
        {
            this.table.setRowSelectionInterval(vrow, vrow);
        }

        aPopup.show(aEvent.getComponent(), aEvent.getX(), aEvent.getY());
    }

    /**
     * A double left-click on the properties column opens the property editor for that entry.
     * Anywhere else on a row it opens the entry through the controller of the root pane that holds
     * this panel, or through the first root pane if the panel isn't inside one. Clicks outside any
     * row are ignored.
     */
    protected void handleTableDoubleClick(MouseEvent aEvent)
    {
        if (aEvent.getClickCount() != 2)
        {
            return;
        }

        if (!SwingUtilities.isLeftMouseButton(aEvent))
        {
            return;
        }

        int vrow = this.table.rowAtPoint(aEvent.getPoint());
        int vcol = this.table.columnAtPoint(aEvent.getPoint());

        if (vrow < 0)
        {
            return;
        }

        int mrow = this.table.convertRowIndexToModel(vrow);

        if (vcol >= 0 && this.table.convertColumnIndexToModel(vcol) == COL_PROPERTIES)
        {
            editProperties(mrow);
        } else
        {
            RecentFile rf = this.model.getElementAt(mrow);

            ViewerRootPane.getFor(this).or(ViewerRootPane::getFirst).ifPresent(
                    vrp -> vrp.getController().openRecentFile(rf));
        }

    }

    /**
     * getSelectedRow returns the first selected view row, so with several rows selected only the
     * topmost one is edited.
     */
    private void editSelectedProperties()
    {
        int vrow = this.table.getSelectedRow();

        if (vrow < 0)
        {
            return;
        }

        editProperties(this.table.convertRowIndexToModel(vrow));
    }

    /**
     * Fetches the configurable provider properties for the entry and shows them, prefilled with
     * the entry's current values, in an OK/Cancel dialog. The result is stored as an updated entry
     * with a fresh timestamp. A missing URI, a failed or empty property lookup, Cancel, or
     * unchanged values all leave the model as it was.
     */
    private void editProperties(int aModelRow)
    {
        RecentFile rf = this.model.getElementAt(aModelRow);
        URI uri = rf.getAsURI();

        if (uri == null)
        {
            return;
        }

        IConnection con = ViewerRootPane.getConnection();
        IDataTableManager dtm = con.getManager();
        // This can be null when the entry has no format id or the id matches no supported format;
        // the null is still passed to the manager.
        FileInfo fi = findFileInfo(dtm, rf);

        List<Property> props;

        try
        {
            if (rf.getType() == FileType.LIBRARY)
            {
                props = dtm.getLibraryProviderProperties(uri, fi);
            } else
            {
                props = dtm.getProviderProperties(uri, fi);
            }
        } catch (Exception ex)
        {
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);

            JOptionPane.showMessageDialog(this,
                    "Could not fetch provider properties:\n" + ex.getMessage(), "Edit Properties",
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        if (props == null || props.isEmpty())
        {
            JOptionPane.showMessageDialog(this, "This provider has no configurable properties.",
                    "Edit Properties", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        FileSystem fs = con.getPrimrayFileSystem();

        PropertyPanel panel = new PropertyPanel(props, fs, rf.getProperties());

        SimpleDialog sd = new SimpleDialog(this, panel, SimpleDialog.DialogOption.OK_CANCEL);
        sd.setTitle("Edit Properties — " + rf.getName());
        sd.lockAsMinimumSize();

        SimpleDialog.ResultOption res = sd.askUser();

        if (res != SimpleDialog.ResultOption.OK)
        {
            return;
        }

        // The dialog's values are copied into an immutable map, so the comparison and the stored
        // entry use one fixed value.
        Map<String, String> newProps = Map.copyOf(panel.getPropertyValuesByName());

        // Returning early when nothing changed keeps the last-access time from being bumped just
        // because the dialog was confirmed.
        if (Objects.equals(newProps, rf.getProperties()))
        {
            return;
        }

        RecentFile updated = rf.toBuilder().properties(newProps).timestamp(System.currentTimeMillis())
                .build();

        // Entries count as the same when both URI and properties match, so this edit can turn the
        // row into a duplicate of another one.
        int collisionIdx = findCollision(aModelRow, updated);

        if (collisionIdx >= 0)
        {
            int choice = JOptionPane.showConfirmDialog(this, //
                    "Another recent entry already exists for this URI with the same properties.\n"
                            + "Merge the two entries?",
                    "Entry Collision", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Declining the merge drops the edit, and the row keeps its old properties.
            if (choice != JOptionPane.YES_OPTION)
            {
                return;
            }

            RecentFile other = this.model.getElementAt(collisionIdx);
            RecentFile merged = updated.merge(other);

            // The other row is replaced before the edited row is removed because each removal
            // shifts later indices. With the edited row at 1 and the collision at 3, removing
            // first would move the collision to 2, and setElement(3) would overwrite the wrong
            // entry.
            this.model.setElement(collisionIdx, merged);
            this.model.remove(aModelRow);
        } else
        {
            this.model.setElement(aModelRow, updated);
        }
    }

    /**
     * Scans every row except the excluded one and returns the first whose URI and properties both
     * equal the candidate's, or -1 if there is none.
     */
    private int findCollision(int aExcludeModelRow, RecentFile aCandidate)
    {
        for (int i = 0; i < this.model.getRowCount(); i++)
        {
            if (i == aExcludeModelRow)
            {
                continue;
            }

            RecentFile other = this.model.getElementAt(i);

            if (Objects.equals(other.getUri(), aCandidate.getUri())
                    && Objects.equals(other.getProperties(), aCandidate.getProperties()))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks up the entry's stored format id by UUID among the manager's supported library or table
     * formats, depending on the entry type. Returns null when the id is missing or nothing
     * matches.
     */
    private static @Nullable FileInfo findFileInfo(IDataTableManager aDtm, RecentFile aRf)
    {
        String fid = aRf.getFileInfoId();

        if (fid == null)
        {
            return null;
        }

        List<FileInfo> fis = (aRf.getType() == FileType.LIBRARY)
                ? aDtm.getSupportedDataLibraryInfos()
                : aDtm.getSupportedDataTableInfos();

        for (FileInfo fi : fis)
        {
            if (Objects.equals(fid, fi.getUuid()))
            {
                return fi;
            }
        }

        return null;
    }

    /**
     * Fixes the first view column to the width of its header glyph in the table font plus 10
     * pixels, by setting equal minimum and maximum widths. The width is reapplied on every
     * look-and-feel change.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        // The table is still null while the JPanel superclass constructor calls this method,
        // before the field is assigned.
        if (this.table != null)
        {
            FontMetrics fm = getFontMetrics(UIManager.getFont("Table.font"));

            TableColumnModel tcm = this.table.getColumnModel();

            TableColumn tc0 = tcm.getColumn(0);
            int w0 = fm.stringWidth("\uD83D\uDCCC") + 10;
            tc0.setMinWidth(w0);
            tc0.setMaxWidth(w0);
        }
    }

    /**
     * Builds the result from the elements in model order, so any sorting shown in the table
     * doesn't affect it.
     */
    public RecentFiles getRecentFiles()
    {
        return RecentFiles.builder() //
                .recentFiles(this.model.getElements().toArray(RecentFile[]::new)) //
                .build();
    }

    protected void removeSelected()
    {
        // All selected entries are collected before any is removed, and removal goes by element
        // rather than by index, because each removal shifts the rows after it. With rows 1 and 2
        // selected, removing index 1 first would turn the old row 2 into row 1.
        RecentFile[] selectedFiles = Arrays.stream(this.table.getSelectedRows()) //
                .map(this.table::convertRowIndexToModel) //
                .mapToObj(this.model::getElementAt) //
                .toArray(RecentFile[]::new);

        Arrays.stream(selectedFiles) //
                .forEach(this.model::removeElement);
    }

    /**
     * Maps each RecentFile to the five COL_ columns. An edit doesn't change an element in place
     * but replaces it with a rebuilt copy.
     */
    public static class RecentFilesTableModel extends AbstractBeanTableModel<RecentFile>
    {

        private static final long serialVersionUID = -831449621300629848L;

        /**
         * Produces a one-line plain-text form of the properties; for example {a=1, b=2} gives
         * "a=1; b=2". Order follows the map's iteration order, and a null or empty map gives an
         * empty string.
         */
        private static String propertiesSummary(Map<String, String> aProperties)
        {
            if (aProperties == null || aProperties.isEmpty())
            {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> e : aProperties.entrySet())
            {
                if (!sb.isEmpty())
                {
                    sb.append("; ");
                }

                sb.append(e.getKey()).append("=").append(e.getValue());
            }

            return sb.toString();
        }

        public RecentFilesTableModel(RecentFiles aFiles)
        {
            // Names and classes are listed in COL_ order; the Boolean class on the first column
            // makes the table render and edit it as a check box.
            setColumnNames( //
                    "\uD83D\uDCCC", //
                    "Name", //
                    "URI", //
                    "Properties", //
                    "Last Access");

            setColumnClasses(Boolean.class, String.class, String.class, String.class, String.class);

            addAll(aFiles.getRecentFilesStream().toList());
        }

        @Override
        public @Nullable Object getValueAt(RecentFile aElement, int aRowIndex, int aColumnIndex)
        {
            Object o;

            switch (aColumnIndex)
            {
                case COL_PINNED:
                    o = aElement.isPinned();
                break;
                case COL_NAME:
                    o = aElement.getName();
                break;
                case COL_URI:
                    o = aElement.getUri();
                break;
                case COL_PROPERTIES:
                    o = propertiesSummary(aElement.getProperties());
                break;
                case COL_LAST_ACCESS:
                    o = LAST_ACCESS_FMT.format(Instant.ofEpochMilli(aElement.getTimestamp()));
                break;

                default:
                    o = null;
            }

            return o;
        }

        @Override
        public boolean isCellEditable(RecentFile aElement, int aRowIndex, int aColumnIndex)
        {
            // Only pinned and name can be edited in the cells: properties go through the dialog,
            // and URI and last access are read-only.
            return aColumnIndex == COL_PINNED || aColumnIndex == COL_NAME;
        }

        @Override
        public void setValueAt(Object aValue, RecentFile aElement, int aRowIndex, int aColumnIndex)
        {
            RecentFile nb = null;

            if (aColumnIndex == COL_PINNED)
            {
                // The Boolean cast relies on the column's Boolean class, which makes the check box
                // editor supply a Boolean.
                nb = aElement.toBuilder().pinned((Boolean) aValue).build();
            } else if (aColumnIndex == COL_NAME)
            {
                nb = aElement.toBuilder().name(aValue.toString()).build();
            }

            if (nb != null)
            {
                setElement(aRowIndex, nb);
            }
        }
    }
}
