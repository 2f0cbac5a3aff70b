package net.ralsania.dataviewer.ui.widgets;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.Serial;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.filechooser.NioPathFilter;
import net.ralsania.dataviewer.ui.filechooser.PathFilter;

import org.jspecify.annotations.Nullable;

/**
 * Field-style file picker for the local file system: an editable history combo, a
 * <em>Browse…</em> button, and an optional type combo (a {@link FileInfo} dropdown).
 * Paths resolve through the primary {@link FileSystem} of the active connection.
 */
public final class LocalFilePickerField extends JPanel {
	@SuppressWarnings("hiding")
	private final static System.Logger LOGGER = System.getLogger(LocalFilePickerField.class.getName());
	
	/**
	 * Listener notified after the user picks a path in the <em>Browse…</em>
	 * dialog. The {@link FileInfo} is best-effort and may be {@code null}.
	 */
	@FunctionalInterface
	public interface BrowseSelectionListener {
		void onBrowseSelected(Path aPath, @Nullable FileInfo aFileInfo);
	}

	@Serial
	private static final long serialVersionUID = -835572632058916408L;

	private final boolean showFileInfoCombo;
	private final RecentPathComboBox combo;
	private @Nullable JComboBox<FileInfo> fileInfoCombo;
	private final JButton browseButton;
	private final JLabel mainLabel;

	private NioFileChooserPanel.SelectionMode selectionMode = NioFileChooserPanel.SelectionMode.FILES_ONLY;
	private transient @Nullable List<FileInfo> browseFileInfos;
	private boolean saveMode;
	private final transient List<BrowseSelectionListener> browseSelectionListeners = new ArrayList<>();

	public LocalFilePickerField(String aLabelText, boolean aShowFileInfoCombo) {
		super(new BorderLayout());
		showFileInfoCombo = aShowFileInfoCombo;

		combo = new RecentPathComboBox();
		combo.setSchemeFilter(uri -> "file".equalsIgnoreCase(uri.getScheme()));
		combo.addRecentPathSelectionListener(this::onRecentPathSelected);

		browseButton = new JButton("Browse…");
		browseButton.addActionListener(_ -> browseFile());
		mainLabel = new JLabel(aLabelText != null ? aLabelText : "");

		if (showFileInfoCombo) {
			fileInfoCombo = new JComboBox<>();
		}

		attachInputValidation();
		buildLayout();
	}

	/**
	 * The border check only hooks in when the combo's editor is a JTextField; any other editor
	 * leaves the field without validation feedback.
	 */
	private void attachInputValidation() {
		if (combo.getEditor() != null) {
			java.awt.Component editor = combo.getEditor().getEditorComponent();
			if (editor instanceof JTextField tf) {
				tf.getDocument().addDocumentListener(new DocumentListener() {
					@Override public void insertUpdate(final DocumentEvent e) { validateBorder(tf); }
					@Override public void removeUpdate(final DocumentEvent e) { validateBorder(tf); }
					@Override public void changedUpdate(final DocumentEvent e) { validateBorder(tf); }
				});
			}
		}
	}

	/**
	 * Blank text counts as valid and keeps the normal border, so an empty field is never flagged
	 * red.
	 */
	private void validateBorder(final JTextField aField) {
		String text = aField.getText();
		if (text == null || text.isBlank()) {
			aField.setBorder(UIManager.getBorder("TextField.border"));
			return;
		}
		boolean valid;
		try {
			URI u = new URI(text);
		    if (u.getScheme() == null)
		    	Paths.get(text);
			valid = true;
		}
		catch (URISyntaxException e) {
		    // Text that is not a URI, such as a Windows path with backslashes, can still be valid
		    // when Paths.get accepts it.
		    try {
		        Paths.get(text);
				valid = true;
	    	}
		    catch (RuntimeException ex) {
		    	valid = false;
		    }
		}
		catch (RuntimeException e) {
	    	valid = false;
		}

		if (valid)
			aField.setBorder(UIManager.getBorder("TextField.border"));
		else
			aField.setBorder(BorderFactory.createLineBorder(java.awt.Color.red, 3, true));
	}

	private void buildLayout() {
		// The label is checked once here, so a later setLabelText cannot add or remove the label
		// column after construction.
		boolean hasLabel = mainLabel.getText() != null && !mainLabel.getText().isEmpty();
		// With a label, columns 1, 3 and 5 hold the label, combo and button; without one, columns
		// 1 and 3 hold the combo and button. The xy indices below depend on this.
		String colSpec = hasLabel ? "pref, 4dlu, 0:grow, 4dlu, pref" : "0:grow, 4dlu, pref";
		String rowSpec = showFileInfoCombo ? "pref, 4dlu, pref" : "pref";
		FormLayout layout = new FormLayout(colSpec, rowSpec);
		JPanel inner = new JPanel();
		FormBuilder fb = FormBuilder.create().layout(layout).panel(inner);

		if (hasLabel) {
			fb.add(mainLabel).xy(1, 1)
			  .add(combo).xy(3, 1)
			  .add(browseButton).xy(5, 1);
			if (showFileInfoCombo) {
				fb.add(new JLabel("Type:")).xy(1, 3)
				  .add(fileInfoCombo).xyw(3, 3, 3);
			}
		}
		else {
			fb.add(combo).xy(1, 1)
			  .add(browseButton).xy(3, 1);
			if (showFileInfoCombo) {
				fb.add(fileInfoCombo).xyw(1, 3, 3);
			}
		}
		add(inner, BorderLayout.CENTER);
	}

	public void setLabelText(String aText) {
		mainLabel.setText(aText != null ? aText : "");
	}

	/**
	 * Loads the type combo with {@code aInfos} and positions it on
	 * {@code aSelected}; the recent-path filter is set to match.
	 */
	public void setFileInfos(@Nullable List<FileInfo> aInfos, @Nullable FileInfo aSelected) {
		// The recent-path filter is updated even for fields without a type combo, so the dropdown
		// stays restricted either way.
		combo.setAllowedFileInfos(aInfos);
		if (!showFileInfoCombo || fileInfoCombo == null) {
			return;
		}

		fileInfoCombo.removeAllItems();
		if (aInfos != null) {
			for (FileInfo fi : aInfos) {
				fileInfoCombo.addItem(fi);
			}
		}
		if (aSelected != null) {
			// A selection outside the list is appended so it can still be shown; the combo then
			// holds one more item than aInfos.
			if (aInfos == null || !aInfos.contains(aSelected))
				fileInfoCombo.addItem(aSelected);
			fileInfoCombo.setSelectedItem(aSelected);
		}
	}

	public String getSelectedUriText() {
		return combo.getSelectedUriText();
	}

	public @Nullable URI getSelectedUri() {
		return combo.getSelectedUri();
	}

	/** The field text resolved as a local {@link Path}, or {@code null}. */
	public @Nullable Path getSelectedPath() {
		URI uri = getSelectedUri();
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		try {
			// resolve the URI through the provider of the active connection's file system
			IConnection con = ViewerRootPane.getConnection();
			FileSystem fs = con.getPrimrayFileSystem();
			return fs.provider().getPath(uri);
		}
		catch (RuntimeException ex) {
			// Any resolution failure is logged at DEBUG and reported as null, the same as a
			// non-file URI.
			LOGGER.log(System.Logger.Level.DEBUG, "Failed to resolve URI to a Path: " + ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * The type combo's current selection; {@code null} for fields without a type combo
	 * or when nothing is selected.
	 */
	public @Nullable FileInfo getSelectedFileInfo() {
		if (showFileInfoCombo && fileInfoCombo != null) {
			return (FileInfo) fileInfoCombo.getSelectedItem();
		}
		return null;
	}

	public void setSelected(@Nullable URI aUri, @Nullable FileInfo aFi) {
		if (aUri != null) {
			combo.setSelectedUriText(ToolTipBuilder.buildUriString(aUri));
		}
		else {
			combo.setSelectedUriText("");
		}

		if (!showFileInfoCombo || fileInfoCombo == null) {
			return;
		}

		if (aFi != null) {
			for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
				// Matching uses equals rather than identity, so an equal but distinct FileInfo
				// selects the instance already held.
				if (aFi.equals(fileInfoCombo.getItemAt(i))) {
					fileInfoCombo.setSelectedIndex(i);
					return;
				}
			}
			// An unknown type is appended and selected rather than ignored, unlike
			// setSelectedFileInfo.
			fileInfoCombo.addItem(aFi);
			fileInfoCombo.setSelectedItem(aFi);
		}
	}

	/** Selection mode for the <em>Browse…</em> dialog; defaults to files-only. */
	public void setSelectionMode(final NioFileChooserPanel.@Nullable SelectionMode aMode) {
		// Null resets to FILES_ONLY, so selectionMode is never null when passed to the chooser.
		selectionMode = aMode != null ? aMode : NioFileChooserPanel.SelectionMode.FILES_ONLY;
	}

	public void setBrowseFileInfos(@Nullable List<FileInfo> aInfos) {
		browseFileInfos = aInfos;
	}

	/** {@code true} for save mode (overwrite confirm). */
	public void setSaveMode(boolean aSaveMode) {
		saveMode = aSaveMode;
	}

	/** Restrict the recent-path dropdown to entries passing {@code aFilter}; {@code null} clears it. */
	public void setSchemeFilter(@Nullable Predicate<URI> aFilter) {
		combo.setSchemeFilter(aFilter);
	}

	/** Restrict the recent-path dropdown to a local {@link FileType}; {@code null} clears it. */
	public void setFileTypeFilter(@Nullable FileType aType) {
		combo.setFileTypeFilter(aType);
	}

	/** Forward a listener for recent-path dropdown selections. */
	public void addRecentPathSelectionListener(
			RecentPathComboBox.@Nullable RecentPathSelectionListener aListener) {
		combo.addRecentPathSelectionListener(aListener);
	}

	/**
	 * Forward a listener for <em>Browse…</em> dialog selections; fires once the
	 * chosen path has been applied to the field.
	 */
	public void addBrowseSelectionListener(@Nullable BrowseSelectionListener aListener) {
		if (aListener != null) {
			browseSelectionListeners.add(aListener);
		}
	}

	/**
	 * Selects the type-combo entry equal to {@code aFi} if present (no-op otherwise).
	 * Callers can follow with {@link #getSelectedFileInfo()} to normalise to the
	 * instance the field actually holds.
	 */
	public void setSelectedFileInfo(FileInfo aFi) {
		if (!showFileInfoCombo || fileInfoCombo == null || aFi == null) {
			return;
		}
		for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
			if (aFi.equals(fileInfoCombo.getItemAt(i))) {
				fileInfoCombo.setSelectedIndex(i);
				return;
			}
		}
	}

	private void onRecentPathSelected(RecentPathComboBox.RecentPathSelection aSel) {
		// Entries without a stored type id leave the current type selection unchanged.
		if (!showFileInfoCombo || fileInfoCombo == null || aSel.fileInfoId() == null) {
			return;
		}
		for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
			FileInfo fi = fileInfoCombo.getItemAt(i);
			// Matching is by UUID, so the entry remembered in the history is found even when the
			// FileInfo instance differs.
			if (fi != null && aSel.fileInfoId().equals(fi.getUuid())) {
				fileInfoCombo.setSelectedIndex(i);
				return;
			}
		}
	}

	private void browseFile() {
		IConnection con = ViewerRootPane.getConnection();
		IDataTableManager dtm = con.getManager();
		FileSystem fs = con.getPrimrayFileSystem();
		// Explicit browse types take precedence; otherwise every type the manager supports is
		// offered.
		List<FileInfo> fis = browseFileInfos != null ? browseFileInfos : dtm.getSupportedDataTableInfos();
		NioFileChooserPanel fch = new NioFileChooserPanel(fs, null, fis, new DefaultIconProvider());
		fch.setSelectionMode(selectionMode);
		if (saveMode) {
			fch.setConfirmOverwrite(true);
		}

		// Initial dir preference:
		//  1. the field's own folder when it is usable,
		//  2. else the stored open-file directory,
		//  3. else leave the chooser to its own default.
		Path fieldDir = resolveFieldFolder();
		if (fieldDir != null) {
			fch.navigateTo(fieldDir);
		}
		else {
			String dirStr = AppConfig.get().openFileDirectory.get().orElse(null);
			if (dirStr != null) {
				try {
					Path curDir = fs.getPath(dirStr);
					if (Files.isDirectory(curDir)) {
						fch.navigateTo(curDir);
					}
				}
				catch (RuntimeException ex) {
					LOGGER.log(System.Logger.Level.DEBUG, "Stored openFileDirectory invalid: " + ex.getMessage(), ex);
				}
			}
		}

		int res = saveMode ? fch.showSaveDialog(this) : fch.showOpenDialog(this);
		// Cancel or close returns before anything is stored, so the field and the remembered
		// directory stay untouched.
		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Path selected = fch.getSelectedPath();
		if (selected == null) {
			return;
		}

		// The dialog's current directory is remembered after approval and becomes the fallback
		// start folder for the next browse when the field yields none.
		Path curDir = fch.getCurrentDirectory();
		if (curDir != null) {
			AppConfig.get().openFileDirectory.set(curDir.toAbsolutePath().toString());
		}

		// The field receives a plain absolute path, not a URI, matching the text the border check
		// accepts.
		combo.setSelectedUriText(selected.toAbsolutePath().toString());

		PathFilter pf = fch.getSelectedFilter();
		// The chosen filter's type takes priority; guessing from the file name is only the
		// fallback.
		FileInfo fi = pf instanceof NioPathFilter npf ? npf.getFileInfo() : null;
		if (fi == null) {
			// With a type combo, the guess is limited to the combo's entries so that it can
			// actually be selected below.
			List<FileInfo> candidates = showFileInfoCombo && fileInfoCombo != null ? comboItems() : fis;
			fi = FileInfo.findByFileName(selected.getFileName().toString(), candidates);
		}
		if (showFileInfoCombo && fileInfoCombo != null && fi != null) {
			for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
				if (fi.equals(fileInfoCombo.getItemAt(i))) {
					fileInfoCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		// Listeners are iterated over a copy, so a listener may add listeners without a
		// ConcurrentModificationException, and one that throws does not stop the rest.
		for (BrowseSelectionListener l : new ArrayList<>(browseSelectionListeners)) {
			try {
				l.onBrowseSelected(selected, fi);
			}
			catch (RuntimeException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "BrowseSelectionListener threw: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The folder implied by the field's own text — the field itself when it names a
	 * directory, else its parent (a file) — or {@code null} when the field is empty or
	 * does not resolve. Used to preselect the <em>Browse…</em> folder.
	 */
	private @Nullable Path resolveFieldFolder() {
		Path p = getSelectedPath();
		if (p == null) {
			return null;
		}
		try {
			if (Files.isDirectory(p)) {
				return p;
			}
			// A file that does not exist yet, as in save mode, still yields its parent folder when
			// that folder exists.
			Path parent = p.toAbsolutePath().getParent();
			return parent != null && Files.isDirectory(parent) ? parent : null;
		}
		catch (RuntimeException ex) {
			LOGGER.log(System.Logger.Level.DEBUG, "Field text not usable as initial directory: " + ex.getMessage(), ex);
			return null;
		}
	}

	private List<FileInfo> comboItems() {
		if (fileInfoCombo == null) {
			return List.of();
		}
		// Null entries are skipped so FileInfo.findByFileName only gets real candidates.
		ArrayList<FileInfo> out = new ArrayList<>(fileInfoCombo.getItemCount());
		for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
			FileInfo fi = fileInfoCombo.getItemAt(i);
			if (fi != null) {
				out.add(fi);
			}
		}
		return out;
	}

	private @Nullable URI tryParseUri(@Nullable String aText) {
		if (aText == null || aText.isBlank()) {
			return null;
		}
		try {
			return new URI(aText);
		}
		catch (URISyntaxException e) {
			return null;
		}
	}
}
