package net.ralsania.dataviewer.ui.convert;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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

import lombok.Getter;

import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.MultiTableExportProperties;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.beans.FileType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.LocalFilePickerField;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Panel shown as the "Convert Data" dialog.
 * <p>
 * Lets the user choose what to convert (a single dataset or a library of
 * datasets), supply a source, a target and an export format, run a data
 * table expand on the way (optional) and — for library → folder conversions —
 * trigger define.xml creation.
 * <p>
 * The dialog itself does <em>not</em> invoke any conversion routine; it only
 * collects the parameters and returns them via getters once
 * {@link #showDialog(Component)} returns {@code true}.
 */
public class ConvertDataDialog extends JPanel {

    private static final long serialVersionUID = -6696478312587799424L;

    /** Source granularity. */
    public enum Mode {
        /** Convert a single data table file to another format. */
        DATA_TABLE,
        /** Convert every data table inside a library to a new library. */
        LIBRARY
    }

    /** Library-to-library output granularity. */
    public enum LibraryOutput {
        /** One output file per dataset, written to a target folder. */
        FOLDER,
        /** All datasets written to a single multi-table file. */
        SINGLE_FILE
    }

    @Nullable
    @Getter private Mode selectedMode;

    @Getter private LibraryOutput libraryOutput = LibraryOutput.FOLDER;

    private final transient IDataTableManager manager;

    @SuppressWarnings("NullAway.Init")
    private final JRadioButton rbDataTable;
    @SuppressWarnings("NullAway.Init")
    private final JRadioButton rbLibrary;
    @SuppressWarnings("NullAway.Init")
    private final JRadioButton rbFolder;
    @SuppressWarnings("NullAway.Init")
    private final JRadioButton rbSingleFile;
    @SuppressWarnings("NullAway.Init")
    private final JPanel outputAsRow;

    @SuppressWarnings("NullAway.Init")
    private final JLabel lblSource;
    @SuppressWarnings("NullAway.Init")
    private final LocalFilePickerField sourcePicker;

    @SuppressWarnings("NullAway.Init")
    private final JLabel lblOutput;
    @SuppressWarnings("NullAway.Init")
    private final LocalFilePickerField outputPicker;

    @SuppressWarnings("NullAway.Init")
    private final JLabel lblFormat;
    @SuppressWarnings("NullAway.Init")
    private final JComboBox<FileInfo> formatCombo;


    @Getter private boolean createDefine;
    @SuppressWarnings("NullAway.Init")
    private final JCheckBox cbCreateDefine;

    @SuppressWarnings("NullAway.Init")
    private final JCheckBox cbExpand;
    @SuppressWarnings("NullAway.Init")
    private final JLabel lblExpandFactor;
    @SuppressWarnings("NullAway.Init")
    private final JSpinner spnExpandFactor;
    @SuppressWarnings("NullAway.Init")
    private final JLabel lblExpandIdVar;
    @SuppressWarnings("NullAway.Init")
    private final JTextField tfExpandIdVar;

    /** Caches the {@code MultiTableExportProperties.supportsMultiTable} probe result per registered format. */
    private final transient java.util.Map<FileInfo, Boolean> multiTableCapabilityCache = new java.util.concurrent.ConcurrentHashMap<>();

    /** True while {@link #formatCombo} content is being rebuilt — suppresses {@link #onFormatChanged()}. */
    private transient boolean adjustingFormatCombo;

    @Nullable
    @Getter
    private URI sourceUri;

    @Getter @Nullable private transient Path outputPath;

    @Nullable
    @Getter
    private transient FileInfo outputFormat;

    @Nullable
    @Getter
    private transient ExpandOptions expandOptions;


    /**
     * Builds the dialog with controls pre-populated from the current
     * {@link AppConfig}.
     *
     * @param aConnection connection providing the {@link IDataTableManager}
     *                    used to discover the supported formats
     */
    public ConvertDataDialog(final IConnection aConnection) {
        this.manager = aConnection.getManager();
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        rbDataTable = new JRadioButton("Dataset");
        rbDataTable.setToolTipText("Convert a single dataset file into another format");
        rbLibrary = new JRadioButton("Library (multiple datasets)");
        rbLibrary.setToolTipText(
                "Convert all datasets of a library (a folder or a multi-table file)");
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbDataTable);
        bg.add(rbLibrary);

        rbFolder = new JRadioButton("Folder");
        rbFolder.setToolTipText("Write one file per dataset into the target folder");
        rbSingleFile = new JRadioButton("Single file");
        rbSingleFile.setToolTipText(
                "Write all datasets into one multi-table file");
        ButtonGroup outputBg = new ButtonGroup();
        outputBg.add(rbFolder);
        outputBg.add(rbSingleFile);
        rbFolder.setSelected(true);

        outputAsRow = buildRadioRow(rbFolder, rbSingleFile);

        lblSource = new JLabel("Source:");
        sourcePicker = new LocalFilePickerField("", false);
        sourcePicker.setSchemeFilter(null);

        lblOutput = new JLabel("Target:");
        // Output picker is configured per-source-mode inside updateMode().
        outputPicker = new LocalFilePickerField("", false);

        lblFormat = new JLabel("Format:");
        cbCreateDefine = new JCheckBox("Create define.xml");
        cbCreateDefine.setToolTipText(
                "Write a define.xml describing the exported datasets (library → folder conversions only)");
        cbCreateDefine.setSelected(
                AppConfig.get().convertCreateDefine.getOrDefault(true));

        cbExpand = new JCheckBox("Expand");
        lblExpandFactor = new JLabel("Factor:");
        spnExpandFactor = new JSpinner(new SpinnerNumberModel(
                Math.clamp(AppConfig.get().convertExpandFactor.getOrDefault(2), 1, 9999),
                1,
                9999,
                1));
        lblExpandIdVar = new JLabel("ID variable:");
        tfExpandIdVar = new JTextField(
                AppConfig.get().convertExpandIdVar.getOrDefault("USUBJID"), 15);

        formatCombo = new JComboBox<>(new DefaultComboBoxModel<>());
        formatCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public @Nullable Component getListCellRendererComponent(JList<?> aList,
                                                                    @Nullable Object aValue,
                                                                    int aIndex,
                                                                    boolean aIsSelected,
                                                                    boolean aCellHasFocus) {
                super.getListCellRendererComponent(aList,
                        aValue,
                        aIndex,
                        aIsSelected,
                        aCellHasFocus);
                if (aValue instanceof FileInfo fi) {
                    setText(fi.getDescription());
                }
                return this;
            }
        });
        // This must run before the combo's action listener is attached below, so the initial
        // selection does not trigger onFormatChanged.
        populateFormatCombo();

        layoutComponents();
        rbDataTable.addActionListener(event -> updateMode());
        rbLibrary.addActionListener(event -> updateMode());
        rbFolder.addActionListener(event -> updateLibraryOutput());
        rbSingleFile.addActionListener(event -> updateLibraryOutput());
        formatCombo.addActionListener(event -> onFormatChanged());

        cbExpand.addActionListener(event -> updateExpandEnabled());
        // A path picked from the recent list carries only a format id. A path picked through
        // Browse carries a FileInfo, which is matched by uuid or by extension.
        outputPicker.addRecentPathSelectionListener(sel -> selectFormat(sel.fileInfoId(), null));
        outputPicker.addBrowseSelectionListener((path, fi) -> selectFormat(null, fi));

        // Probing starts before the mode is restored, so the background work can overlap the rest
        // of setup. updateMode must run after both restore calls, because it reads the restored
        // radio buttons and libraryOutput to configure the pickers and the format filter.
        prewarmCapabilities();
        restoreLastMode();
        restoreLastLibraryOutput();
        updateMode();
        // Expand always starts off, whatever was last saved. Only the factor and ID variable are
        // pre-filled from AppConfig.
        cbExpand.setSelected(false);
        updateExpandEnabled();
    }

    /** Builds a horizontal row of two {@link JRadioButton}s with spacing. */
    private static JPanel buildRadioRow(final JRadioButton aLeft, final JRadioButton aRight) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(aLeft);
        row.add(Box.createHorizontalStrut(12));
        row.add(aRight);
        return row;
    }

    /**
     * Inserts a full-width {@link JSeparator} at {@code aRow} with vertical
     * padding and returns the next free row.
     */
    private int addSeparator(final java.awt.GridBagConstraints aGbc, final int aRow) {
        java.awt.Insets regular = aGbc.insets;
        aGbc.insets = new java.awt.Insets(8, 4, 8, 4);
        aGbc.gridx = 0;
        aGbc.gridy = aRow;
        aGbc.gridwidth = 3;
        aGbc.weightx = 1.0;
        add(new JSeparator(), aGbc);
        aGbc.insets = regular;
        return aRow + 1;
    }

    /** Lays out all controls in a grid. */
    private void layoutComponents() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        int row = 0;

        // 1. Source folder / file to convert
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

        // 2. Target folder / file to create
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
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        add(cbCreateDefine, gbc);
        row++;

        row = addSeparator(gbc, row);

        // 3. Options (expand)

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

    private void updateExpandEnabled() {
        boolean on = cbExpand.isSelected();
        lblExpandFactor.setEnabled(on);
        spnExpandFactor.setEnabled(on);
        lblExpandIdVar.setEnabled(on);
        tfExpandIdVar.setEnabled(on);
    }

    /**
     * Fills the format combo with every export format supported by the
     * manager and restores the last used format if present.
     */
    private void populateFormatCombo() {
        List<FileInfo> fis = manager.getSupportedExportFormats();
        DefaultComboBoxModel<FileInfo> model = new DefaultComboBoxModel<>();
        for (FileInfo fi : fis) {
            model.addElement(fi);
        }
        formatCombo.setModel(model);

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

    /** Restores the last used conversion mode from {@link AppConfig}. */
    private void restoreLastMode() {
        String last = AppConfig.get().convertLastMode.getOrDefault(Mode.DATA_TABLE.name());
        try {
            if (Mode.valueOf(last) == Mode.LIBRARY) {
                rbLibrary.setSelected(true);
                return;
            }
        } catch (IllegalArgumentException ignore) {
            // fall through
        }
        rbDataTable.setSelected(true);
    }

    /** Restores the last used library-output granularity from {@link AppConfig}. */
    private void restoreLastLibraryOutput() {
        String last = AppConfig.get().convertLibraryOutput.getOrDefault(LibraryOutput.FOLDER.name());
        try {
            if (LibraryOutput.valueOf(last) == LibraryOutput.SINGLE_FILE) {
                rbSingleFile.setSelected(true);
                libraryOutput = LibraryOutput.SINGLE_FILE;
                return;
            }
        } catch (IllegalArgumentException ignore) {
            // fall through
        }
        rbFolder.setSelected(true);
        libraryOutput = LibraryOutput.FOLDER;
    }

    /** Current mode based on which mode radio button is selected. */
    private Mode currentMode() {
        return rbLibrary.isSelected() ? Mode.LIBRARY : Mode.DATA_TABLE;
    }

    /**
     * Reconfigures the source and output pickers to match the selected mode.
     */
    private void updateMode() {
        Mode m = currentMode();
        List<FileInfo> sourceFis = (m == Mode.LIBRARY)
                ? manager.getSupportedDataLibraryInfos()
                : manager.getSupportedDataTableInfos();
        sourcePicker.setFileInfos(sourceFis, null);
        sourcePicker.setBrowseFileInfos(sourceFis);
        sourcePicker.setSelectionMode(m == Mode.LIBRARY
                ? NioFileChooserPanel.SelectionMode.FILES_AND_DIRECTORIES
                : NioFileChooserPanel.SelectionMode.FILES_ONLY);

        // Both pickers filter by the file type of the source mode.
        boolean library = (m == Mode.LIBRARY);
        sourcePicker.setFileTypeFilter(library ? FileType.LIBRARY : FileType.TABLE);
        outputPicker.setFileTypeFilter(library ? FileType.LIBRARY : FileType.TABLE);

        rbFolder.setEnabled(library);
        rbSingleFile.setEnabled(library);

        // Selecting the Single file radio keeps the hidden granularity consistent, but
        // libraryOutput itself is left unchanged. That lets a later switch back to Library restore
        // the granularity the user chose before.
        if (m == Mode.DATA_TABLE) {
            // Data-table conversion is always writing one file; no folder choice.
            rbSingleFile.setSelected(true);
            cbCreateDefine.setEnabled(false);
            // The filter runs in data-table mode too, so a combo narrowed to multi-table formats
            // earlier gets back the full format list.
            applyFormatFilter();
            outputPicker.setFileInfos(manager.getSupportedExportFormats(), null);
            outputPicker.setBrowseFileInfos(manager.getSupportedExportFormats());
            outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
            outputPicker.setSaveMode(true);
        } else {
            // Library output granularity governs target picker + define.xml.
            if (libraryOutput == LibraryOutput.SINGLE_FILE) {
                rbSingleFile.setSelected(true);
            } else {
                rbFolder.setSelected(true);
            }
            // This is called directly because setSelected on a radio button does not fire its
            // action listeners.
            updateLibraryOutput();
        }
    }

    /** Reconfigures target picker, format filter and define.xml enablement based on granularity. */
    private void updateLibraryOutput() {
        libraryOutput = rbSingleFile.isSelected()
                ? LibraryOutput.SINGLE_FILE
                : LibraryOutput.FOLDER;
        cbCreateDefine.setEnabled(libraryOutput == LibraryOutput.FOLDER);
        applyFormatFilter();
        if (libraryOutput == LibraryOutput.SINGLE_FILE) {
            outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
            outputPicker.setSaveMode(true);
            configureSingleFilePickerFormat();
        } else {
            // Folder mode: only directories are valid targets.
            outputPicker.setFileInfos(java.util.List.of(), null);
            outputPicker.setBrowseFileInfos(java.util.List.of());
            outputPicker.setSelectionMode(NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
            outputPicker.setSaveMode(false);
        }
    }

    /**
     * Restricts the output picker's formats and Browse filter to the
     * currently selected combo entry. Used in single-file mode.
     */
    private void configureSingleFilePickerFormat() {
        FileInfo fmt = (FileInfo) formatCombo.getSelectedItem();
        // An empty combo, possible before probing finishes, leaves the picker with no formats
        // rather than a null entry.
        List<FileInfo> fis = (fmt != null) ? List.of(fmt) : List.of();
        outputPicker.setFileInfos(fis, null);
        outputPicker.setBrowseFileInfos(fis);
    }

    /**
     * Restricts the format combo to formats valid for the current conversion
     * mode: in library-single-file mode only multi-table capable formats are
     * shown. Keeps a previously selected format with the same extension when
     * possible.
     */
    private void applyFormatFilter() {
        List<FileInfo> all = manager.getSupportedExportFormats();
        boolean singleFileLibrary = currentMode() == Mode.LIBRARY
                && libraryOutput == LibraryOutput.SINGLE_FILE;
        List<FileInfo> show = singleFileLibrary
                ? all.stream().filter(this::isMultiTableCapable).toList()
                : all;
        // The selection is read before the model is replaced, because setModel discards it.
        FileInfo current = (FileInfo) formatCombo.getSelectedItem();
        if (current == null) {
            // An empty combo has no selection; fall back to the last used format.
            String lastId = AppConfig.get().convertLibraryFormatId.get().orElse(null);
            current = all.stream()
                    .filter(fi -> lastId != null && lastId.equals(fi.getUuid()))
                    .findFirst()
                    .orElse(null);
        }
        // Replacing the model and setting the selection fire combo action events. The flag makes
        // onFormatChanged ignore them, so the output picker is not rescoped against a half-built
        // model. It is reset in finally so that an exception cannot leave format changes ignored
        // for good.
        adjustingFormatCombo = true;
        try {
            DefaultComboBoxModel<FileInfo> model = new DefaultComboBoxModel<>();
            for (FileInfo fi : show) {
                model.addElement(fi);
            }
            formatCombo.setModel(model);
            FileInfo keep = null;
            // The previous choice is matched again by file extension, not by identity, because the
            // new model is built from a fresh list. The first entry whose extension matches wins.
            // When the previous format has no extension, nothing matches and the first entry is
            // selected.
            search: {
                if (current != null) {
                    for (FileInfo fi : show) {
                        if (current.getFileExtension() != null && current.getFileExtension().equalsIgnoreCase(fi.getFileExtension())) {
                            keep = fi;
                            break search;
                        }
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

    /** Re-scopes the picker list when the combo selection changes (single-file mode only). */
    private void onFormatChanged() {
        if (adjustingFormatCombo) return;
        if (currentMode() == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE) {
            configureSingleFilePickerFormat();
        }
    }

    /**
     * Returns whether the writer for {@code aFi} advertises multi-table
     * support; {@code false} while the format has not been probed yet.
     */
    private boolean isMultiTableCapable(final FileInfo aFi) {
        // Any format that has not been probed yet counts as not multi-table capable, so until
        // probing ends, library single-file mode offers no formats.
        return multiTableCapabilityCache.getOrDefault(aFi, Boolean.FALSE);
    }

    /** Asynchronously probes every registered writer for {@code supportsMultiTable} and re-applies the filter when the cache fills. */
    private void prewarmCapabilities() {
        new javax.swing.SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                for (FileInfo fi : manager.getSupportedExportFormats()) {
                    // Probing builds export properties for a dummy name "x.<ext>", so each writer
                    // is asked about its extension without touching a real file. computeIfAbsent
                    // probes each format at most once per dialog instance; the cache is concurrent
                    // because this runs off the event thread while isMultiTableCapable reads it on
                    // the event thread.
                    multiTableCapabilityCache.computeIfAbsent(fi,
                            f -> MultiTableExportProperties.supportsMultiTable(
                                    manager.getExportProperties("x." + f.getFileExtension(), f)));
                }
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the event thread once probing finishes. Before that,
                // isMultiTableCapable reports false for every format, so a library single-file
                // filter applied early shows an empty combo; re-applying here fills it. The filter
                // is not re-applied in other modes because it would not change anything there.
                if (currentMode() == Mode.LIBRARY && libraryOutput == LibraryOutput.SINGLE_FILE) {
                    applyFormatFilter();
                    configureSingleFilePickerFormat();
                }
            }
        }.execute();
    }

    /**
     * Returns {@code aName} with {@code aFileInfo}'s extension appended if it
     * does not already end in {@code .<ext>} (case-insensitive). No-op when
     * {@code aFileInfo} is {@code null} or has no extension.
     */
    static String appendExtensionIfNeeded(final String aName, @Nullable final FileInfo aFileInfo) {
        if (aFileInfo == null) return aName;
        String ext = aFileInfo.getFileExtension();
        if (ext == null || ext.isEmpty()) return aName;
        String suffix = "." + ext;
        // The check ignores case, so "data.XPT" with extension "xpt" is left as it is. "data"
        // becomes "data.xpt", while "data.csv" becomes "data.csv.xpt".
        if (aName.toLowerCase(java.util.Locale.ROOT).endsWith(suffix.toLowerCase(java.util.Locale.ROOT))) {
            return aName;
        }
        return aName + suffix;
    }

    /**
     * Validates the form contents and collects them into the getter fields.
     *
     * @return {@code null} if everything is valid, otherwise a human-readable
     *         error message
     */
    @Nullable
    private String validateAndCollect() {
        selectedMode = currentMode();
        if (selectedMode == Mode.LIBRARY) {
            // The granularity is re-read from the radio buttons, so the collected value always
            // matches what is on screen. In data-table mode it keeps its last library value, and
            // the later checks only use it together with selectedMode.
            libraryOutput = rbSingleFile.isSelected()
                    ? LibraryOutput.SINGLE_FILE
                    : LibraryOutput.FOLDER;
        }
        // define.xml is only reported for library-to-folder conversions, even if the checkbox is
        // still ticked from an earlier mode.
        createDefine = cbCreateDefine.isSelected()
                && selectedMode == Mode.LIBRARY
                && libraryOutput == LibraryOutput.FOLDER;

        URI u = sourcePicker.getSelectedUri();
        if (u == null) {
            String txt = sourcePicker.getSelectedUriText();
            if (txt.isBlank()) {
                return "Please enter a source path or URI.";
            }
            return "The source is not a valid path or URI.";
        }
        sourceUri = u;

        Path outPath = outputPicker.getSelectedPath();
        if (outPath == null) {
            String outTxt = outputPicker.getSelectedUriText();
            if (outTxt.isBlank()) {
                return (selectedMode == Mode.DATA_TABLE
                        || libraryOutput == LibraryOutput.SINGLE_FILE)
                                ? "Please choose a target file."
                                : "Please choose a target folder.";
            }
            return "The target path is not a valid local path.";
        }
        // Making the path absolute lets the later resolveSibling and getFileName calls work on a
        // full path, even when the user typed a relative name.
        outPath = outPath.toAbsolutePath();

        if (cbExpand.isSelected()) {
            String idVar = tfExpandIdVar.getText().trim();
            if (idVar.isEmpty()) {
                return "Please enter an ID variable name for expansion.";
            }
            int factor = ((Number) spnExpandFactor.getValue()).intValue();
            try {
                // ExpandOptions rejects invalid arguments itself. Its message is shown to the user
                // as the validation error.
                expandOptions = new ExpandOptions(factor, idVar);
            } catch (IllegalArgumentException ex) {
                return ex.getMessage();
            }
        } else {
            expandOptions = null;
        }

        FileInfo fmt = (FileInfo) formatCombo.getSelectedItem();
        if (fmt == null) {
            return "Please choose an export format.";
        }
        outputFormat = fmt;

        // The extension is added only when the target is a single file. A folder target keeps the
        // name it was given.
        if (selectedMode != Mode.LIBRARY || libraryOutput != LibraryOutput.FOLDER) {
            outputPath = outPath.resolveSibling(
                    appendExtensionIfNeeded(outPath.getFileName().toString(), fmt));
        } else {
            outputPath = outPath;
        }
        return null;
    }

    /**
     * Selects the first format combo entry matching the supplied id or
     * {@link FileInfo} (by uuid or by extension); no-op if no combo entry
     * matches.
     */
    private void selectFormat(@Nullable final String aFileInfoId,
                              @Nullable final FileInfo aFileInfo) {
        for (int i = 0; i < formatCombo.getItemCount(); i++) {
            FileInfo cand = formatCombo.getItemAt(i);
            // Entries are matched by id first, then by extension, and the first match in combo
            // order wins. With no match the selection stays as it is.
            if (cand == null) continue;
            boolean idMatch = (aFileInfoId != null && aFileInfoId.equals(cand.getUuid()))
                    || (aFileInfo != null && aFileInfo.getUuid().equals(cand.getUuid()));
            boolean extMatch = aFileInfo != null && aFileInfo.getFileExtension() != null
                    && aFileInfo.getFileExtension().equalsIgnoreCase(cand.getFileExtension());
            if (idMatch || extMatch) {
                formatCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Shows the dialog over {@code aParent}. Returns {@code true} only if the
     * user confirmed and all parameters were collected successfully.
     *
     * @param aParent the parent component
     *
     * @return {@code true} if the user pressed OK with valid input
     */
    public boolean showDialog(final Component aParent) {
        SimpleDialog dlg = new SimpleDialog(aParent, this, SimpleDialog.DialogOption.OK_CANCEL) {
            private static final long serialVersionUID = 1L;

            // Returning early keeps the dialog open, so the user can correct the input or decline
            // the overwrite.
            @Override
            protected void doOk() {
                String err = validateAndCollect();
                if (err != null) {
                    JOptionPane.showMessageDialog(this, err, "Invalid Input", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Confirm overwrite for any mode that writes one fixed
                // target file (single-dataset convert or library → multi-
                // table file). Library → folder targets a directory and
                // skips this prompt.
                boolean singleOutputFile = selectedMode == Mode.DATA_TABLE
                        || (selectedMode == Mode.LIBRARY
                                && libraryOutput == LibraryOutput.SINGLE_FILE);
                Path out = java.util.Objects.requireNonNull(outputPath, "outputPath");
                // The overwrite prompt is only shown for an existing regular file. A directory at
                // the target path does not trigger it.
                if (singleOutputFile
                        && java.nio.file.Files.exists(out)
                        && !java.nio.file.Files.isDirectory(out)) {
                    int r = JOptionPane.showConfirmDialog(this,
                            "\"" + out.getFileName() + "\" already exists.\nDo you want to replace it?",
                            "Confirm Overwrite",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (r != javax.swing.JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                super.doOk();
            }
        };
        dlg.setTitle("Convert Data");
        // Enforce a minimum width of 520 before locking as minimum size.
        dlg.pack();
        // The packed size is kept when it is already wider than 520. For example, a packed width
        // of 480 becomes 520, and 600 stays 600.
        dlg.setMinimumSize(new java.awt.Dimension(
                Math.max(520, dlg.getSize().width), dlg.getSize().height));
        dlg.lockAsMinimumSize();

        SimpleDialog.ResultOption res = dlg.askUser();
        if (res != SimpleDialog.ResultOption.OK) {
            return false;
        }

        // Persist last-used values so the next dialog open pre-fills them.
        AppConfig cfg = AppConfig.get();
        // selectedMode is always set on OK, because validateAndCollect sets it before any check
        // can fail.
        cfg.convertLastMode.set(java.util.Objects.requireNonNull(selectedMode, "selectedMode").name());
        if (outputFormat != null) {
            cfg.convertLibraryFormatId.set(outputFormat.getUuid());
        }
        if (selectedMode == Mode.LIBRARY) {
            cfg.convertLibraryOutput.set(libraryOutput.name());
            // The define.xml preference is saved only when the checkbox was enabled, so the
            // forced-off state from the other modes is never saved.
            if (libraryOutput == LibraryOutput.FOLDER) {
                cfg.convertCreateDefine.set(cbCreateDefine.isSelected());
            }
        }
        // The expand settings are saved only when Expand was used, so an earlier factor and ID
        // variable survive runs without expansion.
        if (expandOptions != null) {
            cfg.convertExpandFactor.set(expandOptions.factor());
            cfg.convertExpandIdVar.set(expandOptions.idColumnName());
        }
        cfg.save();
        return true;
    }
}
