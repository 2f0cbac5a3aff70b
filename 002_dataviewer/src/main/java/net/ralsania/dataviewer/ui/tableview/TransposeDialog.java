package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.support.ActionSupport;
import net.ralsania.dataviewer.ui.widgets.ColumnInputField;

import org.jspecify.annotations.Nullable;

/**
 * Modeless dialog for collecting transposition parameters.
 *
 * Parameters:
 * - By columns: optional group-by columns
 * - Transpose key column: values become column headers in the output table
 * - Label column: optional row label column for the first column of output
 * - Primary value column: source of values under transposed columns
 * - Secondary value columns: additional columns included as trailing columns
 */
public final class TransposeDialog extends JDialog {

    @java.io.Serial
    private static final long serialVersionUID = 6053221540865265767L;

    private final ColumnInputField byColumnsField;
    private final ColumnInputField transposeKeyField;
    private final ColumnInputField labelField;
    private final ColumnInputField primaryValueField;
    private final ColumnInputField secondaryValueField;
    private final JButton btnOk;
    private final JButton btnCancel;
    private final JTextArea errorArea;

    private transient @Nullable Runnable onConfirm;

    /**
     * Creates the transpose parameter dialog.
     *
     * @param aParent    parent component (used to resolve the owner window)
     * @param aTableMeta metadata of the selected input table
     */
    public TransposeDialog(Component aParent, DataTableMeta aTableMeta) {
        // getWindowFor may return null, which makes the dialog ownerless; being modeless, it
        // leaves the parent window usable while it is open.
        super(getWindowFor(aParent), "Transpose Table", Dialog.ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The column list is read once here, so the fields offer only the columns the table had
        // when the dialog was built.
        List<DataTableColumnMeta> cols = aTableMeta.getAllColumns().toList();

        // Build column input fields
        byColumnsField = createColumnField(cols, false);
        // Key, label and primary value each take a single column; the getters below read only the
        // first entry of these fields.
        transposeKeyField = createColumnField(cols, true);
        labelField = createColumnField(cols, true);
        primaryValueField = createColumnField(cols, true);
        // By columns and secondary values accept several columns, and every field rejects the same
        // column entered twice.
        secondaryValueField = createColumnField(cols, false);

        // Form panel with GridBagLayout
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints lbl = new GridBagConstraints();
        lbl.anchor = GridBagConstraints.NORTHWEST;
        lbl.insets = new Insets(6, 0, 2, 8);
        lbl.gridx = 0;
        lbl.weightx = 0;
        GridBagConstraints fld = new GridBagConstraints();
        fld.anchor = GridBagConstraints.NORTHWEST;
        fld.fill = GridBagConstraints.HORIZONTAL;
        fld.insets = new Insets(4, 0, 2, 0);
        fld.gridx = 1;
        fld.weightx = 1;

        // Rows are filled top to bottom; the last call passes row without incrementing because
        // nothing follows it.
        int row = 0;
        addField(formPanel, lbl, fld, row++, "By Columns:", byColumnsField);
        addField(formPanel, lbl, fld, row++, "Transpose Key:", transposeKeyField);
        addField(formPanel, lbl, fld, row++, "Label:", labelField);
        addField(formPanel, lbl, fld, row++, "Primary Value:", primaryValueField);
        addField(formPanel, lbl, fld, row, "Secondary Values:", secondaryValueField);

        // Error area
        errorArea = new JTextArea(2, 40);
        errorArea.setEditable(false);
        errorArea.setLineWrap(true);
        errorArea.setWrapStyleWord(true);
        errorArea.setVisible(false);
        // The look and feel may not define "Actions.Red"; the null check below then falls back to
        // plain red.
        errorArea.setForeground(UIManager.getColor("Actions.Red"));
        if (errorArea.getForeground() == null)
            errorArea.setForeground(Color.RED);
        // Matching the panel background makes the read-only text area look like a label rather
        // than an input box.
        errorArea.setBackground(formPanel.getBackground());
        errorArea.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        JScrollPane errorScroll = new JScrollPane(errorArea);
        errorScroll.setBorder(BorderFactory.createEmptyBorder());
        // A fixed preferred height of 50 keeps the dialog from growing when a long message is
        // shown; the scroll pane handles any overflow.
        errorScroll.setPreferredSize(new Dimension(0, 50));

        // Buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // OK uses Ctrl+Enter, so a plain Enter inside a column field does not confirm the dialog.
        btnOk = new JButton(new SimpleAction().setName("OK").setAcceleratorKey(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK).setRunnable(this::doOk));
        btnCancel = new JButton(new SimpleAction().setName("Cancel").setAcceleratorKey(KeyEvent.VK_ESCAPE, 0).setRunnable(this::doCancel));
        btnPanel.add(btnOk);
        btnPanel.add(btnCancel);
        ActionSupport as = new ActionSupport(getRootPane());
        // Registering on the root pane makes both accelerators work whichever child currently has
        // focus.
        as.registerInWindow(btnOk.getAction(), btnCancel.getAction());

        // Assemble
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        contentPanel.add(formPanel, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(errorScroll, BorderLayout.CENTER);
        southPanel.add(btnPanel, BorderLayout.SOUTH);
        southPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        setContentPane(contentPanel);
        // pack() runs first so getHeight() holds the packed height; only the width is held to a
        // minimum of 500.
        pack();
        setMinimumSize(new Dimension(500, getHeight()));
        // With no parent there is no anchor to centre on, so placement is left to the platform.
        if (aParent != null)
            setLocationRelativeTo(aParent);
        else
            setLocationByPlatform(true);
    }

    /**
     * Resolves the owning {@link Window} for the given component.
     *
     * @param aComponent the starting component
     * @return the window ancestor, or {@code null} if none
     */
    private static @Nullable Window getWindowFor(@Nullable Component aComponent) {
        Component c = aComponent;
        while (c != null) {
            if (c instanceof Window)
                return (Window) c;
            c = c.getParent();
        }
        return null;
    }

    /**
     * Creates and configures a {@link ColumnInputField} linked to the given columns.
     *
     * @param aColumns       available columns from the input table
     * @param aSingleColumn  {@code true} if only one column can be entered
     * @return the configured input field
     */
    private ColumnInputField createColumnField(List<DataTableColumnMeta> aColumns, boolean aSingleColumn) {
        ColumnInputField field = new ColumnInputField();
        field.setAvailableColumns(aColumns);
        field.setUniqueColumns(true);
        field.setSingleColumn(aSingleColumn);
        return field;
    }

    /**
     * Adds a labeled form row with a label and input field to the panel.
     *
     * @param aPanel  the target panel
     * @param aLbl    label constraints template
     * @param aFld    field constraints template
     * @param aRow    grid row index
     * @param aLabel  label text
     * @param aField  input field component
     */
    private void addField(JPanel aPanel, GridBagConstraints aLbl, GridBagConstraints aFld, int aRow,
                          String aLabel, ColumnInputField aField) {
        aLbl.gridy = aRow;
        aPanel.add(new JLabel(aLabel), aLbl);
        aFld.gridy = aRow;
        aPanel.add(aField, aFld);
    }

    /**
     * Sets the callback invoked when the user confirms via OK.
     *
     * @param aOnConfirm the confirmation callback
     */
    public void setOnConfirm(Runnable aOnConfirm) {
        // Only one callback is kept; a second call replaces the first. Without one, OK validates
        // the input but does nothing further.
        onConfirm = aOnConfirm;
    }

    /**
     * Returns the "By columns" input as an array of column names.
     *
     * @return array of column names, never {@code null}
     */
    public String[] getByColumns() {
        return byColumnsField.getColumnNames().toArray(String[]::new);
    }

    /**
     * Sets the "By columns" field from a string array.
     *
     * @param aColumns column names to preset, or {@code null}
     */
    public void setByColumns(String @Nullable [] aColumns) {
        // A null array is treated as an empty list, which clears the field.
        List<String> cols = aColumns != null ? Arrays.asList(aColumns) : Collections.emptyList();
        byColumnsField.setColumnNames(cols);
    }

    /**
     * Returns the selected transpose key column name.
     *
     * @return the column name, or {@code null} if not selected
     */
    public @Nullable String getTransposeKeyColumn() {
        List<String> names = transposeKeyField.getColumnNames();
        // An empty selection maps to null, and doOk relies on that to detect a missing required
        // column.
        return names.isEmpty() ? null : names.getFirst();
    }

    /**
     * Sets the transpose key column.
     *
     * @param aColumn column name to preset, or {@code null}
     */
    public void setTransposeKeyColumn(@Nullable String aColumn) {
        if (aColumn != null)
            transposeKeyField.setColumnNames(List.of(aColumn));
        else
            transposeKeyField.setColumnNames(Collections.emptyList());
    }

    /**
     * Returns the selected label column name.
     *
     * @return the column name, or {@code null} if not selected
     */
    public @Nullable String getLabelColumn() {
        List<String> names = labelField.getColumnNames();
        return names.isEmpty() ? null : names.getFirst();
    }

    /**
     * Sets the label column.
     *
     * @param aColumn column name to preset, or {@code null}
     */
    public void setLabelColumn(@Nullable String aColumn) {
        if (aColumn != null)
            labelField.setColumnNames(List.of(aColumn));
        else
            labelField.setColumnNames(Collections.emptyList());
    }

    /**
     * Returns the selected primary value column name.
     *
     * @return the column name, or {@code null} if not selected
     */
    public @Nullable String getPrimaryValueColumn() {
        List<String> names = primaryValueField.getColumnNames();
        return names.isEmpty() ? null : names.getFirst();
    }

    /**
     * Sets the primary value column.
     *
     * @param aColumn column name to preset, or {@code null}
     */
    public void setPrimaryValueColumn(@Nullable String aColumn) {
        if (aColumn != null)
            primaryValueField.setColumnNames(List.of(aColumn));
        else
            primaryValueField.setColumnNames(Collections.emptyList());
    }

    /**
     * Returns the secondary value columns as a string array.
     *
     * @return array of column names, never {@code null}
     */
    public String[] getSecondaryValueColumns() {
        List<String> names = secondaryValueField.getColumnNames();
        // An empty selection gives a zero-length array, never null.
        return names.isEmpty() ? new String[0] : names.toArray(String[]::new);
    }

    /**
     * Sets the secondary value columns field.
     *
     * @param aColumns column names to preset, or {@code null}
     */
    public void setSecondaryValueColumns(String @Nullable [] aColumns) {
        List<String> cols = aColumns != null ? Arrays.asList(aColumns) : Collections.emptyList();
        secondaryValueField.setColumnNames(cols);
    }

    /**
     * Displays an error message in the inline error area, re-enabling input for correction.
     *
     * @param aMessage the error message to display
     */
    public void showError(@Nullable String aMessage) {
        // The parent is revalidated because showing the hidden area changes the layout of the
        // south panel.
        errorArea.setText(aMessage);
        errorArea.setVisible(true);
        errorArea.getParent().revalidate();
        // Input is re-enabled so the user can correct the entries after setInputEnabled(false) was
        // called while the confirmation was being processed.
        setInputEnabled(true);
    }

    /** Clears the error and hides the error area. */
    public void clearError() {
        errorArea.setText("");
        errorArea.setVisible(false);
    }

    /** Disables or enables all input controls and the OK button. */
    public void setInputEnabled(boolean aEnabled) {
        byColumnsField.setEnabled(aEnabled);
        transposeKeyField.setEnabled(aEnabled);
        labelField.setEnabled(aEnabled);
        primaryValueField.setEnabled(aEnabled);
        secondaryValueField.setEnabled(aEnabled);
        btnOk.setEnabled(aEnabled);
        // The wait cursor is shown while input is disabled so the user can see that a request is
        // in progress.
        setCursor(aEnabled ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /** Validates required fields and invokes the confirmation callback on success. */
    private void doOk() {
        // Validate required fields
        if (getTransposeKeyColumn() == null || getTransposeKeyColumn().isBlank()) {
            // Blank names count as missing as well as null; the label column is optional and is
            // not checked.
            showError("Transpose Key column is required.");
            return;
        }
        if (getPrimaryValueColumn() == null || getPrimaryValueColumn().isBlank()) {
            showError("Primary Value column is required.");
            return;
        }
        clearError();
        // The dialog stays open after confirming; closing it is left to the callback's owner.
        if (onConfirm != null)
            onConfirm.run();
    }

    /** Closes and disposes the dialog. */
    private void doCancel() {
        // Dispose releases the native window resources; the dialog cannot be shown again
        // afterwards.
        setVisible(false);
        dispose();
    }
}
