/*
 * Shows recent-file entries in a Swing table where the user can pin, rename, remove or open an
 * entry and edit its provider properties. RecentFilesTableModel never changes a RecentFile in
 * place: every edit builds a new bean with toBuilder and puts it into the row, and getRecentFiles
 * rebuilds a RecentFiles from the rows the model holds. Editing properties takes two steps.
 * editProperties(int) probes the provider on an executor, falling back to a temp URI when a remote
 * source cannot be reached. A completion callback then calls showEditor, which opens a
 * PropertyPanel dialog and writes the result back or merges it into a colliding entry.
 */
package net.ralsania.dataviewer.ui.menus;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.io.UncheckedIOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.ProbeFailures;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ssl.TlsTrust;
import net.ralsania.dataviewer.ssl.TrustOperation;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.tables.AbstractBeanTableModel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.DialogOption;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog.ResultOption;

import org.jdesktop.swingx.JXTable;
import org.jspecify.annotations.Nullable;

public final class RecentFilesEditorPanel extends JPanel {
	@Serial
	private static final long serialVersionUID = 5794998456632783880L;

	private static final Logger LOGGER = System.getLogger(RecentFilesEditorPanel.class.getName());

	/**
	 * Model column indices. The view may reorder columns, so code compares these only against
	 * indices that have been converted to model indices.
	 */
	private static final int COL_PINNED = 0;
	private static final int COL_NAME = 1;
	private static final int COL_URI = 2;
	private static final int COL_PROPERTIES = 3;
	private static final int COL_LAST_ACCESS = 4;

	/**
	 * Formats getTimestamp as epoch milliseconds in the JVM default zone; for example 0 gives
	 * 1970-01-01 00:00:00 only when that zone is UTC.
	 */
	private static final DateTimeFormatter LAST_ACCESS_FMT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

	private final JXTable table;
	private final RecentFilesTableModel model;
	private final JLabel status = new JLabel(" ");
	/**
	 * True while a probe is pending. setProbing sets it and the completion callback clears it, and
	 * editProperties refuses to start a second probe while it is set.
	 */
	private boolean probing;

	public RecentFilesEditorPanel(RecentFiles aRecentFiles) {
		model = new RecentFilesTableModel(aRecentFiles);
		// JXTable subclass used only to give the Properties column a per-row tooltip; every other
		// cell falls back to the default tooltip.
		table = new JXTable(model) {
			@Serial
			private static final long serialVersionUID = 1L;

			@Override
			public @Nullable String getToolTipText(MouseEvent aEvent) {
				// These are view indices. Both are converted to model indices so that sorting or
				// moved columns cannot pick the wrong entry or column.
				int vrow = rowAtPoint(aEvent.getPoint());
				int vcol = columnAtPoint(aEvent.getPoint());
				if (vrow >= 0 && vcol >= 0) {
					int mcol = convertColumnIndexToModel(vcol);
					if (mcol == COL_PROPERTIES) {
						int mrow = convertRowIndexToModel(vrow);
						RecentFile rf = model.getElementAt(mrow);
						return propertiesTooltip(rf.getProperties());
					}
				}

				return super.getToolTipText(aEvent);
			}
		};

		setLayout(new BorderLayout());

		JScrollPane scp = new JScrollPane(table);

		JPopupMenu popup = new JPopupMenu();

		popup.add(new SimpleAction().setName("Edit properties…")
				.setRunnable(this::editSelectedProperties));
		popup.add(new SimpleAction().setName("Remove").setRunnable(this::removeSelected));

		MouseAdapterEx mae = new MouseAdapterEx();
		mae.setMouseClicked(this::handleTableDoubleClick);
		// The popup trigger is checked on both press and release because platforms differ on which
		// of the two events reports isPopupTrigger.
		mae.setMousePressed(e -> maybeShowPopup(e, popup));
		mae.setMouseReleased(e -> maybeShowPopup(e, popup));
		table.addMouseListener(mae);

		scp.setPreferredSize(new Dimension(800, 300));

		add(scp, BorderLayout.CENTER);

		// The status text includes provider messages, so HTML rendering is turned off and markup
		// in them shows literally. The initial single space keeps the label from collapsing to
		// zero height.
		status.putClientProperty("html.disable", true);
		status.setBorder(BorderFactory.createEmptyBorder(4, 2, 0, 2));
		add(status, BorderLayout.SOUTH);

		InputMap im = table.getInputMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
		ActionMap am = table.getActionMap();
		am.put("remove", new SimpleAction().setRunnable(this::removeSelected));

		// The JPanel constructor already called updateUI while table was still null, so the pin
		// column is only sized by this second call.
		updateUI();
	}

	/**
	 * Returns null for an empty or null map so Swing shows no tooltip. Keys and values are
	 * escaped; for example {a=<x>} gives "<html>a=&lt;x&gt;<br></html>".
	 */
	private static @Nullable String propertiesTooltip(Map<String, String> aProperties) {
		if (aProperties == null || aProperties.isEmpty()) {
			return null;
		}

		StringBuilder sb = new StringBuilder("<html>");
		for (Map.Entry<String, String> e : aProperties.entrySet()) {
			sb.append(escapeHtml(e.getKey())).append("=").append(escapeHtml(e.getValue()))
					.append("<br>");
		}
		sb.append("</html>");

		return sb.toString();
	}

	private static String escapeHtml(String aValue) {
		// A null value is rendered as nothing, so the entry shows as "key=".
		if (aValue == null) {
			return "";
		}

		return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void maybeShowPopup(MouseEvent aEvent, JPopupMenu aPopup) {
		if (!aEvent.isPopupTrigger()) {
			return;
		}

		int vrow = table.rowAtPoint(aEvent.getPoint());
		// A right-click on an unselected row replaces the selection with that row. A right-click
		// inside an existing multi-row selection keeps it, so Remove applies to every selected
		// row.
		if (vrow >= 0 && !table.isRowSelected(vrow)) {
			table.setRowSelectionInterval(vrow, vrow);
		}

		aPopup.show(aEvent.getComponent(), aEvent.getX(), aEvent.getY());
	}

	/**
	 * Acts only on left double clicks. On the Properties column it opens the property editor.
	 * Anywhere else it opens the entry through this panel's root pane, or through the first root
	 * pane if none contains the panel, and does nothing if neither exists.
	 */
	void handleTableDoubleClick(MouseEvent aEvent) {
		if (aEvent.getClickCount() != 2) {
			return;
		}
		if (!SwingUtilities.isLeftMouseButton(aEvent)) {
			return;
		}

		int vrow = table.rowAtPoint(aEvent.getPoint());
		int vcol = table.columnAtPoint(aEvent.getPoint());
		if (vrow < 0) {
			return;
		}

		int mrow = table.convertRowIndexToModel(vrow);

		// vcol is -1 for a click past the last column. The check avoids converting that index, and
		// such a click opens the entry instead.
		if (vcol >= 0 && table.convertColumnIndexToModel(vcol) == COL_PROPERTIES) {
			editProperties(mrow);
			return;
		}

		RecentFile rf = model.getElementAt(mrow);

		ViewerRootPane.getFor(this).or(ViewerRootPane::getFirst)
				.ifPresent(vrp -> vrp.getController().openRecentFile(rf));
	}

	private void editSelectedProperties() {
		int vrow = table.getSelectedRow();
		if (vrow < 0) {
			return;
		}

		editProperties(table.convertRowIndexToModel(vrow));
	}

	/**
	 * Result of probing a provider for its properties. {@link #unreadable} is non-null when the
	 * provider's source cannot be reached - the editor then runs in static mode.
	 */
	record Probe(List<Property> properties, @Nullable String unreadable) {
	}

	/**
	 * Entries whose getAsURI is null cannot be probed and are ignored without a message.
	 */
	void editProperties(int aModelRow) {
		if (probing) {
			return;
		}

		RecentFile rf = model.getElementAt(aModelRow);
		URI uri = rf.getAsURI();
		if (uri == null) {
			return;
		}

		IConnection con = ViewerRootPane.getConnection();
		IDataTableManager dtm = con.getManager();
		// The FileInfo is resolved before the async step, and the worker only receives the result,
		// which may be null.
		FileInfo fi = findFileInfo(dtm, rf);

		// Fetching the property list may read the provider's source, possibly remotely, so it runs
		// off the EDT.
		Executor executor = ViewerRootPane.getFor(this).or(ViewerRootPane::getFirst)
				.map(ViewerRootPane::getExecutor).orElse(ForkJoinPool.commonPool());

		// Set before submission so that repeated clicks during the probe are ignored. The
		// rejection branch must undo it, or the table would stay disabled.
		setProbing(true);

		CompletableFuture<Probe> pending;
		try {
			pending = CompletableFuture.supplyAsync(() -> probe(dtm, rf, uri, fi), executor);
		} catch (RejectedExecutionException rejected) {
			setProbing(false);
			LOGGER.log(Level.ERROR, "Edit properties: the probe was refused", rejected);
			NotificationManager.getInstance().show(NotificationSeverity.ERROR, "Edit Properties",
					"Could not fetch provider properties: " + rejected.getMessage(), rejected);
			return;
		}

		// The callback clears probing whether or not the probe failed. It then drops the result if
		// the panel is no longer displayable, meaning its window was closed in the meantime.
		AsyncSupport.fireAndForget(pending.whenCompleteAsync((result, ex) -> {
			setProbing(false);

			if (!isDisplayable()) {
				LOGGER.log(Level.DEBUG, "Edit properties: the editor was closed");
				return;
			}

			if (ex != null) {
				// A failure inside supplyAsync arrives wrapped in a CompletionException, so the
				// cause is unwrapped to get a meaningful message.
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				LOGGER.log(Level.ERROR, cause.getMessage(), cause);
				JOptionPane.showMessageDialog(this,
						"Could not fetch provider properties:\n" + cause.getMessage(),
						"Edit Properties", JOptionPane.ERROR_MESSAGE);
				return;
			}

			showEditor(rf, con, result);
		}, AWTExecutor.E));
	}

	boolean isProbing() {
		return probing;
	}

	/**
	 * Disables table interaction and shows a wait cursor while the provider is being probed.
	 */
	private void setProbing(boolean aProbing) {
		probing = aProbing;
		table.setEnabled(!aProbing);
		// A null cursor makes the panel inherit its parent's cursor again.
		setCursor(aProbing ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}

	/**
	 * Lists the provider's properties, falling back to static mode when a remote source cannot be
	 * reached. The stored values stay editable either way.
	 */
	static Probe probe(IDataTableManager aDtm, RecentFile aRf, URI aUri, @Nullable FileInfo aFi) {
		// Only the live property call runs inside the trust scope. The catch block, and with it
		// staticProperties, runs after the scope has closed. Only an UncheckedIOException on a
		// remote URI falls back; any other failure propagates and ends up in the error dialog.
		// String.valueOf turns a null message into "null", so unreadable stays non-null and static
		// mode is still signalled.
		try (TrustOperation operation = TlsTrust.beginOperation(aUri)) {
			return new Probe(properties(aDtm, aRf, aUri, aFi), null);
		} catch (UncheckedIOException abort) {
			if (!ProbeFailures.isRemote(aUri)) {
				throw abort;
			}

			LOGGER.log(Level.INFO, "{0}: showing the stored properties without the source",
					abort.getMessage());
			return new Probe(staticProperties(aDtm, aRf, aUri, aFi),
					String.valueOf(abort.getMessage()));
		}
	}

	private static List<Property> properties(IDataTableManager aDtm, RecentFile aRf, URI aUri,
			@Nullable FileInfo aFi) {
		// LIBRARY entries ask for library provider properties and every other type asks for table
		// provider properties. A null list becomes empty, which showEditor reports as having no
		// configurable properties.
		List<Property> props = aRf.getType() == FileType.LIBRARY
				? aDtm.getLibraryProviderProperties(aUri, aFi)
				: aDtm.getProviderProperties(aUri, aFi);

		return props != null ? props : List.of();
	}

	/**
	 * Lists the properties without probing the real source: the provider is asked against a local
	 * stand-in URI carrying the same file name.
	 */
	static List<Property> staticProperties(IDataTableManager aDtm, RecentFile aRf, URI aUri,
			@Nullable FileInfo aFi) {
		// Any runtime failure against the temp URI gives an empty list, which showEditor turns
		// into the "cannot be shown" warning because unreadable is set.
		try {
			return properties(aDtm, aRf, standIn(aUri), aFi);
		} catch (RuntimeException re) {
			LOGGER.log(Level.WARNING, "No static property list for " + aUri, re);
			return List.of();
		}
	}

	/**
	 * Builds a URI under the temp directory, in a fresh UUID folder, ending with the source's file
	 * name. For example, a path "/data/a:b.csv" gives ".../ralsania-unreadable-<uuid>/a_b.csv". A
	 * missing path, a blank name or a name made only of dots becomes "source".
	 */
	static URI standIn(URI aUri) {
		String path = aUri.getPath();
		// When the path has no slash, lastIndexOf returns -1 and the whole path is used. An opaque
		// URI has a null path, and a path ending in "/" gives an empty name; both end up as
		// "source".
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);

		// Replace characters that are not allowed in a file name.
		name = name.replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "_").stripTrailing();
		if (name.isBlank() || name.chars().allMatch(c -> c == '.')) {
			name = "source";
		}

		// Only a URI is built here. Path.toUri creates neither the folder nor the file.
		return Path.of(System.getProperty("java.io.tmpdir"), "ralsania-unreadable-" + UUID.randomUUID(),
				name).toUri();
	}

	private void showEditor(RecentFile aRf, IConnection aCon, Probe aProbe) {
		// The list may have changed while probing - locate the entry by identity.
		int row = -1;
		for (int i = 0; i < model.getRowCount(); i++) {
			if (model.getElementAt(i) == aRf) {
				row = i;
			}
		}
		if (row < 0) {
			return;
		}

		List<Property> props = aProbe.properties();
		String unreadable = aProbe.unreadable();
		// When the live probe succeeded, the status is reset to a blank line so a message left by
		// an earlier static-mode edit does not linger.
		status.setText(unreadable == null ? " "
				: unreadable + " The stored values are shown, without what the source offers.");

		if (props.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					unreadable == null ? "This provider has no configurable properties."
							: "The properties cannot be shown: " + unreadable,
					"Edit Properties",
					unreadable == null ? JOptionPane.INFORMATION_MESSAGE
							: JOptionPane.WARNING_MESSAGE);
			return;
		}

		editProperties(row, aRf, aCon, props);
	}

	/**
	 * The dialog is seeded with the entry's stored values, so they stay editable in static mode.
	 * Cancel, or unchanged values, leave the model untouched. Map equality ignores iteration
	 * order, and Map.copyOf yields an immutable map and throws on null keys or values.
	 */
	private void editProperties(int aModelRow, RecentFile aRf, IConnection aCon,
			List<Property> aProps) {
		RecentFile rf = aRf;
		IConnection con = aCon;
		List<Property> props = aProps;

		FileSystem fs = con.getPrimrayFileSystem();

		PropertyPanel panel = new PropertyPanel(props, fs, rf.getProperties());
		SimpleDialog sd = new SimpleDialog(this, panel, DialogOption.OK_CANCEL);
		sd.setTitle("Edit Properties — " + rf.getName());
		sd.lockAsMinimumSize();

		ResultOption res = sd.askUser();
		if (res != ResultOption.OK) {
			return;
		}

		Map<String, String> newProps = Map.copyOf(panel.getPropertyValuesByName());
		if (Objects.equals(newProps, rf.getProperties())) {
			return;
		}

		RecentFile updated = rf.toBuilder().properties(newProps).timestamp(
				System.currentTimeMillis()).build();

		// Writing the merged bean before removing the edited row matters. Removing first would
		// shift collisionIdx down by one whenever it lies after aModelRow. Declining the merge
		// discards the edit.
		int collisionIdx = findCollision(aModelRow, updated);
		if (collisionIdx >= 0) {
			int choice = JOptionPane.showConfirmDialog(this,
					"Another recent entry already exists for this URI with the same properties.\nMerge the two entries?",
					"Entry Collision", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}

			RecentFile other = model.getElementAt(collisionIdx);
			RecentFile merged = updated.merge(other);
			model.setElement(collisionIdx, merged);
			model.remove(aModelRow);
		} else {
			model.setElement(aModelRow, updated);
		}
	}

	/**
	 * Returns the first other row whose raw URI string and property map both equal the
	 * candidate's, or -1. The row being edited is skipped so it never collides with itself.
	 */
	private int findCollision(int aExcludeModelRow, RecentFile aCandidate) {
		for (int i = 0; i < model.getRowCount(); i++) {
			if (i == aExcludeModelRow) {
				continue;
			}

			RecentFile other = model.getElementAt(i);
			if (Objects.equals(other.getUri(), aCandidate.getUri())
					&& Objects.equals(other.getProperties(), aCandidate.getProperties())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Matches the stored file-info id against the uuid of each supported info for the entry's
	 * type. Returns null when there is no id or no match, and the provider calls receive that
	 * null.
	 */
	private static @Nullable FileInfo findFileInfo(IDataTableManager aDtm, RecentFile aRf) {
		String fid = aRf.getFileInfoId();
		if (fid == null) {
			return null;
		}

		List<FileInfo> fis = aRf.getType() == FileType.LIBRARY
				? aDtm.getSupportedDataLibraryInfos() : aDtm.getSupportedDataTableInfos();
		for (FileInfo fi : fis) {
			if (Objects.equals(fid, fi.getUuid())) {
				return fi;
			}
		}

		return null;
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// The pin column gets a fixed width: the pin glyph in the table font plus 10 px. Setting
		// min and max to the same value stops the user from resizing it, and the width is
		// recomputed when the look and feel changes.
		if (table != null) {
			FontMetrics fm = getFontMetrics(UIManager.getFont("Table.font"));
			TableColumnModel tcm = table.getColumnModel();
			TableColumn tc0 = tcm.getColumn(0);
			int w0 = fm.stringWidth("📌") + 10;
			tc0.setMinWidth(w0);
			tc0.setMaxWidth(w0);
		}
	}

	public RecentFilesTableModel getModel() {
		return model;
	}

	public RecentFiles getRecentFiles() {
		// Entries come out in model order, not in the order a sorted view shows.
		return RecentFiles.builder().recentFiles(model.getElements().toArray(RecentFile[]::new))
				.build();
	}

	void removeSelected() {
		// Selected rows are resolved to beans before anything is removed, because removing by
		// index would shift the indices of the later rows.
		RecentFile[] selectedFiles = Arrays.stream(table.getSelectedRows())
				.map(table::convertRowIndexToModel).mapToObj(model::getElementAt)
				.toArray(RecentFile[]::new);

		Arrays.stream(selectedFiles).forEach(model::removeElement);
	}

	public static final class RecentFilesTableModel extends AbstractBeanTableModel<RecentFile> {
		@Serial
		private static final long serialVersionUID = -831449621300629848L;

		/**
		 * Joins the entries with "; " in the map's iteration order; for example {a=1, b=2} gives
		 * "a=1; b=2".
		 */
		private static String propertiesSummary(Map<String, String> aProperties) {
			if (aProperties == null || aProperties.isEmpty()) {
				return "";
			}

			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : aProperties.entrySet()) {
				if (!sb.isEmpty()) {
					sb.append("; ");
				}
				sb.append(e.getKey()).append("=").append(e.getValue());
			}

			return sb.toString();
		}

		public RecentFilesTableModel(RecentFiles aFiles) {
			setColumnNames("📌", "Name", "URI", "Properties", "Last Access");
			// The Boolean class makes the default JTable renderer show the pin column as a
			// checkbox.
			setColumnClasses(Boolean.class, String.class, String.class, String.class,
					String.class);
			addAll(aFiles.getRecentFilesStream().toList());
		}

		@Override
		public @Nullable Object getValueAt(RecentFile aElement, int aRowIndex, int aColumnIndex) {
			return switch (aColumnIndex) {
				case COL_PINNED -> aElement.isPinned();
				case COL_NAME -> aElement.getName();
				case COL_URI -> aElement.getUri();
				case COL_PROPERTIES -> propertiesSummary(aElement.getProperties());
				case COL_LAST_ACCESS -> LAST_ACCESS_FMT.format(Instant.ofEpochMilli(aElement.getTimestamp()));
				default -> null;
			};
		}

		@Override
		public boolean isCellEditable(RecentFile aElement, int aRowIndex, int aColumnIndex) {
			// Properties change only through the dialog, so only pin and name can be edited in the
			// table.
			return aColumnIndex == COL_PINNED || aColumnIndex == COL_NAME;
		}

		@Override
		public void setValueAt(Object aValue, RecentFile aElement, int aRowIndex,
				int aColumnIndex) {
			// Writes to any other column leave nb null and are ignored. The cast relies on the pin
			// column being declared as Boolean.
			RecentFile nb = null;
			if (aColumnIndex == COL_PINNED) {
				nb = aElement.toBuilder().pinned((Boolean) aValue).build();
			} else if (aColumnIndex == COL_NAME) {
				nb = aElement.toBuilder().name(aValue.toString()).build();
			}
			if (nb != null) {
				setElement(aRowIndex, nb);
			}
		}
	}
}
