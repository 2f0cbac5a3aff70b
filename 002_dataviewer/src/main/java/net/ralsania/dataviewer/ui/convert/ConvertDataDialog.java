package net.ralsania.dataviewer.ui.convert;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import lombok.Getter;

import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.MultiTableExportProperties;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineStandardKeys;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;
import net.ralsania.dataviewer.ui.propertypanel.editors.MultiSelectEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.OneOfEditor;
import net.ralsania.dataviewer.ui.widgets.LocalFilePickerField;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Dialog that collects the options for the <em>Convert Data</em> operation.
 *
 * <p>The dialog offers two modes through a toggle of radio buttons:
 * <ul>
 *   <li><b>Data Table</b> &mdash; convert a single data file into another format. The target
 *       is one file and the toggle is fixed on <em>Single file</em>.</li>
 *   <li><b>Library</b> &mdash; convert every dataset of a library. The target is either one
 *       file (all datasets into a single multi-table format) or a folder (one file per
 *       dataset). The source may be a folder or a single multi-table file.</li>
 * </ul>
 *
 * <p>The target format is chosen from the manager's export formats and acts as the file-ending
 * filter of the target picker.
 *
 * <p>The user's last choices (mode, library output, last target format, define and expand
 * options) are restored from {@link AppConfig} when the dialog is built and persisted by
 * {@link #showDialog(Component)} on {@code OK}.
 */
public final class ConvertDataDialog extends JPanel {

	private static final System.Logger LOGGER = System.getLogger(ConvertDataDialog.class.getName());

	/** Which operation the user selected. */
	public enum Mode {
		/** Convert a single data file into another format. */
		DATA_TABLE,
		/** Convert every dataset of a library (folder or multi-table file). */
		LIBRARY
	}

	/**
	 * How a whole library is written: one file per dataset in a folder, or all datasets
	 * together in a single multi-table file. Only used when the source is a library.
	 */
	public enum LibraryOutput {
		/** Each dataset file lands in the chosen target folder. */
		FOLDER,
		/** The whole library is written as one multi-table file. */
		SINGLE_FILE
	}

	/** Label of the checkbox that enables the value-level scan of the define.xml. */
	static final String DEFINE_VALUE_LEVEL_LABEL = "Value-level metadata from data";

	/** Label of the define CT-packages editor. */
	static final String DEFINE_CT_LABEL = "CT packages:";

	/** Label of the define implementation-guide editor. */
	static final String DEFINE_IG_LABEL = "Implementation guide:";

	/** Dynamic resolver key of the define CT-packages property. */
	static final String RESOLVER_DEFINE_CT = "convert.define.ct-packages";

	/** Dynamic resolver key of the define implementation-guide property. */
	static final String RESOLVER_DEFINE_IG = "convert.define.ig";

	/** Name of the core-check property whose allowed values are the known CT packages. */
	private static final String CT_PACKAGES_PROPERTY_NAME = "CT Packages";

	/** Allowed value of the CT-packages property that is not a package id. */
	private static final String CT_RECENT_SENTINEL = "<recent>";

	/**
	 * The CT packages the define.xml declares: a list of package ids, offered by the source's
	 * core-check properties. It is greyed out while define output is off.
	 */
	static final Property DEFINE_CT_PROPERTY = Property.forAnyOf("Define CT Packages",
			"Controlled terminology package ids the generated define.xml declares and matches its"
					+ " codelists against (e.g. sdtmct-2023-12-15), in precedence order. Leave empty to"
					+ " take them from the library's Trial Summary (TS); without CT rows there, none:"
					+ " the codelists then carry no NCI codes.",
			"",
			List.of())
			.withDynamicResolverKey(RESOLVER_DEFINE_CT);

	/**
	 * The metadata store's product key of the implementation guide the datasets follow, chosen
	 * from the declarable guides of the manager's product catalogue or entered freely.
	 */
	static final Property DEFINE_IG_PROPERTY = Property.forOneOfOrCustom("Define Implementation Guide",
			"The implementation guide the datasets follow, as the metadata store's product key"
					+ " (e.g. standards/sdtmig/3-4): the datasets it defines get def:StandardOID, the"
					+ " others def:IsNonStandard, and the codelists are matched through its variables."
					+ " Leave empty to take it from the library's Trial Summary (TS); without one there"
					+ " it stays unknown.",
			"",
			List.of())
			.withDynamicResolverKey(RESOLVER_DEFINE_IG);

	/** Left indent of options nested under another option. */
	private static final int SUB_OPTION_INDENT = 20;

	private static final long serialVersionUID = -6696478312587799424L;

	private final transient IDataTableManager manager;

	// Mode toggle
	private final JRadioButton rbDataTable;
	private final JRadioButton rbLibrary;

	// Library output (only enabled when the source is a library)
	private final JRadioButton rbFolder;
	private final JRadioButton rbSingleFile;
	private final JPanel outputAsRow;

	// Source (file chooser)
	private final JLabel lblSource;
	private final LocalFilePickerField sourcePicker;

	// Target. The format acts as the file-ending filter of the picker.
	private final JLabel lblOutput;
	private final LocalFilePickerField outputPicker;
	private final JLabel lblFormat;
	private final JComboBox<FileInfo> formatCombo;

	// Library-to-folder options. One checkbox turns on the define.xml output; the value-level
	// scan and the define CT-packages/IG options are greyed out while it is off.
	private final JCheckBox cbCreateDefine;
	private final JCheckBox cbDefineValueLevel;
	private final JLabel lblDefineCt;
	private final transient MultiSelectEditor defineCtEditor;
	private final JLabel lblDefineIg;
	private final transient OneOfEditor defineIgEditor;

	// Optional expansion
	private final JCheckBox cbExpand;
	private final JLabel lblExpandFactor;
	private final JSpinner spnExpandFactor;
	private final JLabel lblExpandIdVar;
	private final JTextField tfExpandIdVar;

	@Getter
	private @Nullable Mode selectedMode;
	@Getter
	private LibraryOutput libraryOutput = LibraryOutput.FOLDER;
	@Getter
	private boolean createDefine;
	@Getter
	private boolean defineValueLevel;
	private transient List<String> defineCtPackages = List.of();
	private @Nullable String defineIgVersion;
	/**
	 * Filled from the background worker thread and read on the EDT, hence a concurrent map. A
	 * format without an entry counts as not multi-table capable, so the single-file library list
	 * starts empty and grows once the probe finishes.
	 */
	private final transient Map<FileInfo, Boolean> multiTableCapabilityCache = new ConcurrentHashMap<>();
	/** Re-entrancy guard while we programmatically rebuild the format combo's model. */
	private transient boolean adjustingFormatCombo;

	@Getter
	private @Nullable URI sourceUri;
	@Getter
	private transient @Nullable Path outputPath;
	@Getter
	private transient @Nullable FileInfo outputFormat;
	@Getter
	private transient @Nullable ExpandOptions expandOptions;

	private final transient List<FileInfo> exportFormats;

	/**
	 * Creates the dialog for the given connection and restores the last-used options.
	 *
	 * @param aConnection the active data connection
	 */
	public ConvertDataDialog(IConnection aConnection) {
		manager = aConnection.getManager();
		exportFormats = List.copyOf(manager.getSupportedExportFormats());

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Mode toggle
		rbDataTable = new JRadioButton("Dataset");
		rbDataTable.setToolTipText("Convert a single dataset file into another format");
		rbLibrary = new JRadioButton("Library (multiple datasets)");
		rbLibrary.setToolTipText("Convert all datasets of a library (a folder or a multi-table file)");
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbDataTable);
		bg.add(rbLibrary);

		// Library output mode
		rbFolder = new JRadioButton("Folder");
		rbFolder.setToolTipText("Write one file per dataset into the target folder");
		rbSingleFile = new JRadioButton("Single file");
		rbSingleFile.setToolTipText("Write all datasets into one multi-table file");
		ButtonGroup outputBg = new ButtonGroup();
		outputBg.add(rbFolder);
		outputBg.add(rbSingleFile);
		rbFolder.setSelected(true);
		outputAsRow = buildRadioRow(rbFolder, rbSingleFile);

		// Source (file chooser)
		lblSource = new JLabel("Source:");
		sourcePicker = new LocalFilePickerField("", false);
		// accept any URI scheme for the source
		sourcePicker.setSchemeFilter(null);

		// Target + format
		lblOutput = new JLabel("Target:");
		outputPicker = new LocalFilePickerField("", false);
		lblFormat = new JLabel("Format:");

		// Library-to-folder options (only meaningful for a library -> folder conversion)
		cbCreateDefine = new JCheckBox("Create define.xml");
		cbCreateDefine.setToolTipText("Write a define.xml describing the exported datasets"
				+ " (library \u2192 folder conversions only)");
		cbCreateDefine.setSelected(AppConfig.get().convertCreateDefine.getOrDefault(true));
		cbDefineValueLevel = new JCheckBox(DEFINE_VALUE_LEVEL_LABEL);
		cbDefineValueLevel.setToolTipText("Scan the data for value-level metadata per test code, parameter code or"
				+ " qualifier name, data-derived codelists, and the observed variable types and lengths (a starting"
				+ " point: Origin and Method stay yours)");
		cbDefineValueLevel.setSelected(AppConfig.get().convertDefineValueLevel.getOrDefault(true));
		PropertyOptionResolver defineResolver = new DefineOptionResolver();
		lblDefineCt = new JLabel(DEFINE_CT_LABEL);
		lblDefineCt.setToolTipText(DEFINE_CT_PROPERTY.description());
		defineCtEditor = new MultiSelectEditor(DEFINE_CT_PROPERTY,
				AppConfig.get().convertDefineCtPackages.getOrDefault(""),
				defineResolver,
				Map::of);
		lblDefineIg = new JLabel(DEFINE_IG_LABEL);
		lblDefineIg.setToolTipText(DEFINE_IG_PROPERTY.description());
		defineIgEditor = new OneOfEditor(DEFINE_IG_PROPERTY,
				AppConfig.get().convertDefineIg.getOrDefault(""),
				defineResolver,
				Map::of);

		// Expand (optional)
		cbExpand = new JCheckBox("Expand");
		lblExpandFactor = new JLabel("Factor:");
		spnExpandFactor = new JSpinner(new SpinnerNumberModel(
				Math.clamp(AppConfig.get().convertExpandFactor.getOrDefault(2), 1, 9999), 1, 9999, 1));
		lblExpandIdVar = new JLabel("ID variable:");
		tfExpandIdVar = new JTextField(AppConfig.get().convertExpandIdVar.getOrDefault("USUBJID"), 15);

		// Format combo renders via the file-info description
		formatCombo = new JComboBox<>(new DefaultComboBoxModel<>());
		formatCombo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex,
					boolean aIsSelected, boolean aCellHasFocus) {
				super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);
				if (aValue instanceof FileInfo fi) {
					setText(fi.getDescription());
				}
				return this;
			}
		});
		// The combo is filled before the listeners are added, so restoring the last format does
		// not trigger onFormatChanged.
		populateFormatCombo();

		layoutComponents();

		// Listeners
		rbDataTable.addActionListener(e -> updateMode());
		rbLibrary.addActionListener(e -> updateMode());
		rbFolder.addActionListener(e -> updateLibraryOutput());
		rbSingleFile.addActionListener(e -> updateLibraryOutput());
		formatCombo.addActionListener(e -> onFormatChanged());
		cbExpand.addActionListener(e -> updateExpandEnabled());
		cbCreateDefine.addActionListener(e -> updateDefineValueLevelEnabled());

		// Keep the format combo in sync with a recent path or a browsed file type picked in the
		// target picker.
		outputPicker.addRecentPathSelectionListener(sel -> selectFormat(sel.fileInfoId(), null));
		outputPicker.addBrowseSelectionListener((path, fi) -> selectFormat(null, fi));

		// Ask for the multi-table capability of each format in the background; until the answers
		// arrive, no format counts as multi-table capable.
		prewarmCapabilities();

		// Restore last mode and output target
		restoreLastMode();
		restoreLastLibraryOutput();

		// Initialize based on current selection
		updateMode();
		// Expansion always starts switched off; only its factor and ID variable are restored.
		cbExpand.setSelected(false);
		updateExpandEnabled();
	}

	private static JPanel buildRadioRow(JRadioButton aLeft, JRadioButton aRight) {
		JPanel row = new JPanel();
		row.setLayout(new javax.swing.BoxLayout(row, javax.swing.BoxLayout.X_AXIS));
		row.add(aLeft);
		row.add(javax.swing.Box.createHorizontalStrut(12));
		row.add(aRight);
		return row;
	}

	/**
	 * Adds a horizontal divider spanning all columns and returns the next row index.
	 */
	private int addSeparator(GridBagConstraints aGbc, int aRow) {
		Insets regular = aGbc.insets;
		aGbc.insets = new Insets(8, 4, 8, 4);
		aGbc.gridx = 0;
		aGbc.gridy = aRow;
		aGbc.gridwidth = 3;
		aGbc.weightx = 1.0;
		add(new JSeparator(), aGbc);
		aGbc.insets = regular;
		return aRow + 1;
	}

	private void layoutComponents() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;

		int row = 0;

		// Source
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		add(lblSource, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(buildRadioRow(rbDataTable, rbLibrary), gbc);
		row++;

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(sourcePicker, gbc);
		row++;

		row = addSeparator(gbc, row);

		// Target (file picker) + the library output-mode toggle stacked above it
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		add(lblOutput, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(outputAsRow, gbc);
		row++;

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(outputPicker, gbc);
		row++;

		// Format (drives the picker's file-ending filter)
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		add(lblFormat, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(formatCombo, gbc);
		row++;

		// Define.xml checkbox
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(cbCreateDefine, gbc);
		row++;

		// The value-level scan and the define standards are options of the define.xml, so they
		// are indented beneath the checkbox.
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		Insets plain = gbc.insets;
		gbc.insets = new Insets(plain.top, plain.left + SUB_OPTION_INDENT, plain.bottom, plain.right);
		add(cbDefineValueLevel, gbc);
		gbc.insets = plain;
		row++;
		row = addDefineStandardsRow(gbc, row, lblDefineCt, defineCtEditor.getComponent());
		row = addDefineStandardsRow(gbc, row, lblDefineIg, defineIgEditor.getComponent());

		row = addSeparator(gbc, row);

		// Expand options (optional)
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(cbExpand, gbc);
		row++;

		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		add(lblExpandFactor, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(spnExpandFactor, gbc);
		row++;

		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		add(lblExpandIdVar, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(tfExpandIdVar, gbc);

	}

	/**
	 * Lays one define option out on its own row, its label indented like the value-level scan
	 * checkbox and the editor spanning the remaining columns.
	 *
	 * @return the next free row
	 */
	private int addDefineStandardsRow(GridBagConstraints aGbc, int aRow, JLabel aLabel, Component aEditor) {
		Insets plain = aGbc.insets;
		aGbc.gridx = 0;
		aGbc.gridy = aRow;
		aGbc.gridwidth = 1;
		aGbc.weightx = 0;
		aGbc.insets = new Insets(plain.top, plain.left + SUB_OPTION_INDENT, plain.bottom, plain.right);
		add(aLabel, aGbc);
		aGbc.insets = plain;
		aGbc.gridx = 1;
		aGbc.gridwidth = 2;
		aGbc.weightx = 1;
		add(aEditor, aGbc);
		return aRow + 1;
	}

	/**
	 * Enables the value-level scan checkbox and both define options only while the define
	 * checkbox is enabled and selected.
	 */
	private void updateDefineValueLevelEnabled() {
		// Both conditions are needed: a checked box that was disabled by the mode or output choice
		// must still grey out its sub-options.
		boolean live = cbCreateDefine.isEnabled() && cbCreateDefine.isSelected();
		cbDefineValueLevel.setEnabled(live);
		lblDefineCt.setEnabled(live);
		setEnabledDeep(defineCtEditor.getComponent(), live);
		lblDefineIg.setEnabled(live);
		setEnabledDeep(defineIgEditor.getComponent(), live);
	}

	/**
	 * Recurses because the editors are composite panels; enabling only the outer component would
	 * leave their inner fields editable.
	 */
	private static void setEnabledDeep(Component aComponent, boolean aEnabled) {
		aComponent.setEnabled(aEnabled);
		if (aComponent instanceof Container c) {
			for (Component child : c.getComponents()) {
				setEnabledDeep(child, aEnabled);
			}
		}
	}

	/**
	 * Resolves the candidate options of a define option for one source: the CT packages the
	 * source library's core-check properties offer, and the declarable implementation guides
	 * of the metadata store.
	 *
	 * @return the candidates, never {@code null}
	 * @throws IOException if the source's library cannot be opened or queried
	 */
	List<LabeledOption> resolveDefineOptions(String aKey, URI aSource) throws IOException {
		// Each resolve opens a library reference and the finally block always releases it, even
		// when the query throws.
		IDataTableLibraryRef lib = manager.getLibraryRef(aSource, null, null);
		try {
			return resolveDefineOptions(aKey, lib);
		} finally {
			releaseQuietly(lib);
		}
	}

	private List<LabeledOption> resolveDefineOptions(String aKey, IDataTableLibraryRef lib) throws IOException {
		List<LabeledOption> out = new ArrayList<>();
		if (RESOLVER_DEFINE_CT.equals(aKey)) {
			// Only the first property named CT_PACKAGES_PROPERTY_NAME with allowed values is used;
			// its sentinel value is dropped because it is not a package id.
			for (Property p : manager.getCoreCheckProperties(lib)) {
				if (CT_PACKAGES_PROPERTY_NAME.equals(p.name())
						&& p.allowedValues() != null) {
					for (String id : p.allowedValues()) {
						if (!CT_RECENT_SENTINEL.equals(id)) {
							out.add(LabeledOption.of(id));
						}
					}
					break;
				}
			}
		} else if (RESOLVER_DEFINE_IG.equals(aKey)) {
			for (LabeledOption o : manager.getCoreCheckMetadataProductOptions(lib, Map.of())) {
				// Only product keys under "standards/" that DefineStandardKeys accepts as
				// declarable are offered.
				if (o.value().startsWith("standards/") && DefineStandardKeys.isDeclarableIg(o.value())) {
					out.add(LabeledOption.of(o.value()));
				}
			}
		}
		// An unknown key yields an empty list, never null.
		return out;
	}

	private void releaseQuietly(IDataTableLibraryRef aLib) {
		try {
			manager.releaseLibraryRef(aLib);
		} catch (IOException | RuntimeException ex) {
			// A failing release is only logged, so it cannot hide the result or the exception of
			// the query itself.
			LOGGER.log(System.Logger.Level.WARNING, "Releasing the library ref of {0} failed: {1}", aLib.getUri(),
					ex.toString());
		}
	}

	/**
	 * @return the entered CT packages in precedence order; empty when none were entered or no
	 * define.xml is created
	 */
	public List<String> getDefineCtPackages() {
		return List.copyOf(defineCtPackages);
	}

	/**
	 * @return the entered implementation guide's product key; {@code null} when none was
	 * entered or no define.xml is created
	 */
	public @Nullable String getDefineIgVersion() {
		return defineIgVersion;
	}

	/** Splits a multi-select editor value on commas and newlines, dropping blanks. */
	static List<String> parseList(@Nullable String aValue) {
		if (aValue == null || aValue.isBlank()) {
			return List.of();
		}
		List<String> out = new ArrayList<>();
		// The limit -1 keeps trailing empty tokens, which the blank check then drops. For example
		// "a, b\n,c" gives [a, b, c].
		for (String token : aValue.split("[\\r\\n,]", -1)) {
			String trimmed = token.trim();
			if (!trimmed.isEmpty()) {
				out.add(trimmed);
			}
		}
		return List.copyOf(out);
	}

	/**
	 * Test hook: validates and collects the dialog options, returning an error message or
	 * {@code null} when the collected selection is valid.
	 */
	@Nullable String collectForTest() {
		return validateAndCollect();
	}

	/**
	 * The define.xml options the dialog collected. The value-level flag, CT packages and
	 * implementation guide are off or empty when the define checkbox is off or the mode is
	 * not library-to-folder.
	 */
	public DefineOptions getDefineOptions() {
		return DefineOptions.builder()
				.valueLevel(defineValueLevel)
				.ctPackages(defineCtPackages)
				.igVersion(defineIgVersion)
				.build();
	}

	private void updateExpandEnabled() {
		boolean on = cbExpand.isSelected();
		lblExpandFactor.setEnabled(on);
		spnExpandFactor.setEnabled(on);
		lblExpandIdVar.setEnabled(on);
		tfExpandIdVar.setEnabled(on);
	}

	/**
	 * Fills the format combo with all export formats and selects the last used format if it
	 * is still present, otherwise the first one.
	 */
	private void populateFormatCombo() {
		List<FileInfo> fis = exportFormats;

		DefaultComboBoxModel<FileInfo> model = new DefaultComboBoxModel<>();
		for (FileInfo fi : fis) {
			model.addElement(fi);
		}
		formatCombo.setModel(model);

		// Restore the last format if it is still available.
		String lastId = AppConfig.get().convertLibraryFormatId.get().orElse(null);
		if (lastId != null) {
			for (int i = 0; i < model.getSize(); i++) {
				if (lastId.equals(model.getElementAt(i).getUuid())) {
					formatCombo.setSelectedIndex(i);
					return;
				}
			}
		}
		if (model.getSize() > 0) {
			formatCombo.setSelectedIndex(0);
		}
	}

	private void restoreLastMode() {
		String last = AppConfig.get().convertLastMode.getOrDefault(Mode.DATA_TABLE.name());
		try {
			if (Mode.valueOf(last) == Mode.LIBRARY) {
				rbLibrary.setSelected(true);
				return;
			}
		} catch (IllegalArgumentException ignored) {
			// fall through to default
		}
		rbDataTable.setSelected(true);
	}

	private void restoreLastLibraryOutput() {
		String last = AppConfig.get().convertLibraryOutput.getOrDefault(LibraryOutput.FOLDER.name());
		try {
			if (LibraryOutput.valueOf(last) == LibraryOutput.SINGLE_FILE) {
				rbSingleFile.setSelected(true);
				libraryOutput = LibraryOutput.SINGLE_FILE;
				return;
			}
		} catch (IllegalArgumentException ignored) {
			// fall through to default
		}
		rbFolder.setSelected(true);
		libraryOutput = LibraryOutput.FOLDER;
	}

	private Mode currentMode() {
		return rbLibrary.isSelected() ? Mode.LIBRARY : Mode.DATA_TABLE;
	}

	/** Reconfigures the source picker and the library output toggle for the selected mode. */
	private void updateMode() {
		Mode m = currentMode();

		List<FileInfo> sourceFis = m == Mode.LIBRARY //
				? manager.getSupportedDataLibraryInfos() //
				: manager.getSupportedDataTableInfos();
		sourcePicker.setFileInfos(sourceFis, null);
		// Browsing offers the same formats.
		sourcePicker.setBrowseFileInfos(sourceFis);
		sourcePicker.setSelectionMode(m == Mode.LIBRARY //
				? NioFileChooserPanel.SelectionMode.FILES_AND_DIRECTORIES //
				: NioFileChooserPanel.SelectionMode.FILES_ONLY);
		// Scope the history of both pickers to the mode.
		boolean library = m == Mode.LIBRARY;
		sourcePicker.setFileTypeFilter(library ? FileType.LIBRARY : FileType.TABLE);
		outputPicker.setFileTypeFilter(library ? FileType.LIBRARY : FileType.TABLE);

		rbFolder.setEnabled(library);
		rbSingleFile.setEnabled(library);

		// In data-table mode the output toggle is greyed out but forced onto Single file, so code
		// that reads rbSingleFile sees a single-file target. The define checkbox is disabled
		// before updateDefineValueLevelEnabled runs, which therefore greys out all define options.
		if (m == Mode.DATA_TABLE) {
			// A single-file target in any export format.
			rbSingleFile.setSelected(true);
			cbCreateDefine.setEnabled(false);
			updateDefineValueLevelEnabled();
			// The filter runs before the picker gets its formats, so the combo holds the full list
			// again after a single-file library view had narrowed it.
			applyFormatFilter();
			outputPicker.setFileInfos(exportFormats, null);
			outputPicker.setBrowseFileInfos(exportFormats);
			outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
			outputPicker.setSaveMode(true);
		} else {
			// Library: target depends on the output mode.
			if (libraryOutput == LibraryOutput.SINGLE_FILE) {
				rbSingleFile.setSelected(true);
			} else {
				rbFolder.setSelected(true);
			}
			updateLibraryOutput();
		}
	}

	/** Reconfigures the target widgets for the library output mode. */
	private void updateLibraryOutput() {
		// The field is updated before applyFormatFilter, which reads it to decide whether to
		// narrow the combo.
		libraryOutput = rbSingleFile.isSelected() ? LibraryOutput.SINGLE_FILE : LibraryOutput.FOLDER;
		// The define.xml only makes sense for a library -> folder conversion.
		cbCreateDefine.setEnabled(libraryOutput == LibraryOutput.FOLDER);
		updateDefineValueLevelEnabled();
		applyFormatFilter();
		if (libraryOutput == LibraryOutput.SINGLE_FILE) {
			// One multi-table file: the picker's filter follows the chosen format.
			outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
			outputPicker.setSaveMode(true);
			configureSingleFilePickerFormat();
		} else {
			// folder mode: the target is one directory, without a file-ending filter.
			outputPicker.setFileInfos(List.of(), null);
			outputPicker.setBrowseFileInfos(List.of());
			outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
			outputPicker.setSaveMode(false);
		}
	}

	/**
	 * Points the picker's file-ending filter at the currently selected format. Used for the
	 * single-file library target.
	 */
	private void configureSingleFilePickerFormat() {
		// The combo can be empty, for example while no format has been confirmed as multi-table
		// capable; the picker then gets no format filter at all.
		FileInfo fmt = (FileInfo) formatCombo.getSelectedItem();
		List<FileInfo> fis = fmt != null ? List.of(fmt) : List.of();
		outputPicker.setFileInfos(fis, null);
		// Browsing offers only the chosen format as well.
		outputPicker.setBrowseFileInfos(fis);
	}

	/**
	 * Limits the export-format combo to what the current target can actually hold: only
	 * formats that can write several tables into one file are legal when a whole library is
	 * exported into {@link LibraryOutput#SINGLE_FILE}. The selection moves to a remaining
	 * format with the same file extension, otherwise to the first remaining format.
	 */
	private void applyFormatFilter() {
		List<FileInfo> all = exportFormats;
		boolean singleFileLibrary = currentMode() == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE;
		// Only a library written into one file needs a multi-table format; a data table or a
		// folder target may use any export format.
		List<FileInfo> show = singleFileLibrary ? all.stream().filter(this::isMultiTableCapable).toList() : all;

		FileInfo current = (FileInfo) formatCombo.getSelectedItem();
		if (current == null) {
			// An empty combo has no selection; fall back to the last used format.
			String lastId = AppConfig.get().convertLibraryFormatId.get().orElse(null);
			current = exportFormats.stream()
					.filter(fi -> lastId != null && lastId.equals(fi.getUuid()))
					.findFirst()
					.orElse(null);
		}
		// The flag must be raised before setModel, because replacing the model already fires an
		// action event; the finally block lowers it even if a selection call throws.
		adjustingFormatCombo = true;
		try {
			DefaultComboBoxModel<FileInfo> model = new DefaultComboBoxModel<>();
			for (FileInfo fi : show) {
				model.addElement(fi);
			}
			formatCombo.setModel(model);
			// A format with the same file extension is kept in preference to the previous object,
			// so a choice survives when the list is rebuilt from a filtered copy. A format without
			// an extension never matches and falls back to the first entry.
			FileInfo keep = null;
			if (current != null) {
				for (FileInfo fi : show) {
					if (current.getFileExtension() != null
							&& current.getFileExtension().equalsIgnoreCase(fi.getFileExtension())) {
						keep = fi;
						break;
					}
				}
			}
			if (keep != null) {
				formatCombo.setSelectedItem(keep);
			} else if (model.getSize() > 0) {
				formatCombo.setSelectedIndex(0);
			}
		} finally {
			adjustingFormatCombo = false;
		}
	}

	private void onFormatChanged() {
		if (adjustingFormatCombo) {
			return;
		}
		if (currentMode() == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE) {
			configureSingleFilePickerFormat();
		}
	}

	/**
	 * Whether the format holds several tables in one file. Formats the background probe has
	 * not answered yet count as not capable.
	 */
	private boolean isMultiTableCapable(FileInfo aFi) {
		return multiTableCapabilityCache.getOrDefault(aFi, Boolean.FALSE);
	}

	/**
	 * Asks the export properties of all formats once, off the EDT, and refilters the format
	 * combo afterwards when a single-file library target is active.
	 */
	private void prewarmCapabilities() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				for (FileInfo fi : exportFormats) {
					// computeIfAbsent keeps the probe from asking the same format twice if the
					// worker ever runs again. The dummy name "x." plus the extension only gives
					// getExportProperties a file name of the right type.
					multiTableCapabilityCache.computeIfAbsent(fi,
							f -> MultiTableExportProperties
									.supportsMultiTable(manager.getExportProperties("x." + f.getFileExtension(), f)));
				}
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException ex) {
					// A failed probe leaves the affected formats without an entry, so they stay
					// hidden from the single-file library list; the user is told rather than left
					// with an unexplained short list.
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					LOGGER.log(System.Logger.Level.WARNING, cause.getMessage(), cause);
					NotificationManager.getInstance()
							.show(NotificationSeverity.WARNING,
									"Export Formats",
									"Could not ask which formats hold several tables in one file: " + cause.getMessage(),
									cause);
				}
				// The refilter runs on the EDT in done(), after all answers are in, and only when
				// the filtered view is the one currently shown; other modes list every format
				// anyway.
				if (currentMode() == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE) {
					applyFormatFilter();
					configureSingleFilePickerFormat();
				}
			}
		}.execute();
	}

	/**
	 * Appends the file extension of the given format unless the chosen name already ends
	 * with it. Returns the original name when no format is given.
	 */
	static String appendExtensionIfNeeded(String aName, FileInfo aFileInfo) {
		if (aFileInfo == null) {
			return aName;
		}
		String ext = aFileInfo.getFileExtension();
		if (ext == null || ext.isEmpty()) {
			return aName;
		}
		String suffix = "." + ext;
		// The comparison uses Locale.ROOT so the case folding does not depend on the default
		// locale.
		if (aName.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
			return aName;
		}
		return aName + suffix;
	}

	/**
	 * Validates the current input and stores it into the fields. For a single-file target (a
	 * data table, or a library converted into one multi-table file) the chosen format's
	 * extension is appended when the entered name lacks it.
	 *
	 * @return an error message on invalid input, or {@code null} on success
	 */
	private @Nullable String validateAndCollect() {
		// The results are recomputed from the widgets on every OK, so a failed earlier attempt
		// leaves no stale state behind.
		selectedMode = currentMode();
		if (selectedMode == Mode.LIBRARY) {
			libraryOutput = rbSingleFile.isSelected() ? LibraryOutput.SINGLE_FILE : LibraryOutput.FOLDER;
		}
		// A define.xml accompanies a library converted into a folder only.
		createDefine = cbCreateDefine.isSelected()
				&& selectedMode == Mode.LIBRARY
				&& libraryOutput == LibraryOutput.FOLDER;
		defineValueLevel = createDefine && cbDefineValueLevel.isSelected();
		// With no define.xml the lists are cleared, so getDefineOptions reports empty values
		// whatever the editors still hold.
		defineCtPackages = createDefine ? parseList(defineCtEditor.getValue()) : List.of();
		String ig = createDefine ? Objects.toString(defineIgEditor.getValue(), "").trim() : "";
		// An empty or blank guide becomes null, which stands for "take it from Trial Summary".
		defineIgVersion = ig.isEmpty() ? null : ig;

		// Source
		URI u = sourcePicker.getSelectedUri();
		if (u == null) {
			// Distinguish "nothing entered" from "entered but not parseable".
			String txt = sourcePicker.getSelectedUriText();
			if (txt.isBlank()) {
				return "Please enter a source path or URI.";
			}
			return "The source is not a valid path or URI.";
		}
		sourceUri = u;

		// Target file
		Path outPath = outputPicker.getSelectedPath();
		if (outPath == null) {
			String outTxt = outputPicker.getSelectedUriText();
			if (outTxt.isBlank()) {
				return selectedMode == Mode.DATA_TABLE || libraryOutput == LibraryOutput.SINGLE_FILE
						? "Please choose a target file."
						: "Please choose a target folder.";
			}
			return "The target path is not a valid local path.";
		}
		// The path is made absolute so the stored value does not depend on the working directory
		// used later.
		outPath = outPath.toAbsolutePath();

		// Expand
		if (cbExpand.isSelected()) {
			String idVar = tfExpandIdVar.getText().trim();
			if (idVar.isEmpty()) {
				return "Please enter an ID variable name for expansion.";
			}
			int factor = ((Number) spnExpandFactor.getValue()).intValue();
			try {
				// The spinner keeps the factor within 1..9999, but ExpandOptions may still reject
				// the pair; its message is shown as the validation error.
				expandOptions = new ExpandOptions(factor, idVar);
			} catch (IllegalArgumentException ex) {
				return ex.getMessage();
			}
		} else {
			expandOptions = null;
		}

		// Resolve output format
		FileInfo fmt = (FileInfo) formatCombo.getSelectedItem();
		if (fmt == null) {
			return "Please choose an export format.";
		}
		outputFormat = fmt;

		// Only a folder target is kept as entered; every single-file target gets the format's
		// extension. For example "out" with extension "xpt" becomes "out.xpt", while "OUT.XPT"
		// stays as it is.
		if (selectedMode == Mode.LIBRARY && libraryOutput == LibraryOutput.FOLDER) {
			// folder mode: the entered path is the target directory.
			outputPath = outPath;
		} else {
			// resolveSibling keeps the parent directory and only changes the last name element.
			outputPath = outPath.resolveSibling(appendExtensionIfNeeded(outPath.getFileName().toString(), fmt));
		}
		return null;
	}

	/**
	 * Selects the format that matches a target picked in the target picker: by its id when
	 * known, or by the uuid or {@linkplain FileInfo#getFileExtension() file ending} of the
	 * given format.
	 */
	private void selectFormat(@Nullable String aFileInfoId, @Nullable FileInfo aFileInfo) {
		for (int i = 0; i < formatCombo.getItemCount(); i++) {
			FileInfo cand = formatCombo.getItemAt(i);
			if (cand == null) {
				continue;
			}
			// A uuid match on the recent id or the browsed format comes first; an extension match
			// covers a format that is listed under another uuid. The first matching combo entry
			// wins.
			boolean idMatch = aFileInfoId != null && aFileInfoId.equals(cand.getUuid())
					|| aFileInfo != null && aFileInfo.getUuid().equals(cand.getUuid());
			boolean extMatch = aFileInfo != null
					&& aFileInfo.getFileExtension() != null
					&& aFileInfo.getFileExtension().equalsIgnoreCase(cand.getFileExtension());
			if (idMatch || extMatch) {
				formatCombo.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Shows the dialog modally and persists the user's choices to {@link AppConfig} on
	 * {@code OK}. On {@code OK} the collected results are available via the getters.
	 *
	 * @param aParent the owning component
	 * @return {@code true} when the user confirmed with valid input, {@code false} on cancel
	 */
	public boolean showDialog(Component aParent) {
		SimpleDialog dlg = new SimpleDialog(aParent, this, SimpleDialog.DialogOption.OK_CANCEL) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doOk() {
				String err = validateAndCollect();
				if (err != null) {
					JOptionPane.showMessageDialog(this, err, "Invalid Input", JOptionPane.WARNING_MESSAGE);
					return; // keep dialog open
				}
				// Confirm overwriting a single output file; a folder may hold previous exports.
				boolean singleOutputFile = selectedMode == Mode.DATA_TABLE
						|| selectedMode == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE;
				// validateAndCollect always sets outputPath when it returns null, so this check
				// cannot fail here.
				Path out = Objects.requireNonNull(outputPath, "outputPath");
				if (singleOutputFile && Files.exists(out) && !Files.isDirectory(out)) {
					int r = JOptionPane.showConfirmDialog(this,
							"\"" + out.getFileName() + "\" already exists.\nDo you want to replace it?",
							"Confirm Overwrite",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					if (r != JOptionPane.YES_OPTION) {
						return; // keep dialog open
					}
				}
				// super.doOk only runs after validation and the overwrite prompt both pass; every
				// early return keeps the dialog open.
				super.doOk();
			}
		};
		dlg.setTitle("Convert Data");
		dlg.pack();
		// The width is at least 520 pixels; the height is the packed height.
		dlg.setMinimumSize(new Dimension(Math.max(520, dlg.getSize().width), dlg.getSize().height));
		dlg.lockAsMinimumSize();

		SimpleDialog.ResultOption res = dlg.askUser();
		if (res != SimpleDialog.ResultOption.OK) {
			return false;
		}

		// Persist the user's choices for the next invocation
		AppConfig cfg = AppConfig.get();
		// Choices are saved only after OK. The define settings are saved only for a
		// library-to-folder run, and the expand settings only when expansion was used, so other
		// runs keep the stored values.
		cfg.convertLastMode.set(Objects.requireNonNull(selectedMode, "selectedMode").name());

		if (outputFormat != null) {
			cfg.convertLibraryFormatId.set(outputFormat.getUuid());
		}
		if (selectedMode == Mode.LIBRARY) {
			cfg.convertLibraryOutput.set(libraryOutput.name());
			if (libraryOutput == LibraryOutput.FOLDER) {
				// The raw checkbox states are stored, not the collected flags, so the user's
				// preference survives even when a flag was forced off.
				cfg.convertCreateDefine.set(cbCreateDefine.isSelected());
				cfg.convertDefineValueLevel.set(cbDefineValueLevel.isSelected());
				cfg.convertDefineCtPackages.set(defineCtEditor.getValue());
				cfg.convertDefineIg.set(Objects.toString(defineIgEditor.getValue(), ""));
			}
		}
		if (expandOptions != null) {
			cfg.convertExpandFactor.set(expandOptions.factor());
			cfg.convertExpandIdVar.set(expandOptions.idColumnName());
		}

		cfg.save();
		return true;
	}

	/** Offers the define options of the library currently entered as the source. */
	private final class DefineOptionResolver implements PropertyOptionResolver {
		@Override
		public List<LabeledOption> resolve(String aKey, Map<Property, String> aCurrentValues) throws IOException {
			URI source = sourcePicker.getSelectedUri();
			if (source == null) {
				// Throwing lets the editor report why no choices can be listed instead of showing
				// an empty list.
				throw new IOException("Select the source library first: the choices come from the metadata store of the manager that converts it.");
			}
			return resolveDefineOptions(aKey, source);
		}

		@Override
		public @Nullable String blankLabel(Property aProperty) {
			// The blank labels match the property descriptions: an empty guide stays unknown, and
			// an empty CT list means no packages.
			if (aProperty == DEFINE_IG_PROPERTY) {
				return "<from Trial Summary, else unknown>";
			}
			return aProperty == DEFINE_CT_PROPERTY ? "<from Trial Summary, else none>" : null;
		}
	}

}
