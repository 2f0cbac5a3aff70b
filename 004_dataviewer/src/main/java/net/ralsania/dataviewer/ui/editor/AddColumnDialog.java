package net.ralsania.dataviewer.ui.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Modal dialog that collects the parameters of a new column to add to the
 * editable DataTable view.
 *
 * <p>Fields:
 * <ul>
 *   <li>Name (required, non-empty, no collision with existing column names)</li>
 *   <li>Label (optional)</li>
 *   <li>Type ({@link DataValueType#STRING STRING}, {@link DataValueType#LONG LONG},
 *       {@link DataValueType#DOUBLE DOUBLE}, {@link DataValueType#BOOLEAN BOOLEAN}; no TIME or GEO)</li>
 *   <li>Length (positive integer; pre-filled based on the chosen Type unless the user
 *       has manually edited this field)</li>
 *   <li>Format (free-form display format string; optional)</li>
 *   <li>Default value (must parse as the chosen Type; empty allowed &rarr;
 *       {@link DataValueSupport#defaultForType(DataValueType)})</li>
 * </ul>
 *
 * <p>The OK button is not enabled-gated; instead, constraint violations surface via a
 * red error label below the fields and, on submit, a modal "invalid" dialog is shown
 * and the user is returned to the Add column dialog.
 */
public final class AddColumnDialog {

    /** Column types allowed by the add-column dialog. */
    private static final DataValueType[] ALLOWED_TYPES = {
            DataValueType.STRING,
            DataValueType.LONG,
            DataValueType.DOUBLE,
            DataValueType.BOOLEAN,
    };

    private AddColumnDialog() {
        // Utility class
    }

    /**
     * Value object returned when the user clicks OK.
     */
    public record Result(
            String name,
            @Nullable String label,
            DataValueType type,
            int length,
            @Nullable String displayFormat,
            IDataValue defaultValue) {}

    /**
     * Shows the Add column dialog modally. Loops until the user provides a valid
     * parameter set or cancels. Returns {@code null} on cancel.
     *
     * @param aParent       parent component for the modal dialog.
     * @param aMeta         the current (edited-view) {@link DataTableMeta}; used for
     *                      the name-collision check.
     * @return the user-chosen parameters, or {@code null} if cancelled
     */
    public static @Nullable Result show(Component aParent, DataTableMeta aMeta) {
        JTextField nameField = new JTextField("", 20);
        JTextField labelField = new JTextField("", 30);

        JComboBox<DataValueType> typeCombo = new JComboBox<>(ALLOWED_TYPES);
        // The initial length must come from the combo's first selected type, because the type
        // listener only fires on later changes.
        SpinnerNumberModel lengthModel =
                new SpinnerNumberModel(defaultLengthFor((DataValueType) typeCombo.getSelectedItem()), 1, Integer.MAX_VALUE, 1);
        JSpinner lengthSpinner = new JSpinner(lengthModel);

        JTextField formatField = new JTextField("", 20);

        JTextField defaultField = new JTextField("", 20);

        // Track whether the user has not manually edited the length spinner; if not, it
        // stays "auto-tracking" the Type combo when the type changes.
        final boolean[] spinnerUserEdited = {false};
        // Set while the type listener writes the spinner, so that programmatic change is not
        // mistaken for a user edit.
        final boolean[] suppressUserEditFlag = {false};

        // Any spinner change made outside the type listener marks the length as user-owned; after
        // that, switching the type no longer overwrites it.
        lengthModel.addChangeListener(e -> {
            if (!suppressUserEditFlag[0]) {
                spinnerUserEdited[0] = true;
            }
        });

        JLabel errorLabel = new JLabel(" ");
        errorLabel.setForeground(Color.RED.darker());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        addRow(panel, c, y++, "Name:", nameField);
        addRow(panel, c, y++, "Label:", labelField);
        addRow(panel, c, y++, "Type:", typeCombo);
        addRow(panel, c, y++, "Length:", lengthSpinner);
        addRow(panel, c, y++, "Format:", formatField);
        addRow(panel, c, y++, "Default value:", defaultField);
        c.gridx = 0;
        c.gridy = y;
        c.gridwidth = 2;
        c.weightx = 1.0;
        panel.add(errorLabel, c);

        // Helper to parse the current Default value per the current type and display an error.
        Runnable revalidate = () ->
                updateError(errorLabel, (DataValueType) typeCombo.getSelectedItem(), defaultField.getText());

        // Live feedback only; the authoritative check is repeated after OK, because the error
        // label does not block submission.
        defaultField.getDocument().addDocumentListener(new SimpleDocListener(revalidate));

        typeCombo.addActionListener(e -> {
            DataValueType selected = (DataValueType) typeCombo.getSelectedItem();
            if (!spinnerUserEdited[0]) {
                int prefill = defaultLengthFor(selected);
                // Clearing the flag in finally keeps a failed setValue from leaving every later
                // user edit ignored.
                suppressUserEditFlag[0] = true;
                try {
                    lengthSpinner.setValue(prefill);
                } finally {
                    suppressUserEditFlag[0] = false;
                }
            }
            // The same default text can be valid for one type and invalid for another, so the
            // error label is refreshed on every type change.
            revalidate.run();
        });

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.add(panel, BorderLayout.CENTER);

        // The same panel is shown again after each rejected submit, so the user's entries survive
        // a validation failure.
        while (true) {
            int res = JOptionPane.showConfirmDialog(aParent, wrap, "Add Column",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (res != JOptionPane.OK_OPTION) {
                return null;
            }
            // Surrounding spaces are trimmed before both the empty check and the collision check,
            // so " a " collides with "a".
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(aParent, "Name must not be empty.",
                        "Invalid name", JOptionPane.WARNING_MESSAGE);
                continue;
            }
            // The collision check uses the meta passed in, so only names visible in that meta
            // count.
            if (aMeta.getColumnIndex(name) >= 0) {
                JOptionPane.showMessageDialog(aParent,
                        "A column with the name '" + name + "' already exists.",
                        "Name collision", JOptionPane.WARNING_MESSAGE);
                continue;
            }
            DataValueType type = (DataValueType) typeCombo.getSelectedItem();
            int length = (Integer) lengthSpinner.getValue();
            String label = labelField.getText().trim();
            if (label.isEmpty()) {
                label = null;
            }
            String displayFormat = formatField.getText().trim();
            if (displayFormat.isEmpty()) {
                displayFormat = null;
            }
            // The default text is not trimmed, so whitespace-only input is handed to the parser
            // rather than treated as empty.
            String defText = defaultField.getText();
            IDataValue defaultValue;
            // An empty field is the only way to get the type's default value; any other text must
            // parse.
            if (defText.isEmpty()) {
                defaultValue = DataValueSupport.defaultForType(type);
            } else {
                IDataValue parsed = parseDefault(type, defText);
                if (parsed == null) {
                    JOptionPane.showMessageDialog(aParent, "Default value does not match column type.",
                            "Invalid default value", JOptionPane.WARNING_MESSAGE);
                    continue;
                }
                defaultValue = parsed;
            }
            return new Result(name, label, type, length, displayFormat, defaultValue);
        }
    }

    /** Returns the parsed IDataValue or null if it cannot be parsed as the given type. */
    private static @Nullable IDataValue parseDefault(DataValueType aType, @Nullable String aText) {
        try {
            IDataValue parsed = DataValueSupport.getAsDataValue(aText, aType);
            // A missing value counts as a parse failure here, so a default that parses as missing
            // is never accepted.
            if (parsed == null || parsed instanceof DataValueMissing) {
                return null;
            }
            return parsed;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void updateError(JLabel aLabel, DataValueType aType, String aText) {
        // An empty default is valid for every type, so it never shows an error.
        if (aText.isEmpty()) {
            // A single space rather than an empty string keeps the label's row height, so the
            // layout does not jump.
            aLabel.setText(" ");
            return;
        }
        if (parseDefault(aType, aText) == null) {
            aLabel.setText("Default value does not match column type");
        } else {
            aLabel.setText(" ");
        }
    }

    /**
     * Returns a pre-populated length suggestion for the given type.
     */
    private static int defaultLengthFor(DataValueType aType) {
        // Suggested lengths, for example STRING gives 40 and BOOLEAN gives 1; the spinner model
        // requires at least 1.
        return switch (aType) {
            case STRING -> 40;
            case LONG -> 8;
            case DOUBLE -> 8;
            case BOOLEAN -> 1;
            default -> 8; // Not reachable with the restricted combo
        };
    }

    /**
     * Mutates the shared constraints; each call resets gridwidth and weightx, so rows do not
     * inherit the error label's span.
     */
    private static void addRow(JPanel aPanel, GridBagConstraints aC, int aY, String aLabel, Component aField) {
        aC.gridx = 0;
        aC.gridy = aY;
        aC.gridwidth = 1;
        aC.weightx = 0.0;
        aPanel.add(new JLabel(aLabel), aC);
        aC.gridx = 1;
        aC.weightx = 1.0;
        aPanel.add(aField, aC);
    }

    /** Minimal DocumentListener that forwards all edits to a single runnable. */
    private static final class SimpleDocListener implements DocumentListener {
        private final Runnable target;

        SimpleDocListener(Runnable aTarget) {
            target = aTarget;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            target.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            target.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            target.run();
        }
    }
}
