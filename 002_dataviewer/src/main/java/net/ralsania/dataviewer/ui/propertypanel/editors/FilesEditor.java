/*
 * Lets the user edit a list of files for one property, with the text field as the only store of
 * that list. The constructor flattens the initial value into the field. The dialog splits the
 * field on commas into a list model, adds paths picked through a file chooser, and removes the
 * selected rows. Only on OK does it join the model back into the field and rebuild the tooltip.
 * Picked paths become text through toFieldValue. The chooser starts in the viewer controller's
 * current directory when one is found and writes its final directory back afterwards.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

/// [net.ralsania.dataviewer.ui.propertypanel.PropertyEditor] for properties holding
/// several files: a text field holding the selected files as a comma-separated
/// list behind a `...` button that opens a dialog to add and remove them.
///
/// Multi-line initial values are flattened to the comma-separated form in the field.
public final class FilesEditor implements PropertyEditor {

    private final Property property;
    /**
     * File system the add chooser browses; every picked path comes from it and is turned into text
     * by toFieldValue.
     */
    private final FileSystem fileSystem;
    private final JPanel panel;
    private final JTextField textField;

    public FilesEditor(Property aProperty, String aInitialValue, FileSystem aFileSystem) {
        property = aProperty;
        fileSystem = aFileSystem;
        panel = new JPanel(new BorderLayout(4, 0));
        // The initial text is normalized first, so for example "a.txt\nb.txt, a.txt" shows as
        // "a.txt, b.txt".
        textField = new JTextField(normalizeDisplay(aInitialValue), 20);
        // Must run after the text field exists, because the tooltip is built from the field's
        // text.
        refreshTooltip();
        JButton browseBtn = new JButton("...");
        browseBtn.setToolTipText("Pick files");
        browseBtn.addActionListener(e -> openDialog());
        panel.add(textField, BorderLayout.CENTER);
        panel.add(browseBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        // Returns the field text as it stands, including anything typed by hand; it is not
        // normalized again here.
        return textField.getText();
    }

    @Override
    public Property getProperty() {
        return property;
    }

    /// Local paths as plain path strings, paths on other file systems as their
    /// URI string.
    static String toFieldValue(Path aSelected) {
        URI uri = aSelected.toUri();
        if (!"file".equalsIgnoreCase(aSelected.getFileSystem().provider().getScheme())) {
            return uri.toString();
        }
        try {
            // Path.of turns the file URI back into a path of the default file system, so escapes
            // that toUri added, such as %20 for a space, read as plain characters again; if the
            // conversion throws, the URI string is kept.
            return java.nio.file.Path.of(uri).toString();
        } catch (RuntimeException e) {
            return uri.toString();
        }
    }

    /**
     * Splits on carriage returns, line feeds and commas, then trims each piece and drops empty
     * ones. The LinkedHashSet keeps first-seen order while dropping repeats. Null or empty input
     * gives an empty field.
     */
    private static String normalizeDisplay(String aValue) {
        if (aValue == null || aValue.isEmpty()) {
            return "";
        }
        var tokens = new LinkedHashSet<String>();
        for (String token : aValue.split("[\\r\\n,]")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                tokens.add(trimmed);
            }
        }
        return String.join(", ", tokens);
    }

    /// Hovering the field shows the description followed by the selected files.
    private void refreshTooltip() {
        String current = textField.getText();
        // With nothing selected, the tooltip is only the description, which may itself be null.
        if (current == null || current.isBlank()) {
            textField.setToolTipText(property.description());
            return;
        }
        var items = new java.util.ArrayList<String>();
        // For example, "a, b" yields "Selected (2):" followed by a and b, each on its own line.
        for (String token : current.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        var sb = new StringBuilder("<html>");
        // The description paragraph and its blank line are added only when the description is
        // non-empty.
        if (property.description() != null && !property.description().isEmpty()) {
            sb.append(property.description()).append("<br><br>");
        }
        sb.append("<b>Selected (").append(items.size()).append("):</b><br>");
        for (String v : items) {
            sb.append(v).append("<br>");
        }
        sb.append("</html>");
        textField.setToolTipText(sb.toString());
    }

    private void openDialog() {
        var listModel = new DefaultListModel<String>();
        // The model starts from the current field text, split on commas only, so hand-typed
        // entries appear as written; repeats already in the text are not merged, and only added
        // entries are checked.
        for (String token : textField.getText().split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                listModel.addElement(trimmed);
            }
        }
        JList<String> list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane listSp = new JScrollPane(list);
        listSp.setPreferredSize(new Dimension(420, 220));

        JButton addBtn = new JButton("Add...");
        JButton removeBtn = new JButton("Remove");
        removeBtn.setEnabled(false);
        // Remove stays disabled until at least one row is selected.
        list.addListSelectionListener(e -> removeBtn.setEnabled(!list.isSelectionEmpty()));

        addBtn.addActionListener(e -> {
            // A new chooser is built on each click, limited to files and allowing several at once.
            NioFileChooserPanel fch = new NioFileChooserPanel(fileSystem, null, Collections.emptyList(), new DefaultIconProvider());
            fch.setSelectionMode(NioFileChooserPanel.SelectionMode.FILES_ONLY);
            fch.setMultiSelectionEnabled(true);
            // The start directory comes from the viewer controller only when the lookup finds one
            // and it reports a directory for this file system.
            ViewerRootPaneController ctrl = ViewerRootPane.getForOrFirst(list)
                    .map(viewer -> viewer.getController())
                    .orElse(null);
            if (ctrl != null) {
                java.nio.file.Path curDir = ctrl.getCurrentDirectory(fileSystem);
                if (curDir != null) {
                    fch.navigateTo(curDir);
                }
            }
            // The owner is the window holding the list, which is the editing dialog, so the
            // chooser opens above it.
            Component root = SwingUtilities.getWindowAncestor(list);
            int res = fch.showOpenDialog(root);
            // Only a result of 0 applies the selection; any other result leaves the list
            // unchanged.
            if (res == 0) {
                List<java.nio.file.Path> selected = fch.getSelectedPaths();
                if (selected != null) {
                    for (java.nio.file.Path p : selected) {
                        if (p == null) {
                            continue;
                        }
                        String entry = toFieldValue(p);
                        // Entries are compared by their text form, so picking an already listed
                        // file again adds nothing.
                        if (!listModel.contains(entry)) {
                            listModel.addElement(entry);
                        }
                    }
                    if (ctrl != null) {
                        // Writes the chooser's final directory back so the next chooser opened
                        // through the controller starts there; this happens only when a selection
                        // list came back.
                        ctrl.setCurrentDirectory(fch.getCurrentDirectory());
                    }
                }
            }
        });

        removeBtn.addActionListener(e -> {
            int[] indices = list.getSelectedIndices();
            // Removes from the highest index down. With rows 1 and 3 selected, deleting 1 first
            // would shift the old row 3 to index 2, and the wrong entry would be removed.
            for (int i = indices.length - 1; i >= 0; i--) {
                listModel.remove(indices[i]);
            }
        });

        JPanel sideButtons = new JPanel();
        sideButtons.setLayout(new BoxLayout(sideButtons, BoxLayout.Y_AXIS));
        addBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        removeBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        sideButtons.add(addBtn);
        sideButtons.add(Box.createVerticalStrut(6));
        sideButtons.add(removeBtn);
        sideButtons.add(Box.createVerticalGlue());

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.add(listSp, BorderLayout.CENTER);
        content.add(sideButtons, BorderLayout.EAST);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));

        Window parent = SwingUtilities.getWindowAncestor(panel);
        // The dialog is application-modal, so setVisible(true) below blocks until it is disposed;
        // the result check after it relies on that.
        JDialog dialog = new JDialog(parent, property.name(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout());
        dialog.add(content, BorderLayout.CENTER);

        JButton okBtn = new JButton("OK");
        JButton cancelBtn = new JButton("Cancel");
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        footer.add(okBtn);
        footer.add(cancelBtn);
        dialog.add(footer, BorderLayout.SOUTH);

        // A one-element array is used because a lambda cannot assign a local variable. It stays
        // false on Cancel or when the window is closed, and both discard every change.
        boolean[] confirmed = {false};
        okBtn.addActionListener(e -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        cancelBtn.addActionListener(e -> dialog.dispose());
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okBtn);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        if (confirmed[0]) {
            var sb = new StringBuilder();
            // Joins the entries with ", " in list order; an emptied list clears the field.
            for (int i = 0; i < listModel.size(); i++) {
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                sb.append(listModel.get(i));
            }
            textField.setText(sb.toString());
            // Rebuilds the tooltip so it matches the new text.
            refreshTooltip();
        }
    }

}
