/*
 * Shows a two-list chooser: the left FilteredListPanel holds values not chosen, and the right
 * JList holds the chosen values in an order the user controls. The same Action objects serve
 * buttons and keys: they are created first and kept in a map by command key, then wired to buttons
 * and to the input maps of the two lists. Each move edits the list models directly, then
 * highlights the moved values again by element, and the left list is re-sorted by the optional
 * comparator after values are added to it. The initial value list is kept to restore the chosen
 * order, and callers read results through the element streams.
 */
package net.ralsania.dataviewer.ui.tableview;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;

import lombok.Getter;

import net.ralsania.dataviewer.ui.actions.SimpleAction;

import org.jspecify.annotations.Nullable;

/**
 * Values are matched with equals throughout (removeAll, indexOf, removeElement), so equal
 * duplicates are treated as interchangeable and the first equal entry is the one removed or
 * highlighted.
 */
public final class ValueSelectionPanel<@Nullable T> extends JPanel {

    private static final long serialVersionUID = -9160474642350411315L;

    /**
     * Each command key names one Action in componentActions, is its ActionMap key in both lists
     * and is also passed to setSmallIcon.
     */
    private static final String ACTION_MOVE_SELECTED_RIGHT = "move-selected-right";
    private static final String ACTION_MOVE_ALL_RIGHT = "move-all-right";
    private static final String ACTION_MOVE_ALL_LEFT = "move-all-left";
    private static final String ACTION_MOVE_SELECTED_LEFT = "move-selected-left";
    private static final String ACTION_MOVE_SELECTED_UP = "move-selected-up";
    private static final String ACTION_MOVE_SELECTED_DOWN = "move-selected-down";
    private static final String ACTION_MOVE_SELECTED_BOTTOM = "move-selected-bottom";
    private static final String ACTION_MOVE_SELECTED_TOP = "move-selected-top";
    private static final String ACTION_RESET_ORDER = "reset-order";

    /**
     * lstSelected is created with a DefaultListModel, which getModelSelected and the move methods
     * cast back to.
     */
    private FilteredListPanel<T> lstNotSelected;
    private JList<T> lstSelected;

    /**
     * Null until setComparator is called; while null the left list keeps insertion order and
     * sortNotSelectedElements does nothing.
     */
    @Getter
    private transient @Nullable Comparator<T> comparator;

    /**
     * Copy of the constructor's full value list in its given order; resetOrder reads it as the
     * reference order.
     */
    private final transient List<T> allValues;

    /**
     * Last renderer given to setListCellRenderer, shared by both lists; null until then.
     */
    @Getter
    private transient @Nullable ListCellRenderer<T> renderer;

    /**
     * Filled by createComponentActions before any button or binding is made; createButton and
     * addComponentActions look actions up here by command key.
     */
    private final transient Map<Object, Action> componentActions = new HashMap<>();

    /**
     * Order matters: actions must exist before createComponents builds the buttons, or
     * createButton falls back to "?" buttons, and both lists must exist before addComponentActions
     * binds keys to them.
     */
    public ValueSelectionPanel(List<T> aValues, List<T> aSelectedValues) {
        super();

        createComponentActions();
        createComponents();
        addComponentActions();

        allValues = new ArrayList<>(aValues);

        // The left list gets every value not equal to a chosen one, since removeAll drops all
        // equal copies; chosen values go right in their given order even when absent from aValues.
        // Example: aValues [A,B,C,D] and chosen [C,A] give left [B,D] and right [C,A].
        List<T> notSelected = new ArrayList<>(aValues);
        notSelected.removeAll(aSelectedValues);
        lstNotSelected.addElements(notSelected);
        getModelSelected().addAll(0, aSelectedValues);

    }

    /*
     * Initializes/creates the GUI components.
     */
    void createComponents() {
        lstSelected = new JList<>(new DefaultListModel<T>());
        lstNotSelected = new FilteredListPanel<>();

        // Columns are outer gap, growing left list, gap, left/right button column, gap, growing
        // right list, gap, up/down button column, outer gap; both lists sit in growing row 2 and
        // share extra width.
        FormLayout layout = new FormLayout(
            "4dlu, fill:min:grow, 2dlu, pref, 2dlu, fill:min:grow, 2dlu, pref, 4dlu",
            "8dlu, fill:min:grow, 2dlu, pref, 4dlu");

        FormBuilder fb = FormBuilder.create();
        fb.layout(layout);
        fb.panel(this);

        JScrollPane scpLstSelected = new JScrollPane(lstSelected);
        fb
            .add(lstNotSelected)
            .xy(2, 2)

            .add(createMoveLRButtonPanel())
            .xy(4, 2)

            .add(scpLstSelected)
            .xy(6, 2)

            .add(createMoveUDButtonPanel())
            .xy(8, 2);

        // The minimum size is ten 'W' widths by ten line heights of the label font, e.g. a
        // 12-pixel 'W' and a 16-pixel line give 120 x 160; without a label font the minimums are
        // left untouched.
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            FontMetrics fontMetrics = getFontMetrics(font);
            int minWidth = fontMetrics.charWidth('W') * 10;
            int minHeight = fontMetrics.getHeight() * 10;
            lstNotSelected.setMinimumSize(new Dimension(minWidth, minHeight));
            scpLstSelected.setMinimumSize(new Dimension(minWidth, minHeight));

        }
        lstSelected.setToolTipText(""); // necessary for dynamic tooltip text
    }

    void createComponentActions() {

        // A second action registered under the same command key would replace the first in the
        // map.
        Consumer<Action> registerAction = action -> {
            Object key = action.getValue(Action.ACTION_COMMAND_KEY);
            componentActions.put(key, action);
        };

        // Ctrl+arrow moves highlighted values, Ctrl+Shift+arrow moves all; plus and minus step up
        // or down and with Ctrl jump to top or bottom; Ctrl+O resets order. Each accelerator is
        // the default keystroke assignAction binds.
        Action moveRight = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_RIGHT)
            .setName("Move Selected Right")
            .setSmallIcon(ACTION_MOVE_SELECTED_RIGHT)
            .setToolTip("Move the selected elements from left to right.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK))
            .runOnPerform(this::moveSelectedRight);
        registerAction.accept(moveRight);

        Action moveAllRight = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_ALL_RIGHT)
            .setName("Move All Right")
            .setSmallIcon(ACTION_MOVE_ALL_RIGHT)
            .setToolTip("Move all elements from left to right.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK))
            .runOnPerform(this::moveAllRight);
        registerAction.accept(moveAllRight);

        Action moveAllLeft = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_ALL_LEFT)
            .setName("Move All Left")
            .setSmallIcon(ACTION_MOVE_ALL_LEFT)
            .setToolTip("Move all elements from right to left.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK))
            .runOnPerform(this::moveAllLeft);
        registerAction.accept(moveAllLeft);

        Action moveLeft = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_LEFT)
            .setName("Move Selected Left")
            .setSmallIcon(ACTION_MOVE_SELECTED_LEFT)
            .setToolTip("Move the selected elements from right to left.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK))
            .runOnPerform(this::moveSelectedLeft);
        registerAction.accept(moveLeft);

        Action moveUp = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_UP)
            .setName("Move Selected Up")
            .setSmallIcon(ACTION_MOVE_SELECTED_UP)
            .setToolTip("Move the selected elements upwards.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0))
            .runOnPerform(this::moveUp);
        registerAction.accept(moveUp);

        Action moveDown = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_DOWN)
            .setName("Move Selected Down")
            .setSmallIcon(ACTION_MOVE_SELECTED_DOWN)
            .setToolTip("Move the selected elements downwards.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0))
            .runOnPerform(this::moveDown);
        registerAction.accept(moveDown);

        Action moveBottom = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_BOTTOM)
            .setName("Move Selected Bottom")
            .setSmallIcon(ACTION_MOVE_SELECTED_BOTTOM)
            .setToolTip("Move the selected elements to bottom.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK))
            .runOnPerform(this::moveBottom);
        registerAction.accept(moveBottom);

        Action moveTop = new SimpleAction()
            .setActionCommandKey(ACTION_MOVE_SELECTED_TOP)
            .setName("Move Selected Top")
            .setSmallIcon(ACTION_MOVE_SELECTED_TOP)
            .setToolTip("Move the selected elements to top.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK))
            .runOnPerform(this::moveTop);
        registerAction.accept(moveTop);

        Action resetOrder = new SimpleAction()
            .setActionCommandKey(ACTION_RESET_ORDER)
            .setName("Reset Order")
            .setSmallIcon(ACTION_RESET_ORDER)
            .setToolTip("Reset the order of the elements to the initial order.")
            .setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK))
            .runOnPerform(this::resetOrder);
        registerAction.accept(resetOrder);
    }

    /**
     * Right-moving actions bind on the left list and the rest on the right list, so a key acts
     * only while focus is in its source list. Keypad plus and minus (VK_ADD, VK_SUBTRACT) are
     * extra keystrokes for the same actions, since each action holds one accelerator.
     */
    void addComponentActions() {
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_RIGHT), lstNotSelected);
        assignAction(componentActions.get(ACTION_MOVE_ALL_RIGHT), lstNotSelected);

        assignAction(componentActions.get(ACTION_MOVE_SELECTED_LEFT), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_ALL_LEFT), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_UP), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_UP), lstSelected, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_TOP), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_TOP), lstSelected, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK));
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_DOWN), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_DOWN), lstSelected, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_BOTTOM), lstSelected);
        assignAction(componentActions.get(ACTION_MOVE_SELECTED_BOTTOM), lstSelected, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK));
        assignAction(componentActions.get(ACTION_RESET_ORDER), lstSelected);
    }

    private void assignAction(@Nullable Action aAction, JComponent aComponent) {
        assignAction(aAction, aComponent, null);
    }

    /**
     * A null keystroke falls back to the action's accelerator, and an action lacking a keystroke
     * or command key is skipped. The WHEN_FOCUSED map is consulted first by Swing, so it overrides
     * the component's own binding for that key, while the ancestor map also covers focus on any
     * descendant. Calling again with another keystroke adds a second binding to the same ActionMap
     * entry.
     */
    private void assignAction(@Nullable Action aAction, JComponent aComponent, @Nullable KeyStroke aKeyStroke) {
        if (aAction == null) {
            return;
        }

        Object actionCommandKey = aAction.getValue(Action.ACTION_COMMAND_KEY);
        KeyStroke keyStroke = aKeyStroke != null ? aKeyStroke : (KeyStroke) aAction.getValue(Action.ACCELERATOR_KEY);

        if (keyStroke != null && actionCommandKey != null) {
            InputMap ancestorInputMap = aComponent.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            InputMap focusedInputMap = aComponent.getInputMap(WHEN_FOCUSED);
            ActionMap actionMap = aComponent.getActionMap();

            ancestorInputMap.put(keyStroke, actionCommandKey);
            focusedInputMap.put(keyStroke, actionCommandKey);
            actionMap.put(actionCommandKey, aAction);
        }

    }

    /**
     * Both lists get the same renderer so a value looks alike on either side.
     */
    public void setListCellRenderer(ListCellRenderer<T> aRenderer) {
        renderer = aRenderer;

        lstSelected.setCellRenderer(aRenderer);
        lstNotSelected.setRenderer(aRenderer);
    }

    /**
     * The left list is re-sorted at once; later additions are sorted again by the left-moving
     * methods.
     */
    public void setComparator(Comparator<T> aComparator) {
        comparator = aComparator;
        sortNotSelectedElements();
    }

    public void setValueStringMapper(Function<T, Stream<String>> aFunction) {
        lstNotSelected.setValueStringMapper(aFunction);
    }

    /**
     * Highlighted elements are saved first because clearing the model drops the selection, then
     * restored by element after the rebuild. Collections.sort is stable, so elements comparing
     * equal keep their previous relative order.
     */
    void sortNotSelectedElements() {
        if (comparator == null) {
            return;
        }

        DefaultListModel<T> model = getModelNotSelected();
        List<T> selElems = lstNotSelected.getSelectedElements().toList();

        List<@Nullable T> elems = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            elems.add(model.getElementAt(i));
        }

        model.removeAllElements();

        Collections.sort(elems, comparator);
        model.addAll(elems);

        lstNotSelected.setSelectedElements(selElems);
    }

    @SuppressWarnings({ "unchecked" })
    DefaultListModel<T> getModelSelected() {
        // The cast holds because lstSelected was built with a DefaultListModel in
        // createComponents.
        return (DefaultListModel<T>) lstSelected.getModel();
    }

    DefaultListModel<T> getModelNotSelected() {
        return lstNotSelected.getListModel();
    }

    JPanel createMoveLRButtonPanel() {
        // Growing rows above and below center the four buttons vertically beside the lists.
        FormLayout layout = new FormLayout(
            "2dlu, pref, 2dlu",
            "2dlu:grow, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu:grow");

        FormBuilder fb = FormBuilder.create();
        fb.layout(layout);

        return fb
            .add(createButton(ACTION_MOVE_ALL_LEFT))
            .xy(2, 2)
            .add(createButton(ACTION_MOVE_SELECTED_LEFT))
            .xy(2, 4)
            .add(createButton(ACTION_MOVE_ALL_RIGHT))
            .xy(2, 6)
            .add(createButton(ACTION_MOVE_SELECTED_RIGHT))
            .xy(2, 8)

            .getPanel();
    }

    JPanel createMoveUDButtonPanel() {
        // Only the top gap grows, so the five buttons sit at the bottom of their column.
        FormLayout layout = new FormLayout(
            "2dlu, pref, 2dlu",
            "2dlu:grow, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu");

        FormBuilder fb = FormBuilder.create();
        fb.layout(layout);

        return fb
            .add(createButton(ACTION_MOVE_SELECTED_TOP))
            .xy(2, 2)
            .add(createButton(ACTION_MOVE_SELECTED_UP))
            .xy(2, 4)
            .add(createButton(ACTION_MOVE_SELECTED_DOWN))
            .xy(2, 6)
            .add(createButton(ACTION_MOVE_SELECTED_BOTTOM))
            .xy(2, 8)
            .add(createButton(ACTION_RESET_ORDER))
            .xy(2, 10)

            .getPanel();
    }

    /**
     * The button shows only the action's icon and is not focusable, so a click leaves focus in the
     * list and keeps that list's selection and key bindings active. A missing key yields a plain
     * "?" button with no action.
     */
    JButton createButton(String aActionKey) {
        Action a = componentActions.get(aActionKey);
        if (a != null) {
            JButton res = new JButton(a);
            res.setHideActionText(true);
            res.setFocusable(false);
            return res;
        } else {
            return new JButton("?");
        }

    }

    /**
     * getSelectedElements returns the whole right list as a stream read lazily from the model, so
     * it is collected with toList before removeAllElements empties the model. The right side's
     * highlighted values are captured first and highlighted again on the left after sorting.
     */
    private void moveAllLeft() {
        DefaultListModel<T> m = getModelSelected();
        List<T> selElems = Arrays.stream(lstSelected.getSelectedIndices()).mapToObj(m::getElementAt).toList();

        List<T> elems = getSelectedElements().toList();
        getModelNotSelected().addAll(elems);
        m.removeAllElements();

        sortNotSelectedElements();

        lstNotSelected.addSelectedElements(selElems.stream());
    }

    /**
     * Highlighted left values are found on the right with indexOf, which returns the first equal
     * entry; earlier right-side highlights stay because selection is added, not replaced. No sort
     * is needed since the left model ends empty.
     */
    private void moveAllRight() {
        DefaultListModel<T> m = getModelSelected();
        List<T> selElems = lstNotSelected.getSelectedElements().toList();
        List<T> elems = lstNotSelected.getElements().toList();
        getModelSelected().addAll(elems);
        getModelNotSelected().removeAllElements();

        selElems.stream().mapToInt(m::indexOf).forEach(i -> lstSelected.addSelectionInterval(i, i));

    }

    /**
     * All elements are read before any removal, since removing shifts later indices; removeElement
     * deletes the first equal entry. With nothing highlighted nothing moves, but the left list is
     * still re-sorted.
     */
    private void moveSelectedLeft() {
        int[] idxs = lstSelected.getSelectedIndices();

        DefaultListModel<T> m = (DefaultListModel<T>) lstSelected.getModel();

        List<T> elems = new ArrayList<>();
        for (int idx : idxs) {
            elems.add(m.getElementAt(idx));
        }

        for (T e : elems) {
            m.removeElement(e);
        }

        lstNotSelected.addElements(elems);

        sortNotSelectedElements();

        lstNotSelected.addSelectedElements(elems.stream());
    }

    /**
     * The empty check is required: max().getAsInt() on an empty stream throws
     * NoSuchElementException. Moved values are appended, so earlier choices stay first.
     */
    private void moveSelectedRight() {
        DefaultListModel<T> m = (DefaultListModel<T>) lstSelected.getModel();
        List<T> elems = lstNotSelected.getSelectedElements().toList();

        if (elems.isEmpty()) {
            return;
        }

        for (T e : elems) {
            lstNotSelected.removeElement(e);
        }

        m.addAll(elems);

        // select the moved elements
        int[] idxs = elems.stream().mapToInt(m::indexOf).toArray();
        lstSelected.clearSelection();
        Arrays.stream(idxs).forEach(i -> lstSelected.addSelectionInterval(i, i));

        // Scrolling to the first and then the last moved index leaves the last one visible when
        // both cannot fit.
        int maxIdx = Arrays.stream(idxs).max().getAsInt();
        int minIdx = Arrays.stream(idxs).min().getAsInt();
        lstSelected.ensureIndexIsVisible(minIdx);
        lstSelected.ensureIndexIsVisible(maxIdx);
    }

    /**
     * Highlighted values are reinserted at index 0 in their relative order, e.g. [A,B,C,D] with B
     * and D highlighted becomes [B,D,A,C] with rows 0 to 1 highlighted.
     */
    private void moveTop() {
        int[] idxs = lstSelected.getSelectedIndices();

        DefaultListModel<T> m = getModelSelected();

        List<T> elems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();

        elems.forEach(m::removeElement);

        m.addAll(0, elems);

        lstSelected.setSelectionInterval(0, elems.size() - 1);
        lstSelected.ensureIndexIsVisible(0);
    }

    /**
     * Indices arrive ascending, and an element moves up one row only if its index is above min; a
     * blocked element raises min by one, so a highlighted run touching the top stays put. Example
     * with rows 0, 1 and 3 highlighted: 0 and 1 are blocked (min becomes 2), 3 moves to 2, giving
     * highlights 0, 1, 2. With [2,3], 2 moves to 1 and sets min to 2, then 3 moves to 2.
     */
    private void moveUp() {
        int[] idxs = lstSelected.getSelectedIndices();

        if (idxs.length == 0) {
            return;
        }

        DefaultListModel<T> m = getModelSelected();
        int min = 0;
        for (int i = 0; i < idxs.length; i++) {
            int idx = idxs[i];

            if (idx > min) {
                min = idx;

                T e = m.remove(idx--);
                m.add(idx, e);
                idxs[i] = idx;
            } else {
                min++;
            }
        }

        lstSelected.clearSelection();
        Arrays.stream(idxs).forEach(index -> lstSelected.addSelectionInterval(index, index));

        int minIdx = Arrays.stream(idxs).min().getAsInt();
        lstSelected.ensureIndexIsVisible(minIdx);
    }

    /**
     * Mirror of moveUp walked from the last index, with max as the lower bound, so a run touching
     * the bottom stays put. Example with five rows and 1 and 4 highlighted: 4 is blocked (max
     * becomes 3), 1 moves to 2, giving highlights 2 and 4.
     */
    private void moveDown() {
        int[] idxs = lstSelected.getSelectedIndices();

        if (idxs.length == 0) {
            return;
        }

        DefaultListModel<T> m = getModelSelected();

        int max = m.getSize() - 1;
        for (int i = idxs.length - 1; i >= 0; i--) {
            int idx = idxs[i];

            if (idx < max) {
                max = idx;

                T e = m.remove(idx++);
                m.add(idx, e);
                idxs[i] = idx;
            } else {
                max--;
            }
        }

        lstSelected.clearSelection();
        Arrays.stream(idxs).forEach(index -> lstSelected.addSelectionInterval(index, index));

        int maxIdx = Arrays.stream(idxs).max().getAsInt();
        lstSelected.ensureIndexIsVisible(maxIdx);
    }

    /**
     * Highlighted values are appended in relative order, e.g. [A,B,C,D] with A and C highlighted
     * becomes [B,D,A,C] with rows 2 to 3 highlighted.
     */
    private void moveBottom() {
        int[] idxs = lstSelected.getSelectedIndices();

        if (idxs.length == 0) {
            return;
        }

        DefaultListModel<T> m = getModelSelected();

        List<T> elems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();

        elems.forEach(m::removeElement);

        m.addAll(m.getSize(), elems);

        lstSelected.setSelectionInterval(m.getSize() - elems.size(), m.getSize() - 1);
        lstSelected.ensureIndexIsVisible(m.getSize() - 1);
    }

    /**
     * Only the right list is reordered; highlighted values are captured as elements and found
     * again with indexOf afterwards. Example: allValues [A,B,C] and right list [C,X,A] give keys
     * 2, MAX_VALUE and 0, so the list becomes [A,C,X].
     */
    private void resetOrder() {
        int[] idxs = lstSelected.getSelectedIndices();

        DefaultListModel<T> m = getModelSelected();

        List<T> selectedElems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();

        List<T> elems = new ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            elems.add(m.getElementAt(i));
        }

        // Sorts by first position in allValues. Values not in allValues go to the end, in their
        // current order. Equal duplicates all map to the first occurrence.
        elems = elems.stream().sorted(Comparator.comparingInt(e -> {
            int i = allValues.indexOf(e);
            return i < 0 ? Integer.MAX_VALUE : i;
        })).toList();
        m.removeAllElements();
        m.addAll(elems);

        lstSelected.clearSelection();
        selectedElems.stream().mapToInt(m::indexOf).forEach(index -> lstSelected.addSelectionInterval(index, index));
    }

    /**
     * @return the currently selected elements
     */
    public Stream<T> getSelectedElements() {
        // Here "selected" means every value in the right list in displayed order, not the
        // highlighted rows; the range is fixed at the call but elements are read when consumed, so
        // consume the stream before changing the model.
        ListModel<T> m = lstSelected.getModel();

        return IntStream.range(0, m.getSize()).mapToObj(m::getElementAt);
    }

    /**
     * Returns the number of selected elements.
     *
     * @return the number of selected elements
     */
    public int getSelectedElementCount() {
        // Counts every value in the right list, whether highlighted or not.
        return lstSelected.getModel().getSize();
    }

    public Stream<T> getNotSelectedElements() {
        // The same stream moveAllRight moves, read from the left panel.
        return lstNotSelected.getElements();
    }
}
