package net.ralsania.dataviewer.ai.tools;

/**
 * Small-cell suppression for per-category counts. A category whose count is below the
 * threshold k is not disclosed. Because the total is known, the suppressed remainder can
 * be recovered by subtraction; whenever that remainder is positive but below k, the
 * smallest kept cells are hidden as well until the remainder reaches k or no kept cell
 * is left.
 */
final class CellSuppression
{
  private CellSuppression() {}

  /**
   * Per-category "disclose?" decisions, index-aligned with {@code aCounts}.
   *
   * @param aCounts per-category counts
   * @param aK the suppression threshold
   * @return for each {@code i}, whether {@code aCounts[i]} may be disclosed
   *         ({@code true}) or must be hidden ({@code false})
   */
  static boolean[] keep(long[] aCounts, int aK)
  {
    // Cells default to false, so an empty input returns an empty array and any count below k
    // starts hidden.
    boolean[] keep = new boolean[aCounts.length];
    long suppressed = 0;
    int keptCount = 0;
    for (int i = 0; i < aCounts.length; i++)
    {
      if (aCounts[i] >= aK)
      {
        keep[i] = true;
        keptCount++;
      }
      else
      {
        // Negative counts are clamped to zero so they cannot lower the recoverable remainder.
        suppressed += Math.max(0, aCounts[i]);
      }
    }
    // Complementary suppression: while the suppressed total is recoverable as a
    // positive value below k, hide all kept cells sharing the current minimum count.
    // Terminates because each pass hides at least one kept cell.
    while (suppressed > 0 && suppressed < aK && keptCount > 0)
    {
      long min = Long.MAX_VALUE;
      for (int i = 0; i < aCounts.length; i++)
      {
        if (keep[i] && aCounts[i] < min)
        {
          min = aCounts[i];
        }
      }
      for (int i = 0; i < aCounts.length; i++)
      {
        // Every kept cell tied at the minimum is hidden in the same pass, so ties are never partly
        // disclosed.
        if (keep[i] && aCounts[i] == min)
        {
          keep[i] = false;
          keptCount--;
          suppressed += min;
        }
      }
    }
    return keep;
  }

  /**
   * True when no cell has to be hidden.
   */
  static boolean keepsAll(long[] aCounts, int aK)
  {
    // Runs the full suppression, including complementary hiding, so a count below k anywhere makes
    // this false.
    for (boolean k : keep(aCounts, aK))
    {
      if (!k)
      {
        return false;
      }
    }
    return true;
  }
}
