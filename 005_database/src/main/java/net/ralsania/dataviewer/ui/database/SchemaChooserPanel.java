/*
 * Builds a Swing panel that shows a connection's schemas in a multi-select list and narrows that
 * list by a case-insensitive substring typed into a filter field. The constructor keeps an
 * immutable copy of every schema and lays out the label, filter field and scrolling list. It also
 * hooks the field's document so each edit reruns applyFilter, which rebuilds the list model from
 * that copy. The list displays only schema names through a custom renderer, while its model keeps
 * the schema objects, so getSelected returns those objects. The package-level setFilter,
 * shownSchemas and select drive the same path from code.
 */
package net.ralsania.dataviewer.ui.database;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.Serial;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.manager.database.DatabaseSchemaInfo;

/**
 * Lets the user pick which schemas of a connection to open as libraries. The
 * list is multi-selectable and can be narrowed by a case-insensitive name
 * filter.
 */
public final class SchemaChooserPanel extends JPanel {

    @Serial
    private static final long serialVersionUID = 1L;

    private final transient List<DatabaseSchemaInfo> all;
    private final DefaultListModel<DatabaseSchemaInfo> shown = new DefaultListModel<>();
    private final JList<DatabaseSchemaInfo> list = new JList<>(shown);
    private final JTextField filter = new JTextField(24);

    public SchemaChooserPanel(String aConnection, List<DatabaseSchemaInfo> aSchemas) {
        super(new BorderLayout(6, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // List.copyOf throws on a null list or a null schema, and later changes to the caller's
        // list do not reach the filter.
        all = List.copyOf(aSchemas);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new SchemaRenderer());
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(420, 260));
        JPanel north = new JPanel(new BorderLayout(6, 6));
        north.add(new JLabel("Schemas of " + aConnection + " to open as libraries:"), BorderLayout.NORTH);
        JPanel f = new JPanel(new BorderLayout(6, 0));
        f.add(new JLabel("Filter:"), BorderLayout.WEST);
        f.add(filter, BorderLayout.CENTER);
        north.add(f, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        filter.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent aE) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent aE) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent aE) {
                applyFilter();
            }
        });
        // Fills the list once before any typing; without this call the panel would open empty.
        applyFilter();
    }

    // Render the display name only — the model stays what was picked.
    private static final class SchemaRenderer extends DefaultListCellRenderer {

        @Serial
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
            // Values that are not schemas fall through unchanged, so the default label text is
            // used for them.
            Object text = aValue instanceof DatabaseSchemaInfo v ? v.name() : aValue;

            return super.getListCellRendererComponent(aList, text, aIndex, aSelected, aFocus);
        }
    }

    private void applyFilter() {
        // The text is stripped and lower-cased in the root locale, so " PUB " matches a schema
        // named public; an empty filter keeps every schema.
        String f = filter.getText().strip().toLowerCase(Locale.ROOT);
        // Clearing removes every row, so any selection is lost whenever the filter text changes.
        shown.clear();
        for (DatabaseSchemaInfo s : all) {
            if (!f.isEmpty() && !s.name().toLowerCase(Locale.ROOT).contains(f)) {
                continue;
            }
            shown.addElement(s);
        }
    }

    void setFilter(String aText) {
        // Setting the text fires the document listener, which reruns applyFilter before this call
        // returns.
        filter.setText(aText);
    }

    List<DatabaseSchemaInfo> shownSchemas() {
        return Collections.list(shown.elements());
    }

    /**
     * Only rows currently shown can be selected; names that are filtered out or absent are
     * ignored, and matching is exact and case-sensitive.
     */
    void select(String... aNames) {
        list.clearSelection();
        for (int i = 0; i < shown.size(); i++) {
            for (String n : aNames) {
                if (shown.get(i).name().equals(n)) {
                    list.addSelectionInterval(i, i);
                }
            }
        }
    }

    public List<DatabaseSchemaInfo> getSelected() {
        return list.getSelectedValuesList();
    }
}
