/*
 * Splits a list of values into two sides and lets the user order one of them: the left is a
 * filterable list of values not chosen, kept sorted once a comparator is set, and the right is a
 * plain JList of chosen values whose order the user controls ("highlighted" below means the rows
 * selected in a list). Each move or reorder is an Action stored by command key in
 * componentActions, and the same Action backs a button and the key bindings on the list it acts
 * on. The constructor creates the actions before the components, because the buttons look actions
 * up, and binds keys only after both lists exist. allValues keeps the initial value order so the
 * right list can be reset to it.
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

public class ValueSelectionPanel<T> extends JPanel
{
	private static final long serialVersionUID = -9160474642350411315L;

	private static final String ACTION_MOVE_SELECTED_RIGHT = "move-selected-right";
	private static final String ACTION_MOVE_ALL_RIGHT = "move-all-right";
	private static final String ACTION_MOVE_ALL_LEFT = "move-all-left";
	private static final String ACTION_MOVE_SELECTED_LEFT = "move-selected-left";
	private static final String ACTION_MOVE_SELECTED_UP = "move-selected-up";
	private static final String ACTION_MOVE_SELECTED_DOWN = "move-selected-down";
	private static final String ACTION_MOVE_SELECTED_BOTTOM = "move-selected-bottom";
	private static final String ACTION_MOVE_SELECTED_TOP = "move-selected-top";
	private static final String ACTION_RESET_ORDER = "reset-order";

	private FilteredListPanel<T> lstNotSelected;
	private JList<T> lstSelected;

	@Getter
	private transient @Nullable Comparator<T> comparator;
	/**
	 * Copy of the constructor's value list; its order is what resetOrder sorts the right list by.
	 */
	private transient List<T> allValues;
	@Getter
	private transient @Nullable ListCellRenderer<T> renderer;

	/**
	 * Actions keyed by their ACTION_COMMAND_KEY, filled by createComponentActions; createButton
	 * and addComponentActions look up a key that is absent without failing.
	 */
	private transient Map<Object, Action> componentActions = new HashMap<>();

	/**
	 * Values in aSelectedValues go right in the order given, and every other entry of aValues goes
	 * left; removeAll drops each equal occurrence. Example: values [a,b,c] with selected [c,a]
	 * gives left [b], right [c,a]. The left side is not sorted here, since no comparator exists
	 * yet.
	 */
	public ValueSelectionPanel(final List<T> aValues, final List<T> aSelectedValues)
	{
		this.createComponentActions();
		this.createComponents();
		this.addComponentActions();
		this.allValues = new ArrayList<>(aValues);

		final List<T> notSelected = new ArrayList<>(aValues);
		notSelected.removeAll(aSelectedValues);
		this.lstNotSelected.addElements(notSelected);
		this.getModelSelected().addAll(0, aSelectedValues);
	}

	protected void createComponents()
	{
		this.lstSelected = new JList<>(new DefaultListModel<T>());
		this.lstNotSelected = new FilteredListPanel<>();

		// Columns 2 and 6 hold the two lists and share extra width equally, columns 4 and 8 hold
		// the button panels at preferred width, and row 2 takes all extra height.
		final FormLayout layout = new FormLayout(
				"4dlu, fill:min:grow, 2dlu, pref, 2dlu, fill:min:grow, 2dlu, pref, 4dlu",
				"8dlu, fill:min:grow, 2dlu, pref, 4dlu");
		final FormBuilder fb = FormBuilder.create();
		fb.layout(layout);
		fb.panel(this);

		final JScrollPane scpLstSelected = new JScrollPane(this.lstSelected);
		fb
				.add(this.lstNotSelected).xy(2, 2)
				.add(this.createMoveLRButtonPanel()).xy(4, 2)
				.add(scpLstSelected).xy(6, 2)
				.add(this.createMoveUDButtonPanel()).xy(8, 2);

		// Minimum size is ten 'W' widths by ten line heights of the label font; with a 9-pixel W
		// and 16-pixel lines each list stays at least 90 by 160 pixels. Without a Label.font the
		// lists keep their default minimum.
		final Font f = UIManager.getFont("Label.font");
		if (f != null)
		{
			final FontMetrics fm = this.getFontMetrics(f);
			final int minWidth = fm.charWidth('W') * 10;
			final int minHeight = fm.getHeight() * 10;

			this.lstNotSelected.setMinimumSize(new Dimension(minWidth, minHeight));
			scpLstSelected.setMinimumSize(new Dimension(minWidth, minHeight));
		}

		// A non-null tool tip registers the list with Swing's ToolTipManager, which lets JList
		// take per-cell tool tips from its cell renderer.
		this.lstSelected.setToolTipText("");
	}

	protected void createComponentActions()
	{
		// Stores each action under its own command key, so an ACTION_* constant both names an
		// action and finds it later.
		final Consumer<Action> ac = a -> {
			final Object key = a.getValue(Action.ACTION_COMMAND_KEY);
			this.componentActions.put(key, a);
		};

		// Ctrl+arrow moves the highlighted values across and Ctrl+Shift+arrow moves all of them;
		// plus and minus move by one row, and with Ctrl they move to the top or bottom.
		final Action moveRight = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_RIGHT)
				.setName("Move Selected Right").setSmallIcon(ACTION_MOVE_SELECTED_RIGHT)
				.setToolTip("Move the selected elements from left to right.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK))
				.runOnPerform(this::moveSelectedRight);
		ac.accept(moveRight);

		final Action moveAllRight = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_ALL_RIGHT)
				.setName("Move All Right").setSmallIcon(ACTION_MOVE_ALL_RIGHT)
				.setToolTip("Move all elements from left to right.")
				.setAcceleratorKey(
						KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK))
				.runOnPerform(this::moveAllRight);
		ac.accept(moveAllRight);

		final Action moveAllLeft = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_ALL_LEFT)
				.setName("Move All Left").setSmallIcon(ACTION_MOVE_ALL_LEFT)
				.setToolTip("Move all elements from right to left.")
				.setAcceleratorKey(
						KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK))
				.runOnPerform(this::moveAllLeft);
		ac.accept(moveAllLeft);

		final Action moveLeft = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_LEFT)
				.setName("Move Selected Left").setSmallIcon(ACTION_MOVE_SELECTED_LEFT)
				.setToolTip("Move the selected elements from right to left.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK))
				.runOnPerform(this::moveSelectedLeft);
		ac.accept(moveLeft);

		final Action moveUp = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_UP)
				.setName("Move Selected Up").setSmallIcon(ACTION_MOVE_SELECTED_UP)
				.setToolTip("Move the selected elements upwards.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0))
				.runOnPerform(this::moveUp);
		ac.accept(moveUp);

		final Action moveDown = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_DOWN)
				.setName("Move Selected Down").setSmallIcon(ACTION_MOVE_SELECTED_DOWN)
				.setToolTip("Move the selected elements downwards.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0))
				.runOnPerform(this::moveDown);
		ac.accept(moveDown);

		final Action moveBottom = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_BOTTOM)
				.setName("Move Selected Bottom").setSmallIcon(ACTION_MOVE_SELECTED_BOTTOM)
				.setToolTip("Move the selected elements to bottom.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK))
				.runOnPerform(this::moveBottom);
		ac.accept(moveBottom);

		final Action moveTop = new SimpleAction()
				.setActionCommandKey(ACTION_MOVE_SELECTED_TOP)
				.setName("Move Selected Top").setSmallIcon(ACTION_MOVE_SELECTED_TOP)
				.setToolTip("Move the selected elements to top.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK))
				.runOnPerform(this::moveTop);
		ac.accept(moveTop);

		final Action resetOrder = new SimpleAction()
				.setActionCommandKey(ACTION_RESET_ORDER)
				.setName("Reset Order").setSmallIcon(ACTION_RESET_ORDER)
				.setToolTip("Reset the order of the elements to the initial order.")
				.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK))
				.runOnPerform(this::resetOrder);
		ac.accept(resetOrder);
	}

	/**
	 * Move-right actions are bound on the left list and all others on the right list. The four
	 * reorder actions also get the numeric keypad's plus and minus, which have different key codes
	 * from VK_PLUS and VK_MINUS; their own accelerator stays bound as well.
	 */
	protected void addComponentActions()
	{
		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_RIGHT), this.lstNotSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_ALL_RIGHT), this.lstNotSelected);

		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_LEFT), this.lstSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_ALL_LEFT), this.lstSelected);

		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_UP), this.lstSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_UP), this.lstSelected,
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));

		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_TOP), this.lstSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_TOP), this.lstSelected,
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK));

		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_DOWN), this.lstSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_DOWN), this.lstSelected,
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));

		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_BOTTOM), this.lstSelected);
		this.assignAction(this.componentActions.get(ACTION_MOVE_SELECTED_BOTTOM), this.lstSelected,
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK));

		this.assignAction(this.componentActions.get(ACTION_RESET_ORDER), this.lstSelected);
	}

	private void assignAction(final @Nullable Action aAction, final JComponent aComponent)
	{
		this.assignAction(aAction, aComponent, null);
	}

	/**
	 * Maps the keystroke to the command key in both input maps, and the command key to the action
	 * in the ActionMap. The ancestor map applies while focus is inside the component, such as in a
	 * child of the filtered panel, and the focused map applies when the component itself has
	 * focus. An explicit aKeyStroke is used for this binding only and leaves the action's
	 * accelerator as it is; with no keystroke or no command key nothing is bound.
	 */
	private void assignAction(final @Nullable Action aAction, final JComponent aComponent,
			final @Nullable KeyStroke aKeyStroke)
	{
		if (aAction == null)
		{
			return;
		}

		final Object ack = aAction.getValue(Action.ACTION_COMMAND_KEY);

		final KeyStroke ks = aKeyStroke != null ? aKeyStroke
				: (KeyStroke) aAction.getValue(Action.ACCELERATOR_KEY);

		if ((ks != null) && (ack != null))
		{
			final InputMap im = aComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			final InputMap im2 = aComponent.getInputMap(JComponent.WHEN_FOCUSED);
			final ActionMap am = aComponent.getActionMap();

			im.put(ks, ack);
			im2.put(ks, ack);
			am.put(ack, aAction);
		}
	}

	/**
	 * One renderer serves both lists, so a value looks the same on either side.
	 */
	public void setListCellRenderer(final ListCellRenderer<T> aRenderer)
	{
		this.renderer = aRenderer;
		this.lstSelected.setCellRenderer(aRenderer);
		this.lstNotSelected.setRenderer(aRenderer);
	}

	/**
	 * Sorts the left list at once; later moves to the left re-sort through
	 * sortNotSelectedElements, and the right list is never sorted by it.
	 */
	public void setComparator(final Comparator<T> aComparator)
	{
		this.comparator = aComparator;
		this.sortNotSelectedElements();
	}

	public void setValueStringMapper(final Function<T, Stream<String>> aFunction)
	{
		this.lstNotSelected.setValueStringMapper(aFunction);
	}

	/**
	 * Rebuilds the left model in comparator order and restores the highlight by value, since
	 * sorting changes the indices. Without a comparator the left list keeps whatever order
	 * addElements gave it.
	 */
	protected void sortNotSelectedElements()
	{
		if (this.comparator == null)
		{
			return;
		}

		final DefaultListModel<T> m = this.getModelNotSelected();
		// Read before the model is emptied, since removing the elements also drops their
		// highlight.
		final List<T> selElems = this.lstNotSelected.getSelectedElements().toList();
		final List<T> elems = new ArrayList<>();
		for (int i = 0; i < m.getSize(); i++)
		{
			elems.add(m.getElementAt(i));
		}
		m.removeAllElements();
		Collections.sort(elems, this.comparator);
		m.addAll(elems);
		this.lstNotSelected.setSelectedElements(selElems);
	}

	protected DefaultListModel<T> getModelSelected()
	{
		return (DefaultListModel<T>) this.lstSelected.getModel();
	}

	protected DefaultListModel<T> getModelNotSelected()
	{
		return this.lstNotSelected.getListModel();
	}

	protected JPanel createMoveLRButtonPanel()
	{
		final FormLayout layout = new FormLayout(
				"2dlu, pref, 2dlu",
				"2dlu:grow, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu:grow");
		final FormBuilder fb = FormBuilder.create();
		fb.layout(layout);

		fb
				.add(this.createButton(ACTION_MOVE_ALL_LEFT)).xy(2, 2)
				.add(this.createButton(ACTION_MOVE_SELECTED_LEFT)).xy(2, 4)
				.add(this.createButton(ACTION_MOVE_ALL_RIGHT)).xy(2, 6)
				.add(this.createButton(ACTION_MOVE_SELECTED_RIGHT)).xy(2, 8);

		return fb.getPanel();
	}

	protected JPanel createMoveUDButtonPanel()
	{
		final FormLayout layout = new FormLayout(
				"2dlu, pref, 2dlu",
				"2dlu:grow, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu");
		final FormBuilder fb = FormBuilder.create();
		fb.layout(layout);

		return fb
				.add(this.createButton(ACTION_MOVE_SELECTED_TOP)).xy(2, 2)
				.add(this.createButton(ACTION_MOVE_SELECTED_UP)).xy(2, 4)
				.add(this.createButton(ACTION_MOVE_SELECTED_DOWN)).xy(2, 6)
				.add(this.createButton(ACTION_MOVE_SELECTED_BOTTOM)).xy(2, 8)
				.add(this.createButton(ACTION_RESET_ORDER)).xy(2, 10)
				.getPanel();
	}

	/**
	 * The button shows the action's icon without its name. It cannot take focus, so a click leaves
	 * focus, and with it the key bindings, on the list. An unknown key yields a plain "?" button
	 * with no action.
	 */
	protected JButton createButton(final String aActionKey)
	{
		final Action a = this.componentActions.get(aActionKey);
		if (a != null)
		{
			final JButton res = new JButton(a);
			res.setHideActionText(true);
			res.setFocusable(false);
			return res;
		}

		return new JButton("?");
	}

	/**
	 * Moves every right-list value to the left, not only the highlighted ones; those are noted by
	 * value first and highlighted again on the left after sorting, in addition to any existing
	 * left highlight.
	 */
	private void moveAllLeft()
	{
		final DefaultListModel<T> m = this.getModelSelected();
		final List<T> selElems = Arrays.stream(this.lstSelected.getSelectedIndices())
				.mapToObj(m::getElementAt)
				.toList();

		// getSelectedElements reads the model lazily, so it is collected with toList before the
		// model is cleared.
		final List<T> elems = this.getSelectedElements().toList();
		this.getModelNotSelected().addAll(elems);
		m.removeAllElements();
		this.sortNotSelectedElements();

		this.lstNotSelected.addSelectedElements(selElems.stream());
	}

	/**
	 * Appends all left values after the existing right values. The left highlight carries over
	 * through indexOf, which finds the first equal element, and is added to the right list's
	 * existing highlight. No sort is needed, since the left list ends up empty.
	 */
	private void moveAllRight()
	{
		final DefaultListModel<T> m = this.getModelSelected();
		final List<T> selElems = this.lstNotSelected.getSelectedElements().toList();

		final List<T> elems = this.lstNotSelected.getElements().toList();
		this.getModelSelected().addAll(elems);
		this.getModelNotSelected().removeAllElements();

		selElems.stream().mapToInt(m::indexOf).forEach(i -> this.lstSelected.addSelectionInterval(i, i));
	}

	/**
	 * Values are collected before any removal because each removal shifts later indices;
	 * removeElement then deletes the first equal element. Example: highlights 1 and 3 in [a,b,c,d]
	 * collect b and d and leave [a,c]. With nothing highlighted both lists stay as they are.
	 */
	private void moveSelectedLeft()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		final DefaultListModel<T> m = (DefaultListModel<T>) this.lstSelected.getModel();

		final List<T> elems = new ArrayList<>();
		for (int i = 0; i < idxs.length; i++)
		{
			elems.add(m.getElementAt(idxs[i]));
		}

		for (final T e : elems)
		{
			m.removeElement(e);
		}

		this.lstNotSelected.addElements(elems);
		this.sortNotSelectedElements();

		this.lstNotSelected.addSelectedElements(elems.stream());
	}

	/**
	 * The early return matters because max and min of an empty index array would make getAsInt
	 * throw. The moved values go to the end of the right list and become its only highlight;
	 * scrolling to the first and then the last leaves the last in view.
	 */
	private void moveSelectedRight()
	{
		final DefaultListModel<T> m = (DefaultListModel<T>) this.lstSelected.getModel();
		final List<T> elems = this.lstNotSelected.getSelectedElements().toList();
		if (elems.isEmpty())
		{
			return;
		}

		for (final T e : elems)
		{
			this.lstNotSelected.removeElement(e);
		}

		m.addAll(elems);
		final int[] idxs = elems.stream().mapToInt(m::indexOf).toArray();
		this.lstSelected.clearSelection();
		Arrays.stream(idxs).forEach(i -> this.lstSelected.addSelectionInterval(i, i));

		final int maxIdx = Arrays.stream(idxs).max().getAsInt();
		final int minIdx = Arrays.stream(idxs).min().getAsInt();

		this.lstSelected.ensureIndexIsVisible(minIdx);
		this.lstSelected.ensureIndexIsVisible(maxIdx);
	}

	/**
	 * Removing by value and inserting at 0 keeps the highlighted values in their relative order:
	 * [a,B,c,D] with B and D highlighted becomes [B,D,a,c], with rows 0 to 1 highlighted.
	 */
	private void moveTop()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		final DefaultListModel<T> m = this.getModelSelected();
		final List<T> elems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();
		elems.forEach(m::removeElement);
		m.addAll(0, elems);

		this.lstSelected.setSelectionInterval(0, elems.size() - 1);
		this.lstSelected.ensureIndexIsVisible(0);
	}

	private void moveUp()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		if (idxs.length == 0)
		{
			return;
		}

		final DefaultListModel<T> m = this.getModelSelected();
		// selected elements already packed at the top stay where they are
		int min = 0;

		// Otherwise each highlight swaps with the row above, and min takes its old index so the
		// next highlight still moves, even if adjacent, and the block rises together. Trace:
		// highlights [0,1,3] leave 0 and 1 in place, min reaches 2, and 3 moves to 2; highlights
		// [2,3] become [1,2].
		for (int i = 0; i < idxs.length; i++)
		{
			int idx = idxs[i];
			if (idx > min)
			{
				min = idx;
				// idxs[i] gets the new position so the highlight can be set again after the loop.
				final T e = m.remove(idx--);
				m.add(idx, e);
				idxs[i] = idx;
			}
			else
			{
				min++;
			}
		}

		this.lstSelected.clearSelection();
		Arrays.stream(idxs).forEach(idx -> this.lstSelected.addSelectionInterval(idx, idx));

		final int minIdx = Arrays.stream(idxs).min().getAsInt();
		this.lstSelected.ensureIndexIsVisible(minIdx);
	}

	/**
	 * Mirror of moveUp, walking the highlights from the last. Trace in a list of 5 with highlights
	 * [1,4]: 4 equals max, so it stays and max drops to 3; 1 is below 3 and moves to 2.
	 */
	private void moveDown()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		if (idxs.length == 0)
		{
			return;
		}

		final DefaultListModel<T> m = this.getModelSelected();
		// selected elements already packed at the bottom stay where they are
		int max = m.getSize() - 1;

		for (int i = idxs.length - 1; i >= 0; i--)
		{
			int idx = idxs[i];
			if (idx < max)
			{
				max = idx;
				final T e = m.remove(idx++);
				m.add(idx, e);
				idxs[i] = idx;
			}
			else
			{
				max--;
			}
		}

		this.lstSelected.clearSelection();
		Arrays.stream(idxs).forEach(idx -> this.lstSelected.addSelectionInterval(idx, idx));

		final int maxIdx = Arrays.stream(idxs).max().getAsInt();
		this.lstSelected.ensureIndexIsVisible(maxIdx);
	}

	/**
	 * Appends the highlighted values in their relative order and highlights the last elems.size()
	 * rows: two moved in a list of 6 gives rows 4 to 5.
	 */
	private void moveBottom()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		if (idxs.length == 0)
		{
			return;
		}

		final DefaultListModel<T> m = this.getModelSelected();
		final List<T> elems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();
		elems.forEach(m::removeElement);

		m.addAll(m.getSize(), elems);
		this.lstSelected.setSelectionInterval(m.getSize() - elems.size(), m.getSize() - 1);
		this.lstSelected.ensureIndexIsVisible(m.getSize() - 1);
	}

	/**
	 * Stable-sorts the right list by each value's position in allValues, restoring the
	 * constructor's order however the values were moved; only the right list changes, and the
	 * highlight is restored by value.
	 */
	private void resetOrder()
	{
		final int[] idxs = this.lstSelected.getSelectedIndices();
		final DefaultListModel<T> m = this.getModelSelected();
		final List<T> selectedElems = Arrays.stream(idxs).mapToObj(m::getElementAt).toList();

		List<T> elems = new ArrayList<>();
		for (int i = 0; i < m.getSize(); i++)
		{
			elems.add(m.getElementAt(i));
		}

		// indexOf takes the first occurrence, so duplicates in the value list collapse onto one
		// position. Values not in the value list go to the end, in their current order.
		elems = elems.stream().sorted(Comparator.comparingInt(e -> {
			final int i = this.allValues.indexOf(e);
			return i < 0 ? Integer.MAX_VALUE : i;
		})).toList();
		m.removeAllElements();
		m.addAll(elems);

		this.lstSelected.clearSelection();
		selectedElems.stream().mapToInt(m::indexOf).forEach(i -> this.lstSelected.addSelectionInterval(i, i));
	}

	/**
	 * Returns the whole right list in its order, not the JList highlight. The stream reads the
	 * model lazily, so it must be consumed before the model changes.
	 */
	public Stream<T> getSelectedElements()
	{
		final ListModel<T> m = this.lstSelected.getModel();
		return IntStream.range(0, m.getSize()).mapToObj(m::getElementAt);
	}

	/**
	 * Size of the right list, matching getSelectedElements, not the number of highlighted rows.
	 */
	public int getSelectedElementCount()
	{
		return this.lstSelected.getModel().getSize();
	}

	public Stream<T> getNotSelectedElements()
	{
		return this.lstNotSelected.getElements();
	}

}
