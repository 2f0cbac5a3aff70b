/*
 * Edits a property whose value is a list of file URIs kept as one comma-separated string in a text
 * field. The constructor tidies the initial text and builds the tooltip. The "..." button opens a
 * modal dialog whose list is seeded from the field, grown through a file chooser and pruned with
 * Remove. Only when the dialog is confirmed with OK is the list written back to the field, joined
 * with ", ", and the tooltip rebuilt. getValue returns whatever the field holds at that moment.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

/**
 * A {@link javax.swing.JTextField} for comma-separated file URIs with a "..." button
 * that opens a multi-file picker dialog backed by an {@link NioFileChooserPanel}.
 * The value is stored and returned as a comma-separated string of URI strings.
 */
public final class FilesEditor implements PropertyEditor {

    private final Property property;
    /**
     * File system the chooser browses in, and the key under which the root pane controller's
     * current directory is read and written.
     */
    private final FileSystem fileSystem;
    private final JPanel panel;
    private final JTextField textField;

    public FilesEditor(final Property aProperty, final String aInitialValue, final FileSystem aFileSystem) {
        this.property = aProperty;
        this.fileSystem = aFileSystem;

        this.panel = new JPanel(new BorderLayout(4, 0));
        final String normalized = normalizeDisplay(aInitialValue);
        this.textField = new JTextField(normalized, 20);
        // The tooltip is built here and again after each confirmed dialog; text typed directly
        // into the field does not rebuild it.
        refreshTooltip();

        final JButton browseBtn = new JButton("...");
        browseBtn.setToolTipText("Pick files");
        browseBtn.addActionListener(_ -> openDialog());

        this.panel.add(this.textField, BorderLayout.CENTER);
        this.panel.add(browseBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public String getValue() {
        return this.textField.getText();
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

    /**
     * Splits on carriage returns, line feeds and commas, trims each piece, and drops empty pieces
     * and repeats while keeping first-seen order. For example "a.csv,\n b.csv, a.csv" becomes
     * "a.csv, b.csv". Null or empty input gives an empty string.
     */
    private static String normalizeDisplay(final String aValue) {
        if (aValue == null || aValue.isEmpty()) {
            return "";
        }
        final java.util.LinkedHashSet<String> tokens = new java.util.LinkedHashSet<>();
        for (final String t : aValue.split("[\\r\\n,]")) {
            final String trimmed = t.trim();
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return String.join(", ", tokens);
    }

    /**
     * Updates the tooltip to show the full selected URIs as HTML with {@code <br>} line breaks.
     */
    private void refreshTooltip() {
        final String current = this.textField.getText();
        // With no entries, the tooltip is just the property description.
        if (current == null || current.isBlank()) {
            this.textField.setToolTipText(this.property.description());
            return;
        }
        final List<String> items = new ArrayList<>();
        // Items are counted after splitting on commas and dropping blanks, so "a, , b" is listed
        // as two entries.
        for (final String t : current.split(",")) {
            final String trimmed = t.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        final StringBuilder sb = new StringBuilder("<html>");
        // The description and a blank line are put first only when the description is non-empty.
        if (this.property.description() != null && !this.property.description().isEmpty()) {
            sb.append(this.property.description()).append("<br><br>");
        }
        sb.append("<b>Selected (").append(items.size()).append("):</b><br>");
        for (final String v : items) {
            sb.append(v).append("<br>");
        }
        sb.append("</html>");
        this.textField.setToolTipText(sb.toString());
    }

    // ===================================================================================
    // Dialog
    // ===================================================================================

    private void openDialog() {
        // Seed model from the current text field values
        final javax.swing.DefaultListModel<String> listModel = new javax.swing.DefaultListModel<>();
        // The list starts from the field's current text split on commas and trimmed. Entries are
        // not de-duplicated here, so a value repeated in the field appears repeatedly.
        for (final String t : this.textField.getText().split(",")) {
            final String trimmed = t.trim();
            if (!trimmed.isEmpty()) {
                listModel.addElement(trimmed);
            }
        }

        final javax.swing.JList<String> list = new javax.swing.JList<>(listModel);
        list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        final JScrollPane listSp = new JScrollPane(list);
        listSp.setPreferredSize(new Dimension(420, 220));

        final JButton addBtn = new JButton("Add...");
        final JButton removeBtn = new JButton("Remove");
        // Remove stays disabled until the selection listener sees at least one selected row.
        removeBtn.setEnabled(false);

        list.addListSelectionListener(_ -> removeBtn.setEnabled(!list.isSelectionEmpty()));

        addBtn.addActionListener(_ -> {
            final NioFileChooserPanel fch = new NioFileChooserPanel(
                    this.fileSystem, null, Collections.emptyList(), new DefaultIconProvider());
            fch.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
            fch.setMultiSelectionEnabled(true);

            // When a root pane controller can be found for the list, the chooser opens in the
            // directory that controller remembers for this file system.
            final ViewerRootPaneController ctrl = ViewerRootPane.getForOrFirst(list)
                    .map(ViewerRootPane::getController)
                    .orElse(null);
            if (ctrl != null) {
                final Path curDir = ctrl.getCurrentDirectory(this.fileSystem);
                if (curDir != null) {
                    fch.navigateTo(curDir);
                }
            }

            final Component root = SwingUtilities.getWindowAncestor(list);
            final int res = fch.showOpenDialog(root);
            if (res != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final List<Path> selected = fch.getSelectedPaths();
            if (selected == null) {
                return;
            }
            for (final Path p : selected) {
                if (p != null) {
                    final String uri = p.toUri().toString();
                    // Each picked path is stored as its URI string and skipped when that exact
                    // string is already listed, so picking the same file twice adds it once.
                    if (!listModel.contains(uri)) {
                        listModel.addElement(uri);
                    }
                }
            }
            if (ctrl != null) {
                // The chooser's final directory is handed back, so the next chooser opened through
                // the same controller starts there.
                ctrl.setCurrentDirectory(fch.getCurrentDirectory());
            }
        });

        removeBtn.addActionListener(_ -> {
            final int[] indices = list.getSelectedIndices();
            // Indices are removed from last to first. With rows 1 and 3 selected, removing row 1
            // first would shift the old row 3 to index 2, and the second removal would hit the
            // wrong row.
            for (int i = indices.length - 1; i >= 0; i--) {
                listModel.remove(indices[i]);
            }
        });

        final JPanel sideButtons = new JPanel();
        sideButtons.setLayout(new javax.swing.BoxLayout(sideButtons, javax.swing.BoxLayout.Y_AXIS));
        addBtn.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
        removeBtn.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
        sideButtons.add(addBtn);
        sideButtons.add(javax.swing.Box.createVerticalStrut(6));
        sideButtons.add(removeBtn);
        sideButtons.add(javax.swing.Box.createVerticalGlue());

        final JPanel content = new JPanel(new BorderLayout(6, 6));
        content.add(listSp, BorderLayout.CENTER);
        content.add(sideButtons, BorderLayout.EAST);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));

        final Window parent = SwingUtilities.getWindowAncestor(this.panel);
        final javax.swing.JDialog dialog = new javax.swing.JDialog(
                parent, this.property.name(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout());
        dialog.add(content, BorderLayout.CENTER);

        final JButton okBtn = new JButton("OK");
        final JButton cancelBtn = new JButton("Cancel");
        final JPanel footer = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 6));
        footer.add(okBtn);
        footer.add(cancelBtn);
        dialog.add(footer, BorderLayout.SOUTH);

        // A one-element array lets the OK listener record confirmation from inside a lambda.
        // Closing the window or pressing Cancel leaves it false, so the field is left untouched.
        final boolean[] confirmed = {false};
        okBtn.addActionListener(_ -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        cancelBtn.addActionListener(_ -> dialog.dispose());
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okBtn);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        if (confirmed[0]) {
            final StringBuilder sb = new StringBuilder();
            // An emptied list writes an empty string, clearing the value.
            for (int i = 0; i < listModel.size(); i++) {
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                sb.append(listModel.get(i));
            }
            this.textField.setText(sb.toString());
            refreshTooltip();
        }
    }

}
