/*
 * Lays out a two-row form of a name field and a label field with a JGoodies FormLayout, then reads
 * the edited text back out of those fields.
 */
package net.ralsania.dataviewer.ui.libview;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jspecify.annotations.Nullable;

/**
 * Panel for editing the name and label of a library.
 */
public final class LibraryPropertyPanel extends JPanel {

    private static final long serialVersionUID = 7911876058543180000L;

    private final JTextField fldLibName;
    private final JTextField fldLibLabel;

    public LibraryPropertyPanel(String aName, @Nullable String aLabel) {
        // Columns 2 and 4 hold labels and fields, and rows 2 and 4 hold the two entries; the odd
        // tracks are 2dlu gaps, and only the field column grows.
        FormLayout layout = new FormLayout("2dlu, pref, 2dlu, pref:grow, 2dlu", "2dlu, pref, 2dlu, pref, 2dlu");
        FormBuilder fb = FormBuilder.create();
        fb.layout(layout);
        fb.panel(this);
        fldLibName = new JTextField(aName, 10);
        fldLibLabel = new JTextField(aLabel, 32);
        fb.add(new JLabel("Name: ")).xy(2, 2).add(fldLibName).xy(4, 2).add(new JLabel("Label: ")).xy(2, 4)
                .add(fldLibLabel).xy(4, 4);
        // The preferred size is taken once both rows are added, so the panel cannot shrink below
        // the 10- and 32-column field widths.
        Dimension psize = getPreferredSize();
        setMinimumSize(psize);
    }

    public String getLibraryName() {
        return fldLibName.getText();
    }

    public String getLibraryLabel() {
        return fldLibLabel.getText();
    }
}
