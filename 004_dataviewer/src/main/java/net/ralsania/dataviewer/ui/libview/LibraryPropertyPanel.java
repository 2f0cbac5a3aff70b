/*
 * Form panel with two labelled text fields for a library's name and label, which the getters read
 * back as currently edited.
 */
package net.ralsania.dataviewer.ui.libview;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jspecify.annotations.Nullable;

public class LibraryPropertyPanel extends JPanel
{

    private static final long serialVersionUID = 7911876058543180000L;
    private JTextField fldLibName;
    private JTextField fldLibLabel;

    public LibraryPropertyPanel(String aName, @Nullable String aLabel)
    {
        // Grid of five columns and five rows with 2dlu gaps: labels go in column 2, fields in the
        // growing column 4, rows 2 and 4.
        FormLayout layout = new FormLayout("2dlu, pref, 2dlu, pref:grow, 2dlu", "2dlu, pref, 2dlu, pref, 2dlu");
        FormBuilder fb = FormBuilder.create();
        fb.layout(layout);
        fb.panel(this);

        fldLibName = new JTextField(aName, 10);
        // A null label leaves the field empty; 10 and 32 are column counts that set the fields'
        // preferred widths.
        fldLibLabel = new JTextField(aLabel, 32);

        // @formatter:off
       fb.add(new JLabel("Name: ")).xy(2, 2)
         .add(fldLibName).xy(4, 2)
         .add(new JLabel("Label: ")).xy(2, 4)
         .add(fldLibLabel).xy(4, 4);
       // @formatter:on

        Dimension psize = getPreferredSize();
        // The minimum size is pinned to the preferred size so the fields are not shrunk below
        // their column widths.
        setMinimumSize(psize);
    }

    public String getLibraryName()
    {
        return fldLibName.getText();
    }

    public String getLibraryLabel()
    {
        return fldLibLabel.getText();
    }

}
