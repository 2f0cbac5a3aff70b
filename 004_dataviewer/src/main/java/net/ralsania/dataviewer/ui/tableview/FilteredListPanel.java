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
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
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
 * A Filtered list.
 *
 * @param <T> Item type.
 */
public class FilteredListPanel<T> extends JPanel {

    /**
     * Delegates every Action call to the wrapped action. The one exception is accept(), which for
     * a UIAction asks isEnabled(sender) so the enabled state can depend on the component that
     * fires it.
     */
    private static class WrappedAction implements Action {
        private final Action action;

        WrappedAction(Action aAction) {
            this.action = aAction;
        }

        @Override
        public void actionPerformed(ActionEvent aEvent) {
            this.action.actionPerformed(aEvent);
        }

        @Override
        public boolean accept(Object aSender) {
            // A UIAction's accept() may not reflect its per-sender enabled state, so
            // isEnabled(sender) is asked directly. Any other action keeps its own accept() answer.
            if(this.action instanceof UIAction uia) {
                return uia.isEnabled(aSender);
            }
            return this.action.accept(aSender);
        }

        @Override
        public synchronized void addPropertyChangeListener(PropertyChangeListener aListener) {
            this.action.addPropertyChangeListener(aListener);
        }

        @Override
        public Object getValue(String aKey) {
            return this.action.getValue(aKey);
        }

        @Override
        public boolean isEnabled() {
            return this.action.isEnabled();
        }

        @Override
        public void putValue(String aKey, Object aNewValue) {
            this.action.putValue(aKey, aNewValue);
        }

        @Override
        public synchronized void removePropertyChangeListener(PropertyChangeListener aListener) {
            this.action.removePropertyChangeListener(aListener);
        }

        @Override
        public void setEnabled(boolean aB) {
            this.action.setEnabled(aB);
        }

    }

    @SuppressWarnings("serial")
    private static final long serialVersionUID = -1771328411904561617L;

    /**
     * The filtered list.
     */
    @Getter
    private JXList itemList;

    /**
     * The filter text field.
     */
    @Getter
    private JTextField filterText;

    /**
     * Force case sensitive for filtering the list?
     */
    private boolean caseSensitive = false;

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
    private transient @Nullable Function<FilteredListPanel<T>, IListFilter<T>> filterSupplier;

    /**
     * Create the panel.
     */
    public FilteredListPanel() {
        // The 5 pixel gaps separate the filter field in NORTH from the scrolled list in CENTER.
        this.setLayout(new BorderLayout(5, 5));
        this.itemList = this.createListComponent();
        this.filterText = this.createFilterField();

        this.add(this.filterText, BorderLayout.NORTH);

        // Key events typed into the filter field are routed through handleTextFieldKeyEvent. Arrow
        // keys and ctrl+space therefore move the list selection while the focus stays in the
        // field.
        final KeyAdapterEx kae = new KeyAdapterEx();
        kae.setAllEvents(this::handleTextFieldKeyEvent);
        this.filterText.addKeyListener(kae);

        final JScrollPane scp = new JScrollPane(this.itemList);
        scp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.add(scp, BorderLayout.CENTER);

        // Wrap the list's selection actions so that accept() honours UIAction.isEnabled(sender).
        final String[] actions = new String[] {
                "selectPreviousRowChangeLead", "selectNextRowChangeLead", "selectFirstRowChangeLead",
                "selectLastRowChangeLead", "scrollUpChangeLead", "scrollDownChangeLead"};
        // Only the listed actions that the list's ActionMap actually holds are wrapped. A missing
        // name is skipped, so no null is wrapped.
        final ActionMap map = this.itemList.getActionMap();
        for(final String name : actions) {
            final Action original = map.get(name);
            if(original != null) {
                map.put(name, new WrappedAction(original));
            }
        }
    }

    /**
     * Forward up/down and ctrl+space from the text field to the list.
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
            // A copy of the event is built with the list as its source so the list's own key
            // bindings handle it. Consuming the original keeps the text field from also acting on
            // the key.
            final KeyEvent newEvent = new KeyEvent(this.itemList, aE.getID(), aE.getWhen(), aE.getModifiersEx(),
                    aE.getKeyCode(), aE.getKeyChar(), aE.getKeyLocation());
            this.itemList.dispatchEvent(newEvent);
            aE.consume();
        }
    }

    /**
     * Return the List item filter which should be used. The default implementation uses {@link DefaultListFilter}
     * as the filter.
     *
     * @return The {@link IListFilter}, never {@code null}.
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
        return new DefaultListFilter<>(this.filterText.getText(), this.caseSensitive, this.valueStringMapper);
    }

    /**
     * The filters text changed.
     *
     * @param aEvent The document event.
     */
    protected void filterTextChanged(final DocumentEvent aEvent) {
        // A fresh filter is built on every document change, so the row filter always reflects the
        // current field text.
        final IListFilter<T> f = this.createListFilter();
        this.itemList.setRowFilter(new RowListFilterImpl(f));
    }

    /**
     * Create the filter field.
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
     * Create the item list. Default implementation creates a {@link JXList} using a {@link DefaultListModel}
     * as default model.
     *
     * @return The list to use
     */
    protected JXList createListComponent() {
        // Many methods below cast the model to DefaultListModel. A subclass that overrides this
        // method must keep a DefaultListModel, or those casts fail.
        final JXList res = new JXList(new DefaultListModel<T>());
        res.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // With auto row sorting on, view indices differ from model indices once filtering is
        // active. The selection methods convert between them for that reason.
        res.setAutoCreateRowSorter(true);
        return res;
    }

    protected DefaultListModel<T> getListModel() {
        @SuppressWarnings("unchecked")
        final DefaultListModel<T> model = (DefaultListModel<T>)this.itemList.getModel();
        return model;
    }

    /**
     * Sets the cell renderer of the list.
     *
     * @param aRenderer The renderer to use in this list.
     */
    public void setRenderer(final ListCellRenderer<? super T> aRenderer) {
        this.itemList.setCellRenderer(aRenderer);
    }

    /**
     * Gets the cell renderer of the list.
     *
     * @return  The renderer.
     *
     * @see #setRenderer
     */
    public ListCellRenderer<? super T> getRenderer() {
        return this.itemList.getCellRenderer();
    }

    public void clearList() {
        this.getListModel().clear();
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
        this.getListModel().addAll(aElements);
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
        this.getListModel().addElement(aElement);
    }

    /**
     * @return The number of elements in the List.
     */
    public int getElementCount() {
        final DefaultListModel<?> m = (DefaultListModel<?>)this.itemList.getModel();
        return m.getSize();
    }

    /**
     * @param aIndex index of the element to return, not negativ.
     * @return Element at position aIndex.
     *
     * @throws ArrayIndexOutOfBoundsException If index is invalid.
     */
    public T getElement(final int aIndex) {
        final DefaultListModel<T> m = (DefaultListModel<T>)this.itemList.getModel();
        return m.getElementAt(aIndex);
    }

    /**
     * @return The elements of the list model. May be empty, never null.
     */
    public Stream<T> getElements() {
        final List<T> elems = new ArrayList<>();
        final ListModel<T> m = this.itemList.getModel();
        for(int i = 0; i < m.getSize(); i++) {
            elems.add(m.getElementAt(i));
        }
        return elems.stream();
    }

    /**
     * @return The currently selected items. May be empty, never null.
     */
    public Stream<T> getSelectedElements() {
        // Selected indices are view indices under the filter. Each one is converted to a model
        // index before the element is read.
        return Arrays.stream(this.itemList.getSelectedIndices())
                .mapToObj(i -> this.getListModel().getElementAt(this.itemList.convertIndexToModel(i)));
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
        // Elements not found in the model (index -1) are dropped. Elements hidden by the current
        // filter (view index -1) are dropped as well, so only visible rows get selected.
        final DefaultListModel<T> m = this.getListModel();
        this.itemList.clearSelection();
        aElements
            .mapToInt(m::indexOf)
            .filter(i -> i >= 0)
            .map(this.itemList::convertIndexToView)
            .filter(i -> i >= 0)
            .forEach(i -> this.itemList.addSelectionInterval(i, i));
    }

    /**
     * Add selection for the specified elements.
     *
     * @param aElements The stream with the elements to select.
     */
    public void addSelectedElements(final Stream<T> aElements) {
        final DefaultListModel<T> m = this.getListModel();
        aElements
            .mapToInt(m::indexOf)
            .filter(i -> i >= 0)
            .map(this.itemList::convertIndexToView)
            .filter(i -> i >= 0)
            .filter(i -> !this.itemList.isSelectedIndex(i))
            .forEach(i -> this.itemList.addSelectionInterval(i, i));
    }

    /**
     * @param aElement The element to remove from the list.
     * @return True if the element was in the list (and removed).
     */
    public boolean removeElement(final T aElement) {
        final DefaultListModel<?> m = (DefaultListModel<?>)this.itemList.getModel();
        return m.removeElement(aElement);
    }

    /**
     * Remove all elements from the list.
     */
    public void removeAllElements() {
        final DefaultListModel<?> m = (DefaultListModel<?>)this.itemList.getModel();
        m.removeAllElements();
    }

    /**
     * Bridges IListFilter to the RowFilter the list uses. The element is taken from the entry's
     * first value.
     */
    private class RowListFilterImpl extends RowFilter<Object, Object> {
        private final IListFilter<T> filter;

        RowListFilterImpl(final IListFilter<T> aFilter) {
            this.filter = aFilter;
        }

        @Override
        public boolean include(final Entry<? extends Object, ? extends Object> aEntry) {
            // The cast is unchecked. A model element that is not a T fails only when the filter
            // uses it.
            final T elem = (T)aEntry.getValue(0);
            return this.filter.matches(elem);
        }
    }
}
