package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IListFilter;
import net.ralsania.dataviewer.ui.adapters.DocumentAdapterEx;
import net.ralsania.dataviewer.ui.adapters.KeyAdapterEx;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.plaf.UIAction;
import org.jspecify.annotations.Nullable;

/**
 * A UI element which offers the user a list filter to narrow down a bigger list of items. The values are shown in an internal
 * {@link JXList} which displays the filtered results.
 * <p>Options for filter-ing a list are:</p>
 * <ul>
 * <li>Typing a filter text into the filter field; the filter is rebuilt whenever that text changes.</li>
 * <li>Replacing the default filter via {@link #setFilterSupplier} or by overriding {@link #createListFilter()}.</li>
 * </ul>
 *
 * @param <T> The type of the added elements.
 */
public class FilteredListPanel<T> extends JPanel {
    private static final long serialVersionUID = -1771328411904561617L;
    @Getter
    private final JXList itemList;
    @Getter
    private final JTextField filterText;
    /**
     * The panel always filters case-insensitively; the constant is the only source passed to the
     * default filter.
     */
    private static final boolean CASE_SENSITIVE = false;
    /**
     * Helper function which converts a given element of type T to a stream of one or more search string candidates.
     * By default, it returns a stream of one element calling toString() of the given element (an empty string for null).
     * <p>You are free to replace this mapper with another helper function.</p>
     */
    @Getter
    @Setter
    private transient Function<T, Stream<String>> valueStringMapper = (e) -> DefaultListFilter.stream(e == null ? "" : e.toString());
    /**
     * Hook which can be used to replace the default filter with a custom filter implementation
     */
    @Getter
    @Setter
    private transient @Nullable Function<FilteredListPanel<T>, IListFilter<T>> filterSupplier;

    /**
     * Create a new panel.
     */
    public FilteredListPanel() {
        setLayout(new BorderLayout(5, 5));

        itemList = createListComponent();
        filterText = createFilterField();
        add(filterText, BorderLayout.NORTH);

        final var kae = new KeyAdapterEx();
        kae.setAllEvents(this::handleTextFieldKeyEvent);
        filterText.addKeyListener(kae);

        final JScrollPane scp = new JScrollPane(itemList);
        scp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scp, BorderLayout.CENTER);

        final var actions = new String[] {
                "selectPreviousRowChangeLead", "selectNextRowChangeLead", "selectFirstRowChangeLead", "selectLastRowChangeLead",
                "scrollUpChangeLead", "scrollDownChangeLead"
        };

        final var map = itemList.getActionMap();

        // Only the list's navigation actions are wrapped; a name without a registered Action is
        // left as is.
        for (final var name : actions) {
            if (map.get(name) instanceof final Action it) {
                map.put(name, new WrappedAction(it));
            }
        }
    }

    /**
     * Hook for handling key events from the filter text field.
     * If user presses Cursor-Up, Cursor-Down or CTRL-Space, then forward this key event to the item list, because
     * the user expects to navigate within the filtered item list.
     */
    private void handleTextFieldKeyEvent(final KeyEvent aE) {
        final int kc = aE.getKeyCode();

        // Up, Down and Ctrl+Space go to the list; every other key stays with the text field.
        final boolean dispatchToList = CDT.isIn(kc, KeyEvent.VK_DOWN, KeyEvent.VK_UP) || (kc == KeyEvent.VK_SPACE && aE.isControlDown());

        if (dispatchToList) {
            // send cursor keys to the filtered item list, which will perform the list navigation
            final var newEvent = new KeyEvent(itemList, aE.getID(), aE.getWhen(), aE.getModifiersEx(), aE.getKeyCode(), aE.getKeyChar(),
                    aE.getKeyLocation());
            // A copy retargeted at the list is sent because dispatching the original would deliver
            // it to the text field again.
            itemList.dispatchEvent(newEvent);
            // The original event is consumed so the text field does not also move its caret.
            aE.consume();
        }
    }

    /**
     * Hook method that can be overridden in child classes. Order of calling:
     * <ul>
     * <li>If a filterSupplier was registered, call this supplier to generate a custom filter.</li>
     * <li>If not, or if it returns null, create a default filter based on a generated string list using the registered valueStringMapper.</li>
     * </ul>
     * This method is called when the text filter's text is modified.
     */
    protected IListFilter<T> createListFilter() {
        if (this.filterSupplier != null) {
            // A supplier that returns null falls through to the default filter rather than
            // disabling filtering.
            var res = filterSupplier.apply(this);
            if (res != null) {
                return res;
            }
        }

        return new DefaultListFilter<>(this.filterText.getText(), CASE_SENSITIVE, this.valueStringMapper);
    }

    /**
     * Called if user modified filter text filterText. The goal is to create a filter for the item list.
     * The filter predicate checks each list item and maps it to a string or stream of strings using {@link #valueStringMapper}.
     */
    protected void filterTextChanged(final DocumentEvent aEvent) {
        final var f = createListFilter();
        // Every document change builds a fresh filter, and replacing the row filter reruns it over
        // the whole model.
        this.itemList.setRowFilter(new RowListFilterImpl(f));
    }

    private JTextField createFilterField() {
        final var res = new JTextField(30);

        final var da = new DocumentAdapterEx();
        da.setAllEvents(this::filterTextChanged);
        res.getDocument().addDocumentListener(da);

        return res;
    }

    private JXList createListComponent() {
        final var res = new JXList(new DefaultListModel<>());

        res.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With a row sorter the view and model indices differ, which is why selection code
        // converts between them.
        res.setAutoCreateRowSorter(true);

        return res;
    }

    @SuppressWarnings("unchecked")
    protected DefaultListModel<T> getListModel() {
        return (DefaultListModel<T>) this.itemList.getModel();
    }

    /**
     * Adapter class used internally to filter items in the list.
     */
    private class RowListFilterImpl extends RowFilter<Object, Object> {
        private final IListFilter<T> filter;

        RowListFilterImpl(final IListFilter<T> aFilter) {
            this.filter = aFilter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean include(final Entry<? extends Object, ? extends Object> aEntry) {
            // Column 0 of the entry is the list element itself; the cast is unchecked, so a model
            // holding another type fails inside the filter.
            return this.filter.matches((T) aEntry.getValue(0));
        }
    }

    /**
     * Sets the used list cell renderer.
     *
     * @param aRenderer The element renderer.
     */
    public void setRenderer(final ListCellRenderer<? super T> aRenderer) {
        this.itemList.setCellRenderer(aRenderer);
    }

    /**
     * Gets the used list cell renderer.
     */
    public ListCellRenderer<? super T> getRenderer() {
        return this.itemList.getCellRenderer();
    }

    /**
     * Deletes all elements from this tool panel.
     */
    public void clearList() {
        getListModel().clear();
    }

    /**
     * Sets the given elements into this tool panel.
     *
     * @param aElements List of elements to be added into the item list.
     */
    public void setElements(final Collection<? extends T> aElements) {
        Objects.requireNonNull(aElements);

        // Replace semantics: the old content is cleared before the new elements are added.
        clearList();
        addElements(aElements);
    }

    /**
     * Sets the given elements into this tool panel.
     *
     * @param aElements The stream of elements to be added into the item list.
     */
    public void setElements(final Stream<? extends T> aElements) {
        Objects.requireNonNull(aElements);

        clearList();
        addElements(aElements);
    }

    /**
     * Adds a given list of elements to the internal model.
     *
     * @param aElements List of elements to be added into the item list.
     */
    public void addElements(final Collection<? extends T> aElements) {
        Objects.requireNonNull(aElements);

        getListModel().addAll(aElements);
    }

    /** Adds the given elements to this list. Take care, that elements will be kept as is. Duplicate values can occur. */
    public void addElements(final Stream<? extends T> aElements) {
        Objects.requireNonNull(aElements);

        // The stream is collected first so the model gets a single addAll and its listeners see
        // one bulk insert.
        addElements(aElements.toList());
    }

    public <E extends T> void addElement(final E aElement) {
        Objects.requireNonNull(aElement);

        getListModel().addElement(aElement);
    }

    /** Gets the count (length) of the current elements in the item list model. */
    public int getElementCount() {
        final DefaultListModel<?> m = (DefaultListModel<?>) this.itemList.getModel();
        return m.getSize();
    }

    /** Gets the element at the provided index. */
    @SuppressWarnings("unchecked")
    public T getElement(final int aIndex) {
        final DefaultListModel<T> m = (DefaultListModel<T>) this.itemList.getModel();
        return m.getElementAt(aIndex);
    }

    /** Gets the stream of all existing elements of the item list. */
    public Stream<T> getElements() {
        final List<T> elems = new ArrayList<>();
        final ListModel<T> m = this.itemList.getModel();

        for (int i = 0; i < m.getSize(); i++) {
            elems.add(m.getElementAt(i));
        }

        return elems.stream();
    }

    /** Gets a stream of elements from this list which are currently selected. */
    public Stream<T> getSelectedElements() {
        // Selected indices are view rows and are mapped back to the model before the lookup.
        return Arrays.stream(this.itemList.getSelectedIndices()).mapToObj((i) -> (T) this.itemList.getModel().getElementAt(this.itemList.convertIndexToModel(i)));
    }

    /** Selects the provided list elements. If an element does not exist in the filtered list, it is ignored. */
    public void setSelectedElements(final List<T> aElements) {
        setSelectedElements(aElements.stream());
    }

    /** Selects the provided list elements. If an element does not exist in the filtered list, it is ignored. */
    public void setSelectedElements(final Stream<T> aElements) {
        this.itemList.clearSelection();
        // The selection is cleared even when no given element is visible, so the result can be an
        // empty selection.
        visibleRowsOf(aElements).forEach((i) -> this.itemList.addSelectionInterval(i, i));
    }

    /**
     * Maps {@code aElements} to the <em>view</em> rows of the value-filtered (and sorted) list. Elements that are not in the list
     * at all, and elements that are in the list but hidden by the value filter, are skipped.
     */
    private IntStream visibleRowsOf(final Stream<T> aElements) {
        final DefaultListModel<T> m = getListModel();
        return aElements
                // find the element in the model ...
                .mapToInt(m::indexOf)
                // ... which is an element of the list at all ...
                .filter((i) -> i >= 0)
                // ... map the model row to a row in the <b>view</b> list, which can be sorted and/or filtered
                .map(this.itemList::convertIndexToView)
                // ... which is visible in the view list, not hidden by the value filter, i.e. a valid row to select
                .filter((i) -> i >= 0);
    }

    /** Adds the provided list elements to the selection. If an element does not exist in the filtered list, it is ignored. */
    public void addSelectedElements(final Stream<T> aElements) {
        visibleRowsOf(aElements)
                .filter((i) -> !this.itemList.isSelectedIndex(i))
                .forEach((i) -> this.itemList.addSelectionInterval(i, i));
    }

    /** Removes the first single occurrence of the given element from this list. */
    public boolean removeElement(final T aElement) {
        final DefaultListModel<?> m = (DefaultListModel<?>) this.itemList.getModel();
        // Matching uses equals, so only the first equal element is removed.
        return m.removeElement(aElement);
    }

    /** Removes all elements from the given model. */
    public void removeAllElements() {
        final DefaultListModel<?> m = (DefaultListModel<?>) this.itemList.getModel();
        m.removeAllElements();
    }

    private static class WrappedAction implements Action {
        private final Action action;

        WrappedAction(final Action aAction) {
            this.action = aAction;
        }

        @Override
        public @Nullable Object getValue(final String aKey) {
            return this.action.getValue(aKey);
        }

        @Override
        public void putValue(final String aKey, final @Nullable Object aNewValue) {
            this.action.putValue(aKey, aNewValue);
        }

        @Override
        public synchronized void addPropertyChangeListener(final PropertyChangeListener aListener) {
            this.action.addPropertyChangeListener(aListener);
        }

        @Override
        public synchronized void removePropertyChangeListener(final PropertyChangeListener aListener) {
            this.action.removePropertyChangeListener(aListener);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            this.action.actionPerformed(e);
        }

        @Override
        public boolean accept(final Object sender) {

            // SwingX UIActions are asked through isEnabled(sender), so the wrapper reports the
            // same enablement as the wrapped action.
            if (this.action instanceof final UIAction uia) {
                return uia.isEnabled(sender);
            }
            else {
                return this.action.accept(sender);
            }
        }

        @Override
        public void setEnabled(final boolean aB) {
            this.action.setEnabled(aB);
        }

        @Override
        public boolean isEnabled() {
            return this.action.isEnabled();
        }
    }
}
