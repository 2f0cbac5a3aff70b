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

import javax.swing.DefaultRowSorter;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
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
 * A table view for all elements in order to display them as a (read-only) table. For this table it
 * is possible to use a filter field to filter rows for a specific search string.
 * 
 * @param <T>
 *          a data-type that is used as labels in the table cells. At the end, for the implemented
 *          table model only the toString() method is relevant. It is possible to use different
 *          renders to render a label cell dependent of the actual value.
 */
public final class FilteredTablePanel<T> extends JPanel {
  private static final long serialVersionUID = -1771328411904561617L;

  /**
   * The data table that is used to choose 1..n items from it.
   */
  private JTable itemTable;

  /**
   * The text field used as filter.
   */
  private JTextField fldFilter;

  /**
   * Filter text matches regardless of case.
   */
  private static final boolean CASE_SENSITIVE = false;

  @Getter
  @Setter
  private transient Function<T, Stream<String>> valueStringMapper =
      e -> DefaultListFilter.stream(e == null ? "" : e.toString());

  @Getter
  @Setter
  private transient @Nullable Function<FilteredTablePanel<T>, IListFilter<T>> filterSupplier;

  /**
   * Creates an instance.
   */
  public FilteredTablePanel() {
    this(new SimpleBeanTableModel<T>());
  }

  /**
   * Creates an instance.
   *
   * @param aModel
   *          the table model that has to be displayed.
   */
  public FilteredTablePanel(AbstractBeanTableModel<T> aModel) {
    setLayout(new BorderLayout(5, 5));
    itemTable = createTableComponent(aModel);

    fldFilter = createFilterField();
    add(fldFilter, BorderLayout.NORTH);
    KeyAdapterEx kae = new KeyAdapterEx();
    // Cursor keys and ctrl+space typed in the filter field are forwarded to the table.
    kae.setAllEvents(this::handleTextFieldKeyEvent);
    fldFilter.addKeyListener(kae);

    JScrollPane scp = new JScrollPane(itemTable);
    scp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(scp, BorderLayout.CENTER);
  }

  /**
   * Delegates the cursor up/down keys and ctrl+space from the focussed filter text field to the
   * table in order to be able to select the appropriate item.
   * 
   * @param aE
   *          the key event
   */
  private void handleTextFieldKeyEvent(KeyEvent aE) {
    int kc = aE.getKeyCode();
    boolean dispatchToList = CDT.isIn(kc, KeyEvent.VK_DOWN, KeyEvent.VK_UP)
        || kc == KeyEvent.VK_SPACE && aE.isControlDown();
    if (dispatchToList) {
      // A copy with the table as source, so the table handles it as its own key event.
      KeyEvent newEvent = new KeyEvent(itemTable, aE.getID(), aE.getWhen(),
          aE.getModifiersEx(), aE.getKeyCode(), aE.getKeyChar(), aE.getKeyLocation());
      itemTable.dispatchEvent(newEvent);
      aE.consume(); // do not process the original event anymore
    }
  }

  IListFilter<T> createListFilter() {
    // A supplier that returns null falls back to the default text filter.
    if (filterSupplier != null) {
      IListFilter<T> res = filterSupplier.apply(this);
      if (res != null) {
        return res;
      }
    }
    // The filter captures the text at this moment; each document change builds a new one.
    return new DefaultListFilter<>(fldFilter.getText(),
        CASE_SENSITIVE, valueStringMapper);
  }

  void filterTextChanged(DocumentEvent aEvent) {
    IListFilter<T> f = createListFilter();
    // The cast holds because createTableComponent turns on the automatic row sorter.
    DefaultRowSorter<?, ?> rs = (DefaultRowSorter<?, ?>) itemTable.getRowSorter();
    @SuppressWarnings("unchecked")
    DefaultRowSorter<AbstractBeanTableModel<T>, JTable> rsSuppressed =
        (DefaultRowSorter<AbstractBeanTableModel<T>, JTable>) rs; // NOSONAR
    // Replacing the row filter re-sorts and refilters all rows.
    rsSuppressed.setRowFilter(new RowListFilterImpl(f));
  }

  private class RowListFilterImpl extends RowFilter<Object, Object> {
    private final IListFilter<T> filter;

    RowListFilterImpl(IListFilter<T> aFilter) {
      filter = aFilter;
    }

    @Override
    public boolean include(Entry<? extends Object, ? extends Object> aEntry) {
      // The entry identifier is the model row index, so the element comes from the model, not from
      // the view.
      T elem = getTableModel().getElementAt((Integer) aEntry.getIdentifier());
      return filter.matches(elem);
    }
  }

  JTextField createFilterField() {
    JTextField res = new JTextField(30);
    DocumentAdapterEx da = new DocumentAdapterEx();
    da.setAllEvents(this::filterTextChanged);
    res.getDocument().addDocumentListener(da);
    return res;
  }

  JTable createTableComponent(AbstractBeanTableModel<T> aModel) {
    JTable res = new JTable(aModel);
    // Without the row sorter filterTextChanged would have no sorter to give the filter to.
    res.setAutoCreateRowSorter(true);
    return res;
  }

  /**
   * Gets the used table.
   *
   * @return the table.
   */
  public JTable getTable() {
    return itemTable;
  }

  AbstractBeanTableModel<T> getTableModel() {
    @SuppressWarnings("unchecked")
    AbstractBeanTableModel<T> res = (AbstractBeanTableModel<T>) itemTable.getModel(); // NOSONAR
    return res;
  }

  /**
   * Sets a cell renderer for the given column class.
   *
   * @param aClass
   *          the class.
   * @param aRenderer
   *          the renderer.
   */
  public void setRenderer(Class<?> aClass, TableCellRenderer aRenderer) {
    itemTable.setDefaultRenderer(aClass, aRenderer);
  }

  /**
   * Gets the default table cell render for the given column class.
   *
   * @param aClass
   *          the class.
   * @return the renderer or null if there is no default.
   */
  public TableCellRenderer getDefaultRenderer(Class<?> aClass) {
    return itemTable.getDefaultRenderer(aClass);
  }

  /**
   * Removes all elements from the table.
   */
  public void clearList() {
    getTableModel().clear();
  }

  /**
   * Sets all elements in the table (and removes all existing elements).
   *
   * @param aElements
   *          the elements to be hold in the table.
   */
  public void setElements(Collection<? extends T> aElements) {
    Objects.<Collection<?>>requireNonNull(aElements);
    clearList();
    addElements(aElements);
  }

  /**
   * Sets all elements in the table (and removes all existing elements).
   *
   * @param aElements
   *          the elements to be hold in the table.
   */
  public void setElements(Stream<? extends T> aElements) {
    Objects.<Stream<?>>requireNonNull(aElements);
    clearList();
    addElements(aElements);
  }

  /**
   * Adds elements to the table (existing elements will be preserved).
   *
   * @param aElements
   *          the elements to be hold in the table.
   */
  public void addElements(Collection<? extends T> aElements) {
    Objects.<Collection<?>>requireNonNull(aElements);
    getTableModel().addAll(aElements);
  }

  /**
   * Add elements to the table (existing elements will be preserved).
   *
   * @param aElements
   *          the elements to be hold in the table.
   */
  public void addElements(Stream<? extends T> aElements) {
    Objects.<Stream<?>>requireNonNull(aElements);
    // Collects the stream first because the model adds a collection.
    addElements(aElements.toList());
  }

  /**
   * Adds one element to the table (existing elements will be preserved).
   *
   * @param <E>
   *          the type of the element that can be passed.
   * @param aElement
   *          the element to be hold in the table.
   */
  public <E extends T> void addElement(E aElement) {
    Objects.<E>requireNonNull(aElement);
    getTableModel().addElement(aElement);
  }

  /**
   * Returns a stream that contains all elements of the table model, regardless of the filter.
   *
   * @return the stream (never null).
   */
  public Stream<T> getElements() {

    List<T> elems = new ArrayList<>();
    AbstractBeanTableModel<T> m = getTableModel();
    for (int i = 0; i < m.getRowCount(); i++) {
      elems.add(m.getElementAt(i));
    }

    return elems.stream();
  }

  /**
   * Gets the stream of selected items. There can be more than one selected item.
   *
   * @return the stream of all selected items. May be empty if nothing is selected but never null.
   */
  @SuppressWarnings("unchecked")
  public Stream<T> getSelectedElements() {
    AbstractBeanTableModel<T> m = (AbstractBeanTableModel<T>) itemTable.getModel();
    // Selected rows are view indexes and have to be mapped to model rows before the lookup.
    return Arrays.stream(itemTable.getSelectedRows())
        .map(itemTable::convertRowIndexToModel)
        .mapToObj(m::getElementAt);
  }

  /**
   * Selects the given elements if they are currently visible in the table and clears any other
   * selection. Elements that are not in the table or filtered out are not selected.
   * 
   * @param aElements
   *          the list of elements.
   */
  public void setSelectedElements(List<T> aElements) {
    setSelectedElements(aElements.stream());
  }

  /**
   * Selects the given elements if they are currently visible in the table and clears any other
   * selection. Elements that are not in the table or filtered out are not selected.
   *
   * @param aElements
   *          the stream of elements.
   */
  public void setSelectedElements(Stream<T> aElements) {
    AbstractBeanTableModel<T> m = getTableModel();
    // Clearing first makes this replace the selection rather than extend it.
    itemTable.clearSelection();
    aElements
        .mapToInt(m::indexOf)
        .filter(i -> i >= 0)
        .map(itemTable::convertRowIndexToView)
        .filter(i -> i >= 0)
        .forEach(i -> itemTable.addRowSelectionInterval(i, i));
  }

  public void addSelectedElements(Stream<T> aElements) {
    AbstractBeanTableModel<T> m = getTableModel();
    aElements
        .mapToInt(m::indexOf)
        .filter(i -> i >= 0)
        .map(itemTable::convertRowIndexToView)
        .filter(i -> i >= 0 && !itemTable.isRowSelected(i))
        .forEach(i -> itemTable.addRowSelectionInterval(i, i));
  }

  /**
   * Removes an element from the table.
   *
   * @param aElement
   *          the object to be removed.
   * @return true if the element was removed.
   */
  public boolean removeElement(T aElement) {
    AbstractBeanTableModel<T> m = getTableModel();
    return m.removeElement(aElement);
  }

  /**
   * The table model for an element. The table only shows one column and the displayed text is the
   * same like the toString() result of the element.
   * 
   * @param <T>
   *          the type of the element in every cell.
   *
   */
  private static final class SimpleBeanTableModel<T> extends AbstractBeanTableModel<T> {

    private static final long serialVersionUID = 347867093726431621L;

    SimpleBeanTableModel() {
      setColumnNames("Value");
    }

    @Override
    public Object getValueAt(T aElement, int aRowIndex, int aColumnIndex) {
      // The element itself is the cell value, so its toString is what the single column shows.
      return aElement;
    }

  }
}
