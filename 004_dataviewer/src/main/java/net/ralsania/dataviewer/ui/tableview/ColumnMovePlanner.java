package net.ralsania.dataviewer.ui.tableview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure planner for moving the selected columns of a table that has a block of
 * pinned columns at its start.
 * <ul>
 *   <li>LEFT/RIGHT with a non-contiguous selection of several columns gathers
 *       the selection into one block per zone.</li>
 *   <li>LEFT/RIGHT with a single column or a contiguous selection steps the
 *       block one slot; stepping over the pinned/free border pins or unpins
 *       the block.</li>
 *   <li>FIRST/LAST moves the selection as one block to the very beginning or
 *       end.</li>
 * </ul>
 * Input arrays are copied; the planner holds no state.
 */
public final class ColumnMovePlanner
{
  /**
   * The four move commands.
   */
  public enum Op
  {
    /**
     * Move the selection one step left.
     */
    LEFT,

    /**
     * Move the selection one step right.
     */
    RIGHT,

    /**
     * Move the selection to the very beginning.
     */
    FIRST,

    /**
     * Move the selection to the very end.
     */
    LAST
  }

  /**
   * The computed outcome of one move operation.
   *
   * @param order the new visual column order: {@code order[i] = oldIndex}
   *              for target slot {@code i}
   * @param newPinnedCount the new number of pinned columns
   * @param newSelected the new indices of the moved selection in the new table
   * @param gathered whether the move gathered the selected columns
   */
  public record Plan(int[] order, int newPinnedCount, int[] newSelected,
    boolean gathered)
  {
    public Plan
    {
      // Arrays are mutable, so both are copied on the way in; a caller that changes its own array
      // later cannot alter the plan.
      order = order.clone();
      newSelected = newSelected.clone();
    }

    /**
     * The visual column order (defensive copy).
     */
    public int[] order()
    {
      return order.clone();
    }

    /**
     * The new selected indices (defensive copy).
     */
    public int[] newSelected()
    {
      return newSelected.clone();
    }

    /**
     * {@code true} if the plan changes neither the order nor the pinned count.
     */
    public boolean isNoOp(int aOldPinnedCount)
    {
      // A change of the pinned count alone is still a real change, even when every column keeps
      // its slot.
      if (newPinnedCount != aOldPinnedCount)
      {
        return false;
      }
      // The order is a no-op only if every slot i holds old index i.
      for (int i = 0; i < order.length; i++)
      {
        if (order[i] != i)
        {
          return false;
        }
      }
      return true;
    }
  }

  private ColumnMovePlanner()
  {
    // utility class
  }

  /**
   * Plans a column move.
   *
   * @param aN number of columns (valid old indices {@code 0..aN-1})
   * @param aB number of currently pinned columns {@code 0..aN}
   * @param aSelected currently selected old indices (may be {@code null},
   *                  empty, unsorted or contain out-of-range values)
   * @param aOp the move command
   * @return the plan, never {@code null}
   */
  public static Plan plan(int aN, int aB, int[] aSelected, Op aOp)
  {
    // After normalize the selection is sorted, holds no duplicates and only indices in 0..aN-1, so
    // sel[0] and sel[sel.length - 1] are its lowest and highest values.
    int[] sel = normalize(aSelected, aN);
    if (sel.length == 0)
    {
      return identity(aN, aB);
    }

    Set<Integer> selSet = new HashSet<>();
    for (int s : sel)
    {
      selSet.add(s);
    }

    // With every column selected, any block move gives back the same order, so the identity order
    // is returned with the pinned count unchanged.
    if (sel.length == aN)
    {
      // Every column is selected: nothing can move.
      return toPlan(range(0, aN), aB, selSet, false);
    }
    // Because sel is sorted and has no duplicates, the span equals the count only when there are
    // no gaps, e.g. {2,3,4} gives 4-2+1 = 3.
    boolean contiguous = sel[sel.length - 1] - sel[0] + 1 == sel.length;

    List<Integer> order;
    int newB;
    boolean gathered = false;
    if ((aOp == Op.LEFT || aOp == Op.RIGHT) && sel.length >= 2 && !contiguous)
    {
      // Non-contiguous selection of several columns: gather the selection
      // into one contiguous block per zone.
      order = gather(aN, aB, selSet, aOp == Op.LEFT);
      newB = aB;
      gathered = true;
    }
    else if (aOp == Op.LEFT || aOp == Op.RIGHT)
    {
      // Single column or contiguous selection: step the block one slot,
      // the pinned/free border counting as a slot of its own.
      int[] res = moveOneSlot(aN, aB, selSet, aOp == Op.LEFT);
      // The single-slot move returns tokens that include the border marker, so the pinned count is
      // rebuilt from where the marker ended up.
      return toPlanFromTokens(res, aN, selSet, false);
    }
    else
    {
      int[] firstLast = moveFirstLast(aN, aB, sel, selSet, aOp == Op.FIRST);
      order = new ArrayList<>(aN);
      for (int i = 0; i < aN; i++)
      {
        order.add(Integer.valueOf(firstLast[i]));
      }
      // moveFirstLast appends the new pinned count after the aN order entries.
      newB = firstLast[aN];
    }

    return toPlan(order, newB, selSet, gathered);
  }

  /**
   * Gathers a LEFT/RIGHT selection into one contiguous block per zone. With
   * a selection in both zones, the pinned part clusters at the end of the
   * pinned zone and the free part at the start of the free zone. Otherwise
   * the selection gathers left or right within its zone.
   */
  private static List<Integer> gather(int aN, int aB, Set<Integer> aSel,
    boolean aLeft)
  {
    List<Integer> pinnedSide = range(0, aB);
    List<Integer> mainSide = range(aB, aN);
    boolean anyPinned = pinnedSide.stream().anyMatch(aSel::contains);
    boolean anyMain = mainSide.stream().anyMatch(aSel::contains);

    List<Integer> pinnedNew;
    List<Integer> mainNew;
    // Gathering toward the border from both sides keeps every selected column in its own zone, so
    // the pinned count stays aB.
    if (anyPinned && anyMain)
    {
      // Mixed selection: each zone's selected columns form a contiguous
      // block next to the pinned/free border.
      pinnedNew = clusterAtEnd(pinnedSide, aSel);
      mainNew = clusterAtStart(mainSide, aSel);
    }
    else if (anyPinned)
    {
      // Only pinned columns selected: they gather together, main columns
      // keep their order.
      pinnedNew = aLeft ? gatherLeft(pinnedSide, aSel)
        : gatherRight(pinnedSide, aSel);
      mainNew = mainSide;
    }
    else
    {
      pinnedNew = pinnedSide;
      mainNew = aLeft ? gatherLeft(mainSide, aSel) : gatherRight(mainSide, aSel);
    }

    List<Integer> out = new ArrayList<>(aN);
    out.addAll(pinnedNew);
    out.addAll(mainNew);
    return out;
  }

  /**
   * LEFT gather within one zone: the selected columns form one block that
   * starts at the position of the first selected column; unselected columns
   * keep their order around it.
   */
  private static List<Integer> gatherLeft(List<Integer> aSide,
    Set<Integer> aSel)
  {
    List<Integer> selected = filter(aSide, aSel, true);
    List<Integer> non = filter(aSide, aSel, false);
    int firstSelPos = 0;
    // firstSelPos ends at the first selected column in the zone; it stays at size() only for a
    // zone with no selection, which the caller does not pass here.
    while (firstSelPos < aSide.size() && !aSel.contains(aSide.get(firstSelPos)))
    {
      firstSelPos++;
    }

    // prefixNon counts the unselected columns in front of the first selected one; the block is
    // inserted after exactly that many, so it starts where the first selected column stood.
    // Example: [a,S,b,S] with prefixNon 1 gives [a,S,S,b].
    int prefixNon = (int) aSide.subList(0, firstSelPos).stream()
      .filter(c -> !aSel.contains(c)).count();

    List<Integer> out = new ArrayList<>(aSide.size());
    out.addAll(non.subList(0, prefixNon));
    out.addAll(selected);
    out.addAll(non.subList(prefixNon, non.size()));
    return out;
  }

  /**
   * RIGHT gather within one zone: the selected columns form one block that
   * ends at the position of the last selected column; unselected columns
   * keep their order around it.
   */
  private static List<Integer> gatherRight(List<Integer> aSide,
    Set<Integer> aSel)
  {
    List<Integer> selected = filter(aSide, aSel, true);
    List<Integer> non = filter(aSide, aSel, false);
    int lastSelPos = aSide.size() - 1;
    while (lastSelPos >= 0 && !aSel.contains(aSide.get(lastSelPos)))
    {
      lastSelPos--;
    }

    // suffixNon counts the unselected columns after the last selected one; the block ends right
    // before them. Example: [S,a,S,b] with suffixNon 1 gives [a,S,S,b].
    int suffixNon = (int) aSide.subList(lastSelPos + 1, aSide.size()).stream()
      .filter(c -> !aSel.contains(c)).count();
    int splitNon = non.size() - suffixNon;

    List<Integer> out = new ArrayList<>(aSide.size());
    out.addAll(non.subList(0, splitNon));
    out.addAll(selected);
    out.addAll(non.subList(splitNon, non.size()));
    return out;
  }

  /** Puts the zone's selected columns at its start, free columns after. */
  private static List<Integer> clusterAtStart(List<Integer> aSide,
    Set<Integer> aSel)
  {
    List<Integer> out = new ArrayList<>(filter(aSide, aSel, true));
    out.addAll(filter(aSide, aSel, false));
    return out;
  }

  /** Puts the zone's selected columns at its end, free columns before. */
  private static List<Integer> clusterAtEnd(List<Integer> aSide,
    Set<Integer> aSel)
  {
    List<Integer> out = new ArrayList<>(filter(aSide, aSel, false));
    out.addAll(filter(aSide, aSel, true));
    return out;
  }

  /**
   * Moves the selected block one slot in a token list in which the value
   * {@code aN} marks the pinned/free border. Stepping over the marker pins
   * or unpins the block. If the selection straddles the marker, the marker
   * moves to the other side of the block instead.
   *
   * @return the token list after the move, marker included
   */
  private static int[] moveOneSlot(int aN, int aB, Set<Integer> aSel,
    boolean aLeft)
  {
    // The value aN can never be a column index, so it marks the pinned/free border inside the
    // token list.
    int mark = aN;
    List<Integer> t = new ArrayList<>(aN + 1);
    for (int i = 0; i < aB; i++)
    {
      t.add(Integer.valueOf(i));
    }
    t.add(Integer.valueOf(mark));
    for (int i = aB; i < aN; i++)
    {
      t.add(Integer.valueOf(i));
    }

    int minT = Integer.MAX_VALUE;
    int maxT = Integer.MIN_VALUE;
    for (int i = 0; i < t.size(); i++)
    {
      if (aSel.contains(t.get(i)))
      {
        minT = Math.min(minT, i);
        maxT = Math.max(maxT, i);
      }
    }

    // The marker sits after the aB pinned columns, so its token position is aB.
    int markT = aB;
    // Positions are strict, so a block that only touches the marker does not straddle it; it steps
    // over the marker instead and is pinned or unpinned as a whole.
    boolean straddles = markT > minT && markT < maxT;
    int srcT;
    if (straddles)
    {
      // Selection straddles the border: the marker itself is moved past
      // the block, pinning (left) or unpinning (right) all of it.
      srcT = markT;
    }
    else
    {
      // The token just outside the block on the side of the move is taken out; it may be the
      // marker itself.
      srcT = aLeft ? minT - 1 : maxT + 1;
    }
    // At either end of the list there is nothing to swap with, so the tokens stay as they are.
    if (srcT >= 0 && srcT < t.size())
    {
      Integer moved = t.remove(srcT);
      // Destination: the other side of the selected block.
      t.add(aLeft ? maxT : minT, moved);
    }

    int[] out = new int[t.size()];
    for (int i = 0; i < t.size(); i++)
    {
      out[i] = t.get(i).intValue();
    }
    return out;
  }

  /**
   * Moves the whole selection as one block to the very beginning or the very
   * end; the selection keeps its relative order. Moving to the beginning pins
   * the block if any column was pinned; moving to the end unpins its pinned
   * columns unless all columns are pinned.
   *
   * @return the new order followed by the new pinned count
   */
  private static int[] moveFirstLast(int aN, int aB, int[] aSel,
    Set<Integer> aSelSet, boolean aFirst)
  {
    List<Integer> block = new ArrayList<>(aSel.length);
    List<Integer> remaining = new ArrayList<>(aN - aSel.length);
    for (int i = 0; i < aN; i++)
    {
      if (aSelSet.contains(i))
      {
        block.add(Integer.valueOf(i));
      }
      else
      {
        remaining.add(Integer.valueOf(i));
      }
    }
    int pinnedInBlock = 0;
    for (int s : aSel)
    {
      // pinnedInBlock counts the selected columns that were pinned before the move.
      if (s < aB)
      {
        pinnedInBlock++;
      }
    }

    List<Integer> order = new ArrayList<>(aN);
    int newB;
    if (aFirst)
    {
      order.addAll(block);
      order.addAll(remaining);
      // FIRST: all selected columns join the pinned zone, which also keeps its unselected pinned
      // columns. Example: aB 2, block {1,4} gives 2 + 2 - 1 = 3. When nothing was pinned, nothing
      // gets pinned.
      newB = aB > 0 ? block.size() + aB - pinnedInBlock : 0;
    }
    else
    {
      order.addAll(remaining);
      order.addAll(block);
      // LAST: the selected pinned columns leave the pinned zone. When every column is pinned, the
      // block stays inside it and the count stays aN.
      newB = aB == aN ? aN : aB - pinnedInBlock;
    }

    int[] out = new int[aN + 1];
    for (int i = 0; i < aN; i++)
    {
      out[i] = order.get(i).intValue();
    }
    out[aN] = newB;
    return out;
  }

  private static Plan toPlanFromTokens(int[] aTokens, int aN,
    Set<Integer> aSel, boolean aGathered)
  {
    int mark = aN;
    List<Integer> order = new ArrayList<>(aN);
    int newB = 0;
    boolean seenMark = false;
    for (int v : aTokens)
    {
      if (v == mark)
      {
        seenMark = true;
      }
      else
      {
        // Every real column seen before the marker is pinned.
        if (!seenMark)
        {
          newB++;
        }
        order.add(Integer.valueOf(v));
      }
    }
    return toPlan(order, newB, aSel, aGathered);
  }

  private static Plan toPlan(List<Integer> aOrder, int aNewB, Set<Integer> aSel,
    boolean aGathered)
  {
    int n = aOrder.size();
    int[] order = new int[n];
    List<Integer> newSel = new ArrayList<>(aSel.size());
    for (int i = 0; i < n; i++)
    {
      int c = aOrder.get(i).intValue();
      order[i] = c;
      // newSelected lists the new slots of the selected columns in ascending order.
      if (aSel.contains(c))
      {
        newSel.add(Integer.valueOf(i));
      }
    }
    int[] newSelected = new int[newSel.size()];
    for (int i = 0; i < newSelected.length; i++)
    {
      newSelected[i] = newSel.get(i).intValue();
    }
    return new Plan(order, aNewB, newSelected, aGathered);
  }

  private static Plan identity(int aN, int aB)
  {
    int[] order = new int[aN];
    for (int i = 0; i < aN; i++)
    {
      order[i] = i;
    }
    return new Plan(order, aB, new int[0], false);
  }

  private static int[] normalize(int[] aSelected, int aN)
  {
    // A null or empty selection gives an empty array, and plan then returns the identity order.
    if (aSelected == null || aSelected.length == 0)
    {
      return new int[0];
    }
    Set<Integer> set = new HashSet<>();
    for (int s : aSelected)
    {
      if (s >= 0 && s < aN)
      {
        set.add(Integer.valueOf(s));
      }
    }
    // Through the set, duplicates and out-of-range values are dropped, and the result is sorted.
    return set.stream().mapToInt(Integer::intValue).sorted().toArray();
  }

  private static List<Integer> range(int aFrom, int aToExclusive)
  {
    // Math.max keeps the capacity from going negative when aFrom is greater than aToExclusive.
    List<Integer> out = new ArrayList<>(Math.max(0, aToExclusive - aFrom));
    for (int i = aFrom; i < aToExclusive; i++)
    {
      out.add(Integer.valueOf(i));
    }
    return out;
  }

  private static List<Integer> filter(List<Integer> aSide, Set<Integer> aSel,
    boolean aSelected)
  {
    List<Integer> out = new ArrayList<>();
    for (int c : aSide)
    {
      if (aSel.contains(Integer.valueOf(c)) == aSelected)
      {
        out.add(Integer.valueOf(c));
      }
    }
    return out;
  }
}
