/*
 * Edits a single path property as text beside a "..." button. The button opens a file chooser in
 * the given selection mode with one selection allowed, starting where the root pane controller
 * last left off for this file system. An approved pick writes the path's URI string into the
 * field. getValue returns the field text as is, so hand-typed text is passed on unconverted.
 */
package net.ralsania.dataviewer.ui.propertypanel.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.FileSystem;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.ralsania.datatable.io.Property;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.ViewerRootPaneController;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.propertypanel.PropertyEditor;

public final class PathEditor implements PropertyEditor {

    private final Property property;
    private final JPanel panel;
    private final JTextField pathField;

    public PathEditor(final Property aProperty, final String aInitialValue,
            final FileSystem aFileSystem, final NioFileChooserPanel.SelectionMode aMode) {
        this.property = aProperty;
        this.panel = new JPanel(new BorderLayout(4, 0));
        this.pathField = new JTextField(aInitialValue, 20);
        this.pathField.setToolTipText(aProperty.description());

        final JButton browseBtn = new JButton("...");
        // Any mode other than DIRECTORIES_ONLY gets the file wording.
        browseBtn.setToolTipText(
                aMode == NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY
                        ? "Browse for directory" : "Browse for file");
        browseBtn.addActionListener(_ -> {
            final NioFileChooserPanel fch = new NioFileChooserPanel(
                    aFileSystem, null,
                    Collections.emptyList(),
                    new DefaultIconProvider());
            fch.setSelectionMode(aMode);
            fch.setMultiSelectionEnabled(false);

            // The controller lookup starts from this editor's panel. Without a controller, the
            // chooser is not redirected and no directory is stored afterwards.
            final ViewerRootPaneController ctrl = ViewerRootPane.getForOrFirst(this.panel)
                    .map(ViewerRootPane::getController)
                    .orElse(null);
            if (ctrl != null) {
                final var curDir = ctrl.getCurrentDirectory(aFileSystem);
                if (curDir != null) {
                    fch.navigateTo(curDir);
                }
            }

            final Component root = SwingUtilities.getWindowAncestor(this.panel);
            final int res = fch.showOpenDialog(root);
            if (res == JFileChooser.APPROVE_OPTION) {
                final var selected = fch.getSelectedPath();
                // The remembered directory is updated only when a path was actually returned;
                // approving with no selection changes neither the field nor the controller.
                if (selected != null) {
                    this.pathField.setText(selected.toUri().toString());
                    if (ctrl != null) {
                        ctrl.setCurrentDirectory(fch.getCurrentDirectory());
                    }
                }
            }
        });

        this.panel.add(this.pathField, BorderLayout.CENTER);
        this.panel.add(browseBtn, BorderLayout.EAST);
    }

    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public String getValue() {
        return this.pathField.getText();
    }

    @Override
    public Property getProperty() {
        return this.property;
    }

}
