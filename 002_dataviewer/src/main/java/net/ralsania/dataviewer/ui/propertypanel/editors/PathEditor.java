/*
 * Edits one path property. A text field holds the value, and a browse button replaces it with a
 * single pick from a file chooser over the given file system, limited by the given selection mode.
 * Before the chooser opens, the start directory is taken from the viewer controller when one is
 * found. After a pick, the chooser's directory is written back to the controller. The pick becomes
 * text through toFieldValue.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.FileSystem;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

/// [net.ralsania.dataviewer.ui.propertypanel.PropertyEditor] for path properties:
/// a text field with a `...` button that opens a [NioFileChooserPanel], starting
/// in the viewer's current directory when one is known. The browse button's
/// tooltip reflects whether a file or a directory is expected.
public final class PathEditor implements PropertyEditor {

    private final Property property;
    private final JPanel panel;
    private final JTextField pathField;

    public PathEditor(Property aProperty, String aInitialValue, FileSystem aFileSystem, NioFileChooserPanel.SelectionMode aMode) {
        property = aProperty;
        panel = new JPanel(new BorderLayout(4, 0));
        // The initial value is used exactly as given, with no normalization.
        pathField = new JTextField(aInitialValue, 20);
        pathField.setToolTipText(aProperty.description());

        JButton browseBtn = new JButton("...");
        // Only DIRECTORIES_ONLY gets the directory wording; every other mode reads "Browse for
        // file".
        browseBtn.setToolTipText(aMode == NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY ? "Browse for directory" : "Browse for file");
        browseBtn.addActionListener(e -> {
            // A new chooser is built on each click with multi-selection off, so only
            // getSelectedPath is read.
            NioFileChooserPanel fch = new NioFileChooserPanel(aFileSystem, null, Collections.emptyList(), new DefaultIconProvider());
            fch.setSelectionMode(aMode);
            fch.setMultiSelectionEnabled(false);
            ViewerRootPaneController ctrl = ViewerRootPane.getForOrFirst(panel)
                    .map(viewer -> viewer.getController())
                    .orElse(null);
            if (ctrl != null) {
                java.nio.file.Path curDir = ctrl.getCurrentDirectory(aFileSystem);
                if (curDir != null) {
                    fch.navigateTo(curDir);
                }
            }
            Component root = SwingUtilities.getWindowAncestor(panel);
            int res = fch.showOpenDialog(root);
            // The field changes only for a result of 0 with a non-null selection, and then its
            // whole text is replaced.
            if (res == 0) {
                java.nio.file.Path selected = fch.getSelectedPath();
                if (selected != null) {
                    pathField.setText(toFieldValue(selected));
                    if (ctrl != null) {
                        // Written back only after a successful pick, so the next chooser opened
                        // through the controller starts in this directory.
                        ctrl.setCurrentDirectory(fch.getCurrentDirectory());
                    }
                }
            }
        });
        panel.add(pathField, BorderLayout.CENTER);
        panel.add(browseBtn, BorderLayout.EAST);
    }

    /// Textual form of a selection for the path field: a local path as its plain
    /// path string, a path on any other file system as its [java.net.URI] string.
    static String toFieldValue(java.nio.file.Path aSelected) {
        java.net.URI uri = aSelected.toUri();
        if (!"file".equalsIgnoreCase(aSelected.getFileSystem().provider().getScheme())) {
            return uri.toString();
        }
        try {
            // Converting the file URI back yields the default file system's path string, for
            // example a URI with %20 gives a name with a space; if it throws, the URI string is
            // kept.
            return java.nio.file.Path.of(uri).toString();
        } catch (RuntimeException e) {
            return uri.toString();
        }
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        // Returns whatever the field holds, whether typed or picked.
        return pathField.getText();
    }

    @Override
    public Property getProperty() {
        return property;
    }

}
