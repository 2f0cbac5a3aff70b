/*
 * Builds a panel for choosing a database profile and typing a secret for it. The profile list, the
 * three buttons and the password field share this panel's state. Add, Edit and Remove do no work
 * here: they hand control to callbacks, and Edit and Remove pass the selected profile. The owner
 * refills the list through setProfiles, reads the choice with getSelectedProfile, and empties the
 * field with takeSecret. Edit and Remove are enabled only while a row is selected.
 */
package net.ralsania.dataviewer.ui.database;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * A list of database profiles with add, edit and remove buttons, and a field for a password or
 * token.
 */
public final class DatabaseConnectPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The note shown under the secret field. */
    static final String SECRET_NOTE = "Kept in memory for this session only; never saved.";

    /**
     * Backs the list; setProfiles replaces its whole content, so it holds only the profiles given
     * last.
     */
    private final DefaultListModel<DatabaseProfile> profiles = new DefaultListModel<>();

    private final JList<DatabaseProfile> list = new JList<>(profiles);

    /**
     * The field is 24 columns wide; its text is read out and wiped only by takeSecret.
     */
    private final JPasswordField secretField = new JPasswordField(24);

    private final JButton add = new JButton("Add…");

    private final JButton edit = new JButton("Edit…");

    private final JButton remove = new JButton("Remove");

    public DatabaseConnectPanel(final List<DatabaseProfile> aProfiles, final Runnable aOnAdd, final Consumer<DatabaseProfile> aOnEdit, final Consumer<DatabaseProfile> aOnRemove) {
        super(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new ProfileRenderer());
        final JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(520, 180));

        final JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
        buttons.add(add);
        buttons.add(edit);
        buttons.add(remove);

        final JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);

        final JPanel top = new JPanel(new BorderLayout(8, 8));
        top.add(new JLabel("Connections:"), BorderLayout.NORTH);
        top.add(scroll, BorderLayout.CENTER);
        top.add(east, BorderLayout.EAST);

        final JPanel secret = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
        secret.add(new JLabel("Password or token:"));
        secret.add(secretField);
        final JPanel south = new JPanel(new BorderLayout(4, 4));
        south.add(secret, BorderLayout.NORTH);
        final JLabel note = new JLabel(SECRET_NOTE);
        note.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        south.add(note, BorderLayout.SOUTH);

        add(top, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        // Add does not depend on the selection, so it runs its callback directly and stays
        // enabled.
        add.addActionListener(_event -> aOnAdd.run());
        // Edit and Remove go through withSelected, so their callbacks never receive null.
        edit.addActionListener(_event -> withSelected(aOnEdit));
        remove.addActionListener(_event -> withSelected(aOnRemove));
        // Any change of the list selection re-checks whether Edit and Remove may be used.
        list.addListSelectionListener(_event -> updateButtons());

        // No id is given, so the first profile is selected unless a profile's id is itself null.
        // Button states are set from that selection.
        setProfiles(aProfiles, null);
    }

    /** Shows each profile as its {@link DatabaseConnectPanel#describe} line. */
    private static final class ProfileRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(final JList<?> aList, final Object aValue, final int aIndex, final boolean aSelected, final boolean aFocus) {
            // Profiles are replaced by their describe text; any other value, null included, is
            // passed to the default renderer unchanged.
            final Object text = aValue instanceof final DatabaseProfile v ? describe(v) : aValue;
            return super.getListCellRendererComponent(aList, text, aIndex, aSelected, aFocus);
        }
    }

    /** One line of the list: name, dialect, user (if any) and URL. */
    static String describe(final DatabaseProfile aProfile) {
        // A null user leaves out the user part and its separator. For name "Sales", user "reader"
        // and a given dialect and URL, the line reads "Sales — <dialect>, reader @ <url>"; without
        // a user it reads "Sales — <dialect>, <url>".
        final String user = aProfile.user() == null ? "" : aProfile.user() + " @ ";
        return aProfile.name() + " \u2014 " + aProfile.dialect() + ", " + user + aProfile.url();
    }

    /**
     * Without a selection nothing happens, even if the button was clicked before its state was
     * updated.
     */
    private void withSelected(final Consumer<DatabaseProfile> aAction) {
        final DatabaseProfile p = list.getSelectedValue();
        if (p != null) {
            aAction.accept(p);
        }
    }

    /**
     * Add is never touched here; only Edit and Remove follow the selection.
     */
    private void updateButtons() {
        final boolean sel = list.getSelectedValue() != null;
        edit.setEnabled(sel);
        remove.setEnabled(sel);
    }

    /**
     * Fills the list from the given profiles and selects the profile whose id equals aSelectId, or
     * the first one when none matches. With ids a, b, c and aSelectId "b", index 1 is selected;
     * with "x", index 0 is selected.
     */
    public void setProfiles(final List<DatabaseProfile> aProfiles, final @Nullable String aSelectId) {
        profiles.clear();
        aProfiles.forEach(profiles::addElement);
        int sel = 0;
        // Every index is checked, so if two profiles share the id, the later one is selected.
        for (int i = 0; i < profiles.size(); i++) {
            if (Objects.equals(profiles.get(i).id(), aSelectId)) {
                sel = i;
            }
        }
        // An empty list gets no selection; updateButtons then disables Edit and Remove.
        if (!profiles.isEmpty()) {
            list.setSelectedIndex(sel);
        }
        updateButtons();
    }

    public @Nullable DatabaseProfile getSelectedProfile() {
        return list.getSelectedValue();
    }

    /** Returns what is typed in the box and clears the box. */
    public char[] takeSecret() {
        // The typed characters are returned as a char array, and the field is emptied before
        // returning.
        final char[] s = secretField.getPassword();
        secretField.setText("");
        return s;
    }

    /**
     * These package-private accessors expose the inner widgets to code in this package.
     */
    JPasswordField getSecretField() {
        return secretField;
    }

    JList<DatabaseProfile> getList() {
        return list;
    }
}
