package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.DefaultRowSorter;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableCellRenderer;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IListFilter;
import net.ralsania.dataviewer.ui.adapters.DocumentAdapterEx;
import net.ralsania.dataviewer.ui.adapters.KeyAdapterEx;
import net.ralsania.dataviewer.ui.tables.AbstractBeanTableModel;

import org.jspecify.annotations.Nullable;

/**
 * A Filtered Table.
 *
 * @param <T> Item type.
 */
public class FilteredTablePanel<T> extends JPanel {

    @SuppressWarnings("serial")
    private static final long serialVersionUID = -1771328411904561617L;

    /**
     * The filtered table.
     */
    private JTable itemTable;

    /**
     * The filter text field.
     */
    private JTextField fldFilter;

    private boolean caseSensitive = false;

    /**
     * Maps an element to the strings the default filter matches against.
     */
    @Getter
    @Setter
    private transient Function<T, Stream<String>> valueStringMapper =
            e -> DefaultListFilter.stream(e == null ? "" : e.toString());
    /**
     * An optional filter supplier - to create a list filter on the fly. When set supersedes any other settings
     * for the internal filter provided by the panel.
     */
    @Getter
    @Setter
    private transient @Nullable Function<FilteredTablePanel<T>, IListFilter<T>> filterSupplier;

    /**
     * Create the panel with a simple bean table model which puts each element as is into a single cell.
     */
    public FilteredTablePanel() {
        // The default model shows each element as is in a single column named "Value".
        this(new SimpleBeanTableModel<>());
    }

    /**
     * Create the panel.
     */
    public FilteredTablePanel(final AbstractBeanTableModel<T> aModel) {
        // The 5 pixel gaps separate the filter field in NORTH from the scrolled table in CENTER.
        this.setLayout(new BorderLayout(5, 5));
        this.itemTable = this.createTableComponent(aModel);
        this.fldFilter = this.createFilterField();

        this.add(this.fldFilter, BorderLayout.NORTH);

        // Key events typed into the filter field are routed through handleTextFieldKeyEvent. Arrow
        // keys and ctrl+space therefore move the table selection while the focus stays in the
        // field.
        final KeyAdapterEx kae = new KeyAdapterEx();
        kae.setAllEvents(this::handleTextFieldKeyEvent);
        this.fldFilter.addKeyListener(kae);

        final JScrollPane scp = new JScrollPane(this.itemTable);
        scp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.add(scp, BorderLayout.CENTER);
    }

    /**
     * Forward up/down and ctrl+space from the text field to the table.
     *
     * @param aE The event to handle.
     */
    private void handleTextFieldKeyEvent(final KeyEvent aE) {
        final int kc = aE.getKeyCode();
        // Only up, down and ctrl+space are forwarded. All other keys, including a plain space,
        // stay in the text field for typing.
        final boolean dispatchToList = CDT.isIn(kc, KeyEvent.VK_DOWN, KeyEvent.VK_UP)
                || kc == KeyEvent.VK_SPACE && aE.isControlDown();
        if(dispatchToList) {
            // A copy of the event is built with the table as its source so the table's own key
            // bindings handle it. Consuming the original keeps the text field from also acting on
            // the key.
            final KeyEvent newEvent = new KeyEvent(
                    this.itemTable, aE.getID(), aE.getWhen(), aE.getModifiersEx(),
                    aE.getKeyCode(), aE.getKeyChar(), aE.getKeyLocation());
            this.itemTable.dispatchEvent(newEvent);
            aE.consume();
        }
    }

    /**
     * Return the List item filter which should be used. The default implementation uses {@link DefaultListFilter}
     * as the filter.
     *
     * @return The {@link IListFilter}, never <code>null</code>.
     */
    protected IListFilter<T> createListFilter() {
        // A filter from filterSupplier wins over the panel's own text and case settings. If the
        // supplier returns null, the default filter built from the current field text is used
        // instead.
        IListFilter<T> res = null;
        final var fs = this.filterSupplier;
        if(fs != null) {
            res = fs.apply(this);
            if(res != null) {
                return res;
            }
        }
        return new DefaultListFilter<>(this.fldFilter.getText(), this.caseSensitive, this.valueStringMapper);
    }

    /**
     * The filters text changed.
     *
     * @param aEvent The document event.
     */
    protected void filterTextChanged(final DocumentEvent aEvent) {
        // The cast depends on the auto-created row sorter set up in createTableComponent. A
        // subclass that installs some other RowSorter breaks filtering here.
        final IListFilter<T> f = this.createListFilter();
        ((DefaultRowSorter<?, ?>)this.itemTable.getRowSorter()).setRowFilter(new RowListFilterImpl(f));
    }

    /**
     * Create the filter filed.
     *
     * @return The item filter JTextField, not null.
     */
    protected JTextField createFilterField() {
        final JTextField res = new JTextField(30);
        final DocumentAdapterEx da = new DocumentAdapterEx();
        da.setAllEvents(this::filterTextChanged);
        res.getDocument().addDocumentListener(da);
        return res;
    }

    /**
     * Create the item table. Default implementation creates a {@link JTable} using the given model
     * and an automatically created row sorter.
     *
     * @return The table to use
     */
    protected JTable createTableComponent(final AbstractBeanTableModel<T> aModel) {
        final JTable res = new JTable(aModel);
        // Filtering relies on this auto-created sorter. View rows then differ from model rows, and
        // the selection methods convert between them.
        res.setAutoCreateRowSorter(true);
        return res;
    }

    public JTable getTable() {
        return this.itemTable;
    }

    @SuppressWarnings("unchecked")
    protected AbstractBeanTableModel<T> getTableModel() {
        return (AbstractBeanTableModel<T>)this.itemTable.getModel();
    }

    /**
     * Registers <code>aRenderer</code> as the default cell renderer for columns of type <code>aClass</code>.
     *
     * @param aClass    The class this renderer is serving.
     * @param aRenderer The renderer.
     */
    public void setRenderer(final Class<?> aClass, final TableCellRenderer aRenderer) {
        this.itemTable.setDefaultRenderer(aClass, aRenderer);
    }

    public TableCellRenderer getDefaultRenderer(final Class<?> aClass) {
        return this.itemTable.getDefaultRenderer(aClass);
    }

    public void clearList() {
        this.getTableModel().clear();
    }

    /**
     * Set the list elements and remove any old elements.
     *
     * @param aElements The new list of data elements, not null.
     */
    public void setElements(final Collection<? extends T> aElements) {
        Objects.requireNonNull(aElements);
        this.clearList();
        this.addElements(aElements);
    }

    /**
     * Set the list elements and remove any old elements.
     *
     * @param aElements The new list of data elements, not null.
     */
    public void setElements(final Stream<? extends T> aElements) {
        Objects.requireNonNull(aElements);
        this.clearList();
        this.addElements(aElements);
    }

    /**
     * Add elements to the list.
     *
     * @param aElements The elements to add, not null.
     */
    public void addElements(final Collection<? extends T> aElements) {
        Objects.requireNonNull(aElements);
        this.getTableModel().addAll(aElements);
    }

    /**
     * Add elements to the list.
     *
     * @param aElements The elements to add, not null.
     */
    public void addElements(final Stream<? extends T> aElements) {
        Objects.requireNonNull(aElements);
        // The stream is collected in full first, so all elements reach the model through a single
        // addAll call.
        this.addElements(aElements.toList());
    }

    /**
     * Add a single element to the list.
     *
     * @param aElement The element to add, not null.
     */
    public <E extends T> void addElement(final E aElement) {
        Objects.requireNonNull(aElement);
        this.getTableModel().addElement(aElement);
    }

    /**
     * @return The number of elements in the List.
     */
    public int getElementCount() {
        final DefaultListModel<?> m = (DefaultListModel<?>)this.itemTable.getModel();
        return m.getSize();
    }

    /**
     * @param aIndex index of the element to return, not negativ.
     *
     * @return Element at position aIndex.
     *
     * @throws ArrayIndexOutOfBoundsException If index is invalid.
     */
    public T getElement(final int aIndex) {
        final DefaultListModel<T> m = (DefaultListModel<T>)this.itemTable.getModel();
        return m.getElementAt(aIndex);
    }

    /**
     * @return The elements of the list model. May be empty, never null.
     */
    public Stream<T> getElements() {
        final List<T> elems = new ArrayList<>();
        final AbstractBeanTableModel<T> m = (AbstractBeanTableModel<T>)this.itemTable.getModel();
        for(int i = 0; i < m.getRowCount(); i++) {
            elems.add(m.getElementAt(i));
        }
        return elems.stream();
    }

    /**
     * @return The currently selected items. May be empty, never null.
     */
    public Stream<T> getSelectedElements() {
        final AbstractBeanTableModel<T> m = (AbstractBeanTableModel<T>)this.itemTable.getModel();
        // Selected rows are view indices. Each one is converted to a model row before the element
        // is read.
        return Arrays.stream(this.itemTable.getSelectedRows())
            .map(this.itemTable::convertRowIndexToModel)
            .mapToObj(m::getElementAt);
    }

    /**
     * Select all elements which are in the list.
     *
     * @param aElements The collection with the elements to select.
     */
    public void setSelectedElements(final List<T> aElements) {
        this.setSelectedElements(aElements.stream());
    }

    /**
     * Select all elements which are in the list.
     *
     * @param aElements The Stream with the elements to select.
     */
    public void setSelectedElements(final Stream<T> aElements) {
        // Elements not found in the model (index -1) are dropped. Rows hidden by the current
        // filter (view index -1) are dropped as well, so only visible rows get selected.
        final AbstractBeanTableModel<T> m = this.getTableModel();
        this.itemTable.clearSelection();
        aElements
            .mapToInt(m::indexOf)
            .filter(i -> i >= 0)
            .map(this.itemTable::convertRowIndexToView)
            .filter(i -> i >= 0)
            .forEach(i -> this.itemTable.addRowSelectionInterval(i, i));
    }

    /**
     * Add selection for the specified elements.
     *
     * @param aElements The stream with the elements to select.
     */
    public void addSelectedElements(final Stream<T> aElements) {
        final AbstractBeanTableModel<T> m = this.getTableModel();
        aElements
            .mapToInt(m::indexOf)
            .filter(i -> i >= 0)
            .map(this.itemTable::convertRowIndexToView)
            .filter(i -> i >= 0)
            .filter(i -> !this.itemTable.isRowSelected(i))
            .forEach(i -> this.itemTable.addRowSelectionInterval(i, i));
    }

    /**
     * @param aElement The element to remove from the list.
     *
     * @return True if the element was in the list (and removed).
     */
    public boolean removeElement(final T aElement) {
        final AbstractBeanTableModel<T> m = this.getTableModel();
        return m.removeElement(aElement);
    }

    /**
     * Remove all elements from the list.
     */
    public void removeAllElements() {
        final DefaultListModel<?> m = (DefaultListModel<?>)this.itemTable.getModel();
        m.removeAllElements();
    }

    /**
     * The filter to use to include list entries.
     */
    private class RowListFilterImpl extends RowFilter<Object, Object> {
        private final IListFilter<T> filter;

        RowListFilterImpl(final IListFilter<T> aFilter) {
            this.filter = aFilter;
        }

        @Override
        public boolean include(final Entry<? extends Object, ? extends Object> aEntry) {
            // For a table, the entry identifier is the model row index. The element is taken from
            // the bean model rather than from a cell value, so the filter sees the whole element.
            final T elem = FilteredTablePanel.this.getTableModel().getElementAt((Integer)aEntry.getIdentifier());
            return this.filter.matches(elem);
        }
    }

    private static class SimpleBeanTableModel<T> extends AbstractBeanTableModel<T> {

        @SuppressWarnings("serial")
        private static final long serialVersionUID = 347867093726431621L;

        /**
         * Create the bean table model.
         */
        SimpleBeanTableModel() {
            super();
            // A single column named "Value" holds the element itself, whatever row or column is
            // asked for.
            this.setColumnNames("Value");
        }

        @Override
        public Object getValueAt(final T aElement, final int aRowIndex, final int aColumnIndex) {
            return aElement;
        }
    }
}
